// Stand-in for Google Play services' LocationServices (not served here): hands out the fused location client, for the app's own code to run.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
