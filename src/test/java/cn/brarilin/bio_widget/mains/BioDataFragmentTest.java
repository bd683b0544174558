/*
 * Drives BioDataFragment inside BioMainActivity under Robolectric, for a synced user whose meta
 * database each test fills through saveWorkbook. A test resets the factory and caches, seeds
 * records, stores a dataset id in default preferences, then calls openTab, which shows the tab and
 * captures the fragment and its inner ListView. Helpers read that list and the bottom-sheet menu,
 * click sheet items and dialog buttons, and idle the main looper so posted work runs before the
 * asserts. Started activities come off the shadow activity's queue one at a time, so each
 * started() call consumes one intent.
 */
package cn.brarilin.bio_widget.mains;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.medias.WorkbookAudioActivity;
import cn.brarilin.bio_widget.medias.WorkbookPhotosActivity;
import cn.brarilin.bio_widget.samples.MapSamplesActivity;
import cn.brarilin.bio_widget.uploads.UploadWorkbooksActivity;
import cn.brarilin.bio_widget.workbooks.BioSubWorkbooksActivity;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import com.flipboard.bottomsheet.BottomSheetLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jxl.Sheet;
import jxl.Workbook;

/** The data tab: records of the current dataset, its sheets and actions, and the Excel export. */
@RunWith(RobolectricTestRunner.class)
public class BioDataFragmentTest {
    /**
     * Set by synced(); tab and list are set only by openTab(), so helpers that read them need
     * openTab to have run first.
     */
    private BioMainActivity main;
    private BioDataFragment tab;
    private ListView list;

    @Before
    public void setUp() {
        // The databases and caches live as long as the process: each test starts on its own storage.
        DatabaseFactory.reset();
        DataCaches.reset();
    }

    /** The synced user's main screen; records are saved into its meta.db as the editors save them. */
    private MetaDatabase synced() throws Exception {
        // Also keeps the activity in main, which openTab and every view helper below read.
        main = TestHost.syncedUser();
        return DatabaseFactory.getMetadata(main);
    }

    /**
     * Values are name/value pairs in turn, e.g. record("w1", "", "species", value("Grus")) gives
     * rowid w1, an empty p_rowid, ctime and mtime of 1, and species {"value":"Grus"}.
     */
    private static JSONObject record(String id, String pid, Object... values) throws Exception {
        JSONObject json = new JSONObject().put("rowid", id).put("p_rowid", pid).put("ctime", 1).put("mtime", 1);
        // An odd count of values throws at values[i + 1], and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < values.length; i += 2) json.put((String) values[i], values[i + 1]);
        return json;
    }

    /**
     * Plain fields use this {"value": x} shape; structured fields such as loc or area are passed
     * as whole JSONObjects instead.
     */
    private static JSONObject value(Object value) throws Exception {
        return new JSONObject().put("value", value);
    }

    /** Remembers the dataset and opens the data tab. */
    private void openTab(String datasetId) throws Exception {
        // commit() writes synchronously, so the id is stored before the tab is shown and reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("datasetId", datasetId).commit();
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(2).performClick();
        // The last BioDataFragment found wins; if none is attached, tab stays as it was and the
        // line after the loop fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BioDataFragment) tab = (BioDataFragment) fragment;
        }
        // PullToRefreshListView wraps the real ListView, whose adapter holds the WorkbookBean
        // items the helpers read.
        list = ((PullToRefreshListView) tab.getView().findViewById(R.id.listView)).getRefreshableView();
    }

    /** Waits until the list shows just these records. */
    private void showing(String... ids) throws Exception {
        // The ids are compared as sets, so order does not matter, but an extra or missing record
        // keeps the wait going.
        TestHost.waitFor(() -> {
            Set<String> shown = new HashSet<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                shown.add(((WorkbookBeans.WorkbookBean) list.getAdapter().getItem(i)).id);
            }
            return shown.equals(new HashSet<>(Arrays.asList(ids)));
        });
    }

    /**
     * Only visible rows have child views, so the adapter position is shifted by the first visible
     * position; the looper is idled first so pending layout runs.
     */
    private View row(int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** The list of the menu sheet showing in the bottom sheet, or null. */
    private ListView sheet() {
        // The menu sheet is the layout's last child, and the ListView is the last child of that
        // sheet's first child; with no sheet showing this returns null and sheetItem would throw.
        BottomSheetLayout layout = main.findViewById(R.id.bottomsheet);
        if (!layout.isSheetShowing()) return null;
        ViewGroup menuSheet = (ViewGroup) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(0);
        return (ListView) menuSheet.getChildAt(menuSheet.getChildCount() - 1);
    }

    private MenuItem sheetItem(int position) {
        return (MenuItem) sheet().getAdapter().getItem(position);
    }

    private String[] sheetTitles() {
        String[] titles = new String[sheet().getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = sheetItem(i).getTitle().toString();
        return titles;
    }

    private void clickSheet(String title) {
        // An unknown title gives index -1, and sheetItem(-1) then fails, so a missing title shows
        // up as an error rather than a silent miss.
        int position = Arrays.asList(sheetTitles()).indexOf(title);
        sheet().performItemClick(null, position, sheetItem(position).getItemId());
        // Idling lets the click's posted work run, such as closing the sheet or starting an
        // activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void switchTo(String title) throws Exception {
        // This menu id opens the dataset sheet, as
        // theDatasetSheetGroupsChildrenUnderParentsAndSwitches checks; choosing from it must close
        // the sheet.
        shadowOf(main).clickMenuItem(105);
        clickSheet(title);
        assertNull(sheet());
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Checks that the latest dialog asks the given question and confirms it. */
    private AlertDialog confirmed(int question) {
        // If the question differs, the assert fails before the positive button is pressed, so
        // nothing gets confirmed by mistake.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(question), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private Intent started(Class<?> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second call returns the
        // next one or null.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A negative type means no active network at all; any other type gives a connected network of
     * that type, e.g. TYPE_WIFI.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Drags the view by dy pixels, as a finger would. */
    private static void drag(View view, float dy) {
        // The move is split into two halves, e.g. dy of -400 moves the finger to y - 200 and then
        // y - 400 from the view's centre, 10 ms apart, ending with an up at the last point.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void showsTheRememberedDatasetsRecordsPageByPage() throws Exception {
        MetaDatabase db = synced();
        // Sixteen records, one more than the 15 the first load shows, so the last one can only
        // come from loading more; the plot record belongs to another dataset and must never
        // appear.
        for (int i = 0; i < 16; i++) db.saveWorkbook("birds_w", "birds_w", 0, record("w" + i, "", "species", value("Grus")));
        db.saveWorkbook("plot", "plot", 0, record("p1", ""));
        openTab("birds_w");
        TestHost.waitFor(() -> list.getAdapter().getCount() == 15);
        assertEquals("Winter bird count", main.getTitle().toString());
        // Selecting position 14, the last loaded row, scrolls the list to its end so the upward
        // drag below reaches the loading gesture.
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        // The drag goes to the list's parent view rather than the ListView itself.
        drag((View) list.getParent(), -400);
        TestHost.waitFor(() -> list.getAdapter().getCount() == 16);
    }

    @Test
    public void theDatasetSheetGroupsChildrenUnderParentsAndSwitches() throws Exception {
        MetaDatabase db = synced();
        db.saveWorkbook("plot", "plot", 0, record("p1", ""));
        db.saveWorkbook("birds_w", "birds_w", 0, record("w1", "", "species", value("Grus")));
        openTab("plot");
        showing("p1");
        // Three titles: the plot dataset, then the parent "Bird monitoring" directly followed by
        // its child.
        shadowOf(main).clickMenuItem(105);
        String[] titles = sheetTitles();
        assertEquals(3, titles.length);
        int parent = Arrays.asList(titles).indexOf("Bird monitoring");
        assertEquals("Winter bird count", titles[parent + 1]);
        // The parent row is disabled, so it cannot be chosen itself.
        assertFalse(sheet().getAdapter().isEnabled(parent));
        assertTrue(sheetItem(Arrays.asList(titles).indexOf("Plot survey")).isChecked());
        clickSheet("Winter bird count");
        assertNull(sheet());
        showing("w1");
        // Choosing a dataset stores its id under the same key openTab writes, so the choice
        // carries over to later opens.
        assertEquals("birds_w", PreferenceManager.getDefaultSharedPreferences(main).getString("datasetId", ""));
        TestHost.waitFor(() -> "Winter bird count".equals(main.getTitle().toString()));
    }

    @Test
    public void aRowOpensItsRecordInTheEditor() throws Exception {
        synced().saveWorkbook("plot", "plot", 0, record("p1", "", "observer", value("Li")));
        openTab("plot");
        showing("p1");
        // The row container opens the editor; the workbook template goes through DataCaches, keyed
        // by the intent's sessionId extra.
        row(0, R.id.wb_container).performClick();
        Intent intent = started(BioWorkbookEditorActivity.class);
        assertEquals("p1", intent.getStringExtra("workbookBeanId"));
        // The default here is true, so the assert only passes when the extra is present and false.
        assertFalse(intent.getBooleanExtra("workbookBeanNew", true));
        assertEquals("plot", DataCaches.getWorkbook(intent.getStringExtra("sessionId")).getName());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRecord() throws Exception {
        MetaDatabase db = synced();
        db.saveWorkbook("plot", "plot", 0, record("p1", ""));
        db.saveWorkbook("plot", "plot", 0, record("p2", ""));
        openTab("plot");
        showing("p1", "p2");
        // The first row's id is read rather than assumed, since the test does not fix the order of
        // p1 and p2.
        String deleted = ((WorkbookBeans.WorkbookBean) list.getAdapter().getItem(0)).id;
        row(0, R.id.wb_delete_item).performClick();
        // Still two records before the dialog is confirmed: deletion waits for the confirmation.
        assertEquals(2, db.getWorkbooksCount("plot"));
        confirmed(R.string.msg_delete_confirm);
        showing("p1".equals(deleted) ? "p2" : "p1");
        assertEquals(1, db.getWorkbooksCount("plot"));
    }

    @Test
    public void theMediaIconOpensASheetWithCountsOrTheOnlyKind() throws Exception {
        MetaDatabase db = synced();
        db.saveWorkbook("plot", "plot", 0, record("p1", ""));
        // Three audios on p1, so only the voices entry shows [3] while images and movies show [0].
        db.updateWorkbookAudios("plot", "p1", 3);
        db.saveWorkbook("birds_w", "birds_w", 0, record("w1", ""));
        openTab("plot");
        showing("p1");
        row(0, R.id.wb_img_icon).performClick();
        String voices = main.getString(R.string.wbe_view_voices) + " [3]";
        assertArrayEquals(new String[]{main.getString(R.string.wbe_view_images) + " [0]",
                main.getString(R.string.wbe_view_movies) + " [0]", voices}, sheetTitles());
        clickSheet(voices);
        assertNull(sheet());
        Intent intent = started(WorkbookAudioActivity.class);
        assertEquals("p1", intent.getStringExtra("workbookBeanId"));
        assertEquals("plot", intent.getStringExtra("datasetId"));

        // For the bird dataset's record the icon opens the photo screen directly, with no sheet.
        switchTo("Winter bird count");
        showing("w1");
        row(0, R.id.wb_img_icon).performClick();
        assertNull(sheet());
        assertEquals("w1", started(WorkbookPhotosActivity.class).getStringExtra("workbookBeanId"));
    }

    @Test
    public void theButtonOpensTheSubWorkbookListOrASheetOfThem() throws Exception {
        MetaDatabase db = synced();
        // A dataset whose uiconfig lists two sub-workbooks, eggs and nests; its other text fields
        // are empty and its icon is an empty array.
        DatasetBean two = new DatasetBean();
        two.key = "two";
        two.title = "Two lists";
        two.remarks = "";
        two.pkey = "";
        two.hash = "";
        two.icon = new byte[0];
        two.uiconfig = "{\"workbook\":{\"name\":\"two\",\"title\":\"Two lists\",\"sheets\":{\"sheet\":[{\"caption\":\"A\","
                + "\"rows\":[{\"rowtext\":{\"name\":\"a\",\"title\":\"A\"}}]}]},\"subworkbooks\":{\"workbook\":["
                + "{\"name\":\"eggs\",\"title\":\"Eggs\"},{\"name\":\"nests\",\"title\":\"Nests\"}]}}}";
        db.saveDataset(two, true);
        openTab("plot");
        View fab = tab.getView().findViewById(R.id.fab);
        // For plot the button starts the sub-workbook list directly, with the specimen
        // sub-workbook cached under the intent's sessionId.
        fab.performClick();
        Intent intent = started(BioSubWorkbooksActivity.class);
        assertEquals("specimen", DataCaches.getSubWorkbook(intent.getStringExtra("sessionId")).getName());

        switchTo("Two lists");
        fab.performClick();
        // With two sub-workbooks the button shows a sheet of their titles instead.
        assertArrayEquals(new String[]{"Eggs", "Nests"}, sheetTitles());
        clickSheet("Nests");
        intent = started(BioSubWorkbooksActivity.class);
        assertEquals("nests", DataCaches.getSubWorkbook(intent.getStringExtra("sessionId")).getName());
        assertEquals("two", intent.getStringExtra("datasetId"));

        switchTo("Winter bird count");
        // For the bird dataset the button is hidden altogether.
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void showOnMapOpensTheSamplesMapWithAllDatasets() throws Exception {
        synced();
        openTab("plot");
        // This menu id starts the samples map for the current dataset with showAll set.
        shadowOf(main).clickMenuItem(106);
        Intent intent = started(MapSamplesActivity.class);
        assertEquals("plot", intent.getStringExtra("datasetId"));
        assertTrue(intent.getBooleanExtra("showAll", false));
    }

    @Test
    public void uploadOnWifiOpensTheUploadScreenAtOnce() throws Exception {
        synced();
        openTab("plot");
        network(ConnectivityManager.TYPE_WIFI);
        // On wifi the upload screen starts at once, with no dialog.
        shadowOf(main).clickMenuItem(102);
        started(UploadWorkbooksActivity.class);
    }

    @Test
    public void uploadOffWifiAsksFirstAndWithoutANetworkSaysSo() throws Exception {
        synced();
        openTab("plot");
        network(-1);
        shadowOf(main).clickMenuItem(102);
        // Without a network only a toast is shown and nothing starts.
        assertEquals(main.getString(R.string.msg_err_no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(main).clickMenuItem(102);
        // On a mobile network nothing starts until the not-wifi question is confirmed.
        assertNull(shadowOf(main).getNextStartedActivity());
        confirmed(R.string.msg_not_wifi_network);
        started(UploadWorkbooksActivity.class);
    }

    /** Exports after the confirmation, shares the file the finished dialog names and returns it. */
    private File export() throws Exception {
        shadowOf(main).clickMenuItem(101);
        AlertDialog confirm = confirmed(R.string.msg_export_excel_confirm);
        // The confirmation dialog stays the latest one until the export ends, so the wait needs a
        // different AlertDialog, not just any.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        // The path is what follows the success text formatted with an empty argument; e.g. if that
        // prefix is n characters long, substring(n) leaves the file path.
        File file = new File(message(done).substring(main.getString(R.string.wb_success_export_excel, "").length()));
        assertEquals(IOManager.getExportPath(main), file.getParentFile());
        // Confirming the finished dialog opens a chooser wrapping an ACTION_SEND whose stream is
        // the exported file's Uri.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        return file;
    }

    /**
     * Reads columns from inclusive to to exclusive in one row, e.g. cells(sheet, 1, 3, 5) gives
     * columns 3 and 4; jxl's getCell takes the column first.
     */
    private static String[] cells(Sheet sheet, int row, int from, int to) {
        String[] cells = new String[to - from];
        for (int i = from; i < to; i++) cells[i - from] = sheet.getCell(i, row).getContents();
        return cells;
    }

    @Test
    public void exportWritesRecordsAndSubRecordsToAnXlsAndOffersToShareIt() throws Exception {
        MetaDatabase db = synced();
        // One record with each field kind: text, boolean, number, a location object, an area
        // object, a single choice and a multiple choice.
        db.saveWorkbook("plot", "plot", 0, record("p1", "", "observer", value("Li Wei"), "notes", value("wet"),
                "sdate", value("2024-5-1"), "stime", value("08:30:00"), "sunny", value(true), "count", value(12),
                "temp", value(1.5), "loc", new JSONObject("{\"sats\":7,\"accuracy\":5,\"long\":\"116.397128\","
                        + "\"lat\":\"39.916527\",\"alt\":\"44.0\"}"), "grid", value("J50E001"),
                "area", new JSONObject("{\"prov\":\"Beijing\",\"city\":\"Beijing\",\"cout\":\"Dongcheng\",\"town\":\"\"}"),
                "habitat", new JSONObject("{\"index\":1,\"value\":\"Grassland\"}"),
                "threats", new JSONObject("{\"index\":[0,2],\"value\":[\"Fire\",\"Other text\"]}"),
                "taxon", new JSONObject("{\"value\":[\"Aves\"],\"index\":[1]}")));
        db.saveWorkbook("plot", "plot", 0, record("p2", "", "observer", value("Wang")));
        // A sub-record s1 whose p_rowid links it to p1, saved under the specimen sub-workbook.
        db.saveWorkbook("plot", "specimen", 1, record("s1", "p1", "sp_c", value("Hui que"), "label", value("A12")));
        openTab("plot");
        showing("p1", "p2");
        Workbook xls = Workbook.getWorkbook(export());
        assertArrayEquals(new String[]{"Plot survey_0", "Specimens_0"}, xls.getSheetNames());
        Sheet records = xls.getSheet(0);
        // A header row plus one row for each of p1 and p2.
        assertEquals(3, records.getRows());
        assertArrayEquals(new String[]{"No.", "UniqueID", "ParentID", "Observer", "Notes", "Date", "Time", "Sunny",
                "Individuals", "Temperature", "Location-Longitude", "Location-Latitude", "Location-Altitude",
                "Grid cell", "Province", "City", "County", "Town", "Habitat", "Habitat No.", "Threats", "Threats No.",
                "LastModified"}, cells(records, 0, 0, records.getColumns()));
        // Column 1 holds UniqueID; p1 sits in row 1 or 2, and 3 - p1 is the other row, e.g. row 2
        // for p1 leaves row 1 for p2.
        int p1 = "p1".equals(records.getCell(1, 1).getContents()) ? 1 : 2;
        // Choice fields take two columns, text then index, and a multiple choice writes both as
        // JSON arrays; the taxon field has no column in the header.
        assertArrayEquals(new String[]{"Li Wei", "wet", "2024-5-1", "08:30:00", "true", "12", "1.5", "116.397128",
                "39.916527", "44.0", "J50E001", "Beijing", "Beijing", "Dongcheng", "", "Grassland", "1",
                "[\"Fire\",\"Other text\"]", "[0,2]"}, cells(records, p1, 3, 22));
        // p2 has only an observer, so its Notes cell is empty.
        assertArrayEquals(new String[]{"Wang", ""}, cells(records, 3 - p1, 3, 5));
        Sheet subs = xls.getSheet(1);
        assertArrayEquals(new String[]{"No.", "UniqueID", "ParentID", "Chinese name", "Latin name", "Label", "LastModified"},
                cells(subs, 0, 0, subs.getColumns()));
        // Sub-records are numbered from 1 in the first column; Latin name is empty because s1 has
        // no value for it.
        assertArrayEquals(new String[]{"1", "s1", "p1", "Hui que", "", "A12"}, cells(subs, 1, 0, 6));
    }

    @Test
    public void anExportThatCannotBeWrittenIsReportedAsFailed() throws Exception {
        synced();
        openTab("plot");
        // no records: no sheet, and an xls without sheets cannot be written
        shadowOf(main).clickMenuItem(101);
        confirmed(R.string.msg_export_excel_confirm);
        // The failure comes as a toast and not as the finished dialog, so the wait watches the
        // latest toast.
        TestHost.waitFor(() -> main.getString(R.string.wb_error_export_excel).equals(ShadowToast.getTextOfLatestToast()));
    }
}
