/*
 * Tests launch LauncherActivity against StubServer and follow what it does at start: offering and
 * installing a newer build, fetching the extra data files with their hash files, and going on to
 * sign-in when the server cannot be reached. setUp starts the server once and grants all
 * permissions before each test, and launch builds the launcher and blocks until it finishes.
 */
package cn.brarilin.components.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.accounts.BioSignInActivity;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.IOManager;
import cn.brarilin.fielddata.LauncherActivity;
import cn.brarilin.fielddata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipFile;

import stubserver.StubServer;

/** The launcher's update check and data file check against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Before
    public void setUp() {
        StubServer.ensureStarted();
        TestHost.grantAll();
    }

    @Test
    public void aNewerVersionIsOfferedThenDownloadedAndInstalled() throws Exception {
        // The server reads this property to report version 2; it is cleared in finally so later
        // tests see the default version.
        System.setProperty("stubserver.versionCode", "2");
        LauncherActivity launcher;
        try {
            launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(launcher.getString(R.string.msg_update), shadowOf(dialog).getTitle().toString());
            assertEquals(launcher.getString(R.string.msg_update_info, "Stand-in build of the field survey app"),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting starts the download, and the install screen is started on the application
            // once the file is written.
            TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        } finally {
            System.clearProperty("stubserver.versionCode");
        }
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is served through the app's content provider from the cache folder, not as a
        // file URI.
        assertEquals("content://cn.brarilin.fielddata.biod.provider/cache/fielddata_release.apk",
                install.getData().toString());
        try (ZipFile apk = new ZipFile(new File(launcher.getCacheDir(), "fielddata_release.apk"))) {
            // The downloaded file is a zip whose version.txt records the version the server was
            // asked to report.
            assertEquals("versionCode=2",
                    new Scanner(apk.getInputStream(apk.getEntry("version.txt")), "UTF-8").nextLine());
        }
        // The launcher stays open while the install screen is shown.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void theDataFilesComeWhenMissingOrWhenTheirHashChanged() throws Exception {
        launch();
        File species = IOManager.getExtraFile(RuntimeEnvironment.getApplication(), ".colchina.db");
        File grid = IOManager.getExtraFile(RuntimeEnvironment.getApplication(), ".grid10km.db");
        File china = IOManager.getExtraFile(RuntimeEnvironment.getApplication(), ".china.db");
        byte[] gridBytes = Files.readAllBytes(grid.toPath());
        String hash = read(new File(species + ".txt"));
        // The hash file beside each data file holds 40 characters.
        assertEquals(40, hash.length());
        assertTrue(china.length() > 0);

        // same hash in other case: kept; other hash: downloaded again; missing: downloaded
        Files.write(new File(species + ".txt").toPath(), hash.toUpperCase().getBytes("UTF-8"));
        // With the hash file only uppercased, the compare ignores case, so this 1-byte file is
        // kept as it is.
        Files.write(species.toPath(), new byte[]{1});
        Files.write(grid.toPath(), new byte[]{2});
        // A hash file that differs makes the grid file download again, back to its first length.
        Files.write(new File(grid + ".txt").toPath(), "old".getBytes("UTF-8"));
        assertTrue(china.delete());
        launch();
        assertEquals(1, species.length());
        assertEquals(gridBytes.length, grid.length());
        assertEquals(40, read(new File(china + ".txt")).length());
        assertTrue(china.length() > 0);
        assertFalse("old".equals(read(new File(grid + ".txt"))));
    }

    @Test
    public void noAnswerFromTheServerGoesOnOnce() throws Exception {
        Field base = GlobalConf.class.getDeclaredField("url_context_biod");
        base.setAccessible(true);
        Object saved = base.get(null);
        // Nothing answers on this local port, so the checks fail; the static field is restored in
        // finally so later tests reach the server again.
        base.set(null, "http://127.0.0.1:9/biod/app");
        try {
            LauncherActivity launcher = launch();
            assertEquals(BioSignInActivity.class.getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
            // The sign-in screen is started only once after the failed checks.
            assertNull(shadowOf(launcher).getNextStartedActivity());
        } finally {
            base.set(null, saved);
        }
    }

    private static LauncherActivity launch() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher finishes after its checks, so this wait marks their end.
        TestHost.waitFor(() -> launcher.isFinishing());
        return launcher;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
