/*
 * Collects where the bus comes from, suggesting entries from the application's fromList, and saves
 * the answer in StoredVariables. It then sends a GET that adds the bus with the name, destination,
 * time and stop id taken from the launching Intent. The URL sits in a static field that the click
 * handler writes and the sendBus background task reads. The server's verdict reaches the user as a
 * toast through mHandler on the main looper.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;


/**
 * Second step of reporting a bus: asks where the bus comes from, then sends the whole report
 * that ReportBus passed on.
 */
public class RequestFrom extends Activity {

    AutoCompleteTextView from;
    Button submitFrom;
    Handler mHandler;
    String name, to, time, sId, androidId;
    /**
     * Static, so every RequestFrom instance shares it; each click overwrites it before starting
     * sendBus.
     */
    private static String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_from);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                Toast.makeText(RequestFrom.this, (String) message.obj, Toast.LENGTH_LONG).show();
            }
        };

        // name and to come with '$' for spaces, time as HH:mm.
        Bundle busDet = getIntent().getExtras();
        name = busDet.getString("name");
        to = busDet.getString("to");
        time = busDet.getString("time");
        sId = busDet.getString("sId");

        final StoredVariables stored = (StoredVariables) getApplication();
        from = (AutoCompleteTextView) findViewById(R.id.from);
        from.setAdapter(new ArrayAdapter<String>(this, R.layout.autocomplete_layout, stored.fromList));
        // A threshold of 1 shows suggestions after the first typed character.
        from.setThreshold(1);
        // When isSetAutoFill is set, the field starts with the origin saved by the last submit.
        if (busDet.getBoolean("isSetAutoFill")) {
            from.setText(stored.getBusFrom());
        }

        submitFrom = (Button) findViewById(R.id.submitFrom);
        submitFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before storing, so the saved origin and the sent origin match; an empty
                // field is still sent.
                String busFrom = from.getText().toString().trim();
                stored.setBusFrom(busFrom);
                // Spaces in the origin become '$', matching how name and to arrive, and every
                // value passes through EditBusDetails.encodeParam. ":00" is appended after the
                // encoded time, so 08:30 is sent as 08:30:00.
                url = "http://transit.example/addBus.php?userId=" + EditBusDetails.encodeParam(androidId)
                        + "&from=" + EditBusDetails.encodeParam(busFrom.replace(' ', '$')) + "&busName=" + EditBusDetails.encodeParam(name)
                        + "&to=" + EditBusDetails.encodeParam(to) + "&deptTime=" + EditBusDetails.encodeParam(time) + ":00&stationId="
                        + EditBusDetails.encodeParam(sId) + "&added_from=report";
                Log.d("URL Request", url);
                new sendBus().execute();
                // The screen closes right after the task starts; the result arrives later as a
                // toast.
                finish();
            }
        });
    }

    private class sendBus extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr = new ServiceHandler().makeServiceCall(mHandler, url, ServiceHandler.GET);
            Log.d("Response: ", "> " + jsonStr);
            return null;
        }
    }
}
