/*
 * Hosts the settings screen: a toolbar with an Up button above a PrefsFragment placed in
 * main_frame_layout. When a nested preference screen is opened, it is shown as a new PrefsFragment
 * rooted at that screen's key and pushed on the back stack, so Back or Up returns to the parent
 * screen.
 */
package dorrarix.appstats.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import dorrarix.appstats.fragments.PrefsFragment;

import com.appstats.android.R;

public class PrefsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The light theme is set before super.onCreate so it applies to the views created
        // afterwards; it is used only on SDK levels 6 to 9.
        if ((Build.VERSION.SDK_INT >= 6 && Build.VERSION.SDK_INT<=9)) {
            this.setTheme(android.R.style.Theme_Light);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preferences);
        Toolbar mToolbar = findViewById(R.id.toolbar);

        mToolbar.setTitle(dorrarix.lib.R.string.setting);
        setSupportActionBar(mToolbar);

        // After recreation the fragment manager restores the existing fragments, so the root
        // fragment is added only on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            Fragment prefsFragment = getSupportFragmentManager().findFragmentByTag("PrefsFragment");
            if (prefsFragment == null) {
                prefsFragment = new PrefsFragment();
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame_layout, prefsFragment, "PrefsFragment");
            ft.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                super.onBackPressed();
                rv=true;
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }

        return rv;
    }


    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PrefsFragment childPrefs = new PrefsFragment();
        Bundle args = new Bundle();
        // Points the child fragment at the chosen nested screen by its key, which also names the
        // fragment and its back stack entry.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        childPrefs.setArguments(args);
        // Added on top rather than replacing, and returning true tells the caller the screen
        // change was handled.
        ft.add(R.id.main_frame_layout, childPrefs, preferenceScreen.getKey());
        ft.addToBackStack(preferenceScreen.getKey());
        ft.commit();
        return true;
    }
}
