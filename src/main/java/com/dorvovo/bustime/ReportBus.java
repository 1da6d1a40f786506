/*
 * Collects a user's report of a bus departure at a station (bus name, destination and an HH:mm
 * time) and forwards it to RequestFrom as Intent extras. onCreate reads the station id and name
 * from the launching intent, puts the current time in the time field, and ties the auto-complete
 * fields to busList and toList kept on the StoredVariables application object. getBusDetails
 * refills those lists from the server only when the station id differs from the stored one and a
 * stored distance exceeds 10. requsetFrom stores the last bus and destination, extends the
 * suggestion lists and starts RequestFrom. updateDB builds an add-time or add-bus URL from
 * index-aligned response lists.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Takes the user's report of a bus time and passes it on to RequestFrom
 */

public class ReportBus extends Activity implements AdapterView.OnItemSelectedListener {

    private static final String TAG_BUS_ID = "bus_id";//TAG for bus id
    private static final String[] paths = {"KMS", "Priyadarsini", "Soorya", "others"};
    /**
     * Becomes true when the autofill button fills both fields; requsetFrom sets it back to false
     * when the typed name or destination differs from the stored one, and passes the result to
     * RequestFrom.
     */
    public Boolean isSetAutoFill = false;
    Button autoFillButton;
    TextView TVHead;//Displaying the station name
    EditText bTime;//Input of Bus time by user
    AutoCompleteTextView from, to1;//input of BUS name, input of Source, Destinations
    updateTime uTime;//AysnTask to update the time 
    Button timePicker;
    RelativeLayout addBusForm, noInternetForm;//the child layouts
    ProgressBar pb2;
    LinearLayout layoutOfPopup;
    PopupWindow popupMessage;
    Button submitFrom,  submit,skip;
    TextView fromMessage;
    private Spinner spinner;
    private RelativeLayout newBusLayout;
    String s, sId, sName;//station id and name from the previous activity
    private static final String BUSES_AND_STATIONS_URL = "http://transit.example/getBusesAndStations.php?stationId=";
    /**
     * Starts as the bare base URL; onCreate appends the encoded station id before getBusDetails
     * reads it. Because the field is static, every instance shares it.
     */
    private static String url1 = BUSES_AND_STATIONS_URL;
    private static String url; //url built for adding the bus time
    private static String url2;

    //JSON Nodes
    JSONArray buses = null;
    JSONArray tos = null;
    String pTime = "";
    /**
     * Captured once in onCreate and used only as the starting time of the picker dialog, so the
     * picker opens at the time the screen was created.
     */
    int mHour, mMinute;
    String strDate;
    public Boolean connected;
    //Store the responses of bus details and destinations
    List<String> responseList = new ArrayList<String>();
    /**
     * responseList (names), responseList2 (destinations) and responseList3 (bus ids) are read by
     * updateDB index by index: one index describes one bus.
     */
    List<String> responseList2 = new ArrayList<String>();
    List<String> responseList3 = new ArrayList<String>();//Store bus IDs
    ArrayAdapter<String> adapter, adapter2;
    AutoCompleteTextView bName, bTo, textView;
    Bundle busDet = new Bundle();
    Intent i;
    String oldId;
    String androidId;
    Handler mHandler;
    /**
     * The first change after this is set is taken as the program's own update and only clears the
     * flag.
     */
    Boolean fTimeChange = true;//True while the time text is being set by the program
    Boolean stopUpdate = false;//Stops updating of time when true
    Boolean hasDesSet = false;//Set true when bus and destination is set

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // A change while the flag is already false counts as user input, so the clock-updating
            // task is cancelled and stops overwriting the field.
            if (!fTimeChange) {
                Toast.makeText(ReportBus.this, "text changed", Toast.LENGTH_SHORT).show();
                uTime.cancel(true);
            }
            fTimeChange = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flags are set before setContentView so they apply to the first layout pass.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.report_bus);
        autoFillButton=(Button)findViewById(R.id.autoFillButton);
        timePicker=(Button)findViewById(R.id.btTimePicker);
        autoFillButton.setVisibility(View.INVISIBLE);

        // A non-empty stored destination means an earlier report was submitted, so the autofill
        // button is shown and labelled with the stored bus name.
        if(!((StoredVariables)this.getApplication()).getDestination().isEmpty())
        {
            hasDesSet=true;
            autoFillButton.setVisibility(View.VISIBLE);
            autoFillButton.setText("Fill "+((StoredVariables)this.getApplication()).getBusName());
        }
        //Retriving value from handler
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message inputMessage) {
                String data = (String) inputMessage.obj;

                // The success text "Details Saved" is suppressed; any other message text is shown
                // to the user.
                if (!data.equals("Details Saved")) {
                    Toast.makeText(ReportBus.this, data, Toast.LENGTH_LONG).show();
                }


            }
        };

        // The device's ANDROID_ID is sent as the userId parameter in the URLs built by updateDB.
        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // The station id stored after the last successful parse in getBusDetails; comparing it
        // with sId decides whether to fetch again.
        oldId = ((StoredVariables) this.getApplication()).getStationId();

        bName = (AutoCompleteTextView) findViewById(R.id.editText4);
        bTime = (EditText) findViewById(R.id.name);
        // The time field is disabled, so only the picker dialog and the code itself change its
        // text.
        bTime.setEnabled(false);

        bTo = (AutoCompleteTextView) findViewById(R.id.time);
        TVHead = (TextView) findViewById(R.id.textView1);
        addBusForm = (RelativeLayout) findViewById(R.id.addBusForm);
        noInternetForm = (RelativeLayout) findViewById(R.id.noInternet);

        bName.requestFocus();

        Button retry = (Button) findViewById(R.id.retryBt);
        pb2 = (ProgressBar) findViewById(R.id.progressBar2);
        //Retrived the station name from the bundle in activity change
        Bundle bundle = this.getIntent().getExtras();
        // The launching intent must carry stationId and stationName extras; the id is URL-encoded
        // into url1 here.
        sId = bundle.getString("stationId");
        url1 = BUSES_AND_STATIONS_URL + encodeParam(sId);
        sName = bundle.getString("stationName");
        TVHead.setText(sName);
        Calendar c = Calendar.getInstance();

        // 24-hour, zero-padded format, so 9:05 pm becomes "21:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        strDate = sdf.format(c.getTime());
        bTime.setText(strDate);
        fTimeChange=true;

        url2="http://transit.example/getBusProx.php?stationId="+encodeParam(sId);

        addBusForm.setVisibility(View.INVISIBLE);
        noInternetForm.setVisibility(View.INVISIBLE);

        // Both adapters wrap the application-wide lists, so names gathered on earlier screens
        // appear as suggestions here.
        adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_layout, ((StoredVariables)this.getApplication()).busList);
        adapter2 = new ArrayAdapter<String>(this, R.layout.autocomplete_layout, ((StoredVariables)this.getApplication()).toList);

        textView = (AutoCompleteTextView) findViewById(R.id.editText4);
        to1 = (AutoCompleteTextView) findViewById(R.id.time);

        // Suggestions appear after one typed character.
        textView.setThreshold(1);//will start working from first input

        to1.setThreshold(1);//will start working from first input

        textView.setAdapter(adapter);
        to1.setAdapter(adapter2);
        submit = (Button) findViewById(R.id.submitBusTime);


        pb2.setVisibility(View.INVISIBLE);
        addBusForm.setVisibility(View.VISIBLE);

        Double oldD = ((StoredVariables)this.getApplication()).oldDistance;
        Double newD = ((StoredVariables)this.getApplication()).newDistance;
        Log.d("OldDouble", oldD.toString());
        Log.d("NewDouble", newD.toString());

        //Fetch the bus details again only for a different station
        if (!oldId.equals(sId)) {
            if (newD > 10 || oldD > 10) {
                ((StoredVariables)this.getApplication()).oldDistance = newD;
                new getBusDetails().execute();
            }
        } else {
            pb2.setVisibility(View.INVISIBLE);
        }

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requsetFrom();
            }
        });
        timePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the creation-time hour and minute in 12-hour mode (the false
                // argument). The chosen time is written zero-padded in 24-hour form, so 7 and 5
                // become "07:05".
                TimePickerDialog tpd= new TimePickerDialog(ReportBus.this,new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String time=hourOfDay+":"+minute;
                        time.trim();
                        bTime.setText(new DecimalFormat("00").format(hourOfDay)+":"+new DecimalFormat("00").format(minute));
                    }
                },mHour,mMinute,false);
                tpd.show();
            }
        });
        // Copies the stored bus name and destination into the fields; if the user edits either
        // afterwards, requsetFrom clears isSetAutoFill again.
        autoFillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bName.setText(((StoredVariables)ReportBus.this.getApplication()).getBusName());
                bTo.setText(((StoredVariables)ReportBus.this.getApplication()).getDestination());
                isSetAutoFill=true;
            }
        });
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Next on the bus name goes to the destination, past the time field that only the
                // picker sets, and Done on the destination submits. Returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    to1.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        bTime.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    to1.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        to1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done on the destination field submits the report, just as the submit button
                // does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    requsetFrom();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Reads and stores the entered values, adds new ones to the shared suggestion lists, checks
     * them, and starts RequestFrom with the extras name, time, to, sId and isSetAutoFill. An empty
     * name or destination returns early, but only after the storing and list steps have run.
     */
    public void requsetFrom() {



        String name = bName.getText().toString();
        String getName=((StoredVariables)this.getApplication()).getBusName();
        // The comparison is made only when a bus name was stored before; an edited name makes the
        // flag sent on false.
        if(!getName.isEmpty())
        {
            if(!name.equals(getName))
            {
                isSetAutoFill=false;
                Log.d("hasFromSet","Bus name is altered and the new isSEtAutoFill="+isSetAutoFill);

            }
        }
        // An empty name never overwrites the stored one, so the autofill button keeps offering the
        // last non-empty name.
        if(!name.isEmpty())
        ((StoredVariables)this.getApplication()).setBusName(name);
        String to = bTo.getText().toString();
        String getDest=((StoredVariables)this.getApplication()).getDestination();
        if(!getDest.isEmpty()) {
            if (!to.equals(getDest)) {
                isSetAutoFill = false;
                Log.d("hasFromSet", "to is altered and the new isSetAutoFill"+isSetAutoFill);

            }
        }
        if(!to.isEmpty())
        ((StoredVariables)this.getApplication()).setDestination(to);

        // These checks run before the empty checks below, so whatever non-blank text is typed is
        // added to the lists first.
        if(!name.trim().isEmpty() && !((StoredVariables)this.getApplication()).busList.contains(name)) {
            ((StoredVariables)this.getApplication()).busList.add(name);
            Log.d("Bus Name", name);
        }
        if(!to.trim().isEmpty() && !((StoredVariables)this.getApplication()).toList.contains(to))
            ((StoredVariables)this.getApplication()).toList.add(to);

        // The fields get the current adapters, then fresh adapters over the same application lists
        // are built for the next call.
        to1.setAdapter(adapter2);
        textView.setAdapter(adapter);
        adapter = new ArrayAdapter<String>(this, R.layout.autocomplete_layout, ((StoredVariables)this.getApplication()).busList);
        adapter2 = new ArrayAdapter<String>(this, R.layout.autocomplete_layout, ((StoredVariables)this.getApplication()).toList);


        // Text is trimmed and its spaces are replaced with '$', so " Town Hall " becomes
        // "Town$Hall"; getBusDetails turns '$' back into spaces when reading server names. Because
        // of the trim, input made only of spaces fails the empty checks below.
        to = to.trim().replace(' ', '$');
        name = name.trim().replace(' ', '$');
        String time = bTime.getText().toString();
        if (name.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Bus name cannot be empty", Toast.LENGTH_SHORT).show();
            return;
        }
        if (to.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Destination of bus is not given", Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        strDate = sdf.format(c.getTime());
        // The time field is normally filled by code or the picker; this fallback uses the current
        // time when it is blank.
        if (time.isEmpty()) {
            time = strDate;
            Toast.makeText(getApplicationContext(), "Time given as empty , Using current time", Toast.LENGTH_SHORT).show();
        }


        //activity change
        i = new Intent(this, RequestFrom.class);
        Log.d("Name", name);
        Log.d("Time", time);
        Log.d("to", to);
        busDet.putString("name", name);
        busDet.putString("time", time);
        busDet.putString("to", to);
        busDet.putString("sId", sId);
        busDet.putBoolean("isSetAutoFill",isSetAutoFill);

        i.putExtras(busDet);
        // The form is cleared and the time is reset to now before RequestFrom starts, so a return
        // to this screen shows a fresh form.
        bName.setText("");
        bTo.setText("");
        Calendar c1 = Calendar.getInstance();

        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
        strDate = sdf1.format(c1.getTime());
        bTime.setText(strDate);
        startActivity(i);
    }

    /**
     * Needs a connection; otherwise it only shows a toast. It sets url to addDeptTime with the bus
     * id if some index holds both the entered name and destination, and to addNewBus otherwise,
     * including when the lists are empty. The time gets ":00" appended, so "21:05" is sent as
     * "21:05:00".
     */
    public void updateDB() {
        if (isConnected(this)) {
            String name = bName.getText().toString().trim().replace(' ', '$');
            String to = bTo.getText().toString().trim().replace(' ', '$');
            String time = bTime.getText().toString();
            if (name.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Bus name cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            if (to.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Destination of bus is not given", Toast.LENGTH_SHORT).show();
                return;
            }
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            strDate = sdf.format(c.getTime());
            if (time.isEmpty()) {
                time = strDate;
                Toast.makeText(getApplicationContext(), "Time given as empty , Using current time", Toast.LENGTH_SHORT).show();
            }
            int n = responseList.size();

            Log.d("Name and To", name + to);
            url = "";
            for (int i = 0; i < n; i++) {
                Log.d("Response > ", responseList.get(i) + " " + responseList2.get(i));
                // A match stops the loop with the add-time URL; each non-matching index rewrites
                // the add-bus URL, so with no match that URL is what remains.
                if (responseList.get(i).equals(name) && responseList2.get(i).equals(to)) {
                    String bId = responseList3.get(i);
                    url = "http://transit.example/addDeptTime.php?busId=" + encodeParam(bId) + "&deptTime=" + encodeParam(time + ":00") + "&to=" + encodeParam(to) + "&userId=" + encodeParam(androidId)+"&stationId="+encodeParam(sId);
                    break;
                } else {
                    url = "http://transit.example/addNewBus.php?";
                    url += "stationId=" + encodeParam(sId) + "&busName=" + encodeParam(name) + "&deptTime=" + encodeParam(time + ":00") + "&to=" + encodeParam(to) + "&userId=" + encodeParam(androidId);
                }
            }
            if (n == 0) {
                url = "http://transit.example/addNewBus.php?";
                url += "stationId=" + encodeParam(sId) + "&busName=" + encodeParam(name) + "&deptTime=" + encodeParam(time + ":00") + "&to=" + encodeParam(to) + "&userId=" + encodeParam(androidId);
            }

            bName.setText("");
            bTo.setText("");
            bTime.setText(strDate);
            // Marks the next time-text change as the program's own for the text watcher.
            fTimeChange=true;
            //Refresh the autofill feature
            name = name.trim().replace('$', ' ');
            to = to.trim().replace('$', ' ');
            Log.d("Bus Name", name);
            if (!responseList.contains(name))
                responseList.add(name);
            if (!responseList2.contains(to))
                responseList2.add(to);
            textView.setAdapter(adapter);
            to1.setAdapter(adapter2);
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_gallery_item, responseList);
            adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_gallery_item, responseList2);
            Log.d("url", url);
        } else {
            Toast.makeText(this, "Unable to add BUS, please check INTERNET CONNECTION", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Form-encodes a value as UTF-8 for a query string, so a space becomes "+" and '$' becomes
     * "%24". String.valueOf turns null into "null"; UTF-8 is always supported, so the checked
     * exception is rethrown unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns true if either the Wi-Fi or the mobile network reports a connection; other network
     * types are not checked.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) || (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()))
            return true;
        else
            return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Only the last entry (index 3, matching the four-item paths array) shows newBusLayout;
        // the first three hide it.
        switch (position) {
            case 0:
                newBusLayout.setVisibility(View.GONE);
                break;
            case 1:
                newBusLayout.setVisibility(View.GONE);
                break;
            case 2:
                newBusLayout.setVisibility(View.GONE);
                break;
            case 3:
                newBusLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Polls the clock in the background until stopUpdate is set and publishes progress whenever
     * the formatted minute changes. It shares strDate and pTime with the UI thread through the
     * activity's fields.
     */
    private class updateTime extends AsyncTask<Void, String, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            while (!stopUpdate) {
                Calendar c = Calendar.getInstance();

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                strDate = sdf.format(c.getTime());


                // Publishes only when the minute text changes, for example from "21:05" to
                // "21:06"; pTime then keeps the value just seen.
                if (!pTime.equals(strDate))
                    publishProgress("");
                pTime = strDate;
            }

            return null;

        }

        /**
         * Runs on the UI thread and reads the shared strDate field, not the empty progress
         * argument.
         */
        protected void onProgressUpdate(String... progress) {

            bTime.setText(strDate);

        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }


    /*
    * the AsyncTask fetching the bus and destination names
    * */
    private class getBusDetails extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pb2.setVisibility(View.VISIBLE);
            addBusForm.setVisibility(View.INVISIBLE);

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            if (isConnected(ReportBus.this)) {
                // The result of the connectivity check is recorded in the activity's public
                // connected field.
                connected = true;
                ServiceHandler sh = new ServiceHandler();

                // Making a request to url and getting response
                String jsonStr = sh.makeServiceCall(mHandler, url1, ServiceHandler.GET);

                Log.d("Response: ", "> " + jsonStr);
                Log.d("URL : ", "> " + url1);

                if (jsonStr != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node containing the bus-details
                        buses = jsonObj.getJSONArray("buses");
                        tos = jsonObj.getJSONArray("stations");


                        //Get details Bus Details
                        for (int i = 0; i < buses.length(); i++) {
                            JSONObject jobj = buses.getJSONObject(i);
                            String bName = jobj.getString("name");
                            bName = bName.trim().replace('$', ' ');
                            if (!((StoredVariables) getApplication()).busList.contains(bName)) {
                                ((StoredVariables) getApplication()).busList.add(bName);
                                Log.d("responseList", bName);
                            }

                        }


                        for (int i = 0; i < tos.length(); i++) {

                            JSONObject tobj = tos.getJSONObject(i);
                            String bName = tobj.getString("name");
                            bName = bName.trim().replace('$', ' ');
                            if (!((StoredVariables) getApplication()).toList.contains(bName)) {
                                ((StoredVariables) getApplication()).toList.add(bName);
                                Log.d("responseList2", bName);
                            }
                        }
                        ((StoredVariables) getApplication()).setStationId(sId);


                    } catch (final JSONException e) {
                        e.printStackTrace();

                    }

                } else {

                    Log.e("ServiceHandler", "Couldn't get any data from the url");

                }

            } else {
                connected = false;
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Runs whether or not the fetch succeeded, so the form always comes back.
            pb2.setVisibility(View.INVISIBLE);
            addBusForm.setVisibility(View.VISIBLE);
        }
    };
}
