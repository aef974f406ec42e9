/*
 * Tests GoogleAccountManager against the shadow AccountManager: only accounts of type com.google
 * are listed, in the order they were added. The current account defaults to the first of them, can
 * be set to another, and falls back to the first once the chosen one is removed from the device. A
 * device with no Google account has no current account, and asking for it throws
 * NoGoogleAccountException.
 */
package dorrarix.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Arrays;

/**
 * The device's Google accounts and the one a caller works as.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountsTest {

    @Test
    public void theChosenAccountStaysCurrentWhileItIsOnTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        Account second = new Account("second@example.com", "com.google");
        accounts.addAccount(new Account("first@example.com", "com.google"));
        accounts.addAccount(second);
        // An account of another type, which is expected to be left out of the list.
        accounts.addAccount(new Account("first@example.org", "org.example.mail"));

        assertEquals(Arrays.asList("first@example.com", "second@example.com"), GoogleAccountManager.getAccounts(app));
        assertEquals("first@example.com", GoogleAccountManager.getCurrentAccountName(app));
        GoogleAccountManager.setCurrentAccountName(app, "second@example.com");
        assertEquals("second@example.com", GoogleAccountManager.getCurrentAccountName(app));

        // Removing the chosen account makes the current one the first Google account again.
        AccountManager.get(app).removeAccountExplicitly(second);
        assertEquals("first@example.com", GoogleAccountManager.getCurrentAccountName(app));
    }

    @Test(expected = NoGoogleAccountException.class)
    public void aDeviceWithoutAGoogleAccountHasNoCurrentAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The only account is not a Google one, so the call below must throw.
        shadowOf(AccountManager.get(app)).addAccount(new Account("first@example.org", "org.example.mail"));
        GoogleAccountManager.getCurrentAccountName(app);
    }
}
