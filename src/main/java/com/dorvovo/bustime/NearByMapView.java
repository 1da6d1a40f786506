/*
 * Shows nearby bus stations as markers on a Google map, using a station list and user location
 * read from the application object (cast to StoredVariables). Both onCreate and onResume check
 * that object's list-complete flag: when set, they load the list and location and call
 * showMapView, which adds one marker per station and centres the camera on the user; otherwise
 * they show the no-map layout and call getListFromServer. Marker taps go through prevMarker, so
 * the first tap on a station selects it and a second tap on the same station opens BusList. GPS,
 * Play Services and connectivity checks are kept as helpers.
 */
package com.dorvovo.bustime;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class NearByMapView extends AppCompatActivity implements GoogleMap.OnMarkerClickListener,GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener,SeekBar.OnSeekBarChangeListener,
		OnMapReadyCallback ,GoogleMap.OnCameraChangeListener{

	/**
	 * Holds the user's location, not a station's, and serves as the camera target in showMapView.
	 */
	private LatLng StationPosition;
	private GoogleMap googleMap;
	String androidId;
	String orignal_latitude="11.2500"; String orignal_longitude="75.7700";
	String prevMarker="";
	boolean isGPSOn=false,isPlayServiceAvailable=false,isListAvailable=false;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Each list entry maps the TAG_ keys below to string values, which are parsed when the markers
	 * are built.
	 */
	ArrayList<HashMap<String, String>> nearByList; Location userLocation;
	private static final String TAG_STATION_NAME = "station_name";
	private static final String TAG_STATION_ID = "id2";
	private static final String TAG_LAT = "latitude";
	private static final String TAG_LONG = "longitude";
	Bundle bundle;
	LinearLayout noInternet; LinearLayout mapLayout,noMapLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so onResume can pass the same saved state to showMapView, which moves the camera
		// only on a fresh start.
		bundle =savedInstanceState;
		setContentView(R.layout.activity_near_by_map_view);
		mapLayout=(LinearLayout)findViewById(R.id.mapLayout);
		noInternet=(LinearLayout)findViewById(R.id.noInternetOnNearBY);
		noMapLayout = (LinearLayout)findViewById(R.id.noMap);

		mapLayout.setVisibility(mapLayout.GONE);
		noMapLayout.setVisibility(noMapLayout.GONE);
		noInternet.setVisibility(noInternet.GONE);

		nearByList = new ArrayList<HashMap<String, String>>();
		// The same flag is read again in onResume, so when it is set on a fresh start the map is
		// drawn twice, and the second pass clears it first.
		isListAvailable = ((StoredVariables) this.getApplication()).isNearByListComplete;
		if(isListAvailable == true){
			nearByList=((StoredVariables) this.getApplication()).getNearByStationList();
			userLocation=((StoredVariables) this.getApplication()).getLocation();
			mapLayout.setVisibility(mapLayout.VISIBLE);
			showMapView(savedInstanceState);

		}
		else{
			noMapLayout.setVisibility(noInternet.VISIBLE);
			getListFromServer();
		}

	}

	public void getListFromServer(){
	}
	public  void showMapView(Bundle savedInstanceState)
	{

		StationPosition=new LatLng(userLocation.getLatitude(),userLocation.getLongitude());

		try {
			 // The map is fetched from the fragment once and reused on every later call.
			 if (googleMap == null) {
				 googleMap = ((MapFragment) getFragmentManager().findFragmentById(
						 R.id.mapViewNearBy)).getMap();
			 }
			 googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			 for(int i=0; i<nearByList.size(); i++){
				 // Coordinates are stored as strings, so "11.2500" parses to 11.25; a missing or
				 // non-numeric value throws, and the catch below skips every remaining station.
				 LatLng latLng=new LatLng(Double.parseDouble(nearByList.get(i).get(TAG_LAT)),Double.parseDouble(nearByList.get(i).get(TAG_LONG)));
				 MarkerOptions mo = new MarkerOptions();
				 mo.position(latLng)
						 .title(nearByList.get(i).get(TAG_STATION_NAME))
						 .snippet(nearByList.get(i).get(TAG_STATION_ID));
				 Marker marker=googleMap.addMarker(mo);
				 // Only the first station's info window opens, so one station is labelled when the
				 // map appears.
				 if(i==0)
					 marker.showInfoWindow();
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After a restore the camera and listeners are left as they were, and only the markers are
		// rebuilt.
		if(savedInstanceState==null){
			CameraUpdate cameraUpdateStation = CameraUpdateFactory.newLatLng(StationPosition);
			CameraUpdate cameraUpdateZoom = CameraUpdateFactory.zoomTo(15);
			// The map jumps straight to the user's position and then animates the zoom to level
			// 15.
			googleMap.moveCamera(cameraUpdateStation);
			googleMap.animateCamera(cameraUpdateZoom);


			// Returning null from both methods makes the map fall back to its default info window,
			// which shows title and snippet.
			googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
				@Override
				public View getInfoWindow(Marker marker) {
					return null;
				}

				@Override
				public View getInfoContents(Marker marker) {
					return null;
				}
			});
			googleMap.setOnInfoWindowClickListener(this);
			googleMap.setOnMarkerClickListener(this);
			googleMap.setOnCameraChangeListener(this);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		isListAvailable = ((StoredVariables) this.getApplication()).isNearByListComplete;
		if(isListAvailable == true){
			// Markers are cleared before showMapView adds them again, so repeated resumes don't
			// stack duplicate markers.
			if (googleMap != null) googleMap.clear();
			nearByList=((StoredVariables) this.getApplication()).getNearByStationList();
			userLocation=((StoredVariables) this.getApplication()).getLocation();
			mapLayout.setVisibility(mapLayout.VISIBLE);
			noMapLayout.setVisibility(noMapLayout.INVISIBLE);
			showMapView(bundle);

		}
		else{
			mapLayout.setVisibility(mapLayout.INVISIBLE);
			noMapLayout.setVisibility(noMapLayout.VISIBLE);
			getListFromServer();

		}

	}
	@Override
	public void onMapReady(GoogleMap map) {
	}

	@Override
	public void onCameraChange(CameraPosition optional) {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
	    boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	    // do nothing
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    // do nothing
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		/* Open the details if same marker is clicked again*/
		String name = marker.getTitle();
		// The snippet carries the station id set in showMapView, and it identifies the station
		// across taps.
		String stationId = marker.getSnippet();
		Log.e("INFO;-",marker.getId()+marker.getSnippet()+marker.getPosition());
		// For example, tapping station "12" stores "12"; tapping it again matches and opens
		// BusList, while tapping another station in between replaces the stored id. The id is not
		// reset after opening, so a third tap on "12" opens it again.
		if(stationId.equals(prevMarker)) {
			//Open Details
			Intent i1 = new Intent(this,BusList.class);
			Bundle b1 =new Bundle();
			b1.putString("name",name);
			Log.e("MARKER:-","->"+name);
			b1.putString("stationId",stationId);
			b1.putString("activity_name","main");
			i1.putExtras(b1);
			// The whole station list goes along as a serializable extra so BusList gets the nearby
			// stops as well.
			i1.putExtra("stopList",nearByList);
			startActivity(i1);
		}else{
			prevMarker = stationId;
		}
		// Returning false lets the map run its default tap handling, which centres on the marker
		// and shows its info window.
		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	private Boolean displayGpsStatus() {
		ContentResolver contentResolver = getBaseContext()
				.getContentResolver();
		// Checks only the GPS provider, so network-based location doesn't count as on.
		boolean gpsStatus = Settings.Secure
				.isLocationProviderEnabled(contentResolver,
						LocationManager.GPS_PROVIDER);
		if (gpsStatus) {
			return true;

		} else {
			return false;
		}
	}

	protected void alertbox(String title, String mymessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog has fixed title and message text and can't be dismissed with the back button;
		// the user must choose a button.
		builder.setMessage("Your Device's GPS is disabled")
				.setCancelable(false)
				.setTitle("GPS status")
				.setPositiveButton("Gps On",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
												final int id) {
								// Opens the system location settings screen so the user can turn
								// GPS on.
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
		AlertDialog alert = builder.create();
		alert.show();
	}


	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			// Recoverable errors show the Play Services dialog with this request code; any other
			// failure closes the activity. Both cases return false.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("TAG", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}



	public boolean isConnected(Context context) {
		ConnectivityManager connec = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo can return null on devices without that network type, hence the null
		// checks before isConnected.
		android.net.NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		android.net.NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
			return true;
		}
		return false;
	}


}
