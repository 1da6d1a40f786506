/*
 * Lets a user report a new bus stop: they type its name and confirm they are standing there, then
 * the activity takes one location fix and sends the name, coordinates and device id to a reporting
 * server as a GET query. Control runs from the submit button through displayAlert to
 * submitBusStop, which gets location from the fused provider through a GoogleApiClient when Play
 * services are available, or from LocationManager otherwise. The listener that receives a fix
 * stores the coordinates, stops updates, rebuilds url and calls addBusStop, which appends the
 * encoded name and starts GetId. GetId sends the request off the UI thread, stores the reply's
 * station_id in s and its outcome in connection, and on success opens BusList. The fields url,
 * name, s and connection are shared state written in that order across these steps.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself with buildGoogleApiClient, so it receives onConnected,
 * onConnectionSuspended and onConnectionFailed.
 */
public class ReportBusStop extends Activity implements ConnectionCallbacks,
        OnConnectionFailedListener{
	public AutoCompleteTextView stationName;
	/**
	 * Base of the report request; each location listener resets url to this text before appending
	 * lat and long, and addBusStop then appends stationName and userId.
	 */
	private static String url = "http://transit.example/reportStation.php?";
	/**
	 * Nearby-search query base; onCreate appends the passed-in coordinates and fixed search
	 * parameters to it.
	 */
	private static String url2 = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=";
	/**
	 * Key read from the server's JSON reply to get the new stop's id.
	 */
	private static final String TAG_STATION = "station_id";
	Button submit;
	double longitude, latitude;
	String androidId;
	/**
	 * Station id parsed by GetId.doInBackground and handed to BusList as the "stationId" extra.
	 */
	String s;
	
	String name;
	ProgressBar pb;
	ArrayAdapter<String> adapter;
	JSONObject id = null;
	  Boolean connection;
	List<String> responseList = new ArrayList<String>();
	JSONArray buseStops = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_report_bus_stop);
		// Bound to the main looper, so a message posted from GetId's background thread still shows
		// its toast on the UI thread; a message whose obj is "Details Saved" is shown silently.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String message = (String) msg.obj;
				if (!message.equals("Details Saved")) {
					Toast.makeText(ReportBusStop.this, message,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		// Get data from previous activity
		Bundle extras = getIntent().getExtras();
		String longi = extras.getString("longi");
		String lati = extras.getString("lati");
		// With lati "12.9" and longi "77.6", url2 becomes "...location=12.9,77.6" followed by the
		// fixed parameters on the next line.
		url2 += (lati + "," + longi);
		url2 += "&sensor=true&key=YOUR_API_KEY&rankby=distance&types=bus_station";
		androidId = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID);

		locationMangaer = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crta= new Criteria();
		// An empty Criteria with enabledOnly true picks any enabled provider; getLocation later
		// registers its listener on this provider.
		bestProvider= locationMangaer.getBestProvider(crta, true);
		
        stationName = (AutoCompleteTextView) findViewById(R.id.name);
        adapter = new ArrayAdapter<String>(
				this,
				android.R.layout.simple_gallery_item, responseList);

		submit = (Button) findViewById(R.id.submitButton);
		pb = (ProgressBar) findViewById(R.id.progressBar4);
		pb.setVisibility(View.INVISIBLE);
		
		// The button path asks for confirmation through displayAlert before anything is sent.
		submit.setOnClickListener(new View.OnClickListener() {
                      public void onClick(View view) {
                              if (stationName.getText().toString().trim().isEmpty()) {
                                      Toast toast = Toast
                                                      .makeText(
                                                                      getApplicationContext(),
                                                                      "Stop name cannot be empty",
                                                                      Toast.LENGTH_SHORT);
                                      toast.show();

                                      } else {
                                      displayAlert(stationName.getText().toString().trim());
                                      
                                      }
                      }
		});

		
		
		stationName.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The keyboard Done action skips the confirmation dialog and submits directly.
					submitBusStop();
					handled = true;
				}
				return handled;
			}
		});
		
		stationName.setDropDownBackgroundResource(R.color.indicator);
		// Suggestions start showing after one typed character.
		stationName.setThreshold(1);
		stationName.setDropDownBackgroundResource(R.color.indicator);
		stationName.setAdapter(adapter);
	}
	/**
	 * Hides the input and shows the progress bar, then starts a location request; the UI is
	 * restored here only on an empty name or no network, otherwise GetId.onPostExecute or
	 * onConnectionFailed restores it.
	 */
	void submitBusStop(){
		pb.setVisibility(View.VISIBLE);
		submit.setVisibility(View.INVISIBLE);
		stationName.setVisibility(View.INVISIBLE);
		if(isConnected(ReportBusStop.this)){
		name = stationName.getText().toString().trim();
		if (name.isEmpty()) {
			pb.setVisibility(View.INVISIBLE);
			submit.setVisibility(View.VISIBLE);
			stationName.setVisibility(View.VISIBLE);
			Toast.makeText(ReportBusStop.this,
					"Bus stop name cannot be empty", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ReportBusStop.this,
					"Fetching Location...", Toast.LENGTH_SHORT)
					.show();
			// The fused provider is used only when checkPlayServices returns true; otherwise
			// getLocation registers a LocationManager listener.
			if (checkPlayServices()){
				Log.i("Google","Using google play service");
				buildGoogleApiClient();
				isPlayserviceActive="true";
			}
			else{
				Log.i("Best Provider","Using Best Provider");
				new getLocation().execute();
			}
		}
		}else{
			pb.setVisibility(View.INVISIBLE);
			submit.setVisibility(View.VISIBLE);
			stationName.setVisibility(View.VISIBLE);
			Toast.makeText(ReportBusStop.this, "Not Connected to INTERNET",
					Toast.LENGTH_LONG).show();
		}
	}
	/**
     * Asks the user to confirm being at the bus stop before submitting it
     * */
	 public void displayAlert(String name) {
         AlertDialog.Builder builder = new AlertDialog.Builder(ReportBusStop.this);
         builder.setTitle("You should be physically there at "+name+" bus stop to add.")
                 .setMessage("Are you at "+name+" bus stop?")
                 .setCancelable(false)
                 .setPositiveButton("Yes",
                                 new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int id) {
                                        	 submitBusStop();
                                                 dialog.cancel();
                                         }
                                 })
                 .setNegativeButton("No",
                                 new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int id) {
                                                 dialog.cancel();
                                         }
                                 });
         AlertDialog alertDialog = builder.create();
         alertDialog.show();
 }

	/**
	 * Expects url to already hold the base plus lat and long from a location listener, so it must
	 * only run after a fix.
	 */
	public void addBusStop(){

		// Get data from previous activity
		Bundle extras = getIntent().getExtras();
		name = stationName.getText().toString().trim();
		// Get name entered by user
		if (name.isEmpty()) {
			Toast.makeText(ReportBusStop.this,
					"Bus stop name cannot be empty", Toast.LENGTH_SHORT).show();
		} else {
			// Spaces become '$' before encoding, and GetId.onPostExecute turns '$' back into
			// spaces; "Main St" becomes "Main$St", which URLEncoder sends as "Main%24St".
			name = name.replace(' ', '$');
			// Example result:
			// "...reportStation.php?lat=12.9&long=77.6&stationName=Main%24St&userId=<encoded id>".
			url += "&stationName=" + encodeQueryValue(name) + "&userId=" + encodeQueryValue(androidId);
			Log.d("URL", url);
			new GetId().execute();
		}
	}

	/**
	 * Returns null for null, which string concatenation then writes as the text "null"; every
	 * other value is form-encoded as UTF-8.
	 */
	private static String encodeQueryValue(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available on the Java platform, so this checked exception is wrapped
			// rather than declared.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Stops both kinds of location source so no listener calls addBusStop after the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationListener != null)
			locationMangaer.removeUpdates(locationListener);
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
	}

	  @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }

	    // Location updates intervals in sec
	    private static int UPDATE_INTERVAL = 10000; // 10 sec
	    private static int FATEST_INTERVAL = 5000; // 5 sec
	    private static int DISPLACEMENT = 10; // 10 meters

	    private LocationRequest mLocationRequest;
	    private GoogleApiClient mGoogleApiClient;

	    // boolean flag to toggle periodic location updates
	    private boolean mRequestingLocationUpdates = false;

	    String isPlayserviceActive="false";
	    
	/**
	 * Runs after buildGoogleApiClient's connect succeeds; location updates can only be requested
	 * once the client is connected.
	 */
	@Override
    public void onConnected(Bundle bundle) {
        Log.i("Google","Connected");
        displayLocation();
    }
	private LocationManager locationMangaer=null;
	private LocationListener locationListener=null;
	Boolean locationUp=false;
    private Boolean flag = false;
    String bestProvider;
	/**
	 * Used by the LocationManager path; handles only the first fix.
	 */
	private class MyLocationListener implements LocationListener{
		@Override
		public void onLocationChanged(Location loc) {
			
			longitude = loc.getLongitude();
			latitude = loc.getLatitude();
			Log.d("Location", longitude + " " + latitude);
			// Removing updates right away keeps later fixes from sending duplicate reports.
			locationMangaer.removeUpdates(locationListener);
			pb.setVisibility(View.INVISIBLE);
		// Resetting url drops any query left over from an earlier report before the new
		// coordinates are appended.
		url = "http://transit.example/reportStation.php?";
		url += "lat=" + latitude + "&long=" + longitude;
		addBusStop();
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
	}
	 /**
	  * Used by the fused-provider path; like MyLocationListener it reports once and then stops
	  * updates.
	  */
	 private class MyGoogleLocationListener implements
     com.google.android.gms.location.LocationListener {

     @Override
     public void onLocationChanged(Location loc) {
     	Log.d("Google", "location changed");
         longitude = loc.getLongitude();
         latitude = loc.getLatitude();
         LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener1);
         pb.setVisibility(View.INVISIBLE);
 		url = "http://transit.example/reportStation.php?";
 		url += "lat=" + latitude + "&long=" + longitude;
 		// The client is needed only for this one fix, so it is disconnected before the report is
 		// sent.
 		mGoogleApiClient.disconnect();
 		addBusStop();
     }

 }
	
	/**
	 * Reconnects, and onConnected then requests updates again with a new listener.
	 */
	@Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    /**
     * Restores the input so the user can try again; no message is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        pb.setVisibility(View.INVISIBLE);
        submit.setVisibility(View.VISIBLE);
        stationName.setVisibility(View.VISIBLE);
        
    }
    /**
     * True if either the Wi-Fi or the mobile network is connected; other network types count as
     * offline.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((networkInfo != null && networkInfo.isConnected()) || (mobile != null && mobile.isConnected())){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
    	boolean flag2=true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	flag2=false;
            } else {
            	//NOt supported.
            	flag2=false;
            }
           
        }
        return flag2;
    }
    
    /**
     * Creating google api client object
     * */
    
    protected synchronized void buildGoogleApiClient() {
    	Log.d("Google","Google API client builded");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        createLocationRequest();
        mGoogleApiClient.connect();
    }
    /**
     * Creating location request object
     * */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
       
    }
    /**
     * Shows a fixed-text GPS-disabled dialog whose "Gps On" button opens the system location
     * settings screen.
     */
    protected void alertbox(String title, String mymessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your Device's GPS is Disable")
                .setCancelable(false)
                .setTitle("** Gps Status **")
                .setPositiveButton("Gps On",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                                Intent myIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    final int id) {
                                // cancel the dialog box
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Reads the secure setting for whether the GPS provider is enabled.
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
    MyGoogleLocationListener locationListener1;
    /**
     * Requests location updates from the fused location provider
     * */
    private void displayLocation() {
    	Log.i("Location","displayLocation is called");
    	locationListener1  = new MyGoogleLocationListener();
    	LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest, locationListener1);
    }
	
	
        /**
         * Passed to ServiceHandler.makeServiceCall in GetId, letting it post String messages back
         * to the UI.
         */
        Handler mHandler;
	/**
	 * All the real work happens in onPreExecute on the UI thread, which requestLocationUpdates
	 * needs; doInBackground returns only a constant.
	 */
	class getLocation extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return "Executed";
		}

		protected void onPostExecute(String result) {

		}

		@Override
		protected void onPreExecute() {
			flag = displayGpsStatus();

			// With GPS on, a listener is registered here with a 1000 ms minimum time and 1 m
			// minimum distance.
			if (flag) {
				pb.setVisibility(View.VISIBLE);
				locationListener = new MyLocationListener();
				locationMangaer.requestLocationUpdates(bestProvider,
						1000, 1, locationListener);
				locationUp = true;
			} else {
				locationUp = false;
				alertbox("Gps Status!!", "Your GPS is: OFF");
			}

			pb.setVisibility(View.VISIBLE);
			// With GPS off, the user is sent to the alert, but a listener is still registered on
			// bestProvider, so both branches end with exactly one listener.
			if (!locationUp) {
				locationListener = new MyLocationListener();
				locationMangaer.requestLocationUpdates(bestProvider,
						1000, 1, locationListener);
			}

		}
	}
	/**
	 * Sends the finished url and turns the reply into connection and s for onPostExecute.
	 */
	private class GetId extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			submit.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplicationContext(),
					"Adding bus stop.Please wait..", Toast.LENGTH_SHORT)
					.show();
		}

		 @Override
         protected void onProgressUpdate(Void... values) {
                 super.onProgressUpdate(values);         
          }
		 
		@Override
		protected Void doInBackground(Void... arg0) {
			 
			 
			 // Checks the network again, since it may have dropped while waiting for the fix.
			 if((isConnected(ReportBusStop.this))){
                 // Creating service handler class instance
                 ServiceHandler sh = new ServiceHandler();
                 getApplicationContext();

                 // Making a request to url and getting response
                 String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);

                 Log.d("Response: ", "> " + jsonStr);

                 if (jsonStr != null) {

                         // connection is true only when a response came back and s is a non-empty
                         // station id after parsing; onPostExecute reads it on the UI thread.
                         connection=true;
                          try {
                                  JSONObject jsonObj = new JSONObject(jsonStr);
                                  // optString returns "" when station_id is missing, and the empty
                                  // check below treats that as a failure.
                                  s=  jsonObj.optString(TAG_STATION).toString();
                                  Log.w("myApp", s);

                          } catch (JSONException e1) {
                                  e1.printStackTrace();
                                  s = null;
                          }

                          // A JSON parse error, a missing key and an empty id all end as
                          // connection false.
                          if(s==null || s.isEmpty()){
                                  connection=false;
                                  
                          }

                          
                         
                 } else{
                         Log.e("ServiceHandler", "Couldn't get any data from the url");
                         
                         connection=false;
                 }}
			 else{
                         connection=false;        
                 }
			return null;
		}



		@Override
		protected void onPostExecute(Void result) {
			// Restores the input in every case, so a failed report can be resubmitted.
			pb.setVisibility(View.INVISIBLE);
			submit.setVisibility(View.VISIBLE);
			stationName.setVisibility(View.VISIBLE);
			if(connection){
			Toast.makeText(getApplicationContext(), "Bus Station Added", Toast.LENGTH_SHORT)
							.show();
			Intent intent = new Intent(ReportBusStop.this, BusList.class);
			 Bundle extras = new Bundle(); 
			 // Undoes the space-to-'$' mapping from addBusStop; a '$' the user typed also comes
			 // back as a space.
			 name=name.replace('$', ' ');
                extras.putString("name", name); 
                // Lets BusList know which screen opened it.
                extras.putString("activity_name","reportbus_stop");
                extras.putString("stationId", s);   
             intent.putExtras(extras);
                startActivity(intent);
		}else{
			// Shown for every failure case, including a reply without a station id.
			Toast.makeText(getApplicationContext(), "Unable to add bus stop.Please check internet connection", Toast.LENGTH_LONG).show();
			submit.setVisibility(View.VISIBLE);

           
		}
		}
		 
	 }

}
