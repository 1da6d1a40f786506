/*
 * Shows the full-screen edit_bus_time layout and shows a "Bus Time Changed" toast when its submit
 * button is tapped. It reads no intent data.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class EditBusTime extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.edit_bus_time);

        // The id must exist in edit_bus_time. Otherwise findViewById returns null and
        // setOnClickListener throws.
        Button submit = (Button) findViewById(R.id.submitBusTime);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(),"Bus Time Changed",Toast.LENGTH_LONG).show();
            }
        });
    }

}
