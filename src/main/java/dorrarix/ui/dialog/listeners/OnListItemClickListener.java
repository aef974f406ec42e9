package dorrarix.ui.dialog.listeners;

import android.content.DialogInterface;

/**
 * Receives the row picked in a list dialog.
 */
public interface OnListItemClickListener {
	void onClick(DialogInterface dialog, int item);
}
