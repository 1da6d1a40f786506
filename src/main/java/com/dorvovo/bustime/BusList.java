/*
 * Shows the buses leaving one station, fetched as JSON from a bus search service, and lets the
 * user narrow them by destination or departure time. onCreate reads the launching extras and
 * builds the query URL. It then either runs GetBuses or, when reopened from the filter screen,
 * rebuilds the list from the stored unfiltered result in checkAvailableList. GetBuses parses each
 * bus into a string map held in the static lists, and BuslistAdapter renders those maps. Row taps
 * open EditBusDetails, and a verified result triggers a fresh fetch with the same query.
 */
package com.dorvovo.bustime;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bus lists are kept in static fields so their contents outlive this instance while other screens
 * such as FilterActivity run, and per-screen state is kept in instance fields.
 */
public class BusList extends AppCompatActivity implements OnClickListener ,AdapterView.OnItemClickListener{

	private ProgressDialog pDialog;
	public ListView lv;

	// Bus search endpoints
	private static String url = "http://bus.transit-service.example/searchBus.php?";
	/**
	 * Station lookup endpoint; onCreate and the time picker append the station id to it.
	 */
	private static String url1 = "http://bus.transit-service.example/getBusesAndStations.php?stationId=";


	// JSON Node names
	private static final String TAG_ID = "bus_id";
	private static final String TAG_NAME = "name";
	private static final String TAG_TIME = "dept_time";
	private static final String TAG_APPROVAL = "approvals";
	private static final String TAG_SERIAL_NO = "sino";
	private static final String TAG_FROM = "from";
	private static final String TAG_PRED = "origin";
	private static final String TAG_TO = "to";
	private static final String TAG_VIA = "via";
	private static final String TAG_PRED_PRECENT = "conf";
	/**
	 * Last time chosen in the picker; GetBuses.onPreExecute copies it into mHour and mMinute while
	 * a time filter is active, so the picker reopens at that time.
	 */
	int prevHour;
	int prevMinute;
	// buses JSONArray
	JSONArray buses = null;
	JSONArray tos = null;

	/**
	 * Set by GetBuses from whether the response's buses array is empty; onPostExecute also checks
	 * busList.isEmpty(), because a null response leaves this flag unchanged.
	 */
	Boolean noData = true;
	Boolean connected = false;
	Boolean from_field_set = true;

	String androidId;
	String oldId;
	// Hashmap for ListView
	public static ArrayList<HashMap<String, String>> stationList;
	public static ArrayList<HashMap<String, String>> busList;
	public static ArrayList<HashMap<String, String>> busListtemp;
	public static ArrayList<String> toList;
	public static ArrayList<String> checkedToList;

	/**
	 * True when launched with activity_name "filter"; it makes onCreate refilter busListtemp
	 * locally instead of fetching, and makes GetBuses apply checkedToList to busList.
	 */
	public static Boolean findFilteredButton = false;

	ProgressBar pBar;
	TextView noBuses;
	int[] approval;
	String stationId, stationName,activity_name;
	Button filterButton;
	Button showStop,feedbackButton,reportBus,filterByTime;

	public static Context cont;
	private String timeForFilter = null;
	/**
	 * Set as soon as the time button is tapped, even if the dialog is then cancelled;
	 * onActivityResult uses it to keep the timeFilter parameter on reload.
	 */
	public Boolean isTimeFilterSelected =false;
	ProgressBar pbAuto;
	int mHour;
	int mMinute;

	//A received message handler for this Task
	Handler mHandler;

	/**
	 * Shared by both row-tap handlers and never cleared, so keys written by an earlier tap stay in
	 * it unless overwritten.
	 */
	Bundle data = new Bundle();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The device's ANDROID_ID is sent as the userId query parameter of every search.
		androidId = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		setContentView(R.layout.activity_filter_tab);

		reportBus = (Button) findViewById(R.id.reportBusButton);
		showStop = (Button) findViewById(R.id.busProfile);
		feedbackButton = (Button) findViewById(R.id.feedbackButton);
		filterButton = (Button) findViewById(R.id.filterButton);
		filterByTime = (Button)findViewById(R.id.filterTime);

		showStop.setVisibility(View.INVISIBLE);
		cont = getApplicationContext();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Instantiate and Declare the handler for receiving messages from the service call
		mHandler = new Handler(Looper.getMainLooper()) {

		    /** gets called on every message that is received */
		    public void handleMessage(Message message) {

		        // Process messages here
                String text = (String) message.obj;

				// Every message text is toasted except the exact string "Details Saved";
				// message.obj must be a String, or the cast above throws.
				if( !text.equals("Details Saved"))  {

	                Toast toast = Toast.makeText(BusList.this, text, Toast.LENGTH_LONG);
	                toast.show();
				}

		    }
		};



		oldId = ((StoredVariables)this.getApplication()).getStationId();
		Bundle bundle = getIntent().getExtras();
		// Two launch shapes are accepted: with an "INFO" extra the name and activity come from
		// "stationName" and "activity"; otherwise they come from "name" and "activity_name".
		if(getIntent().hasExtra("INFO")){
			stationName = getIntent().getExtras().getString("stationName");
		}
		else {
			stationName = bundle.getString("name");
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(stationName);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if(getIntent().hasExtra("INFO")){
			Bundle bund = getIntent().getExtras();
			stationId = bund.getString("stationId");
			activity_name=bund.getString("activity");

		}
		else {
			stationId = bundle.getString("stationId");
			activity_name=bundle.getString("activity_name");
		}
		// activity_name must be present; only "filter" and "main" change state here, and any other
		// value leaves the static lists as they were.
		if(activity_name.equals("filter")) {
			// An empty checked list is stored as null, which everywhere below means that every
			// destination is shown.
			if (!bundle.getStringArrayList("checkedToList").isEmpty()) {
				checkedToList = bundle.getStringArrayList("checkedToList");
			} else {
				checkedToList = null;
			}
			busListtemp = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("currentBusesList");
			findFilteredButton=true;
		}
		else if(activity_name.equals("main")){
			findFilteredButton=false;
			// The stop list is passed on unchanged to StationDetails from the menu and to
			// FeedBack.
			stationList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("stopList");

		}
		if(stationList!=null) {
			Log.e("statitonList", "has Data");
		}
		// The search URL is rebuilt from its base here because the static field may still carry a
		// timeFilter from an earlier instance.
		url = "http://bus.transit-service.example/searchBus.php?stationId=";
		url += stationId + "&userId=" + androidId;
		url1 += stationId ;

        // isTimeFilterSelected is still at its false default during onCreate, so the current time
        // is always taken here.
        if(!isTimeFilterSelected) {
			Calendar c = Calendar.getInstance();
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
		}
		// This string is not zero-padded, so 9:05 becomes "9:5"; the picker path pads both parts.
		timeForFilter = mHour+":"+mMinute;

		Log.d("URL",url);
		// Get listview
		TextView stopName = (TextView) findViewById(R.id.busStopName);
		stopName.setText(stationName);

		busList = new ArrayList<>();
		toList = new ArrayList<>();

		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(listHandler);
		pBar = (ProgressBar) findViewById(R.id.progressBar);
		// The spinner and the no-buses label stay hidden until GetBuses or checkAvailableList
		// decides what to show.
		pBar.setVisibility(View.INVISIBLE);
		noBuses = (TextView) findViewById(R.id.noBus);
		noBuses.setVisibility(View.INVISIBLE);

		reportBus.setOnClickListener(myhandler1);
		showStop.setOnClickListener(myhandler1);
		filterButton.setOnClickListener(myhandler1);
		filterByTime.setOnClickListener(myhandler1);
		feedbackButton.setOnClickListener(myhandler1);

		// A plain launch fetches from the network; a return from the filter screen reuses
		// busListtemp and only refilters it.
		if(!findFilteredButton) {
			new GetBuses().execute();
		}
		else
		{
			checkAvailableList();
		}

	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_bus_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean flag = true;
		// Returns true for the four items handled here and the superclass result for any other
		// item.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();

				break;
			case R.id.autopilot:
				Intent i = new Intent(this,AutoPilot.class);
				startActivity(i);

				break;
			case R.id.your_profile:
				Intent intent = new Intent(this,UserImageTake.class);
				startActivity(intent);
				break;


			case R.id.comment:
				Intent myintent = new Intent(BusList.this,StationDetails.class);
				Bundle stopDetails= new Bundle();
				stopDetails.putString("stopName",stationName);
				stopDetails.putString("stopId", stationId);
				myintent.putExtras(stopDetails);
				myintent.putExtra("stopList", stationList);
				startActivity(myintent);
				break;

			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		return flag;
	}
	
	
	/**
	 * Reads the shown values back from the tapped row's views and takes bus_id and sino from
	 * busList at the same position, so the bound adapter must be backed by busList. It opens
	 * EditBusDetails with request code 1, which onActivityResult uses to decide on a reload.
	 */
	AdapterView.OnItemClickListener listHandler = new  AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {			
			Log.d("AlterDetails", "Clicked in Adapter view of my listview");
			TextView tvName = (TextView) view.findViewById(R.id.name);
			
			String name = tvName.getText().toString();
			TextView tvTime = (TextView) view.findViewById(R.id.time);
			String time = tvTime.getText().toString();
			TextView tvTo = (TextView) view.findViewById(R.id.to);
			String to = tvTo.getText().toString();
			TextView tvApproval = (TextView) view.findViewById(R.id.approvalHidden);
			String approvalStr = tvApproval.getText().toString();
            TextView tvVia = (TextView) view.findViewById(R.id.via);
            String via = tvVia.getText().toString();
			
			// Only the list_item layout used for rows with a from value has this view; list_item_2
			// rows send the text "yet not set" instead.
			if(view.findViewById(R.id.from)!=null){
				TextView tvFrom = (TextView) view.findViewById(R.id.from);
				String from = tvFrom.getText().toString();
				data.putString("from", from);
			}
			else
				data.putString("from", "yet not set");

			
			String busId = busList.get(position).get(TAG_ID);
			String sino = busList.get(position).get(TAG_SERIAL_NO);

			Intent in = new Intent(getApplicationContext(), EditBusDetails.class);
			data.putString(TAG_ID,busId);
			data.putString(TAG_NAME, name);
			data.putString(TAG_TO, to);
			data.putString(TAG_TIME, time);
			data.putString(TAG_SERIAL_NO, sino);
			// The hidden approvals text holds the count as a decimal string; parseInt throws
			// NumberFormatException if it is anything else.
			int approval = Integer.parseInt(approvalStr);
			data.putInt(TAG_APPROVAL, approval);
			data.putString(TAG_VIA, via);
			Log.e("EditBusDetail","no of approval "+approval);
			data.putString("station_name",stationName);
            data.putString("sId",stationId);
			in.putExtra("bus_list", busList);
			in.putExtras(data);
			startActivityForResult(in,1);
		}
	};


	View.OnClickListener myhandler1 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.filterButton:

					// The filter screen is opened only when at least one bus is shown; otherwise a
					// toast reports that none were found.
					if(!busList.isEmpty()){
						Intent i2 = new Intent(BusList.this,FilterActivity.class);
						Bundle dataForFilter = new Bundle();
						dataForFilter.putStringArrayList("toList", toList);
						// In filter mode the previous choices and the unfiltered busListtemp are
						// sent, so filtering starts again from the full set. Otherwise busList
						// already holds every named bus.
						if(findFilteredButton){
							dataForFilter.putStringArrayList("checkedToList", checkedToList);
							i2.putExtra("currentBusesList", busListtemp);
						}
						else {
							i2.putExtra("currentBusesList", busList);
						}
						dataForFilter.putBoolean("isTimeFilterSelected",isTimeFilterSelected);
						dataForFilter.putString("name", stationName);
						dataForFilter.putString("stationId", stationId);
						i2.putExtras(dataForFilter);
						startActivity(i2);
						// This screen closes after launching the filter; the static lists keep
						// their contents after it closes.
						finish();
					}else{
						Toast.makeText(BusList.this,"No Buses Found",Toast.LENGTH_SHORT).show();

					}
					break;

				case R.id.filterTime:
					isTimeFilterSelected =true;
					// The picker opens at mHour:mMinute in 12-hour mode, the last argument being
					// false.
					TimePickerDialog tpd = new TimePickerDialog(BusList.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view, int hourOfDay,
													  int minute) {
									// Both parts are padded to two digits, so 7 and 5 give
									// "07:05", the form sent as timeFilter and shown on the
									// button.
									String time1 = new DecimalFormat("00").format(hourOfDay) + ":"
											+ new DecimalFormat("00").format(minute);
									time1 = time1.trim();
									timeForFilter = time1;
									prevHour = hourOfDay;
									prevMinute = minute;
									// The query is rebuilt with the chosen time, and the list is
									// cleared before the new fetch refills it.
									url = "http://bus.transit-service.example/searchBus.php?stationId=";
									url += stationId + "&userId=" + androidId;
									url1 += stationId;
									url += "&timeFilter="+timeForFilter;
									busList.clear();
									noBuses.setVisibility(View.INVISIBLE);
									filterByTime.setText("Time : "
											+ new DecimalFormat("00").format(hourOfDay) + ":"
											+ new DecimalFormat("00").format(minute));
									new GetBuses().execute();
									Toast.makeText(BusList.this, "Please wait...",
											Toast.LENGTH_SHORT)
											.show();

								}
							}, mHour, mMinute, false);

					tpd.show();

					break;

				case R.id.busProfile:
					Intent i1 = new Intent(BusList.this, StationDetails.class);
					Bundle stopDet = new Bundle();
					stopDet.putString("stopName",stationName);
					stopDet.putString("stopId",stationId);
					i1.putExtras(stopDet);
					startActivity(i1);
					break;

				case R.id.reportBusButton:
					Intent i = new Intent(BusList.this,ReportBus.class);
					Bundle det = new Bundle();
					det.putString("stationName",stationName);
					det.putString("stationId", stationId);
					i.putExtras(det);
					startActivity(i);
					break;

				case R.id.feedbackButton:
					Intent intent = new Intent(BusList.this,FeedBack.class);
					Bundle stopDetails= new Bundle();
					stopDetails.putString("stopName",stationName);
					stopDetails.putString("stopId", stationId);
					intent.putExtras(stopDetails);
					intent.putExtra("stopList", stationList);

					startActivity(intent);

				default:
					break;
			}

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TextView tvName = (TextView) view.findViewById(R.id.name);
		String name = tvName.getText().toString();
		TextView tvTime = (TextView) view.findViewById(R.id.time);
		String time = tvTime.getText().toString();
		TextView tvTo = (TextView) view.findViewById(R.id.to);
		String to = tvTo.getText().toString();
		TextView tvApproval = (TextView) view.findViewById(R.id.approvalHidden);
		String approvalStr = tvApproval.getText().toString();
		
		Log.d("AlterDetails", "Clicked in listview");
		Intent in = new Intent(BusList.this, ShowBusDetails.class);
		// Sends name, destination, time and the approvals count, all read from the row's views, to
		// ShowBusDetails through the shared data Bundle.
		data.putString(TAG_NAME, name);
		data.putString(TAG_TO, to);
		data.putString(TAG_TIME, time);
		int approval = Integer.parseInt(approvalStr);
		data.putInt(TAG_APPROVAL, approval);
		in.putExtras(data);
		startActivity(in);
	}

	/**
	 * Async task class to get json by making HTTP call
	 * */
	private class GetBuses extends AsyncTask<Void, Void, Void> {
		
		int temp;
		@Override
		protected void onPreExecute() {
			// An empty adapter replaces the old one before the fetch, so stale rows are not shown
			// while busList is cleared and refilled off the UI thread. The filter buttons stay
			// hidden until onPostExecute.
			super.onPreExecute();
				busList.clear();
				BuslistAdapter adapter = new BuslistAdapter(new ArrayList<HashMap<String, String>>(), BusList.this);
				lv.setAdapter(adapter);

				if(busListtemp!=null){
					busListtemp.clear();
				}
			BusList.this.pBar.setVisibility(View.VISIBLE);

			if(isTimeFilterSelected){
				mHour=prevHour;
				mMinute=prevMinute;
			}
			filterByTime.setVisibility(View.INVISIBLE);
				filterButton.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
				// Making a request to url and getting response
				ServiceHandler sh = new ServiceHandler();

				// Runs the blocking request on the worker thread; ServiceHandler gets mHandler to
				// post messages to the UI, and a null result means no data.
				String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);

				// Refilled with one entry per parsed bus, duplicates included, so two buses to the
				// same stop add that stop twice.
				toList.clear();
				Log.d("Response: ", "> " + jsonStr);

				if (jsonStr != null) {
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);

						// Getting JSON Array node
						buses = jsonObj.getJSONArray("buses");
						if (buses.length() == 0)
							noData = true;
						else
							noData = false;
						// looping through all buses
						for (int i = 0; i < buses.length(); i++) {
							JSONObject c = buses.getJSONObject(i);

							String id = c.getString("bus_id");
							String si_no = c.getString("sino");
							// '$' in names, origins, destinations and via lists is shown as a
							// space.
							String name = c.getString("name").trim()
									.replace('$', ' ');
							name = name.trim();
							int approval = c.getInt("approvals");
							String time = c.getString("dept_time");
							// Keeps only hour and minute, so "08:30:00" becomes "08:30"; dept_time
							// must contain at least one colon.
							String time_split[] = time.split(":");
							time = time_split[0] + ":" + time_split[1];
							String from = c.getString("from").trim()
									.replace('$', ' ');
							String to = c.getString("to").trim()
									.replace('$', ' ');
							String origin = c.getString("origin");
							String conf = c.getString("conf");
							String via = c.getString("via");
							// A JSON null via arrives as the text "null" and is kept as a marker
							// that the adapter uses to hide the via row; otherwise "A$B,C" becomes
							// "A B, C".
							if (!via.equals("null"))
								via = via.replace("$", " ").replace(",", ", ");

							// tmp hashmap for single bus
							HashMap<String, String> bus = new HashMap<String, String>();

							// adding each child node to HashMap key => value
							bus.put(TAG_ID, id);
							bus.put(TAG_TO, to);
							toList.add(to);

							bus.put(TAG_SERIAL_NO, si_no);

							bus.put(TAG_NAME, name);

							bus.put(TAG_TIME, time);
							bus.put(TAG_FROM, from);
							bus.put(TAG_APPROVAL, approval + "");
							bus.put(TAG_PRED, origin);
							bus.put(TAG_PRED_PRECENT, conf);
							bus.put(TAG_VIA, via);

							// from_include selects the row layout in
							// BuslistAdapter.getItemViewType.
							if (from.equals(""))
								{bus.put("from_include", "no");
								Log.d("manage_list", "set from_include to 'no'");}
							else{
								bus.put("from_include", "yes");
								Log.d("manage_list", "set from_include to 'yes'");
								// The application-wide lists grow across fetches, and the contains
								// check keeps each origin, bus name and destination only once.
								if(!((StoredVariables)BusList.this.getApplication()).fromList.contains(from)){
									((StoredVariables)BusList.this.getApplication()).fromList.add(from);
									Log.d("responseList", from);
								}
							}
							if(!((StoredVariables)BusList.this.getApplication()).busList.contains(name)){
								((StoredVariables)BusList.this.getApplication()).busList.add(name);
								Log.d("responseList", name);
							}
							if(!((StoredVariables)BusList.this.getApplication()).toList.contains(to)){
								((StoredVariables)BusList.this.getApplication()).toList.add(to);
								Log.d("responseList", to);
							}


							// adding bus to bus list
							if (!name.isEmpty()){
								// A bus is added unless filter mode is on with a checked list that
								// lacks its destination. busListtemp, when present, receives every
								// bus with a non-empty name. Buses with empty names are dropped
								// from both lists, though their destinations were already added to
								// toList.
								if (!findFilteredButton || checkedToList == null || checkedToList.contains(to))
									busList.add(bus);
								if(busListtemp!=null){
								busListtemp.add(bus);
								}
							}
						}
					} catch (JSONException e) {
						// Parsing stops at the first malformed entry, and the buses added before
						// it are still shown.
						e.printStackTrace();
					}

				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url");
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hide the progress bar


			BusList.this.pBar.setVisibility(View.INVISIBLE);
			filterByTime.setVisibility(View.VISIBLE);
			filterButton.setVisibility(View.VISIBLE);
				/**
				 * Updating parsed JSON data into ListView
				 * */

				 BuslistAdapter adapter = new BuslistAdapter(busList, BusList.this);

				 lv.setAdapter(adapter);


				// The label appears when the response had no buses or when none passed the name
				// and destination checks.
				if (noData || busList.isEmpty()) {
					noBuses.setVisibility(View.VISIBLE);
				}
			
		}
	}
		 /**
		  * Renders bus maps with two row layouts: type 1 (list_item, which has a from field) when
		  * from_include is "yes", and type 0 (list_item_2) otherwise. A view type count of 2 lets
		  * the ListView recycle each layout separately.
		  */
		 private class BuslistAdapter extends BaseAdapter {

		        private Context context;
		        public ArrayList<HashMap<String, String>> allBusList;
		        private LayoutInflater mInflator;

		        public BuslistAdapter(ArrayList<HashMap<String, String>> allBusList, Context context) {
		            this.allBusList = allBusList;
		            Log.d("manage_list", "BuslistAdapter Object created" + allBusList);
		            mInflator = LayoutInflater.from(context);
		        }

				@Override
				public int getViewTypeCount() {
					return 2;
				}

		        @Override
		        public int getCount() {
		            return allBusList.size();
		        }

		        @Override
		        public Object getItem(int position) {
		            return allBusList.get(position);
		        }

		        @Override
		        public long getItemId(int position) {
		            // Returns the index of the first equal map, which matches position unless two
		            // maps hold identical entries.
		            return allBusList.indexOf(getItem(position));
		        }

		        @Override
		        public View getView(int position, View v, ViewGroup parent) {
					Log.d("manage_list", "GetView Called");
					int type = getItemViewType(position);

					if( v == null) {
						if (type == 0)
							v = mInflator.inflate(R.layout.list_item_2, parent,false);
						else
							v = mInflator.inflate(R.layout.list_item, parent,false);
					}
		            HashMap<String, String> hashMap;
		            hashMap = allBusList.get(position);

					TableLayout tableLayout = (TableLayout) v.findViewById(R.id.table);
			       	TextView name = (TextView) v.findViewById(R.id.name);
					TextView time = (TextView) v.findViewById(R.id.time);
					TextView to = (TextView) v.findViewById(R.id.to);
					TextView approval = (TextView) v.findViewById(R.id.approvalHidden);
					TableRow tableRowVia = (TableRow) v.findViewById(R.id.table_row_5);
					TextView via = (TextView) v.findViewById(R.id.via);
					if(type ==1) {
						TextView from = (TextView) v.findViewById(R.id.from);
						from.setText(hashMap.get("from"));
					}

					name.setText(hashMap.get("name").trim());
		            time.setText(hashMap.get("dept_time"));
           			to.setText(hashMap.get("to"));
           			approval.setText(hashMap.get("approvals"));
					// Rows with origin "pred" are predictions, drawn in orange with their
					// confidence; dept_time "08:30" and conf "80" show as "08:30\t\tPrediction :
					// 80% sure".
					if (hashMap.get("origin").equals("pred")) {

						tableLayout.setBackgroundColor(getResources().getColor(R.color.orange));
						String msg = hashMap.get("dept_time") + "\t\tPrediction : " + hashMap.get("conf") + "% sure";
						time.setText(msg);

					}
					else
					{
						tableLayout.setBackgroundColor(getResources().getColor(R.color.darkMagenta));

					}

					via.setText(hashMap.get("via"));
					// The via row is hidden only for the "null" marker set during parsing.
					if (hashMap.get("via").equals("null"))
						tableRowVia.setVisibility(View.GONE);
					else
						tableRowVia.setVisibility(View.VISIBLE);
					return v;
		        }

				@Override
				public int getItemViewType(int position) {
					return (allBusList.get(position).get("from_include").equals("yes") ? 1 : 0);
				}
		    }


	/**
	 * Rebuilds busList from busListtemp without a network call; busListtemp must be non-null.
	 * Every destination is added to toList, and each entry is kept when checkedToList is null or
	 * contains its destination. The label shows when nothing was kept.
	 */
	public void checkAvailableList(){

			Boolean flag = false;

			busList.clear();
				for (int i = 0; i < busListtemp.size(); i++) {
					Log.e("busList",busListtemp.get(i).get("to"));
						toList.add(busListtemp.get(i).get("to"));
					if(checkedToList==null){

						busList.add(busListtemp.get(i));
						flag = true;
						continue;

					}else {

					if (checkedToList.contains(busListtemp.get(i).get("to"))) {
						flag = true;
						busList.add(busListtemp.get(i));
					}


				}
			}
		BuslistAdapter adapter = new BuslistAdapter(busList, BusList.this);
		lv.setAdapter(adapter);


		if (!flag) {
			noBuses.setVisibility(View.VISIBLE);
		}

	}

	public boolean isConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo networkInfoMom = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// True when the Wi-Fi or mobile network is connected; no other transport type is checked.
		return ((networkInfoWifi != null && networkInfoWifi.isConnected())||(networkInfoMom != null && networkInfoMom.isConnected()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the row tap; the list reloads only if the application's
		// verifiedBus flag is set, and that flag is cleared first so a later return does not
		// reload again.
		if(requestCode==1){
			if(((StoredVariables)getApplication()).verifiedBus){
				((StoredVariables)getApplication()).verifiedBus  = false;
				url = "http://bus.transit-service.example/searchBus.php?stationId=";
				url += stationId + "&userId=" + androidId;
				if (isTimeFilterSelected)
					url += "&timeFilter=" + timeForFilter;
				new GetBuses().execute();
			}
		}
	}

}
