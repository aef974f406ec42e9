/*
 * Shows one app's star ratings: header details, the overall rating and today's rating with vote
 * counts, a rating chart and a daily history table. init binds the views, renders whatever mApp
 * holds through setData, then starts a refresh. getAppFeed fetches a fresh app, stores it in the
 * cached app list and re-runs setData on the UI thread. setData fills the header, computes
 * mOverallrating before mTodayrating, and hands the history to createHistoryTable through a
 * callback. The inner ViewHolder reads mOverallrating and the preferences from the fragment, so
 * rows fill only once setRatings has set the overall rating.
 */
package dorrarix.appstats.fragments;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppHistoryRating;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.ui.RatingChartCardView;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;
import com.appstats.android.R;

import java.util.List;

public class DailyRatingFragment extends DetailBaseFragment {

    protected RatingChartCardView mRatingChartCardView;

    protected TextView mTodayRatingText;
    protected TextView mTodayVotesText;
    protected TextView mOverallRatingText;
    protected TextView mOverallVotesText;
    protected LayoutInflater mInflater;
    protected Rating mOverallrating;
    protected Rating mTodayrating;

    protected ServerManager mServerManager;

    @Override
    public void setActionBar() {
        super.setActionBar();
        // The title is the app name when an app is loaded, otherwise the generic daily-rating
        // label.
        if (mApp != null) {
            setTitle(mApp.getAppName());
        } else
            setTitle(getString(R.string.daily_rating));
    }

    @Override
    protected int getViewRes() {
        return R.layout.fragment_daily_rating;
    }

    @Override
    public void init() {
        super.init();

        mServerManager = new ServerManager();

        // Views are bound here before setData writes into them, and the inflater is ready before
        // any history rows are built.
        initControls();
        mInflater = LayoutInflater.from(getAppContext());

        setData();

        startRefreshing();
    }

    protected void initControls() {
        mRatingChartCardView = (RatingChartCardView) mView.findViewById(R.id.ratingChartCardView);
        mRatingChartCardView.initialize(RatingChartCardView.ChartType.STAR_RATING);

        mTodayRatingText = (TextView) mView.findViewById(R.id.todayRating);
        mTodayVotesText = (TextView) mView.findViewById(R.id.todayVotes);
        mOverallRatingText = (TextView) mView.findViewById(R.id.overallRating);
        mOverallVotesText = (TextView) mView.findViewById(R.id.overallVotes);
    }

    protected void setRatings() {
        List<Rating> listRatings = mApp.getRatings();
        if (listRatings != null) {
            // The overall rating is computed first because setTodayRating compares today's value
            // against mOverallrating. With a null list, neither text is touched and earlier values
            // stay.
            mOverallrating = Rating.getOverallRating(listRatings);
            EventCategory overallEvent = Rating.getOverallRatingEventCategory(listRatings);
            setOverallRating(overallEvent);
            mTodayrating = Rating.getTodayRating(listRatings);
            setTodayRating();
        }
    }

    @Override
    protected void getAppFeed() {
        // Fetch the app feed from the server and update the cached app list

        mServerManager.getAppFeed(getApp(), mApp, new ServerManager.OnAppFeedListener() {
            @Override
            public void onSuccess(final App app) {
                // The callback can arrive after the fragment has detached; a null getActivity then
                // skips both the cache update and the UI work.
                if (getActivity() != null) {
                    AppStatsCacher.updateAppList(getCoreActivity(), mUniqueId, app);
                    getCoreActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRefreshing();
                            // mApp is replaced only on the UI thread, right before setData redraws
                            // everything from it.
                            mApp = app;
                            setData();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, String message) {
                // Dont show ui update on failure
                L.e("Could not retrieve app details: " + message);

                // On failure the old mApp and its views stay as they were; only the refresh
                // indicator is stopped.
                if (getActivity() != null) {
                    stopRefreshing();
                }
            }
        });
    }

    protected void setData() {
        // setAppDetails calls onBackPressed when mApp is null, and this return keeps the rest from
        // reading a missing app.
        setAppDetails();
        if (mApp == null) {
            return;
        }
        setRatings();

        // History arrives through a callback, so the table may be filled after the chart below has
        // already been updated.
        mApp.getHistoryRating(new App.OnHistoryRatingListener() {
            @Override
            public void onSuccess(final List<AppHistoryRating> listAppHistoryRatings) {
                if (getActivity() == null) {
                    return;
                }
                getCoreActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createHistoryTable(listAppHistoryRatings);
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                L.e("Could not load history data: " + message);
            }
        });

        mRatingChartCardView.setRatingData(mApp.getRatings());
    }

    protected void setAppDetails() {
        // Should set the logo, the app name and the app version
        if (mApp == null) {
            getCoreActivity().onBackPressed();
        } else {

            NetworkImageView appIcon = (NetworkImageView) mView.findViewById(R.id.appIcon);
            appIcon.setImageUrl(mApp.getIconUrl(), getApp().getImageLoader());

            TextView appNameText = (TextView) mView.findViewById(R.id.appName);
            appNameText.setText(mApp.getAppName());

            TextView appVersionText = (TextView) mView.findViewById(R.id.appVersion);
            appVersionText.setText(mApp.getLocalVersionName(getAppContext()));
        }
    }

    protected void setTodayRating() {
        if (mTodayrating != null && mOverallrating != null) {
            // Both averages go through parseFormatDouble with the same precision format before
            // being compared. For example, today 4.3 against overall 4.1 is colored positive, 3.9
            // is colored negative, and an equal value keeps the previous color. A daily value of 0
            // or less shows the overall figure instead with its color unchanged, while the votes
            // text still shows today's votes.
            double daily = AppStatsUtil.parseFormatDouble(mTodayrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat());
            double overall = AppStatsUtil.parseFormatDouble(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat());
            if (daily > 0) {
                mTodayRatingText.setText(AppStatsUtil.parseDecimalFormat(daily, getPrefs().getCurrentPrecisionFormat()));
                if (daily > overall) {
                    mTodayRatingText.setTextColor(getResources().getColor(R.color.event_positive));
                } else if (daily < overall) {
                    mTodayRatingText.setTextColor(getResources().getColor(R.color.event_negative));
                }
            } else mTodayRatingText.setText(AppStatsUtil.parseDecimalFormat(overall, getPrefs().getCurrentPrecisionFormat()));
            mTodayVotesText.setText("(" + Util.getSummaryNumber(mTodayrating.getAverageVotes()) + ")");
        }
    }

    protected void setOverallRating(EventCategory overallEvent) {
        if (mOverallrating != null) {
            mOverallRatingText.setText(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
            mOverallVotesText.setText("(" + Util.getSummaryNumber(mOverallrating.getAverageVotes()) + ")");
            TextView refreshTime = (TextView) mView.findViewById(R.id.refreshTime);
            refreshTime.setText(getString(dorrarix.lib.R.string.updated_icon) + " " + DateFormats.getTimeAs12(mOverallrating.getTimestamp()));
            if (overallEvent != null) {
                // GOOD_EVENT marks the overall rating as positive and any other category as
                // negative; a null category keeps the current color.
                if (overallEvent.equals(EventCategory.GOOD_EVENT)) {
                    mOverallRatingText.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_positive));
                } else {
                    mOverallRatingText.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_negative));
                }
            }
        }
    }

    protected void createHistoryTable(List<AppHistoryRating> listAppHistoryRatings) {
        // A null or empty list leaves the table as it was rather than clearing it.
        if (listAppHistoryRatings != null && listAppHistoryRatings.size() != 0) {
            TableLayout mHistoryTable = (TableLayout) mView.findViewById(R.id.historyTable);
            mHistoryTable.removeAllViews();
            // Inflate header
            LayoutInflater mInflater = LayoutInflater.from(getAppContext());
            View headerRow = mInflater.inflate(R.layout.table_header_daily_rating, null);
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            mHistoryTable.addView(headerRow, layoutParams);

            int listSize = listAppHistoryRatings.size();
            // Each row is inserted at index 1, which keeps the header first and reverses the list.
            // For days d1, d2, d3 the table reads header, d3, d2, d1.
            for (int i = 0; i < listSize; i++) {
                Rating historyrating = listAppHistoryRatings.get(i).getDailyrating();
                View detailRow = mInflater.inflate(R.layout.table_row_daily_rating, null);

                ViewHolder viewHolder = new ViewHolder(getAppContext(), detailRow);
                viewHolder.setHolderData(listAppHistoryRatings.get(i));

                detailRow.setTag(viewHolder);
                // The separator goes in at index 1 just before its week-start row, so it ends up
                // directly below that row. With d2 starting a week, the table reads header, d3,
                // d2, separator, d1.
                if (historyrating != null && DateFormats.isWeekStartDay(historyrating.getTimestamp())) {
                    View spilt = mInflater.inflate(R.layout.table_row_history, null);
                    mHistoryTable.addView(spilt, 1);
                }
                mHistoryTable.addView(detailRow, 1);
            }
        }
    }

    /**
     * Inner, non-static class, so it can read the fragment's mOverallrating and preferences while
     * filling a row.
     */
    class ViewHolder {
        TextView mDate;
        TextView mAverageRating;
        TextView mVotes1star;
        TextView mVotes2star;
        TextView mVotes3star;
        TextView mVotes4star;
        TextView mVotes5star;
        TextView mTotal;

        Rating mDailyrating;
        Rating mDailyOverallRating;

        public ViewHolder(Context context, View cv) {
            mDate = (TextView) cv.findViewById(R.id.date);
            mAverageRating = (TextView) cv.findViewById(R.id.averageRating);
            mTotal = (TextView) cv.findViewById(R.id.total);

            mVotes1star = (TextView) cv.findViewById(R.id.votes1Star);
            mVotes2star = (TextView) cv.findViewById(R.id.votes2Star);
            mVotes3star = (TextView) cv.findViewById(R.id.votes3Star);
            mVotes4star = (TextView) cv.findViewById(R.id.votes4Star);
            mVotes5star = (TextView) cv.findViewById(R.id.votes5Star);
        }

        public void setHolderData(AppHistoryRating appHistoryRating) {
            if (appHistoryRating !=null){
                mDailyrating = appHistoryRating.getDailyrating();
                mDailyOverallRating = appHistoryRating.getDailyOverallRating();
                setDailyRating();
            }
        }

        private void setDailyRating() {
            // If any of the three ratings is missing, the row keeps the layout's default texts.
            if (mDailyrating != null && mDailyOverallRating != null && mOverallrating != null) {
                String strDate = DateFormats.getLocalDateAsString(mDailyrating.getTimestamp(), "MM/dd");
                mDate.setText(strDate);

                // Votes per star
                mVotes1star.setText("" + Util.getSummaryNumber(mDailyrating.getOnestarVotes()));
                mVotes2star.setText("" + Util.getSummaryNumber(mDailyrating.getTwostarVotes()));
                mVotes3star.setText("" + Util.getSummaryNumber(mDailyrating.getThreestarVotes()));
                mVotes4star.setText("" + Util.getSummaryNumber(mDailyrating.getFourstarVotes()));
                mVotes5star.setText("" + Util.getSummaryNumber(mDailyrating.getFivestarVotes()));

                double daily = mDailyrating.getAverageRating();

                if (daily > 0) {
                    mAverageRating.setText(AppStatsUtil.parseDecimalFormat(daily, getPrefs().getCurrentPrecisionFormat()));

                    // The color compares against that day's overall rating, but the fallback below
                    // shows the fragment's current overall rating, not that day's.
                    if (daily > mDailyOverallRating.getAverageRating()) {
                        mAverageRating.setTextColor(getResources().getColor(R.color.event_positive));
                    } else if (daily < mDailyOverallRating.getAverageRating()) {
                        mAverageRating.setTextColor(getResources().getColor(R.color.event_negative));
                    }
                } else {
                    mAverageRating.setText(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
                }
				// The total column shows the day's average-votes figure, shortened by
				// getSummaryNumber.
				mTotal.setText("" + Util.getSummaryNumber(mDailyrating.getAverageVotes()));
            }
        }
    }
}
