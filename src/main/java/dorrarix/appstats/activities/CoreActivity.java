/*
 * Provides a base screen that subclasses set up by calling onCreate with a layout id. That call
 * sets the layout, initialises Realm, opens the data and cache preference stores, optionally
 * builds the drawer, and gives fragment navigation and back presses to FragmentStackHelper. While
 * the screen is started it listens for app broadcasts and keeps at most one message banner
 * visible, shifting the content down while the banner shows. Results from the settings and
 * app-edit screens, update broadcasts and a precision-format change seen on resume all go to
 * overridable hooks. It also exports a copy of the database off the main thread and launches
 * feedback, web and store intents.
 */
package dorrarix.appstats.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dorrarix.appstats.FragmentStackHelper;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.fragments.CoreFragment;
import dorrarix.appstats.helper.IUserPreference;
import dorrarix.appstats.helper.data.DatabaseExtractor;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.AppMsg;
import dorrarix.appstats.slidingmenu.DrawerHelper;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.appstats.android.R;
import com.mikepenz.materialdrawer.Drawer;

import io.realm.Realm;

import java.io.IOException;
import java.util.Date;

/**
 * Meets IUserPreference by exposing the two preference stores that onCreate creates, so they are
 * null until onCreate has run.
 */
public abstract class CoreActivity extends AppCompatActivity implements IUserPreference {

    private static final String mTag = "CoreActivity";

    protected FragmentStackHelper mFragmentHelper;
    protected PrefsDataStore mPrefs;
    protected PrefsCacheStore mCachePrefs;
    /**
     * This is a snapshot taken in onCreate, which onResume compares with the stored value to
     * detect a change made while the screen was away.
     */
    protected String mPrecisionFormat;
    /**
     * Holds the banner last passed to showAppMsgView, and its isShowing state decides whether a
     * new banner may replace it.
     */
    protected AppMsg mAppMsg;
    /**
     * Subclasses must set this before calling onCreate, because onCreate reads it once to decide
     * whether to build the drawer.
     */
    protected boolean mUseDrawer = false;
    protected DrawerHelper mDrawerHelper;

    // Handles common event broadcasts shared between activities

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatch uses only the action string, and each handled action is one of the five
            // added to the filter in onStart.
            String action = intent.getAction();
            L.d(mTag, "onReceive - Action : " + action);
            if("dorrarix.appstats.updateactivity".equals(action)){
                onUpdateBroadcastReceived(context, intent);
            }
            else if("dorrarix.appstats.alarm.api_call_blocked".equals(action)){
                showAppMsgView(AppMsg.getApiCallBlockMsg(CoreActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSettingActivity();
                    }
                }));
            }
            else if("dorrarix.appstats.alarm.api_call_release".equals(action)){
                removeAppMsgView();
            }
            // unrecognized error
            else if ("dorrarix.appstats.alarm.unknown_error".equals(action)) {
                String errMsg = intent.getStringExtra("UNKNOWN_ERROR");
                // An unknown-error broadcast without the UNKNOWN_ERROR extra is dropped, and no
                // banner is shown.
                if(errMsg != null){
                    showAppMsgView(AppMsg.getUnknownErrorMsg(CoreActivity.this,errMsg));
                }
            }
            else if ("dorrarix.appstats.alarm.on_connection_error".equals(action)) {
                showAppMsgView(AppMsg.getNoConnectionMsg(CoreActivity.this));
            }
        }

    };

    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        // Each screen builds its fragments anew below and in its own onCreate, and
        // FragmentStackHelper starts with an empty stack, so no saved fragment is restored.
        super.onCreate(null);

        setContentView(layoutId);

        // Realm is initialised here, before any subclass or fragment code that runs after this
        // method.
        Realm.init(getApplicationContext());

        mPrefs = new PrefsDataStore(this, "dorrarix.appstats_preferences");
        mCachePrefs = new PrefsCacheStore(this, "dorrarix.appstats_cache");
        mPrecisionFormat = mPrefs.getCurrentPrecisionFormat();

        // The drawer has to exist before the fragment helper is built, because the helper is given
        // mDrawerHelper, which stays null when mUseDrawer is false.
        if (mUseDrawer) {
            mDrawerHelper = new DrawerHelper(this);
            mDrawerHelper.onCreate();
        }

        mFragmentHelper = new FragmentStackHelper(getSupportFragmentManager(), mDrawerHelper, R.id.main_frame_layout);

        setOrientation();
    }

    public void setOrientation(){
        // The screenLayout size bits are masked out and compared with LARGE and XLARGE. For
        // example, an XLARGE screen follows the sensor, while SMALL, NORMAL or an undefined size
        // is locked to portrait.
        boolean isTablet = (getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isTablet_7 = (getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;


        if(!isTablet && !isTablet_7){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

    }

    @Override
    public void onBackPressed() {
        // Back presses go to the fragment stack instead of finishing the activity directly.
        mFragmentHelper.onBackPressed(this);

    }

    /**
     * Runs the framework's default back handling and skips the override above, so code holding the
     * activity can end it once its own stack has nothing left.
     */
    public void superBackPress(){
        super.onBackPressed();
    }

    public void setFragment(CoreFragment fragment) {
        mFragmentHelper.setFragment(fragment);
    }

    public CoreFragment getTopFragment(){
        return mFragmentHelper.getTopFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dorrarix.appstats.updateactivity");
        intentFilter.addAction("dorrarix.appstats.alarm.api_call_blocked");
        intentFilter.addAction("dorrarix.appstats.alarm.api_call_release");
        intentFilter.addAction("dorrarix.appstats.alarm.unknown_error");
        intentFilter.addAction("dorrarix.appstats.alarm.on_connection_error");

        // Registration here is paired with unregistration in onStop, so broadcasts are received
        // only while the screen is started.
        registerReceiver(mBroadcastReceiver, intentFilter);

        // The block flag is read again on every start, because broadcasts sent while the screen
        // was stopped were never received.
        if (getPrefs().isApiCallBlocked()) {
            showAppMsgView(AppMsg.getApiCallBlockMsg(this, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSettingActivity();
                }
            }));
        }
        else {
            removeAppMsgView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update display data if precision format changes
        String currPrecisionFormat = mPrefs.getCurrentPrecisionFormat();
        // The comparison ignores case, so a change only in letter case does not count as a change.
        // The hook receives an empty Intent because there is no activity result to pass.
        if (!mPrecisionFormat.equalsIgnoreCase(currPrecisionFormat)) {
            Intent blank = new Intent();
            onSettingChanged(blank);
        }
    }

    protected void removeAppMsgView() {
        // Clearing the top padding undoes the shift that showAppMsgView applied, and this only
        // happens when a banner is actually showing.
        if (mAppMsg != null && mAppMsg.isShowing()) {
            ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
            View firstChild = view.getChildAt(0);
            firstChild.setPadding(0,0,0,0);
            mAppMsg.removeView();
        }
    }

    protected void showAppMsgView(AppMsg appMsg) {
        // While one banner is showing, any new banner is ignored. For example, a connection-error
        // broadcast that arrives during the API-block banner shows nothing.
        if (mAppMsg == null || !mAppMsg.isShowing()) {
            mAppMsg = appMsg;
            mAppMsg.show();
            // Pushes the content down by 100dp, converted to pixels, so the banner does not
            // cover it.
            int paddingTop = AppStatsUtil.dpToPx(this, 100);
            ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
            View firstChild = view.getChildAt(0);
            firstChild.setPadding(0,paddingTop,0,0);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // This removes the receiver registered in onStart.
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * This is a no-op hook, and subclasses override it to react to the update broadcast.
     */
    protected void onUpdateBroadcastReceived(Context context, Intent intent){}

    protected void startSettingActivity(){
        Intent intentSettingActivity = new Intent(this, PrefsActivity.class);
        // REQUEST_CODE_SETTING is matched in onActivityResult to call onSettingChanged.
        startActivityForResult(intentSettingActivity, Constants.REQUEST_CODE_SETTING);
    }


    public boolean onCoreOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button toggles the drawer when there is one, and then always runs the same
            // back handling as the system back key.
            case android.R.id.home:
                if (mDrawerHelper != null) {
                    mDrawerHelper.toggle();
                }
                onBackPressed();
                break;
            case R.id.settings:
                startSettingActivity();
                break;
            default:
                // Any id not handled here goes to the framework's default handling, and its return
                // value is passed back.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    public void sendFeedback() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] aEmailList = { "feedback@company.example" };
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        String phone = Build.MODEL;
        String version = Build.VERSION.RELEASE;
        String appVersion = Util.getAppVersionStringShort(this, true);
        // The subject carries the device model, the OS release and the short app version, for
        // example "feedback (via Model / 7.0 / 1.2)".
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "feedback (via "+phone+" / "+version+" / "+appVersion+")");
        emailIntent.setType("text/plain");
        startActivity(emailIntent);
    }

    public void visitBlog() {
        String url = "http://blog.company.example";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public void onMoreAppsClick(){
        Uri uri = Uri.parse("market://search?q=pub:company.example");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(mTag, "onActivityResult called.");

        // Only RESULT_OK results reach the hooks, so a cancelled settings or edit screen triggers
        // nothing.
        if ((requestCode == Constants.REQUEST_CODE_EDIT_APPS) && (resultCode == RESULT_OK)) {
            onEditAppResult(data);
        }
        else if ((requestCode == Constants.REQUEST_CODE_SETTING) && (resultCode == RESULT_OK)) {
            onSettingChanged(data);
        }
    }

    protected void onEditAppResult(Intent data) {}
    protected void onSettingChanged(Intent data) {}

    protected void exportDatabase(){

        // onPreExecute and onPostExecute run on the UI thread around the file copy in
        // doInBackground, so the dialog is shown before the copy starts and dismissed after it
        // ends.
        new AsyncTask<Void, Void, Boolean>(){

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(CoreActivity.this);
                progressDialog.setTitle(R.string.app_name);
                progressDialog.setMessage("Please wait...");
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                String currentDBPath = AppStatsUtil.getSanitizePath("/.dorrarix/appstats/appstats.sqlite");
                // The backup name holds the current database version and the current time in
                // milliseconds, so each export gets a separate file. For example, version 3 at
                // time 1000 gives appstats_v3_1000.sqlite.
                String backupDBPath = AppStatsUtil.getSanitizePath(String.format("/.dorrarix/appstats/appstats_v%s_%s.sqlite",SqliteDatabase.getInstance(CoreActivity.this).getCurrentVersion(), new Date().getTime()));
                try {
                    DatabaseExtractor.extractFromDevice(currentDBPath, backupDBPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only an IOException becomes a false result, which leads to the failure
                    // toast.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The dialog is dismissed before the result toast, whether the export succeeded or
                // failed.
                progressDialog.dismiss();
                if (result) {
                    Toast.makeText(CoreActivity.this, getString(R.string.db_exported_success), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(CoreActivity.this, getString(R.string.db_exported_fail), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    // Implements IUserPreference

    @Override
    public PrefsDataStore getPrefs() {
        return mPrefs;
    }

    @Override
    public PrefsCacheStore getCachePrefs() {
        return mCachePrefs;
    }

    // Handles drawer

    public void closeLeftMenu() {
        // This checks both the flag and the helper, so screens without a drawer can call it safely
        // as a no-op.
        if (mUseDrawer && mDrawerHelper != null) {
            mDrawerHelper.closeLeftDrawer();
        }
    }


    public DrawerHelper getDrawerHelper() {
        return mDrawerHelper;
    }


    public void setDrawerToggleListener(DrawerHelper.DrawerToggleListener listener) {

    }

    public Drawer getDrawer() {
        return mDrawerHelper.getDrawer();
    }
}
