/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (play-services-auth),
 * which is not served here. google-api-client-android's GoogleAccountCredential catches it around the token call.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
