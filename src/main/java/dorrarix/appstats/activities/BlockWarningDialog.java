/*
 * Asks the user to confirm a blocking action, identified by the BLOCK_KEY extra, and lets them
 * choose whether the warning keeps appearing for that key. The checkbox starts from the stored
 * setting for the key. OK saves the checkbox state and returns RESULT_OK; Cancel returns
 * RESULT_CANCELED without saving.
 */
package dorrarix.appstats.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import dorrarix.appstats.helper.data.PrefsDataStore;

import com.appstats.android.R;

public class BlockWarningDialog extends Activity {
	protected TextView mWarningMessage;
	protected CheckBox mDialogShow;
	protected Button mOk;
	protected Button mCancel;
	protected PrefsDataStore mPrefs;
	protected String key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.are_you_sure);
		setContentView(R.layout.block_warning_dialog);
		key = getIntent().getStringExtra("BLOCK_KEY");
		// This is the same preferences name that ConfigurationActivity uses, so both read and
		// write one preferences store.
		mPrefs = new PrefsDataStore(this, "dorrarix.appstats_preferences");

		initControls();
	}

	/****************************************************************************************************************
	 * Initializing the warning dialog's components
	 ****************************************************************************************************************/
	private void initControls() {
		mWarningMessage = (TextView) findViewById(R.id.warningMessage);
		mWarningMessage.setText(R.string.block_warning_message);

		mDialogShow = (CheckBox) findViewById(R.id.dialogShow);
		mDialogShow.setChecked(mPrefs.isBlockWarningOn(key));

		mOk = (Button) findViewById(R.id.ok);
		mOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox is saved only here; unchecking it and then pressing Cancel leaves
				// the stored setting unchanged.
				mPrefs.setBlockWarning(key, mDialogShow.isChecked());
				BlockWarningDialog.this.setResult(Activity.RESULT_OK);
				BlockWarningDialog.this.finish();
			}
		});

		mCancel = (Button) findViewById(R.id.cancel);
		mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BlockWarningDialog.this.setResult(Activity.RESULT_CANCELED);
				BlockWarningDialog.this.finish();
			}
		});
	}

}
