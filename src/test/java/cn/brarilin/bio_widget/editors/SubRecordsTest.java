/*
 * Stores plot records straight into the metadata database, then reaches them through the records
 * list, the plot editor and its sub-record tab, following each started activity with
 * TestHost.follow. Sub-records are saved by the sub editor and read back from mdb.getWorkbooks by
 * parent rowid, so each test checks the stored pid, level, total and values. Several cases are
 * covered. The species picker's reply fills two rows, and an unsaved parent is saved after a
 * confirmation before the sub editor opens. Leaving the editor while its background load is held
 * back must not throw. A two-sub-form template given inline drives the tab that lists each
 * sub-form with its record count, and the bottom sheet opened from it.
 */
package cn.brarilin.bio_widget.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.bio_widget.species.ColChinaSpeciesActivity;
import cn.brarilin.bio_widget.workbooks.BioWorkbooksActivity;
import cn.brarilin.bio_widget.workbooks.BioSubWorkbooksActivity;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Sub-records: stored under their parent, through the editor's sub-record tab and the sub editor. */
@RunWith(RobolectricTestRunner.class)
public class SubRecordsTest {
    private BioMainActivity main;
    /**
     * Fetched once in setUp from the synced main activity, then used to seed records and read
     * stored sub-records back.
     */
    private MetaDatabase mdb;

    @Before
    public void setUp() throws Exception {
        main = TestHost.syncedUser();
        mdb = DatabaseFactory.getMetadata(main);
    }

    private void saveParent(String id) throws Exception {
        // A level-0 record with an empty p_rowid, so it is a top-level plot record whose rowid is
        // the given id.
        mdb.saveWorkbook("plot", "plot", 0, new JSONObject().put("rowid", id).put("p_rowid", "")
                .put("observer", new JSONObject().put("value", "Ann"))
                .put("loc", new JSONObject().put("long", "116.375").put("lat", "39.9375").put("alt", "")));
    }

    private BioWorkbooksActivity openPlotList() throws Exception {
        return TestHost.openRecords(main, "Plot survey");
    }

    /** The plot record editor of the first listed record, on its "Specimens" tab. */
    private BioWorkbookEditorActivity editFirstRecordOnSubTab() throws Exception {
        BioWorkbooksActivity records = openPlotList();
        // The records list loads in the background, so the test waits for its first row before
        // clicking that row's edit control.
        TestHost.waitFor(() -> list(records).getChildCount() > 0);
        list(records).getChildAt(0).findViewById(R.id.wb_edit_item).performClick();
        BioWorkbookEditorActivity editor = TestHost.follow(records);
        // In the synced plot template, tab index 2 is the "Specimens" sub-record tab.
        selectTab(editor, 2);
        return editor;
    }

    private static void selectTab(Activity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        // Idling runs the page switch, so the page's fragment and views exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
    }

    /** The row views of a sheet page, in the template's order. */
    private static ViewGroup page(FragmentActivity activity, int index) {
        // The same FragmentPagerAdapter tag convention: pager id and page position.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + index);
        return f.getView().findViewById(R.id.wbef_linearLayout);
    }

    private static EditText field(ViewGroup page, int row, int id) {
        return page.getChildAt(row).findViewById(id);
    }

    private static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newAndEditedSubRecordsAreStoredWithTheSavedParentsId() throws Exception {
        saveParent("p1");
        BioWorkbookEditorActivity editor = editFirstRecordOnSubTab();
        editor.findViewById(R.id.btn_new_subworkbook).performClick();
        // The intent is peeked rather than taken, so TestHost.follow can still take it; it is also
        // kept so the OK result can be handed back later.
        Intent started = shadowOf(editor).peekNextStartedActivity();
        BioSubWorkbookEditorActivity sub = TestHost.follow(editor);
        // Row 0 of the sub editor's first page is the Chinese name, stored as "sp_c".
        field(page(sub, 0), 0, R.id.row_value).setText("麻雀");
        menu(sub, 110);
        assertTrue(sub.isFinishing());

        WorkbookBeans kids = mdb.getWorkbooks("plot", "specimen", "p1", -1, 0);
        assertEquals(1, kids.total);
        // The saved sub-record carries the parent's rowid as pid and level 1.
        assertEquals("p1", kids.items.get(0).pid);
        assertEquals(1, kids.items.get(0).level);
        // The result is handed back by hand, and the sub-record list on the tab then reloads to
        // one row.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, new Intent());
        TestHost.waitFor(() -> list(editor).getChildCount() == 1);
        // A row's summary is its position, the row's title and its value.
        assertEquals("1. Chinese name: 麻雀", ((TextView) list(editor).getChildAt(0).findViewById(R.id.wb_row0_left)).getText().toString());

        list(editor).getChildAt(0).findViewById(R.id.wb_edit_item).performClick();
        BioSubWorkbookEditorActivity again = TestHost.follow(editor);
        EditText name = field(page(again, 0), 0, R.id.row_value);
        assertEquals("麻雀", name.getText().toString());
        name.setText("树麻雀");
        menu(again, 110);
        kids = mdb.getWorkbooks("plot", "specimen", "p1", -1, 0);
        // Saving an edited sub-record updates the same row: the total stays 1 and the pid stays
        // "p1".
        assertEquals(1, kids.total);
        assertEquals("p1", kids.items.get(0).pid);
        assertEquals("树麻雀", new JSONObject(kids.items.get(0).value).getJSONObject("sp_c").getString("value"));
    }

    @Test
    public void anEditedSubRecordKeepsItsCreationTime() throws Exception {
        saveParent("p1");
        // The sub-record is seeded with a ctime of 1000, which is then opened and saved without
        // changes.
        mdb.saveWorkbook("plot", "specimen", 1, new JSONObject().put("rowid", "s1").put("p_rowid", "p1").put("ctime", 1000L)
                .put("sp_c", new JSONObject().put("value", "麻雀")));
        BioWorkbookEditorActivity editor = editFirstRecordOnSubTab();
        TestHost.waitFor(() -> list(editor).getChildCount() == 1);
        list(editor).getChildAt(0).findViewById(R.id.wb_edit_item).performClick();
        menu(TestHost.follow(editor), 110);
        // The save must not overwrite the creation time with a new one.
        assertEquals(1000L, new JSONObject(mdb.getWorkbook("plot", "s1").value).getLong("ctime"));
    }

    @Test
    public void speciesPickerFillsTheLinkedChineseAndLatinNames() throws Exception {
        saveParent("p1");
        BioWorkbookEditorActivity editor = editFirstRecordOnSubTab();
        editor.findViewById(R.id.btn_new_subworkbook).performClick();
        // The controller is built here instead of through follow, so the sub editor can be paused
        // and resumed around the picker's result.
        ActivityController<BioSubWorkbookEditorActivity> controller = Robolectric.buildActivity(
                BioSubWorkbookEditorActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        BioSubWorkbookEditorActivity sub = controller.get();
        ViewGroup rows = page(sub, 0);
        // The button on row 1 starts the species search, and its intent carries "q_species_e" as
        // the extra.
        rows.getChildAt(1).findViewById(R.id.row_button).performClick();
        Intent search = shadowOf(sub).getNextStartedActivity();
        assertEquals(ColChinaSpeciesActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("q_species_e", search.getStringExtra("extra"));

        // The reply copies control_id from the search intent and adds both names, as the search
        // activity would return them.
        Intent picked = new Intent().putExtra("control_id", search.getStringExtra("control_id"))
                .putExtra("extra", "q_species_e").putExtra("species_c", "麻雀").putExtra("species_e", "Passer montanus");
        // Pausing, delivering and resuming matches the lifecycle of returning from another
        // activity.
        controller.pause();
        shadowOf(sub).receiveResult(search, Activity.RESULT_OK, picked);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("麻雀", field(rows, 0, R.id.row_value).getText().toString());
        // One pick fills both linked rows: row 0 gets the Chinese name and row 1 the Latin name.
        assertEquals("Passer montanus", field(rows, 1, R.id.row_value).getText().toString());
    }

    @Test
    public void anUnsavedParentIsSavedFirstThenTheSubRecordEditorOpens() throws Exception {
        BioWorkbooksActivity records = openPlotList();
        // Menu item 101 starts an editor for a new record, and the intent's workbookBeanId is the
        // id that record is saved under.
        menu(records, 101);
        String parentId = shadowOf(records).peekNextStartedActivity().getStringExtra("workbookBeanId");
        BioWorkbookEditorActivity editor = TestHost.follow(records);
        field(page(editor, 0), 0, R.id.row_value).setText("Ann");
        ViewGroup place = page(editor, 1);
        field(place, 0, R.id.row_long).setText("116.375");
        field(place, 0, R.id.row_lat).setText("39.9375");
        // An observer and a location are filled in before the parent is saved.
        field(place, 0, R.id.row_alt).setText("44");
        selectTab(editor, 2);

        editor.findViewById(R.id.btn_new_subworkbook).performClick();
        confirm();
        // The parent has never been saved, so the sub-record button asks for confirmation first.
        // Confirming saves the parent, and 100 ms of idling lets the save and the start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(mdb.getWorkbook("plot", parentId) != null);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(BioSubWorkbookEditorActivity.class.getName(), started.getComponent().getClassName());
        // The sub editor gets the saved parent's id as workbookBeanPid.
        assertEquals(parentId, started.getStringExtra("workbookBeanPid"));
    }

    /** A plot template with two sub-forms; the second has a required row on its third sheet. */
    private static final String TWO_SUB_FORMS = "{'workbook': {'name': 'plot', 'title': 'Plot survey',"
            + " 'sheets': {'sheet': [{'caption': 'Basic', 'rows': [{'rowtext': {'name': 'observer', 'title': 'Observer'}}]}]},"
            + " 'subworkbooks': {'workbook': ["
            + "  {'name': 'specimen', 'title': 'Specimens', 'sheets': {'sheet': [{'caption': 'Specimen',"
            + "   'rows': [{'rowtext': {'name': 'sp_c', 'title': 'Chinese name'}}]}]}},"
            + "  {'name': 'soil', 'title': 'Soil samples', 'sheets': {'sheet': ["
            + "   {'caption': 'A', 'rows': [{'rowtext': {'name': 'a', 'title': 'A'}}]},"
            + "   {'caption': 'B', 'rows': [{'rowtext': {'name': 'b', 'title': 'B'}}]},"
            + "   {'caption': 'C', 'rows': [{'rowtext': {'name': 'depth', 'title': 'Depth', 'required': true}}]}]}}]}}}";

    /** The editor of saved record p1 under the two-sub-form template, on its "Sub-forms" tab. */
    private BioWorkbookEditorActivity editOnSubFormsTab() throws Exception {
        saveParent("p1");
        // One specimen is seeded under p1, so the first sub-form shows "1 records" and the soil
        // form shows "0 records".
        mdb.saveWorkbook("plot", "specimen", 1, new JSONObject().put("rowid", "s1").put("p_rowid", "p1"));
        // The template is written with single quotes and turned into valid JSON by replacing each
        // one with a double quote.
        Workbook template = WorkbookFactory.fromJson(main, TWO_SUB_FORMS.replace('\'', '"'));
        BioWorkbookEditorActivity.startActivityForResult(main, 1007, main.getActivityId(), "plot", template,
                mdb.getWorkbook("plot", "p1"));
        BioWorkbookEditorActivity editor = TestHost.follow(main);
        // This template has a single sheet, so tab 1 is the sub-forms tab.
        selectTab(editor, 1);
        ListView kinds = ((PullToRefreshListView) editor.findViewById(R.id.wbef_listview)).getRefreshableView();
        TestHost.waitFor(() -> kinds.getChildCount() == 2);
        assertEquals("1 records", ((TextView) kinds.getChildAt(0).findViewById(R.id.swb_txt_nums)).getText().toString());
        assertEquals("Soil samples", ((TextView) kinds.getChildAt(1).findViewById(R.id.swb_title)).getText().toString());
        assertEquals("0 records", ((TextView) kinds.getChildAt(1).findViewById(R.id.swb_txt_nums)).getText().toString());
        // Clicking the soil sub-form opens the bottom sheet that the two bottom-sheet tests click
        // into.
        kinds.getChildAt(1).findViewById(R.id.swb_container).performClick();
        return editor;
    }

    @Test
    public void leavingTheEditorWhileTheSubFormsLoadIsSafe() throws Exception {
        saveParent("p1");
        BioWorkbookEditorActivity.startActivityForResult(main, 1007, main.getActivityId(), "plot",
                WorkbookFactory.fromJson(main, TWO_SUB_FORMS.replace('\'', '"')), mdb.getWorkbook("plot", "p1"));
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work is routed to a paused executor, so the sub-form load queues there until
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<BioWorkbookEditorActivity> editor = Robolectric.buildActivity(
                BioWorkbookEditorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        selectTab(editor.get(), 1);
        // The editor is paused, stopped and destroyed while its load is still queued.
        editor.pause().stop().destroy();
        // runAll returns the number of tasks it ran, so more than 0 shows the load was queued.
        // Idling then delivers its result to the destroyed editor, and the test passes only if
        // neither step throws.
        assertTrue(background.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewSubRecordWithARequiredSheetNeverOpenedIsRefused() throws Exception {
        BioWorkbookEditorActivity editor = editOnSubFormsTab();
        TestHost.clickSheetItem(editor.findViewById(R.id.bottomsheet), editor.getString(R.string.wbe_new_subworkbook_item));
        BioSubWorkbookEditorActivity sub = TestHost.follow(editor);
        assertEquals("p1", sub.getIntent().getStringExtra("workbookBeanPid"));
        menu(sub, 110);
        // The required Depth row sits on sheet C, which was never opened, and its message is what
        // refuses the save.
        assertEquals("Depth is required.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ViewPager) sub.findViewById(R.id.container)).getCurrentItem());
        assertFalse(sub.isFinishing());
        // The refused save moves the pager to page 2, keeps the sub editor open, and stores no
        // soil record under p1.
        assertEquals(0, mdb.getWorkbooks("plot", "soil", "p1", -1, 0).total);
    }

    @Test
    public void aSubFormsListUnderTheParentAddsWithItsId() throws Exception {
        BioWorkbookEditorActivity editor = editOnSubFormsTab();
        // The "view items" entry of the bottom sheet opens the soil sub-form's list for the
        // parent.
        TestHost.clickSheetItem(editor.findViewById(R.id.bottomsheet), editor.getString(R.string.wbe_view_subworkbook_items));
        BioSubWorkbooksActivity soil = TestHost.follow(editor);
        menu(soil, 101);
        Intent started = shadowOf(soil).getNextStartedActivity();
        assertEquals(BioSubWorkbookEditorActivity.class.getName(), started.getComponent().getClassName());
        // A new record started from that list is tied to the same parent through workbookBeanPid
        // "p1".
        assertEquals("p1", started.getStringExtra("workbookBeanPid"));
    }
}
