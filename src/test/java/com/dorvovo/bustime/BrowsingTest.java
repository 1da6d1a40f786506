/*
 * Robolectric tests that walk the browsing paths: the Nearby list with and without network, the
 * Map tab's markers, a stop's bus list, its destination and time filters, a bus's details and
 * comments, sharing, and opening a stop from a stop link. Each test starts a StubServer with GPS
 * on and one stop, Main Road, and stops the server afterwards. Tests seed the server with stops,
 * buses, users and comments before launching screens, then move from screen to screen with next,
 * in the order a user would tap through them.
 */
package com.dorvovo.bustime;

import static com.dorvovo.bustime.Phone.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorvovo.bustime.stub.StubServer;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    private StubServer server;
    /**
     * Holds the id that addStop returned for Main Road; addBuses and link both use it.
     */
    private int stop;

    @Before
    public void setUp() {
        server = Phone.startServer();
        Phone.gpsOn(true);
        // Main Road sits at 76.001, just east of the 76.0 fix used by nearby(), so it is the first
        // Nearby row.
        stop = server.addStop("Main Road", 10.0, 76.001);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- helpers ----

    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Phone.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile always get the same state. The active network is Wi-Fi when on and null
        // when off, so a check of getActiveNetworkInfo sees no connection while off.
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
    }

    private static void clickRow(ListView list, int position) {
        // Passes the adapter-built row with its position and id, as a real tap would.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Joins the texts of the given views with " | "; for example, the name and time ids give "Red
     * Bus | 08:30".
     */
    private static String text(Activity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() == 0 ? "" : " | ").append(((TextView) activity.findViewById(id)).getText());
        }
        return text.toString();
    }

    /**
     * The required first id keeps this overload distinct from the single-id text(View, int).
     */
    private static String text(View row, int first, int... ids) {
        StringBuilder text = new StringBuilder(text(row, first));
        for (int id : ids) {
            text.append(" | ").append(text(row, id));
        }
        return text.toString();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter on each call, so checks see the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int count(ListView list) {
        // Returns 0 while no adapter is set, so polling before a list loads does not throw.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static int color(int res) {
        return Phone.context().getResources().getColor(res);
    }

    private static int color(View view) {
        // Works only for views whose background is a plain ColorDrawable.
        return ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
    }

    private static MainActivity nearby() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix is given after setup, so the list loads for this position; the wait ends once at
        // least one stop is listed.
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
        return main;
    }

    /** Opens a stop's buses from its Nearby row, and waits for them. */
    private static BusList busList(MainActivity main, int position) {
        clickRow(main.getListView(), position);
        BusList buses = next(main, BusList.class);
        // The filter button becoming visible is taken as the sign that the buses have loaded.
        Phone.waitFor(() -> buses.filterButton.getVisibility() == View.VISIBLE);
        return buses;
    }

    /** Ticks the named destinations in the filter screen and applies it. */
    private static void filter(FilterActivity filter, String... names) {
        ListView list = (ListView) filter.findViewById(R.id.listView1);
        for (String name : names) {
            // Each name ticks every row whose label equals it; with no names, only the apply
            // button is pressed.
            for (int i = 0; i < count(list); i++) {
                CheckBox box = (CheckBox) row(list, i).findViewById(R.id.checkBox1);
                if (box.getText().toString().equals(name)) {
                    box.performClick();
                }
            }
        }
        filter.findViewById(R.id.findSelected).performClick();
    }

    private static String names(ListView list) {
        return names(list, R.id.name);
    }

    private static String names(ListView list, int id) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count(list); i++) {
            names.append(i == 0 ? "" : ", ").append(text(row(list, i), id));
        }
        return names.toString();
    }

    // ---- jobs ----

    @Test
    public void nearbyShowsRetryWithoutNetworkAndReloads() {
        network(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View noInternet = main.findViewById(R.id.noInternet);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        // A retry while still offline leaves the notice shown and opens a dialog titled "No
        // Internet " with its trailing space.
        main.findViewById(R.id.retry).performClick();
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        assertEquals("No Internet ", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        network(true);
        // Once online, retry hides the notice, and the next fix loads the single seeded stop.
        main.findViewById(R.id.retry).performClick();
        assertEquals(View.INVISIBLE, noInternet.getVisibility());
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> count(main.getListView()) == 1);

        // A stop added after loading appears only after the refresh button is pressed; at 76.002
        // it lands after Main Road at 76.001, in row 1.
        server.addStop("New Stop", 10.0, 76.002);
        main.findViewById(R.id.fab).performClick();
        assertEquals("Refresh List", ShadowToast.getTextOfLatestToast());
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> count(main.getListView()) == 2);
        assertEquals("New Stop", text(row(main.getListView(), 1), R.id.name));
    }

    private static String markers(Activity activity, int fragment) {
        // The map fragment's view is read as a ListView of Marker items, so each marker is
        // described by its title and longitude, such as "Main Road 76.001".
        ListView markers = (ListView) activity.getFragmentManager().findFragmentById(fragment).getView();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count(markers); i++) {
            Marker m = (Marker) markers.getAdapter().getItem(i);
            s.append(i == 0 ? "" : ", ").append(m.getTitle()).append(' ').append(m.getPosition().longitude);
        }
        return s.toString();
    }

    @Test
    public void mapTabShowsAMarkerPerStopAfterReloadsAndOpensTheStopsScreens() {
        // Opened before any stop list has loaded, the map screen shows its noMap notice and hides
        // the map.
        NearByMapView early = Robolectric.buildActivity(NearByMapView.class).setup().get();
        assertEquals(View.VISIBLE, early.findViewById(R.id.noMap).getVisibility());
        assertEquals(View.INVISIBLE, early.findViewById(R.id.mapLayout).getVisibility());

        int other = server.addStop("Hill Top", 10.0, 76.02);
        server.addBus(other, "Green Bus", "", "Lake", "10:00:00", "user", 0, null);
        TabHost tabs = Robolectric.buildActivity(Tab.class).setup().get().getTabHost();
        // Nearby and Map are started with the intents the Tab host gives its tabs, so both work
        // from the same loaded stops.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, LauncherTest.tabContent(tabs, "Nearby")).setup().get();
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> count(main.getListView()) == 2);

        ActivityController<NearByMapView> mapTab =
                Robolectric.buildActivity(NearByMapView.class, LauncherTest.tabContent(tabs, "Map")).setup();
        NearByMapView map = mapTab.get();
        assertEquals("Main Road 76.001, Hill Top 76.02", markers(map, R.id.mapViewNearBy));

        server.addStop("New Stop", 10.0, 76.002);
        // The map is paused across the refresh and resumed after it, checking that resuming picks
        // up the new stop, which lands between the other two.
        mapTab.pause();
        main.findViewById(R.id.fab).performClick();
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> count(main.getListView()) == 3);
        mapTab.resume();
        assertEquals("Main Road 76.001, New Stop 76.002, Hill Top 76.02", markers(map, R.id.mapViewNearBy));

        ListView markers = (ListView) map.getFragmentManager().findFragmentById(R.id.mapViewNearBy).getView();
        // The first tap on a marker row starts nothing; a second tap on the same row opens that
        // stop's BusList.
        clickRow(markers, 2);
        assertNull(shadowOf(map).getNextStartedActivity());
        clickRow(markers, 2);
        BusList buses = next(map, BusList.class);
        Phone.waitFor(() -> count(buses.lv) == 1);
        assertEquals("Hill Top", text(buses, R.id.busStopName));
        assertEquals("Green Bus", text(row(buses.lv, 0), R.id.name));

        // From Hill Top's bus list, the comment item opens StationDetails and the feedback item
        // opens MapsActivity; each screen marks only Hill Top.
        buses.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        assertEquals("Hill Top 76.02", markers(next(buses, StationDetails.class), R.id.map));
        FeedBack feedback = ContributionTest.feedback(buses, " Incorrect Bus Stop location");
        assertEquals("Hill Top 76.02", markers(next(feedback, MapsActivity.class), R.id.map));
    }

    /** Three buses at the stop; returns the sino of the Red Bus. */
    private String addBuses() {
        // Night Bus is a prediction at 75 percent, and Red Bus has an origin and two via stops.
        // The returned sino identifies Red Bus for later comments and approvals.
        server.addBus(stop, "Night Bus", "", "Beach", "21:00:00", "pred", 75, null);
        server.addBus(stop, "Blue Bus", "", "Airport", "09:15:00", "user", 0, null);
        return server.addBus(stop, "Red Bus", "Town Hall", "Beach", "08:30:00", "user", 0, "Market Square,Old Town");
    }

    @Test
    public void busListShowsTheStopsBusesOrNoBuses() {
        addBuses();
        server.addStop("Empty Stop", 10.0, 76.002);
        MainActivity main = nearby();
        BusList buses = busList(main, 0);
        ListView list = buses.lv;
        // Rows come in departure order: Red at 08:30, Blue at 09:15, Night at 21:00.
        assertEquals(3, count(list));
        View red = row(list, 0), blue = row(list, 1), night = row(list, 2);
        assertEquals("Red Bus | 08:30 | Beach | Town Hall", text(red, R.id.name, R.id.time, R.id.to, R.id.from));
        assertEquals(View.VISIBLE, red.findViewById(R.id.table_row_5).getVisibility());
        assertEquals("Market Square, Old Town", text(red, R.id.via));
        // A bus added with an empty origin has no from view in its row at all.
        assertNull(blue.findViewById(R.id.from));
        assertEquals("Blue Bus | Airport", text(blue, R.id.name, R.id.to));
        assertEquals(View.GONE, blue.findViewById(R.id.table_row_5).getVisibility());
        // The prediction is appended to the time after two tabs; such rows get an orange table,
        // while other rows are dark magenta.
        assertEquals("21:00\t\tPrediction : 75% sure", text(night, R.id.time));
        assertEquals(color(R.color.orange), color(night.findViewById(R.id.table)));
        assertEquals(color(R.color.darkMagenta), color(red.findViewById(R.id.table)));
        assertEquals(View.INVISIBLE, buses.noBuses.getVisibility());

        // Row 1 is Empty Stop at 76.002; with no buses, the filter button only shows a toast and
        // starts nothing.
        BusList empty = busList(main, 1);
        assertEquals(View.VISIBLE, empty.noBuses.getVisibility());
        assertEquals(0, count(empty.lv));
        empty.filterButton.performClick();
        assertEquals("No Buses Found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void destinationFilterShowsOnlyTickedDestinations() {
        addBuses();
        BusList buses = busList(nearby(), 0);
        buses.filterButton.performClick();
        FilterActivity filter = next(buses, FilterActivity.class);
        // Each destination is listed once, with Airport first even though Red Bus, going to Beach,
        // heads the bus list.
        assertEquals("Airport, Beach", names((ListView) filter.findViewById(R.id.listView1), R.id.checkBox1));
        filter(filter, "Beach");
        // The server is stopped before the filtered list opens, so its rows must come from data
        // already loaded.
        server.stop();
        BusList filtered = next(filter, BusList.class);
        assertEquals("Red Bus, Night Bus", names(filtered.lv));

        filtered.filterButton.performClick();
        FilterActivity again = next(filtered, FilterActivity.class);
        ListView rows = (ListView) again.findViewById(R.id.listView1);
        // Reopened, the filter keeps Beach ticked; Clear All then unticks every row.
        assertTrue(((CheckBox) row(rows, 1).findViewById(R.id.checkBox1)).isChecked());
        again.findViewById(R.id.clearAll).performClick();
        assertFalse(((CheckBox) row(rows, 0).findViewById(R.id.checkBox1)).isChecked());
        assertFalse(((CheckBox) row(rows, 1).findViewById(R.id.checkBox1)).isChecked());
        // Applying with nothing ticked shows a toast and brings back the full list.
        filter(again);
        assertEquals("No destination selected", ShadowToast.getTextOfLatestToast());
        assertEquals("Red Bus, Blue Bus, Night Bus", names(next(again, BusList.class).lv));
    }

    @Test
    public void timeFilterShowsBusesAtOrAfterThePickedTime() {
        addBuses();
        BusList buses = busList(nearby(), 0);
        buses.filterByTime.performClick();
        ContributionTest.pickTime(9, 15);
        assertEquals("Time : 09:15", buses.filterByTime.getText().toString());
        // The stored list shrinks to the 2 buses at or after 09:15 while the view is still empty;
        // rows return once the filter button reappears.
        Phone.stepUntil(() -> BusList.busList.size() == 2);
        assertEquals(0, count(buses.lv));
        Phone.waitFor(() -> buses.filterButton.getVisibility() == View.VISIBLE && count(buses.lv) > 0);
        assertEquals("Blue Bus, Night Bus", names(buses.lv));

        buses.filterButton.performClick();
        FilterActivity filter = next(buses, FilterActivity.class);
        // The destination filter applies on top of the time filter: Beach at or after 09:15 leaves
        // only Night Bus, and moving the time back to 08:00 brings Red Bus back.
        filter(filter, "Beach");
        BusList filtered = next(filter, BusList.class);
        assertEquals("Night Bus", names(filtered.lv));
        filtered.filterByTime.performClick();
        ContributionTest.pickTime(8, 0);
        Phone.waitFor(() -> filtered.filterButton.getVisibility() == View.VISIBLE && count(filtered.lv) > 0);
        assertEquals("Red Bus, Night Bus", names(filtered.lv));
    }

    private void comment(String user, String sino, String text, String time) {
        StubServer.Comment c = new StubServer.Comment();
        c.userId = user;
        c.sino = sino;
        c.text = text;
        c.time = time;
        server.comments.add(c);
    }

    private static byte[] png() throws Exception {
        // Encodes a 4x4 image as PNG bytes, served as a user's downloadable picture.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The resource a comment row's picture came from: no_image (or none), else a downloaded one. */
    private static int picture(View row) {
        android.graphics.drawable.Drawable picture = ((android.widget.ImageView) row.findViewById(R.id.profilePic)).getDrawable();
        // A drawable not created from a resource reports 0, so any downloaded picture differs from
        // no_image.
        return picture == null ? R.drawable.no_image : shadowOf(picture).getCreatedFromResId();
    }

    /** Opens the Red Bus's details from its BusList row. */
    private static EditBusDetails details(BusList buses) {
        clickRow(buses.lv, 0);
        return next(buses, EditBusDetails.class);
    }

    @Test
    public void busDetailsShowTheBusAndItsComments() throws Exception {
        String red = addBuses();
        // Gives Red Bus 2 approvals so the Approvals line can be checked.
        server.buses.stream().filter(b -> b.sino.equals(red)).findFirst().get().approvals = 2;
        StubServer.User asha = new StubServer.User();
        asha.name = "Asha";
        asha.picture = png();
        server.users.put("asha", asha);
        StubServer.User ben = new StubServer.User();
        ben.name = "Ben";
        // Ben is stored under the key "bob", the userId his comments use, and has no picture.
        server.users.put("bob", ben);
        // A comment on another sino must not appear among Red Bus's comments.
        comment("bob", "99", "other bus", "2024-03-01 10:00:00");
        for (int i = 1; i <= 6; i++) {
            // Six comments on Red Bus: even-numbered ones by asha and odd-numbered ones by bob,
            // with comment i at 14:0i on day i.
            comment(i % 2 == 0 ? "asha" : "bob", red, "note " + i, "2024-03-0" + i + " 14:0" + i + ":00");
        }

        EditBusDetails details = details(busList(nearby(), 0));
        assertEquals("Red Bus | Town Hall | Beach | 08:30 | Approvals : 2 | Market Square, Old Town",
                text(details, R.id.name, R.id.from, R.id.to, R.id.time, R.id.approval, R.id.via));
        assertEquals(View.VISIBLE, details.findViewById(R.id.table_row_5).getVisibility());
        ListView comments = details.commentList;
        // Waits until all six comments are listed and asha's picture has loaded into the first
        // row.
        Phone.waitFor(() -> count(comments) == 6 && picture(row(comments, 0)) != R.drawable.no_image);
        View first = row(comments, 0), second = row(comments, 1);
        // The newest comment comes first, and its time is shown as day, month name, year, "at" and
        // hours:minutes.
        assertEquals("Asha | note 6 | 06 Mar 2024 at 14:06", text(first, R.id.userName, R.id.userComment, R.id.timestamp));
        assertEquals("Ben | note 5 | 05 Mar 2024 at 14:05", text(second, R.id.userName, R.id.userComment, R.id.timestamp));
        assertEquals("note 2", text(row(comments, 4), R.id.userComment));
        assertEquals(R.drawable.no_image, picture(second));

        // Tapping the last row opens SeeAllBusStopComment, which lists the same six comments with
        // the oldest last.
        row(comments, 5).performClick();
        SeeAllBusStopComment all = next(details, SeeAllBusStopComment.class);
        Phone.waitFor(() -> count(all.listView) == 6 && picture(row(all.listView, 0)) != R.drawable.no_image);
        assertEquals("note 1", text(row(all.listView, 5), R.id.userComment));
    }

    private static String link(int stopId) {
        // Mirrors the link Share builds: stop id, a dash, and the name with spaces as underscores.
        return "http://stopinfo.example/stationRecords.php?stationId=" + stopId + "-Main_Road";
    }

    @Test
    public void shareSendsTheBusWithItsStopLink() {
        addBuses();
        EditBusDetails details = details(busList(nearby(), 0));
        details.shareButton.performClick();
        Share share = next(details, Share.class);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // Share starts only the chooser, which wraps an ACTION_SEND whose text names the bus and
        // ends with the stop link.
        assertNull(shadowOf(share).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Red Bus") && text.endsWith(link(stop)));
    }

    @Test
    public void stopinfoLinkListsTheStopsBusesAndFilters() {
        addBuses();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link(stop)));
        // A view intent carrying the stop link opens that stop's buses directly.
        AppIndexingActivity app = Robolectric.buildActivity(AppIndexingActivity.class, view).setup().get();
        Phone.waitFor(() -> app.filterButton.getVisibility() == View.VISIBLE);
        assertEquals("Main Road", text(app, R.id.busStopName));
        assertEquals("Red Bus, Blue Bus, Night Bus", names(app.lv));
        app.filterByTime.performClick();
        ContributionTest.pickTime(9, 0);
        Phone.stepUntil(() -> AppIndexingActivity.busList.size() == 2);
        assertEquals(0, count(app.lv));
        Phone.waitFor(() -> app.filterButton.getVisibility() == View.VISIBLE);
        assertEquals("Blue Bus, Night Bus", names(app.lv));

        app.filterButton.performClick();
        FilterActivity filter = next(app, FilterActivity.class);
        filter(filter, "Airport");
        // Stopping the server shows the filtered rows come from data already loaded.
        server.stop();
        assertEquals("Blue Bus", names(next(filter, AppIndexingActivity.class).lv));

        AppIndexingActivity linked = Robolectric.buildActivity(AppIndexingActivity.class, view).setup().get();
        // Back from a linked stop opens Tab; a link without a stationId finishes at once and also
        // opens Tab.
        linked.onBackPressed();
        next(linked, Tab.class);
        AppIndexingActivity other = Robolectric.buildActivity(AppIndexingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://stopinfo.example/about.php"))).setup().get();
        assertTrue(other.isFinishing());
        next(other, Tab.class);
    }
}
