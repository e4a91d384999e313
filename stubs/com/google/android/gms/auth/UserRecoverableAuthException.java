/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth),
 * which is not served here. Carries the intent of the screen that lets the user resolve the error; the library
 * reads it through getIntent().
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
