/*
 * Base for screens that show details of one app. onCreateView wraps the layout from getViewRes in
 * a FrameLayout that stays in place, so onConfigurationChanged can swap in a freshly inflated copy
 * and set it up again. Pulling to refresh calls the subclass's getAppFeed, and stopRefreshing ends
 * the spinner from any thread. When a collapsing toolbar exists, setTitle shows the title only
 * once the app bar is collapsed by at least 70 percent. setTopCategoryCard fills a rank and
 * category card from the first ranking, colored by the ranking's event category.
 */
package dorrarix.appstats.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Ranking;

import com.appstats.android.R;

import java.util.List;

public abstract class DetailBaseFragment extends CoreFragment {
    protected App mApp;
    protected AppStatsTab mTab;
    protected String mUniqueId;
    /**
     * Outer container handed to the framework; it stays the same while the inner mView is replaced
     * on configuration change.
     */
    protected FrameLayout mFragmentLayout;
    protected SwipeRefreshLayout mSwipeContainer;
    /**
     * Kept so setTitle can detach the previous listener before attaching a new one; otherwise each
     * call would add another listener to the app bar.
     */
    private AppBarLayout.OnOffsetChangedListener mOffsetChangedListener;

    @Override
    public String getUniqueId() {
        // Base id followed by the app name and the tab text, each only when set. For example, with
        // an app but no tab, only the app name is appended.
        String uniqueId = super.getUniqueId();
        if (mApp != null) {
            uniqueId += mApp.getAppName();
        }
        if (mTab != null) {
            uniqueId += mTab.toString();
        }
        return uniqueId;
    }

    /**
     * Must run before the fragment needs its data: startRefreshing does nothing while mApp is
     * null, and getCategory reads mApp directly.
     */
    public void setArguments(App app, AppStatsTab tab, String uniqueId) {
        mApp = app;
        mTab = tab;
        mUniqueId = uniqueId;
    }

    /**
     * Called on each pull to refresh when both the swipe container and mApp exist.
     */
    protected abstract void getAppFeed();

    /**
     * Layout resource inflated both in onCreateView and again on every configuration change.
     */
    protected abstract int getViewRes();

    /**
     * Empty hook; subclasses may override it to react to a changed app.
     */
    public void appUpdated() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has set mView, so the view lookups in init find the inflated
        // layout.
        init();
    }

    protected void init() {
        // setTitle chooses between the collapsing behavior and the base title depending on whether
        // this lookup found a view.
        mCollapsingToolbar = (CollapsingToolbarLayout) mView.findViewById(R.id.collapsing_toolbar);
        initRefreshContainer();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mFragmentLayout = new FrameLayout(layoutInflater.getContext());
        // Inflated without a parent, then placed inside the FrameLayout so the wrapper can later
        // swap it.
        mView = layoutInflater.inflate(getViewRes(), null);
        mFragmentLayout.addView(mView);
        return mFragmentLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old inner view is dropped and the layout is inflated again so resources for the new
        // configuration apply. Toolbar, init and action bar are then set up again in that order,
        // since they look up views in the new mView.
        mFragmentLayout.removeAllViews();
        mView = LayoutInflater.from(getCoreActivity()).inflate(getViewRes(), null, false);
        mFragmentLayout.addView(mView);
        initToolbar();
        init();
        setActionBar();
    }

    protected void initRefreshContainer() {
        if (mView != null) {
            // The layout must contain a view with this id, because the listener is set without a
            // null check.
            mSwipeContainer = (SwipeRefreshLayout) mView.findViewById(R.id.swipeContainer);
            mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startRefreshing();
                }
            });
        }
    }

    protected void startRefreshing() {
        if (mSwipeContainer != null && mApp != null) {
            getAppFeed();
        }
    }

    protected void stopRefreshing() {
        // Posted to the UI thread so a subclass may call this from a network callback; the
        // isRefreshing check skips a needless state change.
        getCoreActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSwipeContainer != null && mSwipeContainer.isRefreshing()) {
                    mSwipeContainer.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void setTitle(final String title) {
        if (mCollapsingToolbar != null) {
            mCollapsingToolbar.setTitleEnabled(false);
            // A single space keeps the toolbar blank until the bar is mostly collapsed.
            mToolbar.setTitle(" ");
            mAppBar.removeOnOffsetChangedListener(mOffsetChangedListener);
            mOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
                // Scroll range is read once on the first callback; -1 marks it as not yet read.
                int scrollRange = -1;
                boolean isShow = false;

                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    if (scrollRange == -1) {
                        scrollRange = appBarLayout.getTotalScrollRange();
                    }
                    int tempScrollRange = scrollRange;
                    View eventLayout = mView.findViewById(R.id.eventLayout);
                    if(eventLayout!=null) {
                        // The event layout's height is added so the threshold counts that area
                        // too.
                        tempScrollRange+=eventLayout.getHeight();
                    }
                    // The division is integer math before widening to double. For example, an
                    // offset of -350 with a range of 400 plus an event layout of 100 gives 35000 /
                    // 500 = 70, which shows the title.
                    double percentage = (Math.abs(verticalOffset) * 100 / tempScrollRange);
                    if (percentage >= 70 && !title.equals(mToolbar.getTitle())) {
                        mToolbar.setTitle(title);
                        isShow = true;
                    } else if (isShow && percentage < 70) {
                        mToolbar.setTitle(" ");
                        isShow = false;
                    }
                }
            };
            mAppBar.addOnOffsetChangedListener(mOffsetChangedListener);

        } else {
            super.setTitle(title);
        }
    }

    /**
     * Maps the rank type to display text: the app's own category, the ranking's event topic for
     * chart types, or the type's label for grossing and new. Any other type yields null, which
     * makes setTopCategoryCard leave the card alone.
     */
    protected String getCategory(Ranking rank) {
        String category = null;
        switch (rank.getRankType()) {
            case CATEGORY:
                category = mApp.getCategory();
                break;
            case APP_WIDGETS_FREE:
            case APP_WIDGETS_PAID:
            case APP_WALLPAPER_FREE:
            case APP_WALLPAPER_PAID:
            case GAME_FREE:
            case GAME_PAID:
            case APPLICATION_FREE:
            case APPLICATION_PAID:
            case OVERALL:
                category = rank.getEventTopic(getAppContext(), mApp);
                break;
            case GROSSING:
            case NEW:
                category = rank.getRankType().getTypeText(getAppContext());
                break;
        }
        return category;
    }

    protected void setTopCategoryCard(List<Ranking> rankingList) {
        if (rankingList.size() < 1 || mView == null) {
            return;
        }
        // Only the first ranking feeds the card; a rank of -1 leaves the card untouched.
        Ranking rank = rankingList.get(0);
        if (rank.getRank() != -1) {
            EventCategory event = null;
            // The event category for the same rank type in the app's rankings picks the rank
            // color. When it is null, the existing color stays.
            event = Ranking.getRankingEventCategory(mApp.getRankings(), rank.getRankType());
            String topCategory = getCategory(rank);
            View rankView = mView.findViewById(R.id.topCategoryRank);
            View categoryView = mView.findViewById(R.id.topCategory);
            if (topCategory != null && rankView != null && categoryView != null && rank.getRank() != -1) {
                TextView categoryText = (TextView) categoryView;
                TextView rankText = (TextView) rankView;
                rankText.setText(String.valueOf(rank.getRank()));
                categoryText.setText(String.valueOf(getCategory(rank)));
                if (event != null) {
                    if (event.equals(EventCategory.GOOD_EVENT)) {
                        rankText.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_positive));
                    } else {
                        rankText.setTextColor(ContextCompat.getColor(getAppContext(), R.color.event_negative));
                    }
                }
            }
        }
    }
}
