// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
