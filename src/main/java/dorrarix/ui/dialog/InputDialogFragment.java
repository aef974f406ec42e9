package dorrarix.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import dorrarix.lib.R;
import dorrarix.util.Util;

/**
 * Text input dialog built on an AlertDialog. The OK listener gets the trimmed text.
 */
public class InputDialogFragment extends BaseDialogFragment {

	protected boolean mUseTextWatcher = false;
	protected OnOKClickListener mOkClickListener;
	protected EditText mUserInput;
	protected java.lang.String mHintText;
	protected java.lang.String mPositiveText;
	protected String mTitle;

	public interface OnOKClickListener {
		public void OnClick(DialogFragment dialog, String input);
	}

	/**
	 * For the system, which re-creates a dialog still shown after its process was restarted. That
	 * dialog has no listener and the search texts.
	 */
	public InputDialogFragment() {
	}

	/**
	 * Null texts mean "use the search defaults"; they are resolved in onCreateDialog, where
	 * getString needs an attached activity. The instance is kept across a rotation, so its
	 * listener and texts stay.
	 */
	public InputDialogFragment(OnOKClickListener okClickListener) {
		setRetainInstance(true);
		mOkClickListener = okClickListener;
		mTitle = null;
		mHintText = null;
		mPositiveText = null;
	}

	public InputDialogFragment(String title, String hint, String positiveText, OnOKClickListener okClickListener) {
		this(okClickListener);
		mTitle = title;
		mHintText = hint;
		mPositiveText = positiveText;
	}

	public InputDialogFragment(String title, String hint, String positiveText, OnOKClickListener okClickListener,
			boolean needsTextWatchListener) {
		this(title, hint, positiveText, okClickListener);
		mUseTextWatcher = needsTextWatchListener;
	}

	@Override
	public void onDestroyView() {
		// The kept instance shows a new dialog after a rotation; the old one's dismiss must not
		// remove it.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Fall back to the default search texts where none were given.
		if (mPositiveText == null) {
			mPositiveText = getString(R.string.search);
		}
		if (mTitle == null) {
			mTitle = getString(R.string.search);
		}
		if (mHintText == null) {
			mHintText = getString(R.string.enter_search_term);
		}

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.fragment_dialog_input, null);
		mUserInput = (EditText) view.findViewById(R.id.userInput);
		mUserInput.setHint(mHintText);
		// Must follow the lookup of mUserInput, because the watcher is attached to that field.
		checkForBadCharacters();

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mTitle)
				.setView(view)
				.setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String input = mUserInput.getText().toString();
						// The builder's buttons close the dialog after this handler returns, so an
						// empty entry also ends the dialog, leaving only the toast.
						if (TextUtils.isEmpty(input.trim())) {
							Toast.makeText(getActivity(), getString(R.string.error_msg_empty_search_term),
									Toast.LENGTH_SHORT).show();
							Util.showVirtualKeyboard(getActivity(), mUserInput);
						} else {
							Util.hideVirtualKeyboard(getActivity(), mUserInput);
							// Whitespace-only input is treated as empty and never reaches the listener.
							if (mOkClickListener != null) {
								mOkClickListener.OnClick(InputDialogFragment.this, input.trim());
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Util.hideVirtualKeyboard(getActivity(), mUserInput);
						InputDialogFragment.this.dismiss();
					}
				});
		return createCancellableDialog(builder);
	}

	private void checkForBadCharacters() {
		if (mUseTextWatcher) {
			// Warns the user when special characters are typed
			mUserInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String result = s.toString();
					// Warns when the last character is not a letter or digit, except when the
					// whole text is "#". Example: "ab!" and "a#" warn, "#" does not. The text
					// itself is left unchanged.
					if (result.length() > 0
							&& !Character.isLetterOrDigit(result.charAt(result.length() - 1))
							&& ((result.charAt(result.length() - 1) == '#' && result.lastIndexOf('#') != 0)
							|| (result.charAt(result.length() - 1) != '#'))) {
						Util.makeToast(getActivity(), R.string.invalid_characters, Toast.LENGTH_SHORT);
					}
					if (!s.toString().equals(result)) {
						mUserInput.setText(result);
						// Set cursor to end of string.
						mUserInput.setSelection(result.length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
	}
}
