/*
 * Lets a user merge two bus entries that a stop lists as duplicates. The first two records of
 * busList come from the intent. mergeCommonData compares their name, to, from and time: matching
 * values are filled in, and differing ones get two choice buttons. The edit fields are disabled,
 * so values come only from those buttons or the time picker. One onClick method dispatches by view
 * id; submit checks that each field is non-empty, builds a GET url with both serial numbers and
 * sends it through reportIssueData, and mHandler shows the reply and sets isBusSaved.
 */
package com.dorvovo.bustime;

import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ReportIssueForBus extends AppCompatActivity implements View.OnClickListener{
    Button name1,name2,to1,to2,from1,from2,time1,time2,timepick,submit;
    EditText nameEdit,toEdit,fromEdit,timeEdit;
    String androidId,url;
    Handler mHandler;
    String stationName,busName,stationId,to,from,time;
    AutoCompleteTextView stationNameList;
    /**
     * Bus records from the "bus_list1" extra. Only indexes 0 and 1 are read when filling and
     * sending, so the list needs at least two entries.
     */
    public static ArrayList<HashMap<String, String>> busList;
    /**
     * Map keys for the bus records; TAG_NAME, TAG_TO, TAG_FROM and TAG_TIME also serve as intent
     * extra keys.
     */
    private static final String TAG_ID = "bus_id";
    private static final String TAG_NAME = "name";
    private static final String TAG_TO = "to";
    private static final String TAG_FROM = "from";
    private static final String TAG_TIME= "dept_time";
    private static final String TAG_SERIAL_NO= "sino";
    String repeatedName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue_for_bus);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        to1=(Button)findViewById(R.id.toButton1);
        to2=(Button)findViewById(R.id.toButton2);
        from1=(Button)findViewById(R.id.fromButton1);
        from2=(Button)findViewById(R.id.fromButton2);
        time1=(Button)findViewById(R.id.timeButton1);
        time2=(Button)findViewById(R.id.timeButton2);
        name1=(Button)findViewById(R.id.nameButton1);
        name2=(Button)findViewById(R.id.nameButton2);
        timepick=(Button)findViewById(R.id.timePick);
        submit=(Button)findViewById(R.id.submit);
        nameEdit=(EditText)findViewById(R.id.name);
        toEdit=(EditText)findViewById(R.id.to);
        timeEdit=(EditText)findViewById(R.id.time);
        fromEdit=(EditText)findViewById(R.id.from);

        // Runs on the main looper. An exact "Details Saved" reply sets StoredVariables.isBusSaved
        // true, and any other reply sets it false.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                String result = (String) message.obj;
                Toast.makeText(ReportIssueForBus.this,result,Toast.LENGTH_LONG).show();
                if(!result.equals("Details Saved"))
                {
                    StoredVariables sv = (StoredVariables)getApplication();
                    sv.isBusSaved=false;
                }
                else
                {
                    StoredVariables sv = (StoredVariables)getApplication();
                    sv.isBusSaved=true;
                }
            }
        };
        Bundle extras=getIntent().getExtras();
        stationName=extras.getString("station_name");
        // stationId is sent as the stationId parameter of the merge request.
        stationId=extras.getString("sId");
        busName=extras.getString(TAG_NAME);
        to=extras.getString(TAG_TO);
        from=extras.getString(TAG_FROM);
        time=extras.getString(TAG_TIME);
        busList=(ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("bus_list1");
        // Logs all six fields of every record, one Log call per field.
        for(int i=0;i<busList.size();i++) {
            Log.e(TAG_ID,busList.get(i).get(TAG_ID));
            Log.e(TAG_NAME,busList.get(i).get(TAG_NAME));
            Log.e(TAG_TO,busList.get(i).get(TAG_TO));
            Log.e(TAG_FROM,busList.get(i).get(TAG_FROM));
            Log.e(TAG_TIME,busList.get(i).get(TAG_TIME));
            Log.e(TAG_SERIAL_NO,busList.get(i).get(TAG_SERIAL_NO));
        }
        mergeCommonData();
        timepick.setOnClickListener(this);
        submit.setOnClickListener(this);



    }
    /**
     * For each of the four fields, compares record 0's value with record 1's using equals on
     * record 0's value. For example, to values "Depot" and "Depot" fill toEdit directly, while
     * "Depot" and "Market" show two buttons labelled with those values and a hint to choose one.
     */
    void mergeCommonData() {
        HashMap<String,String> hashMap=new HashMap<>();
        if(!(busList.get(0).get(TAG_NAME)).equals(busList.get(1).get(TAG_NAME)))
        {
            name1.setVisibility(View.VISIBLE);
            name2.setVisibility(View.VISIBLE);
            name1.setText(busList.get(0).get(TAG_NAME));
            name2.setText(busList.get(1).get(TAG_NAME));
            nameEdit.setHint("Choose one Bus");
            name1.setOnClickListener(this);
            name2.setOnClickListener(this);
            nameEdit.setEnabled(false);
        }
        else
        {
            nameEdit.setText(busList.get(0).get(TAG_NAME));
            nameEdit.setEnabled(false);

        }
        // Same comparison for the destination, with the to buttons and toEdit.
        if(!(busList.get(0).get(TAG_TO)).equals(busList.get(1).get(TAG_TO)))
        {
            to1.setVisibility(View.VISIBLE);
            to2.setVisibility(View.VISIBLE);
            to1.setText(busList.get(0).get(TAG_TO));
            to2.setText(busList.get(1).get(TAG_TO));
            toEdit.setHint("Choose one To");
            to1.setOnClickListener(this);
            to2.setOnClickListener(this);
            toEdit.setEnabled(false);
        }
        else
        {
            toEdit.setText(busList.get(0).get(TAG_TO));
            toEdit.setEnabled(false);

        }
        // Same comparison for the origin, with the from buttons and fromEdit.
        if(!(busList.get(0).get(TAG_FROM)).equals(busList.get(1).get(TAG_FROM)))
        {
            from1.setVisibility(View.VISIBLE);
            from2.setVisibility(View.VISIBLE);
            from1.setText(busList.get(0).get(TAG_FROM));
            from2.setText(busList.get(1).get(TAG_FROM));
            fromEdit.setHint("Choose one From");
            from1.setOnClickListener(this);
            from2.setOnClickListener(this);
            fromEdit.setEnabled(false);
        }
        else
        {
            fromEdit.setEnabled(false);
            fromEdit.setText(busList.get(0).get(TAG_FROM));

        }
        // If the times differ, the two buttons and the time picker button stay available. If they
        // match, the picker is set to GONE, so the shared time cannot be changed.
        if(!(busList.get(0).get(TAG_TIME)).equals(busList.get(1).get(TAG_TIME)))
        {
            time1.setVisibility(View.VISIBLE);
            time2.setVisibility(View.VISIBLE);
            time1.setText(busList.get(0).get(TAG_TIME));
            time2.setText(busList.get(1).get(TAG_TIME));
            timeEdit.setHint("Choose one Time");
            timeEdit.setEnabled(false);
            time1.setOnClickListener(this);
            time2.setOnClickListener(this);
            timeEdit.setEnabled(false);
        }
        else
        {
            timeEdit.setEnabled(false);
            timepick.setVisibility(View.GONE);
            timeEdit.setText(busList.get(0).get(TAG_TIME));

        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Handles clicks for submit, the time picker and whichever choice buttons mergeCommonData
     * registered. Each choice button copies its own label into the matching disabled edit field.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.submit:
                dataSendToServer();
                break;
            case R.id.nameButton1:
                nameEdit.setText(name1.getText());
                break;
            case R.id.nameButton2:
                nameEdit.setText(name2.getText());
                break;
            case R.id.toButton1:
                toEdit.setText(to1.getText());
                break;
            case R.id.toButton2:
                toEdit.setText(to2.getText());
                break;
            case R.id.timeButton1:
                timeEdit.setText(time1.getText());
                break;
            case R.id.timeButton2:
                timeEdit.setText(time2.getText());
                break;
            case R.id.timePick:
                // The picker opens at the current hour and minute, with the 24-hour view turned
                // off.
                final Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);

                // Launch Time Picker Dialog
                TimePickerDialog tpd = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                // The "00" pattern pads each part to two digits, so 9 and 5 become
                                // "09:05". Because hourOfDay runs from 0 to 23, the stored text is
                                // 24-hour even though the dialog shows 12-hour time.
                                String pattern = "00";
                                DecimalFormat decimalFormat = new DecimalFormat(pattern);
                                String minString= decimalFormat.format(minute);
                                String hourString= decimalFormat.format(hourOfDay);
                                timeEdit.setText(hourString
                                        + ":" +minString);
                            }
                        }, mHour, mMinute, false);
                tpd.show();
                break;
            case R.id.fromButton1:
                fromEdit.setText(from1.getText());
                break;
            case R.id.fromButton2:
                fromEdit.setText(from2.getText());
                break;
            default:break;
        }
    }
    /**
     * Reads the four fields, turning spaces into underscores in name, to and from but not in time.
     * Checks run in the order name, to, from, time; the first empty one shows a toast and nothing
     * is sent.
     */
    private void dataSendToServer()
    {
        String tOf=String.valueOf(toEdit.getText()).replace(" ","_");
        String fromOf=String.valueOf(fromEdit.getText()).replace(" ","_");
        String timeOf=String.valueOf(timeEdit.getText());
        String nameOf=String.valueOf(nameEdit.getText()).replace(" ","_");
        // The "sino" values of both records name the two entries being merged.
        String sinoID1=busList.get(0).get("sino");
        String sinoID2=busList.get(1).get("sino");

        if(nameOf.equals(""))
        {
            Toast.makeText(this,"Name can't be empty",Toast.LENGTH_SHORT).show();
        }
        else if(tOf.equals(""))
        {
            Toast.makeText(this,"To can't be empty",Toast.LENGTH_SHORT).show();
        }
        else if(fromOf.equals(""))
        {
            Toast.makeText(this,"From can't be empty",Toast.LENGTH_SHORT).show();
        }
        else if(timeOf.equals(""))
        {
            Toast.makeText(this,"Time can't be empty",Toast.LENGTH_SHORT).show();
        }
        else
        {
            url="http://bus.transit.example/feedbackforbus.php?stationId="+encodeParam(stationId);
            // added_from is always sent as "duplicate", and every value is URL-encoded.
            url=url+"&to="+encodeParam(tOf)+"&from="+encodeParam(fromOf)+"&time="+encodeParam(timeOf)+"&name="+encodeParam(nameOf)+"&userId="+encodeParam(androidId)+"&sino1="+encodeParam(sinoID1)+"&sino2="+encodeParam(sinoID2)+"&added_from=duplicate";
            // url is already set at this point, so the task reads the full request; the activity
            // then finishes while the task runs.
            new reportIssueData().execute();
            Log.e("URL",url);
            finish();
        }
    }

    /**
     * Turns null into "null" via String.valueOf, then URL-encodes as UTF-8; the checked exception
     * is wrapped as unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends url through ServiceHandler off the main thread, passing mHandler for the reply, and
     * only logs the returned string.
     */
    private class reportIssueData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);


            Log.d("Response: ", "> " + jsonStr);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }

    }

}
