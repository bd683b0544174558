/*
 * Drives the main screen's grid tab under Robolectric and checks what it shows. A county picked in
 * the dialog sets the location label, the map's polygons, texts, camera target and zoom, and a
 * stored county_code setting, which a newly built main screen then reads back. Another test goes
 * from the menu to the settings screen and back and checks the map type, then starts the trace
 * screen. A third taps the map's top right corner and feeds GPS fixes, checking the info label.
 * Each test grants permissions and signs a user in first, and the database factory is reset after
 * it.
 */
package cn.brarilin.bio_widget.mains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.settings.SettingsActivity;
import cn.brarilin.bio_widget.traces.MyTraceStartActivity;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.fielddata.LauncherActivity;
import cn.brarilin.fielddata.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** The grid tab: county choice, its 10 km cells, live location. */
@RunWith(RobolectricTestRunner.class)
public class BiodGridFragmentTest {
    @Before
    public void setUp() {
        // Runs before any activity in a test is built.
        TestHost.grantAll();
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
    }

    @After
    public void tearDown() {
        DatabaseFactory.reset();
    }

    /** Shows the grid tab of the main screen. */
    private static BioMainActivity gridTab(BioMainActivity main) {
        // The grid tab is the toolbar container's last child, and it is that child's first child
        // that takes the click.
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(0).performClick();
        // Runs the work the click posted to the main looper, including messages delayed up to 200
        // ms, before the caller reads any views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return main;
    }

    private static BioMainActivity main() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when the test reads them.
        return Robolectric.buildActivity(BioMainActivity.class).setup().get();
    }

    /**
     * Reads a field by name, private ones too, starting at the object's runtime class and moving
     * to the superclass after each NoSuchFieldException, so fields declared by a parent class are
     * found as well.
     */
    private static Object get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    @Test
    public void choosingACountyDrawsItsGridAndIsRemembered() throws Exception {
        // the district and grid files come with the start, from the server
        StubServer.ensureStarted();
        // The launcher finishes once its start-up work is done, and follow gives the main screen
        // it went on to.
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestHost.waitFor(launcher::isFinishing);
        BioMainActivity main = gridTab(TestHost.follow(launcher));
        // Menu item 101 opens the dialog that holds the province and county spinners.
        shadowOf(main).clickMenuItem(101);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Each idle runs what the previous step posted before the next selection, so the county
        // spinner is set after the province choice has taken effect. Index 1 is the second entry
        // of each spinner.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.spinner_prov)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.spinner_cout)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 200 ms idle lets the work the OK button posted finish before the label and map are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView label = main.findViewById(R.id.location_label);
        assertEquals("河北桥西区", label.getText().toString());
        Object map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
        // Four cell polygons and four texts are held by the map for the chosen county.
        assertEquals(4, ((List<?>) get(map, "polygons")).size());
        assertEquals(4, ((List<?>) get(map, "texts")).size());
        Object target = get(map, "target");
        // The camera target is compared to 1e-9 degrees, and the zoom must be exactly 12.
        assertEquals(38.0043, (double) get(target, "latitude"), 1e-9);
        assertEquals(114.4617, (double) get(target, "longitude"), 1e-9);
        assertEquals(12f, (float) get(map, "zoom"), 0);
        assertEquals("130104", UserStoreUtil.readSetting(main, "county_code", ""));
        // paging two tabs away destroys the tab's view, and its map view with it
        ((ViewPager) main.findViewById(R.id.view_container)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The map object fetched before paging is checked here, and its polygon list is now empty.
        assertEquals(0, ((List<?>) get(map, "polygons")).size());

        // No dialog is used this time, so the label and the four polygons come from the stored
        // county setting alone.
        BioMainActivity again = gridTab(main());
        assertEquals("河北桥西区", ((TextView) again.findViewById(R.id.location_label)).getText().toString());
        assertEquals(4, ((List<?>) get(((MapView) again.findViewById(R.id.bmapView)).getMap(), "polygons")).size());
    }

    @Test
    public void theMenuOpensTheSettingsWhoseMapTypeIsThenShownAndMyTrace() throws Exception {
        BioMainActivity main = gridTab(main());
        // Menu item 102 starts the settings screen. peek leaves the intent queued, and it is kept
        // so the result below can answer it.
        shadowOf(main).clickMenuItem(102);
        Intent started = shadowOf(main).peekNextStartedActivity();
        SettingsActivity settings = TestHost.follow(main);
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.as_container);
        ((ListPreference) prefs.findPreference("maptypes_list")).setValue("1");
        // Even a RESULT_CANCELED with no data makes the main screen apply the new map type, as the
        // assertion below checks.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(AMap.MAP_TYPE_SATELLITE, ((MapView) main.findViewById(R.id.bmapView)).getMap().getMapType());

        // Menu item 103 starts MyTraceStartActivity.
        shadowOf(main).clickMenuItem(103);
        assertEquals(MyTraceStartActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A GPS fix a few seconds after the last one. */
    private static void fix(Context context, double lat, double lng, float accuracy) {
        // Advancing the clock 3 s first gives each fix a later wall-clock time and
        // elapsed-realtime stamp than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAltitude(52);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        // The satellites extra of 7 is what the label shows as the satellite count.
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager, and the idle then runs any work they posted.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLocationButtonShowsFixesUntilOneIsAccurateEnough() throws Exception {
        BioMainActivity main = gridTab(main());
        MapView map = main.findViewById(R.id.bmapView);
        float dp = main.getResources().getDisplayMetrics().density;
        // The tap point is 28 dp in from the map's right and top edges. At density 2.0 on a 720 px
        // wide map, that is x = 664, y = 56.
        float x = map.getWidth() - 28 * dp, y = 28 * dp;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point make a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TextView gps = main.findViewById(R.id.gpsinfo_label);
        // The first fix, at 80 m accuracy, makes the label visible with its altitude, accuracy and
        // satellites.
        fix(main, 38.05, 114.45, 80);
        assertEquals(View.VISIBLE, gps.getVisibility());
        assertTrue(gps.getText().toString().endsWith("Altitude: 52.0 m, accuracy: 80.0 m, satellites: 7"));
        // A 20 m fix updates the label. A later 20 m fix at another place leaves the text as it
        // was, so updates stop once a fix was accurate enough.
        fix(main, 38.06, 114.46, 20);
        String accurate = gps.getText().toString();
        assertTrue(accurate.contains("accuracy: 20.0 m"));
        fix(main, 38.07, 114.47, 20);
        assertEquals(accurate, gps.getText().toString());
    }
}
