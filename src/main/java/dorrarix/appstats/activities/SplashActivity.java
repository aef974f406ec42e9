/*
 * Runs at launch: it makes sure the accounts permission is granted, asking for it if needed, then
 * clears stored notification state and opens MainActivity. Extras the splash was started with are
 * passed on only when they name a selected app. The splash finishes itself so it is not left
 * behind MainActivity, and if the user refuses the permission the app closes at this screen.
 */
package dorrarix.appstats.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import dorrarix.appstats.helper.data.PrefsCacheStore;

import com.appstats.android.R;

public class SplashActivity extends AppCompatActivity {

    public static final String TAG="SplashActivity";
    protected Bundle mBundle;
    protected PrefsCacheStore mCachePrefs;
    protected static final int REQ_INIT_PERMISSION = 100;
    protected static final String[] INIT_PERMISSIONS =
            {
                    Manifest.permission.GET_ACCOUNTS
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mBundle = getIntent().getExtras();
        mCachePrefs =new PrefsCacheStore(this,"dorrarix.appstats_cache");

        if(!checkInitPermissions()){
            ActivityCompat.requestPermissions(this,
                    INIT_PERMISSIONS,
                    REQ_INIT_PERMISSION);
        }else{
            new StartupAsyncTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode){
            case REQ_INIT_PERMISSION: {
                // Only the first result is checked, matching the single entry of INIT_PERMISSIONS;
                // an empty result, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new StartupAsyncTask().execute();
                }else {
                    finish();
                }
            }
            break;
        }
    }

    /**
     * Returns false at the first permission still denied, and true only when every entry is
     * granted.
     */
    protected boolean checkInitPermissions(){
        boolean rv = false;
        for(String permission: INIT_PERMISSIONS){
            int check = ContextCompat.checkSelfPermission(this,
                    permission);
            if(check == PackageManager.PERMISSION_DENIED){
                return rv;
            }
        }

        rv=true;

        return rv;
    }

    private class StartupAsyncTask extends AsyncTask<Void,Void,Void>
    {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mCachePrefs.clearNotification();
            Intent startIntent = new Intent(SplashActivity.this,MainActivity.class);
            // Extras are forwarded only when SELECTED_APP_ID is present, so MainActivity receives
            // them just when a specific app was asked for.
            if(mBundle!=null&&mBundle.containsKey("SELECTED_APP_ID")){
                startIntent.putExtras(mBundle);
            }
            SplashActivity.this.startActivity(startIntent);
            SplashActivity.this.finish();

        }

    }
}
