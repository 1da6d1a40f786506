/*
 * Shows the buses leaving one stop as a list, fetched as JSON from a web service keyed by station
 * id, and reports the screen as a viewed page to the App Indexing API while it is visible.
 * onCreate takes the station id and name from a "temp_name" URL extra, from extras sent by another
 * screen, or from a VIEW deep link, then builds the request URL. It then either runs GetBuses or,
 * when opened with activity_name "filter", rebuilds the list from the passed-in buses through
 * checkAvailableList. GetBuses turns each bus into a string map in busList and toList, and
 * BuslistAdapter draws those maps. Several of these lists are public static, so they outlive a
 * single instance of the screen.
 */
package com.dorvovo.bustime;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppIndexingActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Keys used both to read each bus from the JSON response and to store it in the HashMap that
     * the adapter and click handlers read back.
     */
    private static final String TAG_TIME = "dept_time";
    private static final String TAG_NAME = "name";
    private static final String TAG_FROM = "from";
    private static final String TAG_TO = "to";
    private static final String TAG_SERIAL_NO = "sino";
    private static final String TAG_ID = "bus_id";
    private static final String TAG_APPROVAL = "approvals";
    private static final String TAG_PRED = "origin";
    private static final String TAG_PRED_PRECENT = "conf";
    private static final String TAG_VIA = "via";
    /**
     * Rows currently shown. It is cleared and refilled by GetBuses and checkAvailableList, and
     * list positions index into it.
     */
    public static ArrayList<HashMap<String, String>> busList;
    /**
     * Bus list handed in by the filter screen as "currentBusesList". checkAvailableList filters it
     * into busList, and GetBuses also appends to it whenever it is non-null.
     */
    public static ArrayList<HashMap<String, String>> busListtemp;
    /**
     * Destinations chosen on the filter screen. Null means no restriction, so checkAvailableList
     * keeps every bus.
     */
    public static ArrayList<String> checkedToList;
    /**
     * Destination of every fetched bus, repeats included. It is sent to the filter screen as
     * "toList".
     */
    public static ArrayList<String> toList;
    //variable for filter............................
    public static Boolean findFilteredButton=false;
    public static Context cont;
    String eventId;
    String stationName;
    String stationId;
    /**
     * Request URL read by GetBuses. onCreate and the time picker rebuild it from the fixed prefix
     * plus stationId, and the picker also adds a timeFilter.
     */
    private static String url = "http://stopinfo.example/searchBus.php?";
    private static String url1 = "http://stopinfo.example/getBusesAndStations.php?stationId=";
    String activity_name;      // to check from location and filter activity
    Button showStop;
    Button reportBus;
    Button filterButton;
    Button filterByTime;
    Handler mHandler;
    ProgressBar pBar;
    String oldId;
    int[] approval;
    /**
     * Start time of the time picker. onCreate sets it from the current clock, and onPreExecute
     * sets it from the last picked time once the time filter is on.
     */
    int mHour,mMinute;
    /**
     * Last time picked in the dialog. onPreExecute copies it into mHour/mMinute so the picker
     * reopens at that time.
     */
    int prevHour, prevMinute;
    /**
     * onCreate stores the unpadded form, e.g. 9:05 gives "9:5". The picker stores the zero-padded
     * "09:05", and only that form is put into the URL.
     */
    private String timeForFilter = null;
    public Boolean isTimeFilterSelected = false;        // to check if time filter is selected or not
    TextView noBuses;
    public ListView lv;
    ProgressBar pbAuto;
    private ProgressDialog pDialog;
    /**
     * One Bundle reused for every row click. Each click writes the same keys again before the
     * Bundle is copied into the intent.
     */
    Bundle data = new Bundle();
    /**
     * JSON array from the latest response. noData starts true and is set false only when a
     * response holds at least one bus.
     */
    JSONArray buses = null;
    JSONArray tos = null;
    Boolean noData = true;
    Boolean connected = false;
    Boolean from_field_set = true;
    /**
     * Set when opened with the "temp_name" or "activity_name" extras. onBackPressed then only
     * finishes instead of also starting Tab.
     */
    Boolean isFromSearchActivity = false;

    /**
     * App Indexing client. It is built in onCreate, connected in onStart and disconnected in
     * onStop.
     */
    private GoogleApiClient mClient;
    /**
     * Fixed values that describe the page reported to App Indexing in getAction.
     */
    private Uri mUrl;
    private String mTitle;
    private String mDescription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_indexing);

        mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        mUrl=Uri.parse("http://stopinfo.example");
        mTitle="Wiki Bus";
        mDescription="Bus Stop And Detail of Buses";
        Intent intent=getIntent();
        // There are three ways in: a "temp_name" extra carrying a URL, an "activity_name" extra
        // whose station comes from the extras read further down, or a launching intent whose data
        // may be a deep link.
        if(intent.hasExtra("temp_name")) {
            String url=intent.getStringExtra("url");
            isFromSearchActivity =true;
            // finish() only schedules the close, so the rest of onCreate still runs, with eventId
            // unset.
            if (url.equals("http://stopinfo.example/")){
                finish();
            }
            else {
                // The URL must hold a '-' after its last '='. For example, "...=12-Main_Road"
                // gives eventId "12" and stationName "Main Road". Only the first two parts are kept.
                String s1[]=url.substring(url.lastIndexOf("=")+1).replace("_"," ").split("-");
                // The part before the dash serves as both the event id and the station id.
                eventId=s1[0];
                stationName=s1[1];
                stationId=eventId;
                Log.e("Event id and name",eventId+"  "+stationName);

            }
        }
        else  if(intent.hasExtra("activity_name"))
        {
            isFromSearchActivity =true;
        }
        else {
            String action = intent.getAction();
            Uri data = intent.getData();
            String  dataStr=intent.getDataString();
            TextView textView = (TextView) findViewById(R.id.action_and_data);
            TextView stopNameApp=(TextView)findViewById(R.id.busStopNameApp);
            textView.setText("Action:-" + action + "\n" + "Data:-" + data);
            Log.e("URL APP;-"," "+action+" "+dataStr);
            // Only a VIEW intent that carries data is parsed. Any other launch leaves eventId and
            // stationName unset here.
            if("android.intent.action.VIEW".equals(action) && data != null){
                stationName=dataStr.substring(dataStr.lastIndexOf("-")+1);
                // eventId takes everything after the first '='. For example,
                // "...?stationId=12-Main_Road" becomes "12-Main_Road", then "12-Main Road" after
                // the underscore replace, and the split gives eventId "12" and stationName "Main
                // Road".
                eventId=dataStr.substring(dataStr.indexOf("=")+1);
                if(dataStr.startsWith("http://stopinfo.example/stationRecords.php?stationId")) {
                    Log.e("URL", eventId);
                    eventId=eventId.replace("_"," ");
                    String s[]=eventId.split("-");
                    eventId=s[0];
                    stationName=s[1];
                    stationId=eventId;
                    stopNameApp.setText(eventId);
                }

                else {
                    Log.e("datastr", " is " + dataStr);
                    finish();
                    Intent in1 = new Intent(this, Tab.class);
                    startActivity(in1);
                }

            }
        }
        reportBus = (Button) findViewById(R.id.reportBusButton);
        showStop = (Button) findViewById(R.id.busProfile);
        filterButton = (Button) findViewById(R.id.filterButton);
        filterByTime=(Button)findViewById(R.id.filterTime);
        showStop.setVisibility(View.INVISIBLE);
        // Static application context, so it stays valid after this activity is gone.
        cont = getApplicationContext();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Bound to the main looper so that messages posted from GetBuses' background thread can
        // show toasts. The message obj must be a String, or the cast throws.
        mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message message) {

                String data = (String) message.obj;

                // The "Details Saved" message is not shown. Every other text is shown as a long
                // toast.
                if (!data.equals("Details Saved")) {
                    Toast.makeText(AppIndexingActivity.this, data, Toast.LENGTH_LONG).show();
                }
            }
        };

        oldId = ((StoredVariables) getApplication()).getStationId();
        Bundle bundle = getIntent().getExtras();
        // Extras from another screen override any station name or id parsed above.
        if (getIntent().hasExtra("activity_name")) {
            stationName = bundle.getString("name");
            stationId = bundle.getString("stationId");
            activity_name = bundle.getString("activity_name");
            if (activity_name.equals("filter")) {
                // The filter screen must send a checkedToList. An empty list is stored as null,
                // which checkAvailableList reads as "keep all buses".
                if (!bundle.getStringArrayList("checkedToList").isEmpty()) {
                    checkedToList = bundle.getStringArrayList("checkedToList");
                } else {
                    checkedToList = null;// checking for null in checkAvailableList method
                }

                // Buses the filter screen received come back here, so the filtered view needs no
                // new fetch.
                busListtemp=(ArrayList<HashMap<String,String>>)getIntent().getSerializableExtra("currentBusesList");
                findFilteredButton = true;
            }  else {
                findFilteredButton = false;
            }
        } else {
            findFilteredButton = false;
            // Without extras, the station id is the one parsed from the link.
            stationId=eventId;
        }

        // The URL is rebuilt from the fixed prefix each time, so an earlier station id or time
        // filter left in the static field is dropped.
        url = "http://stopinfo.example/searchBus.php?stationId=";
        url = url + stationId;
        url1 = url1 + stationId;
        // The flag is always false at creation, so the picker starts at the current time.
        if (!isTimeFilterSelected) {
            Calendar c = Calendar.getInstance();
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMinute = c.get(Calendar.MINUTE);

        }
        timeForFilter = mHour + ":" + mMinute;
        Log.d("URL", url);
        TextView stopName = (TextView) findViewById(R.id.busStopName);
        stopName.setText(stationName);
        // Fresh lists replace the static ones left by any earlier instance. busListtemp is kept,
        // because checkAvailableList reads it.
        busList = new ArrayList<HashMap<String, String>>();
        toList = new ArrayList<String>();
        lv = getListView();
        // Row clicks are handled by listHandler, which opens EditBusDetails.
        lv.setOnItemClickListener(listHandler);

        pBar = (ProgressBar) findViewById(R.id.progressBar);
        pBar.setVisibility(View.INVISIBLE);
        noBuses = (TextView) findViewById(R.id.noBus);
        noBuses.setVisibility(View.INVISIBLE);

        reportBus.setOnClickListener(myhandler1);
        showStop.setOnClickListener(myhandler1);
        filterButton.setOnClickListener(myhandler1);
        filterByTime.setOnClickListener(myhandler1);

        // The list is fetched from the network unless this is a return from the filter screen,
        // where the list is rebuilt locally.
        if (!findFilteredButton) {
            new GetBuses().execute();
        } else {
            checkAvailableList();
        }
    }

    /**
     * Builds a completed view action for the fixed title, description and URL. onStart and onStop
     * each build an equal one, so start and end refer to the same page.
     */
    public Action getAction() {
        Thing object=new Thing.Builder().setName(mTitle).setDescription(mDescription).setUrl(mUrl).build();
        return new Action.Builder("http://schema.org/ViewAction").setObject(object).setActionStatus("http://schema.org/CompletedActionStatus").build();

    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before start is reported, and in onStop end is reported before
        // disconnect, so both calls use a connected client.
        mClient.connect();
        AppIndex.AppIndexApi.start(mClient,getAction());
    }

    @Override
    public void onStop() {

        AppIndex.AppIndexApi.end(mClient,getAction());
        mClient.disconnect();
        super.onStop();
    }

    @Override
    public void onClick(View view) {

    }


    /**
     * Collects the clicked row's displayed text and the bus_id and sino from busList at the same
     * position, then opens EditBusDetails with the whole busList as well. The position matches
     * busList because the adapter is built over busList.
     */
    AdapterView.OnItemClickListener listHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View row, int position, long arg3) {

            Log.d("AlterDetails", "Clicked in Adapter view of my listview");
            String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
            String time = ((TextView) row.findViewById(R.id.time)).getText().toString();
            String to = ((TextView) row.findViewById(R.id.to)).getText().toString();
            String approvalText = ((TextView) row.findViewById(R.id.approvalHidden)).getText().toString(); //don't show this
            String via = ((TextView) row.findViewById(R.id.via)).getText().toString();
            String from;
            // When the row has no from view, the placeholder "yet not set" is sent instead.
            if(row.findViewById(R.id.from)!=null) {
                from = ((TextView) row.findViewById(R.id.from)).getText().toString();
                data.putString("from", from);
            }
            else{
                data.putString("from","yet not set");
            }

            String busId = busList.get(position).get("bus_id");
            String sino = busList.get(position).get("sino");
            Intent in = new Intent(getApplicationContext(), EditBusDetails.class);
            data.putString("bus_id", busId);
            data.putString("name", name);

            data.putString("to", to);
            data.putString("dept_time", time);
            // The hidden approvals view holds the count as text set by the adapter. parseInt
            // throws if that text is not a whole number.
            int approvals = Integer.parseInt(approvalText);
            data.putInt("approvals", approvals);
            data.putString("sino", sino);
            Log.e("EditBusDetail", "no of approval " + approvals);
            data.putString("station_name", stationName);
            data.putString("sId",stationId);
            data.putString("via",via);
            in.putExtra("bus_list",busList);
            in.putExtras(data);
            startActivity(in);


        }
    };

    /**
     * Opens ShowBusDetails with only name, destination, time and approvals, all taken from the
     * clicked row's views.
     */
    public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
        String name = ((TextView) view.findViewById(R.id.name)).getText().toString();
        String time = ((TextView) view.findViewById(R.id.time)).getText().toString();
        String to = ((TextView) view.findViewById(R.id.to)).getText().toString();
        String approvalText = ((TextView) view.findViewById(R.id.approvalHidden)).getText().toString(); //don't show this
        Log.d("AlterDetails", "Clicked in listview");
        Intent in = new Intent(this, ShowBusDetails.class);
        data.putString("name", name);
        data.putString("to", to);
        data.putString("dept_time", time);
        int approvals = Integer.parseInt(approvalText);
        data.putInt("approvals", approvals);

        in.putExtras(data);
        startActivity(in);
    }


    /**
     * Draws each bus map with one of two row layouts. getItemViewType picks layout 1 when
     * "from_include" is "yes", and getViewTypeCount of 2 lets the ListView hand back only a
     * recycled view of the same type.
     */
    private class BuslistAdapter extends BaseAdapter {


        public ArrayList<HashMap<String, String>> allBusList;
        private LayoutInflater mInflator;
        private Context context;

        public BuslistAdapter(ArrayList<HashMap<String, String>> busList, Context c) {
            this.allBusList = busList;
            Log.d("manage_list", "BuslistAdapter Object created" + busList);
            mInflator = LayoutInflater.from(c);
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
            // Returns the first index of an equal map. If rows 2 and 5 hold identical maps,
            // position 5 gets id 2.
            return allBusList.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            Log.d("manage_list", "GetView Called");
            int type = getItemViewType(position);
            // A recycled view is reused as is. Its layout already matches, because the ListView
            // recycles by view type.
            if (v == null) {
                if (type == 0) {
                    v = mInflator.inflate(R.layout.list_item_2, parent, false);

                } else {
                    v = mInflator.inflate(R.layout.list_item, parent, false);
                }
            }

            HashMap<String, String> hashMap = allBusList.get(position);
            TableLayout tableLayout = (TableLayout) v.findViewById(R.id.table);
            TableRow tableRowVia = (TableRow) v.findViewById(R.id.table_row_5);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView time = (TextView) v.findViewById(R.id.time);
            TextView to = (TextView) v.findViewById(R.id.to);
            TextView approval = (TextView) v.findViewById(R.id.approvalHidden);
            TextView via = (TextView) v.findViewById(R.id.via);


            // Only type-1 rows have an origin to show.
            if (type == 1) {

                TextView from = (TextView) v.findViewById(R.id.from);
                from.setText(hashMap.get(TAG_FROM));

            }

            // Every map must hold name, dept_time, to, approvals, origin and via. A missing name,
            // origin or via throws on trim or equals. Maps built by GetBuses hold all of them.
            name.setText(hashMap.get(TAG_NAME).trim());
            time.setText(hashMap.get(TAG_TIME));
            to.setText(hashMap.get(TAG_TO));
            approval.setText(hashMap.get(TAG_APPROVAL));

            // Origin "pred" marks a predicted time. The row turns orange and shows e.g.
            // "08:15\t\tPrediction : 70% sure". All other rows are dark magenta.
            if (hashMap.get(TAG_PRED).equals("pred")) {
                tableLayout.setBackgroundColor(getResources().getColor(R.color.orange));
                String msg = hashMap.get(TAG_TIME) + "\t\t" + "Prediction : " + hashMap.get(TAG_PRED_PRECENT) + "% sure";
                time.setText(msg);
            } else {
                tableLayout.setBackgroundColor(getResources().getColor(R.color.darkMagenta));
            }
            via.setText(hashMap.get(TAG_VIA));
            // A via equal to the text "null" hides the whole via row.
            if(hashMap.get(TAG_VIA).equals("null"))
                tableRowVia.setVisibility(View.GONE);
            else
                tableRowVia.setVisibility(View.VISIBLE);

            return v;
        }

        @Override
        public int getItemViewType(int position) {

            // GetBuses sets "yes" exactly when the bus has a non-empty from.
            return allBusList.get(position).get("from_include").equals("yes") ? 1 : 0;
        }
    }

    /**
     * Handles all four buttons by view id.
     */
    View.OnClickListener myhandler1 = new View.OnClickListener() {
        @Override
        public void onClick(View b) {

            switch (b.getId()) {
                case R.id.reportBusButton:
                    Intent i = new Intent(AppIndexingActivity.this, ReportBus.class);
                    Bundle det = new Bundle();
                    det.putString("stationName", stationName);
                    det.putString("stationId", stationId);
                    i.putExtras(det);
                    startActivity(i);
                    break;

                case R.id.busProfile:
                    Intent i1 = new Intent(AppIndexingActivity.this, StationDetails.class);
                    Bundle det1 = new Bundle();
                    det1.putString("stopName", stationName);
                    det1.putString("stopId", stationId);
                    i1.putExtras(det1);
                    startActivity(i1);
                    break;
                case R.id.filterButton:
                    // The filter screen opens only when buses are shown. It gets every
                    // destination, the currently listed buses (the filtered busListtemp if a
                    // filter was already applied), the time-filter flag and the station, and this
                    // screen then finishes.
                    if (!busList.isEmpty()) {
                        Intent i2 = new Intent(AppIndexingActivity.this, FilterActivity.class);
                        Bundle dataForFilter = new Bundle();
                        dataForFilter.putStringArrayList("toList", toList);
                        if (findFilteredButton) {
                            dataForFilter.putStringArrayList("checkedToList", checkedToList);
                            i2.putExtra("currentBusesList", busListtemp);// list of buses after first filter
                        } else {
                            i2.putExtra("currentBusesList", busList);//list of all buses. no filter is applied.
                        }
                        dataForFilter.putBoolean("isTimeFilterSelected", isTimeFilterSelected);
                        dataForFilter.putString("name", stationName);
                        dataForFilter.putString("stationId", stationId);
                        dataForFilter.putString("activity_name_last", "AppIndexing");
                        i2.putExtras(dataForFilter);
                        startActivity(i2);
                        finish();
                    } else {
                        Toast.makeText(AppIndexingActivity.this, "No Buses Found", Toast.LENGTH_SHORT).show();
                    }
                    break;

                case R.id.filterTime:
                    // The flag is set when the dialog opens, before any time is chosen. The picker
                    // starts at mHour:mMinute in 12-hour mode.
                    isTimeFilterSelected = true;
                    TimePickerDialog tpd = new TimePickerDialog(AppIndexingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // DecimalFormat("00") pads to two digits, so 7 and 5 give "07:05".
                            String time = new DecimalFormat("00").format(hour)
                                    + ":" + new DecimalFormat("00").format(minute);
                            time.trim();
                            timeForFilter = time;

                            prevHour = hour;
                            prevMinute = minute;

                            url = "http://stopinfo.example/searchBus.php?stationId=";
                            url = url + stationId;
                            url1 = url1 + stationId;
                            // For example, this gives "...stationId=12&timeFilter=07:05",
                            // replacing any earlier time filter.
                            url = url + "&timeFilter=" + timeForFilter;
                            // The old rows and the "no buses" label are cleared before the new
                            // fetch.
                            busList.clear();
                            noBuses.setVisibility(View.INVISIBLE);
                            filterByTime.setText("Time : " + new DecimalFormat("00").format(hour)
                                    + ":" + new DecimalFormat("00").format(minute));
                            new GetBuses().execute();
                            Log.e("URL", url);
                            Toast.makeText(AppIndexingActivity.this, "Please wait...", Toast.LENGTH_SHORT).show();

                        }
                    }, mHour, mMinute, false);
                    tpd.show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Async task class to get json by making HTTP call
     */
    private class GetBuses extends AsyncTask<Void, Void, Void> {
        int temp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list is emptied and an adapter over an empty list is shown, so old rows vanish;
            // the background thread refills busList, which onPostExecute shows.
            busList.clear();
            BuslistAdapter ba = new BuslistAdapter(new ArrayList<HashMap<String, String>>(), AppIndexingActivity.this);
            lv.setAdapter(ba);
            // The filter-screen list is emptied too, so doInBackground's appends replace its
            // content instead of adding to it.
            if (busListtemp != null) {
                busListtemp.clear();
            }
            pBar.setVisibility(View.VISIBLE);
            // The last picked time becomes the picker's start time.
            if (isTimeFilterSelected) {
                mHour = prevHour;
                mMinute = prevMinute;
            }
            // The filter buttons stay hidden until onPostExecute, so they can't act on a partly
            // filled list.
            filterByTime.setVisibility(View.INVISIBLE);
            filterButton.setVisibility(View.INVISIBLE);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            Context c = getApplicationContext();
            // Runs on the background thread. mHandler lets the call post messages to the UI. A
            // null result leaves busList empty and noData unchanged.
            String jsonStr = sh.makeServiceCall(mHandler, url, ServiceHandler.GET);

            // Rebuilt for each response so destinations from the previous station or time don't
            // remain.
            toList.clear();
            Log.d("Response: ", "> " + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    buses = jsonObj.getJSONArray("buses");
                    if (buses.length() == 0) {
                        noData = true;
                    } else {
                        noData = false;
                    }

                    // looping through All Buses
                    for (int i = 0; i < buses.length(); i++) {
                        JSONObject c1 = buses.getJSONObject(i);
                        String id = c1.getString(TAG_ID);
                        // '$' in names is turned into a space, and the result is trimmed again.
                        String name = c1.getString(TAG_NAME).trim().replace('$', ' ');
                        name = name.trim();

                        int approval = c1.getInt(TAG_APPROVAL);
                        String time = c1.getString(TAG_TIME);
                        // Times must contain at least one ':', or timeSplit[1] throws. Seconds are
                        // dropped, so "08:15:00" becomes "08:15".
                        String[] timeSplit = time.split(":");
                        time = timeSplit[0] + ":" + timeSplit[1];// this is for removing sec from time in bus lsit
                        String from = c1.getString(TAG_FROM).trim().replace('$', ' ');
                        String to = c1.getString(TAG_TO).trim().replace('$', ' ');
                        String sino = c1.getString(TAG_SERIAL_NO);
                        String origin = c1.getString(TAG_PRED);
                        String conf = c1.getString(TAG_PRED_PRECENT);
                        String via=c1.getString(TAG_VIA);
                        // For example, "Old$Town,Market" becomes "Old Town, Market". The text
                        // "null" is left as is so the adapter can hide the via row.
                        if(!via.equals("null"))
                            via=via.replace("$"," ").replace(",",", ");
                        // tmp hash map for single BUS
                        HashMap<String, String> bus = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        bus.put(TAG_ID, id);
                        bus.put(TAG_TO, to);
                        bus.put(TAG_SERIAL_NO, sino);
                        // Destinations are recorded even for buses later dropped for having an
                        // empty name.
                        toList.add(to);
                        bus.put(TAG_NAME, name);
                        bus.put(TAG_TIME, time);
                        bus.put(TAG_FROM, from);
                        bus.put(TAG_APPROVAL, approval + "");
                        bus.put(TAG_PRED, origin);
                        bus.put(TAG_PRED_PRECENT, conf);
                        bus.put(TAG_VIA,via);
                        // An empty origin selects the layout without a from field (view type 0).
                        if (from.equals("")) {
                            bus.put("from_include", "no");
                            Log.d("manage_list", "set from_include to 'no'");

                        } else {
                            bus.put("from_include", "yes");
                            Log.d("manage_list", "set from_include to 'yes'");
                            // Application-wide lists collect distinct origins, bus names and
                            // destinations across every fetch. The contains checks keep out
                            // duplicates, and nothing here clears them.
                            if (!((StoredVariables) getApplication()).fromList.contains(from)) {
                                ((StoredVariables) getApplication()).fromList.add(from);
                                Log.d("responseList", from);
                            }
                        }
                        if (!((StoredVariables) getApplication()).busList.contains(name)) {
                            ((StoredVariables) getApplication()).busList.add(name);
                            Log.d("responseList", name);
                        }
                        if (!((StoredVariables) getApplication()).toList.contains(to)) {
                            ((StoredVariables) getApplication()).toList.add(to);
                            Log.d("responseList", to);
                        }
                        // Buses with an empty name are not listed.
                        if (!name.isEmpty()) {
                            busList.add(bus);
                            if (busListtemp != null) {
                                busListtemp.add(bus);
                            }
                        }
                    }
                } catch (JSONException e) {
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
            pBar.setVisibility(View.INVISIBLE);
            filterByTime.setVisibility(View.VISIBLE);
            filterButton.setVisibility(View.VISIBLE);

            // The adapter is built over the filled busList, so list positions line up with busList
            // for the click handler.
            BuslistAdapter ba = new BuslistAdapter(busList, AppIndexingActivity.this);
            lv.setAdapter(ba);
            // The "no buses" label shows when the response held no buses, or when every bus was
            // dropped or parsing failed first.
            if (noData || busList.isEmpty()) {
                noBuses.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Rebuilds busList from busListtemp, keeping buses whose destination is in checkedToList, or
     * all of them when it is null. busListtemp must be non-null. toList gets every destination,
     * kept or not. For example, destinations A, B, A with checked [A] give two A rows, and toList
     * holds A, B, A.
     */
    public void checkAvailableList() {
        Boolean flag = false;
        busList.clear();
        for (int i = 0; i < busListtemp.size(); i++) {
            Log.e("busList",busListtemp.get(i).get("to"));
            toList.add(busListtemp.get(i).get(TAG_TO));
            if (checkedToList == null) {
                busList.add(busListtemp.get(i));
                flag = true;
            } else if (checkedToList.contains(busListtemp.get(i).get(TAG_TO))) {
                flag = true;
                busList.add(busListtemp.get(i));
            }
        }
        AppIndexingActivity.BuslistAdapter ba = new AppIndexingActivity.BuslistAdapter(busList, this);
        lv.setAdapter(ba);
        // No bus matched, so the "no buses" label is shown.
        if (flag == false) {
            noBuses.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when either the Wi-Fi or the mobile network reports a connection.
     */
    public boolean isConnected(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ( (activeNetwork != null && activeNetwork.isConnected()) || (mobileNetwork != null && mobileNetwork.isConnected()))
            return true;

        else
            return false;
    }

    @Override
    public void onBackPressed(){
        finish();
        // When the screen was opened from a deep link without extras, Tab is started after this
        // screen finishes.
        if ((!isFromSearchActivity)) {
            Intent setIntent = new Intent(this, Tab.class);
            startActivity(setIntent);
        }
    }
}
