package dorrarix.ui.dialog.listeners;

import android.content.DialogInterface;

/**
 * Receives the button clicks and the cancel of a MessageAlertDialog.
 */
public interface OnDialogClickListener {
	void onPostiveClick(DialogInterface dialog, int which);

	void onNegativeClick(DialogInterface dialog, int which);

	void onCancel(DialogInterface dialog);
}
