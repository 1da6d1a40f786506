// Stand-in for Google Play services, used so the app runs without the Play services app.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Passes the device's own GPS fixes to the app's listeners. */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<>();
    private final Map<LocationListener, GoogleApiClient> owners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener androidListener = listener::onLocationChanged;
        listeners.put(listener, androidListener);
        owners.put(listener, client);
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.interval, 0, androidListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        owners.remove(listener);
        android.location.LocationListener androidListener = listeners.remove(listener);
        if (androidListener != null) {
            locationManager(client).removeUpdates(androidListener);
        }
    }

    /** Ends every update the client asked for; its disconnect() calls this, as Play services do. */
    public void removeAll(GoogleApiClient client) {
        for (LocationListener listener : new ArrayList<>(owners.keySet())) {
            if (owners.get(listener) == client) {
                removeLocationUpdates(client, listener);
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
