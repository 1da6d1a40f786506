/*
 * Robolectric tests follow the user's contributions from the tap to the StubServer's state and
 * back into the lists. They cover reporting stops and buses; confirming, editing, removing and
 * merging buses; the stop feedback options; and the checks that refuse blank or incomplete input.
 * setUp installs an intent monitor before any screen starts, starts the server with GPS on, and
 * adds one stop, Park Road, with one bus; tearDown removes the monitor and stops the server.
 * Helpers open screens as a user would, and waitForCount waits until the server credits the user's
 * reports and feedbacks, the sign that a contribution was handled.
 */
package com.dorvovo.bustime;

import static com.dorvovo.bustime.Phone.next;
import static com.dorvovo.bustime.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvovo.bustime.stub.StubServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContributionTest {

    private StubServer server;
    /**
     * Monitor added in setUp and removed in tearDown.
     */
    private Instrumentation.ActivityMonitor parcelling;
    /**
     * Id of Park Road, the stop openStop(0) opens, since every other stop a test adds lies farther
     * from the fix.
     */
    private int park;

    @Before
    public void setUp() {
        // Added before the server and any screen start, so every startActivity in the test goes
        // through it.
        parcelling = parcelStartedIntents();
        server = Phone.startServer();
        // GPS is on for each test; the map test later turns every provider off itself.
        Phone.gpsOn(true);
        // Longitude 76.001 lies about 0.11 km from the 10.0, 76.0 fix that nearby uses, listed as
        // 0.1 km.
        park = server.addStop("Park Road", 10.0, 76.001);
        // Arguments run name, from, to and departure time, as the edit screen's Red Bus, Harbour,
        // Town Hall and 08:00 show.
        server.addBus(park, "Red Bus", "Harbour", "Town Hall", "08:00:00", "user", 0, null);
    }

    @After
    public void tearDown() {
        ShadowInstrumentation.getInstrumentation().removeMonitor(parcelling);
        server.stop();
    }

    /**
     * A device parcels an intent's extras when it is started, so a screen may change a list it has
     * sent right after startActivity; Robolectric keeps the same objects, so this monitor copies
     * the extras through a Parcel as the device does.
     */
    private static Instrumentation.ActivityMonitor parcelStartedIntents() {
        Instrumentation.ActivityMonitor monitor = new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                // Intents without extras pass through unchanged.
                if (intent.getExtras() != null) {
                    Parcel parcel = Parcel.obtain();
                    parcel.writeBundle(intent.getExtras());
                    // Rewinds the parcel so readBundle reads from the start.
                    parcel.setDataPosition(0);
                    // The test class loader lets the copy unparcel the app's own types in the
                    // extras.
                    intent.replaceExtras(parcel.readBundle(ContributionTest.class.getClassLoader()));
                    parcel.recycle();
                }
                // Returning null lets the start go on as usual instead of being answered by the
                // monitor.
                return null;
            }
        };
        ShadowInstrumentation.getInstrumentation().addMonitor(monitor);
        return monitor;
    }

    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void tap(ListView list, int row) {
        // Builds the row view and passes the position as both position and id, so the list's item
        // click listener runs as for a real tap.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static void pickTime(int hour, int minute) {
        // The latest dialog must be the TimePickerDialog the last click opened, or the cast fails.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button hands the set time to the screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void yes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Screens use both the support and the framework AlertDialog, unrelated classes with their
        // own getButton, so each is cast separately.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private MainActivity nearby() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix comes after setup, and the wait ends only once at least one stop is listed.
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
        return main;
    }

    /** A stop of the nearby list, opened as the user taps it, with its buses loaded. */
    private BusList openStop(int row) {
        MainActivity main = nearby();
        tap(main.getListView(), row);
        // loaded waits for the bus progress bar, not for rows, so a stop without buses also
        // returns.
        return loaded(next(main, BusList.class));
    }

    private static BusList loaded(BusList list) {
        Phone.waitFor(() -> list.pBar.getVisibility() != View.VISIBLE);
        return list;
    }

    /** The same stop's BusList opened again later. */
    private static BusList reopen(BusList list) {
        // A new BusList from the same intent loads again from the server, as reopening the stop
        // would.
        return loaded(Robolectric.buildActivity(BusList.class, list.getIntent()).setup().get());
    }

    private static String row(BusList list, int i) {
        // Adapter items are maps; the result reads like "Red Bus | 08:00 | Harbour | Town Hall |
        // 0", the last field being approvals.
        Map<?, ?> bus = (Map<?, ?>) list.lv.getAdapter().getItem(i);
        return bus.get("name") + " | " + bus.get("dept_time") + " | " + bus.get("from") + " | " + bus.get("to")
                + " | " + bus.get("approvals");
    }

    /** Sends the stop feedback option of the given label from the stop's BusList. */
    static FeedBack feedback(BusList list, String option) {
        click(list, R.id.feedbackButton);
        FeedBack feedback = next(list, FeedBack.class);
        RadioGroup options = (RadioGroup) feedback.findViewById(R.id.radioGroup);
        // Clicks the button whose label equals option exactly; labels start with a space, so
        // callers include it. If none matches, nothing is chosen before submit.
        for (int i = 0; i < options.getChildCount(); i++) {
            RadioButton button = (RadioButton) options.getChildAt(i);
            if (button.getText().toString().equals(option)) {
                button.performClick();
            }
        }
        click(feedback, R.id.submitReport);
        return feedback;
    }

    private EditBusDetails openBus(BusList list, int i) {
        tap(list.lv, i);
        return next(list, EditBusDetails.class);
    }

    private StubServer.User me() {
        // Null until the server has a record for Phone.USER.
        return server.users.get(Phone.USER);
    }

    private void waitForCount(int reports, int feedbacks) {
        // The null check keeps the wait from failing before the user's record exists.
        Phone.waitFor(() -> me() != null && me().reports == reports && me().feedbacks == feedbacks);
    }

    @Test
    public void reportedStopIsStoredAndOpensItsBusList() {
        MainActivity main = nearby();
        click(main, R.id.reportStopButton);

        ReportBusStop report = next(main, ReportBusStop.class);
        type(report, R.id.name, "Temple Gate");
        click(report, R.id.submitButton);
        // Confirms the dialog that submit shows.
        yes();
        // An always-true wait only runs pending work, so the location client is connected before
        // the fix arrives.
        Phone.waitFor(() -> true);  // the location client connects
        // The new stop takes the position fixed after submit, 10.002, 76.0.
        Phone.fixAt(10.002, 76.0);
        // Waits until the screen starts its next activity, the new stop's BusList.
        Phone.waitFor(() -> shadowOf(report).peekNextStartedActivity() != null);

        assertEquals("Bus Station Added", ShadowToast.getTextOfLatestToast());
        // Index 1, after Park Road from setUp.
        StubServer.Stop added = server.stops.get(1);
        // Spaces are stored as $ on the server and shown as spaces in the app.
        assertEquals("Temple$Gate", added.name);
        assertEquals(10.002, added.lat, 1e-9);
        // A stop report counts as one report and no feedback.
        waitForCount(1, 0);
        BusList busList = next(report, BusList.class);
        assertEquals("Temple Gate", text(busList, R.id.busStopName));
        assertEquals(String.valueOf(added.id), busList.stationId);
        // Temple Gate lists behind Park Road: 0.002° of latitude is about 0.22 km, against about
        // 0.11 km for 0.001° of longitude at latitude 10.
        assertEquals("Temple Gate", NearbyTest.row(nearby().getListAdapter(), 1).split(" \\| ")[0]);

        LocationManager gps = (LocationManager) Phone.context().getSystemService(Context.LOCATION_SERVICE);
        // Location listeners registered before a second report screen is started.
        int listening = shadowOf(gps).getLocationUpdateListeners().size();
        ActivityController<ReportBusStop> left = Robolectric.buildActivity(ReportBusStop.class, report.getIntent()).setup();
        type(left.get(), R.id.name, "Left Early");
        click(left.get(), R.id.submitButton);
        yes();
        Phone.waitFor(() -> true);
        // The screen is destroyed after submit and confirmation, while still waiting for a fix.
        left.pause().stop().destroy();
        // Destroying it must leave no location listener of its own behind.
        assertEquals(listening, shadowOf(gps).getLocationUpdateListeners().size());
    }

    @Test
    public void reportedBusIsStoredAndListedAndOffersFill() {
        BusList list = openStop(0);
        // reported by someone else after the list loaded, so only getBusesAndStations.php brings it
        server.addBus(park, "Blue Bus", "", "Beach", "09:00:00", "user", 0, null);
        click(list, R.id.reportBusButton);
        ReportBus report = next(list, ReportBus.class);
        // The form shows only after the server's data has loaded.
        Phone.waitFor(() -> report.addBusForm.getVisibility() == View.VISIBLE);
        // Both autocomplete adapters hold the later bus's name and destination.
        assertTrue(report.adapter.getPosition("Blue Bus") >= 0);
        assertTrue(report.adapter2.getPosition("Beach") >= 0);

        // editText4 takes the bus name and the field with id time takes the destination, as the
        // blank-field toasts in busReportNeedsNameAndDestination show.
        type(report, R.id.editText4, "Night Express");
        click(report, R.id.btTimePicker);
        // 21:05 is stored as 21:05:00 and listed as 21:05.
        pickTime(21, 5);
        type(report, R.id.time, "Airport");
        click(report, R.id.submitBusTime);
        RequestFrom from = next(report, RequestFrom.class);
        type(from, R.id.from, "Old Market");
        click(from, R.id.submitFrom);
        // Three buses: Red Bus, Blue Bus and the new one at index 2.
        Phone.waitFor(() -> server.buses.size() == 3);

        StubServer.Bus bus = server.buses.get(2);
        assertEquals("Night$Express | 21:05:00 | Old$Market | Airport",
                bus.name + " | " + bus.deptTime + " | " + bus.from + " | " + bus.to);
        waitForCount(1, 0);
        BusList again = reopen(list);
        // The reopened list shows the new bus as row 2 with no approvals.
        assertEquals("Night Express | 21:05 | Old Market | Airport | 0", row(again, 2));

        click(again, R.id.reportBusButton);
        ReportBus second = next(again, ReportBus.class);
        // The next report offers to fill in the bus just reported.
        assertEquals("Fill Night Express", text(second, R.id.autoFillButton));
        click(second, R.id.autoFillButton);
        assertEquals("Night Express", text(second, R.id.editText4));
        assertEquals("Airport", text(second, R.id.time));
        click(second, R.id.submitBusTime);
        // The from value also carries over to RequestFrom.
        assertEquals("Old Market", text(next(second, RequestFrom.class), R.id.from));
    }

    @Test
    public void verifiedBusGainsAnApprovalShownInTheList() {
        // A 06:00 bus, earlier than the filter time picked next.
        server.addBus(park, "Early Bus", "", "Town Hall", "06:00:00", "user", 0, null);
        BusList list = openStop(0);
        click(list, R.id.filterTime);
        // Filtering at 07:00 leaves only Red Bus at 08:00, so row 0 opens the server's first bus.
        pickTime(7, 0);
        EditBusDetails details = openBus(loaded(list), 0);
        assertEquals("Approvals : 0", text(details, R.id.approval));
        click(details, R.id.submitDetails);
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        // Robolectric does not pass results between screens, so the details screen's result is
        // delivered to the list by hand.
        shadowOf(list).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // The filtered list still has one row, now with one approval.
        Phone.waitFor(() -> list.lv.getAdapter().getCount() == 1 && row(list, 0).endsWith("| 1"));

        assertEquals(1, server.buses.get(0).approvals);
        // Confirming a bus counts as a feedback, not a report.
        assertEquals(0, me().reports);
        assertEquals(1, me().feedbacks);
    }

    @Test
    public void editedBusIsSavedAndListed() {
        BusList list = openStop(0);
        EditBusDetails details = openBus(list, 0);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_details));
        EditBusDetailsSecondActivity edit = next(details, EditBusDetailsSecondActivity.class);
        assertEquals("Red Bus | Harbour | Town Hall | 08:00", text(edit, R.id.name) + " | " + text(edit, R.id.from)
                + " | " + text(edit, R.id.to) + " | " + text(edit, R.id.time));
        type(edit, R.id.name, "Red Line");
        // An ampersand in a field comes back unchanged in the list.
        type(edit, R.id.from, "Lake & Pier");
        type(edit, R.id.to, "City Mall");
        click(edit, R.id.btTimePicker);
        pickTime(7, 45);
        click(edit, R.id.submitDetails);
        // An edit counts as one feedback.
        waitForCount(0, 1);

        // Name, from, to and the picked 07:45 all appear in the reopened list.
        assertEquals("Red Line | 07:45 | Lake & Pier | City Mall | 0", row(reopen(list), 0));
    }

    @Test
    public void noSuchBusVoteRemovesTheBus() {
        BusList list = openStop(0);
        EditBusDetails details = openBus(list, 0);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_no_such_bus));
        // Confirms the removal dialog.
        yes();
        waitForCount(0, 1);

        assertEquals(0, server.buses.size());
        BusList again = reopen(list);
        assertEquals(0, again.lv.getAdapter().getCount());
        // The reopened list is empty and shows noBuses.
        assertEquals(View.VISIBLE, again.noBuses.getVisibility());
    }

    @Test
    public void duplicateBusesBecomeOne() {
        // A second Red Bus from Lake View at 08:10; it is row 1, the one opened next.
        server.addBus(park, "Red Bus", "Lake View", "Town Hall", "08:10:00", "user", 0, null);
        BusList list = openStop(0);
        EditBusDetails details = openBus(list, 1);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_duplication));
        FeedbackForBus others = next(details, FeedbackForBus.class);
        // The other bus is the only candidate offered.
        assertEquals(1, others.lv.getAdapter().getCount());
        tap(others.lv, 0);

        ReportIssueForBus merge = next(others, ReportIssueForBus.class);
        // Button 1 holds the opened bus's values and button 2 the tapped one's; the name choice is
        // hidden because both names are Red Bus.
        assertEquals("Red Bus | Town Hall", text(merge, R.id.name) + " | " + text(merge, R.id.to));
        assertEquals("Lake View / Harbour", text(merge, R.id.fromButton1) + " / " + text(merge, R.id.fromButton2));
        assertEquals("08:10 / 08:00", text(merge, R.id.timeButton1) + " / " + text(merge, R.id.timeButton2));
        assertEquals(View.GONE, merge.findViewById(R.id.nameButton1).getVisibility());
        // Keeps Harbour and 08:00, the values of the setUp bus.
        click(merge, R.id.fromButton2);
        click(merge, R.id.timeButton2);
        click(merge, R.id.submit);
        waitForCount(0, 1);

        // The two buses are merged into one.
        assertEquals(1, server.buses.size());
        BusList again = reopen(list);
        assertEquals(1, again.lv.getAdapter().getCount());
        assertEquals("Red Bus | 08:00 | Harbour | Town Hall | 0", row(again, 0));
    }

    @Test
    public void stopFeedbackSentAtOnce() {
        // Mill Lane at 76.01 is farther from the fix, so it is row 1 of the nearby list.
        server.addStop("Mill Lane", 10.0, 76.01);
        // Confirming Park Road counts as one feedback.
        feedback(openStop(0), " All are correct");
        waitForCount(0, 1);
        feedback(openStop(1), " No Such Bus Stop");
        // Confirms removing Mill Lane.
        yes();
        waitForCount(0, 2);

        // Mill Lane is gone, Park Road keeps one confirmation, and the nearby list has one stop.
        assertEquals(1, server.stops.size());
        assertEquals(1, server.stops.get(0).confirmations);
        assertEquals(1, nearby().getListAdapter().getCount());
    }

    @Test
    public void wrongStopLocationMovesToThePhone() {
        FeedBack feedback = feedback(openStop(0), " Incorrect Bus Stop location");
        // This option leads to the map screen.
        MapsActivity map = next(feedback, MapsActivity.class);
        // The phone moves to 76.02, and the wait holds until the screen has that position.
        Phone.fixAt(10.0, 76.02);
        Phone.waitFor(() -> map.phonePosition != null);
        click(map, R.id.submit);
        waitForCount(0, 1);

        // The stop's longitude takes the phone's.
        assertEquals(76.02, server.stops.get(0).lng, 1e-9);
        // From the 10.0, 76.0 fix, 0.02° of longitude at latitude 10 is about 2.2 km; the last
        // column stays 1.
        assertEquals("Park Road | 2.2 km | 1", NearbyTest.row(nearby().getListAdapter(), 0));

        LocationManager gps = (LocationManager) Phone.context().getSystemService(Context.LOCATION_SERVICE);
        // Every provider is turned off, so a new map screen never gets a position.
        for (String provider : gps.getAllProviders()) {
            shadowOf(gps).setProviderEnabled(provider, false);
        }
        MapsActivity blind = Robolectric.buildActivity(MapsActivity.class, map.getIntent()).setup().get();
        click(blind, R.id.submit);
        // Submitting without a position only shows the wait toast.
        assertEquals("Fetching Location... please wait", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongStopNameTakesTheTypedName() {
        FeedBack feedback = feedback(openStop(0), " Incorrect Bus Stop Name");
        ReportIssue issue = next(feedback, ReportIssue.class);
        type(issue, R.id.stopNameList, "Park Avenue");
        click(issue, R.id.submit);
        waitForCount(0, 1);

        // The typed name replaces the old one, spaces stored as $.
        assertEquals("Park$Avenue", server.stops.get(0).name);
        // Listed as Park Avenue at the same 0.1 km.
        assertEquals("Park Avenue | 0.1 km | 1", NearbyTest.row(nearby().getListAdapter(), 0));
    }

    @Test
    public void repeatedStopsBecomeOne() {
        // A near twin at 76.0015, slightly farther than Park Road.
        int twin = server.addStop("Park Rd", 10.0, 76.0015);
        // Its bus makes the merge visible in the last column of the row.
        server.addBus(twin, "Green Bus", "", "Zoo", "10:00:00", "user", 0, null);
        FeedBack feedback = feedback(openStop(0), " Same Bus Stop repeated twice");
        ReportIssue issue = next(feedback, ReportIssue.class);
        // Spinner entry 1 picks the twin; the always-true wait lets the selection be handled
        // before submit.
        issue.spinner.setSelection(1);
        Phone.waitFor(() -> true);
        click(issue, R.id.submit);
        // The screen then offers both names.
        assertEquals("Park Road / Park Rd", text(issue, R.id.name1) + " / " + text(issue, R.id.name2));
        // Keeps the name Park Road.
        click(issue, R.id.name1);
        click(issue, R.id.submit1);
        waitForCount(0, 1);

        assertEquals(1, server.stops.size());
        // One stop remains, its last column now 2 once the twin's Green Bus joins Red Bus.
        assertEquals("Park Road | 0.1 km | 2", NearbyTest.row(nearby().getListAdapter(), 0));
    }

    @Test
    public void stopNameMustNotBeBlank() {
        MainActivity main = nearby();
        click(main, R.id.reportStopButton);
        ReportBusStop report = next(main, ReportBusStop.class);
        // Dialogs shown so far, to prove the submit opens no new one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Spaces only count as empty.
        type(report, R.id.name, "  ");
        click(report, R.id.submitButton);

        assertEquals("Stop name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void busReportNeedsNameAndDestination() {
        BusList list = openStop(0);
        click(list, R.id.reportBusButton);
        ReportBus report = next(list, ReportBus.class);
        Phone.waitFor(() -> report.addBusForm.getVisibility() == View.VISIBLE);
        type(report, R.id.editText4, "  ");
        type(report, R.id.time, "Airport");
        click(report, R.id.submitBusTime);
        assertEquals("Bus name cannot be empty", ShadowToast.getTextOfLatestToast());
        type(report, R.id.editText4, "Night Express");
        type(report, R.id.time, "  ");
        click(report, R.id.submitBusTime);
        assertEquals("Destination of bus is not given", ShadowToast.getTextOfLatestToast());
        // Neither refusal started RequestFrom or any other screen.
        assertNull(shadowOf(report).peekNextStartedActivity());
    }

    @Test
    public void editNeedsATime() {
        EditBusDetails details = openBus(openStop(0), 0);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_details));
        EditBusDetailsSecondActivity edit = next(details, EditBusDetailsSecondActivity.class);
        type(edit, R.id.time, "");
        click(edit, R.id.submitDetails);

        assertEquals("Time given as empty", ShadowToast.getTextOfLatestToast());
        // The edit screen stays open after the refusal.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void duplicateMergeNeedsEveryFieldInOrder() {
        // Blue Bus differs from Red Bus in name, from, to and time, so every choice has two
        // values.
        server.addBus(park, "Blue Bus", "Lake View", "Beach", "08:10:00", "user", 0, null);
        EditBusDetails details = openBus(openStop(0), 0);
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_duplication));
        FeedbackForBus others = next(details, FeedbackForBus.class);
        tap(others.lv, 0);
        ReportIssueForBus merge = next(others, ReportIssueForBus.class);

        // Each submit names the first missing field in the order name, to, from, time, and the
        // matching choice is then made; three picks leave time missing, so four submits give four
        // toasts.
        int[] choices = {R.id.nameButton1, R.id.toButton1, R.id.fromButton1};
        String[] toasts = {"Name can't be empty", "To can't be empty", "From can't be empty", "Time can't be empty"};
        for (int i = 0; i < toasts.length; i++) {
            click(merge, R.id.submit);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            if (i < choices.length) {
                click(merge, choices[i]);
            }
        }
        // Refused merges leave the screen open.
        assertFalse(merge.isFinishing());
    }

    @Test
    public void stopIssueNeedsANameOrAChosenStop() {
        FeedBack feedback = feedback(openStop(0), " Incorrect Bus Stop Name");
        ReportIssue rename = next(feedback, ReportIssue.class);
        // Submitting with no name typed is refused.
        click(rename, R.id.submit);
        assertEquals("Bus Name can't be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());

        feedback = feedback(openStop(0), " Same Bus Stop repeated twice");
        ReportIssue repeat = next(feedback, ReportIssue.class);
        // An always-true wait runs pending work before submit.
        Phone.waitFor(() -> true);
        click(repeat, R.id.submit);
        // Without a chosen stop the submit is refused and the next step stays hidden.
        assertEquals("Please choose one Bus Stop", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, repeat.findViewById(R.id.nextRepeatBus).getVisibility());
    }
}
