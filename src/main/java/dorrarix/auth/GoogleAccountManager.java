/*
 * Lists the device's Google accounts and keeps one of them chosen in private shared preferences
 * under the key accountName. getCurrentAccountName reads that choice, falls back to the first
 * account when nothing valid is stored, and writes the result back through setCurrentAccountName.
 */
package dorrarix.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GoogleAccountManager {
	
	public static final String PREF_NAME = "GoogleAccountManager";

	public static List<String> getAccounts(Context ctx) {
		Account[] accounts = AccountManager.get(ctx).getAccountsByType(
				"com.google");
		List<String> accountNames = new ArrayList<String>();
		for (Account account : accounts) {
			accountNames.add(account.name);
		}
		return accountNames;
	}

	public static String getCurrentAccountName(Context ctx) throws NoGoogleAccountException {
		// get Google account name if we have preselected it
		List<String> accounts = getAccounts(ctx);
		if (accounts == null || accounts.size() == 0) {
			throw new NoGoogleAccountException();
		}
		
		String firstAccount = accounts.get(0);
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		// With no stored value the default is the first account, so the loop below finds it and it
		// is kept.
		String storedAccount = sharedPreferences.getString("accountName", firstAccount);

		// If there is a stored account get it
		boolean found = false;
		for (String account : accounts) {
			if (storedAccount.equals(account)) {
				found = true;
				break;
			}
		}

		// Example: accounts [a, b] with b stored gives b; with c stored, c is no longer on the
		// device, so the result is a, which then replaces c in preferences.
		String currentAccount = found ? storedAccount : firstAccount;

		return setCurrentAccountName(ctx, currentAccount);
	}
	
	public static String setCurrentAccountName(Context ctx, String accountName) {
		SharedPreferences sharedPreferences = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("accountName", accountName);
		// commit writes synchronously; its boolean result is ignored, so the name is returned even
		// if saving failed.
		editor.commit();
		return accountName;
	}

	private static SharedPreferences getSharedPreferences(Context ctx) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return sharedPreferences;
	}

}
