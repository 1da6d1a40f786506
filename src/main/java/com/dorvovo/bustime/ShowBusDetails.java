/*
 * Shows a bus's name, departure time and destination, taken from the intent extras, and passes the
 * same three values to EditBus when the edit button is pressed.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ShowBusDetails extends Activity {
    String busName, time,
            to,from;
    TextView bName,bFrom,bTime,bTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_show_bus_details);
        // getExtras returns null when the intent has no extras, so this screen must be started
        // with "name", "dept_time" and "to".
        Bundle bundle = getIntent().getExtras();
        busName = bundle.getString("name");
        time = bundle.getString("dept_time");
        to = bundle.getString("to");

        bName = (TextView) findViewById(R.id.bName);
        // By view id, the "time" view gets the departure time and the "to" view gets the
        // destination, whatever the field names suggest.
        bTo = (TextView) findViewById(R.id.time);
        bTime = (TextView) findViewById(R.id.to);

        bName.setText(busName);
        bTo.setText(time);
        bTime.setText(to);

        Button editButton = (Button) findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ShowBusDetails.this, EditBus.class);
                // The keys sent on differ from the keys read above: name, dept_time and to go out
                // as bName, bTime and bTo.
                i.putExtra("bName", busName);
                i.putExtra("bTime", time);
                i.putExtra("bTo", to);
                ShowBusDetails.this.startActivity(i);
            }
        });


    }
}
