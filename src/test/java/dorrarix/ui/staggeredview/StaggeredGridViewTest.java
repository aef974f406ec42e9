/*
 * Checks how StaggeredGridView places tiles in columns and which tiles it builds, cancels and
 * releases as the viewport moves. The Tiles adapter supplies one Container per height and records
 * the positions it builds and the texts of the views it is told to cancel or release. The first
 * test fills a grid with ten tiles, checks each tile's column and top, checks that exactly the
 * tiles starting within the visible height are built, scrolls down, and then removes the window to
 * see every built tile released. The second test detaches the grid and adds it back, checking that
 * the adapter loses its observer and that the grid ends up with one child.
 */
package dorrarix.ui.staggeredview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** A caller's staggered grid of tiles of different heights, filled from its StaggeredAdapter. */
@RunWith(RobolectricTestRunner.class)
public class StaggeredGridViewTest {

    /** The caller's adapter: one tile per height, each built, loaded and released through the listener. */
    static class Tiles extends StaggeredAdapter<Integer> implements StaggeredAdapter.IContainerListener {
        /**
         * The Containers in the order the grid asked for them; the first test reads the first five
         * as the five tiles placed first.
         */
        final List<Container> containers = new ArrayList<>();
        final TreeSet<Integer> built = new TreeSet<>();
        final TreeSet<String> cancelled = new TreeSet<>();
        final TreeSet<String> released = new TreeSet<>();

        Tiles(Context context, List<Integer> heights) {
            super(context, heights);
        }

        @Override
        public Container getContainer(int position) {
            // The height for each tile comes from the list given to the adapter; each container
            // also gets the tag "tile-N" and this adapter as its listener.
            Container container = new Container(getContext(), position, getItem(position), 100, "tile-" + position, this);
            containers.add(container);
            return container;
        }

        @Override
        public View getView(int position, View convertView) {
            // Records each position whose view was built; a TreeSet keeps the positions sorted and
            // free of duplicates.
            built.add(position);
            TextView tile = new TextView(getContext());
            tile.setText("Tile " + position);
            return tile;
        }

        @Override
        public void onLoad(int position, View v, boolean load) {
        }

        @Override
        public void onRelease(View v) {
            released.add(((TextView) v).getText().toString());
        }

        @Override
        public void onCancleImageRequest(View v) {
            cancelled.add(((TextView) v).getText().toString());
        }
    }

    private static void idle() {
        // 300 ms of main-looper time for layout and posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void laysTilesInTheShortestColumnAndLoadsThemByTheViewport() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StaggeredGridView grid = new StaggeredGridView(activity);
        activity.setContentView(grid);
        Tiles tiles = new Tiles(activity, Arrays.asList(300, 100, 100, 200, 50, 300, 300, 300, 300, 300));

        // Posting the adapter needs the idle below before any tile is placed.
        grid.setPostAdapter(tiles, null, 0, null);
        idle();

        // Column 0 takes tile 0 (300); column 1 stacks 1, 2 and 3 (100 + 100 + 200); 4 goes back to column 0.
        List<Integer> columns = new ArrayList<>();
        List<Integer> tops = new ArrayList<>();
        for (Container container : tiles.containers.subList(0, 5)) {
            columns.add(container.getColIndex());
            tops.add(container.getTop());
        }
        assertEquals(Arrays.asList(0, 1, 1, 1, 0), columns);
        // Tile 3 goes to column 1 because column 1 then stands at 200 against 300 in column 0;
        // after it, column 1 reaches 400, so tile 4 returns to column 0 at top 300.
        assertEquals(Arrays.asList(0, 0, 100, 200, 300), tops);
        // Tile 4's view sits inside the first column view, one parent level above its own parent.
        assertEquals(tiles.containers.get(4).getParentView().getParent(), grid.mColumns.get(0));
        int height = grid.getHeight();
        System.out.println("grid height " + height + ", tiles built " + tiles.built);
        for (Container container : tiles.containers) {
            // A tile is built exactly when its top lies above the grid's height, and never
            // otherwise.
            assertEquals("tile " + container.mPosition, container.getTop() < height, tiles.built.contains(container.mPosition));
        }

        // Scrolling 1000 px down brings the last tile into the built set and cancels tile 0's
        // request.
        grid.scrollTo(0, 1000);
        idle();
        System.out.println("after scroll: built " + tiles.built + ", cancelled " + tiles.cancelled);
        assertTrue(tiles.built.contains(9));
        assertTrue(tiles.cancelled.contains("Tile 0"));

        // Removing the whole decor view detaches the grid from its window.
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        System.out.println("released " + tiles.released);
        // Both sets hold distinct entries, so every built tile has been released once its view was
        // gone.
        assertEquals(tiles.built.size(), tiles.released.size());
    }

    @Test
    public void aGridDetachedAndAttachedAgainHoldsOneContentAndLeavesItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        StaggeredGridView grid = new StaggeredGridView(activity);
        page.addView(grid);
        Tiles tiles = new Tiles(activity, Arrays.asList(300, 100));
        grid.setPostAdapter(tiles, null, 0, null);
        idle();

        page.removeView(grid);
        // Reads the adapter's registered observers through reflection; the detached grid has to
        // have unregistered itself.
        List<?> observers = ReflectionHelpers.getField(ReflectionHelpers.getField(tiles, "mDataSetObservable"), "mObservers");
        assertTrue(observers.isEmpty());
        page.addView(grid);
        idle();
        // After being attached again the grid holds one child, not a second copy of its content.
        assertEquals(1, grid.getChildCount());
    }
}
