/*
 * Paints a 30-column rank history chart directly onto a Canvas, drawing each day after the first
 * as line segments for app rank and gross rank, with a stack of good or bad markers for that day's
 * events, price changes and version changes. setRankHistory stores the day list and the starting
 * ranks, then requests a redraw. onDraw picks its output from mListSize: -1 shows loading text, 0
 * or 1 shows no-data text, and anything larger draws the chart. While drawing, mOldAppRank and
 * mOldGrossRank carry the previous day's rank from one column to the next, and they are restored
 * once the loop ends.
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
import dorrarix.appstats.model.AppHistoryRanking;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;

import com.appstats.android.R;

import java.util.List;

public class RankHistoryView extends View
{
	protected final static String mTAG = "RankHistoryView";
	protected List<AppHistoryRanking> mListAppHistoryRanking;
	protected App mApp;
	protected Paint mAppsLinePaint, mGrossLinePaint, mDayPaint, mDayDividerPaint, mGoodEventPaint, mLevelLinePaint, mTextPaint,
			mRankingPaint;
	protected float mEventBmpWidth;
	protected Bitmap mBmpGoodEvent, mBmpBadEvent, mBmpDotRank, mBmpDotRankGross;
	protected int mListSize, mViewWidth, mViewHeight;
	/**
	 * Ranks are scaled as rank * mChartHeight / 480, which gives a value from 0 to 5, and then
	 * multiplied by ZOOM_LEVEL to get pixels. dayWidth is the horizontal spacing between
	 * consecutive days.
	 */
	protected float mChartHeight, dayWidth;
	/**
	 * Static fields are reassigned by every instance's constructor, so all instances share
	 * whatever the last one computed.
	 */
	protected static int ZOOM_LEVEL;// = 10dp
	protected static int EVENT_GAP;// = 9dp
	protected Ranking mOldAppRank, mOldGrossRank, mOldNewRank;
	protected Rating mOverallRating;

	public RankHistoryView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		ZOOM_LEVEL = AppStatsUtil.dpToPx(getContext(), 10);
		EVENT_GAP = AppStatsUtil.dpToPx(getContext(), 9);

		mAppsLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mAppsLinePaint.setColor(getResources().getColor(R.color.event_positive));
		mAppsLinePaint.setStrokeWidth(3);

		mGrossLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mGrossLinePaint.setColor(getResources().getColor(R.color.event_negative));
		mGrossLinePaint.setStrokeWidth(3);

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

		mBmpDotRank = BitmapFactory.decodeResource(getResources(), R.drawable.chart_dot_rank);
		mBmpDotRankGross = BitmapFactory.decodeResource(getResources(), R.drawable.chart_dot_rank_gross);

		mEventBmpWidth = mBmpBadEvent.getWidth();
		// -1 marks that no history has been set yet, and onDraw shows the loading text in that
		// state.
		mListSize = -1;
		// Before layout the view has no size, so these values are normally 0 here, and
		// onSizeChanged recomputes them once the real size is known.
		mViewWidth = getWidth();
		mViewHeight = (getHeight() - getPaddingTop());

		mChartHeight = 5f;
		// The division is done in int before the result is stored in the float. For example, a
		// width of 1080 gives 36 per day, and a width of 1000 gives 33 rather than 33.33.
		dayWidth = mViewWidth / 30;

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mViewWidth = getWidth();
		mViewHeight = (getHeight() - getPaddingTop());

		mChartHeight = 5f;
		dayWidth = mViewWidth / 30;
	}

	/**
	 * Keeps a reference to the caller's list and may insert into it. The starting ranks become the
	 * "yesterday" value for the first drawn column.
	 */
	public void setRankHistory(final List<AppHistoryRanking> mListAppHistoryRanking, Ranking oldAppRank, Ranking oldGrossRank, Ranking oldNewRank)
	{
		this.mListAppHistoryRanking = mListAppHistoryRanking;
		if (this.mListAppHistoryRanking == null || this.mListAppHistoryRanking.size() == 0)
			mListSize = 0;
		else
		{
			// onDraw starts at index 1, so index 0 is never drawn itself. Duplicating the first
			// day at the front makes a short list draw every original day: 10 entries become 11,
			// and i runs from 1 to 10. A list of 30 or more gets no duplicate, so its first day
			// only serves as the start.
			if (this.mListAppHistoryRanking.size() < 30)
			{
				AppHistoryRanking ahr = this.mListAppHistoryRanking.get(0);
				this.mListAppHistoryRanking.add(0, ahr);
			}

			mListSize = this.mListAppHistoryRanking.size();
		}
		this.mOldAppRank = oldAppRank;
		this.mOldGrossRank = oldGrossRank;
		this.mOldNewRank = oldNewRank;
		invalidate();
	}

	/**
	 * Overrides the count used by onDraw, for example -1 to show loading again. The value must not
	 * exceed the list length, because onDraw reads indexes up to mListSize - 1.
	 */
	public void setListSize(int size)
	{
		this.mListSize = size;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{

		super.onDraw(canvas);
		if (mListSize == -1)
		{// initial
			// Adding a third of the text size to the baseline roughly centres the text vertically.
			canvas.drawText(getResources().getString(dorrarix.lib.R.string.loading), mViewWidth / 2, mViewHeight / 2 + mTextPaint.getTextSize() / 3,
					mTextPaint);
		}
		else if (mListSize <= 1)
		{// not enough data
			canvas.drawText(getResources().getString(R.string.no_data_available), mViewWidth / 2, mViewHeight / 2 + mTextPaint.getTextSize() / 3,
					mTextPaint);
		}
		else
		{// correct
			// Saved because the loop below overwrites both fields.
			Ranking savedAppRank = mOldAppRank, savedGrossRank = mOldGrossRank;
			for (int i = 1; i < mListSize; i++)
			{
				List<Ranking> allRankings = mListAppHistoryRanking.get(i).getAppsList();
				// 480 is the lowest position and stands in whenever a rank is missing or equals
				// -1.
				double yesterdayAppRank = 480, todayAppRank = 480;
				// With rankings for the day, the segment runs from the carried rank to the day's
				// first ranking. Without them, both ends use the carried rank, so the segment is
				// flat.
				if (allRankings.size() > 0)
				{
					if (mOldAppRank != null && mOldAppRank.getRank() != -1)
						yesterdayAppRank = mOldAppRank.getRank() * 1.0f;
					else
						yesterdayAppRank = 480;
					// For example, rank 240 gives 240 * 5 / 480 = 2.5, which is drawn 2.5 *
					// ZOOM_LEVEL pixels below a third of the view height.
					yesterdayAppRank = yesterdayAppRank * mChartHeight / 480;
					// The field is overwritten, so it carries this day's rank into the next
					// iteration; it is restored to the passed-in rank after drawing.
					mOldAppRank = allRankings.get(0);

					if (mOldAppRank != null && mOldAppRank.getRank() != -1)
						todayAppRank = mOldAppRank.getRank() * 1.0f;
					else
						todayAppRank = 480;
					todayAppRank = todayAppRank * mChartHeight / 480;
				}
				else
				{
					if (mOldAppRank != null && mOldAppRank.getRank() != -1)
						yesterdayAppRank = mOldAppRank.getRank() * 1.0f;
					else
						yesterdayAppRank = 480;
					yesterdayAppRank = yesterdayAppRank * mChartHeight / 480;

					if (mOldAppRank != null && mOldAppRank.getRank() != -1)
						todayAppRank = mOldAppRank.getRank() * 1.0f;
					else
						todayAppRank = 480;
					todayAppRank = todayAppRank * mChartHeight / 480;
				}

				// Half the dot width, used to centre the dot bitmaps on the segment ends.
				int w_dot = mBmpDotRank.getWidth() / 2;

				// Segment i spans from column i-1 to column i.
				float sX_Apps = w_dot + (i - 1) * dayWidth;
				float eX_Apps = w_dot + i * dayWidth;
				// Rank 1 sits just under a third of the view height, and rank 480 or a missing
				// rank sits 5 * ZOOM_LEVEL lower.
				float sY_Apps = w_dot + (float) (mViewHeight / 3 + yesterdayAppRank * ZOOM_LEVEL);
				float eY_Apps = w_dot + (float) (mViewHeight / 3 + todayAppRank * ZOOM_LEVEL);
				canvas.drawLine(sX_Apps, sY_Apps, eX_Apps, eY_Apps, mAppsLinePaint);
				canvas.drawBitmap(mBmpDotRank, sX_Apps - w_dot, sY_Apps - w_dot, null);
				canvas.drawBitmap(mBmpDotRank, eX_Apps - w_dot, eY_Apps - w_dot, null);
				/***************************************************/

				List<Ranking> allGrossRankings = mListAppHistoryRanking.get(i).getGrossList();
				double yesterdayGrossRank = 480, todayGrossRank = 480;
				if (allGrossRankings.size() > 0)
				{

					if (mOldGrossRank != null && mOldGrossRank.getRank() != -1)
						yesterdayGrossRank = mOldGrossRank.getRank() * 1.0f;
					else
						yesterdayGrossRank = 480;
					yesterdayGrossRank = yesterdayGrossRank * mChartHeight / 480;
					// Carries the gross rank forward in the same way as the app rank above.
					mOldGrossRank = allGrossRankings.get(0);

					if (mOldGrossRank != null && mOldGrossRank.getRank() != -1)
						todayGrossRank = mOldGrossRank.getRank() * 1.0f;
					else
						todayGrossRank = 480;
					todayGrossRank = todayGrossRank * mChartHeight / 480;
				}
				else
				{
					if (mOldGrossRank != null && mOldGrossRank.getRank() != -1)
						yesterdayGrossRank = mOldGrossRank.getRank() * 1.0f;
					else
						yesterdayGrossRank = 480;
					yesterdayGrossRank = yesterdayGrossRank * mChartHeight / 480;

					if (mOldGrossRank != null && mOldGrossRank.getRank() != -1)
						todayGrossRank = mOldGrossRank.getRank() * 1.0f;
					else
						todayGrossRank = 480;
					todayGrossRank = todayGrossRank * mChartHeight / 480;
				}

				w_dot = mBmpDotRankGross.getWidth() / 2;
				sX_Apps = w_dot + (i - 1) * dayWidth;
				eX_Apps = w_dot + i * dayWidth;
				sY_Apps = w_dot + (float) (mViewHeight / 3 + yesterdayGrossRank * ZOOM_LEVEL);
				eY_Apps = w_dot + (float) (mViewHeight / 3 + todayGrossRank * ZOOM_LEVEL);
				canvas.drawLine(sX_Apps, sY_Apps, eX_Apps, eY_Apps, mGrossLinePaint);
				canvas.drawBitmap(mBmpDotRankGross, sX_Apps - w_dot, sY_Apps - w_dot, null);
				canvas.drawBitmap(mBmpDotRankGross, eX_Apps - w_dot, eY_Apps - w_dot, null);

				/***************************************************/

				List<Event> listEvents = mListAppHistoryRanking.get(i).getEventList();
				int n_events = listEvents == null ? 0 : listEvents.size();

				List<AppPrice> listPrices = mListAppHistoryRanking.get(i).getPriceList();
				int n_prices = listPrices == null ? 0 : listPrices.size();
				// Price and version markers compare entry j with entry j+1, so n entries give n-1
				// markers and j+1 stays in range.
				if (n_prices > 0)
					--n_prices;

				List<AppVersion> listVersions = mListAppHistoryRanking.get(i).getVersionList();
				int n_versions = listVersions == null ? 0 : listVersions.size();
				if (n_versions > 0)
					--n_versions;

				for (int j = 0; j < n_events; j++)
				{
					// Every marker for a day is centred half a column before column i, between the
					// two ends of that day's segment.
					float x = (i * dayWidth) - mEventBmpWidth / 2 - dayWidth / 2;
					// Markers stack upward from 5 * ZOOM_LEVEL above the bottom, with events on
					// top, then prices, then versions. For example, 2 events, 1 price change and 1
					// version change put the events at base-4*GAP and base-3*GAP, the price at
					// base-2*GAP and the version at base-1*GAP.
					float y = (mViewHeight - ZOOM_LEVEL * 5) - ((n_events + n_prices + n_versions) - j) * EVENT_GAP;
					// The good bitmap is used only when the category equals GOOD_EVENT, and any
					// other category gets the bad bitmap.
					Boolean isPositive = EventCategory.GOOD_EVENT.equals(listEvents.get(j).getEventCategory());
					if (isPositive != null)
					{
						if (isPositive)
							canvas.drawBitmap(mBmpGoodEvent, x, y, null);
						else
							canvas.drawBitmap(mBmpBadEvent, x, y, null);
					}
				}
				/*****************************************************/
				for (int j = 0; j < n_prices; j++)
				{
					float x = (i * dayWidth) - mEventBmpWidth / 2 - dayWidth / 2;
					float y = (mViewHeight - ZOOM_LEVEL * 5) - (n_prices + n_versions - j) * EVENT_GAP;
					// The category comes from comparing this price with the next one in the list.
					EventCategory eventType = listPrices.get(j).getEventCategory(listPrices.get(j + 1));
					if (EventCategory.GOOD_EVENT.equals(eventType))
						canvas.drawBitmap(mBmpGoodEvent, x, y, null);
					else
						canvas.drawBitmap(mBmpBadEvent, x, y, null);
				}
				/****************************************************/
				for (int j = 0; j < n_versions; j++)
				{
					float x = (i * dayWidth) - mEventBmpWidth / 2 - dayWidth / 2;
					float y = (mViewHeight - ZOOM_LEVEL * 5) - (n_versions - j) * EVENT_GAP;
					EventCategory eventType = listVersions.get(j).getEventCategory(listVersions.get(j + 1));
					if (EventCategory.GOOD_EVENT.equals(eventType))
						canvas.drawBitmap(mBmpGoodEvent, x, y, null);
					else
						canvas.drawBitmap(mBmpBadEvent, x, y, null);
				}
			}
			// Restoring these lets the next onDraw start again from the ranks passed to
			// setRankHistory.
			mOldAppRank = savedAppRank;
			mOldGrossRank = savedGrossRank;
		}
	}
}
