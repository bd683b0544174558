/*
 * Checks the samples map for one dataset. Records are saved straight into the metadata database,
 * and the map is opened from a synced main screen with request code 1008. The tests then check the
 * markers, the bottom-sheet list a marker tap opens, and the editor intent a row starts. They also
 * check how the tasks menu switches datasets, clearing old markers and showing a toast when
 * nothing can be drawn. The tearDown reset of the database factory and caches keeps records from
 * leaking between tests.
 */
package cn.brarilin.bio_widget.samples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.fielddata.R;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The samples map: a marker per place of the dataset's records, their list, the dataset switch. */
@RunWith(RobolectricTestRunner.class)
public class MapSamplesActivityTest {
    @After
    public void tearDown() {
        DatabaseFactory.reset();
        DataCaches.reset();
    }

    /** A record of the winter count as its editor saves it, at (lng, lat) or without a position. */
    private static void record(Context context, String id, String lng, String lat) throws Exception {
        // The record has only a rowid and a species value; its position is a "loc" object with
        // string long and lat.
        JSONObject json = new JSONObject().put("rowid", id)
                .put("species", new JSONObject().put("value", "Parus major"));
        if (lng != null) json.put("loc", new JSONObject().put("long", lng).put("lat", lat));
        // Saves into dataset birds_w at index 0; the tests expect this dataset to be listed as
        // "Winter bird count".
        DatabaseFactory.getMetadata(context).saveWorkbook("birds_w", "birds_w", 0, json);
    }

    private static MapSamplesActivity open(BioMainActivity main, boolean showAll) {
        // Starts the map through the main screen's startActivityForResult, then follows the intent
        // that recorded.
        MapSamplesActivity.startActivityForResult(main, 1008, "birds_w", showAll);
        return TestHost.follow(main);
    }

    /**
     * Depth-first, root first: returns the first view of the class in pre-order, or null when none
     * matches.
     */
    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void recordsWithAPositionAreMarkedAndATapListsThemForTheEditor() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        record(main, "r1", "116.3", "39.9");
        // r2 lies 0.000009 of longitude from r1 and shares its marker; r3, at 0.00002, gets its
        // own, and r4 another, so three markers. r5 has no position and no marker.
        record(main, "r2", "116.300009", "39.9");
        record(main, "r3", "116.30002", "39.9");
        record(main, "r4", "116.4", "39.95");
        record(main, "r5", null, null);
        MapSamplesActivity samples = open(main, false);
        TestHost.waitFor(() -> samples.markers.size() == 3);
        Marker shared = null, alone = null;
        for (Marker m : samples.markers) {
            // Each marker's object is the list of record ids it stands for; only the r1/r2 marker
            // holds two.
            if (((List<?>) m.getObject()).size() == 2) shared = m;
            if (((List<?>) m.getObject()).contains("r4")) alone = m;
        }
        assertEquals(new HashSet<>(Arrays.asList("r1", "r2")), new HashSet<>((List<?>) shared.getObject()));

        MapView map = samples.findViewById(R.id.bmapView);
        // The tap goes to the screen point of r4's marker, as a down and an up 50 ms apart at the
        // same spot.
        Point p = map.getMap().getProjection().toScreenLocation(alone.getPosition());
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tapped marker's records fill the list in the bottom sheet: one row for r4.
        final ListView list = find(samples.findViewById(R.id.bottomsheet), ListView.class);
        TestHost.waitFor(() -> list.getChildCount() == 1);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.wb_row1_left)).getText().toString().endsWith("Parus major"));
        list.getChildAt(0).findViewById(R.id.wb_container).performClick();
        // The row click starts the workbook editor with the dataset key and the record's rowid as
        // extras.
        Intent editor = shadowOf(samples).getNextStartedActivity();
        assertEquals(BioWorkbookEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("birds_w", editor.getStringExtra("datasetId"));
        assertEquals("r4", editor.getStringExtra("workbookBeanId"));

        // the editor saved a change: the list shows it on return
        DatabaseFactory.getMetadata(main).saveWorkbook("birds_w", "birds_w", 0, new JSONObject().put("rowid", "r4")
                .put("species", new JSONObject().put("value", "Pica pica")));
        // Returning RESULT_OK from the editor makes the list reload the record, so the new species
        // appears.
        shadowOf(samples).receiveResult(editor, Activity.RESULT_OK, new Intent());
        TestHost.waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.wb_row1_left)).getText().toString().endsWith("Pica pica"));
    }

    /** Taps the dataset of that title in the sheet that the tasks button opens. */
    private static void choose(MapSamplesActivity samples, String title) {
        // Menu item 105 opens the bottom sheet whose list items are MenuItems titled by dataset.
        shadowOf(samples).clickMenuItem(105);
        ListView list = find(samples.findViewById(R.id.bottomsheet), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks the matching position, runs the posted work, and fails with the title if
                // no item matches.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not listed");
    }

    @Test
    public void theDatasetMenuSwitchesDatasetsAndSaysWhenNothingCanBeShown() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        record(main, "r1", "116.3", "39.9");
        DatasetBean noGps = new DatasetBean();
        noGps.key = "nogps";
        noGps.title = "No position";
        noGps.remarks = noGps.pkey = noGps.hash = "";
        noGps.icon = new byte[0];
        // The only row in this dataset is a text row named site; with no position row, the map
        // shows the error_empty_gpsrow toast.
        noGps.uiconfig = "{\"workbook\": {\"name\": \"nogps\", \"sheets\": {\"sheet\": [{\"rows\": "
                + "[{\"rowtext\": {\"name\": \"site\"}}]}]}}}";
        DatabaseFactory.getMetadata(main).saveDataset(noGps, true);
        // showAll is true here; the menu is expected to carry item 105 titled btn_tasks.
        MapSamplesActivity samples = open(main, true);
        TestHost.waitFor(() -> samples.markers.size() == 1);
        Toolbar toolbar = samples.findViewById(cn.brarilin.field_lib.R.id.toolbar);
        assertEquals(samples.getString(R.string.btn_tasks), toolbar.getMenu().findItem(105).getTitle().toString());

        // Plot survey has no records, so the switch shows error_empty_workbooks, still retitles
        // the screen and leaves no markers.
        choose(samples, "Plot survey");
        TestHost.waitFor(() -> samples.getString(R.string.error_empty_workbooks).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Plot survey", samples.getTitle().toString());
        assertEquals(0, samples.markers.size());

        choose(samples, "No position");
        assertEquals(samples.getString(R.string.error_empty_gpsrow), ShadowToast.getTextOfLatestToast());

        choose(samples, "Winter bird count");
        TestHost.waitFor(() -> samples.markers.size() == 1);
        // the markers of the dataset before go with it
        choose(samples, "No position");
        assertEquals(0, samples.markers.size());
    }

    @Test
    public void withoutADatasetKeyTheMapWaitsForADatasetFromTheMenu() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        record(main, "r1", "116.3", "39.9");
        // With a null dataset key nothing is drawn until a dataset is picked from the menu.
        MapSamplesActivity.startActivityForResult(main, 1008, null, true);
        MapSamplesActivity samples = TestHost.follow(main);
        // the dataset list arrives in the background
        TestHost.waitFor(() -> shadowOf(samples).clickMenuItem(105)
                && find(samples.findViewById(R.id.bottomsheet), ListView.class) != null);
        choose(samples, "Winter bird count");
        TestHost.waitFor(() -> samples.markers.size() == 1);
    }
}
