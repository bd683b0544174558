package cn.brarilin.fielddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.accounts.BioSignInActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.field_lib.widget.SViewPager;
import cn.brarilin.fielddata.iozs.IozsGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

/** The start, and the main screen's tabs and quit rule. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() {
        StubServer.ensureStarted();
        TestHost.grantAll();
    }

    private Activity launch() throws Exception {
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        TestHost.waitFor(() -> launcher.isFinishing());
        return launcher;
    }

    @Test
    public void signedOutEndsOnSignIn() throws Exception {
        assertTrue(TestHost.follow(launch()) instanceof BioSignInActivity);
    }

    @Test
    public void aDeniedPermissionStopsTheStart() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(launcher.getString(R.string.error_no_media_access), ShadowToast.getTextOfLatestToast());
        assertFalse(launcher.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(launcher).getNextStartedActivity().getAction());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void signedInOpensTheMainScreenOnTheTasksTab() throws Exception {
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        BioMainActivity main = TestHost.follow(launch());
        SViewPager pager = main.findViewById(R.id.view_container);
        assertEquals(1, pager.getCurrentItem());
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        assertEquals(4, ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildCount());
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(3).performClick();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void theIozsBuildHasItsOwnGridTab() {
        GlobalConf.setAppKey("iozs");
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        ((LinearLayout) ((LinearLayout) main.findViewById(R.id.toolbar_container)).getChildAt(0)).getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean iozsGrid = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) iozsGrid |= f instanceof IozsGridFragment;
        assertTrue(iozsGrid);
        assertEquals(main.getString(R.string.title_fragment_iozs_grid), main.getSupportActionBar().getTitle());
    }

    @Test
    public void backAsksFirstThenLeavesWithinTwoSeconds() {
        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        BioMainActivity main = Robolectric.buildActivity(BioMainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_quit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        main.onBackPressed();
        assertEquals(main.getString(R.string.msg_quit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
