/*
 * Stand-in for the Google sign-in service's failure (com.google.android.gms.auth, not served
 * here): thrown by the stand-in GoogleAuthUtil when no token can be had for an account.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
