/*
 * Drives the stored-traces screen under Robolectric, with traces written straight into the trace
 * database. The screen is opened either from the recording screen's menu or directly with the
 * "new_wind" extra. Assertions read the list adapter's count, the row views, dialogs, started
 * intents and the exported file. Every test starts with all permissions granted and a signed-in
 * user, and ends by resetting DatabaseFactory so stored traces do not carry over into the next
 * test. Paging is triggered by a pull-up drag, deletion by a row swipe, and the export chains two
 * confirmation dialogs into a KML file and a share intent.
 */
package cn.brarilin.bio_widget.traces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.fielddata.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** The stored traces: their pages, opening one, deleting one, the KML export. */
@RunWith(RobolectricTestRunner.class)
public class MyTraceRecordsActivityTest {
    /**
     * Application context used both to seed the trace database and to query it afterwards.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.grantAll();
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
    }

    @After
    public void tearDown() {
        // Clears the databases so the row counts asserted in the next test start from zero.
        DatabaseFactory.reset();
    }

    /** Stores a trace as the recording service does, one fix a minute. */
    private void trace(String key, long start, double... lngLat) throws Exception {
        // lngLat holds longitude, latitude pairs; an odd length throws on lngLat[i + 1] in the
        // last round.
        for (int i = 0; i < lngLat.length; i += 2) {
            AMapLocation fix = new AMapLocation(LocationManager.GPS_PROVIDER);
            fix.setLongitude(lngLat[i]);
            fix.setLatitude(lngLat[i + 1]);
            // i steps by 2, so i * 30000 gives 60 s per fix: fixes at start, start + 60000 and
            // start + 120000 for three pairs.
            fix.setTime(start + i * 30000L);
            DatabaseFactory.getTraceData(app).insertTracePoint(key, fix);
        }
    }

    /** A finger moved over the view from (x0, y0) to (x1, y1). */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // All events share the down time t; the moves come 10 ms apart and the up comes 10 ms
        // after the tenth move.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten equal steps; on a 1000 px high view, dragging from y = 950 to y = 50 moves 90 px up
        // per step.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        // Runs whatever the gesture posted to the main thread, such as a page load, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the field
     * must be declared there or NoSuchFieldException is thrown.
     */
    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void theListPagesTheTracesAndARowOpensItsTraceOnTheMap() throws Exception {
        long day = 1590000000000L;
        // Sixteen two-fix traces, t100 to t115, started one hour apart, so higher keys are newer.
        for (int i = 0; i < 16; i++) trace("t" + (100 + i), day + i * 3600000L, 116.3, 39.9, 116.3, 39.901);
        // One hour before t100, with three fixes: 17 traces in all, and this one should sort last.
        trace("t200", day - 3600000L, 116.3, 39.9, 116.3, 39.901, 116.301, 39.901);   // the oldest
        // a distance that binary floating point holds only approximately
        DatabaseFactory.getTraceData(app).getWritableDatabase().execSQL(
                "update records set distance = ? where key = ?", new Object[] { 1.15f, "t200" });
        MyTraceStartActivity screen = Robolectric.buildActivity(MyTraceStartActivity.class).setup().get();
        // Consumes the manual's intent so the next started activity is the list.
        shadowOf(screen).getNextStartedActivity();   // the manual, shown on the first visit
        // The menu item with id 104 is the one that starts the list screen, as the peek below
        // shows.
        shadowOf(screen).clickMenuItem(104);
        // Peeked rather than taken, so follow can still consume it; the intent is kept to deliver
        // the list's result back as the reply to this request.
        Intent listIntent = shadowOf(screen).peekNextStartedActivity();
        final MyTraceRecordsActivity records = TestHost.follow(screen);
        // R.id.listView is the pull container; the real ListView sits inside it under
        // android.R.id.list.
        final ListView list = records.findViewById(R.id.listView).findViewById(android.R.id.list);
        // The first page holds 15 of the 17 traces.
        TestHost.waitFor(() -> list.getAdapter().getCount() == 15);

        // Scrolls to the end of the first page so the upward drag pulls past the end and asks for
        // more.
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        View pull = records.findViewById(R.id.listView);
        drag(pull, 100, pull.getHeight() - 50, 100, 50);
        // The second page adds the remaining 2 rows.
        TestHost.waitFor(() -> list.getAdapter().getCount() == 17);
        list.setSelection(16);
        shadowOf(Looper.getMainLooper()).idle();
        // The last visible row is the oldest trace, t200.
        View last = list.getChildAt(list.getChildCount() - 1);
        // "3" is t200's fix count.
        assertEquals("3", ((TextView) last.findViewById(R.id.lt_txt_num)).getText().toString());
        // 1.15f widened to double is 1.1499999761..., so the shown text must come out as "1.15"
        // rather than 1.14 or a long fraction.
        assertEquals("1.15", ((TextView) last.findViewById(R.id.lt_txt_length)).getText().toString());

        last.findViewById(R.id.lt_container).performClick();
        // A tap puts the trace's key in the result under "path_key".
        assertEquals("t200", shadowOf(records).getResultIntent().getStringExtra("path_key"));
        // Delivers that result to the recording screen as the answer to its list request.
        shadowOf(screen).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(records).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<?> lines = (List<?>) get(((MapView) screen.findViewById(R.id.bmapView)).getMap(), "polylines");
        // The map's first polyline should hold the three fixes of t200.
        assertEquals(3, ((List<?>) get(lines.get(0), "points")).size());
    }

    @Test
    public void theTracesAreListedWhereTheLocaleWritesOtherDigits() throws Exception {
        // The default locale is saved and restored in finally so later tests in the same JVM keep
        // it.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            trace("ka", 1590000000000L, 116.3, 39.9, 116.3, 39.901);
            final MyTraceRecordsActivity records = Robolectric.buildActivity(MyTraceRecordsActivity.class,
                    new Intent(app, MyTraceRecordsActivity.class).putExtra("new_wind", true)).setup().get();
            final ListView list = records.findViewById(R.id.listView).findViewById(android.R.id.list);
            // A count of 1 shows the row was built under the changed default locale.
            TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aSwipedRowIsDeletedOnConfirmationAndTheExportWritesTheRestAsKml() throws Exception {
        // ka has two fixes 0.001 degrees of longitude apart; kb starts 600000 ms (ten minutes)
        // later.
        trace("ka", 1590000000000L, 116.397128, 39.916527, 116.398128, 39.916527);
        trace("kb", 1590000600000L, 116.3, 39.9, 116.3, 39.901);
        final MyTraceRecordsActivity records = Robolectric.buildActivity(MyTraceRecordsActivity.class,
                new Intent(app, MyTraceRecordsActivity.class).putExtra("new_wind", true)).setup().get();
        final ListView list = records.findViewById(R.id.listView).findViewById(android.R.id.list);
        TestHost.waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 is kb, the newer trace, as the count check after deletion shows.
        View row = list.getChildAt(0);
        // A right-to-left swipe along the row at y = 20 reveals its delete button.
        drag(row, row.getWidth() - 20, 20, 20, 20);
        assertTrue(row.findViewById(R.id.lt_delete_item).isShown());
        row.findViewById(R.id.lt_delete_item).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(records.getString(R.string.msg_delete_confirm),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
        // Confirming removes kb's stored points as well as its row.
        assertEquals(0, DatabaseFactory.getTraceData(app).getTracePointsCount("kb"));

        // The menu item with id 101 asks to export; a confirmation dialog comes first.
        shadowOf(records).clickMenuItem(101);
        final AlertDialog export = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(records.getString(R.string.msg_export_kml_confirm),
                ((TextView) export.findViewById(android.R.id.message)).getText().toString());
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The export is finished once a new AlertDialog replaces the confirmation; the check
        // compares by identity.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != export);
        // Only one file is expected because only ka is left; listFiles returns null if the
        // directory does not exist.
        File[] files = IOManager.getExportPath(app).listFiles();
        assertEquals(1, files.length);
        // The name is Route_ followed by 14 digits.
        assertTrue(files[0].getName().matches("Route_\\d{14}\\.kml"));
        String kml = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(kml.contains("<SimpleData name=\"key\">ka</SimpleData>"));
        // Coordinates are written longitude,latitude at full precision, with a space between
        // points.
        assertTrue(kml.contains("<coordinates>116.397128,39.916527 116.398128,39.916527</coordinates>"));
        assertFalse(kml.contains("kb"));
        assertTrue(kml.trim().endsWith("</kml>"));

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The success message embeds the exported file's path.
        assertEquals(records.getString(R.string.wb_success_export_kml, files[0].toString()),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's button starts a chooser; the send intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(records).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The exported file is attached as a file URI.
        assertEquals(Uri.fromFile(files[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
