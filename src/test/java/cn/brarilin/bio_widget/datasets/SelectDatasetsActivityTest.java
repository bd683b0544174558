/*
 * Signs up and signs in a fresh user against the stub server, then drives the dataset choice
 * activity that the main activity's tasks tab opens. The first test checks two rows and confirms
 * with menu item 102. It then hands the OK result back to the main activity and waits for the sync
 * toast, before reading the stored datasets and reopening the choice. The second test changes the
 * password on the server between opening and confirming, so the confirm is sent with a stale
 * password_e. The static helpers walk the laid-out children of the pull-to-refresh list, so they
 * only see rows that are on screen.
 */
package cn.brarilin.bio_widget.datasets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.bio_widget.mains.BioTaskFragment;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.IdCardUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.DatabaseFactory;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import stubserver.StubServer;

/** Choosing datasets, as a freshly signed-up user (the choice is kept by the server). */
@RunWith(RobolectricTestRunner.class)
public class SelectDatasetsActivityTest {
    /**
     * The sign-in response. Its uuid and password_e feed TestHost.signedIn, and its uuid, userid
     * and password_e build the password-change request in the second test.
     */
    private JSONObject user;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        TestHost.grantAll();
        // Reset before every sign-up, so the row count and the stored keys checked below come from
        // this test alone.
        DataCaches.reset();
        DatabaseFactory.reset();
        // A random number from 0 to 999 is zero-padded to three digits (7 becomes 007) and passed
        // to getNewIDCard, so repeated runs against the same stub server rarely sign up the same
        // userid twice.
        String userid = IdCardUtils.getNewIDCard(String.format("110101900307%03d", new Random().nextInt(1000)));
        JSONObject data = new JSONObject().put("userid", userid).put("password", "secret99");
        // Sign-up sends the whole user as one JSON string under the form field "data"; its
        // response is not read.
        HttpUtils.post(GlobalConf.getSignUpUrl(), Collections.singletonMap("data", data.toString()));
        Map<String, String> form = new HashMap<>();
        form.put("userid", userid);
        form.put("password", "secret99");
        // Sign-in posts the same credentials as plain form fields, and the response body is parsed
        // as JSON.
        user = new JSONObject(HttpUtils.post(GlobalConf.getSignInUrl(), form));
        TestHost.signedIn(user.getString("uuid"), userid, user.getString("password_e"));
    }

    @Test
    public void theCheckedDatasetsBecomeTheUsersChoiceAndAreSynced() throws Exception {
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        SelectDatasetsActivity select = open(main);
        // A new user sees four datasets in the catalogue with none of them checked.
        assertEquals(4, list(select).getAdapter().getCount());
        assertEquals(Collections.emptySet(), checked(select));
        // The row's icon is shown as a bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) ((ImageView) row(select, "Plot survey").findViewById(R.id.ds_img_icon))
                .getDrawable()).getBitmap().getWidth());
        row(select, "Plot survey").findViewById(R.id.ds_txt_checked).performClick();
        row(select, "Winter bird count").findViewById(R.id.ds_txt_checked).performClick();
        // The activity only finishes once the confirm has gone through, so the result code is read
        // after waiting for isFinishing.
        select.onOptionsItemSelected(new RoboMenuItem(102));
        TestHost.waitFor(select::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // Robolectric does not hand a finished activity's result back by itself, so it is
        // delivered to main by hand; this is what leads to the sync toast awaited next.
        shadowOf(main).receiveResult(new Intent(main, SelectDatasetsActivity.class), Activity.RESULT_OK, null);
        TestHost.waitFor(() -> main.getString(R.string.msg_sync_info4).equals(ShadowToast.getTextOfLatestToast()));
        // Three dataset keys are stored for the two checked rows, and the test pins that exact
        // set.
        assertEquals(new HashSet<>(Arrays.asList("plot", "birds", "birds_w")), keys(main));
        // Opening the choice again must show the two rows as checked, which per the class comment
        // comes back from the server.
        assertEquals(new HashSet<>(Arrays.asList("Plot survey", "Winter bird count")), checked(open(main)));
    }

    @Test
    public void aWrongTokenAtConfirmGetsItsMessageAndSignsOut() throws Exception {
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        SelectDatasetsActivity select = open(main);
        // the password is changed elsewhere, which gives the user a new token
        JSONObject data = new JSONObject().put("password", "secret98").put("uid", user.getString("uuid"))
                .put("userid", user.getString("userid")).put("password_e", user.getString("password_e"));
        // This changes the password on the server, so the password_e the app still holds no longer
        // matches when the choice is confirmed.
        HttpUtils.post(GlobalConf.getChangePasswordUrl(), Collections.singletonMap("data", data.toString()));
        select.onOptionsItemSelected(new RoboMenuItem(102));
        TestHost.waitFor(select::isFinishing);
        assertEquals(select.getString(R.string.error_error_password), ShadowToast.getTextOfLatestToast());
        // The default of null would only be returned if the key had been removed; the check needs
        // it kept as an empty string after sign-out.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(select).getString("password_e", null));
    }

    /** Opens the choice from the tasks tab's menu and waits for the catalogue. */
    private static SelectDatasetsActivity open(BioMainActivity main) throws Exception {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only the tasks fragment gets menu item 103; every other fragment is skipped.
            if (f instanceof BioTaskFragment) f.onOptionsItemSelected(new RoboMenuItem(103));
        }
        SelectDatasetsActivity select = TestHost.follow(main);
        // The catalogue loads in the background, and row() and checked() see only laid-out
        // children, so this waits for at least three rows.
        TestHost.waitFor(() -> list(select).getChildCount() >= 3);
        return select;
    }

    private static ListView list(SelectDatasetsActivity select) {
        // The pull-to-refresh wrapper holds the ListView that carries the rows.
        return ((PullToRefreshListView) select.findViewById(R.id.listView)).getRefreshableView();
    }

    private static View row(SelectDatasetsActivity select, String title) {
        ListView list = list(select);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.ds_txt_title);
            // contentEquals compares the CharSequence directly, and children without a title view
            // are skipped.
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        // A title that is not on screen fails the test with that title in the message.
        throw new AssertionError("no row " + title);
    }

    /** Titles of the rows shown checked. */
    private static Set<String> checked(SelectDatasetsActivity select) {
        Set<String> titles = new HashSet<>();
        ListView list = list(select);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without a check view are left out, and the cast to CheckBox only runs on rows
            // that have one.
            if (row.findViewById(R.id.ds_txt_checked) != null && ((CheckBox) row.findViewById(R.id.ds_txt_checked)).isChecked())
                titles.add(((TextView) row.findViewById(R.id.ds_txt_title)).getText().toString());
        }
        return titles;
    }

    private static Set<String> keys(BioMainActivity main) throws Exception {
        Set<String> keys = new HashSet<>();
        // Collects the key of each dataset that getDatasets(true) returns from the metadata
        // database.
        DatabaseFactory.getMetadata(main).getDatasets(true).forEach(d -> keys.add(d.key));
        return keys;
    }
}
