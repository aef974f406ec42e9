/*
 * Test screen for account-based requests: it shows the name of the first account on the device.
 * When the button is pressed it sends an authenticated GET for the user's app list under that
 * account name and prints the JSON reply. getTokenOld asks AccountManager directly for an auth
 * token of type "ah" and writes it to the same text view.
 */
package dorrarix.appstats.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.helper.network.AuthenticatedJsonRequest;
import dorrarix.appstats.helper.network.JsonRequest;
import dorrarix.util.L;

import com.appstats.android.R;

import org.json.JSONObject;

public class TestAddAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);

        TextView accountText = (TextView)findViewById(R.id.accountText);
        Button addAccountBtn = (Button)findViewById(R.id.addAccountBtn);

        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccounts();
        // With no accounts the method returns before the click listener is set, so the button does
        // nothing.
        if (accounts.length == 0) {
            return;
        }
        final Account firstAccount = accounts[0];
        accountText.setText(firstAccount.name);

        addAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthenticatedJsonRequest request = new AuthenticatedJsonRequest("https://api.service.example:8080/api/v1/user/apps", firstAccount.name);
                // The reply is shown through runOnUiThread because the listener may be called off
                // the main thread; a failed request leaves the text unchanged.
                request.get((AppStatsAppImpl)getApplication(), new JsonRequest.JsonRequestListener() {
                    @Override
                    public void onSuccess(final JSONObject json) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tokenText = (TextView)findViewById(R.id.tokenText);
                                tokenText.setText(json.toString());
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {

                    }
                });
            }
        });

    }

    protected void getTokenOld(final Account account){
        AccountManager am = AccountManager.get(this);
        // Passing the activity lets AccountManager launch any prompt the account needs; with a
        // null handler the callback runs on the main thread, so the view is updated directly.
        am.getAuthToken(account, "ah", null, TestAddAccountActivity.this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                // getResult throws if the request was cancelled or failed; the exception is only
                // printed and the text stays as it was.
                try {
                    final String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    L.i("Token: " + token);
                    TextView tokenText = (TextView)findViewById(R.id.tokenText);
                    tokenText.setText(token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}
