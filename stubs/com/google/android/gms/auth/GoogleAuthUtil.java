/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (play-services-auth), which is not
 * served here. google-api-client-android's GoogleAccountCredential calls getToken() for the chosen account before
 * each request and clearToken() after a 401. The token names the account ("local:" + account name); the local
 * YouTube replacement (stubs/standin/YoutubeServer) keeps each account's broadcasts and streams apart by it.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return "local:" + accountName;
    }

    public static void clearToken(Context context, String token) {
        // Tokens are made from the account name on each call and kept nowhere, so there is nothing to drop.
    }
}
