/*
 * Draws a hand-painted history chart for one app: a line of daily average ratings near the bottom,
 * a line of daily ranks in the upper part, and stacks of good or bad markers for each day's
 * events, price changes and version changes. A caller hands in the daily rows through
 * setHistoryRating, which records the row count and invalidates; onDraw then walks consecutive
 * pairs of rows and draws one segment per pair. mListSize doubles as the display state: -1 shows a
 * loading text, 0 or 1 shows a no-data text, and larger values draw the chart. Geometry comes from
 * dayWidth, set from the view width in onSizeChanged, and from the density-scaled ZOOM_LEVEL and
 * EVENT_GAP.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppHistoryRatingRanking;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;

import com.appstats.android.R;

import java.util.List;

public class AppHistoryView extends View {
    protected static final String mTAG = "AppHistoryView";

    /**
     * Horizontal spacing between consecutive days: one thirtieth of the view width, computed in
     * int arithmetic before widening, so a 1080 px view gives 36.
     */
    protected float dayWidth;
    protected float mEventBmpWidth;
    /**
     * Rank the first drawn segment starts from; onDraw copies it into a local, so later days never
     * overwrite this field.
     */
    protected Ranking mOldAppRank;
    protected App mApp;
    protected List<AppHistoryRatingRanking> mListHistoryRating;
    /**
     * mListSize is -1 until data arrives, then the number of rows to draw after padding;
     * mViewWidth and mViewHeight mirror the view size in px.
     */
    protected int mListSize, mViewWidth, mViewHeight;
    /**
     * Upper end of the rank scale: ranks are mapped onto 0..mChartHeight before being multiplied
     * by ZOOM_LEVEL.
     */
    protected float mChartHeight;

    // Ratings
    protected Rating mOverallRating;

    protected Paint mLinePaint, mAppsLinePaint, mDayPaint, mDayDividerPaint, mGoodEventPaint, mLevelLinePaint, mTextPaint, mRankingPaint;
    protected Bitmap mBmpGoodEvent, mBmpBadEvent, mBmpDotRating, mBmpDotRank;

    // Scaled to the device density in the constructor
    protected static int ZOOM_LEVEL;
    /**
     * Vertical spacing between stacked event markers; like ZOOM_LEVEL it is static, so
     * constructing any instance rewrites it for all instances.
     */
    protected static int EVENT_GAP;

    public AppHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ZOOM_LEVEL is the px height of one rating or rank unit; a 5-star average rises 5 *
        // ZOOM_LEVEL, that is 50 dp, above the bottom.
        ZOOM_LEVEL = AppStatsUtil.dpToPx(getContext(), 10);
        EVENT_GAP = AppStatsUtil.dpToPx(getContext(), 9);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(getResources().getColor(R.color.AppChartLine));
        mLinePaint.setStrokeWidth(3);

        mAppsLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAppsLinePaint.setColor(getResources().getColor(R.color.event_positive));
        mAppsLinePaint.setStrokeWidth(3);

        mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDayPaint.setColor(Color.RED);
        mDayPaint.setStrokeWidth(2);
        mDayPaint.setTextAlign(Paint.Align.CENTER);

        mDayDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDayDividerPaint.setColor(Color.GRAY);
        mDayDividerPaint.setStrokeWidth(2);

        mGoodEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGoodEventPaint.setColor(getResources().getColor(R.color.event_positive));
        mGoodEventPaint.setStrokeWidth(2);

        mLevelLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLevelLinePaint.setColor(Color.BLUE);
        mLevelLinePaint.setStrokeWidth(2);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.RED);
        mTextPaint.setTextSize(25);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mRankingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRankingPaint.setColor(Color.parseColor("#42036F"));
        mRankingPaint.setTextSize(15);
        mRankingPaint.setTextAlign(Paint.Align.CENTER);

        mBmpGoodEvent = BitmapFactory.decodeResource(getResources(), R.drawable.chart_good_event);
        mBmpBadEvent = BitmapFactory.decodeResource(getResources(), R.drawable.chart_bad_event);

        mBmpDotRating = BitmapFactory.decodeResource(getResources(), R.drawable.chart_dot_rating);
        mBmpDotRank = BitmapFactory.decodeResource(getResources(), R.drawable.chart_dot_rank);
        // Only the bad-event width is read; it centers markers of both kinds.
        mEventBmpWidth = mBmpBadEvent.getWidth();

        // -1 marks the loading state until setHistoryRating or setListSize replaces it.
        mListSize = -1;
        // Before layout the view reports a zero size, so these values are replaced in
        // onSizeChanged.
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        mChartHeight = 5;
        dayWidth = mViewWidth / 30;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the geometry whenever layout assigns a new size; onDraw reads only these
        // cached fields.
        mViewWidth = getWidth();
        mViewHeight = getHeight();
        mChartHeight = 5;
        dayWidth = mViewWidth / 30;
    }

    /**
     * Stores the daily rows and the rank to start from, then schedules a redraw. With fewer than
     * 30 rows, the first row is inserted again at index 0 of the passed list itself, so a single
     * row becomes two and still yields one segment: 1 row gives size 2 and one segment from x =
     * offset to offset + dayWidth. A null or empty list sets mListSize to 0, which onDraw shows as
     * no data.
     */
    public void setHistoryRating(Rating overallRating, List<AppHistoryRatingRanking> listHistoryRating, Ranking oldAppRank) {

        mOverallRating = overallRating;
        mListHistoryRating = listHistoryRating;

        if (mListHistoryRating == null || mListHistoryRating.size() == 0) {
            mListSize = 0;
        } else {
            if (mListHistoryRating.size() < 30) {
                AppHistoryRatingRanking historyRating = mListHistoryRating.get(0);
                mListHistoryRating.add(0, historyRating); // Duplicate the first entry at the top of the list
            }
            mListSize = mListHistoryRating.size();
        }

        mOldAppRank = oldAppRank;
        invalidate();
    }

    /**
     * Sets the display state without touching the stored rows; -1 brings back the loading text and
     * 0 or 1 the no-data text, while a larger value must not exceed the stored list's size, since
     * onDraw reads rows up to mListSize - 1.
     */
    public void setListSize(int listSize) {
        mListSize = listSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Text is centered horizontally and moved down by a third of its size so it sits near the
        // vertical middle.
        if (mListSize == -1) {
            canvas.drawText(getResources().getString(dorrarix.lib.R.string.loading), mViewWidth / 2,
                    mViewHeight / 2 + mTextPaint.getTextSize() / 3, mTextPaint);
        } else if (mListSize <= 1) {
            canvas.drawText(getResources().getString(R.string.no_data_available), mViewWidth / 2,
                    mViewHeight / 2 + mTextPaint.getTextSize() / 3, mTextPaint);
        } else {
            // The overall rating is the fallback for days without their own average, so nothing is
            // drawn without it.
            if (mOverallRating == null) {
                canvas.drawText(getResources().getString(R.string.no_data_available), mViewWidth / 2,
                        mViewHeight / 2 + mTextPaint.getTextSize() / 3, mTextPaint);
                return;
            }

            Ranking oldAppRank = mOldAppRank;
            // Each pass draws the segment from day i-1 to day i, so n rows yield n-1 segments;
            // rank and event data are read from row i only, which leaves row 0's lists unused.
            for (int i = 1; i < mListSize; i++) {

                // ----------------------------- [ Draw Line For Average Daily Rating ] -----------------------------

                Rating yesterdayrating = mListHistoryRating.get(i - 1).getDailyrating();
                Rating todayrating = mListHistoryRating.get(i).getDailyrating();

                // A missing rating on any day ends the whole drawing here, leaving earlier
                // segments in place.
                if(yesterdayrating == null || todayrating == null) {
                    return;
                }

                double ydyAvgRating = yesterdayrating.getAverageRating();
                double tdyAvgRating = todayrating.getAverageRating();

                // A zero or negative average counts as no rating that day and is replaced by the
                // overall average, so the line does not drop to the bottom edge.
                if (ydyAvgRating <= 0) {
                    ydyAvgRating = mOverallRating.getAverageRating();
                }
                if (tdyAvgRating <= 0) {
                    tdyAvgRating = mOverallRating.getAverageRating();
                }

                // offset is half the rating dot's width and keeps the first dot inside the left
                // edge; y grows downward, so an average of 4.0 with ZOOM_LEVEL 30 px is drawn 120
                // px above mViewHeight + offset.
                int offset = mBmpDotRating.getWidth() / 2;
                float graphX1 = offset + dayWidth * (i - 1);
                float graphX2 = offset + dayWidth * (i);
                float graphY1 = (float) (mViewHeight + offset) - (float) (ZOOM_LEVEL * ydyAvgRating);
                float graphY2 = (float) (mViewHeight + offset) - (float) (ZOOM_LEVEL * tdyAvgRating);
                canvas.drawLine(graphX1, graphY1, graphX2, graphY2, mLinePaint);
                canvas.drawBitmap(mBmpDotRating, graphX1 - offset, graphY1 - offset, null);
                canvas.drawBitmap(mBmpDotRating, graphX2 - offset, graphY2 - offset, null);

                // ----------------------------- [ Draw Line For Rank ] -----------------------------
                List<Ranking> listAppRanking = mListHistoryRating.get(i).getAppsRankList();
                double ydyAppRank, tdyAppRank;
                if (listAppRanking.size() > 0) {
                    // A missing rank or -1 is drawn as 480. The scale is rank * 5 / 480, so rank
                    // 96 gives 1.0 and rank 480 gives 5.0. The local oldAppRank starts from the
                    // value passed in and is overwritten with each day's first ranking.
                    ydyAppRank = ((oldAppRank != null ? (oldAppRank.getRank() != -1 ? (oldAppRank.getRank() * 1.0f) : 480f) : 480f) * mChartHeight) / 480f;
                    oldAppRank = listAppRanking.get(0);
                    tdyAppRank = ((oldAppRank != null ? (oldAppRank.getRank() != -1 ? (oldAppRank.getRank() * 1.0f) : 480f) : 480f) * mChartHeight) / 480f;
                } else {
                    // With no ranking for the day, both ends use the carried rank, giving a flat
                    // segment.
                    ydyAppRank = ((oldAppRank != null ? (oldAppRank.getRank() != -1 ? (oldAppRank.getRank() * 1.0f) : 480f) : 480f) * mChartHeight) / 480f;
                    tdyAppRank = ((oldAppRank != null ? (oldAppRank.getRank() != -1 ? (oldAppRank.getRank() * 1.0f) : 480f) : 480f) * mChartHeight) / 480f;
                }

                graphX1 = offset + dayWidth * (i - 1);
                graphX2 = offset + dayWidth * (i);
                // Rank points start a third of the way down: with mViewHeight 900 and ZOOM_LEVEL
                // 30, rank 96 (scaled 1.0) lands at offset + 330 and rank 480 (scaled 5.0) at
                // offset + 450, so better ranks sit higher.
                graphY1 = (float) offset + (float) ((mViewHeight / 3) + ZOOM_LEVEL * ydyAppRank);
                graphY2 = (float) offset + (float) ((mViewHeight / 3) + ZOOM_LEVEL * tdyAppRank);
                canvas.drawLine(graphX1, graphY1, graphX2, graphY2, mAppsLinePaint);
                // offset switches to the rank dot's half width only for placing the rank dots; the
                // line endpoints above were computed with the rating dot's offset.
                offset = mBmpDotRank.getWidth() / 2;
                canvas.drawBitmap(mBmpDotRank, graphX1 - offset, graphY1 - offset, null);
                canvas.drawBitmap(mBmpDotRank, graphX2 - offset, graphY2 - offset, null);

                // ----------------------------- [ Event ] -----------------------------
                int eventListSize, pricesListSize, versionListSize;
                List<Event> listEvents = mListHistoryRating.get(i).getDailyEventList();
                if (listEvents == null) {
                    eventListSize = 0;
                } else {
                    eventListSize = listEvents.size();
                }

                List<AppPrice> listPrices = mListHistoryRating.get(i).getDailyPriceList();
                if (listPrices == null) {
                    pricesListSize = 0;
                } else {
                    pricesListSize = listPrices.size();
                }
                // Price and version markers each compare an entry with the next one, so k entries
                // give k-1 markers; 3 prices give 2 markers, for the pairs (0,1) and (1,2).
                if (pricesListSize > 0) {
                    pricesListSize--;
                }

                List<AppVersion> listVersions = mListHistoryRating.get(i).getDailyVersionList();
                if (listVersions == null) {
                    versionListSize = 0;
                } else {
                    versionListSize = listVersions.size();
                }
                if (versionListSize > 0) {
                    versionListSize--;
                }

                //1. Event
                float eventX1, eventY1;
                // All markers of a day share one column centered at (i - 0.5) * dayWidth and stack
                // upward from mViewHeight - 5 * ZOOM_LEVEL: events on top, then prices, then
                // versions. With 2 events, 1 price marker and 1 version marker, the events sit 4
                // and 3 EVENT_GAP above that base, the price 2 and the version 1.
                for (int j = 0; j < eventListSize; j++) {
                    eventX1 = i * dayWidth - mEventBmpWidth / 2 - dayWidth / 2;
                    eventY1 = (float)(mViewHeight - (ZOOM_LEVEL * 5)) - ((eventListSize + pricesListSize + versionListSize - j) * EVENT_GAP);
                    Boolean isGoodEvent = EventCategory.GOOD_EVENT.equals(listEvents.get(j).getEventCategory());
                    if (isGoodEvent != null) {
                        if (isGoodEvent) {
                            canvas.drawBitmap(mBmpGoodEvent, eventX1, eventY1, null);
                        } else {
                            canvas.drawBitmap(mBmpBadEvent, eventX1, eventY1, null);
                        }
                    }
                }

                // 2. In App Pricing
                for (int j = 0; j < pricesListSize; j++) {
                    eventX1 = i * dayWidth - mEventBmpWidth / 2 - dayWidth / 2;
                    eventY1 = (float)(mViewHeight - (ZOOM_LEVEL * 5)) - ((pricesListSize + versionListSize - j) * EVENT_GAP);
                    // The marker's kind comes from comparing this price with the next one in the
                    // list.
                    EventCategory eventCategory = listPrices.get(j).getEventCategory(listPrices.get(j + 1));
                    if (EventCategory.GOOD_EVENT.equals(eventCategory)) {
                        canvas.drawBitmap(mBmpGoodEvent, eventX1, eventY1, null);
                    } else {
                        canvas.drawBitmap(mBmpBadEvent, eventX1, eventY1, null);
                    }
                }

                // 3. Version
                for (int j = 0; j < versionListSize; j++) {
                    eventX1 = i * dayWidth - mEventBmpWidth / 2 - dayWidth / 2;
                    eventY1 = (float)(mViewHeight - (ZOOM_LEVEL * 5)) - ((versionListSize - j) * EVENT_GAP);
                    EventCategory eventCategory = listVersions.get(j).getEventCategory(listVersions.get(j + 1));
                    if (EventCategory.GOOD_EVENT.equals(eventCategory)) {
                        canvas.drawBitmap(mBmpGoodEvent, eventX1, eventY1, null);
                    } else {
                        canvas.drawBitmap(mBmpBadEvent, eventX1, eventY1, null);
                    }
                }
            }
        }
    }
}
