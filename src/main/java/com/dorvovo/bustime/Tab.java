/*
 * Hosts two tabs, Nearby and Map, each running its own activity inside the TabHost.
 */
package com.dorvovo.bustime;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The home screen: the nearby stops and their map, one tab each.
 */
public class Tab extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabHost tabHost = getTabHost();
        // The tag strings are the keys used to look tabs up, as the test's tabContent(tabs,
        // "Nearby") does.
        tabHost.addTab(tabHost.newTabSpec("Nearby").setIndicator("Nearby")
                .setContent(new Intent(this, MainActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("Map").setIndicator("Map")
                .setContent(new Intent(this, NearByMapView.class)));
    }
}
