/*
 * Screen that runs a location-reporting session for a named bus against a remote autopilot
 * endpoint. Start checks that a bus name was entered and GPS is enabled, then GetSessionId asks
 * the server for a session id; a non-empty reply starts m_statusChecker, which launches a fresh
 * getLocation task every REFRESH_INTERVAL to read the last GPS fix and send it with that id. Stop,
 * or confirming the back dialog, runs StopSession, which sends the stop request, parses the
 * returned stops into busList, cancels the loop and fills the table. The shared url field is
 * rewritten in each task's onPreExecute on the UI thread and read in that task's doInBackground,
 * so each request uses the url built just before it.
 */
package com.dorvovo.bustime;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.location.LocationRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoPilot extends AppCompatActivity {

    Button start, stop;
    EditText busname;
    AppLocationService appLocationService;
    boolean isAutoPilotON = false;
    double longitude, latitude;
    private LocationManager locationMangaer = null;
    private LocationListener locationListener = null;
    /**
     * url is overwritten by whichever task ran onPreExecute last; sessionId is empty whenever no
     * session has been obtained.
     */
    String url, sessionId;
    private LocationRequest mLocationRequest;
    String bestProvider;

    Handler mHandler, m_handler;
    TableLayout resultShow;
    int mHour,mMinute;
    /**
     * Delay between posts of m_statusChecker, so between starts of successive getLocation tasks.
     */
    private final int REFRESH_INTERVAL = 5000; //Refresh interval in milliseconds
    JSONArray buses;
    /**
     * Set by StopSession: true when the server's stops array is empty, or when parsing failed
     * before any row was added.
     */
    boolean noData = false;
    /**
     * Rows of "sname" and "time" keys, cleared at the start of each StopSession and rendered in
     * its onPostExecute.
     */
    ArrayList<HashMap<String, String>> busList = new ArrayList<HashMap<String, String>>();
    ToggleButton toggleButton;
    /**
     * Kept so alertbox can tell whether a GPS dialog is already on screen and avoid stacking
     * another one every refresh.
     */
    AlertDialog gpsAlert;
    /**
     * Each run starts a new getLocation, because an AsyncTask instance can run only once, then
     * re-posts itself, so it loops until stopRepeatingTask removes it.
     */
    Runnable m_statusChecker = new Runnable()
    {
        @Override
        public void run()
        {
            new getLocation().execute();
            m_handler.postDelayed(m_statusChecker, REFRESH_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_pilot);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_for_edit_bus);
        setSupportActionBar(toolbar);
        appLocationService = new AppLocationService(AutoPilot.this);
        // Bound to the main looper and handed to every ServiceHandler call; its handleMessage
        // reads the message object as a String response.
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message inputMessage){
                String response=(String)inputMessage.obj;
            }
        };
        // Created on the UI thread, so the repeat loop and every getLocation launch run on that
        // thread's looper.
        m_handler = new Handler();
        start = (Button)findViewById(R.id.startBt);
        stop = (Button)findViewById(R.id.stopBt);
        busname = (EditText)findViewById(R.id.busname);
        resultShow = (TableLayout) findViewById(R.id.autopilotTable);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFun(v);
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopFun(v);
            }
        });
    }
    /**
     * A session is requested only when the bus name is non-empty and the GPS provider is enabled;
     * the flag and the button swap happen right away, independent of whether GetSessionId later
     * obtains an id.
     */
    void startFun(View v) {
        if(!busname.getText().toString().equals("")) {
            if (displayGpsStatus()) {
                Toast.makeText(AutoPilot.this, "Auto pilot mode is ON", Toast.LENGTH_SHORT).show();
                new GetSessionId().execute();
                isAutoPilotON = true;
                start.setVisibility(View.INVISIBLE);
                stop.setVisibility(View.VISIBLE);
            } else {
                alertbox("Gps Status!!", "Your GPS is: OFF");
            }
        }
        else {
            Toast.makeText(AutoPilot.this, "Bus Name can't be empty", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The repeat loop is not cancelled here but in StopSession.onPostExecute, so location requests
     * can keep going until the stop response arrives.
     */
    void stopFun(View v) {
        Toast.makeText(AutoPilot.this, "Auto pilot mode is OFF", Toast.LENGTH_SHORT).show();
        new StopSession().execute();
        isAutoPilotON = false;
        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.INVISIBLE);
    }
    /**
     * Calling run directly fires the first getLocation at once; later ones follow every
     * REFRESH_INTERVAL.
     */
    void startRepeatingTask()
    {
        m_statusChecker.run();
    }

    /**
     * Removes any pending post and unregisters appLocationService, which each getLocation call
     * registers for updates; used by onDestroy and StopSession.
     */
    void stopRepeatingTask()
    {
        m_handler.removeCallbacks(m_statusChecker);
        appLocationService.locationManager.removeUpdates(appLocationService);
    }

    /**
     * Stops the loop and location updates so they do not outlive the activity; no stop request is
     * sent to the server here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRepeatingTask();
    }


    /**
     * Created with new, not started as a service; it wraps the LocationManager and serves as the
     * listener for update requests. Its callbacks are empty, so positions come only from
     * getLastKnownLocation.
     */
    public class AppLocationService extends Service implements LocationListener {

        protected LocationManager locationManager;
        Location location;
        /**
         * Minimum movement between updates, in metres.
         */
        private static final long MIN_DISTANCE_FOR_UPDATE = 10;
        /**
         * Minimum time between updates in milliseconds: 1000 * 60 * 2 = 120000, two minutes.
         */
        private static final long MIN_TIME_FOR_UPDATE = 1000 * 60 * 2;

        public AppLocationService(Context context) {
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);

        }

        /**
         * Returns null when the provider is disabled; otherwise registers for updates and returns
         * the cached last fix, which may itself be null if none is known yet.
         */
        public Location getLocation(String provider) {
            if (locationManager.isProviderEnabled(provider)) {

                locationManager.requestLocationUpdates(provider, MIN_TIME_FOR_UPDATE, MIN_DISTANCE_FOR_UPDATE, this);
                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(provider);
                    return location;
                }
            }
            return null;
        }

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

    }

    /**
     * Builds the start URL on the UI thread, fetches on a worker thread and treats the whole
     * trimmed response body as the session id.
     */
    private class GetSessionId extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset first so a failed request leaves the id empty and onPostExecute does not start
            // the loop with an old id.
            sessionId = "";
            String bname = null;
            try {
                // The name is URL-encoded so spaces and symbols survive in the query, e.g. "Route
                // 5" becomes "Route+5".
                bname = URLEncoder.encode(busname.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = "http://transit.example/autopilot.php?keyword=start&busname="+bname;
            Log.e("URL",url);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            // An empty string marks a failed call; the toast is posted to the UI thread because
            // doInBackground runs on a worker.
            if(jsonStr.equals(""))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AutoPilot.this,"Network problem, Try again",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                // Trimming drops surrounding whitespace or newlines so the id can be appended to
                // later URLs as is.
                sessionId = jsonStr.trim();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; only a non-empty id starts the reporting loop.
            if(!sessionId.equals("")) {
                Log.e("Startrepeating","Not null"+sessionId);
                startRepeatingTask();
            }
        }

    }

    private class MyLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location loc) {
            longitude = loc.getLongitude();
            latitude = loc.getLatitude();
            Long ts = System.currentTimeMillis() / 1000;
            String tm = ts.toString();

            Log.e("Location",longitude+" "+latitude);
            url = "http://transit.example/autopilot.php?keyword=record&sessionid="+sessionId;
            url += "&lat="+latitude+"&long="+longitude+"&time="+tm;
        }

        @Override
        public void onProviderDisabled(String s) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /**
     * onPreExecute checks the GPS setting and reads a fix on the UI thread, and flag tells
     * doInBackground whether there is anything to send.
     */
    class getLocation extends AsyncTask<String, Void, String> {
        boolean flag = false;

        @Override
        protected String doInBackground(String... arg0) {
            // With GPS off or no fix, no request is made for this tick; the loop still re-posts.
            if (!flag) {
                return null;
            }
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

        @Override
        protected void onPreExecute(){
            // When GPS is off, alertbox shows the settings dialog, but only once while it stays
            // open.
            flag = displayGpsStatus();
            if (flag) {
                Location gpsLocation = appLocationService
                        .getLocation(LocationManager.GPS_PROVIDER);
                flag = gpsLocation != null;
                if (gpsLocation != null) {
                    latitude = gpsLocation.getLatitude();
                    longitude = gpsLocation.getLongitude();
                    Log.e("GPS", "Location: " + latitude + longitude);
                    // Seconds since the epoch, by integer division: 12345678 ms gives 12345.
                    Long ts = System.currentTimeMillis() / 1000;
                    String tm = ts.toString();

                    Log.e("Location", longitude + " " + latitude);
                    // Record request carrying the session id, coordinates and timestamp, read by
                    // doInBackground of this same task.
                    url = "http://transit.example/autopilot.php?keyword=record&session=" + sessionId;
                    url += "&lat=" + latitude + "&long=" + longitude + "&time=" + tm;
                    Log.e("URL",url);
                }

            }
            else {
                alertbox("Gps Status!!", "Your GPS is: OFF");
            }
        }
    }
    /**
     * Ends the session: onPreExecute builds the stop URL and clears old results, doInBackground
     * parses the "stops" array, and onPostExecute cancels the loop and draws the table.
     */
    private class StopSession extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses whatever sessionId holds; it is empty if no session was obtained.
            url = "http://transit.example/autopilot.php?keyword=stop&session="+sessionId;
            Log.e("URL",url);
            // Cleared before fetching so rows from an earlier stop are not mixed into this result.
            busList.clear();
            resultShow.removeAllViews();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            if(jsonStr.equals(""))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AutoPilot.this,"Network problem, Try again",Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    buses = jsonObj.getJSONArray("stops");
                    if(buses.length() == 0)
                    {
                        noData = true;
                    }
                    else {
                        noData = false;
                    }
                    for (int i = 0; i < buses.length(); i++) {
                        JSONObject c = buses.getJSONObject(i);
                        String sname = c.getString("station");
                        // Every '$' in a station name becomes a space, e.g. "Main$Street" shows as
                        // "Main Street".
                        if(sname.contains("$")){
                            sname = sname.replace("$"," ");
                        }
                        String time = c.getString("time");
                        // Keeps only the second space-separated token, e.g. "X 14:05:00" gives
                        // "14:05:00".
                        String[] tname = time.split(" ");
                        time = tname[1];

                        HashMap<String, String> bus = new HashMap<String, String>();

                        bus.put("sname", sname);
                        bus.put("time", time);
                        busList.add(bus);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If parsing fails partway, rows already added are still shown; noData is true
                    // only when none were added.
                    noData = busList.isEmpty();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loop and location updates are stopped once the stop response is handled,
            // whatever its outcome.
            stopRepeatingTask();
            if(!noData) {
                // Starting at -1 adds a header row first, then one TextView per entry in busList.
                for (int i = -1; i < busList.size(); i++) {
                    if (i == -1) {
                        TextView textView = new TextView(AutoPilot.this);
                        textView.setText("Station Name \t Time");
                        textView.setTextSize(15);
                        resultShow.addView(textView);
                        continue;
                    } else {
                        TextView textView = new TextView(AutoPilot.this);
                        textView.setText(busList.get(i).get("sname") + " \t " + busList.get(i).get("time"));
                        resultShow.addView(textView);
                    }
                }
            }
            else {
                Toast.makeText(AutoPilot.this, "Empty list", Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Reads the system GPS provider setting through the content resolver; this is the setting
     * only, not whether a fix exists.
     */
    private Boolean displayGpsStatus() {
        ContentResolver contentResolver = getBaseContext()
                .getContentResolver();
        boolean gpsStatus = Settings.Secure
                .isLocationProviderEnabled(contentResolver,
                        LocationManager.GPS_PROVIDER);
        if (gpsStatus) {
            return true;

        } else {
            return false;
        }
    }
    /**
     * Returns early while a previous GPS dialog is still showing; the dialog cannot be dismissed
     * by touching outside it, and its positive button opens the system location settings.
     */
    protected void alertbox(String title, String mymessage) {
        if (gpsAlert != null && gpsAlert.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your Device's GPS is disabled")
                .setCancelable(false)
                .setTitle("GPS status")

                .setPositiveButton("Gps On",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent myIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                                dialog.cancel();
                            }
                        });
        gpsAlert = builder.create();
        gpsAlert.show();
    }
    /**
     * With a session active the user must confirm; Yes sends the stop request and finishes the
     * activity without waiting for its result, while with no session the activity finishes
     * directly.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to abort this session")
                .setCancelable(false)
                .setTitle("Alert")

                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                new StopSession().execute();
                                AutoPilot.this.finish();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel the dialog box
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        if(isAutoPilotON) {
            alert.show();
        }
        else {
            this.finish();
        }

    }

}
