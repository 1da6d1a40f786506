// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
