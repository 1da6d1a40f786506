/*
 * Lets the user report a problem with one bus stop, named by the "stopName" and "stopId" extras,
 * by choosing a radio option. The click handler routes by the chosen label. "No Such Bus Stop" and
 * "All are correct" are sent from here through reportIssueOnSamePage and the reportIssueData task.
 * "Incorrect Bus Stop location" opens MapsActivity, and any other option opens ReportIssue, each
 * forwarding the stop and the stopList extra. Replies reach mHandler on the main looper, which
 * shows them as toasts and records success in StoredVariables.isBusSaved.
 */
package com.dorvovo.bustime;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedBack extends AppCompatActivity {

    String stationName;
    /**
     * Static, so each onCreate replaces it and every instance shares it. It holds the "stopList"
     * extra, which is forwarded to the next screen.
     */
    static public ArrayList<HashMap<String, String>> stationList;

    RadioGroup reportIssue;
    Button submit;
    String issue;
    Handler mHandler;
    String url;
    TextView textView;
    String stationId;
    RadioButton radioButton;
    String androidId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        androidId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);


        //Setting mHandler
        mHandler = new Handler(Looper.getMainLooper()) {
            // Shows each String from msg.obj as a toast. isBusSaved becomes true only when the
            // text equals "Details Saved" exactly, and false for any other message.
            public void handleMessage(Message msg) {

                // process incoming messages here

                String message = (String) msg.obj;

                Toast.makeText(FeedBack.this, message, Toast.LENGTH_LONG).show();

                if (!message.equals("Details Saved")) {
                    ((StoredVariables)getApplication()).isBusSaved = false;
                } else {
                    ((StoredVariables)getApplication()).isBusSaved = true;
                }
            }
        };

        Bundle stationDetails = getIntent().getExtras();
        stationName = stationDetails.getString("stopName");
        stationId = stationDetails.getString("stopId");

        // Unchecked cast: the extra must be an ArrayList of HashMap<String, String>, or null.
        stationList = (ArrayList<HashMap<String, String>>)
                getIntent().getSerializableExtra("stopList");


        reportIssue = (RadioGroup) findViewById(R.id.radioGroup);
        submit = (Button) findViewById(R.id.submitReport);
        textView = (TextView) findViewById(R.id.stopName);

        textView.setText(stationName);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button must be checked. With none checked, the id is -1, findViewById returns
                // null and the getText calls throw.
                int selectedId = reportIssue.getCheckedRadioButtonId();
                radioButton = (RadioButton) findViewById(selectedId);

                Intent nextActivity = new Intent(FeedBack.this,ReportIssue.class);
                Bundle stop = new Bundle();
                stop.putString("stopName", stationName);
                stop.putString("stopId", stationId);
                stop.putString("issue", (String) radioButton.getText());
                nextActivity.putExtras(stop);

                nextActivity.putExtra("stopList", stationList);

                // Labels are matched exactly, including their leading space. A label changed in
                // the layout falls through to the ReportIssue branch.
                if(radioButton.getText().equals(" No Such Bus Stop") || radioButton.getText().equals(" All are correct")){
                    issue = radioButton.getText().toString();
                    reportIssueOnSamePage();
                }else if(radioButton.getText().equals(" Incorrect Bus Stop location")){

                    Intent mapsIntent = new Intent(FeedBack.this,MapsActivity.class);
                    Bundle stop1 = new Bundle();
                    stop1.putString("stopName", stationName);
                    stop1.putString("stopId", stationId);
                    stop1.putString("issue", (String) radioButton.getText());
                    mapsIntent.putExtras(stop1);

                    mapsIntent.putExtra("stopList", stationList);

                    // Calling finish before startActivity takes this screen off the back stack, so
                    // pressing back on the next screen skips it.
                    finish();
                    startActivity(mapsIntent);
                } else {
                    finish();
                    startActivity(nextActivity);
                }
            }
        });

    }

    /**
     * Sends one of two fixed issue codes to feedback.php: "4" for a missing stop, sent only after
     * the user confirms in a dialog, and "5" for all correct, sent at once. issue must be set
     * before this is called.
     */
    private void reportIssueOnSamePage() {
        url="http://api.example/feedback.php?";

        if(issue.equals(" No Such Bus Stop")) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Are you sure?");
            alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    // The URL is built only on "yes", so choosing "No" leaves url at its base and
                    // sends nothing.
                    url = url + "&stationId=" + stationId + "&issue=" + "4" + "&userId=" + androidId;
                    Log.e("URL", url);
                    new reportIssueData().execute();
                    finish();
                }
            });

            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

        }else{
            // No confirmation is asked here. finish runs right after the task starts, and the task
            // keeps running after the screen closes.
            url = url + "&stationId=" + stationId + "&issue=" + "5" + "&userId=" + androidId;
            Log.e("URL", url);
            new reportIssueData().execute();
            finish();

        }
    }//reportIssueOnSamePage

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled. true is returned for every item, so no item
        // reaches the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return true;
    }

    /**
     * Reads url when doInBackground runs, so reportIssueOnSamePage must assign it before execute.
     * The response is only logged.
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

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(mHandler,url, ServiceHandler.GET);

            Log.d("Response: ", "> " + jsonStr);

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

        }
    }//reportIssueData

}//class FeedBack
