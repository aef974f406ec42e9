/*
 * Counts how often the host activity opens and, once the stored count reaches mFirstOpenCount for
 * a new user, shows a yes/no "checking in" dialog whose answers lead to a rate-us dialog or a
 * not-enjoying dialog. The counters and the hasRated and possiblyNegative flags live in a
 * SharedPrefDataStore under DATA_STORE_NAME. The notificationsEnabled switch lives in the separate
 * Prefs store, and shouldShow reads both stores. Setting hasRated, or checking the
 * don't-show-again box, stops later popups. Each step is reported to the optional listener as
 * popupShown, popupNotShown or a buttonClicked category/action pair.
 */
package dorrarix.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;

public class CheckingInNotifier implements IUserPreference{
	public static final String DATA_STORE_NAME = "checking-in-notifier-ds";
	// Defaults
	protected int mFirstOpenCount = 10;
	protected int mAfterFirstMod = 50;
	/**
	 * The don't-show-again checkbox appears only when the recorded dialog count is strictly
	 * greater than this; with the default 1, not before two showings have been recorded.
	 */
	protected int mShowShowAgainCBCount = 1;
	protected int mOldUserRand = 10;
	
	/**
	 * Optional; every use in this class checks it for null first.
	 */
	protected CheckingInNotiferListener mListener;
	
	/**
	 * Holds activityOpenCount, dialogShownCount, hasRated and possiblyNegative, opened under the
	 * fixed DATA_STORE_NAME whatever prefsName the caller passes.
	 */
	protected SharedPrefDataStore mDataStore;
	/**
	 * Separate store, named by the caller, for the notificationsEnabled switch that the checkbox
	 * writes and shouldShow reads.
	 */
	protected Prefs mPrefs;
	
	/**
	 * Exactly one of popupShown or popupNotShown is sent for each attemptToShowPopup call;
	 * buttonClicked always gets category "checking-in" and an action such as "enjoying-yes" or
	 * "rate-us:cancelled".
	 */
	public interface CheckingInNotiferListener {
		public void popupShown();
		public void popupNotShown();
		public void buttonClicked(String category, String action);
		public void sendFeedbackClicked();
	}
	
	/**
	 * Thresholds keep their field defaults here; the other constructor replaces three of them.
	 */
	public CheckingInNotifier(Context ctx, CheckingInNotiferListener listener, String prefsName){
		mListener = listener;
		mDataStore = new SharedPrefDataStore(ctx, DATA_STORE_NAME);
		mPrefs = new Prefs(ctx, prefsName);
	}
	
	/**
	 * Delegates first so the listener and both stores are set, then overwrites the thresholds.
	 */
	public CheckingInNotifier(Context ctx, CheckingInNotiferListener listener, int firstOpenCount, int afterFirstMod, int showShowAgainCBCount, String prefsName){
		this(ctx, listener, prefsName);
		mFirstOpenCount = firstOpenCount;
		mAfterFirstMod = afterFirstMod;
		mShowShowAgainCBCount = showShowAgainCBCount;
	}
	
	/**
	 * Meant to be called once per activity open. The open count advances by one on every call
	 * except when shouldShow is false or an existing user hits the threshold. Because the count
	 * then stays at mFirstOpenCount, each later call for an existing user lands in that branch
	 * again. Once the count passes the threshold it never equals it again unless it is reset, so
	 * the popup appears at most once.
	 */
	public void attemptToShowPopup(final Context ctx, final String appName, boolean isNewUser){
		if(shouldShow()){
			// Get the activity open count
			final int activityOpenCount = getAcitivtyOpenCount();
			// Worked example with the default 10: calls reading 0 to 9 report popupNotShown and
			// store 1 to 10; the next call reads 10, shows the popup for a new user and stores 11.
			if(activityOpenCount == mFirstOpenCount){
				if (isNewUser) {
					showPopup(ctx, appName);
				} else {
					// Existing users are skipped without advancing the count
					if (mListener != null) mListener.popupNotShown();
					return;
				}
			} else if(mListener != null){
				mListener.popupNotShown();
			}
			
			// Save the incremented count
			saveAcitivtyOpenCount(activityOpenCount + 1);
		} else {
			if(mListener!=null) mListener.popupNotShown();
		}
	}
	
	/**
	 * Builds the first dialog from the message-and-checkbox layout, ending the message with
	 * appName and a question mark. show() returns at once, so popupShown and the incremented
	 * dialog count are recorded before the user answers. A cancel reports only
	 * "enjoying-cancelled" without setting hasRated, leaving later popups possible.
	 */
	protected void showPopup(final Context ctx, String appName) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
    	alertBuilder.setCancelable(true);
    	alertBuilder.setTitle(R.string.checking_in_title);
    	
    	// Read before showing, so the saved value is exactly one more than the count seen here.
    	int dialogShownCount = getDialogShownCount();
    	
    	LayoutInflater vi= (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout cbLayout= (LinearLayout) vi.inflate(R.layout.dialog_message_and_checkbox, null);
		String message = "\n" + ctx.getString(R.string.checking_in_message_emoji) + "\n\n" + ctx.getString(R.string.checking_in_message) + " " + appName + "?\n";
		((TextView)cbLayout.findViewById(R.id.message)).setText(message);
		alertBuilder.setView(cbLayout);
		final CheckBox dontShowAgainCB = (CheckBox) cbLayout.findViewById(R.id.checkbox);
		// Same stored value as dialogShownCount above, since nothing writes it in between.
		if(getDialogShownCount() > mShowShowAgainCBCount){
			dontShowAgainCB.setText(R.string.checking_in_dont_show_again_message);
			dontShowAgainCB.setVisibility(View.VISIBLE);
			dontShowAgainCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking the box turns notifications off and unchecking turns them back on;
					// the write happens immediately, before any button is pressed, and while off
					// shouldShow returns false.
					mPrefs.setNotificationsEnabled(!isChecked);
				}
			});
		} else {
			dontShowAgainCB.setVisibility(View.GONE);
		}
		// No leads to the not-enjoying dialog and yes to the rate-us dialog; the follow-up dialog
		// is shown before this one is dismissed.
		alertBuilder.setNegativeButton(ctx.getString(R.string.checking_in_no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	showNotEnjoyingDialog(ctx);
		    	if(mListener!=null) mListener.buttonClicked("checking-in", "enjoying-no");
		    	dialog.dismiss();
		    }
		});
		alertBuilder.setPositiveButton(ctx.getString(R.string.checking_in_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showRateUsDialog(ctx);
				if(mListener!=null) mListener.buttonClicked("checking-in", "enjoying-yes");
				dialog.dismiss();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	if(mListener!=null) mListener.buttonClicked("checking-in", "enjoying-cancelled");
            }
		});
        final AlertDialog dialog = alertBuilder.create();
        // A touch outside cancels the dialog, which goes through the cancel listener rather than a
        // button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        if(mListener!=null) mListener.popupShown();
        
        // Record the fact that we've done this.
        saveDialogShownCount(dialogShownCount + 1);
	}
	
	/**
	 * Write review and cancel both set hasRated, ending future popups. "No thanks" only sets
	 * possiblyNegative, so shouldShow can still return true and the open count decides later
	 * calls. Write review opens the app's market page with ACTION_VIEW.
	 */
	protected void showRateUsDialog(final Context ctx) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
    	alertBuilder.setCancelable(true);
    	String message = "\n" + ctx.getString(R.string.rate_us_message_emoji) + "\n\n" + ctx.getString(R.string.rate_us_message) + " " + ctx.getString(R.string.heart_icon) + "\n";
    	alertBuilder.setMessage(message);
    	alertBuilder.setTitle(R.string.rate_us_title);
		alertBuilder.setNegativeButton(ctx.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface alert, int id) {
		    	if(mListener!=null) mListener.buttonClicked("checking-in", "rate-us:no");
				mDataStore.putBoolean("possiblyNegative", true);
				alert.dismiss();
		    }
		});
		alertBuilder.setPositiveButton(ctx.getString(R.string.write_review), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface alert, int id) {
				mDataStore.putBoolean("hasRated", true);
				Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
				ctx.startActivity(new Intent(Intent.ACTION_VIEW,uri));
				if(mListener!=null) mListener.buttonClicked("checking-in", "rate-us:yes");
				alert.dismiss();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface alert) {
            	if(mListener!=null) mListener.buttonClicked("checking-in", "rate-us:cancelled");
				mDataStore.putBoolean("hasRated", true);
            }
		});
        final AlertDialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
	}
	
	/**
	 * Each of the three exits sets hasRated, so after this dialog shouldShow returns false. Only
	 * the yes button asks the listener to start feedback; with no listener it logs an error
	 * instead.
	 */
	protected void showNotEnjoyingDialog(final Context ctx) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
    	alertBuilder.setCancelable(true);
    	String message = "\n" + ctx.getString(R.string.not_enjoying_message_emoji) + "\n\n" + ctx.getString(R.string.not_enjoying_message) + "\n";
    	alertBuilder.setMessage(message);
    	alertBuilder.setTitle(R.string.not_enjoying_title);
		alertBuilder.setNegativeButton(ctx.getString(R.string.not_enjoying_no), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface alert, int id) {
		    	alert.dismiss();
		    	if(mListener!=null) mListener.buttonClicked("checking-in", "not-enjoying:no");
		    	// Take them out of the loop.
		    	mDataStore.putBoolean("hasRated", true);
		    }
		});
		alertBuilder.setPositiveButton(ctx.getString(R.string.not_enjoying_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface alert, int id) {
				if(mListener!=null) mListener.sendFeedbackClicked();
				else L.e("CheckingInDialog listener is null");
				if(mListener!=null) mListener.buttonClicked("checking-in", "not-enjoying:yes");
				// Take them out of the loop.
		    	mDataStore.putBoolean("hasRated", true);
				alert.dismiss();
			}
		});
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface alert) {
            	if(mListener!=null) mListener.buttonClicked("checking-in", "not-enjoying:cancelled");
		    	// Take them out of the loop.
		    	mDataStore.putBoolean("hasRated", true);
            }
		});
        final AlertDialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
	}
	
	/**
	 * Clears only the checking-in store, not the Prefs store, so the notificationsEnabled switch
	 * survives.
	 */
	protected void clear(){
		mDataStore.clear();
	}
	
	protected void saveAcitivtyOpenCount(int value){
		mDataStore.putInt("activityOpenCount", value);
	}
	
	/**
	 * Reads 0 when nothing has been saved yet, so counting starts from zero.
	 */
	protected int getAcitivtyOpenCount(){
		return mDataStore.getInt("activityOpenCount", 0);		
	}
	
	protected void saveDialogShownCount(int value){
		mDataStore.putInt("dialogShownCount", value);
	}
	
	/**
	 * Reads 0 before any popup has been recorded.
	 */
	protected int getDialogShownCount(){
		return mDataStore.getInt("dialogShownCount", 0);
	}
	
	/**
	 * Both defaults favour showing: hasRated reads false and notificationsEnabled reads true until
	 * something writes them.
	 */
	protected boolean shouldShow() {
		return !mDataStore.getBoolean("hasRated", false) && mPrefs.isNotificationsEnabled();
	}
	
	/**
	 * Lets the host app set or clear the flag that shouldShow checks; writing false makes the
	 * popup path reachable again.
	 */
	public void saveHasRated(boolean value) {
		mDataStore.putBoolean("hasRated", value);
	}

	/**
	 * Returns the single Prefs built in the constructor; ctx is not used.
	 */
	@Override
	public Prefs getPrefs(Context ctx) {
		return mPrefs;
	}
	
	/**
	 * Non-static inner class, kept apart from DATA_STORE_NAME, so clear() leaves the switch alone.
	 */
	public class Prefs extends SharedPrefDataStore{

		public Prefs(Context ctx, String prefName) {
			super(ctx, prefName);
		}

		public void setNotificationsEnabled(boolean checked) {
			putBoolean("notificationsEnabled", checked);
		}
		
		/**
		 * Defaults to true, so notifications stay on until the checkbox turns them off.
		 */
		public boolean isNotificationsEnabled(){
			return getBoolean("notificationsEnabled", true);
		}
	}
}
