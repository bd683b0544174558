/*
 * Robolectric tests drive the record list opened from a synced user's main screen, using the
 * metadata database that setUp fetches. Each test writes records straight into that database
 * through save, then opens the list with openPlotList, which blocks until the adapter has rows.
 * Shown text is read through rows and line, gestures go through pull and dialog answers through
 * confirm. Started screens are read back from the shadow activity's started intents.
 */
package cn.brarilin.bio_widget.workbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.bio_widget.medias.WorkbookAudioActivity;
import cn.brarilin.bio_widget.medias.WorkbookPhotosActivity;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The record list of a dataset: paging, previews, and the row actions. */
@RunWith(RobolectricTestRunner.class)
public class BioWorkbooksActivityTest {
    /**
     * The main activity of a signed-in, synced user; the list screens and the database are reached
     * through it.
     */
    private BioMainActivity main;
    private MetaDatabase mdb;

    @Before
    public void setUp() throws Exception {
        main = TestHost.syncedUser();
        // Records saved here are what the list reads, so tests can seed data without going through
        // the editor.
        mdb = DatabaseFactory.getMetadata(main);
    }

    /** Stores a record as the editors do; a pid makes it a specimen sub-record. */
    private void save(String id, String pid, String observer) throws Exception {
        // Every record gets the same location; a top-level record gets an empty p_rowid, never a
        // null one.
        JSONObject json = new JSONObject().put("rowid", id).put("p_rowid", pid == null ? "" : pid)
                .put("observer", new JSONObject().put("value", observer))
                .put("loc", new JSONObject().put("long", "116.375").put("lat", "39.9375").put("alt", ""));
        // Top-level records are stored as plot and sub-records as specimen, both under the plot
        // dataset.
        if (pid == null) mdb.saveWorkbook("plot", "plot", 0, json);
        else mdb.saveWorkbook("plot", "specimen", 1, json);
    }

    /** Taps "list" on the plot dataset of the tasks tab. */
    private BioWorkbooksActivity openPlotList() throws Exception {
        BioWorkbooksActivity list = TestHost.openRecords(main, "Plot survey");
        // Loading is asynchronous; without this wait the adapter could still be empty when the
        // caller counts rows.
        TestHost.waitFor(() -> rows(list).getAdapter().getCount() > 0);
        return list;
    }

    private static ListView rows(android.app.Activity activity) {
        // The pull-to-refresh view wraps the real ListView, and the adapter and row children live
        // on the inner one.
        return ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
    }

    private static String line(ListView list, int position, int id) {
        // getChildAt counts only the views on screen, so the adapter position is shifted by the
        // first visible position; a row scrolled out of view gives a null child.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    /** Drags the list's pull view by dy (down when positive) and lets go. */
    private static void pull(android.app.Activity activity, float dy) {
        PullToRefreshListView view = activity.findViewById(R.id.listView);
        // The drag starts 20 pixels from the edge it moves away from: for dy = 300 it runs from y
        // 20 to 170 to 320, and for dy = -300 it starts 20 pixels above the bottom and moves up.
        float y0 = dy > 0 ? 20 : view.getHeight() - 20;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        // Two moves, half way then the full distance, 10 ms apart, so the view sees a drag and not
        // a jump before the release.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, y0 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, y0 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, y0 + dy, 0));
    }

    /** Taps the positive button of the dialog shown last. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsFifteenAPagePullUpForMorePullDownToReload() throws Exception {
        // Twenty top-level records and one sub-record; the sub-record is not a row of this list.
        for (int i = 0; i < 20; i++) save("r" + i, null, "obs" + i);
        save("s0", "r0", "child");
        BioWorkbooksActivity list = openPlotList();
        // The first page holds 15 rows, not all 20 saved.
        assertEquals(15, rows(list).getAdapter().getCount());

        // The list must sit at its last row for an upward pull to ask for the next page.
        rows(list).setSelection(14);
        TestHost.waitFor(() -> rows(list).getLastVisiblePosition() == 14);
        pull(list, -300);
        // The second page adds the remaining 5, giving 20.
        TestHost.waitFor(() -> rows(list).getAdapter().getCount() == 20);

        // Saved after the list loaded, so only a reload can show it.
        save("r20", null, "obs20");
        rows(list).setSelection(0);
        TestHost.waitFor(() -> rows(list).getFirstVisiblePosition() == 0);
        pull(list, 300);
        // A downward pull from the top reloads from the first page, dropping back to 15 rows, and
        // the record saved last, r20, now leads with the number 1.
        TestHost.waitFor(() -> rows(list).getAdapter().getCount() == 15);
        assertEquals("1. Observer: obs20", line(rows(list), 0, R.id.wb_row0_left));
    }

    @Test
    public void previewShowsTheTemplateViews() throws Exception {
        JSONObject json = new JSONObject().put("rowid", "p1").put("p_rowid", "")
                .put("observer", new JSONObject().put("value", "Ann"))
                .put("sdate", new JSONObject().put("value", "2020-05-01"))
                .put("loc", new JSONObject().put("long", "116.375").put("lat", "39.9375").put("alt", ""));
        mdb.saveWorkbook("plot", "plot", 0, json);
        ListView rows = rows(openPlotList());
        assertEquals("1. Observer: Ann", line(rows, 0, R.id.wb_row0_left));
        assertEquals("Date: 2020-05-01", line(rows, 0, R.id.wb_row0_mid));
        // Coordinates show as degrees, minutes and seconds, latitude first: 0.9375 × 60 = 56.25′,
        // that is 56′15″, and 0.375 × 60 = 22.5′, that is 22′30″. The optional zeros let either
        // seconds formatting pass.
        assertTrue(line(rows, 0, R.id.wb_row0_right).matches("39°56′15(\\.0+)?″, 116°22′30(\\.0+)?″"));
    }

    @Test
    public void deleteSoftDeletesTheRecordItsSubRecordsAndTheirMedia() throws Exception {
        save("keep", null, "other");
        save("gone", null, "deleted");
        save("kid", "gone", "child");
        File[] media = {IOManager.getMediaPath(main, "gone"), IOManager.getMediaPath(main, "kid")};
        for (File dir : media) assertTrue(new File(dir, "photos").mkdirs());
        BioWorkbooksActivity list = openPlotList();
        ListView rows = rows(list);
        // Row order is not relied on; the row to delete is found by its observer text.
        int position = line(rows, 0, R.id.wb_row0_left).endsWith("deleted") ? 0 : 1;

        rows.getChildAt(position).findViewById(R.id.wb_delete_item).performClick();
        // Deletion waits for the positive answer of the confirm dialog.
        confirm();
        TestHost.waitFor(() -> rows.getAdapter().getCount() == 1);

        assertEquals("1. Observer: other", line(rows, 0, R.id.wb_row0_left));
        // The parent and its sub-record both stay in db_plot, flagged deleted and not uploaded,
        // rather than being removed.
        assertEquals(2, mdb.getCount("db_plot", "deleted = 1 and uploaded = 0 and id in ('gone', 'kid')", null));
        assertEquals(1, mdb.getCount("db_plot", "deleted = 0", null));
        // The media folders of both records are removed from disk.
        for (File dir : media) assertFalse(dir.exists());
    }

    @Test
    public void aRecordSavedAgainAfterItsDeleteIsListed() throws Exception {
        save("r1", null, "first");
        // removeWorkbook takes r1 off the list; saving the same id again must bring it back with
        // the new observer.
        mdb.removeWorkbook("plot", mdb.getWorkbook("plot", "r1"));
        save("r1", null, "again");
        assertEquals("1. Observer: again", line(rows(openPlotList()), 0, R.id.wb_row0_left));
    }

    @Test
    public void editAndMediaOpenTheirScreensForTheRow() throws Exception {
        save("r1", null, "obs");
        BioWorkbooksActivity list = openPlotList();
        View row = rows(list).getChildAt(0);

        row.findViewById(R.id.wb_edit_item).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(BioWorkbookEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("r1", edit.getStringExtra("workbookBeanId"));
        // The default passed is true, so a false result shows the extra is set to false for an
        // existing record.
        assertFalse(edit.getBooleanExtra("workbookBeanNew", true));

        // plot takes photos, videos and voices: a sheet offers the three
        row.findViewById(R.id.wb_img_icon).performClick();
        // The sheet item carries the count of existing voice files in brackets, zero here.
        TestHost.clickSheetItem(list.findViewById(R.id.bottomsheet), list.getString(R.string.wbe_view_voices) + " [0]");
        Intent voices = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkbookAudioActivity.class.getName(), voices.getComponent().getClassName());
        assertEquals("r1", voices.getStringExtra("workbookBeanId"));

        // the specimen sub-records (from the button, of every parent) take photos only: no sheet
        save("s1", "r1", "child");
        list.findViewById(R.id.fab).performClick();
        // follow gives the sub-record list started by the floating button.
        BioSubWorkbooksActivity subs = TestHost.follow(list);
        TestHost.waitFor(() -> rows(subs).getAdapter().getCount() == 1);
        assertNull(((Toolbar) subs.findViewById(R.id.toolbar)).getMenu().findItem(101));
        rows(subs).getChildAt(0).findViewById(R.id.wb_img_icon).performClick();
        Intent photos = shadowOf(subs).getNextStartedActivity();
        assertEquals(WorkbookPhotosActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("s1", photos.getStringExtra("workbookBeanId"));
    }
}
