/*
 * Shows a single-line text prompt in a window 80% of the screen width wide, and hands the trimmed
 * text to an OnOKClickListener when the positive button is pressed with non-blank input. The
 * constructors only store texts and the listener. The views are looked up and wired in init, which
 * onCreate runs after inflating the layout, so a value given to setInputTitleText must be in place
 * before the dialog is first created. An optional watcher warns about typed symbols.
 */
package dorrarix.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.lib.R;
import dorrarix.util.Util;

/**
 * shows the user text box and echoes back the user input that the user put in when they hit
 * ok in the most basic case
 * 
 * This class has severe restrictions and is hard to work with. Use InputDialogFragment instead
 */
@Deprecated
public class InputDialog extends Dialog {
	/**
	 * Read once in init; when true, a watcher shows a warning toast about symbol characters as the
	 * user types.
	 */
	protected boolean mUseTextWatcher = false;
	protected OnOKClickListener mOkClickListener;
	protected EditText mUserInput;
	protected Button mPositive;
	protected Button mCancel;
	protected java.lang.String mHintText;
	protected String mInputTitleText;
	protected TextView mInputText;
	protected java.lang.String mPositiveText;
	protected String mTitle;

	public interface OnOKClickListener {
		public void OnClick(Dialog d, String input);
	}

	/**
	 * Falls back to the search title, hint and button label; the longer constructors chain here
	 * and then overwrite them.
	 */
	public InputDialog(Context context, OnOKClickListener okClickListener) {
		super(context);
		mOkClickListener = okClickListener;
		mTitle = context.getString(R.string.search);
		mHintText = context.getString(R.string.enter_search_term);
		mPositiveText = context.getString(R.string.search);
	}

	public InputDialog(Context context, String title, String hint, String positiveText, OnOKClickListener okClickListener) {
		this(context, okClickListener);
		mTitle = title;
		mHintText = hint;
		mPositiveText = positiveText;
	}

	public InputDialog(Context context, String title, String hint, String positiveText, OnOKClickListener okClickListener, boolean needsTextWatchListener) {
		this(context, title, hint, positiveText, okClickListener);
		mUseTextWatcher = needsTextWatchListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_input);

		DisplayMetrics dm = new DisplayMetrics();
		// Screen width in pixels: on a 1080-pixel-wide display the window below becomes 864 pixels
		// wide and as tall as its content.
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		//set width to 80% of screen width
		getWindow().setLayout((int) (dm.widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
		// Works together with the explicit showVirtualKeyboard call in init so the keyboard is
		// open when the prompt appears.
		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		init(getContext());
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	/**
	 * Only init copies this into the label, so a call made after onCreate has run is not shown.
	 */
	public Dialog setInputTitleText(String inputTitleText) {
		mInputTitleText = inputTitleText;
		return this;
	}

	public Dialog setInputTitleText(int resourceId) {
		mInputTitleText = getContext().getString(resourceId);
		return this;
	}

	private void init(final Context ctx) {
		mPositive = (Button) findViewById(R.id.ok);
		mPositive.setText(mPositiveText);
		mCancel = (Button) findViewById(R.id.cancel);
		mUserInput = (EditText) findViewById(R.id.userInput);
		mUserInput.setHint(mHintText);
		mInputText = (TextView) findViewById(R.id.text);

		setTitle(mTitle);
		Util.showVirtualKeyboard(getContext(), mUserInput);
		// The positive button does not dismiss the dialog itself; the listener receives the dialog
		// and decides whether to close it.
		mPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String input = mUserInput.getText().toString();
				// Empty or whitespace-only text keeps the dialog open with a toast.
				if (TextUtils.isEmpty(input.trim())) {
					Toast.makeText(getContext(),getContext().getString(R.string.error_msg_empty_search_term), Toast.LENGTH_SHORT).show();
					Util.showVirtualKeyboard(getContext(), mUserInput);
				} else {
					Util.hideVirtualKeyboard(getContext(),mUserInput);
					// The listener gets the trimmed text, so "  cat " arrives as "cat".
					mOkClickListener.OnClick(InputDialog.this, input.trim());
				}
			}
		});

		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideVirtualKeyboard(getContext(), mUserInput);
				dismiss();
			}
		});
		
		if(mUseTextWatcher) {
			mUserInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String result = s.toString();
					// Only the last character is checked: a toast appears when it is neither a
					// letter nor a digit, unless it is a '#' whose last index is 0, which means
					// the whole text is "#". So "#" passes while "a#" and "ab!" warn, and pasted
					// text such as "a!b" passes because it ends in a letter.
					if(result.length() > 0
							&& !Character.isLetterOrDigit(result.charAt(result.length()-1))
								&& ((result.charAt(result.length()-1) == '#' && result.lastIndexOf('#') != 0)
										|| (result.charAt(result.length()-1) != '#'))) {
						Util.makeToast(ctx, R.string.invalid_characters, Toast.LENGTH_SHORT);
					}
					if(!s.toString().equals(result)) {
						mUserInput.setText(result);
						// Set cursor to end of string.
						mUserInput.setSelection(result.length());
					}
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}

		// A null or empty label text leaves the layout's own text in place.
		if (!TextUtils.isEmpty(mInputTitleText)) {
			mInputText.setText(mInputTitleText);
		}
	}
}
