/*
 * Finds the device's position, asks a server for the nearest bus stations, and shows them as a
 * list; tapping a row opens BusList for that station. Positions come from two sources: a platform
 * LocationManager listener started by getLocation, and a Google Play services fused listener
 * started once the GoogleApiClient connects. Both listeners keep the accepted fix in the
 * StoredVariables application object. They rebuild the static url with its coordinates and start
 * getBusStop, which parses the JSON off the UI thread and fills the list on it. ServiceHandler
 * failures arrive as messages on mHandler, which sets the noData, isException and inHandler flags
 * that getBusStop.onPostExecute reads to pick which views to show. A self-rescheduling runnable on
 * m_handler clears and reloads the list every REFRESH_INTERVAL ms, and each reload also registers
 * with GCM once and sends the id to the server.
 */
package com.dorvovo.bustime;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IContentProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks so that buildGoogleApiClient can pass this activity to
 * the builder. onConnected starts fused updates and onConnectionSuspended reconnects.
 */
public class MainActivity extends ListActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener


{
    /**
     * Tag used by the connection-callback logs.
     */
    private static final String TAG = "Debug";
    /**
     * Delay in milliseconds between automatic reloads: 500000 ms is 500 s, about 8.3 minutes.
     * onResume and onPause use it for their delayed runnables as well.
     */
    private final int REFRESH_INTERVAL = 500000;
    /**
     * Set in onCreate and used by getLocation and onPause, so both depend on onCreate having run
     * first.
     */
    private LocationManager locationMangaer = null;
    /**
     * The platform listener currently registered. getLocation removes the old one before it
     * registers a new one.
     */
    private LocationListener locationListener = null;
    JSONArray stations = null;
    /**
     * True until a response with at least one station parses. It is written by getBusStop on its
     * background thread and read by mHandler and by onPostExecute.
     */
    Boolean noData=true;
    /**
     * mHandler sets this to true on every message and resets it to false only after showing a
     * message other than "Details Saved". While it is true, onPostExecute skips the empty-result
     * views and builds the adapter instead.
     */
    public Boolean isException = false;
    /**
     * Set to true only when mHandler switched to the no-internet panel because nothing had loaded.
     * onPostExecute then keeps the report views hidden.
     */
    public Boolean inHandler = false;
    TextView reportAlert;
    RelativeLayout noInternet;
    TextView noStop;
    //URL to get bus station contacts JSON
    private static String url = "http://bus.example/nearestStations.php?";
    private Button btnGetLocation = null;
    private ProgressBar pb = null;
    Boolean connection;
    String id2;
    /**
     * Only stop1 is written in the parse loop, where it holds each cleaned station name in turn.
     */
    String orignal_latitude,orignal_longitude,stop1,stop2,stop3,stop1Id,stop2Id,stop3Id;
    Boolean fromRetry = false;
    /**
     * Records whether GPS was on during the last getLocation setup.
     */
    Boolean locationUpdated = false;
    String s;
    /**
     * Written by checkInternet from the result of the HTTP probe; only logged elsewhere.
     */
    Boolean isConnectingToInternet=false;
    /**
     * Tells onPause whether a platform listener has to be removed.
     */
    public Boolean isOrdinaryLocationListenerEnabled = false;
    /**
     * Tells onPause whether a fused listener has to be removed.
     */
    public Boolean isGoogleLocationListenerEnabled = false;
    /**
     * Sent to the server as versionCode on each station query.
     */
    int vCode;
    public Boolean isActivityVisible;
    private Intent i;

    private Button reportStopButton;
    /**
     * Main-thread handler that hosts m_statusChecker and the delayed runnables from onResume and
     * onPause.
     */
    Handler m_handler;
    /**
     * Device identifier sent as userId with the station query and the GCM registration.
     */
    String androidId;

    /**
     * Rows backing the list. getBusStop replaces it with a fresh list on each fetch, and it is
     * also passed to BusList as the "stopList" extra.
     */
    ArrayList<HashMap<String, String>> stationList;

    public MainActivity() {
    }

    ListAdapter adapter;
    /**
     * Created lazily by Register; while it is non-null, later registrations in this activity are
     * skipped.
     */
    GoogleCloudMessaging gcm;

    String regid ;

    /**
     * These keys serve both as JSON field names and as row map keys. In the row maps,
     * TAG_STATION_ID holds the formatted distance, for example "1.2 km", while the real station id
     * is stored under "id2".
     */
    private static final String TAG_STATION_NAME = "station_name";
    private static final String TAG_STATION_ID = "station_id";
    private static final String TAG_LAT = "latitude";
    private static final String TAG_LONG = "longitude";

    String bestProvider;
    /**
     * Last accepted fix. It goes into the query URL and is handed to ReportBusStop; it is 0.0
     * until the first fix arrives.
     */
    double latitude;
    double longitude;

    private final static String TAG1 = MainActivity.class.getSimpleName();

    private static final String TAG_NAME = "name";

    // Location updates intervals
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    private static int FATEST_INTERVAL = 5000; // 5 sec
    private static int DISPLACEMENT = 10; // 10 meters

    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;

    private Location mLastLocation;

    // boolean flag to toggle periodic location updates
    private boolean mRequestingLocationUpdates = false;

    /**
     * Built by createLocationRequest before the client connects, because displayLocation passes it
     * to the fused provider.
     */
    private LocationRequest mLocationRequest;

    /**
     * Latest fused listener, kept so onPause can unregister it.
     */
    MyGoogleLocationListener locationListener1;

    // Constants
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    /**
     * Set to "true" after a Play services client has been built.
     */
    String isPlayserviceActive = "false";
    /**
     * Main-looper handler that ServiceHandler.makeServiceCall uses to post error text back to the
     * UI.
     */
    Handler mHandler;   int displayLocationCalled=0;

    /**
     * Looks up views, creates mHandler, and starts location work when a network is up; without one
     * it shows the no-internet panel. It then starts the repeating task, whose first run calls
     * reLoadCurrentPage right away, so startup begins location work a second time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);
        vCode = 25;

        isActivityVisible = true;
        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
                // Each message's obj is treated as a String. "Details Saved" changes only
                // isException. Any other text is shown as a toast and, if no stations have loaded
                // yet, the screen switches to the no-internet panel.
                mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message input_message) {
                String msg = (String) input_message.obj;
                    isException=true;
                    inHandler = false;
                if(!(msg.equals("Details Saved"))) {
                    Log.e("INHandler","inhandler");
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    // Showing the panel only while noData is true keeps an already loaded list
                    // from being hidden by a later failure.
                    if(noData) {
                        Log.e("INHandler", "No data");
                        noInternet.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.INVISIBLE);
                        reportAlert.setVisibility(View.INVISIBLE);
                        noStop.setVisibility(View.INVISIBLE);
                        // Lets a getBusStop.onPostExecute that runs after this message keep the
                        // report views hidden.
                        inHandler = true;
                    }
                    else
                        noInternet.setVisibility(View.INVISIBLE);
                    isException = false;
                }
            }
        };
        pb = (ProgressBar) findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);
        noInternet = (RelativeLayout)findViewById(R.id.noInternet);
        noInternet.setVisibility(View.INVISIBLE);
        reportAlert = (TextView)findViewById(R.id.reportAlert);
        Button retry = (Button)findViewById(R.id.retry);
        noStop = (TextView)findViewById(R.id.noStop);
        noStop.setVisibility(View.INVISIBLE);


            // Empty Criteria with enabledOnly set to true means bestProvider is null when no
            // location provider is enabled.
            locationMangaer = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            bestProvider = locationMangaer.getBestProvider(criteria, true);

            reportAlert.setVisibility(View.INVISIBLE);
        reportStopButton = (Button)findViewById(R.id.reportStopButton);
        // Opens ReportBusStop with the current coordinates as strings under "longi" and "lati",
        // reusing the single loc1 bundle.
        reportStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i = new Intent(MainActivity.this, ReportBusStop.class);
                loc1.putString("longi",""+longitude);
                loc1.putString("lati", "" + latitude);
                i.putExtras(loc1);
                startActivity(i);
            }
        });
        // Kept hidden until a fetch finishes; getBusStop.onPostExecute shows it.
        reportStopButton.setVisibility(View.INVISIBLE);

            // Both branches start getLocation. Only the Play services branch also builds the
            // client, whose onConnected adds fused updates.
            if(isConnected(this)) {
                if (checkPlayServices()) {
                    buildGoogleApiClient();
                    isPlayserviceActive = "true";

                    Log.d("checking", "this is the stage where internet and Gplay service also connected.waiting location");// if google play services is enabled execute code.

                    new getLocation().execute();
                } else {
                    pb.setVisibility(View.VISIBLE);
                    reportStopButton.setVisibility(View.INVISIBLE);
                    reportAlert.setVisibility(View.INVISIBLE);
                    Log.d("checking", "this is the stage where internet is connected and google play service is not enabled");
                    new getLocation().execute();
                }

                Log.e("second","value"+isConnectingToInternet);
            }
            else{
                // Offline: hide the spinner and report views and show the no-internet panel.
                Log.e("secondElse","value"+isConnectingToInternet);
                reportAlert.setVisibility(View.INVISIBLE);
                pb.setVisibility(View.INVISIBLE);
                noInternet.setVisibility(View.VISIBLE);
                reportStopButton.setVisibility(View.INVISIBLE);
            }
        // Retry reloads first and then opens the settings dialog only if still offline.
        // reLoadCurrentPage already shows the panel in that case.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reLoadCurrentPage();
                if(!isConnected(MainActivity.this)){
                    noInternetAlert();
                }
            }
        });

        // Hashmap for ListView
        stationList = new ArrayList<HashMap<String, String>>();

        // stationList is created just above, before startRepeatingTask, because the task's first
        // run clears it synchronously.
        ListView lv = getListView();

        // on selecting a station, open its bus list
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getting values from selected ListItem
                String name = ((TextView) view.findViewById(R.id.name))
                        .getText().toString();
                String id1 = ((TextView) view.findViewById(R.id.id2))
                        .getText().toString();
                String dis = ((TextView) view.findViewById(R.id.id))
                        .getText().toString();
                // The distance text has the form "<number> km". For "1.2 km" the split gives
                // ["1.2", "km"], so 1.2 is stored as newDistance.
                String[] parts = dis.split(" ");
                Double d3 = Double.parseDouble(parts[0]);
                ((StoredVariables) getApplication()).newDistance = d3;

                // Starting new intent
                Intent i = new Intent(MainActivity.this,
                        BusList.class);
                // sending station details to next activity
                list.putString("name", name);
                // The shared list bundle is reused for every tap, and each key is overwritten each
                // time.
                list.putString("stationId", id1);
                list.putString("activity_name", "main");
                i.putExtras(list);
                // ArrayList and HashMap are Serializable, so the whole station list can travel in
                // the intent.
                i.putExtra("stopList", stationList);

                // starting new activity
                startActivity(i);
            }
        });

        // A no-argument Handler binds to the current thread's looper, which here is the main
        // thread.
        m_handler = new Handler();
        startRepeatingTask();
        // The refresh button clears the stored location so the next fix counts as the first one
        // and triggers a fetch no matter how far the device has moved.
        FloatingActionButton fab1 = (FloatingActionButton)findViewById(R.id.fab);
        fab1.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        fab1.setRippleColor(getResources().getColor(R.color.indicator));
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MainActivity.this,"Refresh List",Toast.LENGTH_SHORT).show();
                ((StoredVariables) MainActivity.this.getApplication()).setLocationNull();
                adapter = null;
                stationList.clear();
                setListAdapter(adapter);
                reLoadCurrentPage();

            }
        });
        }

    /**
     * Clears the stored location, the adapter and the rows, reloads, and then reposts itself. The
     * chain runs every REFRESH_INTERVAL until stopRepeatingTask removes it.
     */
    Runnable m_statusChecker = new Runnable()
    {
        @Override
        public void run() {
            ((StoredVariables) MainActivity.this.getApplication()).setLocationNull();
            adapter = null;
            stationList.clear();
            setListAdapter(adapter);
            reLoadCurrentPage();
            m_handler.postDelayed(m_statusChecker, REFRESH_INTERVAL);
        }
    };

    /**
     * Runs the checker immediately on the calling thread instead of posting it, so it must be
     * called on the main thread.
     */
    void startRepeatingTask()
    {
        Log.e("start", "value"+isConnectingToInternet);
        m_statusChecker.run();
    }

    void stopRepeatingTask()
    {
        // Passing null removes every pending callback and message on m_handler: the checker and
        // the delayed runnables from onResume and onPause.
        m_handler.removeCallbacksAndMessages(null);
    }
    /**
     * Returns true only when Play services report SUCCESS; every other result code returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            } else {
                return false;
            }
            return false;
        }
        return true;
    }
    /**
     * Creating google api client object
     * */
    protected synchronized void buildGoogleApiClient() {
        // Disconnecting the previous client keeps repeated reloads from leaving several clients
        // connected. The request is created before connect because onConnected needs it.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        createLocationRequest();
        mGoogleApiClient.connect();
    }
    /**
     * When online, resets the views and the stored station names, then starts location work again.
     * Whatever the network state, it afterwards registers with GCM if no id has been stored yet.
     */
    public void reLoadCurrentPage(){
        if(isConnected(this)) {
            reportAlert.setVisibility(View.INVISIBLE);
            reportStopButton.setVisibility(View.INVISIBLE);
            pb.setVisibility(View.VISIBLE);
            noInternet.setVisibility(View.INVISIBLE);
            noStop.setVisibility(View.INVISIBLE);
            ((StoredVariables) MainActivity.this.getApplication()).clearList("stationList");

            if (checkPlayServices()) {
                fromRetry = true;
                new getLocation().execute();
                buildGoogleApiClient();
                isPlayserviceActive = "true";
            }
            else{
                new getLocation().execute();
            }
         }else{
            pb.setVisibility(View.INVISIBLE);
            noInternet.setVisibility(View.VISIBLE);
            reportStopButton.setVisibility(View.INVISIBLE);
            reportAlert.setVisibility(View.INVISIBLE);
            noStop.setVisibility(View.INVISIBLE);
         }
        // prefs and context are assigned before Register runs, because Register reads both fields
        // on its background thread.
        prefs = getSharedPreferences("Chat", Context.MODE_PRIVATE);
        context = getApplicationContext();
        String regIdt=prefs.getString("REG_ID", "");
        // An empty stored REG_ID means the device has not registered yet.
        if(regIdt.isEmpty()) {
            if (checkPlayServices()) {
                new Register().execute();
            } else {
                Toast.makeText(getApplicationContext(), "This device is not supported", Toast.LENGTH_SHORT).show();

            }
        }
    }
   SharedPreferences prefs;
    Context context;
    /**
     * Gets a GCM registration id on a background thread and stores it under REG_ID. The result is
     * "Fails" if register throws before an id is obtained.
     */
    private class Register extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            String data = "Fails";
            try {
                // Only the first run per activity instance calls register; later runs just return
                // the current regid.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                    regid = gcm.register(SENDER_ID);
                    data = regid;
                    Log.e("RegId", "registration id received");
                  SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("REG_ID", regid);
                    // commit writes synchronously, so onPostExecute can read the id back from
                    // prefs.
                    editor.commit();
                }
                data = regid;
            } catch (IOException ex) {
                Log.e("Error",ex.getMessage());
            }

            return data;
        }
        @Override
        protected void onPostExecute(String msg) {
            String regIdt=prefs.getString("REG_ID", "");
           if(!regIdt.isEmpty()){
                new sendRegId().execute();
            }

        }
    }
    /**
     * Sends the stored registration id and androidId to the server with a GET. Errors come back
     * through mHandler, and the response is ignored.
     */
    private class sendRegId extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String[] objects) {

            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response

            String urlt = "http://bus.example/gcmRegister.php?regId="+prefs.getString("REG_ID", "")+"&userId="+androidId;
            Log.d("url","http://bus.example/gcmRegister.php");
            String jsonStr = sh.makeServiceCall(mHandler, urlt,
                    ServiceHandler.GET);
            return jsonStr;
        }
    }

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
     /**
      * Returns true when either Wi-Fi or mobile data reports connected. Because && binds tighter
      * than ||, this reads (Wi-Fi non-null and connected) or (mobile non-null and connected).
      */
     public boolean isConnected(Context context){
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo infoWIFI  = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo infoMOBILE = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (infoWIFI != null && infoWIFI.isConnected() || infoMOBILE != null && infoMOBILE.isConnected())
            return true;
        return false;
    }

    /**
     * All the work happens in onPreExecute on the UI thread; doInBackground only returns a
     * constant. Running the task is therefore a way to register a platform listener.
     */
    class getLocation extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

            Log.d("GPS", "onPreExecute");

            // minTime for updates is 180000 ms (3 minutes) and minDistance is 2000 m.
            int listenTime = 180000;
            // Removing the previous listener first keeps repeated reloads from stacking
            // registrations.
            if (locationListener != null)
                locationMangaer.removeUpdates(locationListener);
            bestProvider = locationMangaer.getBestProvider(new Criteria(), true);
            // With no enabled provider it returns early, registers nothing, and leaves
            // isOrdinaryLocationListenerEnabled as it was.
            if (bestProvider == null)
                return;
            // Whether GPS is on or off, exactly one listener is registered with the same
            // arguments: in the first branch when on, in the !locationUpdated block when off.
            // locationUpdated only records which case happened.
            flag = displayGpsStatus();
            if ((flag)) {
                    Log.v("Debug", "onClick");
                    locationListener = new MyLocationListener();
                    locationMangaer.requestLocationUpdates(bestProvider, listenTime, 2000, locationListener);
                    isOrdinaryLocationListenerEnabled = true;
                    locationUpdated = true;
            }
            else {
                locationUpdated = false;
            }
            Log.v("Debug", "onClick");
            if (!locationUpdated) {
                locationListener = new MyLocationListener();
                locationMangaer.requestLocationUpdates(bestProvider, listenTime, 2000, locationListener);
                isOrdinaryLocationListenerEnabled = true;

            }

        }


        @Override
        protected String doInBackground(String... params1) {
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    /**
     * Last GPS-enabled check, written by getLocation and onStart.
     */
    private Boolean flag=false;
    /**
     * Reused for every ReportBusStop launch.
     */
    private Bundle loc1 = new Bundle();
    private Bundle list = new Bundle();

    /**
     * Shows the GPS dialog on every start while the GPS provider is off.
     */
    @Override
    protected void onStart() {
        super.onStart();
        flag = displayGpsStatus();

        if (!flag) {
            alertbox("Gps Status!!", "Your GPS is: OFF");
        }
    }
    /**
     * Restarts fused updates if the client is already connected. It then cancels pending tasks and
     * schedules the repeating task after a full REFRESH_INTERVAL, so resuming delays the next
     * automatic reload by about 8.3 minutes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible=true;
        if (mGoogleApiClient != null  ) {
            if (mGoogleApiClient.isConnected()) {
                    displayLocation();
                }
            }

        stopRepeatingTask();
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRepeatingTask();
                Log.e("start onresume","it starts");

            }
        }, REFRESH_INTERVAL);

    }

    /**
     * Stops the repeating task and unregisters whichever listeners the flags mark as enabled.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible=false;

        stopRepeatingTask();

        Log.d("frequentListener", "onPauseCalled and isActivity " + isActivityVisible);
        // Remove location listeners
        if(isOrdinaryLocationListenerEnabled)
            locationMangaer.removeUpdates(locationListener);
        if (isGoogleLocationListenerEnabled)
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener1);
        // This delayed clear fires only if onResume's stopRepeatingTask has not removed it first.
        m_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRepeatingTask();
                Log.e("stop onPause", "it stops");

            }
        }, REFRESH_INTERVAL);
    }
    /**
     * Clears the stored location and marks the nearby list incomplete, so the next instance or
     * other screens treat the next fix as new.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((StoredVariables) MainActivity.this.getApplication()).setLocationNull();
        ((StoredVariables) MainActivity.this.getApplication()).isNearByListComplete=false;
        stopRepeatingTask();
        Log.d("checking", "onDestroy called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    /**
     * Reconnects right away. A later onConnected starts fused updates again through
     * displayLocation.
     */
    @Override
    public void onConnectionSuspended(int arg0) {
        // Once connection is suspended, try to connect back
        mGoogleApiClient.connect();

        Log.i(TAG, "connection suspended");
    }

    /**
     * Reads and logs location settings, catching SettingNotFoundException. displayLocation runs
     * after the try block in every case, so each connection starts fused updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d("Google", "Connected");
        int mode;String isEnabled;
        try {
            Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            mode=Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            new ContentResolver(this) {
                @Override
                public String[] getStreamTypes(Uri url, String mimeTypeFilter) {
                    return super.getStreamTypes(url, mimeTypeFilter);
                }

                @Override
                protected IContentProvider acquireProvider(Context context, String name) {
                    return null;
                }

                @Override
                protected IContentProvider acquireUnstableProvider(Context context, String name) {
                    return null;
                }

                @Override
                public boolean releaseProvider(IContentProvider provider) {
                    return false;
                }

                @Override
                public boolean releaseUnstableProvider(IContentProvider provider) {
                    return false;
                }

                @Override
                public void unstableProviderDied(IContentProvider provider) {
                }
            };
                  isEnabled=Settings.Secure.LOCATION_PROVIDERS_ALLOWED;
            Log.d("Mode",""+mode);Log.d("Enabled",""+isEnabled);Log.d("ModeOff",""+Settings.Secure.LOCATION_MODE_OFF);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        displayLocation();
    }
    /**
     * Accepts a fix when none is stored, or when it lies more than 3 km from the stored one while
     * a network is up. Each accepted fix triggers a new station fetch.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            // No stored location means this is the first fix since startup, a refresh, or
            // onDestroy.
            if((((StoredVariables)MainActivity.this.getApplication()).getLocation()) == null){
               longitude = loc.getLongitude();
               latitude = loc.getLatitude();
                if(loc != null) {
                    ((StoredVariables) MainActivity.this.getApplication()).setLocation(loc);
                }
                Log.d("Location", longitude + " " + latitude);
                Log.d("frequentListener","when the stored location is null "+latitude+" and "+longitude);
                // Resetting url before appending keeps parameters from piling up. For lat 12.5 and
                // long 77.6 the query ends "?lat=12.5&long=77.6".
                url = "http://bus.example/nearestStations.php?";
                url = url + "lat=" + latitude + "&long=" + longitude;
                new getBusStop().execute();

            }else{
                Location oldLoc = ((StoredVariables) MainActivity.this.getApplication()).getLocation();
             // distanceTo returns meters. A move of 2500 m is below 3000 and is ignored; the
             // stored fix is not updated, so the distance keeps being measured from the point of
             // the last fetch.
             float distance = loc.distanceTo(oldLoc);
                        // Offline moves do not update the stored fix, so the first move over 3 km
                        // after reconnecting triggers a fetch.
                        if (distance > 3 * 1000 && isConnected(MainActivity.this)){

                ((StoredVariables) MainActivity.this.getApplication()).setLocation(loc);
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                Log.d("frequentListener", "from ordinary location listener "+latitude+" and "+longitude);
                url = "http://bus.example/nearestStations.php?";
                url = url + "lat=" + latitude + "&long=" + longitude;
                new getBusStop().execute();
            }
            }
        }

        //This method is called when the provider is disabled by the user
        public void onProviderDisabled(String provider) {
        }

        //This method is called when the provider is enabled by the user
        public void onProviderEnabled(String provider) {
        }

        //This method is called when the provider status changes.
        // "status" parameter returns the new status of  the  provider.
        // The extras Bundle contains provider-specific status information
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
    /**
     * Applies the same first-fix and 3 km rule as MyLocationListener to fixes from the fused
     * provider.
     */
    private class MyGoogleLocationListener implements com.google.android.gms.location.LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            if(((StoredVariables)MainActivity.this.getApplication()).getLocation() == null) {

               Log.d("Google","location changed");
                longitude = loc.getLongitude();
                latitude = loc.getLatitude();
                if (loc != null) {
                    ((StoredVariables) MainActivity.this.getApplication()).setLocation(loc);
                }
                url = "http://bus.example/nearestStations.php?";
                url = url + "lat=" + latitude + "&long=" + longitude;
                new getBusStop().execute();
            }else{
                Location oldLoc = ((StoredVariables) MainActivity.this.getApplication()).getLocation();
                float distance = loc.distanceTo(oldLoc);
                if (distance > 3 * 1000 && isConnected(MainActivity.this)) {

                    ((StoredVariables) MainActivity.this.getApplication()).setLocation(loc);
                    latitude = loc.getLatitude();
                    longitude = loc.getLongitude();
                    Log.d("frequentListener ", "from google location listener "+latitude+" and "+longitude);
                    url = "http://bus.example/nearestStations.php?";
                    url = url + "lat=" + latitude + "&long=" + longitude;
                    new getBusStop().execute();
                }
            }
        }
    }
    /**
     * Does nothing unless the client is connected. Otherwise it registers a new fused listener
     * with mLocationRequest and keeps it in locationListener1 for onPause.
     */
    private void displayLocation() {

        Log.d("Location","displayLocation is called");

        if (mGoogleApiClient.isConnected()) {
                locationListener1 = new MyGoogleLocationListener();
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, locationListener1);
                isGoogleLocationListenerEnabled = true;
        }
    }
    /**
     * Asks for a fix every 180000 ms (3 minutes), accepts updates as often as every 1000 ms, and
     * uses balanced power accuracy.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(180000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }


    /**
     * Reports whether the GPS provider is enabled in the secure settings.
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
     * Shows a non-cancelable dialog whose "Gps On" button opens the location source settings.
     */
    protected void alertbox(String title, String mymessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your Device's GPS is disabled")
                .setCancelable(false)
                .setTitle("GPS status")
                .setPositiveButton("Gps On",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);

                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

   /**
    * The OK button opens the data roaming settings screen in a new task.
    */
   protected void noInternetAlert(){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setTitle("No Internet ");
        alertDialog.setMessage("Please Turn ON WiFi or Mobile Data");

        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(intent);

            }
        });
        alertDialog.show();
    }
    /**
     * Async task class to get json by making HTTP call
     * */
    private class getBusStop extends AsyncTask<Void, Void, Void> {

        /**
         * Clears the shared station names and the nearby list on the UI thread before the request
         * starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((StoredVariables)MainActivity.this.getApplication()).clearList("stationList");
            ((StoredVariables)MainActivity.this.getApplication()).getNearByStationList().clear();

        }

        /**
         * Appends the version and user to the current url. For example, "...?lat=12.5&long=77.6"
         * becomes "...?lat=12.5&long=77.6&versionCode=25&userId=" followed by androidId.
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response

            String url = MainActivity.url + "&versionCode="+vCode+"&userId="+androidId;
            Log.d("url",url);
            // A null result means the call failed; ServiceHandler may also have posted an error
            // message to mHandler.
            String jsonStr = sh.makeServiceCall(mHandler, url,
                    ServiceHandler.GET);

            Log.d("Response: ", "> " + jsonStr);

            if (jsonStr != null) {
                connection=true;
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    stations = jsonObj.getJSONArray("stations");

                    // A fresh list replaces the field. onPostExecute binds this new list, not the
                    // one the click handler or the refresh cleared.
                    stationList = new ArrayList<HashMap<String, String>>();
                    // An empty "stations" array counts as no data, so onPostExecute takes the
                    // no-stops path.
                    if(stations.length() == 0)
                        noData = true;
                    else
                        noData = false;

                    // looping through all stations
                    for (int i = 0; i < stations.length(); i++) {
                        JSONObject c = stations.getJSONObject(i);

                         stop1 = c.getString(TAG_STATION_NAME);
                        // Trims first and then turns '$' into spaces, so " Main$Road " becomes
                        // "Main Road".
                        stop1 = stop1.trim().replace('$',' ');
                        id2 = c.getString(TAG_STATION_ID);
                        String latitude = c.getString(TAG_LAT);
                        String longitude = c.getString(TAG_LONG);
                        // A non-numeric distance throws NumberFormatException; noData is then set
                        // to true, and rows added before the failure stay in the list.
                        Double dist = Double.parseDouble(c.getString("distance"));
                        String nBuses = c.getString("count_buses");

                        // distance rounded to one decimal place
                        Long rDist = Math.round(dist * 10);
                        Double rDist1 = rDist/10.0;
                        // tmp hashmap for single station
                        HashMap<String, String> station = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        station.put(TAG_STATION_ID, rDist1.toString()+" km");
                        station.put("id2",id2);
                        station.put(TAG_STATION_NAME, stop1);
                        station.put("number",nBuses);
                        station.put(TAG_LAT, latitude);
                        station.put(TAG_LONG, longitude);
                        // Rows with empty names are skipped, and since HashMap equality compares
                        // contents, exact duplicates are added only once.
                        if(stop1.isEmpty() != true) {
                            if (!stationList.contains(station)) {
                                stationList.add(station);
                                ((StoredVariables) MainActivity.this.getApplication()).setNearByStationList(station);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }catch(NumberFormatException e){
                      noData=true;
                    e.printStackTrace();
                }
            } else {
                // No response: mark the connection as failed and report no data.
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                connection=false;
                noData=true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            pb.setVisibility(View.INVISIBLE);
            reportAlert.setVisibility(View.VISIBLE);
            reportStopButton.setVisibility(View.VISIBLE);
            super.onPostExecute(result);
            if(noData == true&& !isException) {
                if(isConnected(MainActivity.this)) {
                    if(inHandler) {
                        noStop.setVisibility(View.INVISIBLE);
                        reportAlert.setVisibility(View.INVISIBLE);
                        reportStopButton.setVisibility(View.INVISIBLE);
                        Log.e("Nodata", "No data is here but wifi is there");
                    }else {
                        noStop.setVisibility(View.VISIBLE);
                        reportAlert.setVisibility(View.VISIBLE);
                        reportStopButton.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    Log.e("Nodata", "and no net");
                    ((StoredVariables) MainActivity.this.getApplication()).isNearByListComplete=false;
                    noInternet.setVisibility(View.VISIBLE);
                    noStop.setVisibility(View.INVISIBLE);
                    reportAlert.setVisibility(View.INVISIBLE);
                    reportStopButton.setVisibility(View.INVISIBLE);
                }
            }else{
                noStop.setVisibility(View.INVISIBLE);
                if(inHandler) {
                    reportAlert.setVisibility(View.INVISIBLE);
                    reportStopButton.setVisibility(View.INVISIBLE);
                    Log.e("Nodata else", "No data is here but wifi is there");
                }
                else {
                    reportAlert.setVisibility(View.VISIBLE);
                    reportStopButton.setVisibility(View.VISIBLE);
                }
            /**
                     * Updating parsed JSON data into ListView
                     * */
                    adapter = new SimpleAdapter(
                            MainActivity.this, stationList,
                            R.layout.list_item_station, new String[]{TAG_STATION_NAME, TAG_STATION_ID,
                            "id2", "number" }, new int[]{R.id.name,
                            R.id.id, R.id.id2, R.id.number });

                    setListAdapter(adapter);

                ((StoredVariables) MainActivity.this.getApplication()).isNearByListComplete=true;
                for( int i = 0; i<stationList.size(); i++) {
                    ((StoredVariables) MainActivity.this.getApplication()).setList("stationList", stationList.get(i).get(TAG_STATION_NAME));
                }

            }
        }

    }
    /**
     * Probes a public endpoint that answers HTTP 204 with an empty body when the internet is
     * reachable, and stores the answer in isConnectingToInternet.
     */
    public class checkInternet extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {

            try {
                HttpURLConnection urlc = (HttpURLConnection)
                        new URL("http://clients3.google.com/generate_204")
                                .openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                // Gives up connecting after 1500 ms; the resulting IOException is treated as no
                // internet.
                urlc.setConnectTimeout(1500);
                urlc.connect();
                // Any other answer, such as a login page returned with status 200, counts as no
                // internet access.
                if (urlc.getResponseCode() == 204 &&
                        urlc.getContentLength() == 0) {
                    isConnectingToInternet = true;
                    Log.e("Value", "true");
                }
                else{
                    isConnectingToInternet = false;
                    Log.e("Value","false");
                }
            } catch(IOException e){
                isConnectingToInternet=false;
                Log.e("WIFI", "Error checking internet connection",e);

            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
