/*
 * Tests BioTaskFragment, the tasks tab of BioMainActivity, after a sync that TestHost sets up
 * against a stub server. Most tests start from synced(), which waits for the first load to show
 * two top rows, then find rows by title through shown() and row(), which walk only the list's
 * current child views. A later sync is triggered by passing a RoboMenuItem of id 102 straight to
 * the fragment's onOptionsItemSelected, and its outcome is seen through toasts, row texts and
 * stored preferences, so the asserts wait with TestHost.waitFor.
 */
package cn.brarilin.bio_widget.mains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.samples.MapSamplesActivity;
import cn.brarilin.bio_widget.workbooks.BioWorkbooksActivity;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** The tasks tab: sync, drilling into a parent, the row actions, and the server's error codes. */
@RunWith(RobolectricTestRunner.class)
public class BioTaskFragmentTest {
    @Before
    public void setUp() {
        // what a sign-in does, so no database or cache of an earlier test's storage is reused
        DataCaches.reset();
        DatabaseFactory.reset();
    }

    @Test
    public void syncStoresTheChosenDatasetsAndListsChildrenUnderTheirParent() throws Exception {
        // Three datasets are stored but only two top rows show, since birds_w is listed under its
        // parent, whose row counts one task.
        BioMainActivity main = synced();
        MetaDatabase meta = DatabaseFactory.getMetadata(main);
        assertEquals(3, meta.getDatasets(true).size());
        DatasetBean plot = meta.getDataset("plot");
        assertTrue(plot.uiconfig.contains("\"specimen\"") && plot.icon.length > 0 && !plot.hash.isEmpty());
        assertEquals("birds", meta.getDataset("birds_w").pkey);
        Map<String, String> shown = new HashMap<>();
        shown.put("Plot survey", main.getString(R.string.msg_record_numbers, "0"));
        shown.put("Bird monitoring", main.getString(R.string.msg_task_numbers, "1"));
        assertEquals(shown, shown(main));
    }

    @Test
    public void theSyncsResetDropsTheDatasetsItReadBefore() throws Exception {
        MetaDatabase meta = DatabaseFactory.getMetadata(synced());
        assertEquals(3, meta.getDatasets(true).size());
        // resetDatasets removes every stored dataset, not only those of one parent.
        meta.resetDatasets();
        assertEquals(0, meta.getDatasets(true).size());
    }

    @Test
    public void aResyncKeepsRecordCountsAndFavourites() throws Exception {
        BioMainActivity main = synced();
        MetaDatabase meta = DatabaseFactory.getMetadata(main);
        // The record is saved straight into the database, so only the resync's recount makes it
        // show in the row.
        meta.saveWorkbook("plot", "plot", 0, new JSONObject().put("rowid", "r1").put("p_rowid", ""));
        DatasetBean child = meta.getDataset("birds_w");
        child.favorite = 1;
        meta.saveDataset(child, true);
        // Clearing toasts here keeps the wait below from matching a toast left by the first sync.
        ShadowToast.reset();
        tasks(main).onOptionsItemSelected(new RoboMenuItem(102));
        TestHost.waitFor(() -> main.getString(R.string.msg_sync_info4).equals(ShadowToast.getTextOfLatestToast()));
        TestHost.waitFor(() -> main.getString(R.string.msg_record_numbers, "1").equals(shown(main).get("Plot survey")));
        assertEquals(1, meta.getDataset("plot").records);
        assertEquals(1, meta.getDataset("birds_w").favorite);
    }

    @Test
    public void aParentOpensIntoItsChildrenAndBackReturnsToTheTop() throws Exception {
        BioMainActivity main = synced();
        // Clicking a parent's container drills into its children and shows the home-as-up arrow;
        // back then returns to the top rows instead of finishing the activity.
        row(main, "Bird monitoring").findViewById(R.id.ds_container).performClick();
        TestHost.waitFor(() -> shown(main).containsKey("Winter bird count"));
        assertEquals(1, shown(main).size());
        assertTrue(homeUp(main));
        main.onBackPressed();
        TestHost.waitFor(() -> shown(main).size() == 2);
        assertFalse(homeUp(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void aLeafRowOpensANewRecordWithItsTemplate() throws Exception {
        BioMainActivity main = synced();
        // A leaf row's container starts the editor for a new record, with the dataset's template
        // cached under the intent's sessionId.
        row(main, "Plot survey").findViewById(R.id.ds_container).performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(BioWorkbookEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("plot", editor.getStringExtra("datasetId"));
        assertTrue(editor.getBooleanExtra("workbookBeanNew", false));
        Workbook template = DataCaches.getWorkbook(editor.getStringExtra("sessionId"));
        assertEquals("Place", template.getSheets().get(1).getCaption());
        assertEquals("specimen", template.getSubworkbooks().get(0).getName());
    }

    @Test
    public void theRowButtonsOpenTheRecordsAndTheSamplesMap() throws Exception {
        BioMainActivity main = synced();
        row(main, "Plot survey").findViewById(R.id.ds_list_item).performClick();
        Intent records = shadowOf(main).getNextStartedActivity();
        assertEquals(BioWorkbooksActivity.class.getName(), records.getComponent().getClassName());
        assertEquals("plot", records.getStringExtra("datasetId"));
        row(main, "Plot survey").findViewById(R.id.ds_maps_item).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(MapSamplesActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("plot", map.getStringExtra("datasetId"));
    }

    @Test
    public void serverErrorCodesGetTheirMessageAndAWrongTokenSignsOut() throws Exception {
        // A sign-in with this id gets error_user_notexist, and the activity stays open.
        StubServer.ensureStarted();
        TestHost.grantAll();
        TestHost.signedIn(TestHost.UID, "110101190001010001", TestHost.TOKEN);
        BioMainActivity unknown = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        tasks(unknown).onOptionsItemSelected(new RoboMenuItem(102));
        TestHost.waitFor(() -> unknown.getString(R.string.error_user_notexist).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());

        // A wrong token gets error_error_password, finishes the activity and leaves the stored
        // password_e empty.
        TestHost.signedIn(TestHost.UID, TestHost.USERID, "wrong");
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        tasks(main).onOptionsItemSelected(new RoboMenuItem(102));
        TestHost.waitFor(() -> main.getString(R.string.error_error_password).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.isFinishing());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("password_e", null));
    }

    /**
     * The shipped user synced as by TestHost.syncedUser(), but with the menu chosen once the tab's
     * first load has ended (its "last updated" label shows): a reload asked for while a load runs is
     * skipped, and the list would keep that load's result.
     */
    private static BioMainActivity synced() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        TestHost.waitFor(() -> shown(main).size() == 2);
        return main;
    }

    private static BioTaskFragment tasks(BioMainActivity main) {
        // Fails with an AssertionError naming the tab, rather than a NullPointerException later,
        // when no tasks fragment is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BioTaskFragment) return (BioTaskFragment) f;
        }
        throw new AssertionError("no tasks tab");
    }

    private static ListView list(BioMainActivity main) {
        return ((PullToRefreshListView) tasks(main).getView().findViewById(R.id.listView)).getRefreshableView();
    }

    /** Title and count text of each row shown. */
    private static Map<String, String> shown(BioMainActivity main) {
        Map<String, String> rows = new HashMap<>();
        ListView list = list(main);
        // Only rows laid out now are read, children without a title view are skipped, and rows
        // with the same title collapse into one map entry.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.ds_txt_title);
            if (title != null) rows.put(title.getText().toString(),
                    ((TextView) row.findViewById(R.id.ds_txt_nums)).getText().toString());
        }
        return rows;
    }

    private static View row(BioMainActivity main, String title) {
        ListView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.ds_txt_title);
            // contentEquals compares the characters of the shown text, whatever CharSequence type
            // it is.
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean homeUp(BioMainActivity main) {
        // Tests just the DISPLAY_HOME_AS_UP bit of the action bar's display options.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}
