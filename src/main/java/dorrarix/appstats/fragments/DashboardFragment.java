/*
 * Builds an app's dashboard screen from the App held in mApp. The screen shows the app's header
 * details, today's and overall star ratings, a daily-average table, a rating-difference table,
 * category ranks, today's events, a daily rank table and two charts. init finds the views and
 * calls setData, which renders everything. getAppFeed later replaces mApp with a fresh App from
 * the server and calls setData again, so each render method clears or overwrites the views it
 * fills. The rating methods share mOverallrating and mTodayrating, which setRatings sets before
 * the tables that compare against them. The Watch menu adds the app to the cached watch list
 * before the server answers and rolls that back on most failures.
 */
package dorrarix.appstats.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.appstats.FragmentStackHelper.FragmentType;
import dorrarix.appstats.activities.EditAppListActivity;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.NumberFormats;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.network.ServerManager.OnAppFeedListener;
import dorrarix.appstats.helper.network.ServerManager.OnWatchAppsListener;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.App.OnRankHistoryListener;
import dorrarix.appstats.model.AppHistoryRanking;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.ui.CategoryRankingChartCardView;
import dorrarix.appstats.ui.RatingChartCardView;
import dorrarix.appstats.ui.RatingChartCardView.ChartType;
import dorrarix.ui.FontTextView;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;
import com.appstats.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Works on the inherited mApp, which may be null, and fills views looked up under the inherited
 * mView, so mView must exist before initControls or any render method runs.
 */
public class DashboardFragment extends DetailBaseFragment {
	
	/**
	 * Tag passed to L.e when parsing the update date fails in setAppDetails.
	 */
	private final static String mTag = "DashboardFragment";
	
	/**
	 * Created in init before setData, because showEvents posts its event rendering through this
	 * handler and would throw on a null handler.
	 */
	protected Handler mHandler; 
	
	protected RatingChartCardView mRatingChartCardView;
	protected CategoryRankingChartCardView mCategoryRankingChartCardView;
	
	protected TextView mTxtTodayRating;
	protected TextView mTodayVotes;
	
	protected TextView mOverallRating;
	protected TextView mOverallVotes;
	
	protected TableLayout mDailyAvgTable;
	protected TextView mDailyAvgDate1, mDailyAvgRating1, mDailyAvgVotes1;
	protected TextView mDailyAvgDate2, mDailyAvgRating2, mDailyAvgVotes2;
	protected TextView mDailyAvgDate3, mDailyAvgRating3, mDailyAvgVotes3;
	protected TextView mDailyAvgDate4, mDailyAvgRating4, mDailyAvgVotes4;
	protected TextView mDailyAvgDate5, mDailyAvgRating5, mDailyAvgVotes5;
	
	protected TableLayout mDifferenceTable;
	protected TextView mDifferenceRating1, mDifferenceValue1;
	protected TextView mDifferenceRating2, mDifferenceValue2;
	protected TextView mDifferenceRating3, mDifferenceValue3;
	protected TextView mDifferenceRating4, mDifferenceValue4;
	protected TextView mDifferenceRating5, mDifferenceValue5;
	
	protected MenuItem mWatchingMenu;
	
	/**
	 * Set by setRatings; setTodayRating, fillupDailyAvgTableRow and fillupDifferenceTableRow read
	 * them, and the fill methods return without drawing while mOverallrating is null.
	 */
	protected Rating mTodayrating, mOverallrating;
	
	/**
	 * One instance serves the max-watched lookup, the watch request and the app feed refresh.
	 */
	protected ServerManager mServerManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked and mWatchingMenu stays null,
		// which addWatchApp dereferences.
		setHasOptionsMenu(true);
	}
	@Override
	protected int getViewRes() {
		return R.layout.fragment_dashboard;
	}
	@Override
	public void setActionBar() {
		super.setActionBar();
		// Falls back to the generic dashboard title while no app is loaded.
		if(mApp !=null)
			setTitle(mApp.getAppName());
		else
			setTitle(getString(R.string.dashboard));
	}
	@Override
	protected void init() {
		super.init();
		// Created before updateMaxWatched, which takes it as an argument.
		mServerManager = new ServerManager();
		// The watched limit that addWatchApp checks is the backend's; it is asked for here, as
		// EditAppListActivity does, so it is known before the user picks Watch.
		EditAppListActivity.updateMaxWatched(getApp(), mServerManager);
		// Must run before setData, since every render method writes into the views found here.
		initControls();
		mHandler = new Handler();
		setData();
		
		// Refreshing is started only after the first render from the data already held in mApp.
		startRefreshing();
	}
	@Override
	public void appUpdated() {
		super.appUpdated();
		// Re-renders the whole dashboard from mApp after the base class reports an update.
		setData();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dashboard, menu);
		
		// Relies on the watch action being the first item in menu_dashboard; addWatchApp and its
		// failure callback change this item.
		mWatchingMenu = menu.getItem(0);
		List<App> mApps = AppStatsCacher.getWatching();
		// An app already in the cached watch list gets the watched title and a disabled item, so
		// it can't be added twice from here. Membership depends on App.equals.
		if(mApps!=null && mApps.contains(mApp)) {
			mWatchingMenu.setTitle(R.string.watched_apps);
			mWatchingMenu.setEnabled(false);
		}
			
		
		for(int i = 0; i < menu.size(); i++){
		    Drawable drawable = menu.getItem(i).getIcon();
		    if(drawable != null) {
		        // mutate gives this item its own drawable state, so the white filter does not tint
		        // other users of the same icon resource.
		        drawable.mutate();
		        drawable.setColorFilter(getResources().getColor(dorrarix.lib.R.color.white), PorterDuff.Mode.SRC_ATOP);
		    }
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports handled for the two dashboard actions and passes every other id to the base
		// class.
		boolean result = true;
			switch (item.getItemId()) {
		    case R.id.watchApp:
		    	addWatchApp();
		        break;
		    case R.id.viewInPlayStore:
		    	viewAppInPlayStore();
		        break;
		    
		    default:
		    	result = super.onOptionsItemSelected(item);
		    	break;
			}
		return result;
	}
	
	protected void addWatchApp() {
		List<App> mApps = AppStatsCacher.getWatching();
		
		// A null cached list falls to the else branch and shows the max-limit toast, the same as a
		// full list. With a max of 5, four watched apps allow one more and five do not.
		if(mApps != null && mApps.size() < AppStatsCacher.getMaxWatched() ) {
			if(!mApps.contains(mApp)) {
				// Optimistic update: the menu, the in-memory list and the saved list all change
				// before the server replies, and onFailure undoes them unless the code is 409. An
				// app already in the list is ignored silently.
				mWatchingMenu.setTitle(R.string.watched_apps);
		    	mWatchingMenu.setEnabled(false);
		    	mApps.add(mApp);
		    	AppStatsCacher.setAppList(getAppContext(), AppStatsCacher.getWatchingUid(), mApps);
		    	
		    	//register for watch this app 
		    	mServerManager.watchApp(getApp(), mApp.getPackageName(), new OnWatchAppsListener() {
					
					@Override
					public void onSuccess(App app) {
					}
					
					@Override
					public void onFailure(final int code, String message) {
						L.e("ERROR! Problem to add app in watching list : " + message);
						// The callback can arrive after the fragment is detached; touching the
						// menu or context then would fail, so it stops here.
						if(getCoreActivity()==null || !isAdded())
							return;
						getCoreActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A 409 means the backend already watches the app, so it stays
                                // shown as watched and stays in the list. On any other failure,
                                // the title goes back to the watch-app text, the item is enabled
                                // again, and the app is removed from the watch list, which is saved.
                                mWatchingMenu.setTitle(code == 409 ? R.string.watched_apps : R.string.view_watch_app);
                                mWatchingMenu.setEnabled(code != 409);
                                
                                if (code != 409) {
                                    // Re-reads the cached list instead of reusing the captured
                                    // one, so the removal acts on whatever list the cache holds
                                    // when the failure arrives.
                                    List<App> mApps = AppStatsCacher.getWatching();
                                    if (mApps.contains(mApp))
                                        mApps.remove(mApp);
                                    AppStatsCacher.setAppList(getAppContext(), AppStatsCacher.getWatchingUid(), mApps);
                                }
                            }
                        });
					}
				});
			}
			
		} else {
			Toast.makeText(getCoreActivity(), getString(R.string.max_limit), Toast.LENGTH_LONG).show();
		}
	}
	
	protected void viewAppInPlayStore() {
		if (mApp != null) {
			// Opens the store listing through the market scheme with the package name as the id;
			// with mApp null nothing happens.
			Uri uri = Uri.parse("market://details?id=" + mApp.getPackageName());
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(uri);
			startActivity(i);
		}

	}
	
	protected void initControls() {
		// Both charts are initialized here once; setData only feeds them data on each render.
		mRatingChartCardView = (RatingChartCardView) mView.findViewById(R.id.ratingChartCardView);
		mRatingChartCardView.initialize(ChartType.STAR_RATING);
		
		mCategoryRankingChartCardView = (CategoryRankingChartCardView) mView.findViewById(R.id.categoryRankingChartCardView);
		mCategoryRankingChartCardView.initialize();
		
		mTxtTodayRating = (TextView) mView.findViewById(R.id.todayRating);
		mTodayVotes = (TextView) mView.findViewById(R.id.todayVotes);
		mOverallRating = (TextView) mView.findViewById(R.id.overallRating);
		mOverallVotes = (TextView) mView.findViewById(R.id.overallVotes);
		
		mDailyAvgTable = (TableLayout) mView.findViewById(R.id.dailyAvgTable);
		
		// The daily-average card, the rating chart title and the two rank areas each open a detail
		// fragment built with the same mApp, mTab and mUniqueId, read when clicked, so a refreshed
		// mApp is passed on.
		mView.findViewById(R.id.dailyAvgLayout).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DailyRatingFragment dFragment = new DailyRatingFragment();
                dFragment.setArguments(mApp, mTab, mUniqueId);
                getCoreActivity().setFragment(dFragment);
            }
        });
		
		// The five rows of daily-average views are filled from index 0 to 4 by
		// setDailyRatingTable.
		mDailyAvgDate1 = (TextView) mView.findViewById(R.id.dailyAvgDate1);
		mDailyAvgRating1 = (TextView) mView.findViewById(R.id.dailyAvgRating1);
		mDailyAvgVotes1 = (TextView) mView.findViewById(R.id.dailyAvgVotes1);
		
		mDailyAvgDate2 = (TextView) mView.findViewById(R.id.dailyAvgDate2);
		mDailyAvgRating2 = (TextView) mView.findViewById(R.id.dailyAvgRating2);
		mDailyAvgVotes2 = (TextView) mView.findViewById(R.id.dailyAvgVotes2);
		
		mDailyAvgDate3 = (TextView) mView.findViewById(R.id.dailyAvgDate3);
		mDailyAvgRating3 = (TextView) mView.findViewById(R.id.dailyAvgRating3);
		mDailyAvgVotes3 = (TextView) mView.findViewById(R.id.dailyAvgVotes3);
		
		mDailyAvgDate4 = (TextView) mView.findViewById(R.id.dailyAvgDate4);
		mDailyAvgRating4 = (TextView) mView.findViewById(R.id.dailyAvgRating4);
		mDailyAvgVotes4 = (TextView) mView.findViewById(R.id.dailyAvgVotes4);
		
		mDailyAvgDate5 = (TextView) mView.findViewById(R.id.dailyAvgDate5);
		mDailyAvgRating5 = (TextView) mView.findViewById(R.id.dailyAvgRating5);
		mDailyAvgVotes5 = (TextView) mView.findViewById(R.id.dailyAvgVotes5);
		
		mDifferenceTable = (TableLayout) mView.findViewById(R.id.differenceTable);
		
		mView.findViewById(R.id.differenceLayout).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                RatingHistoryFragment rFragment = new RatingHistoryFragment();
                rFragment.setArguments(mApp, mTab, mUniqueId);
                getCoreActivity().setFragment(rFragment);
            }
        });
		
		// Each difference row has a rating cell and a value cell, filled by setDifferenceTable.
		mDifferenceRating1 = (TextView) mView.findViewById(R.id.differenceRating1);
		mDifferenceValue1 = (TextView) mView.findViewById(R.id.differenceValue1);
		
		mDifferenceRating2 = (TextView) mView.findViewById(R.id.differenceRating2);
		mDifferenceValue2 = (TextView) mView.findViewById(R.id.differenceValue2);
		
		mDifferenceRating3 = (TextView) mView.findViewById(R.id.differenceRating3);
		mDifferenceValue3 = (TextView) mView.findViewById(R.id.differenceValue3);
		
		mDifferenceRating4 = (TextView) mView.findViewById(R.id.differenceRating4);
		mDifferenceValue4 = (TextView) mView.findViewById(R.id.differenceValue4);
		
		mDifferenceRating5 = (TextView) mView.findViewById(R.id.differenceRating5);
		mDifferenceValue5 = (TextView) mView.findViewById(R.id.differenceValue5);	
		
		mView.findViewById(R.id.categoryRank).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryRankHistoryFragment rFragment = new CategoryRankHistoryFragment();
                rFragment.setArguments(mApp, mTab, mUniqueId);
                getCoreActivity().setFragment(rFragment);
            }
        });	
		
		mRatingChartCardView.setChartTitleClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                DailyRatingFragment rFragment = new DailyRatingFragment();
                rFragment.setArguments(mApp, mTab, mUniqueId);
                getCoreActivity().setFragment(rFragment);
            }
        });
		
		mView.findViewById(R.id.dailyRankLayout).setOnClickListener(dailyRankClickListener);
        
        mCategoryRankingChartCardView.setChartTitleClickListener(dailyRankClickListener);
        
        mCategoryRankingChartCardView.setChartTitleClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryRankHistoryFragment rFragment = new CategoryRankHistoryFragment();
                rFragment.setArguments(mApp, mTab, mUniqueId);
                getCoreActivity().setFragment(rFragment);
            }
        });	
	}
	
	/**
	 * Shared by the daily rank layout and the category chart title; it opens the rank history for
	 * the app current at click time.
	 */
	View.OnClickListener dailyRankClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            RankHistoryFragment rFragment = new RankHistoryFragment();
            rFragment.setArguments(mApp, mTab, mUniqueId);
            getCoreActivity().setFragment(rFragment);
        }
    };
	
	protected void setData() {
		// A null app can't be shown, so the user gets the unpublished-app toast and is sent back.
		if(mApp == null) {
			Toast.makeText(getAppContext(), getString(R.string.error_app_unpublished), Toast.LENGTH_LONG).show();
			getCoreActivity().onBackPressed();
		} else {
			// Renders in a fixed order: header, ratings, rankings, then events. Each step reads
			// mApp directly, so mApp must be set before this call.
			setAppDetails();
			setRatings();
			setRankings();
			showEvents();
			
			//set charts 
			mRatingChartCardView.setRatingData(mApp.getRatings());
			
			mCategoryRankingChartCardView.setChartTitle(getString(R.string.category_rank));
			mCategoryRankingChartCardView.setRankingData(mApp.getRankings(), mApp.getCategory());
		}
	}
	
	protected void setRatings() {
		List<Rating> listRatings = mApp.getRatings();
		// With no ratings, nothing in the rating area changes, including the tables left from an
		// earlier render.
		if (listRatings != null) {
			// Overall rating must be set first: setTodayRating and both table fill methods compare
			// against it and skip work while it is null.
			mOverallrating = Rating.getOverallRating(listRatings);
			
			EventCategory overallEvent = Rating.getOverallRatingEventCategory(listRatings);
			
			setOverallRating(overallEvent);
			
			mTodayrating = Rating.getTodayRating(listRatings);
			setTodayRating();

			// Asks for up to five daily averages, matching the five rows setDailyRatingTable can
			// fill.
			List<Rating> listDailyRatings = Rating.getDailyAverageRatingList(
					mApp.getRatings(), 5);
			setDailyRatingTable(listDailyRatings);

			List<Rating> listDifferenceRatings = Rating.getDifferenceRatingList(
					listRatings);
			setDifferenceTable(listDifferenceRatings);
		}
	}
	
	protected void setRankings() {
		List<Ranking> listRankings = mApp.getRankings();
		// Nothing to show without rankings; the daily rank table is not requested either.
		if (listRankings == null || listRankings.size() == 0)
			return;
		
		// One ordered latest ranking list drives the category rank rows, the overall rank and the
		// top-category card.
		List<Ranking> latestRankCategory = Ranking.getLatestOrderedRankings(listRankings);
		setLatestCategoryRankings(latestRankCategory);
		
		setLatestRank(latestRankCategory);
		setTopCategoryCard(latestRankCategory);
		
		final int noOfDays = 5; 
		//getting history for last 5 dates
        Ranking oldestRanking = Ranking.getOldestRanking(mApp.getRankings());
        if(oldestRanking != null ) {
            // Days between today and the oldest stored ranking are capped at noOfDays - 1, so at
            // most four days back are requested. An oldest ranking ten days old gives 4; two days
            // old gives 2.
            int diffInDays = DateFormats.calculateDiffInDays(DateFormats.getTodayTimeInMillis(), oldestRanking.getTimestamp());
            if(diffInDays >= noOfDays)
                diffInDays = noOfDays - 1;
            
            Calendar calOlder = Calendar.getInstance();
            calOlder.add(Calendar.DATE, diffInDays * -1);
            // Final copy so the anonymous listener can pass the same day count on to
            // createDailyRankTable.
            final int minDays = diffInDays;
            
            mApp.getRankHistoryList(diffInDays, true, new OnRankHistoryListener() {
                
                @Override
                public void onSuccess(final List<AppHistoryRanking> listAppHistoryRanking) {
                    // The history arrives on a callback; the table is built on the UI thread, and
                    // only while the fragment is still added.
                    if (getCoreActivity() == null)
                        return;
                    getCoreActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded())
                                createDailyRankTable(minDays, listAppHistoryRanking);
                        }
                    });
                }
                
                @Override
                public void onFailure(int code, String message) {
                    // A failed history request leaves the daily rank table as it was.
                    L.e("Couldn't retrive rank history : "+message);
                }
            });
            
        }	
	}
	
	protected void showEvents() {
		// Collects today's events from four sources: general events, rankings, prices and
		// versions.
		List<Event> todayEvents = Event.getTodayDistinctEvents(mApp.getEvents());
		final List<Ranking> todayRankingEvents = Ranking.getTodayDistinctEvents(mApp.getRankings());
		List<AppPrice> todayPriceEvents = AppPrice.getTodayLatestEvent(mApp.getAppPrices());
		List<AppVersion> todayVersionEvents = AppVersion
				.getTodayLatestEvent(mApp.getAppVersions());

		final List<Event> listEvents = todayEvents;
		final List<Ranking> listRankings = todayRankingEvents;
		final List<AppPrice> listAppPrices = todayPriceEvents;
		final List<AppVersion> listAppVersions = todayVersionEvents;

		// The event views are built on a later pass of the handler's message loop, not during this
		// setData call.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				setTodayEvent(listEvents, listRankings, listAppPrices,
						listAppVersions);
			}

		});
	}
	
	@Override
	protected void getAppFeed() {
		// On success the cache is updated on the callback's thread; the view work then runs on the
		// UI thread.
		mServerManager.getAppFeed(getApp(), mApp, new OnAppFeedListener() {
			@Override
			public void onSuccess(final App app) {
				// A null app or a detached fragment ends the call here and refreshing is not
				// stopped.
				if(app!=null && getCoreActivity()!=null) {
				    
				    AppStatsCacher.updateAppList(getCoreActivity(), mUniqueId, app);
                    getCoreActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRefreshing();
                            // mApp is replaced before setData, so every render method reads the
                            // fresh app.
                            mApp = app;
                            setData();
                        }
                    });
				}

			}
			
			@Override
			public void onFailure(final int code, String message) {
				L.e("Could not retrieve app details: " + message);
				// Refreshing is stopped only while the fragment still has an activity.
				if(getActivity()!=null)
					stopRefreshing();
			}
		});
	}
	protected void setAppDetails() {
		
		// setData already guards against null, so this branch only matters for callers that reach
		// here directly.
		if(mApp == null) {
			getCoreActivity().onBackPressed();
		}else {
			final NetworkImageView appIcon = (NetworkImageView) mView.findViewById(R.id.appIcon);
			// The icon is loaded through the application's shared image loader.
			appIcon.setImageUrl(mApp.getIconUrl(), getApp().getImageLoader());
			final TextView appName = (TextView) mView.findViewById(R.id.appName);
			appName.setText(mApp.getAppName());
			ViewTreeObserver vto = appName.getViewTreeObserver();
	        // If the last visible line of the name is ellipsized, the name is given up to three
	        // lines at 18sp. The listener removes itself once the name has been laid out.
	        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

	            @Override
	            public void onGlobalLayout() {
	                Layout l = appName.getLayout();
	                if (l != null) {
	                    appName.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                    int lines = l.getLineCount();
	                    // Only the last laid-out line is checked; an ellipsis count above zero
	                    // there means the name was cut off.
	                    if (lines > 0) if (l.getEllipsisCount(lines - 1) > 0) {
	                        appName.setMaxLines(3);
	                        appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	                    }
	                }
	            }
	        });
			((TextView) mView.findViewById(R.id.appVersion)).setText(mApp
					.getLocalVersionName(getAppContext()));

			// Editors' choice shows a badge to the left of the version text, with 5 pixels of
			// padding.
			if(mApp.isEditorsChoice()){
				Drawable editorsChoice = getResources().getDrawable(
						R.drawable.ic_editors_choice);
				((TextView) mView.findViewById(R.id.appVersion)) 
						.setCompoundDrawablesWithIntrinsicBounds(editorsChoice, null, null, null);
				((TextView) mView.findViewById(R.id.appVersion))
						.setCompoundDrawablePadding(5);
			}
			
			// The update date is shown only when the version text matches the free string,
			// ignoring case, and the update date is not blank.
			if (mApp.getVersion().toLowerCase().equals(getString(R.string.free))
					&& (mApp.getUpdatedDate() != null && mApp.getUpdatedDate()
							.trim().length() != 0)) {
				try {
					long updateTimestamp = DateFormats.getTimeinMillis(mApp
							.getUpdatedDate());

					Date date;
					// A result of 0 from getTimeinMillis is taken as a parse failure, and the raw
					// string goes to the Date(String) constructor instead. Any exception leaves
					// the last-update text unchanged.
					if (updateTimestamp != 0) {
						date = new Date(updateTimestamp);
					} else {
						date = new Date(mApp.getUpdatedDate());
					}
					((TextView) mView.findViewById(R.id.lastUpdate))
							.setText("(" + DateFormats.getDateAsMMDDYY(date) + ")");
				} catch (Exception e) {
					L.e(mTag, "Exception Occured - setAppDetails");
					e.printStackTrace();
				}
			}
			
			((TextView) mView.findViewById(R.id.developerName)).setText(mApp
					.getDeveloperName());
			
			// A top developer gets a badge to the right of the name, with 10 pixels of padding.
			if(mApp.isTopDeveloper()){
				Drawable topDeveloper = getResources().getDrawable(
						R.drawable.ic_top_developer);
				((TextView) mView.findViewById(R.id.developerName)) //top developer icon
						.setCompoundDrawablesWithIntrinsicBounds(null, null, topDeveloper, null);
				((TextView) mView.findViewById(R.id.developerName))
						.setCompoundDrawablePadding(10);
			}
			
			((TextView) mView.findViewById(R.id.installationRange))
					.setText((NumberFormats.abbrRange(mApp.getInstallation(), 0)));
			String priceText = "";
			// A price of exactly 0 shows the free string; any other price is formatted with the
			// pattern "0.00".
			if (mApp.getPrice() == 0)
				priceText = getString(R.string.free);
			else
				priceText = AppStatsUtil.parseDecimalFormat(mApp.getPrice(),
						"0.00");

			// The in-app purchase note is added after the price, including after the free string.
			if (mApp.getInAppPurchase()) {
				priceText += "  (" + getString(R.string.in_app_purchases) + ")";
			}

			((TextView) mView.findViewById(R.id.price)).setText(priceText);
			
		}		
	}
	
	protected void setTodayRating() {
		// Needs both ratings; without them the today cell keeps its previous text.
		if(mTodayrating != null && mOverallrating != null) {

			// Both values are rounded to the user's precision before comparing, so values that
			// print the same count as equal and leave the color unchanged.
			double daily = AppStatsUtil.parseFormatDouble(mTodayrating.getAverageRating(),
	                getPrefs().getCurrentPrecisionFormat());
			double overall = AppStatsUtil.parseFormatDouble(mOverallrating.getAverageRating(),
	                getPrefs().getCurrentPrecisionFormat());
			// A daily average of zero or less means no data for today, and the overall average is
			// shown instead, without a color change. The votes shown are still today's.
			if (daily > 0) {
			    mTxtTodayRating.setText(AppStatsUtil.parseDecimalFormat(daily, 
	                 getPrefs().getCurrentPrecisionFormat()));
			    if(daily > overall) {
			        mTxtTodayRating.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_positive));
                } else if(daily < overall) {
                    mTxtTodayRating.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_negative));
                }
			} else
			    mTxtTodayRating.setText(AppStatsUtil.parseDecimalFormat(overall,
	                    getPrefs().getCurrentPrecisionFormat()));

			mTodayVotes.setText("("
					+ Util.getSummaryNumber(mTodayrating.getAverageVotes())
					+ ")");
		}
	}
	
	protected void setOverallRating(EventCategory overallEvent) {
	    // The refresh time shown comes from the overall rating's timestamp.
	    if(mOverallrating != null) {
	        mOverallRating.setText(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(),
	                getPrefs().getCurrentPrecisionFormat()));
	        mOverallVotes.setText("("
	                + Util.getSummaryNumber(mOverallrating.getAverageVotes()) + ")");
	        
	        ((TextView) mView.findViewById(R.id.refreshTime)).setText(getString(dorrarix.lib.R.string.updated_icon)+" "
	                + DateFormats.getTimeAs12(mOverallrating.getTimestamp()));
	        
	        // GOOD_EVENT colors the overall value positive; any other non-null category colors it
	        // negative, and null leaves the color as it was.
	        if (overallEvent !=null ) {
	            if(overallEvent.equals(EventCategory.GOOD_EVENT))
	                mOverallRating.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_positive));
	            else
	                mOverallRating.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_negative));
	        } 
	    }
	}
	
	protected void setLatestCategoryRankings(List<Ranking> listRankings) {
		// An empty list leaves the previous rank rows in place; a non-empty one clears them first.
		if (listRankings.size() != 0) {

			TableLayout rankingTable = (TableLayout) mView
					.findViewById(R.id.rankingTable);
			rankingTable.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(getAppContext());

			for (Ranking ranking : listRankings) {
				// The row is inflated before the checks below, so skipped rankings still cost one
				// inflation each.
				View view = inflater.inflate(R.layout.table_row_ranking, null);
				
				// A rank of -1 marks a ranking with no position, and it gets no row.
				if(ranking.getRank()==-1)
					continue;
				EventCategory eventCategory = Ranking.getRankingEventCategory(
						mApp.getRankings(), ranking.getRankType());

				String category = getCategory(ranking);
				// Rankings whose category resolves to null are skipped too.
				if(category == null)
					continue;
				((TextView) view.findViewById(R.id.rank)).setText("#"
						+ ranking.getRank());
				((TextView) view.findViewById(R.id.rankType))
						.setText(category);
                
				rankingTable.addView(view);
				
				// The rank is colored by the change for its rank type across all of mApp's
				// rankings, not only the latest list.
				if (eventCategory != null) {
					if (EventCategory.GOOD_EVENT.equals(eventCategory)) {
						((TextView) view.findViewById(R.id.rank))
								.setTextColor(ContextCompat.getColor(getAppContext(),
												R.color.event_positive));
                    } else {
						((TextView) view.findViewById(R.id.rank))
								.setTextColor(ContextCompat.getColor(getAppContext(),
												R.color.event_negative));
					}
				}
			}
		}
	}
	
	protected void setLatestRank(List<Ranking> listRankings) {
		// Only OVERALL rankings update the top-apps cells; other rank types are passed over.
		for (Ranking ranking : listRankings) {
			EventCategory rankingEvent = Ranking.getRankingEventCategory(
					mApp.getRankings(), ranking.getRankType());
			switch (ranking.getRankType()) {
			case OVERALL:
				// A rank of -1 keeps the old number and color, but the topic text below is still
				// updated.
				if(ranking.getRank()!=-1) {
					((TextView) mView.findViewById(R.id.topAppsRank))
						.setText(String.valueOf(ranking.getRank()));

					if (rankingEvent != null) {
						if (rankingEvent.equals(EventCategory.GOOD_EVENT))
							((TextView) mView.findViewById(R.id.topAppsRank))
									.setTextColor(ContextCompat.getColor(getAppContext(),
											R.color.event_positive));
	                    else
							((TextView) mView.findViewById(R.id.topAppsRank))
									.setTextColor(ContextCompat.getColor(getAppContext(),
											R.color.event_negative));
					}
				}
				
				// An exception from getEventTopic is printed, and the topic text keeps its
				// previous value.
				try {
					TextView topApps = (TextView) mView.findViewById(R.id.topApps);
					String typeText = ranking.getEventTopic(getAppContext(), mApp);
					topApps.setText(typeText);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;

			default:
				break;
			}
		}
	}
	
	protected void setTodayEvent(List<Event> listEvents,
			List<Ranking> listRankings, List<AppPrice> listAppPrices,
			List<AppVersion> listAppVersions) {
		LinearLayout eventLayout = (LinearLayout) mView
				.findViewById(R.id.eventLayout);
		// Cleared first, because setData may run again after a refresh.
		eventLayout.removeAllViews();

		//create collection of views
		List<View> listTodayEventsView = new ArrayList<View>();

		// Each builder returns null when it has nothing to show, so each result is checked before
		// it is merged.
		List<View> listEventViews = getEventViews(listEvents);
		if (listEventViews != null)
			listTodayEventsView.addAll(listEventViews);

		List<View> listRankingEventViews = getRankingEventViews(listRankings);
		if (listRankingEventViews != null)
			listTodayEventsView.addAll(listRankingEventViews);

		List<View> listPriceEventViews = getPriceEventViews(listAppPrices);
		if (listPriceEventViews != null)
			listTodayEventsView.addAll(listPriceEventViews);

		List<View> listVersionEventViews = getVersionEventViews(listAppVersions);
		if (listVersionEventViews != null)
			listTodayEventsView.addAll(listVersionEventViews);

		List<View> sortedList = new ArrayList<View>(listTodayEventsView);

		// Each view's tag holds its source timestamp as a Long. Negating compareTo puts the newest
		// first: 200 sorts before 100.
		Comparator<View> comparator = new Comparator<View>() {

			@Override
			public int compare(View object1, View object2) {
				// A missing or non-Long tag throws inside the try, and the pair then compares as
				// equal.
				int i = 0;
				try {
					Long timestamp1 = (Long) object1.getTag();
					Long timestamp2 = (Long) object2.getTag();

					i = timestamp1.compareTo(timestamp2);
					i = i * -1;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return i;
			}
		};

		// Collections.sort keeps equal items in their merged order: events, rankings, prices,
		// versions.
		Collections.sort(sortedList, comparator);

		for (View view : sortedList) {
			eventLayout.addView(view);
		}

	}
	protected List<View> getEventViews(List<Event> listEvents) {
		// Returns null, not an empty list, when there are no events.
		List<View> list = null;

		if (listEvents != null && listEvents.size() > 0) {

			list = new ArrayList<View>();

			LayoutInflater eventInflater = LayoutInflater
					.from(getAppContext());
			for (Event event : listEvents) {
				View eventView = eventInflater.inflate(
						R.layout.dashboard_app_event, null);

				ImageView eventIcon = (ImageView) eventView
						.findViewById(R.id.eventIcon);
				TextView eventText = (TextView) eventView
						.findViewById(R.id.eventText);
				FontTextView eventValue = (FontTextView) eventView
						.findViewById(R.id.eventValue);
				FontTextView eventTopic = (FontTextView) eventView
						.findViewById(R.id.eventTopic);

				String icon = event.getEventIcon();

				// GOOD and BAD events get the positive or negative background; any other category
				// keeps the layout's background.
				if (event.getEventCategory().equals(EventCategory.GOOD_EVENT))
					eventView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
							R.color.event_positive));
				else if (event.getEventCategory().equals(EventCategory.BAD_EVENT))
					eventView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
							R.color.event_negative));

				// The event names its icon as a drawable resource name in this package.
				eventIcon.setImageResource(getResources().getIdentifier(icon,
						"drawable", getAppContext().getPackageName()));
				String strEventTypeText = event.getEventType().getTypeText(getAppContext());
				String strEventText = event.getEventText();
				// For rating changes the text must parse as a number, since parseDouble throws
				// otherwise. It is rounded to the user's precision, and a positive value gets a
				// "+", so 0.25 is shown as +0.25 at two decimals.
				if (event.getEventType().equals(EventType.RATING_CHANGED)) {
					double diff = Double.parseDouble(strEventText);
					strEventText = AppStatsUtil.parseDecimalFormat(diff,
					        getPrefs().getCurrentPrecisionFormat());
					if (diff > 0)
						strEventText = "+" + strEventText;
				}
				eventText.setText(strEventText);
				eventValue.setText("");
				eventTopic.setText(strEventTypeText);

				// Timestamp tag read by the comparator in setTodayEvent.
				eventView.setTag(event.getTimestamp());

				list.add(eventView);
			}
		}

		return list;
	}
	protected List<View> getRankingEventViews(List<Ranking> listRankings) {
		List<View> list = null;

		// At least two rankings are needed, because each event compares one ranking with the next.
		if (listRankings != null && listRankings.size() > 1) {
			LayoutInflater eventInflater = LayoutInflater
					.from(getAppContext());

			list = new ArrayList<View>();

			int size = listRankings.size();

			// Compares adjacent pairs: with 3 rankings the pairs are (0,1) and (1,2), so the last
			// entry is never the current one.
			for (int i = 0; i < size - 1; i++) {

				// A pair becomes an event only when getImportantEventCategory returns non-null for
				// it.
				EventCategory importantEventCategory = listRankings.get(i)
						.getImportantEventCategory(listRankings.get(i + 1));

				if (importantEventCategory != null) {
					Ranking currRanking = listRankings.get(i);
					Ranking oldRanking = listRankings.get(i + 1);

					EventCategory eventCategory = currRanking
							.getEventCategory(oldRanking);

					View rankingView = eventInflater.inflate(
							R.layout.dashboard_app_event, null);

					ImageView eventIcon = (ImageView) rankingView
							.findViewById(R.id.eventIcon);
					TextView eventText = (TextView) rankingView
							.findViewById(R.id.eventText);
					FontTextView eventValue = (FontTextView) rankingView
							.findViewById(R.id.eventValue);
					FontTextView eventTopic = (FontTextView) rankingView
							.findViewById(R.id.eventTopic);

					String icon = currRanking.getEventTypeIcon();

					// GOOD_EVENT gives a positive background; any other result, including null,
					// gives a negative one.
					if (EventCategory.GOOD_EVENT.equals(eventCategory))
						rankingView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
								R.color.event_positive));
					else
						rankingView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
								R.color.event_negative));

					eventIcon.setImageResource(getResources().getIdentifier(
							icon, "drawable", getAppContext().getPackageName()));
					eventText.setText(currRanking.getEventText(getAppContext(), oldRanking));
					eventValue.setText(currRanking.getEventValue(oldRanking));
					eventTopic.setText(currRanking.getEventTopic(getAppContext(),
							mApp));

					// Tagged with the newer ranking's timestamp, which is the one the event
					// belongs to.
					rankingView.setTag(currRanking.getTimestamp());

					list.add(rankingView);
				}
			}
		}

		return list;
	}
	protected List<View> getPriceEventViews(List<AppPrice> listAppPrices) {
		List<View> list = null;
		// As with rankings, two or more entries are needed. Unlike rankings, every adjacent pair
		// becomes an event view, with no filter.
		if (listAppPrices != null && listAppPrices.size() > 1) {
			LayoutInflater eventInflater = LayoutInflater
					.from(getAppContext());

			list = new ArrayList<View>();

			int size = listAppPrices.size();
			for (int i = 0; i < size - 1; i++) {

				AppPrice currAppPrice = listAppPrices.get(i);
				AppPrice oldAppPrice = listAppPrices.get(i + 1);

				EventCategory eventCategory = currAppPrice
						.getEventCategory(oldAppPrice);

				View appPriceView = eventInflater.inflate(
						R.layout.dashboard_app_event, null);

				ImageView eventIcon = (ImageView) appPriceView
						.findViewById(R.id.eventIcon);
				TextView eventText = (TextView) appPriceView
						.findViewById(R.id.eventText);
				FontTextView eventValue = (FontTextView) appPriceView
						.findViewById(R.id.eventValue);
				FontTextView eventTopic = (FontTextView) appPriceView
						.findViewById(R.id.eventTopic);

				String icon = currAppPrice.getEventTypeIcon();

				// Any category other than GOOD_EVENT, null included, gives a negative background.
				if (EventCategory.GOOD_EVENT.equals(eventCategory))
					appPriceView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
							R.color.event_positive));
				else
					appPriceView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
							R.color.event_negative));

				eventIcon.setImageResource(getResources().getIdentifier(icon,
						"drawable", getAppContext().getPackageName()));
				eventText.setText(currAppPrice.getEventText(getAppContext(), oldAppPrice));
				eventValue.setText(currAppPrice.getEventValue(oldAppPrice));
				eventTopic.setText(currAppPrice.getEventTopic(getAppContext()));

				appPriceView.setTag(currAppPrice.getTimestamp());

				list.add(appPriceView);
			}
		}

		return list;
	}
	protected List<View> getVersionEventViews(List<AppVersion> listAppVersions) {
		List<View> list = null;
		// Same pairing as prices: n versions give n - 1 event views, each tagged with the newer
		// version's timestamp.
		if (listAppVersions != null && listAppVersions.size() > 1) {

			LayoutInflater eventInflater = LayoutInflater
					.from(getAppContext());

			list = new ArrayList<View>();

			int size = listAppVersions.size();
			for (int i = 0; i < size - 1; i++) {

				AppVersion currAppVersion = listAppVersions.get(i);
				AppVersion oldAppVersion = listAppVersions.get(i + 1);

				EventCategory eventCategory = currAppVersion
						.getEventCategory(oldAppVersion);

				View appVersionView = eventInflater.inflate(
						R.layout.dashboard_app_event, null);

				ImageView eventIcon = (ImageView) appVersionView
						.findViewById(R.id.eventIcon);
				TextView eventText = (TextView) appVersionView
						.findViewById(R.id.eventText);
				FontTextView eventValue = (FontTextView) appVersionView
						.findViewById(R.id.eventValue);
				FontTextView eventTopic = (FontTextView) appVersionView
						.findViewById(R.id.eventTopic);

				String icon = currAppVersion.getEventTypeIcon();

				if (EventCategory.GOOD_EVENT.equals(eventCategory))
					appVersionView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
							R.color.event_positive));
				else
					appVersionView.setBackgroundColor(ContextCompat.getColor(getAppContext(),
							R.color.event_negative));

				eventIcon.setImageResource(getResources().getIdentifier(icon,
						"drawable", getAppContext().getPackageName()));
				eventText.setText(currAppVersion.getEventText(getAppContext(), oldAppVersion));
				eventValue.setText(currAppVersion.getEventValue(oldAppVersion));
				eventTopic.setText(currAppVersion.getEventTopic(getAppContext()));

				appVersionView.setTag(currAppVersion.getTimestamp());

				list.add(appVersionView);
			}
		}

		return list;
	}
	
	protected void setDailyRatingTable(List<Rating> listDailyAvgRating) {

		// The cases fall through on purpose. With size 3, rows 3, 2 and 1 are filled and shown,
		// and rows 4 and 5 are not touched. A size of 0 or above 5 fills nothing.
		int size = listDailyAvgRating.size();
		switch (size) {
		case 5:
			fillupDailyAvgTableRow(listDailyAvgRating.get(4), mDailyAvgDate5,
					mDailyAvgRating5, mDailyAvgVotes5);
			mView.findViewById(R.id.dailyAvgRow5).setVisibility(View.VISIBLE);
		case 4:
			fillupDailyAvgTableRow(listDailyAvgRating.get(3), mDailyAvgDate4,
					mDailyAvgRating4, mDailyAvgVotes4);
			mView.findViewById(R.id.dailyAvgRow4).setVisibility(View.VISIBLE);
		case 3:
			fillupDailyAvgTableRow(listDailyAvgRating.get(2), mDailyAvgDate3,
					mDailyAvgRating3, mDailyAvgVotes3);
			mView.findViewById(R.id.dailyAvgRow3).setVisibility(View.VISIBLE);
		case 2:
			fillupDailyAvgTableRow(listDailyAvgRating.get(1), mDailyAvgDate2,
					mDailyAvgRating2, mDailyAvgVotes2);
			mView.findViewById(R.id.dailyAvgRow2).setVisibility(View.VISIBLE);
		case 1:
			fillupDailyAvgTableRow(listDailyAvgRating.get(0), mDailyAvgDate1,
					mDailyAvgRating1, mDailyAvgVotes1);
			mView.findViewById(R.id.dailyAvgRow1).setVisibility(View.VISIBLE);
			break;
		}
	}
	
	protected void fillupDailyAvgTableRow(Rating rating, TextView dailyAvgDate,
			TextView dailyAvgRating, TextView dailyAvgVotes) {

		// A null rating or an unset overall rating leaves the row as it was.
		if(rating == null || mOverallrating == null)
			return;
		
		String strDate = DateFormats.getLocalDateAsString(
				rating.getTimestamp(), "MM/dd");

		dailyAvgDate.setText(strDate);
		
		// A daily average above 0 is colored against the overall average: equal or higher is
		// positive, lower is negative.
		double avgRating = rating.getAverageRating();
		if (avgRating > 0){
			dailyAvgRating.setText(AppStatsUtil.parseDecimalFormat(
	                avgRating, getPrefs().getCurrentPrecisionFormat()));
			if (avgRating >= mOverallrating.getAverageRating())
				dailyAvgRating.setTextColor(ContextCompat.getColor(getAppContext(),
						R.color.event_positive));
            else
				dailyAvgRating.setTextColor(ContextCompat.getColor(getAppContext(),
						R.color.event_negative));
		}else {
		    // With no average for that day the overall average is shown, and the row keeps its
		    // previous color.
		    dailyAvgRating.setText(AppStatsUtil.parseDecimalFormat(
		            mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
		}
		dailyAvgVotes.setText("("
				+ Util.getSummaryNumber(rating.getAverageVotes()) + ")");
	}
	
	protected void setDifferenceTable(List<Rating> listDifferenceRating) {
		// An empty or null list leaves the table untouched.
		if(listDifferenceRating==null || listDifferenceRating.size()==0)
			return;
		
		int size = listDifferenceRating.size();
		// Falls through like setDailyRatingTable: size n fills rows n down to 1, and sizes above 5
		// fill nothing.
		switch (size) {
		case 5:
			fillupDifferenceTableRow(listDifferenceRating.get(4),
					mDifferenceRating5, mDifferenceValue5);
		case 4:
			fillupDifferenceTableRow(listDifferenceRating.get(3),
					mDifferenceRating4, mDifferenceValue4);
		case 3:
			fillupDifferenceTableRow(listDifferenceRating.get(2),
					mDifferenceRating3, mDifferenceValue3);
		case 2:
			fillupDifferenceTableRow(listDifferenceRating.get(1),
					mDifferenceRating2, mDifferenceValue2);
		case 1:
			fillupDifferenceTableRow(listDifferenceRating.get(0),
					mDifferenceRating1, mDifferenceValue1);
			break;
		}
	}

	protected void fillupDifferenceTableRow(Rating rating, TextView differenceRating,
			TextView differenceValue) {

		if(rating == null || mOverallrating == null)
			return;
		
		// The precision format is used both as a number pattern and, through parseDouble, as the
		// threshold below, so it must parse as a double.
		String precisionFormat = getPrefs().getCurrentPrecisionFormat();
		
		differenceRating.setText(AppStatsUtil.parseDecimalFormat(rating.getAverageRating(),
                precisionFormat));
		
		String strDifferenceValue = null;

		double overallAvgRating = 0.0;
        double appAvgRating = 0.0;
        
		// Both averages are rounded to the precision and read back, so the difference matches the
		// digits shown. A parse failure leaves that side at 0.0.
		try {
		    overallAvgRating = Double.parseDouble(AppStatsUtil.parseDecimalFormat(mOverallrating
                    .getAverageRating(), precisionFormat));
		}catch (NumberFormatException e) {
            L.e("Could not parse overall rating: " + e.getMessage());
            e.printStackTrace();
        }
		
        try {
            appAvgRating = Double.parseDouble(AppStatsUtil.parseDecimalFormat(rating.getAverageRating(), precisionFormat));
        }catch (NumberFormatException e) {
            L.e("Could not parse daily rating: " + e.getMessage());
            e.printStackTrace();
        }
		
		// Positive means the overall average is above this row's rating. Overall 4.3 and row 4.1
		// give +0.2.
		double difference = overallAvgRating - appAvgRating;
		
		L.d("Difference :%s precisionFormat:%s", "" + difference, "" + Double.parseDouble(precisionFormat));

		// Above the threshold gets a "+" and positive colors; below gets negative colors, with the
		// minus coming from the formatting.
		if (difference > Double.parseDouble(precisionFormat)) {
		    strDifferenceValue = "+" + AppStatsUtil.parseDecimalFormat(difference, precisionFormat);
			differenceValue.setTextColor(ContextCompat.getColor(getAppContext(),
					R.color.event_positive));
			differenceRating.setTextColor(ContextCompat.getColor(getAppContext(),
					R.color.event_positive));
			differenceRating.setTypeface(null, Typeface.BOLD);
		} else if (difference < Double.parseDouble(precisionFormat)) {
			strDifferenceValue = AppStatsUtil.parseDecimalFormat(difference, precisionFormat);
			
			differenceValue.setTextColor(ContextCompat.getColor(getAppContext(),
					R.color.event_negative));
			differenceRating.setTextColor(ContextCompat.getColor(getAppContext(),
					R.color.event_negative));
			differenceRating.setTypeface(null, Typeface.BOLD);
		}else {
		    // Only a difference exactly equal to the threshold lands here. The typeface goes back
		    // to normal, but earlier colors are kept.
		    strDifferenceValue = AppStatsUtil.parseDecimalFormat(difference, precisionFormat);
            differenceRating.setTypeface(null, Typeface.NORMAL);
		}

		differenceValue.setText(strDifferenceValue);
	}
	protected void createDailyRankTable(int noOfDays,
			List<AppHistoryRanking> listAppHistoryRanking) {
		// Also returns when the fragment has no activity, since the method inflates views with a
		// context.
		if (listAppHistoryRanking == null
				|| listAppHistoryRanking.size() == 0 || getActivity() == null)
			return;

		TableLayout dailyRankTable = (TableLayout) mView
				.findViewById(R.id.dailyRankTable);
		// Cleared and given a fresh header, so a second call replaces the previous table rather
		// than adding to it.
		dailyRankTable.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getAppContext());

		View headerRow = inflater.inflate(R.layout.table_header_daily_rank,
				null);
		dailyRankTable.addView(headerRow);

		// Cutoff noOfDays before now; the latest overall and grossing rankings for that cutoff
		// seed the ranks used by rows with too little history.
		Calendar calOlder = Calendar.getInstance();
		calOlder.add(Calendar.DATE, noOfDays * -1);

		Ranking appsRank = Ranking.getLatestRankings(mApp.getRankings(),
				RankType.OVERALL, calOlder.getTimeInMillis());
		Ranking grossRank = Ranking.getLatestRankings(mApp.getRankings(),
				RankType.GROSSING, calOlder.getTimeInMillis());

		// Each history entry becomes one row with its date as MM/dd and its overall and grossing
		// ranks.
		for (AppHistoryRanking rankHistory : listAppHistoryRanking) {

			View dataRow = inflater.inflate(R.layout.table_row_daily_rank, null);

			long currTimestamp = rankHistory.getTimestamp();

			((TextView) dataRow.findViewById(R.id.dailyRankDate))
					.setText(DateFormats.getLocalDateAsString(currTimestamp,
							"MM/dd"));

			List<Ranking> dateRanking = rankHistory.getAppsList();
			EventCategory appsEventCategory = null;

			// With two or more rankings that day, the first is the day's rank and is compared with
			// the second for color. Otherwise the rank from the previous row, or the seed, carries
			// over uncolored.
			if (dateRanking.size() > 1) {
				appsRank = dateRanking.get(0);
				appsEventCategory = appsRank.getEventCategory(dateRanking
						.get(1));
			}

			// A missing rank or a rank of -1 shows "480+". Only the color differs between the
			// three branches.
			if (appsEventCategory != null) {
				if (appsEventCategory == EventCategory.GOOD_EVENT) {
					((TextView) dataRow.findViewById(R.id.dailyRankApps))
							.setText((appsRank != null && appsRank
									.getRank() != -1) ? appsRank
									.getRank() + "" : "480+");
					((TextView) dataRow.findViewById(R.id.dailyRankApps))
							.setTextColor(ContextCompat.getColor(
									getAppContext(),
									R.color.event_positive));
				} else {
					((TextView) dataRow.findViewById(R.id.dailyRankApps))
							.setText((appsRank != null && appsRank
									.getRank() != -1) ? appsRank
									.getRank() + "" : "480+");
					((TextView) dataRow.findViewById(R.id.dailyRankApps))
							.setTextColor(ContextCompat.getColor(
									getAppContext(),
									R.color.event_negative));
				}
			} else {
				((TextView) dataRow.findViewById(R.id.dailyRankApps))
						.setText((appsRank != null && appsRank
								.getRank() != -1) ? appsRank.getRank() + "" : "480+");
			}

			List<Ranking> grossRanking = rankHistory.getGrossList();
			EventCategory grossEventCategory = null;

			// Grossing ranks follow the same carry-over and coloring rule as the overall ranks
			// above.
			if (grossRanking.size() > 1) {
				grossRank = grossRanking.get(0);
				grossEventCategory = grossRank
						.getEventCategory(grossRanking.get(1));
			}

			if (grossEventCategory != null) {
				if (grossEventCategory == EventCategory.GOOD_EVENT) {
					((TextView) dataRow.findViewById(R.id.dailyRankGross))
							.setText((grossRank != null && grossRank
									.getRank() != -1) ? grossRank
									.getRank() + "" : "480+");
					((TextView) dataRow.findViewById(R.id.dailyRankGross))
							.setTextColor(ContextCompat.getColor(
									getAppContext(),
									R.color.event_positive));
				} else {
					((TextView) dataRow.findViewById(R.id.dailyRankGross))
							.setText((grossRank != null && grossRank
									.getRank() != -1) ? grossRank
									.getRank() + "" : "480+");
					((TextView) dataRow.findViewById(R.id.dailyRankGross))
							.setTextColor(ContextCompat.getColor(
									getAppContext(),
									R.color.event_negative));
				}
			} else {
				((TextView) dataRow.findViewById(R.id.dailyRankGross))
						.setText((grossRank != null && grossRank
								.getRank() != -1) ? grossRank.getRank() + "" : "480+");
			}

			// Inserting at index 1 puts each row just under the header, so the rows show in
			// reverse list order: entries A, B, C appear as C, B, A.
			dailyRankTable.addView(dataRow, 1);
		}
	}
	@Override
	public FragmentType getType() {
		// Reported to the fragment stack as a parent screen.
		return FragmentType.PARENT;
	}
	
}
