// The start driver: plays the phone. It starts the stand-in web service with its seed, gives the
// phone a GPS fix and a user id, opens the launcher screen in Robolectric, prints the nearby stops
// that the screen shows and writes the screen to target/start.png. Run: mvn -q test -Dtest=Start
package com.dorvovo.bustime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.dorvovo.bustime.stub.StubServer;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(true);
        int port = server.start(Integer.getInteger("port", 8089));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Robolectric's TabHost keeps the tab specs; start the current tab's screen as the phone would.
        TabHost tabs = ((Tab) launcher).getTabHost();
        Intent nearby = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(nearby.getComponent().getClassName()).asSubclass(Activity.class), nearby).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "11.2500")));
        fix.setLongitude(Double.parseDouble(System.getProperty("long", "75.7700")));
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        long end = System.currentTimeMillis() + 20000;
        while (main.noStop.getVisibility() != View.VISIBLE
                && (main.getListAdapter() == null || main.getListAdapter().getCount() == 0)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the nearby list did not fill");
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = main.getListAdapter();
        System.out.println("Nearby stops at " + fix.getLatitude() + ", " + fix.getLongitude() + ":");
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println("  " + row.get("station_name") + "  " + row.get("station_id")
                    + "  buses: " + row.get("number"));
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
        server.stop();
    }
}
