/*
 * Lets a user report that a stop's recorded position is wrong. It marks the stop found in the
 * passed stop list and centres the map on it, then asks the best enabled location provider for one
 * fix and marks the phone there. On Submit it sends the phone's coordinates as a background GET
 * and closes. The fix is shared through phonePosition, which the location listener writes and the
 * Submit handler reads; Submit waits until that field is set. mHandler runs on the main looper, so
 * the background call's outcome can be shown as a toast.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Feedback " Incorrect Bus Stop location": shows the stop where it is recorded and where the
 * phone is, and on Submit reports the phone's position as the stop's.
 */
public class MapsActivity extends Activity {

    GoogleMap googleMap;
    /**
     * Null until the first location fix, and set only once, because the listener unregisters
     * itself on that fix.
     */
    LatLng phonePosition;
    /**
     * url is built on the UI thread just before sendLocation starts, and sendLocation reads it in
     * the background.
     */
    String stopId, androidId, url;
    Handler mHandler;
    private LocationManager locationManager;
    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Messages sent here from the network thread are handled on the main thread, where a Toast
        // can be shown; message.obj must be a String.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                Toast.makeText(MapsActivity.this, (String) message.obj, Toast.LENGTH_LONG).show();
            }
        };

        Bundle stop = getIntent().getExtras();
        String stopName = stop.getString("stopName");
        stopId = stop.getString("stopId");
        // Each map in stopList carries id2, latitude and longitude as strings. If no entry's id2
        // matches stopId, or the list is absent, the map gets no stop marker and is not centred.
        ArrayList<HashMap<String, String>> stopList =
                (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("stopList");

        googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        for (int i = 0; stopList != null && i < stopList.size(); i++) {
            if (stopList.get(i).get("id2").equals(stopId)) {
                LatLng recorded = new LatLng(Double.parseDouble(stopList.get(i).get("latitude")),
                        Double.parseDouble(stopList.get(i).get("longitude")));
                googleMap.addMarker(new MarkerOptions().position(recorded).title(stopName));
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(recorded));
                // Only the first matching entry is marked.
                break;
            }
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                // Removing updates on the first fix stops later fixes from adding more "You are
                // here" markers.
                locationManager.removeUpdates(this);
                phonePosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                googleMap.addMarker(new MarkerOptions().position(phonePosition).title("You are here"));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Passing true limits the choice to enabled providers; if none is enabled, no fix arrives
        // and Submit keeps showing the wait toast.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider != null)
            locationManager.requestLocationUpdates(provider, 1000, 1, locationListener);

        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phonePosition == null) {
                    Toast.makeText(MapsActivity.this, "Fetching Location... please wait", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The query carries the stop id, issue 2, the fix's latitude and longitude, and
                // the device's ANDROID_ID as userId.
                url = "http://transit.example/feedback.php?stationId=" + stopId + "&issue=2&lat="
                        + phonePosition.latitude + "&long=" + phonePosition.longitude + "&userId=" + androidId;
                Log.e("URL", url);
                new sendLocation().execute();
                // The screen closes as soon as the task starts; the call's outcome still comes
                // back as a toast through mHandler.
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This covers the case where no fix arrived before the screen closed, so the listener is
        // still registered.
        locationManager.removeUpdates(locationListener);
    }

    /**
     * The response body is only logged; ServiceHandler reports success or failure through
     * mHandler.
     */
    private class sendLocation extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr = new ServiceHandler().makeServiceCall(mHandler, url, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            return null;
        }
    }
}
