/*
 * Builds a message popup from resource ids: a title, a body text inflated into a small layout, and
 * positive and negative buttons. Button presses and cancellation are forwarded to an optional
 * OnDialogClickListener. The inherited show builds a separate AlertDialog from getBuilder, so the
 * listener receives that built dialog rather than this instance.
 */
package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.ui.dialog.listeners.OnDialogClickListener;

/**
 * Dialog that helps standardize popups. Listeners should be set directly with the
 * listener interface types, not the DialogInterface listeners that will be set on this dialog.
 *
 */
public class MessageAlertDialog extends BaseAlertDialog{
	protected OnDialogClickListener mListener;
	protected int mTitleRes;
	protected int mDescriptionRes;

	protected int mPosBtnRes;
	protected int mNegBtnRes;

	/**
	 * The resource ids arrive with the negative button before the positive one, and each is stored
	 * in the field with the matching name.
	 */
	protected MessageAlertDialog(Context context, int theme, 
			int titleRes, int descriptionRes, int negBtnRes, int posBtnRes) {
		super(context, theme);
		mTitleRes = titleRes;
		mDescriptionRes = descriptionRes;
		mPosBtnRes = posBtnRes;
		mNegBtnRes = negBtnRes;
	}
	
	public MessageAlertDialog(Context ctx, int titleRes, int descriptionRes, int negBtnRes, int posBtnRes){
		super(ctx);
		mTitleRes = titleRes;
		mDescriptionRes = descriptionRes;
		mPosBtnRes = posBtnRes;
		mNegBtnRes = negBtnRes;
	}
	
	public void setListener(OnDialogClickListener listener){
		mListener = listener;
	}

	@Override
	protected Builder getBuilder() {
		// The base builder is cancellable, and show makes the built dialog cancel on outside
		// touches, so both the back key and an outside touch reach onCancel below.
		Builder builder = super.getBuilder();
		builder.setTitle(getContext().getString(mTitleRes));
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_message, null);
		((TextView) layout.findViewById(R.id.text)).setText(mDescriptionRes);

		builder.setView(layout);
		
		builder.setPositiveButton(getContext().getString(mPosBtnRes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is read at click time, so it may be set or replaced after show.
				if(mListener != null){
					mListener.onPostiveClick(dialog, which);
				}
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				if(mListener != null){
					mListener.onCancel(dialog);
				}
			}
			
		});

		builder.setNegativeButton(getContext().getString(mNegBtnRes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mListener != null){
					mListener.onNegativeClick(dialog, which);
				}
			}
		});

		return builder;
	}
}
