// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera change: a new target, a new zoom, or both (null means unchanged). */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
