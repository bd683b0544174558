/*
 * Opens settings from the profile page of a signed-in main screen and checks the preference
 * fragment. It compares six preference summaries with their defaults, picks a new minimum location
 * distance through the list dialog, and checks that MapUtils reads it back.
 */
package cn.brarilin.bio_widget.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.utils.MapUtils;
import cn.brarilin.fielddata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theSummariesShowTheValuesAndAPickIsStoredForMapUtils() {
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(3).performClick();
        main.findViewById(R.id.bio_sys_settings).performClick();
        SettingsActivity settings = TestHost.follow(main);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.as_container);
        // The summaries line up by index with the keys below; each key is the assertion message,
        // so a failure names it.
        String[] summaries = {"Normal map", "12", "Device GPS only", "2 s", "10 m", "50 m"};
        String[] keys = {"maptypes_list", "maplevel_value", "loctypes_list", "locfreq_value", "locdist_value", "locaccu_value"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], summaries[i], fragment.findPreference(keys[i]).getSummary().toString());
        }

        ListPreference dist = (ListPreference) fragment.findPreference("locdist_value");
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the preference row by identity and clicks it, which opens its choice dialog.
            if (list.getAdapter().getItem(i) == dist) list.performItemClick(null, i, i);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the distance choices is expected to be 30 m, both in the summary and in
        // MapUtils.getMinLocDist.
        shadowOf(dialog).clickOnItem(3);
        // the preference posts the dismiss to the dialog's window, which is not attached here
        dialog.dismiss();
        // Runs the main-looper work from the pick so the summary shows the new value.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30 m", dist.getSummary().toString());
        assertEquals(30, MapUtils.getMinLocDist(settings));
    }
}
