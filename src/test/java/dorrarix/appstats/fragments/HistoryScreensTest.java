/*
 * Opens an app's dashboard from the home list, then opens each of its history screens in turn. For
 * each it checks the history table, which must have rows reaching yesterday, and its chart card,
 * which must be drawn for the one-month duration. One test pulls the category rank screen to
 * refresh and checks that its set of charts is unchanged. Two tests feed hand-built ratings and
 * rankings into RatingChartData and CategoryRankingChartData and trace the points that come out.
 * open and back each wait for the screen they lead to, so taps land on a loaded fragment.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.model.CategoryRankingChartData;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.model.RatingChartData;

import com.appstats.android.R;

/** Job 6: from the dashboard, the daily rating, rating history, rank history and category rank history screens. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HistoryScreensTest {

    private MainActivity mMain;
    private View mScreen;

    @Before
    public void setUp() {
        Screens.device();
        // Clears the watched list held in memory, so no earlier test's watching carries into this
        // one.
        AppStatsCacher.clearWatching(RuntimeEnvironment.getApplication());
        mMain = Screens.home("Sky Weather Pro").get();
        mScreen = mMain.getWindow().getDecorView();
        Screens.tap(mScreen, "Sky Weather Pro");
        // Waits until the dashboard is on top and shows the app's version, which means its
        // sections are loaded before a test taps them.
        Screens.waitFor(mScreen, () -> mMain.getTopFragment() instanceof DashboardFragment
                && Screens.findText(mMain.getTopFragment().getView(), "3.3.0") != null);
    }

    @Test
    public void theDashboardOpensEachHistoryWithItsTableAndChart() {
        View daily = open("Daily Rating", DailyRatingFragment.class);
        assertNotNull(Screens.findText(daily, "5★"));
        assertChart(daily.findViewById(R.id.ratingChartCardView));
        back();

        // Each open is followed by back, because open taps a section title on the dashboard and
        // needs the dashboard on top.
        View ratings = open("Difference", RatingHistoryFragment.class);
        assertNotNull(Screens.findText(ratings, mMain.getString(R.string.rating_daily_difference)));
        assertChart(ratings.findViewById(R.id.ratingChartCardView));
        back();

        View ranks = open("Daily Rank", RankHistoryFragment.class);
        assertNotNull(Screens.findText(ranks, mMain.getString(R.string.top_new_short)));
        assertChart(ranks.findViewById(R.id.rankingChartCardView));
        back();

        View categoryRanks = open("Category Rank", CategoryRankHistoryFragment.class);
        // The category rank screen holds one chart per rank type, four here.
        assertEquals(4, ((ViewGroup) categoryRanks.findViewById(R.id.categoryCharts)).getChildCount());
        assertChart(((ViewGroup) categoryRanks.findViewById(R.id.categoryCharts)).getChildAt(0));
    }

    @Test
    public void aRefreshKeepsOneRankChartPerRankType() {
        View screen = open("Category Rank", CategoryRankHistoryFragment.class);
        List<String> titles = chartTitles(screen);
        // The set comparison ignores order, and the size check that follows rules out a title
        // appearing twice.
        assertEquals(new HashSet<>(Arrays.asList("Weather", "Top Apps (Paid)", "Top Grossing", "Top New Apps (Paid)")),
                new HashSet<>(titles));
        assertEquals(4, titles.size());

        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeContainer);
        Screens.pullToRefresh(refresh);
        Screens.waitFor(screen, () -> !refresh.isRefreshing());
        // After the refresh, the same titles in the same order show that no chart was added again.
        assertEquals(titles, chartTitles(screen));
    }

    /**
     * The rating chart's points: an app without ratings has none for All, and a day keeps its own
     * five-star count although the day before it lost five-star votes.
     */
    @Test
    public void theRatingChartKeepsEachDaysOwnStarCounts() throws Exception {
        // An empty rating list with duration -1 (All) gives no points.
        assertTrue(RatingChartData.getRatingChartData(new ArrayList<>(), -1).isEmpty());

        // Running totals, newest first: one star falls by 1 and five stars rise by 5 in the newest
        // step; five stars fall by 2 in the step before.
        int[][] totals = {{9, 0, 0, 0, 23}, {10, 0, 0, 0, 18}, {7, 0, 0, 0, 20}};
        List<Rating> ratings = new ArrayList<>();
        for (int day = 0; day < totals.length; day++) {
            Rating rating = new Rating();
            // Day 0 is now and each later row is one day older, matching the newest-first order of
            // the totals.
            rating.setTimestamp(System.currentTimeMillis() - day * 86400000L);
            rating.setStarVotes(totals[day]);
            ratings.add(rating);
        }
        List<RatingChartData> points = RatingChartData.getRatingChartData(ratings, 30);
        assertEquals(5, points.get(points.size() - 1).getDailyRating().getFivestarVotes());
    }

    /** The category rank chart of 7 days shows each day's own rank, also after a gap of days. */
    @Test
    public void theCategoryRankChartShowsEachDaysOwnRank() {
        // Pairs are a day offset and a rank. The -10 entry lies outside the seven days and leaves
        // a gap after -3.
        int[][] dayRanks = {{0, 10}, {-1, 20}, {-2, 30}, {-3, 40}, {-10, 50}};
        List<Ranking> rankings = new ArrayList<>();
        for (int[] dayRank : dayRanks) {
            Ranking ranking = new Ranking();
            ranking.setRankType(RankType.CATEGORY);
            ranking.setRank(dayRank[1]);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, dayRank[0]);
            ranking.setTimestamp(day.getTimeInMillis());
            rankings.add(ranking);
        }
        // A holder the anonymous listener can set. The wait below holds until onSuccess has stored
        // the points.
        AtomicReference<List<CategoryRankingChartData>> points = new AtomicReference<>();
        CategoryRankingChartData.loadCategoryRankingChartData(rankings, 7, new CategoryRankingChartData.OnRankingChartDataLoaderListener() {
            @Override
            public void onSuccess(List<RankType> rankTypes, List<CategoryRankingChartData> chartData) {
                points.set(chartData);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
            }
        });
        Screens.waitFor(() -> points.get() != null);

        // From four days ago, which still shows the rank of ten days ago, to today.
        List<Integer> shown = new ArrayList<>();
        for (CategoryRankingChartData point : points.get()) {
            shown.add(point.getCategoriesRankingMap().get(RankType.CATEGORY).getRank());
        }
        // Trace: four days ago has no ranking and shows 50 from ten days ago, then -3 shows 40, -2
        // shows 30, -1 shows 20 and today shows 10.
        assertEquals(Arrays.asList(50, 40, 30, 20, 10), shown);
    }

    /** Taps the dashboard's section titled title, and checks the table of the screen it opens. */
    private View open(String title, Class<? extends CoreFragment> screenType) {
        Screens.tap(mMain.getTopFragment().getView(), title);
        // Waits for both the expected fragment type and a filled history table, since the fragment
        // may be on top before its rows arrive.
        Screens.waitFor(mScreen, () -> screenType.isInstance(mMain.getTopFragment())
                && ((TableLayout) mMain.getTopFragment().getView().findViewById(R.id.historyTable)).getChildCount() > 0);
        // The table has a row for each of the app's days, the newest first after today.
        View screen = mMain.getTopFragment().getView();
        TableLayout table = screen.findViewById(R.id.historyTable);
        // Yesterday as month and day, the format the table's rows use, taken as 86400000 ms before
        // now.
        String yesterday = new SimpleDateFormat("MM/dd").format(new Date(System.currentTimeMillis() - 86400000L));
        assertTrue(table.getChildCount() > 20);
        assertNotNull(yesterday + " in " + Screens.visibleText(table), Screens.findText(table, yesterday));
        return screen;
    }

    /**
     * Waits for the dashboard to be shown again, so the next open taps titles in its view.
     */
    private void back() {
        mMain.onBackPressed();
        Screens.waitFor(mScreen, () -> mMain.getTopFragment() instanceof DashboardFragment
                && mMain.getTopFragment().getView().isShown());
    }

    /** The card shows its chart, drawn for the duration it starts with. */
    private void assertChart(View card) {
        // A hidden progress bar means the chart has finished drawing.
        Screens.waitFor(card, () -> !card.findViewById(R.id.chartProgressBar).isShown());
        // The one-month button is the duration the card starts with.
        assertTrue(((android.widget.RadioButton) card.findViewById(R.id.rb1Month)).isChecked());
    }

    /**
     * Reads the title TextView of each chart in the order the charts sit in the container.
     */
    private static List<String> chartTitles(View screen) {
        ViewGroup charts = screen.findViewById(R.id.categoryCharts);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < charts.getChildCount(); i++) {
            titles.add(((TextView) charts.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
