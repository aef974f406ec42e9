/*
 * Base for a tabbed home screen: subclasses supply the tab list and a fragment for each tab index.
 * init runs each time the fragment becomes visible; it builds a ViewPager and its adapter, links
 * the TabLayout to the pager, replaces the page listener, restores the last selected page and
 * sends floating-button clicks to the selected page. The adapter records each fragment it creates
 * by index, and getSelectedAppFragment finds the AppsFragment whose tab matches the tab selected
 * in the TabLayout. getChartAppType maps a tab to the chart type string a page should load.
 */
package dorrarix.appstats.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import dorrarix.appstats.FragmentStackHelper;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TabsFragment extends CoreFragment {

	protected TabLayout mTabs;
	private ViewPager mPager;
	private AppListPagerAdapter mAdapter;
	private ViewPager.OnPageChangeListener mPageChangeListener;
	/**
	 * Last page the user selected; kept in the field across repeated init calls so the pager can
	 * return to it.
	 */
	protected int mSelectedPage;

	public TabsFragment() {
		super();
		mSelectedPage = 0;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without a parent; the pager and tabs are looked up later in init, not here.
		mView = inflater.inflate(R.layout.fragment_tabs, null);


		L.d();
		return mView;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.d();
	}

	@Override
	public void onVisible() {
		super.onVisible();

		// Everything is rebuilt on each visibility, so init must tolerate repeat calls.
		init();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		// Cleared first so items from another screen do not remain next to this screen's menu.
		menu.clear();
		inflater.inflate(R.menu.menu_app_list, menu);
	}

	/**
	 * Ordered list of tabs; a tab's position is also its page index in the pager and in the
	 * adapter's fragment list.
	 */
	public abstract List<AppStatsTab> getTabs();

	/**
	 * Creates the page for a tab index; the adapter calls it each time it needs that page.
	 */
	public abstract CoreFragment getFragment(int index);

	protected ImageView mImageRefresh;
	protected MenuItem mRefreshItem;

	public void init() {

		LayoutInflater inflater = (LayoutInflater) getCoreActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated refresh view kept for subclasses; the shown code does not attach it.
		mImageRefresh = (ImageView) inflater.inflate(R.layout.refresh_action_view, null);

		mTabs = (TabLayout) mView.findViewById(R.id.material_tabs);
		mPager = (ViewPager) mView.findViewById(R.id.pager);
		mAdapter = new AppListPagerAdapter(getChildFragmentManager());

		L.d("StackHelper tabs:%s" , "" + getTabs().size());

		mPager.setAdapter(mAdapter);

		// Converts 4 dp to pixels for the gap between pages; at a density of 2.0 this gives 8 px.
		final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		mPager.setPageMargin(pageMargin);
		mTabs.setupWithViewPager(mPager);

		// The previous listener is removed because init runs on every visibility, and the pager
		// would otherwise collect duplicates.
		if (mPageChangeListener != null) {
			mPager.removeOnPageChangeListener(mPageChangeListener);
		}
		mPageChangeListener = new ViewPager.OnPageChangeListener() {

			public void onPageScrollStateChanged(final int state) {
				L.d("state :%s" , state);
			}

			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			}

			// Records the page, then re-initializes the floating button of the now-visible page
			// and updates whether it is shown.
			public void onPageSelected(final int page) {
				mSelectedPage = page;

				AppsFragment appFragment = getSelectedAppFragment();

				if (appFragment != null) {
					appFragment.initFAB();
					appFragment.updateFABVisibility();
				}
			}
		};
		mPager.addOnPageChangeListener(mPageChangeListener);

		// Page 0 is the pager's default, so only a later page needs restoring.
		if (mSelectedPage > 0) {
			mPager.setCurrentItem(mSelectedPage);
		}

		View fab = getFAB(mView);
		// The click handler is set only when getFAB finds a button in the view.
		if (fab != null) {
			fab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					AppsFragment appFragment = getSelectedAppFragment();

					if (appFragment != null) {
						appFragment.floatingButtonClicked();
					}
				}
			});
		}
	}

	public AppStatsTab getSelectedTab() {
		// The TabLayout's selected position is used as an index into a freshly built tab list.
		return getTabs().get(mTabs.getSelectedTabPosition());
	}

	public AppsFragment getSelectedAppFragment() {
		// Returns null when no recorded fragment is an AppsFragment for the selected tab.
		return mAdapter.getAppFragment(getSelectedTab());

	}

	/**
	 * Pager adapter whose page count is the tab count. It keeps a list of fragments by index so
	 * callers can find a tab's page after the pager has created it.
	 */
	public class AppListPagerAdapter extends FragmentStatePagerAdapter {
		private List<CoreFragment> mmFragments;

		public AppListPagerAdapter(final FragmentManager fm) {
			super(fm);
			// One null slot per tab at construction; each slot is filled when getItem creates that
			// page.
			mmFragments = new ArrayList<CoreFragment>();
			for (int i = 0; i < getCount(); i++) {
				mmFragments.add(null);
			}
		}

		public List<CoreFragment> getFragments() {
			return mmFragments;
		}

		/**
		 * Linear search of the recorded fragments for an AppsFragment whose tab equals the given
		 * one; empty slots and other fragment types are skipped.
		 */
		public AppsFragment getAppFragment(AppStatsTab tab) {
			L.d("Refresh - size: %s" , mmFragments.size());

			AppsFragment appFragment = null;

			for (CoreFragment fragment : mmFragments) {
				if (fragment instanceof AppsFragment) {
					AppStatsTab fragmentTab = ((AppsFragment)fragment).getTab();
					L.d("Refresh - tab: %s", fragmentTab);
					if (tab.equals(fragmentTab)) {
						appFragment = (AppsFragment)fragment;
						break;
					}
				}
			}
			return appFragment;
		}

		@Override
		public CharSequence getPageTitle(final int position) {

			// Page titles come from getTabTitle, so each page shows the same name as its tab.
			return getTabTitle(getTabs().get(position));

		}

		@Override
		public int getCount() {
			return getTabs().size();
		}

		/**
		 * Always asks the subclass for a new fragment and overwrites the slot, so the list holds
		 * the last fragment created for each index.
		 */
		@Override
		public Fragment getItem(final int index) {
			CoreFragment oldFragment = mmFragments.get(index);
			CoreFragment newFragment = getFragment(index);
			mmFragments.set(index, newFragment);
			return newFragment;
		}

		public CoreFragment getCoreItem(int index) {
			// Indices past the end of the list have no fragment
			if (index < mmFragments.size()) {
				return mmFragments.get(index);
			}

			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager treat every page as changed when the data
			// set changes, so pages are recreated rather than kept.
			return POSITION_NONE;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the options menu so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Builds a resource name from the tab's text, lowercased with spaces turned into underscores;
	 * for example, "Top Free" becomes "top_free". If a string resource with that name exists, its
	 * text is returned in upper case; otherwise the tab's raw text is returned.
	 */
	public String getTabTitle(final AppStatsTab tab) {
		int stringId = Util.getStringResource(getCoreActivity(), tab.toString().toLowerCase()
				.replace(" ", "_"));
		if (stringId != 0) {
			return getString(stringId).toUpperCase();
		}
		return tab.toString();
	}

	public String getChartAppType(final AppStatsTab tab) {

		// WATCHING maps to the cached watching id, each listed chart tab to its matching
		// ChartAppType string, and any other tab to null.
		return tab.equals(AppStatsTab.WATCHING) ?
					AppStatsCacher.getWatchingUid()
						: tab.equals(AppStatsTab.PAID) ?
							ServerManager.ChartAppType.TOP_PAID.getType()
								: tab.equals(AppStatsTab.FREE) ?
									ServerManager.ChartAppType.TOP_FREE.getType()
										: tab.equals(AppStatsTab.GROSSING) ?
											ServerManager.ChartAppType.TOP_GROSSING.getType()
												: tab.equals(AppStatsTab.NEW_PAID) ?
													ServerManager.ChartAppType.TOP_NEW_PAID.getType()
														: tab.equals(AppStatsTab.NEW_FREE) ?
															ServerManager.ChartAppType.TOP_NEW_FREE.getType()
																: tab.equals(AppStatsTab.TOP_PAID_CATEGORY) ?
																	ServerManager.ChartAppType.TOP_PAID_CATEGORY.getType()
																		: tab.equals(AppStatsTab.TOP_FREE_CATEGORY) ? ServerManager.ChartAppType.TOP_FREE_CATEGORY.getType() : null;
	}

	@Override
	public boolean isSingleLevel() {
		// Reports this screen as not single-level.
		return false;
	}

	@Override
	public FragmentStackHelper.FragmentType getType() {
		// Reports this fragment to the stack helper as the HOME type.
		return FragmentStackHelper.FragmentType.HOME;
	}

 }
