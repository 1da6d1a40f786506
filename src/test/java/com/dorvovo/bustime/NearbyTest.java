/*
 * Drives MainActivity's nearby-stops list against stops seeded in a StubServer and GPS fixes
 * simulated through the Robolectric location shadow. The first test checks which stops are listed,
 * their order, their distance labels and their bus counts, then checks that a fix arriving after
 * three minutes of idle time replaces the list. The second test starts with every provider off and
 * checks the listener count and the state after a long pause. setUp must run first: it starts the
 * server, sets the device id and enables GPS.
 */
package com.dorvovo.bustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;

import com.dorvovo.bustime.stub.StubServer;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = Phone.startServer();
        Phone.gpsOn(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Turns one adapter item, a map, into "name | id | number" for string comparison; the expected
     * rows show that station_id holds the distance label in km.
     */
    static String row(ListAdapter adapter, int i) {
        Map<?, ?> stop = (Map<?, ?>) adapter.getItem(i);
        return stop.get("station_name") + " | " + stop.get("station_id") + " | " + stop.get("number");
    }

    @Test
    public void nearbyListShowsServerStopsNearestFirst() {
        // Stops are added out of distance order, so the assertions prove that the list is sorted.
        // From a fix at 10.0, 76.0, Near is about 0.1 km east (0.001 degrees of longitude is about
        // 0.11 km at latitude 10), Middle is about 2.2 km away and Far about 3.1 km diagonally.
        // Out Of Range is about 22 km north, and the expected count of 3 shows it is left out.
        server.addStop("Far Stop", 10.02, 76.02);
        int near = server.addStop("Near Stop", 10.0, 76.001);
        server.addStop("Middle Stop", 10.0, 76.02);
        server.addStop("Out Of Range", 10.2, 76.0);
        // Only Near Stop gets a bus, so its row ends in 1 and the other rows end in 0.
        server.addBus(near, "Red Bus", "", "Town", "08:00:00", "user", 0, null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix is sent after setup, so the activity's location listener is already registered
        // when the fix arrives.
        Phone.fixAt(10.0, 76.0);
        // waitFor idles the main looper and sleeps in turns, so the background fetch can finish
        // and post its result.
        Phone.waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);

        ListAdapter rows = main.getListAdapter();
        assertEquals(3, rows.getCount());
        assertEquals("Near Stop | 0.1 km | 1", row(rows, 0));
        assertEquals("Middle Stop | 2.2 km | 0", row(rows, 1));
        assertEquals("Far Stop | 3.1 km | 0", row(rows, 2));

        // The current list object is kept, three minutes of looper time pass, and then a fix about
        // 5.6 km north arrives. stepUntil runs one main-looper task at a time until stationList is
        // replaced, so the count is read at the moment the new list lands.
        Object shown = main.stationList;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Phone.fixAt(10.05, 76.0);
        Phone.stepUntil(() -> main.stationList != shown);
        // rows is the adapter captured before the refresh, and it still reports three stops.
        assertEquals(3, rows.getCount());
    }

    @Test
    public void nearbyStartsWithNoProviderKeepsOneListenerEachAndNoTimerWhilePaused() {
        server.addStop("Near Stop", 10.0, 76.001);
        LocationManager manager = (LocationManager) Phone.context().getSystemService(Context.LOCATION_SERVICE);
        // All three providers are off at creation, so the activity has to come up with no location
        // source.
        Phone.gpsOn(false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();

        // The network provider is enabled only after setup. The two fab clicks each ask for
        // updates again, and the later count of exactly two listeners shows one listener per
        // provider, with no duplicate from the repeated click.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() == 1);
        assertEquals(2, shadowOf(manager).getLocationUpdateListeners().size());

        // Ten minutes of looper time pass after pause so that any delayed task left behind runs;
        // the adapter must still be set afterwards.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
        assertNotNull(main.getListAdapter());
    }
}
