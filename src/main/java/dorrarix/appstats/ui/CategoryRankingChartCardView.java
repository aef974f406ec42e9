/*
 * Hosts a category ranking chart inside a card, with a title, a progress bar and a radio group
 * that picks the time span. initialize must run after the layout is inflated, since it looks up
 * the children and wires the radio group to createRankingChart. setRankingData then copies the
 * rankings and either rebuilds the chart for the span already chosen or checks the one-month
 * button. Each build loads chart data asynchronously and hands the result back to the main thread,
 * where a generation counter lets only the newest load touch the progress bar and the chart.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorrarix.appstats.model.CategoryRankingChartData;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.util.L;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryRankingChartCardView extends CardView {

    protected TextView mChartTitle;
    protected CategoryRankingChartView mRankingChart;
    protected ProgressBar mChartProgressBar;

    protected RadioGroup mRbgChartDuration;
    protected RadioButton mSelectedDurationButton;

    protected String appCategoryName;
    protected List<Ranking> appRankingList;
    protected RelativeLayout mHistoryLayout;

    /**
     * Counts chart loads; a callback whose captured number differs from this value belongs to a
     * superseded load and is ignored.
     */
    private int mChartLoadGeneration;

    public CategoryRankingChartCardView(Context context) {
        super(context);
    }

    public CategoryRankingChartCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryRankingChartCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize() {

        appRankingList = new ArrayList<>();
        mChartTitle = (TextView) findViewById(R.id.title);

        mRankingChart = (CategoryRankingChartView) findViewById(R.id.categoryRankingChart);
        // The chart's own defaults must be set before any data is drawn into it.
        mRankingChart.initialize();

        mChartProgressBar = (ProgressBar) findViewById(R.id.chartProgressBar);
        mHistoryLayout = (RelativeLayout) findViewById(R.id.historyLayout);

        mRbgChartDuration = (RadioGroup) findViewById(R.id.rbgChartDuration);
        mRbgChartDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                RadioButton selectedButton = (RadioButton) radioGroup.findViewById(id);
                createRankingChart(selectedButton);
            }
        });
    }

    public void setChartTitle(String title) {
        mChartTitle.setText(title);
    }

    public void setChartTitleClickListener(View.OnClickListener onClickListener) {
        mHistoryLayout.setOnClickListener(onClickListener);
    }

    public void setRankingData(List<Ranking> appRankingList, String appCategoryName) {

        // Rankings are copied into this view's own list, so later changes to the caller's list do
        // not affect a reload; a null list leaves it empty.
        this.appRankingList.clear();
        this.appCategoryName = appCategoryName;

        if (appRankingList != null) {
            this.appRankingList.addAll(appRankingList);
        }

        // Without an earlier selection, the one-month button is checked and its change listener
        // builds the chart; otherwise the stored button is rebuilt with the new data.
        if (mSelectedDurationButton == null) {
            mRbgChartDuration.check(R.id.rb1Month);
        } else {
            createRankingChart(mSelectedDurationButton);
        }
    }

    private void createRankingChart(RadioButton durationButton) {

        // A null button, as when the group reports no checked id, leaves the chart as it is and
        // only logs.
        if (durationButton != null && appRankingList != null) {
            mSelectedDurationButton = durationButton;

            // The button's tag holds the span in months as a decimal string; a missing or
            // non-numeric tag makes parseInt throw.
            String value = (String) mSelectedDurationButton.getTag();
            int selectedValueDuration = Integer.parseInt(value);
            mRankingChart.setSelectedDuration(selectedValueDuration);

            L.d("Select button value: " + selectedValueDuration);

            // A duration of -1 is passed through unchanged; otherwise months are converted to days
            int rankingDays = Integer.parseInt(value);
            // A tag of 3 requests 90 days and 12 requests 360.
            rankingDays = rankingDays != -1 ? (selectedValueDuration * 30) : -1;

            // The bar stays visible until the newest load reports back; callbacks of older loads
            // never hide it.
            mChartProgressBar.setVisibility(VISIBLE);

            // Earlier loads are not cancelled; only the latest load updates the chart.
            final int loadGeneration = ++mChartLoadGeneration;
            CategoryRankingChartData.loadCategoryRankingChartData(
                    appRankingList,
                    rankingDays,
                    new CategoryRankingChartData.OnRankingChartDataLoaderListener() {

                        @Override
                        public void onSuccess(final List<RankType> rankTypeList, final List<CategoryRankingChartData> rankingChartDataList) {

                            // View updates are posted to the main looper, so they run on the UI
                            // thread whatever thread delivers the result.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadGeneration != mChartLoadGeneration) {
                                        return;
                                    }
                                    mChartProgressBar.setVisibility(GONE);

                                    // The rank types and data must be set before drawChart runs,
                                    // and the category name is passed along for drawing.
                                    mRankingChart.setCategoryRankingData(rankTypeList, rankingChartDataList);
                                    mRankingChart.drawChart(getContext(), appCategoryName);
                                }
                            });
                        }

                        @Override
                        public void onFailure(final int code, final String message) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed load only hides the bar; the chart keeps whatever
                                    // it drew last, and the code and message go unused.
                                    if (loadGeneration != mChartLoadGeneration) {
                                        return;
                                    }
                                    mChartProgressBar.setVisibility(GONE);
                                }
                            });
                        }
                    }
            );
        } else {
            L.d("Something went wrong.");
        }
    }
}
