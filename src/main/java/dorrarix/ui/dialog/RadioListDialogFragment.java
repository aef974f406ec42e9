/*
 * Shows a single-choice list in a dialog fragment, taking its items either from an array resource
 * or from a list of strings. The static factories put the items and the checked position into the
 * fragment arguments. onCreateDialog reads them back to choose the matching setSingleChoiceItems
 * call. The listener, list and title resource live only in fields. A click on an item goes to the
 * listener and then closes the dialog.
 */
package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import dorrarix.ui.dialog.listeners.OnListItemClickListener;
import dorrarix.util.L;

import java.util.List;

public class RadioListDialogFragment extends BaseDialogFragment{

	/**
	 * Not stored in the arguments, so a fragment recreated from its arguments has no listener; a
	 * tapped item then neither notifies anyone nor dismisses the dialog.
	 */
	protected OnListItemClickListener mListener;
	protected List<String> mList;
	/**
	 * Zero or below leaves the dialog without a title.
	 */
	protected int mTitleRes = 0;
	
	protected static RadioListDialogFragment newInstance(int itemsArrayRes, int selectedItemRes, OnListItemClickListener listener) {
		RadioListDialogFragment frag = new RadioListDialogFragment();
		Bundle args = new Bundle();
		args.putInt("itemsArrayRes", itemsArrayRes);
		args.putInt("selectedItemRes", selectedItemRes);
		frag.setArguments(args);
		frag.setListener(listener);
		return frag;
	}

	protected static RadioListDialogFragment newInstance(List<String> items, int selectedItemIndex,
														 OnListItemClickListener listener) {
		RadioListDialogFragment frag = new RadioListDialogFragment();
		Bundle args = new Bundle();
		// The items are copied into the arguments as a CharSequence array, while setList keeps the
		// caller's own list for getList.
		args.putCharSequenceArray("itemsArray", items.toArray(new CharSequence[items.size()]));
		args.putInt("selectedItemIndex", selectedItemIndex);
		frag.setArguments(args);
		frag.setList(items);
		frag.setListener(listener);
		return frag;
	}
	
	public void setListener(OnListItemClickListener listener){
		mListener = listener;
	}
	
	public void setList(List<String> list){
		mList = list;
	}

	public void setTitleRes(int titleRes){
		mTitleRes = titleRes;
	}

	public List<String> getList(){
		return mList;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
					if (mListener != null) {
						mListener.onClick(dialog, item);
						dialog.dismiss();
					}
			}
		};
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		if (mTitleRes > 0) {
			builder.setTitle(mTitleRes);
		}

		// The resource form is checked first, so it wins if both sets of keys are present. Without
		// either complete pair, the method logs an error and returns null instead of a dialog.
		if (getArguments().containsKey("itemsArrayRes") && getArguments().containsKey("selectedItemRes")) {
			int itemsArrayRes = getArguments().getInt("itemsArrayRes");
			int selectedItemRes = getArguments().getInt("selectedItemRes");
			builder.setSingleChoiceItems(itemsArrayRes, selectedItemRes, onClickListener);
		} else if (getArguments().containsKey("itemsArray") && getArguments().containsKey("selectedItemIndex")) {
			CharSequence[] itemsArray = getArguments().getCharSequenceArray("itemsArray");
			int selectedItemIndex = getArguments().getInt("selectedItemIndex");
			builder.setSingleChoiceItems(itemsArray, selectedItemIndex, onClickListener);
		} else {
			L.e("Could not create dialog: wrong number of params");
			return null;
		}
		return createCancellableDialog(builder);
	}
}
