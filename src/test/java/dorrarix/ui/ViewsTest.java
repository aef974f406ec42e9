/*
 * Runs the library's widgets inside a Robolectric activity: font views inflated from a layout, the
 * paging HorizontalSwipeView with its PageControl dots, the windowed AdvanceHorizontalSwipeView,
 * and ListFilterAdapter filtering as the search text changes. The shared pages listener writes
 * every callback into pageChanges as "prior>new", so the tests can compare the whole sequence of
 * page turns at the end. Touches are built by hand and dispatched to the views, and idle advances
 * the main looper so that posted layouts and scrolls finish before the assertions run.
 */
package dorrarix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appstats.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorrarix.util.Typefaces;
import uk.co.jasonfry.android.tools.ui.PageControl;

/** The library's widgets in a caller's activity. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Asset path of the font; the tests compare typefaces by identity, so Typefaces.get has to
     * return the same object for the same path.
     */
    private static final String FONT = "fonts/AndroidClock.ttf";

    private Activity activity;
    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> pageChanges = new ArrayList<>();

    private final HorizontalSwipeView.OnPageChangedListener pages = new HorizontalSwipeView.OnPageChangedListener() {
        @Override
        public void onPageChanged(int priorPage, int newPage) {
            pageChanges.add(priorPage + ">" + newPage);
        }

        @Override
        public void onPullDown() {
            pageChanges.add("pull down");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within the next 200 ms of the paused clock,
        // long enough for layout and the short snap scrolls to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private TextView page(String text) {
        TextView page = new TextView(activity);
        page.setText(text);
        return page;
    }

    /** The texts of the swipe view's pages, in order. */
    private static List<String> pageTexts(HorizontalSwipeView swipe) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < swipe.getPageCount(); i++) {
            texts.add(((TextView) swipe.getChildContainer().getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The page indicator, read back as the user sees it: which dot is filled. */
    static class Dots extends PageControl {
        Dots(Context context) {
            super(context);
        }

        /**
         * Reads PageControl's protected fields directly, so the test checks the page the control
         * stores rather than anything drawn.
         */
        int filled() {
            return mCurrentPage;
        }

        int count() {
            return mPageCount;
        }
    }

    private static void touch(View view, int action, float x) {
        // The down time and the event time are both now, y is fixed at 10 and meta state is 0;
        // recycle returns the event to the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void fontWidgetsUseTheFontTheirLayoutNames() {
        View layout = LayoutInflater.from(activity).inflate(R.layout.font_views, null);

        // Checked first so that the assertSame calls below cannot pass by comparing two nulls.
        assertNotNull(Typefaces.get(activity, FONT));
        assertSame(Typefaces.get(activity, FONT), ((TextView) layout.findViewById(R.id.font_text)).getTypeface());
        assertSame(Typefaces.get(activity, FONT), ((TextView) layout.findViewById(R.id.font_button)).getTypeface());
        assertSame(Typefaces.get(activity, FONT), ((TextView) layout.findViewById(R.id.font_check_box)).getTypeface());
        assertSame(Typefaces.get(activity, FONT), ((TextView) layout.findViewById(R.id.font_edit_text)).getTypeface());
        // The one view in the layout that names no font must keep a different typeface.
        assertNotSame(Typefaces.get(activity, FONT), ((TextView) layout.findViewById(R.id.plain_text)).getTypeface());
    }

    @Test
    public void swipeViewPagesItsChildrenAndDrivesItsPageControl() {
        HorizontalSwipeView swipe = new HorizontalSwipeView(activity);
        swipe.addView(page("One"));
        swipe.addView(page("Two"));
        swipe.addView(page("Three"));
        Dots dots = new Dots(activity);
        // Wires the dots to the swipe view, so page turns made from either side move the other.
        swipe.setPageControl(dots);
        swipe.setOnPageChangedListener(pages);
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Fixed heights of 200 px for the pages and 20 px for the dots; the width comes from the
        // activity.
        screen.addView(swipe, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        screen.addView(dots, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
        activity.setContentView(screen);
        // Layout has to run before the dots report three pages and before any page has a width.
        idle();
        assertEquals(3, dots.count());
        // Each page child, here the third, is laid out exactly one page wide.
        assertEquals(swipe.getPageWidth(), swipe.getChildContainer().getChildAt(2).getWidth());

        // A swipe to the left turns to the next page.
        int width = swipe.getWidth();
        // Drags leftward from 80% of the width down to about 20%, in steps of a tenth of the
        // width, then lifts.
        touch(swipe, MotionEvent.ACTION_DOWN, width * 0.8f);
        for (float x = 0.7f; x >= 0.2f; x -= 0.1f) {
            touch(swipe, MotionEvent.ACTION_MOVE, width * x);
        }
        touch(swipe, MotionEvent.ACTION_UP, width * 0.2f);
        idle();
        assertEquals(1, swipe.getCurrentPage());
        // After the snap the view rests exactly one page width to the right: page 1 starts at x =
        // pageWidth.
        assertEquals(swipe.getPageWidth(), swipe.getScrollX());
        assertEquals(1, dots.filled());

        // A tap on the right of the dots turns forward, on the left back.
        touch(dots, MotionEvent.ACTION_UP, dots.getWidth() - 1);
        // A tap at the right edge of the dots turns from page 1 to page 2.
        idle();
        assertEquals(2, swipe.getCurrentPage());
        // Two taps at the left edge step back twice, 2 to 1 and then 1 to 0.
        touch(dots, MotionEvent.ACTION_UP, 1);
        touch(dots, MotionEvent.ACTION_UP, 1);
        idle();
        assertEquals(0, dots.filled());
        // The listener sees every turn in order, whether it came from the swipe or from the dots.
        assertEquals(Arrays.asList("0>1", "1>2", "2>1", "1>0"), pageChanges);
    }

    @Test
    public void swipeViewShowsThePageScrolledToTwiceBeforeItsFirstLayout() {
        HorizontalSwipeView swipe = new HorizontalSwipeView(activity);
        swipe.addView(page("One"));
        swipe.addView(page("Two"));
        swipe.addView(page("Three"));
        // Both scrolls come before the view has any layout; the later one, page 2, is the one
        // shown once layout runs.
        swipe.scrollToPage(1);
        swipe.scrollToPage(2);
        activity.setContentView(swipe);
        idle();

        assertEquals(2, swipe.getCurrentPage());
        // Page 2 starts two page widths in.
        assertEquals(2 * swipe.getPageWidth(), swipe.getScrollX());
    }

    @Test
    public void advanceSwipeViewKeepsItsWindowOfPagesAroundTheCurrentItem() {
        AdvanceHorizontalSwipeView swipe = new AdvanceHorizontalSwipeView(activity);
        // Ten items, starting at item 5; the view holds a window of five pages centred on the
        // current item, items 3 to 7.
        swipe.init(10, 5, new AdvanceHorizontalSwipeView.SwipeViewPageHandler() {
            @Override
            public View getView(int position) {
                return page("Item " + position);
            }
        }, pages);
        idle();
        assertEquals(Arrays.asList("Item 3", "Item 4", "Item 5", "Item 6", "Item 7"), pageTexts(swipe));
        assertEquals("Item 5", ((TextView) swipe.getCurrentView()).getText().toString());

        // One page forward makes item 6 current, and the window shifts by one to items 4 to 8.
        swipe.smoothScrollToPage(swipe.getCurrentPage() + 1);
        idle();
        assertEquals(Arrays.asList("Item 4", "Item 5", "Item 6", "Item 7", "Item 8"), pageTexts(swipe));
        assertEquals("Item 6", ((TextView) swipe.getCurrentView()).getText().toString());

        swipe.smoothScrollToPage(swipe.getCurrentPage() - 1);
        idle();
        assertEquals(Arrays.asList("Item 3", "Item 4", "Item 5", "Item 6", "Item 7"), pageTexts(swipe));
        assertEquals("Item 5", ((TextView) swipe.getCurrentView()).getText().toString());
        // The listener reports item positions, not child indexes: the first call goes from 0 to
        // the starting item 5.
        assertEquals(Arrays.asList("0>5", "5>6", "6>5"), pageChanges);
    }

    @Test
    public void advanceSwipeViewNearTheEndShowsTheItemAsked() {
        AdvanceHorizontalSwipeView swipe = new AdvanceHorizontalSwipeView(activity);
        // Starting at the last of ten items, the window has no items after it and holds only items
        // 7, 8 and 9; this overload of init takes no listener.
        swipe.init(10, 9, new AdvanceHorizontalSwipeView.SwipeViewPageHandler() {
            @Override
            public View getView(int position) {
                return page("Item " + position);
            }
        });
        idle();

        assertEquals(Arrays.asList("Item 7", "Item 8", "Item 9"), pageTexts(swipe));
        assertEquals("Item 9", ((TextView) swipe.getCurrentView()).getText().toString());
    }

    /** A row of the caller's list, filtered by its "name" field. */
    static class App {
        /**
         * The adapter is given this field's name, "name", as a string key for filtering.
         */
        final String name;

        App(String name) {
            this.name = name;
        }
    }

    private static List<App> apps(int count) {
        List<App> apps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Even indexes become "Garden Solitaire n" and odd ones "Sky Weather n", so apps(6)
            // has Sky Weather 1, 3 and 5.
            apps.add(new App((i % 2 == 0 ? "Garden Solitaire " : "Sky Weather ") + i));
        }
        return apps;
    }

    private static String row(ListFilterAdapter<App> adapter, int position) {
        // No convertView and no parent, so each call builds a fresh row to read.
        View row = adapter.getView(position, null, null);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listFilterAdapterFiltersByItsKeyFieldAsTheUserTypes() {
        List<App> apps = apps(6);
        EditText search = new EditText(activity);
        ListFilterAdapter<App> adapter = new ListFilterAdapter<>(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, apps, "name", search, false);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);

        // Matching ignores case, since "WEATHER" finds the three "Sky Weather" rows; the count is
        // asserted without idling the looper, so it must already be updated when setText returns.
        search.setText("WEATHER");
        assertEquals(3, adapter.getCount());
        // Matches keep the list order: position 0 is Sky Weather 1, position 1 is Sky Weather 3.
        assertEquals("Sky Weather 3", row(adapter, 1));

        search.setText("");
        // Empty search text brings back every item.
        assertEquals(6, adapter.getCount());
    }

    @Test
    public void listFilterAdapterFillsEveryRowButTheLoadingOne() {
        ListFilterAdapter<App> adapter = new ListFilterAdapter<>(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, apps(25), "name", new EditText(activity), false);
        assertEquals(25, adapter.getCount());
        assertEquals("Garden Solitaire 24", row(adapter, 24));

        // Loading adds one extra row at the end, 25 items plus 1, while the item rows stay as they
        // were.
        adapter.setLoading(true);
        assertEquals(26, adapter.getCount());
        assertEquals("Garden Solitaire 24", row(adapter, 24));
        // The loading row at position 25 shows no text.
        assertEquals("", row(adapter, 25));
    }

    @Test
    public void listFilterAdapterSkipsItemsWithoutAKeyValue() {
        List<App> apps = apps(4);
        // An item whose key field is null.
        apps.add(new App(null));
        EditText search = new EditText(activity);
        ListFilterAdapter<App> adapter = new ListFilterAdapter<>(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, apps, "name", search, false);

        search.setText("weather");
        // Of the four named items only 1 and 3 match, and the null-keyed item is skipped without
        // an exception.
        assertEquals(2, adapter.getCount());
        assertEquals("Sky Weather 1", row(adapter, 0));
        assertEquals("Sky Weather 3", row(adapter, 1));
    }
}
