/*
 * Builds one line of bus text plus a stop link from the launching Intent's extras, then opens the
 * system share chooser with it. The activity finishes at once, so only the chooser remains on
 * screen.
 */
package com.dorvovo.bustime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares one bus as text, with the link that opens its stop in the app, then closes.
 */
public class Share extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bus = getIntent().getExtras();
        String stationName = bus.getString("station_name");
        // The link ends with the stop id, a dash and the station name with spaces replaced by
        // underscores; for example, stop 7 "Main Road" gives 7-Main_Road.
        String link = "http://stopinfo.example/stationRecords.php?stationId=" + bus.getString("sId")
                + "-" + stationName.replace(' ', '_');
        String text = "Bus " + bus.getString("name") + " to " + bus.getString("to") + " leaves "
                + stationName + " at " + bus.getString("dept_time") + "\n" + link;

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, "Share bus via"));
        finish();
    }
}
