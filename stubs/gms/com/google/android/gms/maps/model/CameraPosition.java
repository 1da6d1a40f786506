// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
