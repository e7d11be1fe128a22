// Stand-in for Google Play services' ConnectionResult (not served here): the status code the app compares, for the app's own code to run.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
