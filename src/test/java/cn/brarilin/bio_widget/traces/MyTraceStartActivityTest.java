/*
 * Exercises GPS recording: the start screen's button, the recording service and the stored points.
 * Robolectric only records a started service's intent, so start() builds the service from that
 * intent and runs its start command. Fixes are pushed through the shadow LocationManager, each one
 * after the clock has moved 3 s. Results are read from the trace database, the service's
 * foreground notification, the screen's GPS label and the map's polylines, the last through
 * reflection. The controller and screen fields are set by start() and shared with each test that
 * calls it.
 */
package cn.brarilin.bio_widget.traces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.TraceDatabase;
import cn.brarilin.fielddata.R;
import cn.brarilin.services.MyTraceService;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Recording a GPS trace: the screen's button, the service and the stored points. */
@RunWith(RobolectricTestRunner.class)
public class MyTraceStartActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.grantAll();
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
    }

    @After
    public void tearDown() {
        DatabaseFactory.reset();
    }

    /**
     * Reads a private field declared on the object's own runtime class; inherited fields are not
     * found.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A GPS fix a few seconds after the last one. */
    private void fix(double lat, double lng, float accuracy) {
        // Moves the clock 3 s before each fix, so its elapsed-realtime stamp is later than the
        // last one and delayed work due by then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to listeners registered for the GPS provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Lets the callbacks posted by the fix run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by start() so that tests can later pause, stop and destroy the same screen.
     */
    private ActivityController<MyTraceStartActivity> controller;
    private MyTraceStartActivity screen;

    /** Opens the screen in record mode and taps its button; gives the service the button started. */
    private MyTraceService start() {
        controller = Robolectric.buildActivity(MyTraceStartActivity.class).setup();
        screen = controller.get();
        // The first tap starts recording; the toast text confirms it.
        screen.findViewById(R.id.fab_trace).performClick();
        assertEquals(screen.getString(R.string.msg_trace_start), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1; the same intent is used, so its extras reach the service.
        return Robolectric.buildService(MyTraceService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void recordsAccurateFixesFarEnoughApartUntilTheButtonStopsIt() throws Exception {
        MyTraceService service = start();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Before any fix the notification text is the locating message.
        assertEquals(app.getString(R.string.msg_mytrace_locating), n.extras.getString(Notification.EXTRA_TEXT));

        fix(39.916527, 116.397128, 20);
        fix(39.916560, 116.397128, 20);   // 3.7 m from the first: too close
        fix(39.920000, 116.397128, 80);   // less accurate than the 50 m the settings ask
        fix(39.917527, 116.397128, 20);   // 111 m north
        // Only fixes 1 and 4 were kept: the second was too close and the third too inaccurate.
        TraceDatabase.PathRecord record = DatabaseFactory.getTraceData(app).getTraceRecords(-1, 0).items.get(0);
        assertEquals(2, record.points);
        // 0.001 degrees of latitude is about 111 m; the tolerance is 0.5 m.
        assertEquals(111.0, record.distance, 0.5);
        fix(39.917540, 116.397128, 20);   // 1.4 m on: not stored, shown
        n = shadowOf(service).getLastForegroundNotification();
        // The title counts stored points, 2, even though five fixes arrived.
        assertEquals(app.getString(R.string.msg_mytrace_title, 2), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith("accuracy 20.0 m"));
        // The screen's label writes "accuracy:" with a colon, while the notification writes
        // "accuracy" without one.
        assertTrue(((TextView) screen.findViewById(R.id.gpsinfo_label)).getText().toString().contains("accuracy: 20.0 m"));
        Object map = ((MapView) screen.findViewById(R.id.bmapView)).getMap();
        List<?> lines = (List<?>) get(map, "polylines");
        // A single polyline whose first point is the first stored fix.
        assertEquals(1, lines.size());
        List<?> points = (List<?>) get(lines.get(0), "points");
        assertEquals(new LatLng(39.916527, 116.397128).toString(), points.get(0).toString());

        // A second tap stops recording.
        screen.findViewById(R.id.fab_trace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.msg_trace_stop), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The stop leaves no alarm scheduled and no receiver for the close action registered.
        assertEquals(null, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.getIntentFilter().hasAction(MyTraceService.CLOSE_SERVICE_BRODECAST_ACTION));
        }
        fix(39.918527, 116.397128, 20);
        // A fix arriving after the stop is not stored; the count stays 2.
        assertEquals(2, DatabaseFactory.getTraceData(app).getTracePointsCount(record.key));
    }

    @Test
    public void closingTheScreenDestroysItsMap() throws Exception {
        start();
        fix(39.916527, 116.397128, 20);
        fix(39.917527, 116.397128, 20);
        List<?> lines = (List<?>) get(((MapView) screen.findViewById(R.id.bmapView)).getMap(), "polylines");
        assertEquals(1, lines.size());
        // lines is the same list object read before destroy, so it being empty shows the map
        // cleared its polylines in place.
        controller.pause().stop().destroy();
        assertTrue(lines.isEmpty());
    }

    @Test
    public void upWhileTracingKeepsTheServiceRunningAndItsNotificationReopensTheTrace() throws Exception {
        MyTraceService service = start();
        fix(39.916527, 116.397128, 20);
        // Up while recording finishes the screen with a toast but leaves the service running.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(screen.getString(R.string.msg_record_tracing), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // This fix arrives while no screen is open; the service still handles it.
        fix(39.917527, 116.397128, 20);
        assertFalse(shadowOf(service).isStoppedBySelf());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification's PendingIntent holds the intent that reopens the screen.
        Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
        MyTraceStartActivity again = Robolectric.buildActivity(MyTraceStartActivity.class, reopen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<?> lines = (List<?>) get(((MapView) again.findViewById(R.id.bmapView)).getMap(), "polylines");
        List<?> points = (List<?>) get(lines.get(0), "points");
        assertEquals(new LatLng(39.916527, 116.397128).toString(), points.get(0).toString());
        // The reopened map draws both fixes, including the one taken while no screen was open.
        assertEquals(new LatLng(39.917527, 116.397128).toString(), points.get(points.size() - 1).toString());
        // The button on the reopened screen stops the same service.
        again.findViewById(R.id.fab_trace).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
