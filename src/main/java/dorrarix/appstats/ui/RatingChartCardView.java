/*
 * Card that shows a rating history chart with a radio group for picking its time range. initialize
 * binds the inflated child views and listens for range changes. setRatingData copies the ratings,
 * then either selects the default range or redraws with the remembered one. Each redraw turns the
 * chosen button's tag into a day count, loads chart data asynchronously through RatingChartData
 * and passes the result to the chart view on the main thread.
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

import dorrarix.appstats.model.Rating;
import dorrarix.appstats.model.RatingChartData;
import dorrarix.util.L;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

public class RatingChartCardView extends CardView {
    protected TextView mChartTitle;
    protected RadioGroup mRbgChartDuration;
    protected RatingChartView mRatingChart;
    protected ProgressBar mChartProgressBar;
    protected RelativeLayout mHistoryLayout;
    protected ChartType mChartType;
    /**
     * Last chosen range button, kept so later setRatingData calls redraw with the same range
     * instead of one month.
     */
    protected RadioButton mSelectedDurationButton;
    /**
     * Owned copy of the ratings, refilled in place by setRatingData.
     */
    protected List<Rating> appRatingList;

    /**
     * Bumped by each load; a callback applies its result only while its captured value still
     * matches.
     */
    private int mChartLoadGeneration;

    /**
     * DAILY_RATING makes the chart view draw the averaged rating line; any other value draws the
     * per-star vote lines. getType returns the int code, 1 or 2.
     */
    public enum ChartType {
        DAILY_RATING(1),
        STAR_RATING(2);
        private int mType;

        ChartType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    public RatingChartCardView(Context context) {
        super(context);
    }

    public RatingChartCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingChartCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initialize() {
        initialize(ChartType.DAILY_RATING);
    }

    /**
     * Must run after the children are inflated, since it finds them by id, and before any other
     * method here, all of which use these fields.
     */
    public void initialize(ChartType chartType) {
        appRatingList = new ArrayList<>();
        mChartType = chartType;
        mChartTitle = (TextView) findViewById(R.id.title);
        mRatingChart = (RatingChartView) findViewById(R.id.ratingChart);
        mRatingChart.initialize();
        mChartProgressBar = (ProgressBar) findViewById(R.id.chartProgressBar);
        mHistoryLayout = (RelativeLayout) findViewById(R.id.historyLayout);
        mRbgChartDuration = (RadioGroup) findViewById(R.id.rbgChartDuration);
        mRbgChartDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // When the group is cleared no button matches, so this can be null;
                // createRatingChart then does nothing.
                RadioButton selectedButton = (RadioButton) radioGroup.findViewById(id);
                createRatingChart(selectedButton);
            }
        });
    }

    public void setChartTitle(String title) {
        mChartTitle.setText(title);
    }

    public void setChartTitleClickListener(OnClickListener onClickListener) {
        mHistoryLayout.setOnClickListener(onClickListener);
    }

    /**
     * Null input leaves the list empty. Before any range was chosen, checking the one-month button
     * fires the group listener, which builds the chart.
     */
    public void setRatingData(List<Rating> appRatingList) {
        this.appRatingList.clear();
        if (appRatingList != null) {
            this.appRatingList.addAll(appRatingList);
        }
        if (mSelectedDurationButton == null) {
            mRbgChartDuration.check(R.id.rb1Month);
        } else {
            createRatingChart(mSelectedDurationButton);
        }
    }

    private void createRatingChart(RadioButton durationButton) {
        // Select corresponding time duration.
        int unlimitedDuration = -1;
        if (durationButton != null) {
            mSelectedDurationButton = durationButton;
            // The tag must be a numeric String holding a month count, or -1 for no limit;
            // otherwise this throws.
            String value = (String) mSelectedDurationButton.getTag();
            int selectedValueDuration = Integer.parseInt(value);
            mRatingChart.setSelectedDuration(selectedValueDuration);

            L.d("Select button value: " + selectedValueDuration);
            // Months become days at 30 each, e.g. tag "3" gives 90, while -1 passes through
            // unchanged.
            int durationDays = (Integer.parseInt(value) != unlimitedDuration) ? selectedValueDuration * 30 : unlimitedDuration;
            mChartProgressBar.setVisibility(View.VISIBLE);
            // Both outcomes post to the main looper, so the views are updated on the UI thread
            // whatever thread loadRatingData calls back on. Only the latest load updates the chart.
            final int loadGeneration = ++mChartLoadGeneration;
            RatingChartData.loadRatingData(appRatingList, durationDays, new RatingChartData.OnRatingChartDataLoaderListener() {
                @Override
                public void onSuccess(final List<RatingChartData> listRatingChartData) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            // E.g. choosing 1 month then 6 months before the first load ends
                            // leaves the counter at 2, so the first result, captured as 1, is
                            // dropped.
                            if (loadGeneration != mChartLoadGeneration) {
                                return;
                            }
                            mRatingChart.setRatingData(listRatingChartData);
                            mRatingChart.drawChart(mChartType);
                            mChartProgressBar.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            // A stale failure leaves the spinner visible, since the newer load
                            // still owns it.
                            if (loadGeneration != mChartLoadGeneration) {
                                return;
                            }
                            mChartProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }
}
