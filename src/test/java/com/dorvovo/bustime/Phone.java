package com.dorvovo.bustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorvovo.bustime.stub.StubServer;

import java.util.function.BooleanSupplier;

/** Test helpers that play the phone: the web service, the user id, GPS, and waiting on the UI. */
final class Phone {

    static final String USER = "user-1";

    private Phone() {
    }

    /** Starts an empty in-process server and points the app's HTTP at it. */
    static StubServer startServer() {
        StubServer server = new StubServer(false);
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, USER);
        return server;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void gpsOn(boolean on) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Enables GPS and reports a fix there. */
    static void fixAt(double lat, double lng) {
        gpsOn(true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds, so a screen can be
     * looked at between a background task's start and its result.
     */
    static void stepUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            } else {
                Thread.yield();
            }
        }
    }

    /** Lays a list out again without measuring it, as a scroll does; a list changed unseen throws. */
    static void layOut(ListView list) {
        list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
    }

    /** The activity that the given one started last, built as the program joins it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
