/*
 * Lets a user report a problem with a bus stop in one of two modes, chosen by the "issue" extra: a
 * wrong stop name, or a stop listed twice. onCreate reads the intent extras and fills a spinner
 * with the other stop names. A submit click builds a GET request in the shared field url and
 * starts reportIssueData, which sends it through ServiceHandler on a background thread. The
 * main-thread mHandler shows the reply string and stores on StoredVariables whether it was
 * "Details Saved". The repeated-stop mode takes two steps: submit calls repeatTwice() to swap in a
 * second panel, and submitNext then sends the report.
 */
package com.dorvovo.bustime;

import android.annotation.TargetApi;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportIssue extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    /**
     * These two flags choose what the submit button does. They are set in onCreate from the issue
     * extra and at most one is true; if the issue matches neither text, both stay false and submit
     * builds no request.
     */
    boolean isNameIncorrect=false;
    boolean isRepeatTwice=false;
    RelativeLayout nameIncorrect,repeatTwice,repeatNext;
    TextView stopName;
    Button back,submit,submitNext,name1,name2;
    Spinner spinner;
    EditText nameEdit;
    LinearLayout backLayout,submitLayout;
    /**
     * Stop records from the "stopList" extra, read by the keys "station_name" and "id2". The field
     * is static, so it is shared by every instance of this activity.
     */
    public static ArrayList<HashMap<String, String>> stationList;
    AutoCompleteTextView stationNameList;
    String androidId;
    /**
     * url is written by a click handler and read later by reportIssueData on its worker thread, so
     * it must be assigned before execute() is called.
     */
    String stationId,url,issue,stationName,repeatedName;
    Handler mHandler;
    @TargetApi(14)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bound to the main looper, so messages posted from the worker thread run the toast and
        // the flag update on the UI thread. message.obj is cast to String; only an exact "Details
        // Saved" sets isBusSaved true, and any other text sets it false.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                String result = (String) message.obj;
                Toast.makeText(ReportIssue.this,result,Toast.LENGTH_LONG).show();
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
        stationName=extras.getString("stopName");
        stationId=extras.getString("stopId");
        issue=extras.getString("issue");
        stationList=(ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("stopList");
        if(getIntent().hasExtra("stopList"))
        {
            // Logs only when the "stopList" extra is present.
            Log.e("Details-",stationId+"\n "+stationName+" \n"+issue);

        }
        spinner=(Spinner)findViewById(R.id.spinner);
        submit=(Button)findViewById(R.id.submit);
        submitNext=(Button)findViewById(R.id.submit1);
        back=(Button)findViewById(R.id.back);
        name1=(Button)findViewById(R.id.name1);
        name2=(Button)findViewById(R.id.name2);
        stopName=(TextView)findViewById(R.id.stop_name);
        stationNameList=(AutoCompleteTextView)findViewById(R.id.stopNameList);
        nameIncorrect=(RelativeLayout)findViewById(R.id.nameIncorrect);
        repeatTwice=(RelativeLayout)findViewById(R.id.repeatTwice);
        repeatNext=(RelativeLayout)findViewById(R.id.nextRepeatBus);
        submitLayout=(LinearLayout)findViewById(R.id.linearLayout3);
        backLayout=(LinearLayout)findViewById(R.id.nextRepeatBusLinear);
        nameEdit=(EditText)findViewById(R.id.nameEdit);

        spinner.setOnItemSelectedListener(this);
        stopName.setText(stationName);
        nameIncorrect.setVisibility(View.INVISIBLE);
        repeatTwice.setVisibility(View.INVISIBLE);
        repeatNext.setVisibility(View.INVISIBLE);
        backLayout.setVisibility(View.INVISIBLE);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The issue texts are compared exactly, including their leading space, as they arrive in
        // the extra.
        if(issue.equals(" Incorrect Bus Stop Name"))
        {
            nameIncorrect.setVisibility(View.VISIBLE);
            // Suggestions come from the application-wide stationList on StoredVariables, not from
            // the intent's list; a threshold of 1 shows matches after the first typed character.
            ArrayAdapter<String> stationAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,((StoredVariables) getApplication()).stationList);
            stationNameList.setAdapter(stationAdapter);
            stationNameList.setThreshold(1);
            isNameIncorrect=true;
            isRepeatTwice=false;
        }
        else if(issue.equals(" Same Bus Stop repeated twice"))
        {
            repeatTwice.setVisibility(View.VISIBLE);
            isRepeatTwice=true;
            isNameIncorrect=false;
        }



        List<String> stationNames;
        stationNames = new ArrayList<String>();
        // This placeholder sits at position 0, so the spinner starts on it; repeatTwice() compares
        // repeatedName with this text to detect that no real stop was chosen.
        stationNames.add("--Select Bus Stop--");


        // If copying the names throws a RuntimeException, for example because the list is null,
        // finish() asks the activity to close.
        try
        {
            for(int i=0;i<stationList.size();i++)
            {
                stationNames.add(stationList.get(i).get("station_name"));
            }


        }catch (RuntimeException e)
        {
            finish();
        }
        // Removes the first entry equal to the current stop's name, so a stop cannot be picked as
        // its own duplicate. For example, [placeholder, A, B] with stationName A becomes
        // [placeholder, B].
        stationNames.remove(stationName);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ReportIssue.this, android.R.layout.simple_spinner_item, stationNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // url is reset on every click so that parameters from an earlier attempt do not
                // pile up.
                url ="http://bus.transit.example/feedback.php?";
                if(isNameIncorrect)
                {
                    String correctName=stationNameList.getText().toString();
                    // Spaces become underscores before encoding, so "Main Road" is sent as
                    // "Main_Road". Issue code 1 marks a name correction.
                    if(!correctName.equals(""))
                    {
                        issue=issue.replace(" ", "_");
                        correctName=correctName.replace(" ", "_");
                        url = url+"&stationId="+encodeParam(stationId)+"&issue="+1+"&report="+encodeParam(correctName)+"&userId="+encodeParam(androidId);
                        Log.e("IN reportIssue URL", url);
                        // The task is started and then the activity is finished; the reply still
                        // reaches the user through mHandler's toast.
                        new reportIssueData().execute();
                        finish();
                    }
                    else
                    {
                        Toast.makeText(ReportIssue.this,"Bus Name can't be empty",Toast.LENGTH_SHORT).show();
                    }

                }
                else if(isRepeatTwice)
                {
                    repeatTwice();
                }
            }
        });
        submitNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local stopName hides the TextView field of the same name inside this
                // listener.
                String stopName=nameEdit.getText().toString();

                // stationId2 keeps the current stop's id unless an entry's name matches
                // repeatedName; the loop takes the "id2" of the first match.
                String stationId2=stationId;
                if(!stopName.equals("")) {
                    // find the id of the stop chosen as the repeated one
                    for (int j = 0; j < stationList.size(); j++) {

                        if (repeatedName.equals(stationList.get(j).get("station_name"))) {
                            stationId2 = stationList.get(j).get("id2");
                            break;

                        }

                    }
                    url = "http://bus.transit.example/feedback.php?";
                    // Issue code 3 marks a repeated stop; report is the chosen name with its
                    // spaces turned into underscores.
                    url = url + "&stationId=" + encodeParam(stationId) + "&issue=" + 3 + "&stationId2=" + encodeParam(stationId2) + "&report=" + encodeParam(nameEdit.getText().toString().replace(" ", "_")) + "&userId=" + encodeParam(androidId);
                    Log.e("URL", url);
                    new reportIssueData().execute();
                    finish();
                }
                else
                {
                    Toast.makeText(ReportIssue.this,"Stop Name can't be empty",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Undoes the panel swap made by repeatTwice(), returning to the spinner step.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLayout.setVisibility(View.VISIBLE);
                repeatNext.setVisibility(View.INVISIBLE);
                backLayout.setVisibility(View.INVISIBLE);
                repeatTwice.setVisibility(View.VISIBLE);
            }
        });
        // Because repeatTwice() disables nameEdit, these two buttons are the only way to fill it,
        // with either the current name or the repeated one.
        name1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.setText(stationName);
            }
        });
        name2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.setText(repeatedName);
            }
        });

    }

    /**
     * The first step of the repeat flow. It needs a real spinner choice; otherwise it shows a
     * toast and the panels stay as they are.
     */
    void repeatTwice()
    {
        issue=issue.replace(" ", "_");
        if(!repeatedName.equals("--Select Bus Stop--")) {
            name1.setText(stationName);
            name2.setText(repeatedName);
            repeatTwice.setVisibility(View.INVISIBLE);
            submitLayout.setVisibility(View.INVISIBLE);
            repeatNext.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.VISIBLE);
            nameEdit.setEnabled(false);
        }
        else
        {
            Toast.makeText(this,"Please choose one Bus Stop",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Stores the text of the selected entry; position 0 yields the placeholder text.
        String item = parent.getItemAtPosition(position).toString();
        repeatedName=item;
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        repeatedName=null;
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
     * String.valueOf turns null into "null" before encoding. UTF-8 is a charset every Java
     * platform must support, so the checked exception is only wrapped and rethrown.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The task runs once per report; its reply is only logged here, and the user sees the outcome
     * through mHandler.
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
