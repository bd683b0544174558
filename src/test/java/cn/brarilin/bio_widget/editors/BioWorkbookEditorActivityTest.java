/*
 * Exercises the record editor on the synced "plot" dataset. setUp runs the launcher to completion,
 * signs in a synced user, and writes a stored user name into preferences for the first row to
 * read. The editor is opened in one of two ways: by tapping the dataset on the tasks tab, or
 * through startActivityForResult with a template and an optional saved bean. In both cases
 * started() builds the first editor intent that main started and idles the main looper. The tests
 * fill rows across the sheet pages, save with menu item 110, and compare the toast and the JSON
 * stored under the intent's workbookBeanId. tearDown clears the spinner property and closes the
 * GPS location manager, and the next setUp nulls that manager again by reflection.
 */
package cn.brarilin.bio_widget.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.bio_widget.mains.BioTaskFragment;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.beans.Sheet;
import cn.brarilin.components.beans.Workbook;
import cn.brarilin.components.beans.rows.RowText;
import cn.brarilin.components.maploc.GpsLocationService;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.LauncherActivity;
import cn.brarilin.fielddata.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.StubServer;

/** The record editor on the synced "plot" dataset: a new record, the refused saves, an edit. */
@RunWith(RobolectricTestRunner.class)
public class BioWorkbookEditorActivityTest {
    /**
     * The GPS service is a singleton that keeps the location manager it opened first; a test
     * that left it open would have it keep that test's manager, so it is dropped here.
     */
    public static void dropTheLocationManagerOfEarlierTests() throws Exception {
        // The field is private, so reflection opens it and sets it to null on the singleton
        // instance.
        Field field = GpsLocationService.class.getDeclaredField("locationManager");
        field.setAccessible(true);
        field.set(GpsLocationService.getInstance(), null);
    }

    private BioMainActivity main;

    @Before
    public void setUp() throws Exception {
        // Robolectric's spinner calls its listener at once on setSelection as well as after the
        // layout, as Android does; only the second is kept.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // This must happen before any activity opens, so that the editor's GPS use is bound to
        // this test's LocationManager, the one that fix() feeds.
        dropTheLocationManagerOfEarlierTests();
        StubServer.ensureStarted();
        TestHost.grantAll();
        // The launcher downloads the district and grid files into the extra folder.
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The grid and area rows read the files the launcher downloads, so the test waits until
        // the launcher has finished.
        TestHost.waitFor(() -> launcher.isFinishing());
        main = TestHost.syncedUser();
        // What the sign-in keeps of the user, read by the {auto|userName} rows.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("userdata", "{\"username\":\"李明\"}").commit();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The same for the tests after this one.
        GpsLocationService.getInstance().closeLocationManager(RuntimeEnvironment.getApplication());
    }

    /** On the tasks tab, taps the "plot" dataset: the editor opens on a new record. */
    private BioWorkbookEditorActivity tapPlot() throws Exception {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof BioTaskFragment)) continue;
            final ListView list = ((PullToRefreshListView) f.getView().findViewById(R.id.listView)).getRefreshableView();
            // The dataset list fills in the background; the test waits until more than one row is
            // laid out.
            TestHost.waitFor(() -> list.getChildCount() > 1);
            for (int i = 0; i < list.getChildCount(); i++) {
                View item = list.getChildAt(i);
                // Only the row titled "Plot survey" is clicked, through its container view rather
                // than its title.
                if ("Plot survey".contentEquals(((TextView) item.findViewById(R.id.ds_txt_title)).getText()))
                    item.findViewById(R.id.ds_container).performClick();
            }
        }
        // The tap does not build the editor; it only records an intent on main, which started()
        // turns into an activity.
        return started(main);
    }

    private static BioWorkbookEditorActivity started(Activity from) {
        Intent next;
        // getNextStartedActivity removes each intent as it is read. Intents for other activities
        // are passed over, and if the queue runs out before an editor intent appears, the test
        // fails.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (BioWorkbookEditorActivity.class.getName().equals(next.getComponent().getClassName())) {
                // The editor is built from the started intent so that it receives the dataset,
                // template and bean extras.
                BioWorkbookEditorActivity editor = Robolectric.buildActivity(BioWorkbookEditorActivity.class, next).setup().get();
                // Idles half a second so that the pages and spinner listeners posted during setup
                // have run before any row is read.
                settle();
                return editor;
            }
        }
        throw new AssertionError("the editor did not open");
    }

    /** Opens the editor as the app does, on a template of the plot dataset or a changed one. */
    private BioWorkbookEditorActivity open(Workbook workbook, WorkbookBeans.WorkbookBean bean) {
        // Request code 1007 and main's activity id are passed along. A null bean opens a new
        // record, as in the refused-save test, while a bean opens that saved record.
        BioWorkbookEditorActivity.startActivityForResult(main, 1007, main.getActivityId(), "plot", workbook, bean);
        return started(main);
    }

    private Workbook plotTemplate() throws Exception {
        // Parses the dataset's stored uiconfig JSON into a new Workbook, so a test can change the
        // template it passes to open().
        return JsonFactory.fromJson(DatabaseFactory.getMetadata(main).getDataset("plot").uiconfig);
    }

    private static void settle() {
        // The main looper is paused, so advancing its clock by 500 ms runs the posted tasks and
        // the delayed tasks that fall due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View row(BioWorkbookEditorActivity editor, int page, int index) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position. A
        // page that has not been created yet yields null, so the tab is selected and settled
        // first.
        Fragment f = editor.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + page);
        // The index counts the row views of the page in the template's order.
        return ((ViewGroup) f.getView().findViewById(R.id.wbef_linearLayout)).getChildAt(index);
    }

    private static void type(View row, int id, String text) {
        ((EditText) row.findViewById(id)).setText(text);
    }

    private static void pick(View row, int id, int position) {
        ((Spinner) row.findViewById(id)).setSelection(position);
        // With real spinner selection the listener fires after layout, so settling lets dependent
        // spinners refill before the next pick.
        settle();
    }

    private static String save(BioWorkbookEditorActivity editor) {
        // Clearing toasts first means the returned text belongs to this save, or is null if it
        // raised none.
        ShadowToast.reset();
        shadowOf(editor).clickMenuItem(110);
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static JSONObject saved(BioWorkbookEditorActivity editor) throws Exception {
        // The record id comes from the intent's workbookBeanId extra; the result is null while
        // nothing has been stored under it, which the refused-save test relies on.
        WorkbookBeans.WorkbookBean bean = DatabaseFactory.getMetadata(editor)
                .getWorkbook("plot", editor.getIntent().getStringExtra("workbookBeanId"));
        return bean == null ? null : new JSONObject(bean.value);
    }

    private static void fix(Activity activity, double lng, double lat, double alt) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(lat);
        location.setAltitude(alt);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // ShadowLocationManager delivers the simulated fix, with 5 m accuracy and the current
        // time, to the listeners registered on this activity's location manager.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void aNewRecordStoresTheValueOfEveryRowKind() throws Exception {
        BioWorkbookEditorActivity editor = tapPlot();
        TabLayout tabs = editor.findViewById(R.id.tabs);
        // The synced plot template has three sheets, and the third tab is "Specimens".
        assertEquals(3, tabs.getTabCount());
        assertEquals("Specimens", tabs.getTabAt(2).getText().toString());

        // The first row is pre-filled from the username stored in the userdata preference in
        // setUp.
        assertEquals("李明", ((EditText) row(editor, 0, 0).findViewById(R.id.row_value)).getText().toString());
        type(row(editor, 0, 1), R.id.row_value, "Two\nlines");
        row(editor, 0, 2).findViewById(R.id.row_value).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 here is stored as month 5 in the "sdate"
        // value checked below.
        date.updateDate(2020, 4, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(editor, 0, 3).findViewById(R.id.row_value).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only hour 8 and minute 5 are set, so the stored time is checked by its "08:05:" prefix
        // and its seconds are left open.
        time.updateTime(8, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The switch is clicked once; the stored "sunny" value checked below is false.
        row(editor, 0, 4).findViewById(R.id.row_switch).performClick();
        type(row(editor, 0, 5), R.id.row_value, "12");
        type(row(editor, 0, 6), R.id.row_value, "-3.5");

        tabs.getTabAt(1).select();
        // The Place page is selected and settled before row(editor, 1, ...) looks it up by its
        // tag.
        settle();
        row(editor, 1, 0).findViewById(R.id.row_relocate).performClick();
        settle();
        fix(editor, 102.75, 25.05, 1890);
        final EditText grid = row(editor, 1, 1).findViewById(R.id.row_value);
        // The grid row is filled from the simulated fix without a direct call, so the test waits
        // until its text is non-empty.
        TestHost.waitFor(() -> grid.length() > 0);
        View area = row(editor, 1, 2);
        pick(area, R.id.row_prov, 2);
        // Province position 2 and county position 1 are picked, and the city is left at position
        // 0; the saved area checked below holds prov_idx 2, city_idx 0 and cout_idx 1.
        pick(area, R.id.row_cout, 1);
        type(area, R.id.row_town, "Guandu town");
        pick(row(editor, 1, 3), R.id.row_spinner, 3);
        // Spinner position 3 is picked and text is typed into the extra field; the saved "habitat"
        // below records index 2 together with that text.
        type(row(editor, 1, 3), R.id.row_ex_value, "Wetland");
        ListView threats = row(editor, 1, 4).findViewById(R.id.row_listView);
        threats.getChildAt(0).performClick();
        threats.getChildAt(2).performClick();
        // Items 0 and 2 are checked, and the second also gets typed text, so the saved "threats"
        // holds values for indexes [0,2].
        type(threats.getChildAt(2), R.id.row_item_value, "Mining");
        View taxon = row(editor, 1, 5);
        pick(taxon, R.id.row_spinner1, 1);
        pick(taxon, R.id.row_spinner2, 1);
        // Each of the three cascading spinners is settled before the next is picked, so the next
        // one's items have been refilled; the picks 1, 1, 2 come back as the saved index array.
        pick(taxon, R.id.row_spinner3, 2);

        assertEquals(editor.getString(R.string.wbe_success_save), save(editor));
        JSONObject v = saved(editor);
        assertEquals("李明", v.getJSONObject("observer").getString("value"));
        assertEquals("Two\nlines", v.getJSONObject("notes").getString("value"));
        assertEquals("2020-5-1", v.getJSONObject("sdate").getString("value"));
        assertTrue(v.getJSONObject("stime").getString("value").startsWith("08:05:"));
        assertEquals("{\"value\":false}", v.getString("sunny"));
        // Numeric rows are stored as JSON numbers, so typed "12" and "-3.5" become 12 and -3.5.
        // The whole object string is compared, so key order matters too.
        assertEquals("{\"value\":12}", v.getString("count"));
        assertEquals("{\"value\":-3.5}", v.getString("temp"));
        assertEquals(102.75, v.getJSONObject("loc").getDouble("long"), 1e-9);
        assertEquals(25.05, v.getJSONObject("loc").getDouble("lat"), 1e-9);
        // Longitude and latitude are compared as doubles within 1e-9, but altitude is compared as
        // the exact string "1890.0".
        assertEquals("1890.0", v.getJSONObject("loc").getString("alt"));
        assertEquals("{\"value\":\"E1027N250\"}", v.getString("grid"));
        assertEquals("{\"prov\":\"云南\",\"prov_code\":\"530000\",\"prov_idx\":2,\"city\":\"昆明市\",\"city_code\":\"530100\","
                + "\"city_idx\":0,\"cout\":\"官渡区\",\"cout_code\":\"530111\",\"cout_idx\":1,\"town\":\"Guandu town\"}",
                v.getString("area"));
        assertEquals("{\"index\":2,\"value\":\"Wetland\"}", v.getString("habitat"));
        assertEquals("{\"value\":[\"Fire\",\"Mining\"],\"index\":[0,2]}", v.getString("threats"));
        assertEquals("{\"value\":[\"Aves\",\"Passeriformes\",\"Corvidae\"],\"index\":[1,1,2]}", v.getString("taxon"));
        assertFalse(v.has("dictq"));
        // A top-level record is stored with an empty p_rowid.
        assertEquals("", v.getString("p_rowid"));
        shadowOf(editor).clickMenuItem(android.R.id.home);
        // Leaving through the home button after a save finishes the editor with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void saveIsRefusedWithTheMessageForEachRule() throws Exception {
        // The plot template, with a minimum length on the notes and an empty sheet before "Place",
        // so that the sheet of the required location is never opened.
        Workbook workbook = plotTemplate();
        ((RowText) workbook.getSheet(0).getRow("notes")).setMinLength(3);
        Sheet empty = new Sheet();
        empty.setCaption("Empty");
        // Inserting the empty sheet at index 1 moves "Place" to page 2. The test types only on
        // page 0, so that page is never opened.
        workbook.getSheets().add(1, empty);
        BioWorkbookEditorActivity editor = open(workbook, null);
        ViewPager pager = editor.findViewById(R.id.container);

        // Each save is refused with one message. Fixing that rule reveals the next one: empty
        // observer, then 2 characters against a minimum of 3, then 1000 above 999, then -40.5
        // below -40.0; 999 and -40 pass.
        type(row(editor, 0, 0), R.id.row_value, "");
        assertEquals("Observer is required.", save(editor));
        type(row(editor, 0, 0), R.id.row_value, "Li");
        type(row(editor, 0, 1), R.id.row_value, "ab");
        assertEquals("Enter at least 3 characters.", save(editor));
        type(row(editor, 0, 1), R.id.row_value, "abc");
        type(row(editor, 0, 5), R.id.row_value, "1000");
        assertEquals("The value must not be above 999.", save(editor));
        type(row(editor, 0, 5), R.id.row_value, "999");
        type(row(editor, 0, 6), R.id.row_value, "-40.5");
        assertEquals("The value must not be below -40.0.", save(editor));
        type(row(editor, 0, 6), R.id.row_value, "-40");
        assertEquals("Location is required.", save(editor));
        // The required location lives on the page that was never opened, and the refusal moves the
        // pager to that page, index 2.
        assertEquals(2, pager.getCurrentItem());
        // After all the refused saves, nothing has been stored under the record id.
        assertNull(saved(editor));
    }

    @Test
    public void anEditedRecordShowsItsValuesAndSavesToTheSameRow() throws Exception {
        MetaDatabase meta = DatabaseFactory.getMetadata(main);
        // The record is written straight into the metadata database. Its "area" holds only indexes
        // and a town, and its "taxon" holds only values, so the editor has to restore those
        // spinners from partial data.
        meta.saveWorkbook("plot", "plot", 0, new JSONObject("{\"rowid\":\"rec00001\",\"p_rowid\":\"\","
                + "\"observer\":{\"value\":\"Wang\"},\"sdate\":{\"value\":\"2020-5-1\"},\"stime\":{\"value\":\"08:05:09\"},"
                + "\"sunny\":{\"value\":false},\"count\":{\"value\":12},\"temp\":{\"value\":-3.5},"
                + "\"loc\":{\"long\":\"102.750000\",\"lat\":\"25.050000\",\"alt\":\"1890.0\"},\"grid\":{\"value\":\"E1027N250\"},"
                + "\"area\":{\"prov_idx\":1,\"city_idx\":1,\"cout_idx\":0,\"town\":\"Jingxiu\"},"
                + "\"habitat\":{\"index\":2,\"value\":\"Wetland\"},\"threats\":{\"index\":[0,2],\"value\":[\"Fire\",\"Mining\"]},"
                + "\"taxon\":{\"value\":[\"Aves\",\"Passeriformes\",\"Corvidae\"]}}"));
        BioWorkbookEditorActivity editor = open(plotTemplate(), meta.getWorkbook("plot", "rec00001"));

        assertEquals("Wang", ((EditText) row(editor, 0, 0).findViewById(R.id.row_value)).getText().toString());
        assertEquals("2020-5-1", ((EditText) row(editor, 0, 2).findViewById(R.id.row_value)).getText().toString());
        assertEquals("08:05:09", ((EditText) row(editor, 0, 3).findViewById(R.id.row_value)).getText().toString());
        assertFalse(((Switch) row(editor, 0, 4).findViewById(R.id.row_switch)).isChecked());
        assertEquals("12", ((EditText) row(editor, 0, 5).findViewById(R.id.row_value)).getText().toString());
        assertEquals(102.75, Double.parseDouble(((EditText) row(editor, 1, 0).findViewById(R.id.row_long)).getText().toString()), 1e-9);
        // The city and county spinners are set from the stored indexes alone.
        assertEquals("保定市", ((Spinner) row(editor, 1, 2).findViewById(R.id.row_city)).getSelectedItem());
        assertEquals("竞秀区", ((Spinner) row(editor, 1, 2).findViewById(R.id.row_cout)).getSelectedItem());
        assertEquals("Wetland", ((EditText) row(editor, 1, 3).findViewById(R.id.row_ex_value)).getText().toString());
        // The third taxon spinner is selected from the stored value, since the record has no index
        // array.
        assertEquals("Corvidae", ((Spinner) row(editor, 1, 5).findViewById(R.id.row_spinner3)).getSelectedItem().toString());

        type(row(editor, 0, 5), R.id.row_value, "13");
        assertEquals(editor.getString(R.string.wbe_success_save), save(editor));
        // The edit saves over rec00001, so the dataset still holds a single record.
        assertEquals(1, meta.getWorkbooksCount("plot"));
        JSONObject v = saved(editor);
        assertEquals("{\"value\":13}", v.getString("count"));
        assertEquals("{\"index\":2,\"value\":\"Wetland\"}", v.getString("habitat"));
        assertEquals("{\"value\":[\"Fire\",\"Mining\"],\"index\":[0,2]}", v.getString("threats"));
        // After the save, "taxon" gains the index array [1,1,2], which the stored record lacked.
        assertEquals("{\"value\":[\"Aves\",\"Passeriformes\",\"Corvidae\"],\"index\":[1,1,2]}", v.getString("taxon"));
    }
}
