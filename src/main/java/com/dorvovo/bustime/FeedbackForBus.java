/*
 * Shows the details of one bus, taken from the launching intent's extras, and lists the station's
 * other buses from the "bus_list" extra once the row whose "sino" matches the current bus is
 * removed. When a row in that list is tapped, listHandler builds a map for that bus and appends it
 * to busListForRepeat, which starts out holding only the current bus. It then starts
 * ReportIssueForBus with that list and all of busDetails, and finishes. reportIssueOnSamePage
 * builds a GET URL from the bus fields and issue and runs reportIssueData in the background.
 * mHandler is handed to ServiceHandler and, on the main thread, toasts any String it receives and
 * records whether it was "Details Saved" in the application's isBusSaved flag.
 */
package com.dorvovo.bustime;

import android.content.Context;
import android.content.Intent;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedbackForBus extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener{


    ListView lv;
    /**
     * Static and holding every extra of the launching intent; listHandler forwards the whole
     * bundle to ReportIssueForBus with putExtras.
     */
    public static Bundle busDetails;
    String to,from,busName,time,busId,stationName,androidId,stationId;
    /**
     * After onCreate this no longer holds the current bus, and the adapter is given this same
     * list, so list positions in listHandler index it directly.
     */
    public static ArrayList<HashMap<String, String>> busList;
    /**
     * Index 0 is the current bus built in onCreate; listHandler adds the tapped bus at index 1 and
     * removes it again right after starting the next activity.
     */
    public static ArrayList<HashMap<String, String>> busListForRepeat;
    Handler mHandler;
    String url;
    TextView totv,fromtv;
    TextView timetv,nametv;
    Button submit;
    String issue;
    /**
     * Keys match those in the bus_list rows, so the maps built here can be read the same way as
     * the passed-in rows.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_TO = "to";
    private static final String TAG_FROM = "from";
    private static final String TAG_TIME = "dept_time";
    private static final String TAG_ID = "bus_id";
    private static final String TAG_SERIAL_NO = "sino";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_for_bus);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Bound to the main looper so the Toast and the application field are touched on the UI
        // thread even when the message is sent from doInBackground. message.obj must be a non-null
        // String: exactly "Details Saved" sets isBusSaved true, and any other text sets it false.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                String data = (String) message.obj;
                Toast.makeText(FeedbackForBus.this, data, Toast.LENGTH_LONG).show();
                if(!data.equals("Details Saved")){
                    ((StoredVariables) getApplication()).isBusSaved = false;
                } else {
                    ((StoredVariables) getApplication()).isBusSaved = true;
                }
            }
        };


        busListForRepeat = new ArrayList<HashMap<String,String>>() ;
        busDetails = getIntent().getExtras();
        stationName=busDetails.getString("station_name");
        stationId=busDetails.getString("sId");
        busName=busDetails.getString("name");
        to=busDetails.getString("to");
        from=busDetails.getString("from");
        time=busDetails.getString("dept_time");
        busId=busDetails.getString("bus_id");
        // The extra must be present and non-null, because the loop below calls size() on it.
        busList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("bus_list");
        String sino = busDetails.getString("sino");
        submit = (Button)findViewById(R.id.submitReport);
        totv = (TextView) findViewById(R.id.to);
        fromtv = (TextView) findViewById(R.id.from);
        timetv = (TextView) findViewById(R.id.time);
        nametv = (TextView) findViewById(R.id.name);
        totv.setText(to);
        nametv.setText(busName);
        fromtv.setText(from);
        timetv.setText(time);
        // Row for the current bus, which becomes busListForRepeat index 0; it has no
        // "from_include" key.
        HashMap<String, String> temp = new HashMap<String, String>();
        temp.put(TAG_NAME, busName);
        temp.put(TAG_TO, to);
        temp.put(TAG_TIME, time);
        temp.put(TAG_FROM, from);
        temp.put(TAG_ID, busId);
        temp.put(TAG_SERIAL_NO, sino);
        busListForRepeat.add(temp);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        lv = (ListView) findViewById(R.id.ListView);
        // If no row matches sino, index stays 0 and the first row is removed. The list must be
        // non-empty, and every row needs a "sino".
        int index=0;
        for(int i=0; i<busList.size(); i++){
            if(busList.get(i).get("sino").equals(sino)){
                index=i;
                break;
            }
        }
        // remove(int) removes by position, so the row at index goes and later rows shift down by
        // one.
        busList.remove(index);
        BuslistAdapter adapter = new BuslistAdapter(busList, this);
        lv.setAdapter(adapter);
        // Taps on rows go to listHandler.
        lv.setOnItemClickListener(listHandler);
    }


    /**
     * Spaces in issue, busName, to and from become underscores, so "City Express" is sent as
     * "City_Express"; stationId, androidId and time are appended as they are. issue must be
     * non-null here or replace throws. The fields are rewritten in place, so later reads see the
     * underscored values.
     */
    private void reportIssueOnSamePage(){
        url = "http://transit.example/feedbackforbus.php?";
        issue=issue.replace(" ", "_");
        busName=busName.replace(" ", "_");
        to=to.replace(" ", "_");
        from=from.replace(" ", "_");
        url = url + "&stationId=" + stationId + "&issue=" + issue + "&userId=" + androidId + "&busName=" + busName +"&to="+to+"&from="+from+"&time="+time;
        Log.e("URL", url);
        new reportIssueData().execute();
        // The activity closes at once while the task keeps running; the user sees the result as a
        // Toast through mHandler.
        finish();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {

    }
    /**
     * Sends the GET request to the url field off the main thread, so url must be set before
     * execute(); the response string is only logged.
     */
    private class reportIssueData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall(mHandler, url, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


        }
    }
    /**
     * name, time and to are read from the tapped row's views, while bus_id and sino come from
     * busList at the same position. The type-0 layout may have no from view, so a null lookup
     * falls back to "yet not set".
     */
    AdapterView.OnItemClickListener listHandler = new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            Log.d("AlterDetails", "Clicked in Adapter view of my listview");
            String nameTv = ((TextView) v.findViewById(R.id.name)).getText().toString();
            String timeTv = ((TextView) v.findViewById(R.id.time)).getText().toString();
            String toTv = ((TextView) v.findViewById(R.id.to)).getText().toString();
            String id_bus = busList.get(position).get("bus_id");
            String no_of_serial = busList.get(position).get("sino");
            String fromTv;
            if(v.findViewById(R.id.from)!=null){
                fromTv = ((TextView) v.findViewById(R.id.from)).getText().toString();
            } else {
                fromTv = "yet not set";
            }
            HashMap<String,String> temp = new HashMap<String, String>();
            temp.put(TAG_NAME, nameTv);
            temp.put(TAG_TO, toTv);
            temp.put(TAG_TIME, timeTv);
            temp.put(TAG_FROM, fromTv);
            temp.put(TAG_ID, id_bus);
            temp.put(TAG_SERIAL_NO, no_of_serial);
            // Goes in at index 1, after the current bus at index 0.
            busListForRepeat.add(temp);
            Intent in = new Intent(getApplicationContext(),ReportIssueForBus.class);
            in.putExtra("bus_list1", busListForRepeat);
            in.putExtras(busDetails);
            startActivity(in);
            // startActivity has already handed the extras over, so this puts busListForRepeat back
            // to just the current bus.
            busListForRepeat.remove(1);
            finish();
        }

    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String nameTv = ((TextView) view.findViewById(R.id.name)).getText().toString();
        String timeTv = ((TextView) view.findViewById(R.id.time)).getText().toString();
        String toTv = ((TextView) view.findViewById(R.id.to)).getText().toString();
        String approvals = ((TextView) view.findViewById(R.id.approvalHidden)).getText().toString();


        Log.d("AlterDetails", "Clicked in listview");
    }
    /**
     * Adapter with two row layouts chosen per row by getItemViewType. Because getViewTypeCount
     * returns 2, a recycled view passed in always matches its row's type, which is why inflation
     * happens only when v is null.
     */
    private class BuslistAdapter extends BaseAdapter{

        public ArrayList<HashMap<String, String>> allBusList;
        private LayoutInflater mInflator;
        private Context context;
        public BuslistAdapter(ArrayList<HashMap<String, String>> allBusList2,
                              Context _context) {
            this.allBusList = allBusList2;
            Log.d("manage_list", "BuslistAdapter Object created" + allBusList2);
            mInflator = LayoutInflater.from(_context);
        }

        @Override
        public int getViewTypeCount(){
            return 2;
        }
        @Override
        public int getCount(){
            return allBusList.size();
        }
        @Override
        public Object getItem(int position) {
            return allBusList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf compares maps by content, so a row equal to an earlier one gets that earlier
            // index; for example, if rows 2 and 5 are identical, position 5 returns 2.
            return allBusList.indexOf(getItem(position));
        }

        @Override
        public View getView(int i, View v, ViewGroup parent) {
            Log.d("manage_list", "GetView Called");
            int type = getItemViewType(i);
            if (v == null) {
                if (type == 0){
                    v = mInflator.inflate(R.layout.list_item_2, parent, false);
                } else {
                    v = mInflator.inflate(R.layout.list_item, parent, false);
                }
            }
            HashMap<String,String> hashMap = allBusList.get(i);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView timetv = (TextView) v.findViewById(R.id.time);
            TextView totv = (TextView) v.findViewById(R.id.to);
            TextView approvals = (TextView) v.findViewById(R.id.approvalHidden);
            // Only type-1 rows fill in the origin; type-0 rows show name, time and destination.
            if (type == 1){
                TextView fromtv = (TextView) v.findViewById(R.id.from);
                fromtv.setText(hashMap.get(TAG_FROM));
            }
            // Every row needs a non-null "name", or trim throws.
            name.setText((hashMap.get(TAG_NAME)).trim());
            timetv.setText(hashMap.get(TAG_TIME));
            totv.setText(hashMap.get(TAG_TO));
            return v;
        }
        /**
         * Every row must have a "from_include" value, or equals throws on null. The match is exact
         * and case-sensitive: "yes" gives type 1 (list_item), and anything else gives type 0
         * (list_item_2).
         */
        @Override
        public int getItemViewType(int pos){
            // rows that include an origin use the layout with a "from" field
            if (allBusList.get(pos).get("from_include").equals("yes")) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
