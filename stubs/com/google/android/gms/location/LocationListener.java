// Stand-in for Google Play services' location LocationListener (not served here): takes a new fix, for the app's own code to run.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
