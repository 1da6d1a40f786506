/*
 * Covers the AutoPilot recording screen, push registration in MainActivity, push delivery through
 * MSGService into a notification and a local broadcast, and several form screens. All of it runs
 * against a StubServer whose sessions and users maps record what the app sent. GpsSetting makes
 * Settings.Secure's provider check read the same LocationManager shadow that Phone.gpsOn toggles,
 * so both GPS checks agree. The AutoPilot tests move the fix with Phone.fixAt and then advance the
 * main looper in five-second steps, so each step records one point.
 */
package com.dorvovo.bustime;

import static com.dorvovo.bustime.Phone.next;
import static com.dorvovo.bustime.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorvovo.bustime.stub.StubServer;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushAndPilotTest.GpsSetting.class)
public class PushAndPilotTest {

    /** On SDK 35 this deprecated check asks a location service Robolectric lacks; answer as the phone's GPS is. */
    @Implements(Settings.Secure.class)
    public static class GpsSetting extends ShadowSettings.ShadowSecure {
        /**
         * Answers from the LocationManager shadow, so turning GPS off through Phone also changes
         * what this check returns.
         */
        @Implementation
        protected static boolean isLocationProviderEnabled(ContentResolver resolver, String provider) {
            return ((LocationManager) Phone.context().getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(provider);
        }
    }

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
     * Reaches AutoPilot the way a user does. It seeds Home Stop at 10.0, 76.0, opens BusList with
     * the extras that screen reads, picks the autopilot menu item, and builds the activity that
     * BusList started.
     */
    private AutoPilot openAutoPilot() {
        int stop = server.addStop("Home Stop", 10.0, 76.0);
        Intent list = new Intent(Phone.context(), BusList.class)
                .putExtra("name", "Home Stop").putExtra("stationId", String.valueOf(stop))
                .putExtra("activity_name", "main").putExtra("stopList", new ArrayList<>());
        BusList busList = Robolectric.buildActivity(BusList.class, list).setup().get();
        busList.onOptionsItemSelected(new RoboMenuItem(R.id.autopilot));
        return next(busList, AutoPilot.class);
    }

    /**
     * Types the bus name and presses start; with an empty name or GPS off, the tests expect a
     * toast or a dialog instead of a new session.
     */
    private static void startPilot(AutoPilot pilot, String bus) {
        ((EditText) pilot.findViewById(R.id.busname)).setText(bus);
        pilot.findViewById(R.id.startBt).performClick();
    }

    /**
     * Reads each table child as a TextView's text; a child of any other view type throws
     * ClassCastException.
     */
    private static List<String> rows(TableLayout table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            rows.add(((TextView) table.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void autoPilotRecordsEveryFiveSecondsAndListsStopsPassed() {
        // Mid and Last lie 0.01 and 0.02 degrees north of Home, about 1.1 and 2.2 km, so each
        // later fix falls exactly on one stop.
        server.addStop("Mid Stop", 10.01, 76.0);
        server.addStop("Last Stop", 10.02, 76.0);
        AutoPilot pilot = openAutoPilot();
        Phone.fixAt(10.0, 76.0);
        startPilot(pilot, "Red Bus");
        // The first point is sent when recording starts; the assertions expect the first session
        // under the key "1".
        Phone.waitFor(() -> server.sessions.size() == 1 && server.sessions.get("1").size() == 1);

        Phone.fixAt(10.01, 76.0);
        // Five seconds of looper time fire the next recording tick, which sends the current fix as
        // the session's second point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Phone.waitFor(() -> server.sessions.get("1").size() == 2);
        Phone.fixAt(10.02, 76.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Phone.waitFor(() -> server.sessions.get("1").size() == 3);
        // Element [1] is the second point, and its first value is the latitude, 10.01 from the fix
        // at Mid Stop.
        assertEquals(10.01, server.sessions.get("1").get(1)[0], 1e-9);

        pilot.findViewById(R.id.stopBt).performClick();
        TableLayout table = pilot.findViewById(R.id.autopilotTable);
        // Stopping fills the table with one header and one row per stop passed, so 1 + 3 = 4
        // children.
        Phone.waitFor(() -> table.getChildCount() == 4);
        List<String> rows = rows(table);
        assertEquals("Station Name \t Time", rows.remove(0));
        // The app sends whole seconds of real time, so the three fixes may share a time and any order.
        Collections.sort(rows);
        assertTrue(rows.get(0), rows.get(0).matches("Home Stop \t \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Last Stop \t "));
        assertTrue(rows.get(2), rows.get(2).startsWith("Mid Stop \t "));
    }

    @Test
    public void autoPilotRefusesEmptyNameAndGpsOffAndStopsOnBackYes() {
        AutoPilot pilot = openAutoPilot();
        // An empty name is turned away with a toast before any request reaches the server.
        startPilot(pilot, "");
        assertEquals("Bus Name can't be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(server.sessions.isEmpty());

        // With GPS off, pressing start shows the GPS status dialog and records nothing.
        Phone.gpsOn(false);
        startPilot(pilot, "Red Bus");
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS status", shadowOf(gps).getTitle().toString());
        assertTrue(server.sessions.isEmpty());

        Phone.fixAt(10.0, 76.0);
        startPilot(pilot, "Red Bus");
        Phone.waitFor(() -> server.sessions.size() == 1 && server.sessions.get("1").size() == 1);
        // Back during a session asks for confirmation. Yes finishes the activity and fills the
        // table with the header and the one stop visited, which makes 2 children.
        pilot.onBackPressed();
        AlertDialog abort = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to abort this session", shadowOf(abort).getMessage().toString());
        abort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TableLayout table = pilot.findViewById(R.id.autopilotTable);
        Phone.waitFor(() -> table.getChildCount() == 2);
        assertTrue(pilot.isFinishing());
        assertTrue(rows(table).get(1).startsWith("Home Stop \t "));
    }

    @Test
    public void autoPilotSendsOnlyFixesAsksOnceForGpsAndStopsWithItsScreen() {
        // Built with no extras and no fix yet, unlike openAutoPilot, so a session starts with no
        // point to send.
        ActivityController<AutoPilot> screen = Robolectric.buildActivity(AutoPilot.class).setup();
        startPilot(screen.get(), "Red Bus");
        Phone.waitFor(() -> server.sessions.size() == 1);
        // GPS goes off after start and ten seconds, two ticks, pass; exactly one dialog is
        // showing, so repeated ticks do not stack GPS prompts.
        Phone.gpsOn(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());

        // After a real fix and one tick, the session holds its first point and there is still one
        // session, so the ticks without a fix sent nothing.
        Phone.fixAt(10.0, 76.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Phone.waitFor(() -> server.sessions.get("1").size() == 1);
        assertEquals(1, server.sessions.size());

        // Once the screen is destroyed, a new fix and two ticks of time must add no point. The
        // half-second real-time wait gives any background send time to reach the server before the
        // count is read.
        screen.pause().stop().destroy();
        Phone.fixAt(10.01, 76.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long end = System.currentTimeMillis() + 500;
        Phone.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, server.sessions.get("1").size());
        LocationManager manager = (LocationManager) Phone.context().getSystemService(Context.LOCATION_SERVICE);
        // Destroy must also have removed every location update listener.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void mainRegistersForPushOnceAndSendsTheIdToTheServer() {
        SharedPreferences chat = Phone.context().getSharedPreferences("Chat", 0);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Registration runs in the background; the wait ends when the server has a record for the
        // device id that carries a registration id.
        Phone.waitFor(() -> server.users.containsKey(Phone.USER) && server.users.get(Phone.USER).regId != null);
        String regId = chat.getString("REG_ID", "");
        assertTrue(regId.startsWith("reg-"));
        assertEquals(regId, server.users.get(Phone.USER).regId);

        // The server's users are cleared, and a second MainActivity starts while the id is still
        // stored under REG_ID. One second of real time later the server must have no record again,
        // so registration happened only once.
        first.pause().stop().destroy();
        server.users.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + 1000;
        Phone.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(server.users.get(Phone.USER));
    }

    /**
     * Builds the push fields that MSGService reads. activity picks the screen a tap opens, and
     * "to" uses $ where the details screen shows a space.
     */
    private static Bundle push(String activity) {
        Bundle b = new Bundle();
        b.putString("msg", "Someone answered");
        b.putString("title", "New comment");
        b.putString("stationName", "Home Stop");
        b.putString("stationId", "7");
        b.putString("lat", "10.0");
        b.putString("long", "76.0");
        b.putString("activity", activity);
        b.putString("busName", "Red Bus");
        b.putString("to", "Hill$Town");
        b.putString("frm", "Harbour");
        b.putString("time", "08:30:00");
        b.putString("approval", "3");
        b.putString("sino", "12");
        return b;
    }

    /** Sends the push broadcast and runs the service intent the receiver started. */
    private static Intent deliver(Bundle extras) {
        // Sends the push action with the package as its category and idles so the receiver runs.
        // It checks the title and text of notification 0, and returns the notification's saved
        // intent so the caller can see which screen a tap would open.
        Context app = Phone.context();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtras(extras));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(MSGService.class.getName(), started.getComponent().getClassName());
        // buildService only creates the service, so onHandleIntent is called by hand and the work
        // runs synchronously on the test thread.
        Robolectric.buildService(MSGService.class, started).create().get().onHandleIntent(started);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("New comment", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Someone answered", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushBecomesLocalBroadcastAndNotificationOpeningBusDetails() {
        List<Intent> local = new ArrayList<>();
        // Collects every local broadcast with the action Msg, so the test can count them.
        LocalBroadcastManager.getInstance(Phone.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter("Msg"));

        // A push with no activity still opens EditBusDetails; local is cleared afterwards, so only
        // the bus_comment push is counted.
        assertEquals(EditBusDetails.class.getName(), deliver(push(null)).getComponent().getClassName());
        local.clear();
        Intent open = deliver(push("bus_comment"));
        // Exactly one local broadcast arrives, carrying the push's busName, msg and activity.
        assertEquals(1, local.size());
        assertEquals("Red Bus", local.get(0).getStringExtra("busName"));
        assertEquals("Someone answered", local.get(0).getStringExtra("msg"));
        assertEquals("bus_comment", local.get(0).getStringExtra("activity"));

        assertEquals(EditBusDetails.class.getName(), open.getComponent().getClassName());
        // The bus fields travel in a bundle under INFO with renamed keys: time becomes dept_time
        // and approval becomes approvals.
        Bundle info = open.getBundleExtra("INFO");
        assertEquals("08:30:00", info.getString("dept_time"));
        assertEquals("3", info.getString("approvals"));
        EditBusDetails details = Robolectric.buildActivity(EditBusDetails.class, open).setup().get();
        assertEquals("Red Bus", text(details, R.id.name));
        // The pushed "Hill$Town" is shown as "Hill Town".
        assertEquals("Hill Town", text(details, R.id.to));
        assertEquals("Harbour", text(details, R.id.from));
        assertEquals("08:30:00", text(details, R.id.time));
        assertEquals("Approvals : 3", text(details, R.id.approval));
    }

    @Test
    public void stopCommentPushOpensStationDetails() {
        // An st_comment push opens StationDetails. In this test the map fragment's view is read as
        // a ListView whose adapter yields Marker items, and the first marker is titled with the
        // pushed stationName.
        Intent open = deliver(push("st_comment"));
        assertEquals(StationDetails.class.getName(), open.getComponent().getClassName());
        StationDetails station = Robolectric.buildActivity(StationDetails.class, open).setup().get();
        ListView markers = (ListView) station.getFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals("Home Stop", ((Marker) markers.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void layoutOnlyScreensShowTheirFieldsAndToastOnSubmit() {
        // ShowBusDetails displays the extras it is given, and its edit button starts EditBus with
        // the same three values.
        Intent show = new Intent(Phone.context(), ShowBusDetails.class)
                .putExtra("name", "Red Bus").putExtra("dept_time", "08:30").putExtra("to", "Hill Town");
        ShowBusDetails details = Robolectric.buildActivity(ShowBusDetails.class, show).setup().get();
        assertEquals("Red Bus", text(details, R.id.bName));
        assertEquals("08:30", text(details, R.id.time));
        assertEquals("Hill Town", text(details, R.id.to));

        details.findViewById(R.id.editButton).performClick();
        EditBus edit = next(details, EditBus.class);
        assertEquals("Red Bus", text(edit, R.id.name));
        assertEquals("08:30", text(edit, R.id.time));
        assertEquals("Hill Town", text(edit, R.id.to));
        // On these three screens the submit buttons are checked only by the toast each one shows.
        edit.findViewById(R.id.submitBus).performClick();
        assertEquals("Bus Details Updated", ShadowToast.getTextOfLatestToast());

        Intent stop = new Intent(Phone.context(), EditBusStop.class).putExtra("stopName", "Home Stop");
        EditBusStop editStop = Robolectric.buildActivity(EditBusStop.class, stop).setup().get();
        assertEquals("Home Stop", text(editStop, R.id.name));
        editStop.findViewById(R.id.submitBusStop).performClick();
        assertEquals("Changes Saved", ShadowToast.getTextOfLatestToast());

        // EditBusTime is built with no extras; the test checks only its submit toast.
        EditBusTime time = Robolectric.buildActivity(EditBusTime.class).setup().get();
        time.findViewById(R.id.submitBusTime).performClick();
        assertEquals("Bus Time Changed", ShadowToast.getTextOfLatestToast());
    }
}
