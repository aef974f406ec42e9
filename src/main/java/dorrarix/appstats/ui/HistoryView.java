/*
 * Draws up to about 30 days of an app's daily average rating as a connected line with dots, and
 * stacks good/bad icons above each day for events, price changes and version changes.
 * setHistoryRating supplies the overall rating and the daily list, and setListSize can set the
 * state directly. mListSize decides what onDraw shows: -1 shows a loading text, 0 or 1 shows a
 * no-data text, and 2 or more draws the graph. The view's width is split into 30 equal day slots,
 * and the view's size is re-read in onSizeChanged.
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
import dorrarix.appstats.model.AppHistoryRating;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Rating;

import com.appstats.android.R;

import java.util.List;

public class HistoryView extends View {

    protected static final String mTAG = "HistoryView";
    /**
     * These are static, so each new view overwrites them for every instance. ZOOM_LEVEL is the
     * number of pixels per rating point.
     */
    protected static int ZOOM_LEVEL;
    /**
     * Vertical distance in pixels between stacked event icons.
     */
    protected static int EVENT_GAP;

    /** ------ Drawing Variable -------- **/
    protected Paint mLinePaint;
    protected Paint mDayPaint;
    protected Paint mDayDividerPaint;
    protected Paint mGoodEventPaint;
    protected Paint mLevelLinePaint;
    protected Paint mTextPaint;
    protected Paint mRankingPaint;
    protected Bitmap mBmpGoodEvent;
    protected Bitmap mBmpBadEvent;
    protected Bitmap mBmpDotRank;
    protected Bitmap mBmpDotRating;
    /**
     * The bad-event bitmap's width is used to center every event icon horizontally.
     */
    protected float mEventBmpWidth;
    protected int mViewWidth, mViewHeight;
    protected float dayWidth;
    /** ------ End of Drawing Variable ------ **/

    protected Rating mOverallRating;
    protected App mApp;
    protected List<AppHistoryRating> mListAppHistoryRating;
    /**
     * -1 means loading, 0 or 1 means no data, and 2 or more is the number of daily entries to
     * draw.
     */
    protected int mListSize;

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        ZOOM_LEVEL = AppStatsUtil.dpToPx(this.getContext(), 10);
        EVENT_GAP = AppStatsUtil.dpToPx(this.getContext(), 9);

        // -- Initialization
        // Line Paint
        this.mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mLinePaint.setColor(getResources().getColor(R.color.AppChartLine));
        this.mLinePaint.setStrokeWidth(3);

        // Day Paint
        this.mDayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mDayPaint.setColor(Color.RED);
        this.mDayPaint.setStrokeWidth(2);
        this.mDayPaint.setTextAlign(Paint.Align.CENTER);

        // Day Divider Paint
        this.mDayDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mDayDividerPaint.setColor(Color.GRAY);
        this.mDayDividerPaint.setStrokeWidth(2);

        // Good Event Paint
        this.mGoodEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mGoodEventPaint.setColor(getResources().getColor(R.color.event_positive));
        this.mGoodEventPaint.setStrokeWidth(2);

        // Level Line Paint
        this.mLevelLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mLevelLinePaint.setColor(Color.BLUE);
        this.mLevelLinePaint.setStrokeWidth(2);

        // Text Paint
        this.mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mTextPaint.setColor(Color.RED);
        this.mTextPaint.setTextSize(25f);
        this.mTextPaint.setTextAlign(Paint.Align.CENTER);

        // Ranking Paint
        this.mRankingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mRankingPaint.setColor(Color.parseColor("#42036F"));
        this.mRankingPaint.setTextSize(15f);
        this.mRankingPaint.setTextAlign(Paint.Align.CENTER);

        // Bitmap
        this.mBmpGoodEvent = BitmapFactory.decodeResource(this.getResources(), R.drawable.chart_good_event);
        this.mBmpBadEvent = BitmapFactory.decodeResource(this.getResources(), R.drawable.chart_bad_event);
        this.mBmpDotRank = BitmapFactory.decodeResource(this.getResources(), R.drawable.chart_dot_rank);
        this.mBmpDotRating = BitmapFactory.decodeResource(this.getResources(), R.drawable.chart_dot_rating);

        this.mEventBmpWidth = mBmpBadEvent.getWidth();

        this.mListSize = -1;// Denotes the state of loading for data
        // Before layout the view's size is normally 0, so these values only become useful once
        // onSizeChanged recomputes them.
        this.mViewWidth = getWidth();
        this.mViewHeight = getHeight();
        // Uses integer division before the value is stored as a float. For example, a width of
        // 1000 gives a day width of 33, not 33.33.
        this.dayWidth = this.mViewWidth / 30;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Called again because old width will be 0 by default before reloading view
        this.mViewWidth = getWidth();
        this.mViewHeight = getHeight();
        this.dayWidth = this.mViewWidth / 30;
    }

    /**
     * Keeps the caller's list and may change it. When there are fewer than 30 entries, the first
     * entry is inserted again at index 0. For example, 10 entries become 11, with the first two
     * the same. Drawing starts at index 1, so the first real day still gets its event icons, and
     * the first segment is flat.
     */
    public void setHistoryRating(Rating overallRating, List<AppHistoryRating> listAppHistoryRating) {
        this.mOverallRating = overallRating;
        this.mListAppHistoryRating = listAppHistoryRating;

        // Ruled out the condition when both list and overallRating is out of
        // date
        // If only listHistoryRating is out of date. Add an additional entry at
        // first
        if (this.mListAppHistoryRating == null || this.mListAppHistoryRating.size() == 0) {
            this.mListSize = 0;
        } else {
            if (this.mListAppHistoryRating.size() < 30) {
                AppHistoryRating apprating = this.mListAppHistoryRating.get(0);
                this.mListAppHistoryRating.add(0, apprating);
            }
            this.mListSize = this.mListAppHistoryRating.size();
        }

        // Redraws the view with the new data or the no-data state.
        invalidate();
    }

    /**
     * Lets a caller switch the view's state directly, for example back to -1 to show the loading
     * text, and redraws it.
     */
    public void setListSize(int size) {
        this.mListSize = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // -1 denotes that the activity has loaded but the data has not yet
        // loaded
        if (this.mListSize == -1) {
            // Adding a third of the text size to the vertical center moves the text baseline down
            // so the text appears roughly centered.
            canvas.drawText(getResources().getString(dorrarix.lib.R.string.loading), this.mViewWidth / 2, this.mViewHeight / 2
                            + this.mTextPaint.getTextSize() / 3, this.mTextPaint);

            // no data available
        } else if (this.mListSize <= 1) {
            canvas.drawText(getResources().getString(R.string.no_data_available), this.mViewWidth / 2, this.mViewHeight / 2
                            + this.mTextPaint.getTextSize() / 3, this.mTextPaint);

        } else {
            if (mOverallRating != null) {

                // Each pass draws the segment from day i-1 to day i, then the icons for day i.
                for (int i = 1; i < this.mListSize; i++) {
                    Rating yesterdayrating = mListAppHistoryRating.get(i-1).getDailyrating();
                    Rating todayrating = mListAppHistoryRating.get(i).getDailyrating();

                    if (yesterdayrating == null || todayrating == null) {
                        // A missing daily rating stops drawing for the rest of the days. Segments
                        // already drawn stay on the canvas.
                        return;// Leave first
                    }

                    double ydyAvgRating = yesterdayrating.getAverageRating();
                    double tdyAvgRating = todayrating.getAverageRating();

                    // An average of 0 or less counts as missing, and the overall average is used
                    // instead, so the line does not fall to the bottom.
                    if (ydyAvgRating <= 0) {
                        ydyAvgRating = mOverallRating.getAverageRating();
                    }
                    if (tdyAvgRating <= 0) {
                        tdyAvgRating = mOverallRating.getAverageRating();
                    }
                    int offset = this.mBmpDotRating.getWidth() / 2;

                    // Example: dayWidth 36, dot offset 8, i=3 gives x values 80 and 116. With a
                    // height of 400, ZOOM_LEVEL 30 and a rating of 4.0, y is 400+8-120=288, so
                    // higher ratings sit higher on screen.
                    float graphX1 = offset + (i - 1) * dayWidth;
                    float graphX2 = offset + (i) * dayWidth;
                    float graphY1 = mViewHeight + offset - (float) (ZOOM_LEVEL * ydyAvgRating);
                    float graphY2 = mViewHeight + offset - (float) (ZOOM_LEVEL * tdyAvgRating);

                    // Lines for different days
                    canvas.drawLine(graphX1, graphY1, graphX2, graphY2, mLinePaint);

                    // Rating at particular point
                    canvas.drawBitmap(mBmpDotRating, graphX1 - offset, graphY1 - offset, null);
                    // Subtracting the offset centers each dot bitmap on its point.
                    canvas.drawBitmap(mBmpDotRating, graphX2 - offset, graphY2 - offset, null);
                    List<Event> listEvents = mListAppHistoryRating.get(i).getDailyEventList();
                    int eventListSize = listEvents == null ? 0 : listEvents.size();

                    List<AppPrice> listPrices = mListAppHistoryRating.get(i).getDailyPriceList();
                    int pricesListSize = listPrices == null ? 0 : listPrices.size();
                    pricesListSize = pricesListSize > 0 ? pricesListSize - 1 : pricesListSize;
                    List<AppVersion> listVersions = mListAppHistoryRating.get(i).getDailyVersionList();
                    int versionListSize = listVersions == null ? 0 : listVersions.size();
                    versionListSize = versionListSize > 0 ? versionListSize - 1 : versionListSize;

                    for (int j = 0; j < eventListSize; j++) {
                        // Centers the icon between day i-1 and day i. For example, with i=3,
                        // dayWidth 36 and an icon width 20, the left edge is 108-10-18=80.
                        float eventX1 = i * dayWidth - this.mEventBmpWidth / 2 - dayWidth / 2;
                        // Icons stack upward from the height of a 5.0 rating, one gap apart, with
                        // versions lowest, then prices, then events on top. For example, with 2
                        // events, 1 price icon and 1 version icon, events go at 4 and 3 gaps above
                        // that line, the price at 2 and the version at 1.
                        float eventY1 = mViewHeight - ZOOM_LEVEL * 5 - (eventListSize + pricesListSize + versionListSize - j)
                                        * EVENT_GAP;

                        // Good or bad event
                        Boolean isGoodEvent = EventCategory.GOOD_EVENT.equals(listEvents.get(j).getEventCategory());

                        if (isGoodEvent != null) {
                            if (isGoodEvent) {
                                // Good Event of j^th eventX
                                canvas.drawBitmap(mBmpGoodEvent, eventX1, eventY1, null);
                            } else {
                                // Bad Event
                                canvas.drawBitmap(mBmpBadEvent, eventX1, eventY1, null);
                            }
                        }
                    }

                    // Check Price List, comparing each price with the next one
                    for (int j = 0; j < pricesListSize; j++) {
                        float eventX1 = i * dayWidth - this.mEventBmpWidth / 2 - dayWidth / 2;
                        float eventY1 = mViewHeight - ZOOM_LEVEL * 5 - (pricesListSize + versionListSize - j) * EVENT_GAP;

                        // Good or bad event
                        EventCategory eventCategory = listPrices.get(j).getEventCategory(listPrices.get(j + 1));

                        // Any result other than GOOD_EVENT, including null, shows the bad icon.
                        if (EventCategory.GOOD_EVENT.equals(eventCategory)) {
                            // Good Event of j^th eventX
                            canvas.drawBitmap(mBmpGoodEvent, eventX1, eventY1, null);
                        } else {
                            // Bad Event
                            canvas.drawBitmap(mBmpBadEvent, eventX1, eventY1, null);
                        }
                    }

                    // Check Version List, comparing each version with the next one
                    for (int j = 0; j < versionListSize; j++) {
                        float eventX1 = i * dayWidth - this.mEventBmpWidth / 2 - dayWidth / 2;
                        float eventY1 = mViewHeight - ZOOM_LEVEL * 5 - (versionListSize - j) * EVENT_GAP;

                        // Good or bad event
                        EventCategory eventCategory = listVersions.get(j).getEventCategory(listVersions.get(j + 1));

                        if (EventCategory.GOOD_EVENT.equals(eventCategory)) {
                            // Good Event of j^th eventX
                            canvas.drawBitmap(mBmpGoodEvent, eventX1, eventY1, null);
                        } else {
                            // Bad Event
                            canvas.drawBitmap(mBmpBadEvent, eventX1, eventY1, null);
                        }
                    }
                }
            } else {
                // With no overall rating there is no fallback for missing daily averages, so the
                // no-data text is shown instead.
                canvas.drawText(getResources().getString(R.string.no_data_available), this.mViewWidth / 2, this.mViewHeight / 2
                                + this.mTextPaint.getTextSize() / 3, this.mTextPaint);
            }
        }
    }
}
