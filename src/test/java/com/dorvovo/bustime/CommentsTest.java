/*
 * Robolectric tests drive the comment and profile screens against a StubServer that each test
 * starts in setUp and stops in tearDown. setUp adds one stop near the fixed phone position and one
 * bus at that stop. Tests seed comments and users straight into the server's collections with
 * stored, and set the local profile with profile, before busList opens the screens, so the first
 * load already sees them. They then check three things: what the lists render through rows, what a
 * post writes to server.comments, and how the see-all and profile screens show pages, names,
 * counts and pictures.
 */
package com.dorvovo.bustime;

import static com.dorvovo.bustime.Phone.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvovo.bustime.stub.StubServer;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Id the server gave the stop in setUp; stored passes it as stationId for stop comments, and a
     * posted stop comment is checked against it.
     */
    private StubServer server;
    private int stop;
    /**
     * Value addBus returned; bus comments carry it in sino, and a posted bus comment is checked
     * against it.
     */
    private String bus;

    @Before
    public void setUp() {
        server = Phone.startServer();
        // Longitude 76.001 puts the stop about 0.11 km east of the 10.0, 76.0 fix that busList
        // uses, so it appears in the nearby list; the marker test reads this longitude back.
        stop = server.addStop("Clock Tower", 10.0, 76.001);
        // busList needs at least this one bus, because it waits until the bus adapter has a row.
        bus = server.addBus(stop, "Red Bus", "", "Town", "08:00:00", "user", 0, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The nearby list, then a tap on the stop: its bus list with the buses loaded. */
    static BusList busList() {
        // setup() runs the activity through create, start and resume before any position is fixed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix comes after setup, and the wait holds until the nearby list has a row; here row
        // 0 is the stop from setUp, as no test adds another.
        Phone.fixAt(10.0, 76.0);
        Phone.waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
        // Tapping row 0 opens the stop's BusList, which next then picks up from main.
        shadowOf(main.getListView()).performItemClick(0);
        BusList list = next(main, BusList.class);
        // Returns only once buses have loaded, so callers can tap row 0 of list.lv at once.
        Phone.waitFor(() -> list.lv.getAdapter() != null && list.lv.getAdapter().getCount() > 0);
        return list;
    }

    static void profile(String name, String path) {
        // commit writes synchronously, so a screen clicked right after sees the values. putString
        // with null removes the key, which is how checkPostingRules leaves the app with no
        // profile.
        Phone.context().getSharedPreferences("ProfilePic", Context.MODE_PRIVATE).edit()
                .putString("name", name).putString("path", path).commit();
    }

    /** Stores a comment as if posted earlier; sino null for a stop's comment. */
    void stored(String userId, String name, int stationId, String sino, String text) {
        // Creates the user on first use and otherwise overwrites its name, so the last stored call
        // for a user decides the name on all of that user's rows.
        server.users.computeIfAbsent(userId, k -> new StubServer.User()).name = name;
        StubServer.Comment c = new StubServer.Comment();
        c.userId = userId;
        c.text = text;
        // Every stored comment has this same time; the tests still expect a later stored call's
        // comment above an earlier one.
        c.time = "2024-03-05 09:07:00";
        // A stop comment sets stationId and leaves sino null; a bus comment passes 0 as stationId
        // and the bus in sino.
        c.stationId = stationId;
        c.sino = sino;
        server.comments.add(c);
    }

    /** The comment rows a list shows, as "name: text". */
    static String rows(ListView list) {
        // Two comments give "Me: Bench fixed now\nAsha: Shelter is broken\n"; a user whose name is
        // empty gives ": text".
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so no view
            // is reused.
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a userComment view are skipped, so only comment rows reach the text.
            if (row.findViewById(R.id.userComment) != null) {
                s.append(((TextView) row.findViewById(R.id.userName)).getText()).append(": ")
                        .append(((TextView) row.findViewById(R.id.userComment)).getText()).append('\n');
            }
        }
        return s.toString();
    }

    @Test
    public void stopCommentsShowAndPostOnTop() {
        // Stored before busList so the details screen's first load already has it.
        stored("user-2", "Asha", stop, null, "Shelter is broken");
        profile("Me", "/sdcard/me.png");
        // Naming Phone.USER "Me" on the server is what makes the posted row read "Me: ..."; the
        // bus test leaves it unset and expects ": On time today".
        server.users.computeIfAbsent(Phone.USER, k -> new StubServer.User()).name = "Me";
        BusList list = busList();
        // The bus list's comment menu item opens the stop's StationDetails.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        StationDetails details = next(list, StationDetails.class);

        // In this setup the map fragment's view is a ListView whose items are the markers, so the
        // stop's marker is item 0.
        MapFragment map = (MapFragment) details.getFragmentManager().findFragmentById(R.id.map);
        Marker marker = (Marker) ((ListView) map.getView()).getAdapter().getItem(0);
        assertEquals("Clock Tower", marker.getTitle());
        assertEquals(76.001, marker.getPosition().longitude, 1e-9);
        // Rows are compared only once the adapter exists and isAllImageDownload is true.
        Phone.waitFor(() -> details.commentList.getAdapter() != null && details.isAllImageDownload);
        assertEquals("Asha: Shelter is broken\n", rows(details.commentList));

        details.comment.setText("Bench fixed now");
        details.postComment.performClick();
        // Waits on the server, the screen's flag and the list together, since both the post and
        // the reload after it finish later.
        Phone.waitFor(() -> server.comments.size() == 2 && details.isAllImageDownload
                && details.commentList.getAdapter().getCount() == 2);
        StubServer.Comment posted = server.comments.get(1);
        // Joining user, stop and text into one string checks all three fields in one assertion.
        assertEquals(Phone.USER + "|" + stop + "|Bench fixed now", posted.userId + "|" + posted.stationId + "|" + posted.text);
        // The text box is emptied after a successful post.
        assertEquals("", details.comment.getText().toString());
        // The new comment goes on top, above the older stored one.
        assertEquals("Me: Bench fixed now\nAsha: Shelter is broken\n", rows(details.commentList));
    }

    @Test
    public void busCommentsPostAndLoadMoreShowsAll() {
        // Six bus comments, more than the details screen shows, so the load-more screen has extra
        // to reveal.
        for (int i = 1; i <= 6; i++) {
            stored("user-2", "Asha", 0, bus, "Late " + i);
        }
        profile("Me", "/sdcard/me.png");
        BusList list = busList();
        shadowOf(list.lv).performItemClick(0);
        // Tapping the bus row opens its EditBusDetails, which carries the bus comments.
        EditBusDetails details = next(list, EditBusDetails.class);
        Phone.waitFor(() -> details.commentList.getAdapter() != null && details.isAllImageDownload);

        details.comment.setText("On time today");
        details.postComment.performClick();
        // Phone.USER has no server user in this test, so its new row starts with an empty name.
        Phone.waitFor(() -> server.comments.size() == 7 && details.isAllImageDownload
                && rows(details.commentList).startsWith(": On time today"));
        StubServer.Comment posted = server.comments.get(6);
        // A bus comment names the bus through sino, not stationId.
        assertEquals(Phone.USER + "|" + bus + "|On time today", posted.userId + "|" + posted.sino + "|" + posted.text);
        assertEquals("", details.comment.getText().toString());
        // Only five rows show: the new comment and the four newest stored ones, Late 6 down to
        // Late 3.
        assertEquals(": On time today\nAsha: Late 6\nAsha: Late 5\nAsha: Late 4\nAsha: Late 3\n",
                rows(details.commentList));

        details.btnLoadMore.performClick();
        SeeAllBusStopComment all = next(details, SeeAllBusStopComment.class);
        Phone.waitFor(() -> all.listView.getAdapter() != null);
        // All seven comments, newest first.
        assertEquals(": On time today\nAsha: Late 6\nAsha: Late 5\nAsha: Late 4\nAsha: Late 3\n"
                + "Asha: Late 2\nAsha: Late 1\n", rows(all.listView));
        // No footer is left once every comment is shown.
        assertEquals(0, all.listView.getFooterViewsCount());
    }

    /** Posts on a comment screen: the list shown stays whole while the comments reload. */
    static void postAndReload(Activity screen, BooleanSupplier idle) {
        ListView list = screen.findViewById(R.id.commentList);
        View loading = screen.findViewById(R.id.progressBarForComment);
        // Waits for the first load and the caller's idle condition, so the post does not overlap
        // the initial load.
        Phone.waitFor(() -> list.getAdapter() != null && idle.getAsBoolean());
        ((EditText) screen.findViewById(R.id.etcomment)).setText("Crowded");
        screen.findViewById(R.id.postbtn).performClick();
        // Steps only until the progress bar shows, which is while the comments reload after the
        // post.
        Phone.stepUntil(() -> loading.getVisibility() == View.VISIBLE);
        // Laying the list out at that moment makes it build rows from what the adapter holds
        // mid-reload, the case the doc comment covers.
        Phone.layOut(list);
        // Then waits for the reload to end with the new comment on top.
        Phone.waitFor(() -> rows(list).startsWith(": Crowded") && idle.getAsBoolean());
    }

    /** After a post the server missed, the next one is sent, not refused. */
    static void sendAgainAfterAFailure(Activity screen) {
        EditText text = screen.findViewById(R.id.etcomment);
        // The caller has stopped the server, so this post fails.
        text.setText("Full");
        screen.findViewById(R.id.postbtn).performClick();
        // The field is enabled again once the failed post ends.
        Phone.waitFor(() -> text.isEnabled());
        screen.findViewById(R.id.postbtn).performClick();
        // Checked straight after the click, before any stepping: a disabled field shows the second
        // post was sent rather than refused.
        assertFalse(text.isEnabled());
        // Waits for the second failure to end too, leaving the screen ready for the next check.
        Phone.waitFor(() -> text.isEnabled());
    }

    @Test
    public void postingReloadsAndRetriesOnBothCommentScreens() {
        // One bus comment and one stop comment, so each screen has a list to reload.
        stored("user-2", "Asha", 0, bus, "Late");
        stored("user-2", "Asha", stop, null, "Dark at night");
        profile("Me", "/sdcard/me.png");
        BusList list = busList();
        shadowOf(list.lv).performItemClick(0);
        EditBusDetails details = next(list, EditBusDetails.class);
        postAndReload(details, () -> details.isAllImageDownload);
        // The bus list still exists after opening the bus screen, so its comment menu can open the
        // stop screen too.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        StationDetails station = next(list, StationDetails.class);
        postAndReload(station, () -> station.isAllImageDownload);

        // With the server gone, both screens' posts fail, and each must still accept the next
        // post.
        server.stop();
        sendAgainAfterAFailure(details);
        sendAgainAfterAFailure(station);
    }

    @Test
    public void allCommentsComeInPagesOfThirtyEachOnce() {
        List<String> newestFirst = new ArrayList<>();
        // 65 comments: two full pages of thirty plus 5.
        for (int i = 1; i <= 65; i++) {
            stored("user-2", "Asha", stop, null, "c" + i);
            // Inserting each expected row at index 0 builds newest-first order: c65 first, c1
            // last.
            newestFirst.add(0, "Asha: c" + i + "\n");
        }
        BusList list = busList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        StationDetails details = next(list, StationDetails.class);
        Phone.waitFor(() -> details.commentList.getAdapter() != null && details.isAllImageDownload);
        // The details screen shows the newest five, c65 down to c61.
        assertEquals(String.join("", newestFirst.subList(0, 5)), rows(details.commentList));

        details.btnLoadMore.performClick();
        SeeAllBusStopComment all = next(details, SeeAllBusStopComment.class);
        // Shown rows grow 30, then 60, then 65 as each page of up to thirty is added.
        for (int shown : new int[] {30, 60, 65}) {
            // Waits for the getComment task to finish before comparing each page.
            Phone.waitFor(() -> all.listView.getAdapter() != null && all.getComment.getStatus() == Status.FINISHED);
            // Comparing exact prefixes proves each comment appears once and in order.
            assertEquals(String.join("", newestFirst.subList(0, shown)), rows(all.listView));
            // A footer stays while more comments remain and goes after the last page.
            assertEquals(shown < 65 ? 1 : 0, all.listView.getFooterViewsCount());
            if (shown < 65) {
                all.btnLoadMore.performClick();
            }
        }
    }

    /** A PNG of one colour, as a gallery app would hand it over. */
    static byte[] png(int size, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so decoded pixels are opaque: 0xCC2200 reads back as
        // 0xFFCC2200.
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the bytes decode to the exact colour.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Bitmap shown(ImageView view) {
        // Null when the view holds no BitmapDrawable, including when it has no drawable, since
        // instanceof is false for null.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownProfileNamePictureAndContributions() throws IOException {
        StubServer.User me = new StubServer.User();
        // Counts preset on the server user, which the contribution panel should show.
        me.reports = 2;
        me.feedbacks = 3;
        server.users.put(Phone.USER, me);
        // A stop comment by Phone.USER with an empty name, so the later row shows the name set
        // through the profile screen.
        stored(Phone.USER, "", stop, null, "My stop");
        BusList list = busList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.your_profile));
        UserImageTake profile = next(list, UserImageTake.class);

        // Phone.USER is the only server user here, so its rank is 1.
        Phone.waitFor(() -> ((TextView) profile.findViewById(R.id.rank)).getText().toString().equals("Rank : 1"));
        profile.findViewById(R.id.btnContribute).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.contribution).getVisibility());
        assertEquals("Buses Added : 2", ((TextView) profile.findViewById(R.id.noOfB)).getText().toString());
        assertEquals("Correct Feedbacks Added: 3", ((TextView) profile.findViewById(R.id.noOfF)).getText().toString());

        profile.findViewById(R.id.imageButtonTv).performClick();
        ((EditText) profile.findViewById(R.id.nameEt)).setText("Ravi C++ 100%");
        profile.findViewById(R.id.Btdone).performClick();
        Phone.waitFor(() -> "Name Changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ravi C++ 100%", me.name);
        assertEquals("Ravi C++ 100%", ((TextView) profile.findViewById(R.id.nameTv)).getText().toString());

        profile.findViewById(R.id.imageButton).performClick();
        // Item 1 of the dialog leads to the picker whose intent is captured next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves a 300 px red PNG for the picked URI.
        shadowOf(profile.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(300, 0xCC2200)));
        // Robolectric does not return results by itself, so the picked URI is handed back to the
        // profile screen here.
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // Waits until the upload reaches the server and the OK toast appears.
        Phone.waitFor(() -> me.picture != null && "OK".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the full 300 px image.
        assertEquals(300, BitmapFactory.decodeByteArray(me.picture, 0, me.picture.length).getWidth());
        assertEquals(0xFFCC2200, shown((ImageView) profile.findViewById(R.id.imageView)).getPixel(150, 150));
        SharedPreferences saved = Phone.context().getSharedPreferences("ProfilePic", Context.MODE_PRIVATE);
        // The profile prefs now hold the new name and a path to a saved file of the full-size
        // image.
        assertEquals("Ravi C++ 100%", saved.getString("name", null));
        assertEquals(300, ImageIO.read(new File(saved.getString("path", null))).getWidth());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        StationDetails details = next(list, StationDetails.class);
        Phone.waitFor(() -> details.commentList.getAdapter() != null && details.isAllImageDownload);
        View row = details.commentList.getAdapter().getView(0, null, details.commentList);
        assertEquals("Ravi C++ 100%: My stop\n", rows(details.commentList));
        Bitmap thumb = shown((ImageView) row.findViewById(R.id.profilePic));
        // The comment row shows a 100 px thumbnail of the same picture, so its middle pixel at 50,
        // 50 keeps the colour.
        assertEquals(100, thumb.getWidth());
        assertEquals(0xFFCC2200, thumb.getPixel(50, 50));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anotherAuthorsProfileShowsTheirNameCountsAndPicture() throws IOException {
        stored("user-2", "Asha", stop, null, "Shelter is broken");
        // stored has just created user-2, fetched here to add counts and a picture.
        StubServer.User asha = server.users.get("user-2");
        asha.reports = 4;
        asha.feedbacks = 1;
        asha.picture = png(80, 0x0033CC);
        // A second user with 9 reports puts Asha, with 4, at rank 2.
        server.users.put("user-3", new StubServer.User());
        server.users.get("user-3").reports = 9;
        BusList list = busList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        StationDetails details = next(list, StationDetails.class);
        Phone.waitFor(() -> details.commentList.getAdapter() != null && details.isAllImageDownload);
        // Tapping another author's row opens UserProfile.
        details.commentList.getAdapter().getView(0, null, details.commentList).performClick();

        UserProfile profile = next(details, UserProfile.class);
        TextView rank = profile.findViewById(R.id.rank);
        // Waits for both the rank and the end of picture loading.
        Phone.waitFor(() -> rank.getText().toString().equals("Rank : 2")
                && profile.findViewById(R.id.progressBarImageLoading).getVisibility() != View.VISIBLE);
        assertEquals("Asha", ((TextView) profile.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("Buses Added : 4", ((TextView) profile.findViewById(R.id.noOfB)).getText().toString());
        assertEquals("Correct Feedbacks Added: 1", ((TextView) profile.findViewById(R.id.noOfF)).getText().toString());
        Bitmap picture = shown((ImageView) profile.findViewById(R.id.imageView));
        assertEquals(80, picture.getWidth());
        assertEquals(0xFF0033CC, picture.getPixel(40, 40));
    }

    /** Posting on a comment screen: without a profile the dialog, with one an empty comment's toast. */
    void checkPostingRules(Activity screen) {
        // Null name and path remove both keys, leaving no profile.
        profile(null, null);
        screen.findViewById(R.id.postbtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is found through the support library's alertTitle id, as the dialog is a
        // support AlertDialog.
        assertEquals("Profile Required", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, which starts the profile screen.
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the started intent in place, so a caller can still open UserImageTake with
        // next.
        assertEquals(UserImageTake.class.getName(), shadowOf(screen).peekNextStartedActivity().getComponent().getClassName());

        // With a profile back, an empty comment is refused by a toast instead.
        profile("Me", "/sdcard/me.png");
        ((EditText) screen.findViewById(R.id.etcomment)).setText("");
        screen.findViewById(R.id.postbtn).performClick();
        assertEquals("Comment can't be empty", ShadowToast.getTextOfLatestToast());
        // Neither refused post reached the server.
        assertTrue(server.comments.isEmpty());
    }

    @Test
    public void missingProfileAndEmptyFieldsAreRefused() {
        BusList list = busList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        StationDetails details = next(list, StationDetails.class);
        checkPostingRules(details);

        // The profile screen the dialog started, still there after the peek.
        UserImageTake profile = next(details, UserImageTake.class);
        profile.findViewById(R.id.imageButtonTv).performClick();
        ((EditText) profile.findViewById(R.id.nameEt)).setText("");
        profile.findViewById(R.id.Btdone).performClick();
        assertEquals("Name can't be empty", ShadowToast.getTextOfLatestToast());
        // The refused name never reaches the server, where the user's name stays empty.
        assertEquals("", server.users.getOrDefault(Phone.USER, new StubServer.User()).name);

        shadowOf(list.lv).performItemClick(0);
        // The bus screen keeps the same posting rules.
        checkPostingRules(next(list, EditBusDetails.class));
    }

    @Test
    public void tapOnOwnCommentOpensOwnProfileAndAuthorWithoutPictureShowsNoImage() {
        // Binu's comment is stored first, so the later own comment is row 0 and Binu's is row 1.
        stored("user-3", "Binu", stop, null, "Too crowded");
        stored(Phone.USER, "Me", stop, null, "Agreed");
        BusList list = busList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.comment));
        StationDetails details = next(list, StationDetails.class);
        Phone.waitFor(() -> details.commentList.getAdapter() != null && details.isAllImageDownload);
        details.commentList.getAdapter().getView(0, null, details.commentList).performClick();
        // Tapping the own comment opens the editable UserImageTake, not UserProfile.
        assertEquals(UserImageTake.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        details.commentList.getAdapter().getView(1, null, details.commentList).performClick();
        UserProfile profile = next(details, UserProfile.class);
        TextView name = profile.findViewById(R.id.nameTv);
        Phone.waitFor(() -> name.getText().toString().equals("Binu")
                && profile.findViewById(R.id.progressBarImageLoading).getVisibility() != View.VISIBLE);
        ImageView picture = profile.findViewById(R.id.imageView);
        // Binu has no picture, so the no_image drawable is shown.
        assertEquals(R.drawable.no_image, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }
}
