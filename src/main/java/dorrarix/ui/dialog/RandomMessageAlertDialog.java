package dorrarix.ui.dialog;

import android.content.Context;

import dorrarix.util.Util;

/**
 * A dialog that can pick a random message from an array of messages to display.
 */
public class RandomMessageAlertDialog extends MessageAlertDialog {
	public RandomMessageAlertDialog(Context ctx, int title, int[] descriptionArray, int negativeResId,
			int positiveResId) {
		// One description is chosen per instance, at construction, and every later show() reuses
		// it.
		super(ctx, title, descriptionArray[Util.getRandom(descriptionArray.length - 1)], negativeResId, positiveResId);
	}
}
