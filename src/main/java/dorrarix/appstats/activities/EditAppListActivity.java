/*
 * Lets the user view, reorder, add and remove the apps on the watching list, and switch each one's
 * notify flag. A single list instance, mAppList, is shared with the adapter and is edited in
 * place. Drag moves, adds and deletes each refresh the rows and write the list to AppStatsCacher
 * under the id a HomeFragment reports. Order and notify changes set mNeedToCallUpdateApi, and
 * updateAppSequence later sends the whole list to the server on a move, on Save or on back. Adds
 * and removals set mRequiredToReload, so leaving the screen returns RESULT_OK to the caller.
 */
package dorrarix.appstats.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.PollStream;
import dorrarix.appstats.fragments.HomeFragment;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.DragSortRecycler;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.util.L;

import com.appstats.android.R;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Activity for allowing to edit the Apps that the user is Watching
 */
public class EditAppListActivity extends AppCompatActivity {
    protected Menu mMenu;
    /**
     * Read by every row bind: true shows the sort and delete handles, false shows the notify
     * checkbox.
     */
    protected boolean mEditMode = false;
    private EditAppListAdapter mAppListAdapter;
    private RecyclerView mRecyclerView;
    private static final String mTAG = "EditAppListActivity";
    /**
     * Set once an app is added or removed; onBackPressed then returns RESULT_OK.
     */
    private boolean mRequiredToReload;
    /**
     * Marks local order or notify changes not yet sent to the server; updateAppSequence clears it
     * when it sends.
     */
    private boolean mNeedToCallUpdateApi;
    /**
     * Filled in place by setAppList, so the reference the adapter holds stays valid.
     */
    private List<App> mAppList;
    protected ServerManager mServerManager;
    protected PollStream mStream;
    protected PrefsDataStore mPrefs;
    protected FloatingActionButton mAddButton;
    protected TextView mRightCaption, mLeftCaption;

    /**
     * Request code matched in onActivityResult for the add-app dialog.
     */
    private static final int REQUEST_CODE_ADD_APP = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_app_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.watched_apps);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Receives the watched app count each time setAppList replaces the list.
        mPrefs = new PrefsDataStore(this, "dorrarix.appstats_preferences");
        mRequiredToReload = false;
        mNeedToCallUpdateApi = false;
        mRecyclerView = (RecyclerView) findViewById(R.id.editAppList);
        mServerManager = new ServerManager();
        mAppList = new ArrayList<>();
        // The adapter gets this same list object, so in-place changes to mAppList only need a
        // redraw.
        mAppListAdapter = new EditAppListAdapter(mAppList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mAppListAdapter);
        mRecyclerView.setItemAnimator(null);

        // sort + drag support
        DragSortRecycler dragSortRecycler = new DragSortRecycler();
        dragSortRecycler.setViewHandleId(R.id.sortBtn); // dragging triggered by "move" icon
        dragSortRecycler.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                // Moves by removing and then inserting. With [A, B, C] and a move from 0 to 2,
                // removing A gives [B, C], and inserting at 2 gives [B, C, A].
                App appItem = mAppList.get(from);
                mAppList.remove(from);
                mAppList.add(to, appItem);
                mAppListAdapter.setAppList(mAppList);
                // The flag is set first so that the updateAppSequence call right after caches and
                // sends the new order at once.
                mNeedToCallUpdateApi = true;
                updateAppSequence(false);
            }
        });
        mRecyclerView.addItemDecoration(dragSortRecycler);
        mRecyclerView.addOnItemTouchListener(dragSortRecycler);
        mRecyclerView.addOnScrollListener(dragSortRecycler.getScrollListener());

        // add app button
        mAddButton = (FloatingActionButton) findViewById(R.id.floating_add);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddNewAppDialog();
            }
        });

        mRightCaption = (TextView) findViewById(R.id.rightCaption);
        mLeftCaption = (TextView) findViewById(R.id.leftCaption);

        // Refreshes the cached watched limit used by showAddNewAppDialog, then loads the list.
        // mAppList is still empty at this point, so getWatchedAppsQuick falls through to a full
        // load.
        updateMaxWatched();
        getWatchedAppsQuick();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // use the cached list
        List<App> list = AppStatsCacher.getWatching();
        // Runs on each resume and replaces mAppList's contents with the cached watching list
        // through setAppList.
        setAppList(list);
    }

    protected void updateMaxWatched() {
        // Shortcut that passes this activity's application and ServerManager to the static form.
        updateMaxWatched((AppStatsAppImpl) getApplication(), mServerManager);
    }

    /** Asks the backend for the account's watched limit and caches it; the Dashboard asks too. */
    public static void updateMaxWatched(AppStatsAppImpl application, ServerManager serverManager) {
        // use this opportunity to update the cached max level
        serverManager.getSubscriptionStatus(application, new ServerManager.OnGetSubscriptionStatusListener() {
            @Override
            public void onFailure(int statusCode, String message) {
                L.e("could not retrive Subscription Status: " + message);
            }

            @Override
            public void onSuccess(String currentuserId, boolean isPremiumUser, int level, int maxWatched) {
                AppStatsCacher.setMaxWatched(maxWatched);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void getWatchedApps() {
        // Each call builds a new PollStream for the WATCHING tab, keyed by the same id that
        // getUniqueId returns and that every cache write here uses.
        mStream = new PollStream(getApplicationContext(), mServerManager, AppStatsTab.WATCHING, new HomeFragment().getUniqueId());
        mStream.load((AppStatsAppImpl) getApplication(), new PollStream.AppsUpdatedListener() {
            @Override
            public void onPopulated(final List<App> apps) {
                // The listener may be called off the UI thread, so the list and the adapter are
                // updated inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAppList(apps);

                        // store apps in the cacher
                        AppStatsCacher.setAppList(EditAppListActivity.this, getUniqueId(), apps);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String message) {
                L.e("Could not retrieve app list: " + message);
            }
        });
    }

    protected String getUniqueId()
    {
        // A fresh HomeFragment is built only to read its id; every AppStatsCacher write in this
        // class uses this key.
        return new HomeFragment().getUniqueId();
    }

    /**
     * Compares the server's ordered list of watched app ids with the local list and runs a full
     * reload only when they differ; with an empty local list it reloads right away.
     */
    protected void getWatchedAppsQuick() {
        if (mAppList == null || mAppList.size() == 0) {
            // nothing to compare against yet, load the full list
            getWatchedApps();
            return;
        }

        mServerManager.getWatchedAppQuicklist((AppStatsAppImpl) getApplication(), new ServerManager.OnWatchedAppsQuickListListener() {
            @Override
            public void onSuccess(JSONArray appIds) {
                L.d(mTAG, "got quick list sucessfully: " + appIds.toString());
                int index = 0;

                // the lists differ, so the list needs to be refreshed completely
                if ((mAppList == null && appIds != null) || (appIds == null && mAppList == appIds) || (mAppList.size() != appIds.length())) {
                    getWatchedApps();
                    return;
                }

                // check if each app is still at the same place
                for (App app_tmp : mAppList) {
                    try {
                        // Compares by position, so the same ids in another order still count as a
                        // change.
                        if (app_tmp.getID() != appIds.getInt(index)) {
                            getWatchedApps();
                            return;
                        }
                    } catch (Exception e) {
                        // A bad array entry is logged and skipped, but the index still advances,
                        // so later positions stay aligned.
                        e.printStackTrace();
                    }
                    index++;
                }

                // if no changes found, don't do anything
                L.d("Skipping app list refresh, no changes");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                L.e("Could not retrieve quick app list: " + message);
            }
        });
    }



    /**
     * Copies apps into mAppList in place, refreshes the rows and stores the count in preferences.
     * A null apps becomes an empty list, which clears the screen and stores a count of 0.
     */
    public void setAppList(List<App> apps) {
        // make sure we don't use a null list
        if (mAppList == null || apps == null)
            apps = new ArrayList<>();

        mAppList.clear();
        mAppList.addAll(apps);
        mAppListAdapter.setAppList(mAppList);

        mPrefs.storeAppCount(mAppList.size());
    }

    @Override
    public void onBackPressed() {
        // Sends any pending order or notify change without finishing, because super.onBackPressed
        // closes the screen right after.
        updateAppSequence(false);
        // RESULT_OK is set only when apps were added or removed; a reorder alone leaves the result
        // unset.
        if (mRequiredToReload) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_app_list, menu);
        // Kept so that onEditStart and onEditComplete can swap the Edit and Save items; both need
        // the menu to exist already.
        mMenu = menu;
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            // tint only items that have an icon
            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the white tint does not spread
                // to other uses of the same resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(dorrarix.lib.R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int intId = item.getItemId();
        switch (intId) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menuEdit:
                onEditStart();
                break;
            case R.id.menuSave:
                onEditComplete();
                break;
        }
        // Returns true for every item, including unknown ids, so no item is passed on to the base
        // class.
        return true;
    }

    protected void showAddNewAppDialog() {
        // Example: with a cached limit of 5 and 5 apps listed, a toast is shown and the dialog is
        // not opened.
        if (mAppList != null && mAppList.size() >= AppStatsCacher.getMaxWatched()) {
            Toast.makeText(this, getString(R.string.max_limit), Toast.LENGTH_LONG).show();
            return;
        }
        Intent addNewAppIntent = new Intent(EditAppListActivity.this, AddNewAppDialogActivity.class);
        // The picked app comes back through onActivityResult with REQUEST_CODE_ADD_APP.
        startActivityForResult(addNewAppIntent, REQUEST_CODE_ADD_APP);
    }

    /**
     * Switches the rows to sort and delete mode. Setting the adapter list again rebinds every row,
     * so setDetails reads the new mEditMode.
     */
    protected void onEditStart() {
        mEditMode = true;
        mMenu.findItem(R.id.menuEdit).setVisible(false);
        mMenu.findItem(R.id.menuSave).setVisible(true);
        mAddButton.setVisibility(View.GONE);
        mRightCaption.setText(getString(dorrarix.lib.R.string.remove));
        mLeftCaption.setText(getString(R.string.sort));
        mAppListAdapter.setAppList(mAppList);
    }

    /**
     * Leaves edit mode and restores the Edit item, the add button and the captions. It then sends
     * pending changes without closing and rebinds the rows so they show checkboxes again.
     */
    protected void onEditComplete() {
        mEditMode = false;
        mMenu.findItem(R.id.menuEdit).setVisible(true);
        mMenu.findItem(R.id.menuSave).setVisible(false);
        mAddButton.setVisibility(View.VISIBLE);
        mRightCaption.setText(getString(R.string.show_notifications));
        mLeftCaption.setText("");

        updateAppSequence(false);
        mAppListAdapter.setAppList(mAppList);
    }

    /**
     * Sends pending changes, then sets RESULT_OK and finishes. It is the only form in this class
     * that closes the screen.
     */
    protected void updateAppSequence() {
        updateAppSequence(true);
    }

    /**
     * The cache is written before the server call, so the local order holds whatever the server
     * replies. The flag is cleared when the request is sent and set again if the request fails.
     */
    protected void updateAppSequence(boolean finishActivity) {
        // If there is any sequence change, call update API.
        if (mNeedToCallUpdateApi) {
            // The full list is cached and passed to the server in one request, whatever the change
            // was.
            AppStatsCacher.setAppList(EditAppListActivity.this, getUniqueId(), mAppList);
            mServerManager.updateWatchedApps((AppStatsAppImpl) getApplication(), mAppList, new ServerManager.OnGetWatchedAppsListener() {
                @Override
                public void onSuccess(List<App> appsList) {
                    L.i("reorder success!");
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    L.e("Could not update watched apps: " + message);
                    mNeedToCallUpdateApi = true;
                }
            });
            mNeedToCallUpdateApi = false;
        }
        if (finishActivity) {
            setResult(RESULT_OK);
            finish();
        }
    }

    // Add the app picked in the add dialog to the list.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ADD_APP && resultCode == RESULT_OK) {
            // Two result shapes are handled: a package name still to be registered with the
            // server, or the id of an app already stored in Realm.
            if (data.hasExtra("PACKAGE_NAME")) {
                String pkgName =  data.getStringExtra("PACKAGE_NAME");
                addNewApp(pkgName);
            } else if (data.hasExtra("NEW_ADDED_APP_ID")) {
                // A missing id reads as 0 and is handled the same way as an id that is not found.
                int appId =  data.getIntExtra("NEW_ADDED_APP_ID", 0);
                if (appId > 0) {
                    App app = RealmHelper.getApp(appId);
                    if (app != null) {
                        addNewApp(app);
                    } else {
                        L.w("Add new application failed. Not found app id : " + appId);
                    }
                } else {
                    L.w("Add new application failed. Not found app id : " + appId);
                }

            }
        }
    }

    /**
     * Appends an app the server has already accepted, sets both flags, refreshes the rows and
     * caches the list. The new app goes last in the order sent on the next updateAppSequence.
     */
    protected void addNewApp(App app) {
        mRequiredToReload = true;
        mNeedToCallUpdateApi = true;

        if (mAppList == null)
            mAppList = new ArrayList<>();

        mAppList.add(app);
        mAppListAdapter.setAppList(mAppList);

        AppStatsCacher.setAppList(this, getUniqueId(), mAppList);

    }
    /**
     * Registers a package with the server first; the app is added locally only when the server
     * returns it.
     */
    protected void addNewApp(String pkgName) {
        // The package name is URL-encoded as UTF-8. An encoding error, or any exception while the
        // request is set up, lands in the catch below and is only logged.
        try {
            String packageName = URLEncoder.encode(pkgName, "utf-8");
            mServerManager.watchApp((AppStatsAppImpl) getApplication(), packageName, new ServerManager.OnWatchAppsListener() {
                @Override
                public void onSuccess(final App app) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            addNewApp(app);
                        }
                    });
                }

                @Override
                public void onFailure(final int statusCode, String message) {
                    L.e("Could not add app: " + message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A 409 status shows the app-exists toast; other failure codes are
                            // only logged.
                            if (statusCode == 409) {
                                Toast.makeText(EditAppListActivity.this, getString(R.string.error_app_exists), Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                }
            });
        } catch (Exception e) {
            L.e("Exception occure - addNewApp");
            e.printStackTrace();
        }
    }

    /**
     * Binds the shared list to rows; setAppList only swaps the reference and redraws every row.
     */
    public class EditAppListAdapter extends RecyclerView.Adapter<EditAppListAdapter.ViewHolder> {
        private List<App> appList;

        public EditAppListAdapter(List<App> appList) {
            this.appList = appList;
        }

        public void setAppList(List<App> appList)
        {
            this.appList = appList;
            notifyDataSetChanged();
        }

        @Override
        public EditAppListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_edit_app, parent, false);
            ViewHolder viewHolder = new ViewHolder(parent.getContext(), convertView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(EditAppListAdapter.ViewHolder holder, int position) {
            final App app = appList.get(position);
            // Each bind writes the row's position into the App's sequence, so an app's sequence
            // matches the place where it was last drawn.
            app.setSequence(position);
            holder.setDetails(app, holder.itemView);
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * The parent's context, used to build the delete confirmation dialog.
             */
            Context mContext;
            ImageView mSort;
            ImageView mAppIcon;
            CheckBox mNotify;
            TextView mAppName;
            TextView mPackageName;
            ImageView mDelete;

            public ViewHolder(Context contex, View convertView) {
                super(convertView);
                mContext = contex;
                mSort = (ImageView) convertView.findViewById(R.id.sortBtn);
                mAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
                mNotify = (CheckBox) convertView.findViewById(R.id.notify);
                mAppName = (TextView) convertView.findViewById(R.id.appName);
                mPackageName = (TextView) convertView.findViewById(R.id.packageName);
                mDelete = (ImageView) convertView.findViewById(R.id.delete);
            }

            /**
             * Removes the app locally and caches the list at once, then asks the server to unwatch
             * it. On success the server's list replaces the local one and the app is deleted from
             * Realm. A failed unwatch is only logged, and the local removal stays.
             */
            public void deleteApp(final App app) {
                mAppList.remove(app);
                notifyDataSetChanged();

                // store apps in the cacher
                AppStatsCacher.setAppList(getApplicationContext(), getUniqueId(), mAppList);

                mServerManager.unwatchApp((AppStatsAppImpl) getApplication(), app, new ServerManager.OnGetWatchedAppsListener() {
                    @Override
                    public void onSuccess(final List<App> appsList) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server's reply becomes the new list for both the screen and
                                // the cache.
                                setAppList(appsList);

                                // store apps in the cacher
                                AppStatsCacher.setAppList(EditAppListActivity.this, getUniqueId(), appsList);

                                // delete the app from Realm
                                RealmHelper.deleteApp(app, null);

                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        L.e("Could not unwatch app: " + message);
                    }
                });
                // The flags are set right after the request starts, not in its callbacks, so back
                // returns RESULT_OK even if the unwatch fails.
                mRequiredToReload = true;
                mNeedToCallUpdateApi = true;
            }

            public void setDetails(final App app, View convertView) {

                if (mEditMode) {
                    mNotify.setVisibility(View.GONE);
                    mSort.setVisibility(View.VISIBLE);
                    mDelete.setVisibility(View.VISIBLE);
                } else {
                    mSort.setVisibility(View.GONE);
                    mDelete.setVisibility(View.GONE);

                    mNotify.setVisibility(View.VISIBLE);
                    // The old listener is cleared before setChecked, because a recycled row would
                    // otherwise fire the previous app's listener and change that app's flag.
                    mNotify.setOnCheckedChangeListener(null);
                    mNotify.setChecked(app.isNotifyOn());
                    mNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only the local App and the pending flag change here; the server gets
                            // the change on the next updateAppSequence.
                            app.setNotify(isChecked);
                            L.d("Notify changed for %s", app.getAppName());
                            mNeedToCallUpdateApi = true;
                        }
                    });
                }


                mAppName.setText(app.getAppName());
                mPackageName.setText(app.getPackageName());

                AppStatsAppImpl application = (AppStatsAppImpl) getApplication();

                // Picasso shows the placeholder until the icon URL loads into this recycled view.
                Picasso.with(convertView.getContext())
                        .load(app.getIconUrl())
                        .placeholder(R.drawable.app_icon_thumb)
                        .into(mAppIcon);

                // The listener is replaced on each bind, so the dialog always names the app this
                // row now shows.
                convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.delete_confirmation);
                        builder.setTitle(getString(R.string.remove_app_name, app.getAppName()));
                        builder.setPositiveButton(dorrarix.lib.R.string.remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteApp(app);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
            }
        }
    }
}
