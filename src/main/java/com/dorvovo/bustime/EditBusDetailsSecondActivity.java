/*
 * Edits one bus entry. It reads the bus's name, departure time, origin, destination and ids from
 * intent extras, and prefills autocomplete fields whose suggestions come from lists held by the
 * StoredVariables application object. The time can be changed only through a TimePickerDialog. On
 * submit, submitBusDetails writes a GET request for addBus.php into the static url field, starts
 * reportBus and closes the screen. reportBus reads that url on a background thread and passes the
 * main-looper mHandler to ServiceHandler, so url must be assigned before reportBus is executed.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;

public class EditBusDetailsSecondActivity extends Activity {

    Handler mHandler;
    ArrayAdapter<String>adapterBusList;
    ArrayAdapter<String>adapterFromList;
    ArrayAdapter<String>adapterToList;
    AutoCompleteTextView busName;
    AutoCompleteTextView busFrom;
    AutoCompleteTextView busTo;
    EditText busTime;
    /**
     * Static and shared with reportBus, which reads it in doInBackground. A later submit from any
     * instance overwrites it.
     */
    static private String url;
    String sino;
    String name,time,from,to,station_name,sId,time1;
    Bundle data = new Bundle();
    Button submitDetailsButton;
    Button backButton;
    Button timePicker;

    String androidId;

    int mHour, mMinute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.edit_bus_details_second_activity);

        androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        Bundle busDetails = getIntent().getExtras();
        name = busDetails.getString("name");
        // dept_time must be present, because a null value makes the split below throw.
        time = busDetails.getString("dept_time");

        // Keeps the first whitespace-separated token, so "08:30 AM" becomes "08:30", the same
        // HH:mm form the picker produces.
        String splitString[] = time.split("\\s+");

        if(splitString[0] != null){
            time = splitString[0];
        }

        to = busDetails.getString("to");
        from = busDetails.getString("from");
        station_name = busDetails.getString("station_name");
        sId = busDetails.getString("sId");
        sino = busDetails.getString("sino");

        // The current time seeds the picker dialog. It is read once here, so the dialog opens at
        // the time the screen was created, not the time of the tap.
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        //Setting mHandler
        mHandler = new Handler(Looper.getMainLooper()) {
            // Runs on the main thread, so it can show toasts for messages posted during the
            // background request. msg.obj must be a non-null String, or the cast or equals call
            // throws. Both branches show the message text itself.
            public void handleMessage(Message msg) {

                // process incoming messages here

                String message = (String) msg.obj;

                if (!message.equals("Details Saved")) {
                    Toast.makeText(EditBusDetailsSecondActivity.this, message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(EditBusDetailsSecondActivity.this, "Details Saved", Toast.LENGTH_LONG).show();
                }
            }
        };

        submitDetailsButton = (Button) findViewById(R.id.submitDetails);
        backButton = (Button) findViewById(R.id.back);
        timePicker = (Button) findViewById(R.id.btTimePicker);

        busName = (AutoCompleteTextView) findViewById(R.id.name);
        busFrom = (AutoCompleteTextView) findViewById(R.id.from);
        busTo = (AutoCompleteTextView) findViewById(R.id.to);
        busTime = (EditText) findViewById(R.id.time);

        // Disabled so the time changes only through the picker button, which keeps the HH:mm form
        // that submitBusDetails extends with seconds.
        busTime.setEnabled(false);

        // Suggestions for name, destination and origin come from the application-wide lists under
        // the keys "name", "list" and "fromList".
        adapterBusList = new ArrayAdapter<>(this,R.layout.autocomplete_layout,((StoredVariables)this.getApplication()).getList("name"));
        adapterToList = new ArrayAdapter<>(this,R.layout.autocomplete_layout,((StoredVariables)this.getApplication()).getList("list"));
        adapterFromList = new ArrayAdapter<>(this,R.layout.autocomplete_layout,((StoredVariables)this.getApplication()).getList("fromList"));

        busName.setText(name);

        // The "yet not set" placeholder is shown as an empty field. from must not be null, or
        // equals throws.
        if(from.equals("yet not set")){
            busFrom.setText("");
        } else {
            busFrom.setText(from);
        }
        busTo.setText(to);
        busTime.setText(time);

        busName.setAdapter(adapterBusList);
        busFrom.setAdapter(adapterFromList);
        busTo.setAdapter(adapterToList);

        submitDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time can only be empty here if the dept_time extra was empty, since the
                // field is disabled.
                if(busTime.getText().toString().isEmpty()){
                    Toast.makeText(getApplicationContext(), "Time given as empty", Toast.LENGTH_SHORT).show();
                }else{
                    submitBusDetails();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        timePicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TimePickerDialog tpd = new TimePickerDialog(EditBusDetailsSecondActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int h, int m) {
                        String time = "" + h + ":" + m;
                        time.trim();
                        // DecimalFormat("00") pads each part to two digits: h=7 and m=5 give
                        // "07:05". h arrives as 0 to 23 even though the dialog shows a 12-hour
                        // clock.
                        busTime.setText(new DecimalFormat("00").format(h)+":"+new DecimalFormat("00").format(m));
                    }

                }, mHour, mMinute, false);

                tpd.show();
            }

        });

    }//onCreate

    /**
     * Reads the fields, then normalizes and encodes each value into the static url. It then starts
     * reportBus and finishes, and the request keeps running after the screen closes.
     */
    public void submitBusDetails(){

        url = "http://api.example/addBus.php?";

        name = busName.getText().toString();
        to = busTo.getText().toString();
        from = busFrom.getText().toString().trim();

        time1 = busTime.getText().toString();

        // Adds a given origin to the application-wide toList only if it is absent, so repeated
        // submits add no duplicates.
        if(!from.isEmpty() && !((StoredVariables)getApplication()).toList.contains(from)){
            ((StoredVariables)getApplication()).toList.add(from);
        }

        time1.trim();

        to = to.trim();
        // Trimming first stops edge spaces from turning into '$'. Inner spaces become '$' before
        // encoding, so "Main Street" is sent as "Main$Street".
        to = to.replace(' ','$');

        name = name.trim();
        name = name.replace(' ','$');

        from = from.trim();
        from = from.replace(' ','$');

        // Each value goes through EditBusDetails.encodeParam. The time gets ":00" seconds
        // appended, so "07:05" is sent as "07:05:00", and added_from is always "edit".
        url = url+"userId="+EditBusDetails.encodeParam(androidId)+"&from="+EditBusDetails.encodeParam(from)+"&busName="+EditBusDetails.encodeParam(name)+"&to="+EditBusDetails.encodeParam(to)+"&deptTime="+EditBusDetails.encodeParam(time1+":"+"00")+"&stationId="+EditBusDetails.encodeParam(sId)+"&added_from="+"edit"+"&sino="+EditBusDetails.encodeParam(sino);

        Log.d("URL Request", url);

        // execute runs doInBackground on a worker thread, and finish does not cancel it.
        new reportBus().execute();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private class reportBus extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            Log.d("EditBus","url:"+url);
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);

            Log.d("Response: ", "> " + jsonStr);

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

        }

    }

}
