/*
 * A card that holds a title, a RankingChartView, a progress bar and a radio group of chart
 * durations. initialize must run after the child views exist and before any other call, since it
 * looks them up and wires the duration listener. setRankingData copies the rankings and then
 * either checks the default one-month button, which fires the listener, or reloads with the button
 * already chosen. createRankingChart reads the duration from the button's tag, starts an
 * asynchronous data load and applies the result on the main thread. A generation counter makes
 * sure results from superseded loads are discarded.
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

import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.RankingChartData;
import dorrarix.util.L;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

public class RankingChartCardView extends CardView {
    protected List<Ranking> appRankingList;
    protected RankType rankType;
    protected TextView mChartTitle;
    protected RankingChartView mRankingChart;
    protected ProgressBar mChartProgressBar;
    protected RelativeLayout mHistoryLayout;
    protected RadioButton mSelectedDurationButton;
    protected RadioGroup mRbgChartDuration;

    /**
     * Incremented once per load. Each callback compares its captured value against this field to
     * tell whether it is still current.
     */
    private int mChartLoadGeneration;

    public RankingChartCardView(Context context) {
        super(context);
    }

    public RankingChartCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankingChartCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RankType getRankType() {
        return rankType;
    }

    public void initialize() {
        appRankingList = new ArrayList<>();
        mChartTitle = (TextView) findViewById(R.id.title);
        mRankingChart = (RankingChartView) findViewById(R.id.rankingChart);
        mRankingChart.initialize();
        mChartProgressBar = (ProgressBar) findViewById(R.id.chartProgressBar);
        mHistoryLayout = (RelativeLayout) findViewById(R.id.historyLayout);
        // Listen to change of chart duration.
        mRbgChartDuration = (RadioGroup) findViewById(R.id.rbgChartDuration);
        // Also fires when setRankingData checks the default button in code.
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

    /**
     * expects a click listener
     *
     * @param onClickListener
     */
    public void setChartTitleClickListener(OnClickListener onClickListener) {
        mHistoryLayout.setOnClickListener(onClickListener);
    }

    /**
     * Copies the entries into the card's own list, so later changes to the caller's list are not
     * seen. A null list leaves the copy empty.
     */
    public void setRankingData(RankType rankType, List<Ranking> appRankingList) {
        this.appRankingList.clear();
        this.rankType = rankType;
        if (appRankingList != null) {
            this.appRankingList.addAll(appRankingList);
        }
        if (mSelectedDurationButton == null) {
            // Default to the one-month rank chart.
            mRbgChartDuration.check(R.id.rb1Month);
        } else {
            createRankingChart(mSelectedDurationButton);
        }
    }

    private void createRankingChart(final RadioButton durationButton) {
        // Does nothing unless a button, the list and a rank type are all present, so an earlier
        // call without a rank type is skipped.
        if (durationButton != null && appRankingList != null && rankType != null) {
            mSelectedDurationButton = durationButton;
            // The tag must be a numeric string, otherwise parseInt throws NumberFormatException.
            String value = (String) mSelectedDurationButton.getTag();
            int selectedValueDuration = Integer.parseInt(value);
            mRankingChart.setSelectedDuration(selectedValueDuration);
            L.d("Select button value: " + selectedValueDuration);
            // The tag counts months, with -1 meaning no limit. For example, a tag of "3" gives 90
            // days, and "-1" passes -1 through.
            int maxDays = Integer.parseInt(value) != -1 ? (selectedValueDuration * 30) : -1;
            mChartProgressBar.setVisibility(View.VISIBLE);
            // Only the latest load updates the chart.
            final int loadGeneration = ++mChartLoadGeneration;
            // Results are posted to the main looper, so the views are updated on the UI thread
            // whatever thread the loader calls back on.
            RankingChartData.loadRankingChartData(appRankingList, rankType, maxDays, new RankingChartData.OnRankingChartDataLoaderListener() {
                @Override
                public void onSuccess(final RankType rankType, final List<RankingChartData> rankingChartDataList) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // For example, if the user picks 3 months and then 1 year, the first
                            // load gets generation 1 and the second gets 2. When load 1 finishes,
                            // the field already holds 2, so the result is dropped and the progress
                            // bar stays visible until load 2 finishes.
                            if (loadGeneration != mChartLoadGeneration) {
                                return;
                            }
                            mChartProgressBar.setVisibility(View.GONE);
                            mRankingChart.setRankingData(rankType, rankingChartDataList);
                            mRankingChart.drawChart(getContext());
                        }
                    });
                }

                @Override
                public void onFailure(int code, String message) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadGeneration != mChartLoadGeneration) {
                                return;
                            }
                            // A failure only hides the progress bar, and the chart keeps whatever
                            // it showed before.
                            mChartProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } else {
            L.d("Something went wrong.");
        }
    }
}
