/*
 * Exercises the record media screens under Robolectric: a saved record's photos from the camera
 * and the gallery, its voice notes recorded and played, its videos captured and played, and the
 * screen listing all the user's photos across records. setUp signs in a synced user and registers
 * one camera component for image capture, video capture and video viewing. It also installs
 * MediaProvider under the media store authority and gives AudioRecord a source for every read.
 * Each test saves a record with save, opens a screen with its startActivityForResult and
 * TestHost.follow, and then acts through the helpers. shoot and video play the camera app by
 * writing the file named in EXTRA_OUTPUT and returning RESULT_OK. cells and rows pick out item
 * views, sheetItem taps a bottom sheet entry, and confirm presses a dialog's positive button.
 * Checks read the saved bean's counters and icon and the files in the record's media folder.
 */
package cn.brarilin.bio_widget.medias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.editors.BioSubWorkbookEditorActivity;
import cn.brarilin.bio_widget.editors.BioWorkbookEditorActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.utils.ThumbnailUtil;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.field_lib.common.utils.RandomUtil;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshGridView;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.LRUHashMap;

import com.flipboard.bottomsheet.BottomSheetLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** A saved record's photos, voice notes and videos, and all the user's photos. */
@RunWith(RobolectricTestRunner.class)
public class WorkbookMediaTest {
    /**
     * Both are set anew in setUp for each test. meta is the metadata database that save and bean
     * use.
     */
    private BioMainActivity main;
    private MetaDatabase meta;

    @Before
    public void setUp() throws Exception {
        main = TestHost.syncedUser();
        meta = DatabaseFactory.getMetadata(main);
        // A camera app that takes photos and videos, and a video player.
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        ComponentName app = new ComponentName("org.example.camera", "org.example.camera.Main");
        pm.addActivityIfNotPresent(app);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
                Intent.ACTION_VIEW}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (action.equals(Intent.ACTION_VIEW)) filter.addDataType("video/*");
            pm.addIntentFilterForActivity(app, filter);
        }
        // Registers MediaProvider for MediaStore.AUTHORITY, so calls made to the media store reach
        // it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // A microphone that hears silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return sizeInBytes;
            }
        });
    }

    /**
     * The platform's media store, which Robolectric lacks, as far as camera intents need it: the
     * platform has it turn the app's file Uris (target SDK 28) into its own; here they stay.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every call by taking arg as a file path and returning it as a file Uri under
         * EXTRA_STREAM. method and extras are not read.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations do nothing: a query gives no cursor, and changes report zero
         * rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photosComeFromTheCameraAndTheGalleryAndAreEnlargedAndDeleted() throws Exception {
        String id = save("plot", 0, "");
        WorkbookPhotosActivity.startActivityForResult(main, 1005, "plot", id);
        Activity a = TestHost.follow(main);
        AdapterView<?> grid = grid(a);
        // shoot starts from the placeholder cell alone and returns once the grid holds the
        // placeholder plus one photo.
        File shot = shoot(a, grid);
        // The photo lands in the record's media folder under IMG_ and 14 digits, the
        // yyyyMMddHHmmss form used further down.
        assertEquals(IOManager.getMediaPath(a, id), shot.getParentFile());
        assertTrue(shot.getName().matches("IMG_\\d{14}\\.jpg"));
        assertEquals(1, bean(id).camCount);
        assertNotNull(bean(id).icon);

        Thread.sleep(1000); // a photo's name holds the second it was taken in
        File picked = jpeg(new File(a.getCacheDir(), "picked.jpg"), Color.BLUE);
        // Menu item 103 on this screen starts the gallery pick.
        shadowOf(a).clickMenuItem(103);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The picked picture comes back as a file Uri. The import finishes asynchronously, so the
        // test waits for three cells.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestHost.waitFor(() -> cells(grid).size() == 3);
        // The import counts as a second camera photo, and the earlier shot moves to the last cell,
        // behind it.
        assertEquals(2, bean(id).camCount);
        assertEquals(shot.getName(), name(cells(grid).get(2)));

        View overlay = a.findViewById(R.id.wp_parent);
        // Tapping a photo and then sheet item 0 shows the enlarged overlay, and tapping the
        // enlarged image hides it again.
        cells(grid).get(1).performClick();
        sheetItem(a, 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        a.findViewById(R.id.wp_imageview).performClick();
        TestHost.waitFor(() -> overlay.getVisibility() == View.GONE);
        cells(grid).get(2).performClick();
        sheetItem(a, 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While the overlay shows, the home item only hides it, and the activity keeps running.
        shadowOf(a).clickMenuItem(android.R.id.home);
        TestHost.waitFor(() -> overlay.getVisibility() == View.GONE);
        assertFalse(a.isFinishing());

        // Sheet item 1 deletes the photo once the dialog is confirmed: its file goes and the count
        // drops back to 1.
        cells(grid).get(2).performClick();
        sheetItem(a, 1);
        confirm();
        TestHost.waitFor(() -> cells(grid).size() == 2);
        assertFalse(shot.exists());
        assertEquals(1, bean(id).camCount);
        // Home with no overlay showing ends the screen with RESULT_OK.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void aGalleryImportThatFailsKeepsTheEarlierPhoto() throws Exception {
        String id = save("plot", 0, "");
        WorkbookPhotosActivity.startActivityForResult(main, 1005, "plot", id);
        Activity a = TestHost.follow(main);
        File shot = shoot(a, grid(a));
        shadowOf(a).clickMenuItem(103);
        // A RESULT_OK with null data gives the import nothing to read, and the photo shot before
        // must be left in place.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(shot.exists());
    }

    @Test
    public void aPhotoFileThatCannotBeMadeOpensNoCameraOnTheEarlierPhoto() throws Exception {
        String id = save("plot", 0, "");
        WorkbookPhotosActivity.startActivityForResult(main, 1005, "plot", id);
        Activity a = TestHost.follow(main);
        AdapterView<?> grid = grid(a);
        File shot = shoot(a, grid);
        Thread.sleep(1000); // a photo's name holds the second it was taken in
        // The names of the next seconds' photos lead into a folder that is not there: no file can be made.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Five links cover the names for the next five seconds. Starting at 12:00:00, for example,
        // they take 12:00:00 to 12:00:04, so the name of whatever second the tap falls in is
        // already a link that cannot be followed.
        for (int s = 0; s < 5; s++) {
            File next = new File(shot.getParentFile(),
                    "IMG_" + format.format(new Date(System.currentTimeMillis() + s * 1000)) + ".jpg");
            Files.createSymbolicLink(next.toPath(), new File(a.getCacheDir(), "gone/x").toPath());
        }
        // With no file made, no camera intent is started and the earlier photo remains.
        cells(grid).get(0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shot.exists());
    }

    @Test
    public void voiceNotesAreRecordedListedPlayedAndDeleted() throws Exception {
        String id = save("plot", 0, "");
        WorkbookAudioActivity.startActivityForResult(main, 1004, "plot", id);
        Activity a = TestHost.follow(main);
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.audio_refresh_list)).getRefreshableView();
        // record returns once the timer shows at least one second.
        record(a);
        a.findViewById(R.id.audio_record_stop).performClick();
        TestHost.waitFor(() -> rows(list).size() == 1);
        // After stop there is exactly one mp3, named VOI_, a number without a leading zero, an
        // underscore and 14 digits. The test on leaving while recording ties that number to the
        // seconds the timer showed.
        File[] voices = IOManager.getMediaPath(a, id).listFiles((dir, name) -> name.endsWith(".mp3"));
        assertEquals(1, voices.length);
        assertTrue(voices[0].getName().matches("VOI_[1-9]\\d*_\\d{14}\\.mp3"));
        assertTrue(voices[0].length() > 0);
        assertEquals(1, bean(id).voiCount);

        // ShadowMediaPlayer needs media info registered for the path before it can play it: 3000
        // ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voices[0].getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the activity creates so the test can check that one is
        // playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        rows(list).get(0).findViewById(R.id.fb_container).performClick();
        assertTrue(players.get(0).isPlaying());
        // The stop button also stops playback and brings the start button back.
        a.findViewById(R.id.audio_record_stop).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_record_start).getVisibility());

        // The row's delete button, once confirmed, removes the file, and the voice count falls to
        // 0.
        rows(list).get(0).findViewById(R.id.fb_img_delete).performClick();
        confirm();
        TestHost.waitFor(() -> rows(list).isEmpty());
        assertFalse(voices[0].exists());
        assertEquals(0, bean(id).voiCount);
    }

    @Test
    public void playingWhileRecordingEndsTheRecordingAsTheStopButtonDoes() throws Exception {
        String id = save("plot", 0, "");
        // A note saved earlier is placed in the media folder before the screen opens, with its
        // modified time set to a fixed earlier value.
        File old = new File(IOManager.getMediaPath(main, id), "VOI_3_20200101000000.mp3");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && old.setLastModified(1577836800000L));
        WorkbookAudioActivity.startActivityForResult(main, 1004, "plot", id);
        Activity a = TestHost.follow(main);
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.audio_refresh_list)).getRefreshableView();
        TestHost.waitFor(() -> rows(list).size() == 1);
        record(a);
        // Tapping the old row while recording ends the recording as stop does, which adds a second
        // note to the list and the count.
        rows(list).get(0).findViewById(R.id.fb_container).performClick();
        TestHost.waitFor(() -> rows(list).size() == 2);
        assertEquals(2, bean(id).voiCount);
        // The new recording is listed first and the earlier file second.
        assertTrue(((TextView) rows(list).get(0).findViewById(R.id.fb_filename)).getText().toString()
                .startsWith("VOI_"));
        assertTrue(((TextView) rows(list).get(1).findViewById(R.id.fb_filename)).getText().toString()
                .startsWith(old.getName()));
        a.findViewById(R.id.audio_record_stop).performClick();
    }

    @Test
    public void leavingWhileRecordingStopsItsTimerSoTheNameHoldsTheSecondsRecorded() throws Exception {
        String id = save("plot", 0, "");
        WorkbookAudioActivity.startActivityForResult(main, 1004, "plot", id);
        // The activity is built through its own controller from the queued intent, so the test can
        // pause and resume it.
        ActivityController<WorkbookAudioActivity> c = Robolectric.buildActivity(WorkbookAudioActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Activity a = c.get();
        TextView timer = a.findViewById(R.id.audio_timer);
        record(a);
        // After the pause, 2.1 s more with the looper idled leaves the timer text unchanged, so no
        // tick ran.
        c.pause();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = timer.getText().toString();
        Thread.sleep(2100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, timer.getText().toString());
        c.resume();
        a.findViewById(R.id.audio_record_stop).performClick();
        File[] voices = IOManager.getMediaPath(a, id).listFiles((dir, name) -> name.endsWith(".mp3"));
        // The timer text has the form 00:00:0N, and substring(6) keeps its last two digits:
        // 00:00:03 gives 3, so the file name must start with VOI_3_.
        assertTrue(voices[0].getName().startsWith("VOI_" + Integer.parseInt(shown.substring(6)) + "_"));
    }

    @Test
    public void videosAreRecordedListedPlayedAndDeleted() throws Exception {
        String id = save("plot", 0, "");
        WorkbookVideoActivity.startActivityForResult(main, 1009, "plot", id);
        Activity a = TestHost.follow(main);
        AdapterView<?> grid = grid(a);
        // video starts from the placeholder alone, so the grid then holds the placeholder plus the
        // new clip.
        File video = video(a, grid);
        assertTrue(video.getName().matches("VID_\\d{14}\\.mp4"));
        assertEquals(IOManager.getMediaPath(a, id), video.getParentFile());
        TestHost.waitFor(() -> cells(grid).size() == 2);
        assertEquals(1, bean(id).movCount);
        assertNotNull(bean(id).icon);
        // The result is already RESULT_OK right after the capture, before the screen is left.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        cells(grid).get(1).performClick();
        // Sheet item 0 plays the clip with ACTION_VIEW, type video/mp4, on the file's own path,
        // which the camera component's view filter resolves.
        sheetItem(a, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(video.getPath(), play.getData().getPath());

        cells(grid).get(1).performClick();
        // Sheet item 1 deletes the clip once confirmed, and the video count goes back to 0.
        sheetItem(a, 1);
        confirm();
        TestHost.waitFor(() -> cells(grid).size() == 1);
        assertFalse(video.exists());
        assertEquals(0, bean(id).movCount);
    }

    @Test
    public void photoCountsLeaveTheVideosOfTheFolderOut() throws Exception {
        String id = save("plot", 0, "");
        WorkbookVideoActivity.startActivityForResult(main, 1009, "plot", id);
        Activity v = TestHost.follow(main);
        video(v, grid(v));
        TestHost.waitFor(() -> bean(id).movCount == 1);

        // The photo screen on the same folder shows only its placeholder, because the video is not
        // listed as a photo.
        WorkbookPhotosActivity.startActivityForResult(main, 1005, "plot", id);
        Activity p = TestHost.follow(main);
        AdapterView<?> grid = grid(p);
        TestHost.waitFor(() -> cells(grid).size() == 1);
        cells(grid).get(0).performClick();
        Intent camera = shadowOf(p).getNextStartedActivity();
        // The shot is taken inline here, and afterwards the count is 1 even though the folder also
        // holds the video.
        File shot = jpeg(output(camera), Color.RED);
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> cells(grid).size() == 2);
        assertEquals(1, bean(id).camCount);

        // A second picture is written straight into the folder rather than through the camera.
        jpeg(new File(shot.getParentFile(), "IMG_20200101000000.jpg"), Color.BLUE);
        UserAllPhotosActivity.startActivity(main);
        Activity u = TestHost.follow(main);
        AdapterView<?> all = grid(u);
        // The all-photos screen lists the two pictures and not the video. After one of them is
        // deleted, the counts are one photo and one video.
        TestHost.waitFor(() -> cells(all).size() == 2);
        cells(all).get(0).performClick();
        sheetItem(u, 2);
        confirm();
        TestHost.waitFor(() -> cells(all).size() == 1);
        assertEquals(1, bean(id).camCount);
        assertEquals(1, bean(id).movCount);
    }

    @Test
    public void allMyPhotosAreListedNewestFirstAndOpenTheirRecord() throws Exception {
        // The older record gets two pictures with set modified times. The newer record gets one
        // that keeps its current time, which makes it the newest.
        String older = save("plot", 0, ""), newer = save("plot", 0, "");
        File first = jpeg(new File(IOManager.getMediaPath(main, older), "IMG_20200101000000.jpg"), Color.RED);
        File second = jpeg(new File(first.getParentFile(), "IMG_20200102000000.jpg"), Color.GREEN);
        File last = jpeg(new File(IOManager.getMediaPath(main, newer), "IMG_20200103000000.jpg"), Color.BLUE);
        assertTrue(first.setLastModified(1577836800000L) && second.setLastModified(1577923200000L));
        UserAllPhotosActivity.startActivity(main);
        Activity u = TestHost.follow(main);
        AdapterView<?> grid = grid(u);
        TestHost.waitFor(() -> cells(grid).size() == 3);
        // Cells run from newest to oldest modified time: last, then second, then first.
        assertEquals(last.getName(), name(cells(grid).get(0)));
        assertEquals(first.getName(), name(cells(grid).get(2)));

        // The middle cell holds second, from the older record's folder. Sheet item 0 opens the
        // record editor with that record's id.
        cells(grid).get(1).performClick();
        sheetItem(u, 0);
        TestHost.waitFor(() -> shadowOf(u).peekNextStartedActivity() != null);
        Intent editor = shadowOf(u).getNextStartedActivity();
        assertEquals(BioWorkbookEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(older, editor.getStringExtra("workbookBeanId"));

        View overlay = u.findViewById(R.id.wp_parent);
        cells(grid).get(1).performClick();
        // On this screen sheet item 1 enlarges the photo, and back hides the overlay.
        sheetItem(u, 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        u.onBackPressed();
        TestHost.waitFor(() -> overlay.getVisibility() == View.GONE);

        cells(grid).get(1).performClick();
        // Sheet item 2 deletes the photo once confirmed. The older record keeps one photo, and it
        // still has an icon.
        sheetItem(u, 2);
        confirm();
        TestHost.waitFor(() -> cells(grid).size() == 2);
        assertFalse(second.exists());
        assertEquals(1, bean(older).camCount);
        assertNotNull(bean(older).icon);
    }

    @Test
    public void allMyPhotosDropsTheFolderHelpersItClosesWhenItCloses() throws Exception {
        File shot = jpeg(new File(IOManager.getMediaPath(main, save("plot", 0, "")), "IMG_20200101000000.jpg"), Color.RED);
        ActivityController<UserAllPhotosActivity> c = Robolectric.buildActivity(UserAllPhotosActivity.class).setup();
        TestHost.waitFor(() -> cells(grid(c.get())).size() == 1);
        // mPhotoUtils holds one ThumbnailUtil per folder path that the screen has shown.
        LRUHashMap<String, ThumbnailUtil> helpers = c.get().mPhotoUtils;
        assertNotNull(helpers.get(shot.getParent()));
        // Destroying the screen removes the folder's helper from the map.
        c.destroy();
        assertNull(helpers.get(shot.getParent()));
    }

    @Test
    public void theHelperCacheKeepsItsSizeAndClosesTheLeastRecentlyUsed() {
        final List<String> erased = new ArrayList<>();
        // get_create builds each missing value with onCreate. Putting the third key c into a map
        // of capacity 2 erases a, the least recently used, and passes its value to onErase.
        LRUHashMap<String, String> cache = new LRUHashMap<>(2, new LRUHashMap.OnMapEvent<String, String>() {
            public void onErase(String v) { erased.add(v); }
            public String onCreate(String k) { return k; }
        });
        for (String k : new String[]{"a", "b", "c"}) cache.get_create(k);
        assertEquals(Arrays.asList("a"), erased);
        assertNull(cache.get("a"));
    }

    @Test
    public void aSubRecordOpensFromAllMyPhotosUnderItsParent() throws Exception {
        // The child is saved at level 1 with the parent's id as p_rowid. From all-photos it opens
        // in the sub-record editor, carrying both ids.
        String parent = save("plot", 0, ""), child = save("specimen", 1, parent);
        jpeg(new File(IOManager.getMediaPath(main, child), "IMG_20200101000000.jpg"), Color.RED);
        UserAllPhotosActivity.startActivity(main);
        Activity u = TestHost.follow(main);
        AdapterView<?> grid = grid(u);
        TestHost.waitFor(() -> cells(grid).size() == 1);
        cells(grid).get(0).performClick();
        sheetItem(u, 0);
        TestHost.waitFor(() -> shadowOf(u).peekNextStartedActivity() != null);
        Intent editor = shadowOf(u).getNextStartedActivity();
        assertEquals(BioSubWorkbookEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(child, editor.getStringExtra("workbookBeanId"));
        assertEquals(parent, editor.getStringExtra("workbookBeanPid"));
    }

    /** Saves a record of the "plot" dataset as the editors do; returns its id. */
    private String save(String wid, int level, String pid) throws Exception {
        // rowid is 8 random letters and digits, and p_rowid is the given parent id, which is empty
        // for a top-level record. The dataset is always plot, while wid and level come from the
        // caller.
        JSONObject json = new JSONObject().put("rowid", RandomUtil.getRandomNumbersAndLetters(8))
                .put("p_rowid", pid).put("ctime", System.currentTimeMillis());
        return meta.saveWorkbook("plot", wid, level, json);
    }

    private WorkbookBeans.WorkbookBean bean(String id) {
        return meta.getWorkbook("plot", id);
    }

    /** A picture as a camera or a gallery gives it. */
    private static File jpeg(File file, int color) throws Exception {
        // A 320x240 bitmap of one colour is compressed as JPEG at quality 90. Parent folders are
        // created first, so a new media folder also works.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Records a video through the placeholder cell; returns the file the camera app wrote. */
    private static File video(Activity a, AdapterView<?> grid) throws Exception {
        TestHost.waitFor(() -> cells(grid).size() == 1);
        cells(grid).get(0).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        File video = output(capture);
        // A few bytes make the file exist and be non-empty. What a decoder reports about it comes
        // from the shadow data registered below.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // What a decoder reads from it: a 320x240 clip of 2 s with a frame in its middle.
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // The frame time is in microseconds, so 1,000,000 is 1 s, the middle of the 2000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, frame);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        return video;
    }

    /** Takes a photo through the placeholder cell; returns the file the camera app wrote. */
    private static File shoot(Activity a, AdapterView<?> grid) throws Exception {
        TestHost.waitFor(() -> cells(grid).size() == 1);
        cells(grid).get(0).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        File shot = jpeg(output(camera), Color.RED);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> cells(grid).size() == 2);
        return shot;
    }

    /** Starts a recording and waits for the timer's first second. */
    private static void record(Activity a) throws Exception {
        TextView timer = a.findViewById(R.id.audio_timer);
        // Start must bring up the stop button. The timer text matching 00:00:0 and a digit from 1
        // to 9 shows that a second has passed.
        a.findViewById(R.id.audio_record_start).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.audio_record_stop).getVisibility());
        TestHost.waitFor(() -> timer.getText().toString().matches("00:00:0[1-9]"));
    }

    private static File output(Intent capture) {
        // The file the screen asked the camera to write, taken from the EXTRA_OUTPUT Uri's path.
        return new File(capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
    }

    private static AdapterView<?> grid(Activity a) {
        return ((PullToRefreshGridView) a.findViewById(R.id.wp_gridview)).getRefreshableView();
    }

    /** The tappable part of each grid cell shown, in order. */
    private static List<View> cells(AdapterView<?> grid) {
        // The id of a cell's container comes from the qrscaner module's R.
        return children(grid, cn.brarilin.qrscaner.R.id.container);
    }

    private static List<View> rows(ListView list) {
        return children(list, R.id.fb_container);
    }

    /** The children of a list or grid that hold the given view (its items, not its headers). */
    private static List<View> children(ViewGroup group, int id) {
        // Only direct children are looked at, and only those holding the id are kept, so headers
        // without it are skipped. Only the children laid out at the time are counted.
        List<View> views = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).findViewById(id) != null) views.add(group.getChildAt(i));
        }
        return views;
    }

    private static String name(View cell) {
        return ((TextView) cell.findViewById(R.id.wpc_photoview_txt)).getText().toString();
    }

    /** Taps an item of the bottom sheet that shows. */
    private static void sheetItem(Activity a, int position) {
        BottomSheetLayout sheet = a.findViewById(R.id.bottomsheet);
        // The sheet's last child holds the content it shows, and that content's first child's
        // first child is the entry list. performItemClick with a null view still calls the list's
        // item click listener for the position.
        ViewGroup holder = (ViewGroup) sheet.getChildAt(sheet.getChildCount() - 1);
        ListView items = (ListView) ((ViewGroup) holder.getChildAt(0)).getChildAt(0);
        items.performItemClick(null, position, 0);
    }

    /**
     * The positive button of the dialog shown most recently, which the delete flows use to
     * confirm.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
