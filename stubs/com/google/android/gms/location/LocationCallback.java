// Stand-in for Google Play services' LocationCallback (not served here): takes the fixes of requested updates, for the app's own code to run.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
