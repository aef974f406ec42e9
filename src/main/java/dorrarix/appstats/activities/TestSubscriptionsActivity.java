/*
 * Test screen for subscriptions: on creation it asks the server for the user's subscription
 * status, shows it, and enables the subscribe button only for a user who is not yet subscribed. A
 * click sends a subscription request for the user id returned by that status call.
 */
package dorrarix.appstats.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.helper.network.ServerManager;

import com.appstats.android.R;

public class TestSubscriptionsActivity extends CoreActivity {

    protected TextView mSubscribedText;
    protected Button mSubscribeBtn;
    protected ServerManager mServerMngr;
    protected String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_subscriptions);
        mSubscribedText = (TextView)findViewById(R.id.subscribedText);
        mSubscribeBtn = (Button) findViewById(R.id.subscribeBtn);

        // Kept disabled until the status reply arrives, so a click always comes after mUserId is
        // set and mServerMngr is assigned below.
        mSubscribeBtn.setEnabled(false);
        mSubscribeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mServerMngr.subscribe(TestSubscriptionsActivity.this, mUserId);
            }
        });

        mServerMngr = new ServerManager();
        mServerMngr.getSubscriptionStatus((AppStatsAppImpl) getApplication(), new ServerManager.OnGetSubscriptionStatusListener() {
            // A failed status request leaves the button disabled.
            @Override
            public void onFailure(int code, String responseText) {

            }

            @Override
            public void onSuccess(final String userId, final boolean subscribed,
                                  int level, int maxWatched) {
                // Runs the view changes on the UI thread, as the listener may be called off it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUserId = userId;

                        if(subscribed){
                            mSubscribedText.setText("user is subscribed: " + userId);
                            mSubscribeBtn.setEnabled(false);
                        }else{
                            mSubscribedText.setText("user is NOT subscribed " + userId);
                            mSubscribeBtn.setEnabled(true);
                        }
                    }
                });
            }
        });
    }

    public void doRefresh() {

    }
}
