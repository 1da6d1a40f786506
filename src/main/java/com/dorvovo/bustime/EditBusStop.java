/*
 * Shows a full-screen form prefilled with the stop name from the "stopName" extra. Tapping submit
 * shows a "Changes Saved" toast.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class EditBusStop extends Activity {

    String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.edit_bus_stop);

        Button submit = (Button) findViewById(R.id.submitBusStop);

        // Extras must be present. Otherwise getExtras returns null and the getString call throws.
        Bundle data = getIntent().getExtras();

        name = data.getString("stopName");

        // A missing "stopName" key yields null, which is passed to setText unchanged.
        EditText editName = (EditText) findViewById(R.id.name);

        editName.setText(name);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(),"Changes Saved",Toast.LENGTH_LONG).show();
            }
        });
    }
}
