package dorrarix.notifications;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;

/**
 * The purpose of this class is to determine if the app was updated
 * since it was last run.  If so, it will pop up a dialog asking for
 * the users appraisal of this app.
 *
 */
public class UpdatedNotifier {
	
	protected SharedPrefDataStore mDataStore;
	
	public UpdatedNotifier(Context ctx) {
		// Renaming this store loses the saved version, and every user is then treated as a new
		// install with no dialog.
		mDataStore = new SharedPrefDataStore(ctx, "DialogPrefUtil");
	}
	
	/**
	 * Show the 'rate our app' dialog if it hasn't been shown for this version yet
	 * @param ctx
	 */
	public void showRateUsDialog(Context ctx, String whatsNewUri) {
		L.d();
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String lastAppVersionName = getAppVersionName();
			String currentAppVersionName = pInfo.versionName;
			
			// No saved version means first run: record it and skip the dialog, so the dialog
			// appears only after a change from a recorded version.
			if (lastAppVersionName == null || lastAppVersionName.length() == 0) {
				saveAppVersionName(currentAppVersionName);
				
				// this is a new install
				return;
			} else if (lastAppVersionName.equals(currentAppVersionName)) {
				
				// app versions are the same, we previously saw the dialog
				return;
			}
		} catch (Exception e) {
			 // A lookup failure skips the dialog and leaves the saved version as it was.
			 ExceptionLogger.log(e);
			return;
		}
		
		// Reached only when a version was saved and differs from the current one; any change, a
		// downgrade included, opens the dialog.
		openRateUsDialog(ctx, whatsNewUri);
	}
	
	public void openRateUsDialog(Context ctx, String whatsNewUri) {
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			String currentAppVersionName = pInfo.versionName;
			
			final Dialog dialog;
			// API 11 and up use the Holo theme without an action bar, so no title feature is
			// requested there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog = new Dialog(ctx, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
			} else {
				dialog = new Dialog(ctx, android.R.style.Theme_Dialog);
				// requestWindowFeature has to come before setContentView; Android throws
				// otherwise.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(true);
			}
					
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.dialog_update_rate_us);
	
	        TextView tvWhatsNew = (TextView) dialog.findViewById(R.id.whatsnew);
	        TextView title = (TextView) dialog.findViewById(R.id.title);
	        Button btncCancel = (Button) dialog.findViewById(R.id.cancel);
	        Button btnGiveRating = (Button) dialog.findViewById(R.id.ok);
			final String appUri = "market://details?id=" + ctx.getPackageName();
			
			title.setText(ctx.getString(R.string.dialog_version) + " " + currentAppVersionName);		
			btncCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			btnGiveRating.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
					dialog.dismiss();
				}
			});			
	        tvWhatsNew.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(whatsNewUri)));
	            	dialog.dismiss();
	            }
	        });
	        
			// save the current version so we don't ask again
			saveAppVersionName(currentAppVersionName);
			dialog.show();
		} catch (Exception e) {
			 ExceptionLogger.log(e);
		}		
	}	
	
	/**
	 * This method will return the major version of the string passed in
	 * For exampe 4.0.4.2 will return 4.0, and 4.1.1.1 will return 4.1
	 * @param versionName
	 * @return
	 */
	private String getMajorVersion(String versionName) {
		String output = versionName;
		// For 4 or 4.1 there is no second dot, indexOf returns -1 and the whole string comes back.
		int secondIndex = versionName.indexOf(".", versionName.indexOf(".") + 1);
		if (secondIndex > 0) {
			output = versionName.substring(0, secondIndex);
		}
		
		return output;
	}
	
	/**
	 * save app version name
	 * @param versionName
	 */
	private void saveAppVersionName(String versionName) {	
		mDataStore.putString("appCurrentVersionName", versionName);
	}

	
	/**
	 * @return the stored app version name, or an empty string if none was saved
	 */
	private String getAppVersionName() {
		return mDataStore.getString("appCurrentVersionName", "");
	}
}
