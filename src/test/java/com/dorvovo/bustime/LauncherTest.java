/*
 * Checks that the package's launch intent opens a Tab activity with Nearby selected, and that the
 * Nearby and Map tabs point at MainActivity and NearByMapView. Each test starts a StubServer and
 * turns GPS on before it runs, and stops the server afterwards.
 */
package com.dorvovo.bustime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.dorvovo.bustime.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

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

    /** Robolectric's TabHost keeps the tab specs instead of starting their activities. */
    static Intent tabContent(TabHost tabs, String tag) {
        // Goes from the TabHost shadow to the spec for the tag, then reads the intent that spec
        // holds, so a test can see which activity a tab would start.
        return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
    }

    @Test
    public void launcherOpensTabsWithNearbyFirst() throws Exception {
        // The launcher class comes from the package manager's launch intent, not from a hard-coded
        // class, so the test follows whatever launcher the manifest declares.
        Intent launch = Phone.context().getPackageManager()
                .getLaunchIntentForPackage(Phone.context().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the tab host exists before it is read; the
        // cast throws if the launcher activity is not a Tab.
        Tab tab = (Tab) Robolectric.buildActivity(launcher, launch).setup().get();

        TabHost tabs = tab.getTabHost();
        ShadowTabHost shadowTabs = shadowOf(tabs);
        // The tag and the visible indicator label are checked separately because a tab spec
        // carries both.
        assertEquals("Nearby", tabs.getCurrentTabTag());
        assertEquals("Nearby", shadowOf(shadowTabs.getCurrentTabSpec()).getIndicatorLabel());
        assertEquals(MainActivity.class.getName(), tabContent(tabs, "Nearby").getComponent().getClassName());
        assertEquals(NearByMapView.class.getName(), tabContent(tabs, "Map").getComponent().getClassName());
    }
}
