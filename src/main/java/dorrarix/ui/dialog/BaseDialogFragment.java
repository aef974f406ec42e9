package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Standardizes all dialogs
 * 
 */
public class BaseDialogFragment extends DialogFragment {

	/**
	 * Every dialog made here can be closed by the back key and by a touch outside it.
	 */
	protected Dialog createCancellableDialog(AlertDialog.Builder builder) {
		Dialog dialog = builder.create();

		//Make sure that it is cancellable by both the cancel and back buttons.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	public void show(FragmentTransaction ft) {
		// All dialogs shown this way share the tag "dialog".
		show(ft, "dialog");
	}

	public void show(FragmentManager fm) {
		// DialogFragment.show commits this transaction itself.
		FragmentTransaction ft = fm.beginTransaction();
		show(ft);

	}
}
