/*
 * Opens the about screen the way a signed-in user does from the main screen, then checks what it
 * shows and that a tap closes it. Signing in here only writes the stored user settings; no server
 * is started.
 */
package cn.brarilin.bio_widget.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.fielddata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BioAboutActivityTest {

    @Test
    public void showsTheVersionOnABackgroundAndClosesOnATap() {
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(3).performClick();
        // The about entry is clicked only after the tap on the fourth child of the last toolbar
        // group.
        main.findViewById(R.id.bio_about_system).performClick();
        BioAboutActivity about = TestHost.follow(main);
        // The title is the app-name string formatted with version 1.0.
        assertEquals(about.getString(R.string.bio_app_name_biod0, "1.0"),
                ((TextView) about.findViewById(R.id.bio_app_name)).getText().toString());
        assertNotNull(((ImageView) about.findViewById(R.id.imageView0)).getDrawable());
        // The screen hides its action bar, and a tap on the full-screen content finishes it.
        assertFalse(about.getSupportActionBar().isShowing());
        about.findViewById(R.id.fullscreen_content).performClick();
        assertTrue(about.isFinishing());
    }
}
