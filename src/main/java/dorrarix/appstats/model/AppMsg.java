/*
 * Shows a text message by inflating a layout and adding it over an activity's content, with static
 * factories for specific error texts. show must run before isShowing, getView or removeView refer
 * to a view. A click listener set before show is stored and applied when the view is inflated.
 */
package dorrarix.appstats.model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appstats.android.R;

public class AppMsg {

	String mMsg;
	View mView;
	View.OnClickListener mClickListener;
	Activity mActivity;

	public AppMsg(Activity activity, String msg) {
		
		mActivity = activity;
		mMsg = msg;
	}

	public AppMsg(Activity activity, int msgResID) {

		// The resource text is resolved through the activity right away.
		this(activity, activity.getString(msgResID));
	}

	public void show() {

		// Each call inflates a new view and replaces mView; a view added by an earlier call stays
		// attached unless removeView ran first.
		mView = mActivity.getLayoutInflater().inflate(R.layout.app_msg, null);
		
		// apply a listener that was set before the view existed
		if (mClickListener != null)
			mView.setOnClickListener(mClickListener);
		
		TextView tv = (TextView) mView.findViewById(R.id.message);
		tv.setText(mMsg);
		
		// Add this View to the Activity only if it isn't already part of an
        // existing parent
		if (mView.getParent() == null)
			mActivity.addContentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public boolean isShowing() {

		// False before show or once the view has been detached.
		return mView != null && mView.getParent() != null;
	}
	
	public void removeView() {

		// Needs a prior show, since mView is null until then.
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null)
			parent.removeView(mView);
	}

	public View getView() {

		return mView;
	}

	/**
	 * Only the factories below reach this; it keeps mClickListener so a later show applies it.
	 */
	private void setOnClickListener(View.OnClickListener listener) {

		mClickListener = listener;
		if (mView != null)
			mView.setOnClickListener(listener);
	}
	
	public static AppMsg getApiCallBlockMsg(Context ctx , View.OnClickListener listener) {
		
		// The context is cast to Activity, so a non-Activity context throws ClassCastException.
		AppMsg appMsg = new AppMsg((Activity) ctx, ctx.getString(R.string.error_api_call_blocked));
		appMsg.setOnClickListener(listener);
		
		return appMsg;
	}
	
	public static AppMsg getUnknownErrorMsg(Context ctx , String errMsg) {
		
		AppMsg appMsg = new AppMsg((Activity) ctx, errMsg);
		
		return appMsg;
	}
	
	public static AppMsg getNoConnectionMsg(Context context) {
		
        AppMsg msg = new AppMsg((Activity) context, context.getString(R.string.no_internet_connection_available));
        
		return msg;
	}

}
