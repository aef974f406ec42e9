/*
 * Shows one app's rank history: a header with icon, name, version and refresh time, the latest
 * overall rank coloured by its event, a daily rank table covering up to 30 days, and one chart
 * card per qualifying rank type. init creates the server manager and handler, resolves and clears
 * the views, fills them from the current mApp through setData, then starts a refresh. getAppFeed
 * loads a fresh app, caches it and reruns setData on the UI thread, so setData must tolerate
 * repeated calls. It does this by reusing chart cards by position and removing extras. The daily
 * table is filled later from an asynchronous history callback.
 */
package dorrarix.appstats.fragments;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppHistoryRanking;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.RankingChartData;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.ui.RankingChartCardView;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;
import com.appstats.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Class CategoryRankHistoryFragment.
 */
public class CategoryRankHistoryFragment extends DetailBaseFragment {

	// / The server manager.
	protected ServerManager mServerManager;

	// / The category charts.
	protected LinearLayout mCategoryCharts;

	// / The handler.
	protected Handler mHandler;

	// / The overallrating.
	protected Rating mOverallrating;

	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.appstats.fragments.DetailBaseFragment#getViewRes()
	 */
	@Override
	protected int getViewRes() {

		return R.layout.fragment_category_rank_history;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.appstats.fragments.DetailBaseFragment#setActionBar()
	 */
	@Override
	public void setActionBar() {

		super.setActionBar();

		// mApp can be null here, so the generic rank history title is used instead of the app
		// name.
		if (mApp != null) {
			this.setTitle(mApp.getAppName());

		} else {
			this.setTitle(getString(R.string.rank_history));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dorrarix.appstats.fragments.DetailBaseFragment#init()
	 */
	@Override
	public void init() {

		super.init();

		// These are created before setData runs, because setData and the refresh path use them.
		mServerManager = new ServerManager();
		mHandler = new Handler();

		initControls();
		setData();
		startRefreshing();
	}

	/**
	 * Inits the controls.
	 */
	protected void initControls() {

		// Clearing the container lets the card reuse in setData start from an empty list on each
		// init.
		mCategoryCharts = (LinearLayout) mView.findViewById(R.id.categoryCharts);
		mCategoryCharts.removeAllViews();

		((TextView) mView.findViewById(R.id.tableTitle)).setText(R.string.daily_rank);
	}

	/**
	 * Sets the data.
	 */
	protected void setData() {
		// setAppDetails leaves the screen when mApp is null, and the return below keeps the rest
		// of setData from dereferencing it.
		this.setAppDetails();

		if (mApp == null) {
			return;
		}

		// setRefreshTime reads this field, so it must be set before that call.
		mOverallrating = Rating.getOverallRating(mApp.getRatings());

		setRefreshTime();

		final int NO_OF_DAYS_TO_SHOW = 30;

		List<Ranking> orderedRankings = Ranking.getLatestOrderedRankings(mApp.getRankings());
		this.setLatestRank(orderedRankings);
		setTopCategoryCard(orderedRankings);
		Ranking oldestRanking = Ranking.getOldestRanking(mApp.getRankings());

		if (oldestRanking != null) {

			// This is the age in days of the oldest stored ranking, measured from today.
			int diffInDays = DateFormats.calculateDiffInDays(DateFormats.getTodayTimeInMillis(),
					oldestRanking.getTimestamp());

			// The window is capped at 30 days. For example, an oldest ranking 12 days old gives
			// 12, and one 45 days old gives 30.
			final int numberOfDays = (diffInDays < NO_OF_DAYS_TO_SHOW) ? diffInDays : NO_OF_DAYS_TO_SHOW;

			// calOlder is now minus numberOfDays. It serves as the time bound for the three
			// fallback rankings below.
			Calendar calOlder = Calendar.getInstance();
			calOlder.add(Calendar.DATE, numberOfDays * -1);

			// These three rankings are the starting values for the table's columns on days whose
			// history lists have fewer than two entries.
			final Ranking appsRank = Ranking.getLatestRankings(mApp.getRankings(), RankType.OVERALL,
					calOlder.getTimeInMillis());

			final Ranking grossRank = Ranking.getLatestRankings(mApp.getRankings(), RankType.GROSSING,
					calOlder.getTimeInMillis());

			final Ranking newRank = Ranking.getLatestRankings(mApp.getRankings(), RankType.NEW,
					calOlder.getTimeInMillis());

			// The callback may arrive after the fragment has detached, so it checks getActivity
			// and then builds the table on the UI thread.
			mApp.getRankHistoryList(numberOfDays, false, new App.OnRankHistoryListener() {

				@Override
				public void onSuccess(final List<AppHistoryRanking> listAppHistoryRanking) {
					if (getActivity() == null) {
						return;
					}
					getCoreActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							createDailyRankTable(listAppHistoryRanking, appsRank, grossRank, newRank);
						}
					});
				}

				@Override
				public void onFailure(int code, String message) {
					// A failure is only logged, so the table keeps whatever it showed before.
					L.e("Couldn't retrive rank history : " + message);
				}
			});

			if (mCategoryCharts != null) {

				List<RankType> rankTypeList = getAppCategoryRankType(orderedRankings);

				L.d("Creating rank type - size:" + rankTypeList.size());

				// index counts the chart slots used so far, whether each card was reused or newly
				// added, so it is also where surplus views start.
				int index = 0;
				for (int i = 0; i < rankTypeList.size(); i++) {
					RankType rankType = rankTypeList.get(i);

					// OVERALL and CATEGORY always get a chart. Any other type gets one only when
					// isNoRanking returns false.
					if (RankType.OVERALL.equals(rankType) || RankType.CATEGORY.equals(rankType)
							|| !isNoRanking(rankType)) {

						RankingChartCardView rankingChartCardView = null;
						// An existing child at this position is reused, so a refresh updates cards
						// in place instead of stacking new ones.
						if (index < mCategoryCharts.getChildCount()) {
							rankingChartCardView = (RankingChartCardView) mCategoryCharts.getChildAt(index++)
									.findViewById(R.id.rankingChartCardView);
						}
						if (rankingChartCardView == null) {
							L.d("Creating rank type view : " + rankType.getTypeText(getContext()));

							View view = createCategoryRankingChartCardView();
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.setMargins(20, 10, 20, 10);
							// The card is inserted at index so the on-screen order follows
							// rankTypeList.
							mCategoryCharts.addView(view, index++, lp);
							rankingChartCardView = (RankingChartCardView) view.findViewById(R.id.rankingChartCardView);
						}

						// initialize runs before the title and data are set, which resets state
						// left on a reused card.
						rankingChartCardView.initialize();
						rankingChartCardView.setChartTitle(rankType.getTypeText(getContext(), mApp));
						rankingChartCardView.setRankingData(rankType, mApp.getRankings());
					}
				}

				// For example, if the last refresh made 4 cards and only 3 types qualify now,
				// index is 3 and one view is removed.
				if (mCategoryCharts.getChildCount() > index) {

					// remove the surplus chart views left from a previous refresh
					mCategoryCharts.removeViews(index,
							mCategoryCharts.getChildCount() - index);
				}
			}
		}
	}

	/**
	 * Checks if is no ranking.
	 * 
	 * @param rankType
	 *            the rank type
	 * @return true, if is no ranking
	 */
	protected boolean isNoRanking(RankType rankType) {
		// The default is true, so if the check throws, the type is treated as having no ranking
		// and its chart is skipped.
		boolean noRanking = true;
		try {
			noRanking = RankingChartData.isNoRanking(mApp.getRankings(), rankType, 30);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}

		return noRanking;
	}

	/**
	 * Gets the app feed.
	 */
	@Override
	protected void getAppFeed() {

		// On success, the cache entry under mUniqueId is updated off the UI thread. Then, on the
		// UI thread, refreshing stops, mApp is replaced and setData repaints everything.
		mServerManager.getAppFeed(getApp(), mApp, new ServerManager.OnAppFeedListener() {

			@Override
			public void onSuccess(final App app) {

				if (getActivity() != null) {
					AppStatsCacher.updateAppList(getCoreActivity(), mUniqueId, app);
					getCoreActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							stopRefreshing();

							// mApp must be replaced before setData, because setData reads only
							// this field.
							mApp = app;
							setData();
						}
					});
				}
			}

			@Override
			public void onFailure(int code, String message) {
				L.e("Could not retrieve app details: " + message);

				// stopRefreshing is called only while the fragment is still attached to an
				// activity.
				if (getActivity() != null) {
					stopRefreshing();
				}
			}
		});
	}

	/**
	 * Sets the app details.
	 */
	protected void setAppDetails() {

		// With no app there is nothing to show, so the screen is left through a back press.
		if (mApp == null) {
			getCoreActivity().onBackPressed();
		} else {
			NetworkImageView appIcon = (NetworkImageView) mView.findViewById(R.id.appIcon);
			// The icon is loaded through Volley's NetworkImageView using the application's image
			// loader.
			appIcon.setImageUrl(mApp.getIconUrl(), getApp().getImageLoader());

			((TextView) mView.findViewById(R.id.appName)).setText(mApp.getAppName());

			((TextView) mView.findViewById(R.id.appVersion)).setText(mApp.getLocalVersionName(getAppContext()));

			mOverallrating = Rating.getOverallRating(mApp.getRatings());
		}
	}

	/**
	 * Sets the refresh time.
	 */
	protected void setRefreshTime() {
		// The refresh time is shown only when an overall rating exists. The text is the updated
		// icon string, a space, and the rating timestamp in 12-hour time.
		if (mOverallrating != null)
			((TextView) mView.findViewById(R.id.refreshTime)).setText(getString(dorrarix.lib.R.string.updated_icon)
					+ " " + DateFormats.getTimeAs12(mOverallrating.getTimestamp()));
	}

	/**
	 * Sets the latest rank.
	 * 
	 * @param listRankings
	 *            the rankings
	 */
	protected void setLatestRank(List<Ranking> listRankings) {

		// Only OVERALL rankings change the view; other rank types fall through the switch.
		for (Ranking ranking : listRankings) {
			EventCategory rankingEvent = Ranking.getRankingEventCategory(mApp.getRankings(), ranking.getRankType());

			switch (ranking.getRankType()) {
				case OVERALL:

					// A rank of -1 leaves the rank text and colour as they were.
					if (ranking.getRank() != -1) {
						((TextView) mView.findViewById(R.id.topAppsRank)).setText(String.valueOf(ranking.getRank()));

						// GOOD_EVENT gets the positive colour and any other non-null category gets
						// the negative one. A null category keeps the default colour.
						if (rankingEvent != null) {
							if (rankingEvent.equals(EventCategory.GOOD_EVENT))

								((TextView) mView.findViewById(R.id.topAppsRank)).setTextColor(getResources().getColor(
										R.color.event_positive));
							else
								((TextView) mView.findViewById(R.id.topAppsRank)).setTextColor(getResources().getColor(
										R.color.event_negative));
						}
					}
					break;
			}
		}
	}

	/**
	 * Creates the daily rank table.
	 */
	protected void createDailyRankTable(List<AppHistoryRanking> listAppHistoryRanking, Ranking appsRank,
			Ranking grossRank, Ranking newRank) {

		// A null or empty list leaves the table unchanged.
		if (listAppHistoryRanking != null && listAppHistoryRanking.size() != 0) {
			TableLayout historyTable = (TableLayout) mView.findViewById(R.id.historyTable);
			// The table is cleared so that a rebuild does not duplicate rows.
			historyTable.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(getAppContext());

			// Header Row
			View headerRow = inflater.inflate(R.layout.table_header_history, null);
			((TextView) headerRow.findViewById(R.id.column1)).setText("");
			((TextView) headerRow.findViewById(R.id.column2)).setText(R.string.top_apps_short);
			((TextView) headerRow.findViewById(R.id.column3)).setText(R.string.top_grossing_short);
			((TextView) headerRow.findViewById(R.id.column4)).setText(R.string.top_new_short);
			((TextView) headerRow.findViewById(R.id.column5)).setText(R.string.events);

			// The header sits at position 0, and every data row is inserted at position 1 below
			// it.
			historyTable.addView(headerRow);

			for (AppHistoryRanking appHistoryRanking : listAppHistoryRanking) {
				View dataRow = inflater.inflate(R.layout.table_row_history, null);

				long currTimestamp = appHistoryRanking.getTimestamp();

				((TextView) dataRow.findViewById(R.id.column1)).setText(DateFormats.getLocalDateAsString(
						currTimestamp, "MM/dd"));

				List<Ranking> dateRanking = appHistoryRanking.getAppsList();
				EventCategory appsEventCategory = null;

				// A day needs at least two entries to compare the first with the second. Otherwise
				// the parameter keeps its last value, which is either the previous day's rank or
				// the fallback, and the cell is shown uncoloured.
				if (dateRanking.size() > 1) {
					appsRank = dateRanking.get(0);
					appsEventCategory = appsRank.getEventCategory(dateRanking.get(1));
				}

				// In every branch a rank of -1 is shown as "480+". In the uncoloured branch a null
				// rank is also shown as "480+".
				if (appsEventCategory != null) {

					if (appsEventCategory == EventCategory.GOOD_EVENT) {
						((TextView) dataRow.findViewById(R.id.column2))
								.setText((appsRank != null && appsRank.getRank() == -1) ? "480+" : appsRank.getRank()
										+ "");
						((TextView) dataRow.findViewById(R.id.column2)).setTextColor(getResources().getColor(
								R.color.event_positive));
					} else {
						((TextView) dataRow.findViewById(R.id.column2))
								.setText((appsRank != null && appsRank.getRank() == -1) ? "480+" : appsRank.getRank()
										+ "");
						((TextView) dataRow.findViewById(R.id.column2)).setTextColor(getResources().getColor(
								R.color.event_negative));
					}
				} else {
					((TextView) dataRow.findViewById(R.id.column2)).setText((appsRank != null && appsRank.getRank() != -1) ? appsRank
							.getRank() + ""
							: "480+");
				}

				// Grossing follows the same rules as the overall column and writes to column3.
				List<Ranking> grossRanking = appHistoryRanking.getGrossList();
				EventCategory grossEventCategory = null;

				if (grossRanking.size() > 1) {
					grossRank = grossRanking.get(0);
					grossEventCategory = grossRank.getEventCategory(grossRanking.get(1));
				}

				if (grossEventCategory != null) {

					if (grossEventCategory == EventCategory.GOOD_EVENT) {
						((TextView) dataRow.findViewById(R.id.column3))
								.setText((grossRank != null && grossRank.getRank() == -1) ? "480+" : grossRank.getRank()
										+ "");
						((TextView) dataRow.findViewById(R.id.column3)).setTextColor(getResources().getColor(
								R.color.event_positive));
					} else {
						((TextView) dataRow.findViewById(R.id.column3))
								.setText((grossRank != null && grossRank.getRank() == -1) ? "480+" : grossRank.getRank()
										+ "");
						((TextView) dataRow.findViewById(R.id.column3)).setTextColor(getResources().getColor(
								R.color.event_negative));
					}
				} else {
					((TextView) dataRow.findViewById(R.id.column3))
							.setText((grossRank != null && grossRank.getRank() != -1) ? grossRank.getRank() + "" : "480+");
				}

				// New ranks follow the same rules and write to column4.
				List<Ranking> newRanking = appHistoryRanking.getNewList();

				EventCategory newEventCategory = null;

				if (newRanking.size() > 1) {
					newRank = newRanking.get(0);
					newEventCategory = newRank.getEventCategory(newRanking.get(1));
				}

				if (newEventCategory != null) {

					if (newEventCategory == EventCategory.GOOD_EVENT) {
						((TextView) dataRow.findViewById(R.id.column4))
								.setText((newRank != null && newRank.getRank() == -1) ? "480+" : newRank.getRank() + "");
						((TextView) dataRow.findViewById(R.id.column4)).setTextColor(getResources().getColor(
								R.color.event_positive));
					} else {
						((TextView) dataRow.findViewById(R.id.column4))
								.setText((newRank != null && newRank.getRank() == -1) ? "480+" : newRank.getRank() + "");
						((TextView) dataRow.findViewById(R.id.column4)).setTextColor(getResources().getColor(
								R.color.event_negative));
					}
				} else {
					((TextView) dataRow.findViewById(R.id.column4))
							.setText((newRank != null && newRank.getRank() != -1) ? newRank.getRank() + "" : "480+");
				}
				// Events, then versions, then prices are joined with ", " into the events column.
				StringBuilder builder = new StringBuilder();

				List<Event> events = appHistoryRanking.getEventList();

				for (int i = 0; i < events.size(); i++) {
					builder.append(events.get(i).getEventText());

					if (i < events.size() - 1) {
						builder.append(", ");
					}
				}

				List<AppVersion> versions = appHistoryRanking.getVersionList();

				// A separator is added only if versions will add text, which needs a size above 1,
				// and something already precedes it. For example, event "A" plus 3 versions gives
				// "A, v0, v1".
				if (versions.size() > 1 && builder.length() > 0) {
					builder.append(", ");
				}

				// The last entry is the version before the day's first update, so the loop stops
				// at size - 1. With 3 versions, entries 0 and 1 appear, joined by one comma.
				for (int i = 0; i < versions.size() - 1; i++) {
					builder.append(versions.get(i).getShortEventText(getAppContext()));

					if (i + 1 < versions.size() - 1)
						builder.append(", ");
				}

				List<AppPrice> prices = appHistoryRanking.getPriceList();

				// The same rule applies as for versions: a separator only when prices add text and
				// something precedes it.
				if (prices.size() > 1 && builder.length() > 0)
					builder.append(", ");

				// As with versions, the last price entry, the price before the change, is not
				// listed.
				for (int i = 0; i < prices.size() - 1; i++) {
					builder.append(prices.get(i).getShortEventText(getAppContext()));

					if (i + 1 < prices.size() - 1)
						builder.append(", ");
				}

				// With nothing to list, column5 keeps its inflated default text.
				if (builder.length() > 0) {
					((TextView) dataRow.findViewById(R.id.column5)).setText(builder.toString());
				}

				// The blank row is inserted at 1 before the data row, so it ends up just below
				// that week-start day's row.
				if (DateFormats.isWeekStartDay(appHistoryRanking.getTimestamp())) {
					View spilt = inflater.inflate(R.layout.table_row_history, null);

					historyTable.addView(spilt, 1);
				}

				// Inserting at 1 reverses the list order. For days [d1, d2, d3], the table shows
				// the header, then d3, d2, d1.
				historyTable.addView(dataRow, 1);
			}
		}
	}

	/**
	 * Creates the category ranking chart card view.
	 * 
	 * @return the view
	 */
	public View createCategoryRankingChartCardView() {
		// The card is inflated without a parent, and setData supplies its layout params when
		// adding it.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.card_ranking_chart, null);

		return view;

	}

	/**
	 * Gets the app category rank type.
	 * 
	 * @return the rank types of the given rankings
	 */
	protected List<RankType> getAppCategoryRankType(List<Ranking> orderedCatRankings) {
		// There is one entry per ranking, in the given order, which fixes the order of the chart
		// cards.
		List<RankType> rankTypeList = new ArrayList<RankType>();

		L.d("Creating rank type - orderedCatRankings.size: " + orderedCatRankings.size());

		for (Ranking ranking : orderedCatRankings) {
			rankTypeList.add(ranking.getRankType());
		}

		return rankTypeList;
	}
}
