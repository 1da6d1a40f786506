/*
 * Shows a full-screen form prefilled with a bus's name, destination and time from the launching
 * intent's extras "bName", "bTo" and "bTime". Tapping the submit button shows a confirmation
 * toast.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;

public class EditBus extends Activity{

    String time,to,from,busName;
    EditText bName,bTo,bTime,bFrom;

    JSONArray stations = null;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window. This is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.edit_bus);

        // The intent must carry extras. Otherwise getExtras returns null and the getString calls
        // below throw a NullPointerException.
        Bundle data = getIntent().getExtras();

        busName = data.getString("bName");
        time = data.getString("bTime");
        to = data.getString("bTo");

        // These ids must exist in edit_bus. Otherwise findViewById returns null and the setText
        // calls below fail.
        bName = (EditText) findViewById(R.id.name);
        bTo = (EditText) findViewById(R.id.to);
        bTime = (EditText) findViewById(R.id.time);

        bName.setText(busName);
        bTo.setText(to);
        bTime.setText(time);

        Button submit = (Button) findViewById(R.id.submitBus);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), "Bus Details Updated",Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private class updateBus extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

        }

    }

}
