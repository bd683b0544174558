package cn.brarilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.bio_widget.workbooks.BioWorkbooksActivity;
import cn.brarilin.bio_widget.mains.BioTaskFragment;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The host's part in the tests: settings, permissions, waiting for background work, following starts. */
public final class TestHost {
    private TestHost() {
    }

    /** The active user that the server stand-in ships (stubs/server/data/users.json). */
    public static final String UID = "5f0e7c1a9b2d4e3f8a6c0b1d2e3f4a5b";
    public static final String USERID = "110101199003070011";
    public static final String PASSWORD = "secret12";
    public static final String TOKEN = "e5a1c4d2b7f94c3a8e0d6b2a9f1c7e43";

    /**
     * The shipped user, signed in, on the main screen after the tasks tab's sync (menu item 102):
     * the user's datasets "plot" and "birds_w" with its parent "birds" are in the user's meta.db.
     */
    public static BioMainActivity syncedUser() throws Exception {
        StubServer.ensureStarted();
        grantAll();
        signedIn(UID, USERID, TOKEN);
        final BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof BioTaskFragment)) continue;
            // A sync asked for while the tab's first load runs would not reload the list.
            final ViewGroup loading = ((PullToRefreshListView) fragment.getView().findViewById(R.id.listView))
                    .getLoadingLayoutProxy();
            waitFor(() -> loading.getChildAt(1).getVisibility() == View.VISIBLE);
            fragment.onOptionsItemSelected(new RoboMenuItem(102));
            waitFor(() -> main.getString(R.string.msg_sync_info4).equals(ShadowToast.getTextOfLatestToast()));
            // The list reloads after the sync; a test's own writes go in after that.
            final ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.listView))
                    .getRefreshableView();
            waitFor(() -> list.getCount() > 0);
        }
        return main;
    }

    public static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Signs in as the settings of a signed-in user would say, with the caches and databases of
     * an earlier test dropped as a sign-in (or a new process) drops them.
     */
    public static void signedIn(String uid, String userid, String passwordE) {
        DataCaches.reset();
        DatabaseFactory.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("uid", uid).putString("userid", userid).putString("password_e", passwordE)
                .commit();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("nothing started");
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** On the tasks tab, taps the list button of the dataset with this title: its records open. */
    public static BioWorkbooksActivity openRecords(BioMainActivity main, String title) throws Exception {
        ListView tasks = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BioTaskFragment) tasks = ((PullToRefreshListView) fragment.getView()
                    .findViewById(R.id.listView)).getRefreshableView();
        }
        final ListView list = tasks;
        waitFor(() -> list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.ds_txt_title)).getText().toString()))
                row.findViewById(R.id.ds_list_item).performClick();
        }
        return follow(main);
    }

    /** Taps the item with this title in the menu sheet that the bottom sheet shows. */
    public static void clickSheetItem(BottomSheetLayout sheet, String title) {
        ListView items = findList((ViewGroup) sheet.getChildAt(sheet.getChildCount() - 1));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no sheet item " + title);
    }

    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) return (ListView) child;
            if (child instanceof ViewGroup && findList((ViewGroup) child) != null) return findList((ViewGroup) child);
        }
        return null;
    }
}
