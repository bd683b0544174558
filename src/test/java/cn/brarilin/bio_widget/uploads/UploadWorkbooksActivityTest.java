/*
 * Runs the upload screen end to end against StubServer, which keeps received files under
 * "stubserver" temp directories that serverFile searches. Each test seeds "plot" records, media
 * files and trace points directly. It then presses start through run(), which collects every text
 * the message and progress views show, and checks the counters row, the server's files and their
 * modification times. Caches and databases are reset both before and after each test. Besides a
 * normal upload, the tests cover a deleted record, a long run, a cancel, a wrong token, an
 * unreachable host and a multipart form with non-ASCII values.
 */
package cn.brarilin.bio_widget.uploads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import com.amap.api.location.AMapLocation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** The upload screen against the server stand-in, as the shipped user with records only this test made. */
@RunWith(RobolectricTestRunner.class)
public class UploadWorkbooksActivityTest {

    /**
     * Runs both before and after each test, so neither leftovers nor later tests see this test's
     * records.
     */
    @Before
    @After
    public void freshDatabases() {
        DataCaches.reset();
        DatabaseFactory.reset();
    }

    @Test
    public void startSendsTracesThenRecordsWithTheFilesTheServerAsksFor() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        // record() sleeps 2 ms first, so "newer" gets a later ctime than "older".
        String older = record(main);
        String newer = record(main);
        File photo = media(main, newer, "IMG_20240101120000.jpg");
        // 2400 x 1800 random pixels barely compress, pushing the JPEG past 1 MiB; seed 1 makes the
        // image repeatable.
        BufferedImage image = new BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 1800; y++) for (int x = 0; x < 2400; x++) image.setRGB(x, y, random.nextInt());
        ImageIO.write(image, "jpg", photo);
        assertTrue(photo.length() > 1024 * 1024);
        File voice = media(main, older, "VOI_3_20240101120000.mp3");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        String trace = RandomUtil.getRandomNumbersAndLetters(8);
        // Two points of one trace, stamped 1000 and 2000 ms.
        point(main, trace, 116.30, 39.90, 1000);
        point(main, trace, 116.31, 39.91, 2000);

        // The last child of the toolbar container holds the tabs; index 3 opens the page with the
        // sync buttons.
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(3).performClick();
        main.findViewById(R.id.bio_sync_up_all_datasets).performClick();
        // The confirmation's positive button starts the upload screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UploadWorkbooksActivity up = TestHost.follow(main);
        // Read as datasets, records, records to send, traces, traces to send: one dataset, two
        // records and one trace, all unsent.
        assertEquals("1 2 2 1 1", counts(up));

        List<String> texts = run(up);
        // The arguments are 2 and 0 here, against 1 and 1 when one record is resent and one
        // removed.
        assertEquals(up.getString(R.string.msg_upload_success, 2, 0), text(up, R.id.txt_sync_message));
        // The totals stay; only the to-send counters drop to 0.
        assertEquals("1 2 0 1 0", counts(up));
        // the newer record goes first, each record's files right after it
        int photoSent = texts.indexOf(up.getString(R.string.msg_uploading_files, photo.getName(),
                Utils.formatBytes(serverFile("plot/" + newer + "/" + photo.getName()).length())));
        // The photo's message falls between record 1's title and record 2's, so the newer record
        // went first, with its file right after it.
        assertTrue(photoSent > texts.indexOf(up.getString(R.string.msg_uploading_title0, "Plot survey", 1, 2)));
        assertTrue(photoSent < texts.indexOf(up.getString(R.string.msg_uploading_title0, "Plot survey", 2, 2)));
        // Modification times show the order trace, then newer record, then older record.
        assertTrue(serverFile("traces/" + trace + ".json").lastModified()
                <= serverFile("plot/" + newer + ".json").lastModified());
        assertTrue(serverFile("plot/" + newer + ".json").lastModified()
                <= serverFile("plot/" + older + ".json").lastModified());

        JSONObject feature = new JSONObject(read(serverFile("traces/" + trace + ".json")));
        // Both trace points arrive as the geometry's coordinates.
        assertEquals(2, feature.getJSONObject("geometry").getJSONArray("coordinates").length());
        JSONObject sent = new JSONObject(read(serverFile("plot/" + older + ".json")));
        assertEquals("obs " + older, sent.getJSONObject("value").getJSONObject("observer").getString("value"));
        // The voice file arrives byte for byte.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(serverFile("plot/" + older + "/" + voice.getName()).toPath()));
        BufferedImage scaled = ImageIO.read(serverFile("plot/" + newer + "/" + photo.getName()));
        // 2400 scaled to 1920 is a factor of 0.8, and 1800 x 0.8 gives 1440, so the aspect ratio
        // is kept.
        assertEquals(1920, scaled.getWidth());
        assertEquals(1440, scaled.getHeight());
    }

    @Test
    public void aDeletedRecordIsSentAsARemovalAndOnlyMissingFilesGoAgain() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        String kept = record(main);
        String gone = record(main);
        Files.write(media(main, kept, "VOI_1_20240101120000.mp3").toPath(), new byte[]{1});
        Files.write(media(main, gone, "VOI_2_20240101120000.mp3").toPath(), new byte[]{2});
        UploadWorkbooksActivity up = Robolectric.buildActivity(UploadWorkbooksActivity.class).setup().get();
        // The first run sends both records and both voice files.
        run(up);
        assertTrue(serverFile("plot/" + gone + "/VOI_2_20240101120000.mp3").exists());

        MetaDatabase metadb = DatabaseFactory.getMetadata(main);
        DatabaseFactory.removeWorkbook(main, "plot", metadb.getWorkbook("plot", gone));
        // Saving kept again with only rowid and p_rowid marks it to be sent again.
        metadb.saveWorkbook("plot", "plot", 0, new JSONObject().put("rowid", kept).put("p_rowid", ""));
        Files.write(media(main, kept, "VOI_4_20240102120000.mp3").toPath(), new byte[]{4});
        List<String> texts = run(up);
        // One record sent and one removal.
        assertEquals(up.getString(R.string.msg_upload_success, 1, 1), text(up, R.id.txt_sync_message));
        assertFalse(serverFile("plot/" + gone + ".json").exists());
        // The removal deletes the server's JSON and the record's files.
        assertFalse(serverFile("plot/" + gone + "/VOI_2_20240101120000.mp3").exists());
        // One record left, nothing to send, no traces.
        assertEquals("1 1 0 0 0", counts(up));
        // The new file goes up, with its size formatted from 1 byte.
        assertTrue(texts.contains(up.getString(R.string.msg_uploading_files, "VOI_4_20240102120000.mp3", Utils.formatBytes(1))));
        // VOI_1 is already on the server and must not appear in any text.
        for (String t : texts) assertFalse(t, t.contains("VOI_1_"));
    }

    @Test
    public void theProgressKeepsTheFirstPagesTotal() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        for (int i = 0; i < 12; i++) record(main);
        UploadWorkbooksActivity up = Robolectric.buildActivity(UploadWorkbooksActivity.class).setup().get();
        List<String> texts = run(up);
        // The total stays 12 through records 11 and 12.
        assertTrue(texts.contains(up.getString(R.string.msg_uploading_title0, "Plot survey", 11, 12)));
        assertTrue(texts.contains(up.getString(R.string.msg_uploading_title0, "Plot survey", 12, 12)));
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        for (int i = 0; i < 12; i++) record(main);
        UploadWorkbooksActivity up = Robolectric.buildActivity(UploadWorkbooksActivity.class).setup().get();
        TextView button = up.findViewById(R.id.btn_sync_up_start);
        // The first click starts the run and relabels the button as stop.
        button.performClick();
        assertEquals(up.getString(R.string.bio_sync_up_stop_action), button.getText().toString());
        // The second click cancels before the 12 records are through.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(up.getString(R.string.bio_sync_up_start_action), button.getText().toString());
        assertEquals(up.getString(R.string.msg_upload_canceled), text(up, R.id.txt_sync_message));
        // At least one record is still marked unsent.
        assertTrue(DatabaseFactory.getMetadata(main).getCount("db_plot", "uploaded = 0", null) > 0);
    }

    @Test
    public void aWrongTokenOrAFailedNetworkGetsItsMessage() throws Exception {
        BioMainActivity main = TestHost.syncedUser();
        record(main);
        // Same user, but a token the server rejects.
        TestHost.signedIn(TestHost.UID, TestHost.USERID, "not-the-token");
        UploadWorkbooksActivity up = Robolectric.buildActivity(UploadWorkbooksActivity.class).setup().get();
        run(up);
        // showedToast checks every toast; the login prompt must be the last one.
        assertTrue(ShadowToast.showedToast(up.getString(R.string.error_error_password)));
        assertEquals(up.getString(R.string.error_login_required), ShadowToast.getTextOfLatestToast());
        assertEquals(up.getString(R.string.msg_upload_error), text(up, R.id.txt_sync_message));
        // Nothing was sent, so the to-send count stays 1.
        assertEquals("1 1 1 0 0", counts(up));

        TestHost.signedIn(TestHost.UID, TestHost.USERID, TestHost.TOKEN);
        // Swaps the private static base URL by reflection for port 9 on loopback, where the
        // connection is expected to fail; finally restores it even if the run throws.
        Field base = GlobalConf.class.getDeclaredField("url_context_biod");
        base.setAccessible(true);
        Object saved = base.get(null);
        base.set(null, "http://127.0.0.1:9/biod/app");
        try {
            up = Robolectric.buildActivity(UploadWorkbooksActivity.class).setup().get();
            run(up);
        } finally {
            base.set(null, saved);
        }
        assertEquals(up.getString(R.string.error_network_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(up.getString(R.string.msg_upload_error), text(up, R.id.txt_sync_message));
        assertEquals("1 1 1 0 0", counts(up));
    }

    @Test
    public void aFilesFormKeepsItsCharactersAndTheAddressNoCredentials() throws Exception {
        // Started here because this test does not go through syncedUser.
        StubServer.ensureStarted();
        File file = File.createTempFile("VOI_", ".mp3");
        Files.write(file.toPath(), new byte[]{7});
        Map<String, String> form = new HashMap<>();
        // A non-ASCII value; the file landing under a directory of that exact name shows it
        // arrived intact.
        form.put("did", "样地");
        form.put("id", "r1");
        form.put("size", "1");
        String url = GlobalConf.getSyncUpWorkbookFileUrl();
        HttpUtils.uploadFile(TestHost.USERID, TestHost.TOKEN, url, form, Collections.singletonMap("file", file));
        assertTrue(serverFile("样地/r1/" + file.getName()).exists());
        String log = "";
        // Joins the access logs of every server directory found.
        for (File dir : new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("stubserver"))) {
            if (new File(dir, "access.log").exists()) log += read(new File(dir, "access.log"));
        }
        // The logged request line is the bare path followed by a newline, with nothing after it
        // such as a query carrying the credentials.
        assertTrue(log.contains("POST " + new URL(url).getPath() + "\n"));
    }

    /** A record of "plot" saved as the editor saves it; a little later than the one before. */
    private static String record(BioMainActivity main) throws Exception {
        // Keeps each record's ctime and mtime later than the previous one's, which the ordering
        // checks rely on.
        Thread.sleep(2);
        String id = RandomUtil.getRandomNumbersAndLetters(8);
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("rowid", id).put("p_rowid", "").put("ctime", now).put("mtime", now)
                .put("observer", new JSONObject().put("value", "obs " + id));
        DatabaseFactory.getMetadata(main).saveWorkbook("plot", "plot", 0, json);
        return id;
    }

    private static File media(BioMainActivity main, String id, String name) throws Exception {
        File dir = IOManager.getMediaPath(main, id);
        // The directory is created, but the file is not; callers write it.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** A GPS fix stored as the trace service stores it. */
    private static void point(BioMainActivity main, String key, double lng, double lat, long time) throws Exception {
        AMapLocation location = new AMapLocation("gps");
        location.setLongitude(lng);
        location.setLatitude(lat);
        location.setTime(time);
        DatabaseFactory.getTraceData(main).insertTracePoint(key, location);
    }

    /** Starts the upload and waits for its end; returns the status and progress texts in order. */
    private static List<String> run(UploadWorkbooksActivity up) throws Exception {
        final List<String> texts = new ArrayList<>();
        // onTextChanged fires for each new text of either view, appending it in the order shown.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        };
        TextView message = up.findViewById(R.id.txt_sync_message);
        TextView progress = up.findViewById(R.id.txt_sync_progress);
        message.addTextChangedListener(watcher);
        progress.addTextChangedListener(watcher);
        TextView button = up.findViewById(R.id.btn_sync_up_start);
        button.performClick();
        // The run is over once the button reads start again.
        TestHost.waitFor(() -> button.getText().toString().equals(up.getString(R.string.bio_sync_up_start_action)));
        // Detached so that later texts do not reach a list already returned.
        message.removeTextChangedListener(watcher);
        progress.removeTextChangedListener(watcher);
        return texts;
    }

    private static String text(UploadWorkbooksActivity up, int id) {
        return ((TextView) up.findViewById(id)).getText().toString();
    }

    /** Datasets, records, records to send, traces, traces to send, as the screen shows them. */
    private static String counts(UploadWorkbooksActivity up) {
        return text(up, R.id.txt_datasets_total) + " " + text(up, R.id.txt_records_total) + " "
                + text(up, R.id.txt_records_todo) + " " + text(up, R.id.txt_routes_total) + " "
                + text(up, R.id.txt_routes_todo);
    }

    /** The shipped user's file that the server stand-in keeps (in whichever JVM it runs). */
    private static File serverFile(String path) {
        // listFiles returns null if the temp directory cannot be read.
        File[] dirs = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("stubserver"));
        File found = null;
        for (File dir : dirs) {
            File f = new File(dir, "uploads/" + TestHost.UID + "/" + path);
            // If several directories hold the path, the last one found wins.
            if (f.exists()) found = f;
        }
        // When no file exists the path under the first directory is returned, so callers can
        // assert it is absent; with no server directory at all dirs[0] throws.
        return found != null ? found : new File(dirs[0], "uploads/" + TestHost.UID + "/" + path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
