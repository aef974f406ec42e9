package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * Dialog that helps standardize dialogs.
 * 
 */
public class BaseAlertDialog extends AlertDialog {

	protected BaseAlertDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(true);
	}

	protected BaseAlertDialog(Context context) {
		super(context);
		setCancelable(true);
	}

	@Override
	public void show() {
		// This dialog's own window is never shown here; show() builds and shows a separate
		// AlertDialog from getBuilder(), so subclasses customize the content by overriding
		// getBuilder().
		Builder builder = getBuilder();
		AlertDialog dialog = builder.create();

		//Make sure that it is cancellable by both the cancel and back buttons.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	/**
	 * Subclasses call this first so they start from a cancellable builder and then add title, view
	 * and buttons.
	 */
	protected Builder getBuilder() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		return builder;
	}
}
