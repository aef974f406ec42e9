/*
 * Resolves which Google account the app treats as current and keeps that choice in a
 * SharedPrefDataStore named DATA_STORE_NAME under the key "accountName". getCurrentAccountName
 * checks the stored name against the device's "com.google" accounts, falls back to the first one,
 * and writes the result back. getPossibleAccounts lists the names of the same account type.
 */
package dorrarix.appstats.helper.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import dorrarix.util.SharedPrefDataStore;

import java.util.ArrayList;

public class AppStatsAccountManager {

	public static final String DATA_STORE_NAME = "appstats-account-manager-ds";

	public String getCurrentAccountName(Context ctx) {

		AccountManager am = AccountManager.get(ctx);
		Account[] accountsArray = am.getAccountsByType("com.google");

		if(accountsArray.length > 0) {

			Account firstAccount = accountsArray[0];

			SharedPrefDataStore dataStore = new SharedPrefDataStore(ctx, DATA_STORE_NAME);

			String accountName = dataStore.getString("accountName", firstAccount.name);

			String returnAccountName;

			Boolean present = false;
			// The stored name is matched only against the Google accounts the fallback is taken
			// from.
			for (Account ac : accountsArray) {
				if (accountName.equals(ac.name)) {
					present = true;
					break;
				}
			}

			if(present) {
				returnAccountName = accountName;
			}
			else {
				returnAccountName = firstAccount.name;
			}

			// Writing the resolved name back replaces a stored name whose account was removed, so
			// later reads see the fallback too.
			return setCurrentAccountName(ctx, returnAccountName);
		}

		// With no Google accounts, the stored name is left as it is.
		return "";

	}

	public String setCurrentAccountName(Context ctx, String name) {
		SharedPrefDataStore dataStore = new SharedPrefDataStore(ctx, DATA_STORE_NAME);
		dataStore.putString("accountName", name);
		return name;
	}

	public String getCurrentAccount(Context ctx) {
		SharedPrefDataStore dataStore = new SharedPrefDataStore(ctx, DATA_STORE_NAME);
		// The default argument is evaluated first, so getCurrentAccountName always runs, and may
		// rewrite the stored name, before this lookup.
		return dataStore.getString("accountName", getCurrentAccountName(ctx));
	}

	public static String[] stringArray={};

	/**
	 * Filters every account by type and keeps AccountManager's order; the result is an empty array
	 * when no Google account exists.
	 */
	public String[] getPossibleAccounts(Context ctx) {

		AccountManager manager = AccountManager.get(ctx);
		Account[] accounts = manager.getAccounts();
		ArrayList<String> googleAccounts = new ArrayList<String>();

		for (Account account : accounts) {
			if (account.type.equals("com.google")) {
				googleAccounts.add(account.name);
			}
		}

		return googleAccounts.toArray(new String[googleAccounts.size()]);
	}
}
