/*
 * Checks the species list screen with the species file that the launcher downloads before each
 * test. The screen is tested when opened from a sub-workbook form's species button, where the
 * picked row fills two form fields. It is also tested by itself, where typed text filters the rows
 * by Chinese, Latin or family name within the chosen kingdom. The last test deletes the file to
 * check an empty kingdom choice and list. Caches and databases are reset before and after each
 * test so each download starts fresh.
 */
package cn.brarilin.bio_widget.species;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioEditorSubWorkbookSheetFragment;
import cn.brarilin.bio_widget.editors.BioSubWorkbookEditorActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.beans.WorkbookFactory;
import cn.brarilin.components.rows.BaseControl;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.fielddata.LauncherActivity;
import cn.brarilin.fielddata.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The species file (downloaded by the launcher from the server stand-in) searched and picked. */
@RunWith(RobolectricTestRunner.class)
public class ColChinaSpeciesActivityTest {

    @Before
    @After
    public void freshDatabases() {
        DataCaches.reset();
        DatabaseFactory.reset();
    }

    @Before
    public void downloadTheSpeciesFile() throws Exception {
        StubServer.ensureStarted();
        TestHost.grantAll();
        // The launcher runs until it finishes; the species file at IOManager.getSpeciesPath is
        // expected to exist afterwards.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestHost.waitFor(() -> launcher.isFinishing());
    }

    @Test
    public void aRowPickedFromAFormsSpeciesButtonFillsBothNames() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        // Opens the editor for the first sub-workbook of dataset plot with request code 1006,
        // building it from the intent the main screen recorded.
        BioSubWorkbookEditorActivity.startActivityForResult(main, 1006, "species-test", "plot",
                WorkbookFactory.fromJson(main, DatabaseFactory.getMetadata(main).getDataset("plot").uiconfig)
                        .getSubworkbooks().get(0), "parent01", null);
        ActivityController<BioSubWorkbookEditorActivity> controller = Robolectric.buildActivity(
                BioSubWorkbookEditorActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        BioSubWorkbookEditorActivity editor = controller.get();
        BioEditorSubWorkbookSheetFragment sheet = null;
        // Scans every fragment of the editor; the sheet fragment holds the rows and their
        // controls.
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (f instanceof BioEditorSubWorkbookSheetFragment) sheet = (BioEditorSubWorkbookSheetFragment) f;
        }
        List<View> buttons = new ArrayList<>();
        find(sheet.getView(), buttons);
        // The first visible row button is the species button; it starts the species screen for a
        // result.
        buttons.get(0).performClick();
        ShadowActivity.IntentForResult search = shadowOf(editor).getNextStartedActivityForResult();

        ColChinaSpeciesActivity species = Robolectric.buildActivity(ColChinaSpeciesActivity.class, search.intent)
                .setup().get();
        // Exactly one row matches "platyrhynchos"; clicking its container sets the result and
        // finishes.
        ListView list = type(species, "platyrhynchos");
        assertEquals(1, list.getAdapter().getCount());
        row(list, 0).findViewById(R.id.ds_container).performClick();
        // The editor is paused and stopped before the result and restarted after, as it would be
        // while the species screen is on top.
        controller.pause().stop();
        shadowOf(editor).receiveResult(search.intent, shadowOf(species).getResultCode(), shadowOf(species).getResultIntent());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        List<BaseControl> controls = sheet.getControls();
        // The pick fills the first control with the Chinese name and the second with the Latin
        // one.
        assertEquals("绿头鸭", controls.get(0).serialize().getString("value"));
        assertEquals("Anas platyrhynchos", controls.get(1).serialize().getString("value"));
    }

    @Test
    public void typingSearchesChineseLatinOrFamilyNamesWithinTheChosenKingdom() throws Exception {
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        ColChinaSpeciesActivity species = Robolectric.buildActivity(ColChinaSpeciesActivity.class).setup().get();
        assertEquals(species.getString(R.string.bio_list_species_2018), species.getTitle().toString());
        // An empty query lists all 8 rows of the file across kingdoms.
        assertEquals(8, type(species, "").getAdapter().getCount());
        // A row title joins family, genus and Chinese name with msg_sep1; the remarks line holds
        // the Latin name.
        assertEquals("松科" + species.getString(R.string.msg_sep1) + "松属" + species.getString(R.string.msg_sep1) + "油松",
                ((TextView) row(type(species, "油"), 0).findViewById(R.id.sp_txt_title)).getText().toString());
        assertEquals("Pinus tabuliformis",
                ((TextView) row(type(species, "油"), 0).findViewById(R.id.sp_txt_remarks)).getText().toString());
        assertEquals(2, type(species, "Anas").getAdapter().getCount());
        assertEquals(2, type(species, "鸦科").getAdapter().getCount());

        // Menu item 102 opens the kingdom dialog; choosing spinner index 1 and confirming sets it
        // as the subtitle.
        shadowOf(species).clickMenuItem(102);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_kingdom)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("植物界", species.getSupportActionBar().getSubtitle().toString());
        ListView list = species.findViewById(R.id.listView);
        // Changing the kingdom empties the list until a new query, which then searches only that
        // kingdom: 4 rows for an empty query.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(2, type(species, "松").getAdapter().getCount());
        assertEquals(1, type(species, "Rosa").getAdapter().getCount());
        assertEquals(4, type(species, "").getAdapter().getCount());
    }

    @Test
    public void withoutTheSpeciesFileTheKingdomButtonOffersNoKingdom() throws Exception {
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        // Without the species file the kingdom spinner is empty, and confirming leaves the list
        // empty too.
        assertTrue(IOManager.getSpeciesPath(RuntimeEnvironment.getApplication()).delete());
        ColChinaSpeciesActivity species = Robolectric.buildActivity(ColChinaSpeciesActivity.class).setup().get();
        shadowOf(species).clickMenuItem(102);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinner_kingdom)).getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, type(species, "").getAdapter().getCount());
    }

    private static ListView type(ColChinaSpeciesActivity species, String text) {
        // Runs pending main-looper work first, then sets the query without submitting, so
        // filtering follows the text change.
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) species.findViewById(R.id.searchView)).setQuery(text, false);
        return species.findViewById(R.id.listView);
    }

    private static View row(ListView list, int position) {
        // Builds the row through the adapter with no recycled view, so it works without laying out
        // the ListView.
        return list.getAdapter().getView(position, null, list);
    }

    /** The visible row buttons of a sheet, in row order. */
    private static void find(View view, List<View> buttons) {
        // Only views with the row_button id that are VISIBLE themselves are kept; a parent's
        // visibility is not checked.
        if (view.getId() == R.id.row_button && view.getVisibility() == View.VISIBLE) buttons.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), buttons);
        }
    }
}
