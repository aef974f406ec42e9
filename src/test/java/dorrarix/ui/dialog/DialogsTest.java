/*
 * Drives the library's dialogs under Robolectric and records what they report back:
 * MessageAlertDialog and its random-message variant, InputDialogFragment, the plain InputDialog
 * and RadioListDialogFragment. The buttons and input listeners both append to heard, so one list
 * records button words and returned texts in the order they arrive. Every test starts with an
 * empty list because JUnit makes a new instance for each method. The tests open a dialog, fetch
 * the dialog that was shown through the shadows or the fragment, press its buttons or type into
 * its field, and then check the recorded answers or the latest toast.
 */
package dorrarix.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorrarix.lib.R;
import dorrarix.ui.dialog.listeners.OnDialogClickListener;
import dorrarix.ui.dialog.listeners.OnListItemClickListener;

/** The library's dialogs shown by a caller's activity and answered by the user. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** What the dialog told its listener, in order. */
    private final List<String> heard = new ArrayList<>();

    /**
     * Maps each of the three button callbacks to one word in heard.
     */
    private final OnDialogClickListener buttons = new OnDialogClickListener() {
        @Override
        public void onPostiveClick(DialogInterface dialog, int which) {
            heard.add("positive");
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which) {
            heard.add("negative");
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            heard.add("cancel");
        }
    };

    /**
     * Records the text handed to the OK callback, so the assertions show the text after trimming.
     */
    private final InputDialogFragment.OnOKClickListener input = new InputDialogFragment.OnOKClickListener() {
        @Override
        public void OnClick(DialogFragment dialog, String text) {
            heard.add(text);
        }
    };

    private static void idle() {
        // Runs only the tasks that are already due; unlike idleFor, it does not move the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog; the dialog answers through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void messageDialogShowsItsTextsAndTellsWhichButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ids go title, message, then two button labels; the assertion on the positive
        // button's text shows that the last id labels the positive button.
        MessageAlertDialog message = new MessageAlertDialog(activity, R.string.rate_us_title, R.string.rate_us_message,
                R.string.no_thanks, R.string.write_review);
        message.setListener(buttons);

        // The same MessageAlertDialog is shown three times, and each time the dialog to press is
        // fetched again through getLatestAlertDialog.
        message.show();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate us", shadowOf(shown).getTitle().toString());
        assertEquals(activity.getString(R.string.rate_us_message), text(shown, R.id.text));
        assertEquals("Write a review", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(shown, AlertDialog.BUTTON_POSITIVE);

        message.show();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        message.show();
        // Cancelling rather than pressing a button reaches onCancel, and idling lets it arrive
        // before the check.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();

        assertEquals(Arrays.asList("positive", "negative", "cancel"), heard);
    }

    @Test
    public void randomMessageDialogShowsOneOfItsMessages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Either message may be picked, so the assertion accepts both and reports the text it
        // actually saw.
        int[] messages = {R.string.rate_us_message, R.string.not_enjoying_message};

        new RandomMessageAlertDialog(activity, R.string.rate_us_title, messages, R.string.no_thanks,
                R.string.write_review).show();

        String shown = text(ShadowAlertDialog.getLatestAlertDialog(), R.id.text);
        assertTrue(shown, shown.equals(activity.getString(messages[0])) || shown.equals(activity.getString(messages[1])));
    }

    @Test
    public void inputDialogFragmentReturnsTheTrimmedText() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With only a listener, the fragment falls back to the title "Search" and the hint "Enter
        // a search term".
        InputDialogFragment fragment = new InputDialogFragment(input);
        fragment.show(activity.getSupportFragmentManager());
        idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("Search", shadowOf(dialog).getTitle().toString());
        EditText field = (EditText) dialog.findViewById(R.id.userInput);
        assertEquals("Enter a search term", field.getHint().toString());

        // Leading and trailing spaces are trimmed and the inner space is kept, so the listener
        // receives "sky weather".
        field.setText("  sky weather ");
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("sky weather"), heard);
    }

    @Test
    public void inputDialogFragmentKeepsItsTextsAndListenerWhenTheActivityIsRecreated() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The four-argument form takes its title, two further texts and the listener; only the
        // title is checked after recreation.
        new InputDialogFragment("App", "Name", "Add", input).show(controller.get().getSupportFragmentManager());
        idle();

        // Recreate destroys and rebuilds the activity, and the fragment manager restores the
        // fragment, which can then be found under the tag "dialog" that show used.
        controller.recreate();
        idle();
        InputDialogFragment fragment = (InputDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("App", shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.userInput)).setText("sky");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // After recreation the OK press still reaches the listener, and so this test's heard list.
        assertEquals(Arrays.asList("sky"), heard);
    }

    @Test
    public void inputDialogFragmentRefusesAnEmptyTextAndWarnsOnSpecialCharactersWhenAsked() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The trailing true turns on the special-character check.
        InputDialogFragment fragment = new InputDialogFragment("App", "Name", "Add", input, true);
        fragment.show(activity.getSupportFragmentManager());
        idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        EditText field = (EditText) dialog.findViewById(R.id.userInput);

        // The warning comes while typing, before any button press: a lone "#" raises no toast,
        // while "#sky!" does.
        field.setText("#");
        assertNull(ShadowToast.getTextOfLatestToast());
        field.setText("#sky!");
        assertEquals(activity.getString(R.string.invalid_characters), ShadowToast.getTextOfLatestToast());

        field.setText("");
        // Pressing OK with empty text shows the empty-term toast instead of calling the listener.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_msg_empty_search_term), ShadowToast.getTextOfLatestToast());
        // Text of only spaces is refused the same way; the refusal above closed the dialog.
        ShadowToast.reset();
        fragment = new InputDialogFragment("App", "Name", "Add", input, true);
        fragment.show(activity.getSupportFragmentManager());
        idle();
        dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.userInput)).setText("   ");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.error_msg_empty_search_term), ShadowToast.getTextOfLatestToast());
        // Neither the empty text nor the spaces, nor the text typed earlier that was never
        // confirmed, reached the listener.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void inputDialogShowsItsInputTitleAndReturnsTheTrimmedText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> texts = new ArrayList<>();
        // This listener receives the Dialog itself and dismisses it; the test depends on that to
        // find the dialog closed afterwards.
        InputDialog dialog = new InputDialog(activity, new InputDialog.OnOKClickListener() {
            @Override
            public void OnClick(Dialog d, String text) {
                texts.add(text);
                d.dismiss();
            }
        });
        // Set before show, and displayed in the text view with id text.
        dialog.setInputTitleText("Which app?");

        dialog.show();
        assertEquals("Which app?", text(dialog, R.id.text));
        ((EditText) dialog.findViewById(R.id.userInput)).setText(" Rain Radar ");
        // The plain dialog has its own OK view rather than an AlertDialog button, so it is clicked
        // directly and needs no idle.
        dialog.findViewById(R.id.ok).performClick();

        assertEquals(Arrays.asList("Rain Radar"), texts);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void inputDialogRefusesAnEmptyText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputDialog dialog = new InputDialog(activity, new InputDialog.OnOKClickListener() {
            @Override
            public void OnClick(Dialog d, String text) {
                heard.add(text);
            }
        });
        dialog.show();

        // OK is pressed with the field left untouched.
        dialog.findViewById(R.id.ok).performClick();

        assertEquals(activity.getString(R.string.error_msg_empty_search_term), ShadowToast.getTextOfLatestToast());
        // Text of only spaces is refused the same way.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.userInput)).setText("   ");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(activity.getString(R.string.error_msg_empty_search_term), ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
        // Unlike the fragment above, the plain dialog stays open after refusing the text.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void radioListReportsTheItemPicked() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<Integer> picked = new ArrayList<>();
        // Three labels, with row 0 preselected, and a listener that records the index picked.
        RadioListDialogFragment fragment = RadioListDialogFragment.newInstance(Arrays.asList("Daily", "Weekly", "Monthly"),
                0, new OnListItemClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        picked.add(item);
                    }
                });
        fragment.show(activity.getSupportFragmentManager());
        idle();
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("Weekly", dialog.getListView().getAdapter().getItem(1).toString());

        // Clicking the third row hands index 2 to the listener and closes the dialog.
        shadowOf(dialog).clickOnItem(2);

        assertEquals(Arrays.asList(2), picked);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void radioListFromAnArrayResourceChecksTheSelectedRow() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The overload that takes an array resource, with row 1 preselected and no listener.
        RadioListDialogFragment fragment = RadioListDialogFragment.newInstance(R.array.date_display_type_forecast, 1, null);
        fragment.show(activity.getSupportFragmentManager());
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The preselected row shows as checked in the dialog's list.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        assertEquals("d/M", dialog.getListView().getAdapter().getItem(1).toString());
    }
}
