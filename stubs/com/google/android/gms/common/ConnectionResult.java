/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (play-services-base),
 * which is not served here. Only the member the program reads: the SUCCESS status code.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
