/*
 * Drives FilebrowserActivity under Robolectric over a small tree made on external storage before
 * each test: two folders, one of them holding a file, two visible files and a dot-file that no
 * listing shows. Each test opens the browser through its static starter from a plain caller
 * activity and follows the started intent. Listings load asynchronously, so names waits until the
 * adapter holds the expected number of file items before reading them. tap and row then act on
 * those items, and menu item 100 confirms the choice, setting the result that the tests read from
 * the shadow.
 */
package cn.brarilin.bio_widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilebrowserActivityTest {
    private File sd;

    @Before
    public void someFiles() throws Exception {
        // External storage is set to mounted before its directory is taken; that directory is what
        // the browser shows as "/".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
        // b_dir is made before a_dir, so the a_dir-first listing shows sorting by name, not by
        // creation order.
        new File(sd, "b_dir").mkdirs();
        new File(sd, "a_dir").mkdirs();
        new File(sd, "a_dir/inner.txt").createNewFile();
        new File(sd, "z.txt").createNewFile();
        new File(sd, "c.csv").createNewFile();
        new File(sd, ".hidden").createNewFile();
    }

    @Test
    public void listsFoldersThenFilesEntersGoesUpAndReturnsTheChosenFile() throws Exception {
        FilebrowserActivity browser = open(FilebrowserActivity.MODE_FILES, null);
        // Folders come before files, and .hidden is left out.
        assertEquals("a_dir b_dir c.csv z.txt", names(browser, 4));
        assertEquals("/", ((TextView) browser.findViewById(R.id.fb_current)).getText().toString());
        shadowOf(browser).clickMenuItem(100);
        // Confirming with nothing chosen only shows a toast; the browser stays open.
        assertEquals(browser.getString(R.string.fb_err_emptyfile), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());

        tap(browser, 0, R.id.fb_container);
        assertEquals("inner.txt", names(browser, 1));
        assertEquals("/a_dir", ((TextView) browser.findViewById(R.id.fb_current)).getText().toString());
        // Back inside a folder goes up one level instead of closing the browser.
        browser.onBackPressed();
        assertEquals("a_dir b_dir c.csv z.txt", names(browser, 4));
        // Row 3 counts file items from the first one (a_dir, b_dir, c.csv, z.txt), so it is z.txt.
        tap(browser, 3, R.id.fb_container);
        shadowOf(browser).clickMenuItem(100);
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(new File(sd, "z.txt").getPath(), shadowOf(browser).getResultIntent().getStringExtra("file"));
    }

    @Test
    public void folderModeSelectsOnTapEntersByTheMoreIconAndBackAtTheRootCancels() throws Exception {
        // Folder mode lists folders only and needs a selected folder before it confirms.
        FilebrowserActivity browser = open(FilebrowserActivity.MODE_FOLDER, null);
        assertEquals("a_dir b_dir", names(browser, 2));
        shadowOf(browser).clickMenuItem(100);
        assertEquals(browser.getString(R.string.fb_err_emptyfolder), ShadowToast.getTextOfLatestToast());
        // In this mode a tap on the row selects it, so entering a folder takes the more icon.
        tap(browser, 0, R.id.fb_img_more);
        assertEquals("/a_dir", ((TextView) browser.findViewById(R.id.fb_current)).getText().toString());
        // a_dir holds only a file, which folder mode hides, so its listing ends empty and shows
        // the empty view.
        TestHost.waitFor(() -> browser.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        browser.onBackPressed();
        assertEquals("a_dir b_dir", names(browser, 2));
        tap(browser, 1, R.id.fb_container);
        shadowOf(browser).clickMenuItem(100);
        assertEquals(new File(sd, "b_dir").getPath(), shadowOf(browser).getResultIntent().getStringExtra("file"));

        // The upper-case filter still matches c.csv, keeps the folders and drops z.txt.
        FilebrowserActivity csv = open(FilebrowserActivity.MODE_FILES, new String[]{"CSV"});
        assertEquals("a_dir b_dir c.csv", names(csv, 3));
        // Back at the root finishes the browser with a cancelled result.
        csv.onBackPressed();
        assertTrue(csv.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(csv).getResultCode());
    }

    @Test
    public void tappingAnotherFileMovesTheHighlight() throws Exception {
        FilebrowserActivity browser = open(FilebrowserActivity.MODE_FILES, null);
        names(browser, 4);
        row(browser, "c.csv").findViewById(R.id.fb_container).performClick();
        row(browser, "z.txt").findViewById(R.id.fb_container).performClick();
        // The main looper is idled so that work posted by the taps runs before the rows are read
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(row(browser, "c.csv").isSelected());
        assertTrue(row(browser, "z.txt").isSelected());
    }

    /**
     * Looks among the list's current child views for the one whose tag is the FileObject with this
     * name, and fails the test when no such row is shown.
     */
    private static View row(FilebrowserActivity browser, String name) {
        ListView list = ((PullToRefreshListView) browser.findViewById(R.id.fb_listview)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof FilebrowserActivity.FileObject
                    && ((FilebrowserActivity.FileObject) tag).filename.equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name);
    }

    private static FilebrowserActivity open(int mode, String[] extension) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Request code 1; the caller exists only so that the start can be followed.
        FilebrowserActivity.startActivityForResult(caller, 1, mode, extension, false, null);
        return TestHost.follow(caller);
    }

    /**
     * The adapter of the list inside the PullToRefreshListView; it can hold items that are not
     * FileObject, which the helpers skip.
     */
    private static ListAdapter adapter(FilebrowserActivity browser) {
        ListView list = ((PullToRefreshListView) browser.findViewById(R.id.fb_listview)).getRefreshableView();
        return list.getAdapter();
    }

    /** Waits for the listing of the given size and gives its names. */
    private static String names(FilebrowserActivity browser, int count) throws Exception {
        // Waiting on the exact count, not on any change, keeps a half-loaded or earlier listing
        // from being read.
        TestHost.waitFor(() -> rows(browser) == count);
        StringBuilder b = new StringBuilder();
        ListAdapter adapter = adapter(browser);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!(adapter.getItem(i) instanceof FilebrowserActivity.FileObject)) continue;
            b.append(b.length() > 0 ? " " : "").append(((FilebrowserActivity.FileObject) adapter.getItem(i)).filename);
        }
        return b.toString();
    }

    /**
     * Counts only FileObject items, so rows that are not files never add to the expected number.
     */
    private static int rows(FilebrowserActivity browser) {
        int n = 0;
        for (int i = 0; i < adapter(browser).getCount(); i++) {
            if (adapter(browser).getItem(i) instanceof FilebrowserActivity.FileObject) n++;
        }
        return n;
    }

    /**
     * Taps the view with this id in the row-th file item; it is called after names has seen the
     * listing, so at least one FileObject exists.
     */
    private static void tap(FilebrowserActivity browser, int row, int id) {
        ListAdapter adapter = adapter(browser);
        // Skips leading items that are not files: with one such item, row 3 maps to adapter
        // position 4.
        int position = 0;
        while (!(adapter.getItem(position) instanceof FilebrowserActivity.FileObject)) position++;
        ListView list = ((PullToRefreshListView) browser.findViewById(R.id.fb_listview)).getRefreshableView();
        // The row view is built by the adapter instead of being taken from the list's children, so
        // the tap works whether or not the row is on screen.
        adapter.getView(position + row, null, list).findViewById(id).performClick();
    }
}
