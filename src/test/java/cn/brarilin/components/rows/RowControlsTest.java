/*
 * Tests open BioWorkbookEditorActivity on a template built from JSON row snippets, type or pick
 * values in each row's views, save through the menu and read back both the toast and the stored
 * record. open starts the editor from a plain host activity and builds it from the captured
 * intent. settle runs the main looper so posted and delayed work completes, and save resets
 * toasts, saves and reloads the record into saved. GPS tests feed fixes through the shadow
 * LocationManager.
 */
package cn.brarilin.components.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivityTest;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.maploc.GpsLocationService;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.dao.WorkbookBeans;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import stubserver.StubServer;

/** Each row control's value and checks, in the record editor on a one-sheet template of its rows. */
@RunWith(RobolectricTestRunner.class)
public class RowControlsTest {
    /**
     * A plain activity that only starts the editor; its shadow captures the intent.
     */
    private Activity host;
    /** The record as the last {@link #save} left it. */
    private JSONObject saved;

    @Before
    public void setUp() throws Exception {
        // Robolectric's spinner calls its listener at once on setSelection as well as after the
        // layout, as Android does; only the second is kept.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Location state left by earlier tests would otherwise reach this test's GPS rows.
        BioWorkbookEditorActivityTest.dropTheLocationManagerOfEarlierTests();
        StubServer.ensureStarted();
        TestHost.grantAll();
        // The launcher's checks and the editor both run as this signed-in user.
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        // The launcher downloads the district file into the extra folder.
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher finishes once its work is done, so the district file is in place before any
        // test opens a district row.
        TestHost.waitFor(() -> launcher.isFinishing());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The GPS service (a singleton) would keep this test's location manager for the next ones.
        GpsLocationService.getInstance().closeLocationManager(RuntimeEnvironment.getApplication());
    }

    /** Opens the editor on a new record of a template with the given rows. */
    private ActivityController<BioWorkbookEditorActivity> open(String rows) throws Exception {
        // The rows text is spliced into the rows array of one sheet named Rules; a caller can
        // close that array itself to add further sheets.
        BioWorkbookEditorActivity.startActivityForResult(host, 1007, "rules", "rules", JsonFactory.fromJson(
                "{\"workbook\":{\"name\":\"rules\",\"sheets\":{\"sheet\":[{\"caption\":\"Rules\",\"rows\":[" + rows + "]}]}}}"),
                null);
        // Under Robolectric startActivityForResult only records the intent, so the editor is built
        // from it here.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<BioWorkbookEditorActivity> editor = Robolectric.buildActivity(BioWorkbookEditorActivity.class, intent).setup();
        settle();
        return editor;
    }

    private static void settle() {
        // Idling the main looper for 500 ms runs posted tasks and short delays, such as spinner
        // callbacks after layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View row(ActivityController<BioWorkbookEditorActivity> editor, int index) {
        // Row views sit in this layout in template order, so index i is the i-th row of the sheet.
        return ((ViewGroup) editor.get().findViewById(R.id.wbef_linearLayout)).getChildAt(index);
    }

    private static EditText field(ActivityController<BioWorkbookEditorActivity> editor, int index, int id) {
        return row(editor, index).findViewById(id);
    }

    private static void pick(ActivityController<BioWorkbookEditorActivity> editor, int index, int id, int position) {
        ((Spinner) row(editor, index).findViewById(id)).setSelection(position);
        settle();
    }

    /** Saves; gives the toast. */
    private String save(ActivityController<BioWorkbookEditorActivity> editor) throws Exception {
        // Cleared first so the toast read afterwards comes from this save and not an earlier one.
        ShadowToast.reset();
        shadowOf(editor.get()).clickMenuItem(110);
        settle();
        // The id comes from the editor's intent; when no bean is found, saved becomes null.
        String id = editor.get().getIntent().getStringExtra("workbookBeanId");
        WorkbookBeans.WorkbookBean bean = DatabaseFactory.getMetadata(host).getWorkbook("rules", id);
        saved = bean == null ? null : new JSONObject(bean.value);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void textAutoValuesGiveTheDateAndTheLastValue() throws Exception {
        String rows = "{\"rowtext\":{\"name\":\"last\",\"title\":\"Last\",\"value\":\"{auto|lastValue}\"}},"
                + "{\"rowtext\":{\"name\":\"day\",\"title\":\"Day\",\"value\":\"{auto|date|yyyyMMdd}\"}}";
        ActivityController<BioWorkbookEditorActivity> editor = open(rows);
        // The date auto value is filled on open and cannot be typed over, as the null key listener
        // shows.
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()), field(editor, 1, R.id.row_value).getText().toString());
        assertNull(field(editor, 1, R.id.row_value).getKeyListener());
        field(editor, 0, R.id.row_value).setText("Plot 7");
        assertEquals("Record saved.", save(editor));
        // A new record opened after the save gets the last saved text through lastValue.
        assertEquals("Plot 7", field(open(rows), 0, R.id.row_value).getText().toString());
    }

    @Test
    public void numbersKeepInclusiveBoundsAndMayBeLeftEmpty() throws Exception {
        ActivityController<BioWorkbookEditorActivity> editor = open(
                "{\"rowint\":{\"name\":\"n\",\"title\":\"N\",\"minValue\":1,\"maxValue\":9}},"
                + "{\"rowfloat\":{\"name\":\"f\",\"title\":\"F\",\"minValue\":0.5,\"maxValue\":1.5}}");
        field(editor, 0, R.id.row_value).setText("0");
        // Checks run in row order and stop at the first failure, so only the integer's message
        // shows here.
        assertEquals("The value must not be below 1.", save(editor));
        // Both bounds are inclusive: 9 for the integer and later 0.5 for the float are accepted.
        field(editor, 0, R.id.row_value).setText("9");
        field(editor, 1, R.id.row_value).setText("1.6");
        assertEquals("The value must not be above 1.5.", save(editor));
        field(editor, 1, R.id.row_value).setText("1.2.3");
        // Text that does not parse as a number gets its own message naming the row.
        assertEquals("The value of F is not valid.", save(editor));
        field(editor, 1, R.id.row_value).setText("0.5");
        assertEquals("Record saved.", save(editor));
        assertEquals("{\"value\":9}", saved.getString("n"));
        assertEquals("{\"value\":0.5}", saved.getString("f"));
        field(editor, 0, R.id.row_value).setText("");
        assertEquals("Record saved.", save(editor));
        // An emptied number saves as an empty object with no value key.
        assertEquals("{}", saved.getString("n"));
    }

    @Test
    public void requiredSelectsRefuseAnEmptyChoice() throws Exception {
        ActivityController<BioWorkbookEditorActivity> editor = open(
                "{\"rowselect\":{\"name\":\"one\",\"title\":\"One\",\"required\":true,\"values\":{\"string\":[\"A\",\"B\"]}}},"
                + "{\"rowselect\":{\"name\":\"path\",\"title\":\"Path\",\"required\":true,\"values\":{\"string\":[\"A|B\",\"C|D\"]}}}");
        // Nothing is chosen yet, so the first required row fails.
        assertEquals("One is required.", save(editor));
        // Spinner position 0 is the empty choice, so position 2 is B, saved with index 1.
        pick(editor, 0, R.id.row_spinner, 2);
        pick(editor, 1, R.id.row_spinner1, 2);
        // A cascade with only its first level chosen still counts as empty.
        assertEquals("Path is required.", save(editor));
        pick(editor, 1, R.id.row_spinner2, 1);
        assertEquals("Record saved.", save(editor));
        assertEquals("{\"index\":1,\"value\":\"B\"}", saved.getString("one"));
        // Cascade indices keep the spinner positions, empty slot included: C is position 2 of the
        // first level and D position 1 of the second. The single select instead saves index 1 for
        // B at position 2.
        assertEquals("{\"value\":[\"C\",\"D\"],\"index\":[2,1]}", saved.getString("path"));
    }

    @Test
    public void cascadeShowsNoChoiceForADefaultNotAmongItsOptions() throws Exception {
        ActivityController<BioWorkbookEditorActivity> editor = open(
                "{\"rowselect\":{\"name\":\"path\",\"title\":\"Path\",\"value\":\"E|D\",\"values\":{\"string\":[\"A|B\",\"C|D\"]}}}");
        // A default whose first part E is among no options leaves the cascade empty, saved as one
        // empty value with index 0.
        assertEquals("Record saved.", save(editor));
        assertEquals("{\"value\":[\"\"],\"index\":[0]}", saved.getString("path"));
    }

    @Test
    public void aTextRowOfSeveralLinesTakesANewLine() throws Exception {
        EditText notes = field(open("{\"rowtext\":{\"name\":\"notes\",\"title\":\"Notes\",\"lines\":3}}"), 0, R.id.row_value);
        notes.setText("Dry");
        notes.setSelection(3);
        // With lines above 1 the Enter key inserts a line break instead of leaving the field.
        notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Dry\n", notes.getText().toString());
    }

    @Test
    public void aGpsRowStopsRelocatingWhenItsPageCloses() throws Exception {
        // Closing the first sheet's array inside the snippet adds sheets B and C, so the pager has
        // three pages.
        ActivityController<BioWorkbookEditorActivity> editor = open("{\"rowgps\":{\"name\":\"loc\",\"title\":\"Loc\"}}"
                + "]},{\"caption\":\"B\",\"rows\":[]},{\"caption\":\"C\",\"rows\":[");
        EditText lng = field(editor, 0, R.id.row_long);
        row(editor, 0).findViewById(R.id.row_relocate).performClick();
        settle();
        fix(102.75);
        assertEquals("102.75", lng.getText().toString());
        ((ViewPager) editor.get().findViewById(R.id.container)).setCurrentItem(2, false);
        settle();
        // The page switch above closes the first page, which must stop its GPS updates, so this
        // later fix leaves the shown longitude unchanged.
        fix(103.5);
        assertEquals("102.75", lng.getText().toString());
    }

    private void fix(double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lng);
        location.setLatitude(25);
        // The looper runs 2 s first, and only then is the fix stamped with the wall clock and
        // elapsed real time, so it carries the time at which it is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Robolectric delivers the fix to the listeners registered on this LocationManager.
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    @Test
    public void gpsChecksItsRangesAndReadsDegreesMinutesSeconds() throws Exception {
        ActivityController<BioWorkbookEditorActivity> editor = open(
                "{\"rowgps\":{\"name\":\"loc\",\"title\":\"Loc\",\"required\":true,\"gpsAlt\":true}}");
        field(editor, 0, R.id.row_long).setText("181");
        field(editor, 0, R.id.row_lat).setText("25°3′0″");
        field(editor, 0, R.id.row_alt).setText("1890");
        // A longitude of 181 is out of range and is reported before the other fields.
        assertEquals("The longitude is not valid.", save(editor));
        field(editor, 0, R.id.row_long).setText("102.75");
        // The longitude is now valid, and an altitude of 9000 is refused.
        field(editor, 0, R.id.row_alt).setText("9000");
        assertEquals("The altitude is not valid.", save(editor));
        field(editor, 0, R.id.row_alt).setText("");
        // With gpsAlt set on a required row, an empty altitude counts as missing.
        assertEquals("Loc is required.", save(editor));
        field(editor, 0, R.id.row_alt).setText("1890");
        assertEquals("Record saved.", save(editor));
        // The latitude typed as 25°3′0″ is stored as decimal degrees: 25 + 3/60 = 25.05.
        assertEquals(25.05, saved.getJSONObject("loc").getDouble("lat"), 1e-9);
        // The altitude is stored as the text of a double, so 1890 becomes 1890.0.
        assertEquals("1890.0", saved.getJSONObject("loc").getString("alt"));
    }

    @Test
    public void gpsRelocatesOnceLocationIsAllowed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<BioWorkbookEditorActivity> editor = open("{\"rowgps\":{\"name\":\"loc\",\"title\":\"Loc\"}}");
        // Opening without location permission shows this toast instead of locating.
        assertEquals("No permission to get the location.", ShadowToast.getTextOfLatestToast());
        TestHost.grantAll();
        // After the grant, a tap on relocate asks for the location again and the next fix fills
        // the row.
        row(editor, 0).findViewById(R.id.row_relocate).performClick();
        settle();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLongitude(101.25);
        fix.setLatitude(24.5);
        shadowOf((android.location.LocationManager) editor.get().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        assertEquals("101.25", field(editor, 0, R.id.row_long).getText().toString());
    }

    @Test
    public void singleSelectKeepsTheTypedOtherTextOverAPause() throws Exception {
        ActivityController<BioWorkbookEditorActivity> editor = open(
                "{\"rowselect\":{\"name\":\"one\",\"title\":\"One\",\"values\":{\"string\":[\"A\",\"Other[?]\"]}}}");
        // Position 2 is the Other[?] option, whose value is typed into the extra field.
        pick(editor, 0, R.id.row_spinner, 2);
        field(editor, 0, R.id.row_ex_value).setText("Wetland");
        // Pausing and resuming must not drop the typed text.
        editor.pause().resume();
        settle();
        assertEquals("Record saved.", save(editor));
        // The typed text replaces the option label as the value, with the option's index 1.
        assertEquals("{\"index\":1,\"value\":\"Wetland\"}", saved.getString("one"));
    }

    @Test
    public void multiSelectSavesTheTypedOtherTextAndShowsItAgain() throws Exception {
        ActivityController<BioWorkbookEditorActivity> editor = open(
                "{\"rowselect\":{\"name\":\"many\",\"title\":\"Many\",\"single\":false,\"required\":true,"
                + "\"values\":{\"string\":[\"A\",\"Other[?]\"]}}}");
        ListView list = row(editor, 0).findViewById(R.id.row_listView);
        // Clicking the Other[?] item checks it; an empty typed text still fails the required
        // check.
        list.getChildAt(1).performClick();
        EditText other = list.getChildAt(1).findViewById(R.id.row_item_value);
        other.setText("");
        assertEquals("Many is required.", save(editor));
        other.setText("Mining");
        assertEquals("Record saved.", save(editor));
        // Only the typed text is saved, as the value of the checked Other item.
        assertEquals("{\"value\":[\"Mining\"],\"index\":[1]}", saved.getString("many"));
        editor.pause().resume();
        settle();
        // After resume the list shows the saved text again in the item's field.
        assertEquals("Mining", ((EditText) list.getChildAt(1).findViewById(R.id.row_item_value)).getText().toString());
    }

    @Test
    public void districtLastValueKeepsAnEmptyTownEmpty() throws Exception {
        String rows = "{\"rowdistrict\":{\"name\":\"area\",\"title\":\"Area\",\"level\":5}}";
        ActivityController<BioWorkbookEditorActivity> editor = open(rows);
        pick(editor, 0, R.id.row_prov, 1);
        pick(editor, 0, R.id.row_city, 1);
        field(editor, 0, R.id.row_vill).setText("Xiaocun");
        assertEquals("Record saved.", save(editor));
        // The next new record takes the last saved values as its defaults.
        ActivityController<BioWorkbookEditorActivity> next = open(rows);
        assertEquals("保定市", ((Spinner) row(next, 0).findViewById(R.id.row_city)).getSelectedItem());
        // The town that was left empty stays empty, while the typed village text is carried over.
        assertEquals("", field(next, 0, R.id.row_town).getText().toString());
        assertEquals("Xiaocun", field(next, 0, R.id.row_vill).getText().toString());
    }
}
