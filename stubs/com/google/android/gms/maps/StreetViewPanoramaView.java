// Stand-in for Google Play services' StreetViewPanoramaView (not served here): the type of a field the app declares and never uses, for the app's own code to compile.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class StreetViewPanoramaView extends FrameLayout {
    public StreetViewPanoramaView(Context context) {
        super(context);
    }
}
