/*
 * Only SUCCESS is defined here, unlike Play services, whose ConnectionResult also has its error
 * codes.
 */
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (play-services is not served here): only the
 * status code the app compares against.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
