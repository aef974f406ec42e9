/*
 * Lets the user add an app to track, either by typing a package name, which is sent straight to
 * the server, or by typing free text, which runs a Play Store search and lists the results. Text
 * that looks like a package name (it has a dot and no whitespace) goes to ServerManager.watchApp.
 * On success the returned App is saved through RealmHelper, and its ID goes back to the caller as
 * the NEW_ADDED_APP_ID extra. Other text starts a SearchAppAsyncTask, which fetches and parses one
 * search page in the background and appends the results to mListSearchApps, the list the adapter
 * shows. Tapping a result returns its package name as PACKAGE_NAME, unless ServerManager reports
 * that the app is already watched. Starting a new search or stopping the screen cancels the search
 * task that is running.
 */
package dorrarix.appstats.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.HtmlHelper;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.helper.network.HttpFetcher;
import dorrarix.appstats.helper.network.NetworkHelper;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.helper.util.CompatibilityUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.FeaturedApp;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.appstats.android.R;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AddNewAppDialogActivity extends AppCompatActivity {

	private static final String mTag = "AddNewAppDialogActivity";
	protected TextInputEditText mTxtAppName;
	protected Button mBtnFind;
	protected List<FeaturedApp> mListSearchApps;
	private SearchAppListAdapter mAdapter;
	protected SearchAppAsyncTask searchAppAsyncTask;
	protected ProgressBar mProgressBar;
	private RecyclerView mRecyclerView;
	/**
	 * Page index of the next search request: reset to 0 for each new search, advanced after each
	 * non-empty page, and multiplied by APPS_PER_PAGE to get the start offset in the search URL.
	 */
	protected int mNextLoadPageNo;
	/**
	 * Trimmed query from the last validateAndSearch call; the search launch and the failure
	 * logging read it later.
	 */
	protected String mSearchAppName;

	protected ServerManager mServerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must run before setContentView, because Android rejects window feature
		// requests once content has been set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_add_app);

		mTxtAppName = (TextInputEditText) findViewById(R.id.txtAppName);
		mTxtAppName.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one Enter press starts one search instead of two
				// (down and up); returning false lets the key event continue to its default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					validateAndSearch();
				}

				return false;
			}
		});

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		mBtnFind = (Button) findViewById(R.id.btnFind);
		mRecyclerView = (RecyclerView) findViewById(R.id.searchAppList);
		mRecyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
		mRecyclerView.setLayoutManager(mLayoutManager);

		mListSearchApps = new ArrayList<FeaturedApp>();

		mAdapter = new SearchAppListAdapter(mListSearchApps);
		// OnItemClickListener is a non-static inner class of the adapter, so it has to be created
		// through an adapter instance with mAdapter.new.
		mAdapter.setOnItemClickListener(mAdapter.new OnItemClickListener() {
			@Override
			public void onItemClick(int position, FeaturedApp searchApp) {
				if (searchApp != null) {
					L.d(mTag, "App Name : " + searchApp.getAppName());
					L.d(mTag, "Package Name : " + searchApp.getPackageName());

					// A package the server already watches gets a toast, and the dialog stays open
					// instead of returning a duplicate.
					if (mServerManager.isAppWatched(searchApp.getPackageName())) {
						Toast.makeText(AddNewAppDialogActivity.this,
								AddNewAppDialogActivity.this.getString(R.string.error_app_exists), Toast.LENGTH_LONG)
								.show();
					}
					else {
						Intent intent = new Intent();
						intent.putExtra("PACKAGE_NAME", searchApp.getPackageName());
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
			}
		});
		mRecyclerView.setAdapter(mAdapter);

		mBtnFind.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndSearch();
			}
		});

		mServerManager = new ServerManager();

		// On phones, showing the keyboard is posted with a 200 ms delay so it runs after onCreate
		// has returned; tablets skip it.
		if (!CompatibilityUtil.isTablet(this)) {
			mTxtAppName.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppStatsUtil.showVirturalKeyboard(AddNewAppDialogActivity.this);
				}
			}, 200);
		}
	}

	/**
	 * Takes one of three branches on the trimmed text: "" shows a toast and the keyboard;
	 * "com.foo.bar" is watched directly; "my app" or "foobar" (no dot) starts a Play Store search.
	 */
	protected void validateAndSearch() {
		mSearchAppName = mTxtAppName.getText().toString().trim();
		if (mSearchAppName.length() == 0) {
			Toast.makeText(AddNewAppDialogActivity.this, getString(R.string.message_app_name_blank),
					Toast.LENGTH_LONG).show();
			Util.showVirtualKeyboard(this, mTxtAppName);
		} else if (isValidPackageName(mSearchAppName)) {
			// Clears any earlier search results so the list is empty while the direct watch
			// request runs.
			mListSearchApps.clear();
			mAdapter.setAppList(mListSearchApps);
			Util.hideVirtualKeyboard(this, mTxtAppName);
			mProgressBar.setVisibility(ProgressBar.VISIBLE);

			// Both callbacks switch to the UI thread with runOnUiThread before they touch the
			// progress bar, toasts or the activity result.
			mServerManager.watchApp((AppStatsAppImpl) this.getApplication(), mSearchAppName, new ServerManager.OnWatchAppsListener() {
								@Override
								public void onSuccess(final App app) {
									L.d("New app added - App: " +
											(app != null? app.getPackageName():"null"));

									AddNewAppDialogActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mProgressBar.setVisibility(ProgressBar.GONE);
											if (app != null) {
												// If the save succeeds, the stored App's ID is
												// returned with RESULT_OK. If it fails, the dialog
												// finishes without calling setResult, so the caller
												// gets the default RESULT_CANCELED.
												RealmHelper.saveApp(app, new RealmHelper.onSaveAppListener() {
													@Override
													public void onAppSaved(App app) {
														Intent intent = new Intent();
														intent.putExtra("NEW_ADDED_APP_ID", app.getID());
														setResult(Activity.RESULT_OK, intent);
														finish();
													}

													@Override
													public void onFailed(String message) {
														L.e("Something went wrong - Error: " + message);
														finish();
													}
												});
											} else {
												// A null app only hides the progress bar and logs;
												// the dialog stays open and no toast is shown.
												L.e("Problem watching new app: " + mSearchAppName);
											}
										}
									});
								}

								@Override
								public void onFailure(final int code, final String message) {
									L.e("Problem watching new app: " + code + " - " + message);

									AddNewAppDialogActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mProgressBar.setVisibility(ProgressBar.GONE);
											// HTTP 409 Conflict is shown as the "app exists"
											// message; any other code shows the server's own
											// message text.
											if (code == 409) {
												Toast.makeText(AddNewAppDialogActivity.this,
														AddNewAppDialogActivity.this.getString(R.string.error_app_exists),
														Toast.LENGTH_LONG).show();
											}
											else {
												Toast.makeText(AddNewAppDialogActivity.this, message,
														Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							});
		} else {
			Util.hideVirtualKeyboard(this, mTxtAppName);
			startSearchApp();
		}
	}

	/**
	 * Resets to page 0 and empties the list before launching, so results from an earlier query are
	 * never mixed with the new one.
	 */
	protected void startSearchApp() {
		mNextLoadPageNo = 0;
		mListSearchApps.clear();
		mAdapter.setAppList(mListSearchApps);
		if (searchAppAsyncTask != null) {
			// searchAppAsyncTask is reassigned right after this, so when the old task's
			// onCancelled runs later it is no longer the current task and leaves the progress bar
			// alone.
			searchAppAsyncTask.cancel(true);
		}
		searchAppAsyncTask = new SearchAppAsyncTask();
		// AsyncTask params are all Strings here, so the page number is passed as text and parsed
		// back in doInBackground.
		searchAppAsyncTask.execute(mSearchAppName, String.valueOf(mNextLoadPageNo));
	}

	// A package name has at least one dot and no whitespace
	protected boolean isValidPackageName(String pkgName) {
		// (?s) lets .* span newlines, so whitespace anywhere fails the check: "com.foo.bar" gives
		// true, "com foo.bar" gives false, "foobar" gives false.
		return (!pkgName.matches("(?s).*\\s.*") && pkgName.contains("."));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Once cancelled, the stopped screen gets onCancelled instead of onPostExecute, so no
		// results are added and no toast appears.
		if (searchAppAsyncTask != null) {
			searchAppAsyncTask.cancel(true);
		}
	}

	/**
	 * Keeps a reference to the list it is given rather than a copy; the activity passes
	 * mListSearchApps, so both share one list, and setAppList only swaps the reference and
	 * refreshes.
	 */
	public class SearchAppListAdapter extends
			RecyclerView.Adapter<SearchAppListAdapter.ViewHolder> {

		protected List<FeaturedApp> mSearchAppList;
		protected OnItemClickListener mmItemClickListener;

		public class ViewHolder extends RecyclerView.ViewHolder {
			public TextView tvAppName;
			public ImageView ivAppIcon;

			public ViewHolder(View itemView) {
				super(itemView);
				ivAppIcon = (ImageView) itemView.findViewById(R.id.ivAppIconSearch);
				tvAppName = (TextView) itemView.findViewById(R.id.tvAppNameSearch);
			}

			public void bindViewHolder(FeaturedApp featuredApp) {
				tvAppName.setText(featuredApp.getAppName());
				AppStatsAppImpl application = ((AppStatsAppImpl)AddNewAppDialogActivity.this.getApplication());
				// Picasso loads the icon asynchronously and shows app_icon_thumb until the image
				// arrives.
				Picasso.with(AddNewAppDialogActivity.this.getBaseContext()).load(featuredApp.getIconUrl()).placeholder(R.drawable.app_icon_thumb).into(ivAppIcon);
			}
		}

		public SearchAppListAdapter(List<FeaturedApp> apps) {
			mSearchAppList = apps;
		}

		public void setAppList(List<FeaturedApp> list) {
			mSearchAppList = list;
			this.notifyDataSetChanged();
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mmItemClickListener = listener;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_search_app, parent, false);
			ViewHolder viewHolder = new ViewHolder(v);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			// A null entry is not bound but still gets a click listener; the activity's item
			// handler ignores null apps.
			final FeaturedApp featuredApp = mSearchAppList.get(position);
			if (featuredApp != null) {
				holder.bindViewHolder(featuredApp);
			}

			// Each bind sets a fresh listener that captures this row's position and item; the
			// click does nothing if no item listener has been set.
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mmItemClickListener != null) {
						mmItemClickListener.onItemClick(position, featuredApp);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return mSearchAppList.size();
		}

		public abstract class OnItemClickListener {
			public abstract void onItemClick(int position, FeaturedApp searchApp);
		}
	}

	/**
	 * params[0] is the query and params[1] the page number; progress values are error messages
	 * shown as toasts; the result is the parsed list, or null.
	 */
	private class SearchAppAsyncTask extends
			AsyncTask<String, String, List<FeaturedApp>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected List<FeaturedApp> doInBackground(String... params) {
			List<FeaturedApp> listSearchApps = null;
			HtmlHelper htmlHelper = null;

			// Without a network the method returns null, which onPostExecute reports as "no apps
			// found".
			if (NetworkHelper.isNetworkAvailable(AddNewAppDialogActivity.this)) {
				try {

					String appName = URLEncoder.encode(params[0], "utf-8");
					int pageNo = Integer.parseInt(params[1]);
					// The start offset is page times page size: page 0 gives start=0, and page 2
					// gives start = 2 × APPS_PER_PAGE.
					String searchUrl = String.format(
							"https://play.google.com/store/search?q=%s&c=apps&start=%s&num=%s",
							appName, (pageNo * Constants.APPS_PER_PAGE), Constants.APPS_PER_PAGE);

					L.d(mTag, "Search Url : " + searchUrl);

					// Cancellation is checked before the fetch and before parsing, so a superseded
					// task stops early instead of doing network or parse work.
					if (!isCancelled()) {
						htmlHelper = HttpFetcher.fetch(searchUrl);
						L.d(mTag, "HtmlHelper object created");

						if (!isCancelled()) {
							listSearchApps = htmlHelper.searchApp();
						}
					}

				} catch (Exception e) {
					// publishProgress delivers the error text to onProgressUpdate on the UI
					// thread; the list stays null, so onPostExecute also shows "no apps found".
					publishProgress(new String[] { AddNewAppDialogActivity.this
							.getString(R.string.app_data_parsing_error) });
					L.e(mTag, "Exception Occured - SearchAppAsyncTask");
					e.printStackTrace();
				}
			}

			return listSearchApps;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			L.d(mTag, "Running task Cancelled.");
			// Only the current task hides the progress bar, so cancelling a superseded task does
			// not hide the bar of the search that replaced it.
			if (searchAppAsyncTask == this) {
				mProgressBar.setVisibility(ProgressBar.GONE);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			Toast.makeText(AddNewAppDialogActivity.this, values[0], Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(List<FeaturedApp> listSearchApps) {
			super.onPostExecute(listSearchApps);

			// Null comes from no network or an exception; an empty list means the page parsed but
			// held no apps.
			if (listSearchApps == null || listSearchApps.size() == 0) {
				Toast.makeText(AddNewAppDialogActivity.this,
						AddNewAppDialogActivity.this.getString(R.string.no_apps_found), Toast.LENGTH_LONG).show();
			}
			else {
				L.d("SearchAppList size: " + listSearchApps.size());
				AddNewAppDialogActivity.this.updateSearchAppListAdapter(listSearchApps);
			}

			mProgressBar.setVisibility(ProgressBar.GONE);
		}

	}

	/**
	 * Appends one page of results to the shared list, advances the page counter, and refreshes the
	 * adapter.
	 */
	protected void updateSearchAppListAdapter(List<FeaturedApp> listSearchApps) {
		mListSearchApps.addAll(listSearchApps);
		mNextLoadPageNo++;
		mAdapter.setAppList(mListSearchApps);
	}
}
