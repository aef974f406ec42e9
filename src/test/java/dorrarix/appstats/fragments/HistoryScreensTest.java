package dorrarix.appstats.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.global.AppStatsCacher;

import com.appstats.android.R;

/** Job 6: from the dashboard, the daily rating, rating history, rank history and category rank history screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HistoryScreensTest {

    private MainActivity mMain;
    private View mScreen;

    @Before
    public void setUp() {
        Screens.device();
        AppStatsCacher.clearWatching(RuntimeEnvironment.getApplication());
        mMain = Screens.home("Sky Weather Pro").get();
        mScreen = mMain.getWindow().getDecorView();
        Screens.tap(mScreen, "Sky Weather Pro");
        Screens.waitFor(mScreen, () -> mMain.getTopFragment() instanceof DashboardFragment
                && Screens.findText(mMain.getTopFragment().getView(), "3.3.0") != null);
    }

    @Test
    public void theDashboardOpensEachHistoryWithItsTableAndChart() {
        View daily = open("Daily Rating", DailyRatingFragment.class);
        assertNotNull(Screens.findText(daily, "5★"));
        assertChart(daily.findViewById(R.id.ratingChartCardView));
        back();

        View ratings = open("Difference", RatingHistoryFragment.class);
        assertNotNull(Screens.findText(ratings, mMain.getString(R.string.rating_daily_difference)));
        assertChart(ratings.findViewById(R.id.ratingChartCardView));
        back();

        View ranks = open("Daily Rank", RankHistoryFragment.class);
        assertNotNull(Screens.findText(ranks, mMain.getString(R.string.top_new_short)));
        assertChart(ranks.findViewById(R.id.rankingChartCardView));
        back();

        View categoryRanks = open("Category Rank", CategoryRankHistoryFragment.class);
        assertEquals(4, ((ViewGroup) categoryRanks.findViewById(R.id.categoryCharts)).getChildCount());
        assertChart(((ViewGroup) categoryRanks.findViewById(R.id.categoryCharts)).getChildAt(0));
    }

    @Test
    public void aRefreshKeepsOneRankChartPerRankType() {
        View screen = open("Category Rank", CategoryRankHistoryFragment.class);
        List<String> titles = chartTitles(screen);
        assertEquals(new HashSet<>(Arrays.asList("Weather", "Top Apps (Paid)", "Top Grossing", "Top New Apps (Paid)")),
                new HashSet<>(titles));
        assertEquals(4, titles.size());

        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeContainer);
        Screens.pullToRefresh(refresh);
        Screens.waitFor(screen, () -> !refresh.isRefreshing());
        assertEquals(titles, chartTitles(screen));
    }

    /** Taps the dashboard's section titled title, and checks the table of the screen it opens. */
    private View open(String title, Class<? extends CoreFragment> screenType) {
        Screens.tap(mMain.getTopFragment().getView(), title);
        Screens.waitFor(mScreen, () -> screenType.isInstance(mMain.getTopFragment())
                && ((TableLayout) mMain.getTopFragment().getView().findViewById(R.id.historyTable)).getChildCount() > 0);
        // The table has a row for each of the app's days, the newest first after today.
        View screen = mMain.getTopFragment().getView();
        TableLayout table = screen.findViewById(R.id.historyTable);
        String yesterday = new SimpleDateFormat("MM/dd").format(new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(table.getChildCount() > 20);
        assertNotNull(yesterday + " in " + Screens.visibleText(table), Screens.findText(table, yesterday));
        return screen;
    }

    private void back() {
        mMain.onBackPressed();
        Screens.waitFor(mScreen, () -> mMain.getTopFragment() instanceof DashboardFragment
                && mMain.getTopFragment().getView().isShown());
    }

    /** The card shows its chart, drawn for the duration it starts with. */
    private void assertChart(View card) {
        Screens.waitFor(card, () -> !card.findViewById(R.id.chartProgressBar).isShown());
        assertTrue(((android.widget.RadioButton) card.findViewById(R.id.rb1Month)).isChecked());
    }

    private static List<String> chartTitles(View screen) {
        ViewGroup charts = screen.findViewById(R.id.categoryCharts);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < charts.getChildCount(); i++) {
            titles.add(((TextView) charts.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
