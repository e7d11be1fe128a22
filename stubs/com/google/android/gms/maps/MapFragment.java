// Stand-in for Google Play services' MapFragment (not served here): the type of a field the app declares and never uses, for the app's own code to compile.
package com.google.android.gms.maps;

public class MapFragment extends android.app.Fragment {
}
