/*
 * Stand-in for the Google sign-in service's token call (com.google.android.gms.auth, not served
 * here; a sign-in service). It gives a token only for a Google account (type "com.google") that
 * is on the device, as AccountManager lists it, and throws GoogleAuthException for any other.
 *
 * Token format, read by the replacement backend: "token-" followed by the account name, e.g.
 * "token-someone@example.com" for the account someone@example.com. The scope asked for does not
 * change the token.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String TOKEN_PREFIX = "token-";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + account.name;
            }
        }
        throw new GoogleAuthException("No Google account on the device named " + accountName);
    }
}
