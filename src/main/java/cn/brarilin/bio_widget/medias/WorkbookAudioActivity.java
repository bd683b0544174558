/*
 * Records MP3 voice notes into a workbook's media folder, lists them newest first, plays them back
 * and deletes them. Recording and playback share one Timer, the secondsElapsed counter, the timer
 * label and a pair of start/stop buttons, so each path stops the other before it begins. When a
 * recording stops, its file is renamed to carry the seconds counted, and AudioItem reads that
 * number back from the name. The listing is built in an AsyncTask, and mLoadTask allows one load
 * at a time. A refresh after recording or deleting also writes the file count to the metadata
 * database.
 */
package cn.brarilin.bio_widget.medias;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.io.FileUtils;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshBase;
import cn.brarilin.field_lib.widget.pulltorefresh.PullToRefreshListView;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import com.czt.mp3recorder.MP3Recorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for one workbook id, started for a result through the static helpers; the home button
 * finishes it with RESULT_OK.
 */
public class WorkbookAudioActivity extends BaseActivity {

    private PullToRefreshListView mPullToRefreshListView;
    private ListAdapter mSimpleAdapter;
    /**
     * Media folder for the workbook, taken from IOManager; it stays null when that lookup throws,
     * and then recording does nothing and the list loads empty.
     */
    private File currentDir = null;
    private GetDataTask mLoadTask;
    /**
     * The same list instance is given to ListAdapter, and GetDataTask replaces its contents in
     * place, so the adapter always reads this object.
     */
    private ArrayList<AudioItem> workbookAudios = new ArrayList<>();

    /**
     * Set from the start of a recording until stopRecord; the buttons and onPause use it as the
     * recording flag.
     */
    private MP3Recorder mRecorder = null;
    private MediaPlayer player = null;
    private ImageButton audio_record_beg_btn = null;
    private ImageButton audio_record_end_btn = null;

    private String workbookBeanId;
    private String datasetId;

    /**
     * File the current or last recording writes to; stopRecord renames it on disk, but this field
     * keeps the old path.
     */
    private File lastAudioFile = null;

    /**
     * True while playback runs; the stop button and the delete path check it to end playback
     * first.
     */
    private boolean isPlaying = false;

    /**
     * Does nothing when workbookBeanId is empty, since the media folder is looked up by it;
     * datasetId is passed as given and is used only for the database count.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String datasetId, String workbookBeanId) {
        if (TextUtils.isEmpty(workbookBeanId)) {
            return;
        }
        Intent intent = new Intent(activity, WorkbookAudioActivity.class);
        intent.putExtra("workbookBeanId", workbookBeanId);
        intent.putExtra("datasetId", datasetId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Fragment form of the launcher above, so the result goes to the fragment rather than to its
     * activity.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode, String datasetId, String workbookBeanId) {
        if (TextUtils.isEmpty(workbookBeanId)) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), WorkbookAudioActivity.class);
        intent.putExtra("workbookBeanId", workbookBeanId);
        intent.putExtra("datasetId", datasetId);
        fragment.startActivityForResult(intent, requestCode);
    }

    private TextView timerView;
    private Timer timer;
    /**
     * Written by the timer ticks on the UI thread and read by stopRecord for the file name, so it
     * holds the recording length and, during playback, the seconds played.
     */
    private int secondsElapsed;

    /**
     * Returns at once when no timer exists; otherwise it cancels the timer, purges its queue and
     * clears the field so startTimer can make a new one.
     */
    private void stopTimer() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        timer.purge();
        timer = null;
    }

    /**
     * Stops any running timer first, so only one ever ticks, then counts up from zero.
     */
    private void startTimer() {
        stopTimer();

        secondsElapsed = 0;
        timer = new Timer();
        // With delay 0 the first tick runs at once, so ticks land at about 0, 1000 and 2000 ms,
        // and a stop after 2.5 s leaves secondsElapsed at 3.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The tick body is moved to the UI thread because the label may only be changed
                // there, and the counter is then only touched from that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        secondsElapsed += 1;
                        timerView.setText(formatSeconds(secondsElapsed));
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * A second call while recording is ignored, and no recorder is made when the media folder is
     * missing or cannot be created.
     */
    private void startRecord() {
        if (mRecorder != null) {
            return;
        }
        lastAudioFile = getAudioFile();
        if (lastAudioFile == null) {
            return;
        }

        mRecorder = new MP3Recorder(lastAudioFile);
        try {
            mRecorder.start();
            startTimer();

            audio_record_beg_btn.setVisibility(View.GONE);
            audio_record_end_btn.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            // On a failed start the partial file is removed and lastAudioFile is cleared before
            // stopRecord, so stopRecord resets the buttons and timer without renaming anything.
            if (lastAudioFile.exists()) {
                lastAudioFile.delete();
            }
            lastAudioFile = null;
            stopRecord();
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a recorder was active; callers use that to decide whether to refresh
     * and rewrite the database count.
     */
    private boolean stopRecord() {
        if (mRecorder == null) {
            return false;
        }
        mRecorder.stop();
        mRecorder = null;

        stopTimer();

        // the recorded length in seconds is stored in the file name
        if (lastAudioFile != null) {
            // Example: 75 counted seconds turn <timestamp>.mp3 into VOI_75_<timestamp>.mp3, which
            // AudioItem splits on underscores to show 75.
            File newFile = new File(
                    lastAudioFile.getParent(),
                    "VOI_" + String.valueOf(secondsElapsed) + "_" + lastAudioFile.getName()
            );
            lastAudioFile.renameTo(newFile);
        }

        audio_record_end_btn.setVisibility(View.GONE);
        audio_record_beg_btn.setVisibility(View.VISIBLE);
        timerView.setText(formatSeconds(0));

        return true;
    }

    /**
     * Plays one listed file while the shared label counts up; the stop button is shown, so tapping
     * it ends playback.
     */
    private void startPlay(File file) {
        if (!file.exists()) {
            return;
        }

        if (isPlaying) {
            stopPlay();
        }

        // Recording and playback share the timer and the two buttons, so an active recording is
        // finished before playing, then listed and counted as the stop button does.
        if (mRecorder != null && stopRecord()) {
            refresh_delay(true);
        }

        isPlaying = true;

        try {
            player = new MediaPlayer();
            // When the file ends by itself, stopPlay resets the counter and buttons just as a stop
            // tap would.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            player.start();

            // The timer restarts from zero, so the label shows seconds played, not the file's
            // length.
            startTimer();

        } catch (Exception e) {
            e.printStackTrace();
        }

        audio_record_beg_btn.setVisibility(View.GONE);
        audio_record_end_btn.setVisibility(View.VISIBLE);
    }

    /**
     * The counter and label are reset even when no player exists; the buttons and isPlaying are
     * reset only after a player is released.
     */
    private void stopPlay() {
        stopTimer();
        secondsElapsed = 0;
        timerView.setText(formatSeconds(secondsElapsed));
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.reset();
            player.release(); //释放资源
        } catch (Exception e) {
        }
        player = null;
        isPlaying = false;

        audio_record_beg_btn.setVisibility(View.VISIBLE);
        audio_record_end_btn.setVisibility(View.GONE);
    }

    /**
     * Names the file by the current local time to the second, as <yyyyMMddHHmmss>.mp3, so names
     * differ only between recordings started in different seconds.
     */
    private File getAudioFile() {
        if (currentDir == null) {
            return null;
        }
        // mkdirs can fail without throwing, so existence is checked again, and a toast is shown if
        // the folder is still missing.
        if (!currentDir.exists()) {
            currentDir.mkdirs();
        }
        if (!currentDir.exists()) {
            Toast.makeText(this, R.string.error_create_folder, Toast.LENGTH_SHORT).show();
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                .format(new Date());
        String filename = timeStamp + ".mp3";
        return new File(currentDir.getAbsolutePath(), filename);
    }

    /**
     * Splits a count into hours, minutes and seconds of at least two digits each: 3725 gives 1
     * hour, 125 / 60 = 2 minutes and 5 seconds, shown as 01:02:05.
     */
    private String formatSeconds(int secondsElapsed) {
        StringBuilder sb = new StringBuilder();

        int hours = secondsElapsed / 3600;
        sb.append(getTwoDecimalsValue(hours));
        sb.append(":");

        int minutes = (secondsElapsed % 3600) / 60;
        sb.append(getTwoDecimalsValue(minutes));
        sb.append(":");

        int seconds = secondsElapsed % 60;
        sb.append(getTwoDecimalsValue(seconds));

        return sb.toString();
    }

    /**
     * Pads 0 to 9 with a leading zero; larger values such as 100 and negative values come back
     * unpadded.
     */
    private String getTwoDecimalsValue(int value) {
        if (value >= 0 && value <= 9) {
            return "0" + value;
        }
        return value + "";
    }

    /**
     * Reads both ids, resolves the media folder, wires the buttons and the list, then queues the
     * first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        workbookBeanId = intent.getStringExtra("workbookBeanId");


        try {
            currentDir = IOManager.getMediaPath(this, workbookBeanId);
        } catch (IOException | UserException e) {
            e.printStackTrace();
        }
        datasetId = intent.getStringExtra("datasetId");

        timerView = (TextView) findViewById(R.id.audio_timer);

        audio_record_beg_btn = (ImageButton) findViewById(R.id.audio_record_start);
        audio_record_beg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder != null) {
                    return;
                }
                startRecord();
            }
        });

        audio_record_end_btn = (ImageButton) findViewById(R.id.audio_record_stop);
        audio_record_end_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one stop button serves both modes: an active recording takes precedence, and
                // otherwise it ends playback.
                if (mRecorder != null) {
                    if (stopRecord()) {
                        // refresh
                        refresh_delay(true);
                    }
                } else {
                    if (isPlaying) {
                        stopPlay();
                    }
                }
            }
        });

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.audio_refresh_list);
        // Only pull-down is enabled, which is why onPullUpToRefresh is left empty.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // A pull refresh relists the files but leaves the stored count unchanged.
                        refresh(false);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                    }
                });

        mSimpleAdapter = new ListAdapter(this, workbookAudios);
        // Both callbacks read the AudioItem from the row's tag, which getView sets on every bind,
        // and ignore taps while a pull refresh runs.
        mSimpleAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onMoreClick(int position, View v) {
                if (mPullToRefreshListView.isRefreshing()) {
                    return;
                }
                final AudioItem mp3 = (AudioItem) v.getTag();
                if (mp3 == null) {
                    return;
                }
                // Any playback, of this file or another, is stopped before the confirm dialog
                // opens.
                if (isPlaying) {
                    stopPlay();
                }
                doDeleteAudio(mp3);
            }

            @Override
            public void onItemClick(int position, View v) {
                if (mPullToRefreshListView.isRefreshing()) {
                    return;
                }
                final AudioItem mp3 = (AudioItem) v.getTag();
                if (mp3 == null) {
                    return;
                }
                startPlay(mp3.file);
            }
        });

        mPullToRefreshListView.setAdapter(mSimpleAdapter);

        // The first load is posted rather than run inline, and it passes false, so opening the
        // screen does not write the count.
        refresh_delay(false);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_workbook_audio;
    }

    /**
     * The file is deleted only on confirm. A successful delete refreshes with updatedb true, so
     * the stored count goes down. A failed delete leaves the list and count as they were. If the
     * file is already gone, the dialog just closes.
     */
    private void doDeleteAudio(final AudioItem audioItem) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.btn_confirm)
                .setMessage(R.string.wb_msg_delete_audio)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (audioItem.file.exists()) {
                            try {
                                FileUtils.forceDelete(audioItem.file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (audioItem.file.exists()) {
                                Toast.makeText(WorkbookAudioActivity.this, R.string.wb_err_audio_deleted, Toast.LENGTH_SHORT).show();
                            } else {
                                refresh_delay(true);
                                Toast.makeText(WorkbookAudioActivity.this, R.string.wb_msg_audio_deleted, Toast.LENGTH_SHORT).show();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop recording if in recording
        if (mRecorder != null) {
            // The recorder is stopped but mRecorder stays set, so the start button keeps ignoring
            // taps and a later stop tap still calls stopRecord, which stops it again and renames
            // the file. The timer stops with it, so the name holds the seconds recorded.
            mRecorder.stop();
            stopTimer();
        }
        if (isPlaying) {
            stopPlay();
        }

        // Ends playback as well as recording when the screen loses focus.
        Log.v(getClass().getSimpleName(), "onPause", getActivityId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home sets RESULT_OK with an empty intent before finishing, so the caller receives a
        // success result.
        if (itemId == android.R.id.home) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) keeps onPostExecute from running, so a late load does not touch the views
        // or the database after the activity is gone.
        if (mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Every caller runs on the UI thread, so the Handler posts to that thread's looper, and the
     * load starts after the current event finishes.
     */
    private void refresh_delay(final boolean updatedb) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refresh_manual(updatedb);
            }
        });
    }

    /**
     * Drops the call while a load runs. mLoadTask is cleared only in onPostExecute, so a dropped
     * refresh with updatedb true does not write the count.
     */
    private void refresh(final boolean updatedb) {
        if (mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        mLoadTask = new GetDataTask(updatedb);
        mLoadTask.execute();
    }

    /**
     * Same busy check as refresh, then delegates to it.
     */
    private void refresh_manual(final boolean updatedb) {
        if (mLoadTask != null) {
            Log.v(getClass().getSimpleName(), "Loading, skip it!");
            return;
        }
        refresh(updatedb);
    }

    /**
     * Lists the folder off the UI thread; onPreExecute and onPostExecute run on the UI thread and
     * show and hide the progress dialog.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, ArrayList<AudioItem>> {

        /**
         * When true, onPostExecute stores the number of files found as the workbook's audio count.
         */
        private boolean updatedb = false;

        public GetDataTask(boolean updatedb) {
            this.updatedb = updatedb;
        }

        @Override
        protected void onPreExecute() {
            startProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<AudioItem> result) {
            String label = DateUtils.formatDateTime(
                    WorkbookAudioActivity.this,
                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
            mPullToRefreshListView.getLoadingLayoutProxy()
                    .setLastUpdatedLabel(getString(R.string.msg_last_update, result.size(), label));

            // The shared list changes only here, on the UI thread and just before
            // notifyDataSetChanged, because the adapter reads it directly.
            workbookAudios.clear();
            workbookAudios.addAll(result);

            if (updatedb) {
                try {
                    DatabaseFactory
                            .getMetadata(WorkbookAudioActivity.this)
                            .updateWorkbookAudios(datasetId, workbookBeanId, result.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mSimpleAdapter.notifyDataSetChanged();

            // Call onRefreshComplete when the list has been refreshed.
            mPullToRefreshListView.onRefreshComplete();

            // Cleared only after the list is updated, so refresh accepts the next request once
            // this one is applied.
            mLoadTask = null;

            stopProgressDialog();
        }

        @Override
        protected ArrayList<AudioItem> doInBackground(Integer... params) {

            ArrayList<AudioItem> audios = new ArrayList<AudioItem>();
            // A missing folder, or a path that is not a directory, yields an empty list;
            // onPostExecute still applies it and, with updatedb, writes a count of 0.
            if (currentDir == null || !currentDir.exists() || !currentDir.isDirectory()) {
                return audios;
            }

            Log.v(GetDataTask.class.getSimpleName(),
                    String.format(Locale.getDefault(), "Loading files: %s", currentDir.toString())
            );

            File[] files = currentDir.listFiles();
            // listFiles returns null when the directory cannot be read, which is treated like an
            // empty folder.
            if (files == null) {
                return audios;
            }

            // Matching is case-insensitive, so a name ending in .MP3 also counts.
            String[] extensions = {".mp3"};

            for (File file : files) {
                if (file.getName().startsWith(".")) {
                    continue; // Don't show hidden files
                }
                if (!file.isFile()) {
                    continue;
                }
                String filename = file.getName();
                boolean found = false;
                for (String extension : extensions) {
                    if (filename.toLowerCase().endsWith(extension.toLowerCase())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    continue;
                }

                audios.add(new AudioItem(file));
            }

            // Sorted by modification time, newest first, so the latest recording is listed at the
            // top.
            Collections.sort(audios, new Comparator<AudioItem>() {
                @Override
                public int compare(AudioItem lhs, AudioItem rhs) {
                    return Long.compare(rhs.file.lastModified(), lhs.file.lastModified());
                }
            });

            Log.v(GetDataTask.class.getSimpleName(),
                    String.format(Locale.getDefault(), "%d files loaded", audios.size())
            );

            return audios;
        }

    }


    /**
     * Reads the activity's list without changing it and passes row taps on to the listener.
     */
    public class ListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<AudioItem> audioDatas;
        OnItemClickListener onItemClickListener;

        public ListAdapter(Context context, ArrayList<AudioItem> audioDatas) {
            this.context = context;
            this.audioDatas = audioDatas;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public int getCount() {
            return audioDatas.size();
        }

        @Override
        public AudioItem getItem(int position) {
            return audioDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever the list is reloaded.
            return position;
        }

        /**
         * Rows are recycled, so the tag and both click listeners are set again on every bind. The
         * listeners pass the row view, so callbacks read whichever item that row holds at tap
         * time.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.listitem_audios, null);
            }

            final AudioItem data = getItem(position);
            convertView.setTag(data);
            TextView title = (TextView) convertView.findViewById(R.id.fb_filename);
            TextView detail = (TextView) convertView.findViewById(R.id.fb_detail);
            ImageView more = (ImageView) convertView.findViewById(R.id.fb_img_delete);

            // Duration shows 0 for files whose names lack the VOI_<seconds>_ prefix.
            title.setText(getString(R.string.msg_mp3_seconds_fmt, data.filename, data.duration));
            detail.setText(String.format("%s, %s", data.mtime, Utils.formatBytes(data.filesize)));

            final View view = convertView;
            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(onItemClickListener != null){
                        onItemClickListener.onMoreClick(position,view);
                    }
                }
            });

            LinearLayout container = (LinearLayout) convertView.findViewById(R.id.fb_container);
            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(onItemClickListener != null){
                        onItemClickListener.onItemClick(position,view);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Snapshot of one file taken at load time; size, date and name do not follow later changes on
     * disk.
     */
    public class AudioItem {

        public File file;
        public long filesize;
        public Date modified;
        public String filename;
        public int duration = 0;
        public String mtime;

        public AudioItem(File file) {
            this.file = file;
            filesize = file.length();
            modified = new Date(file.lastModified());
            filename = file.getName();
            // file names look like VOI_<seconds>_<timestamp>.mp3
            String[] parts = filename.split("_");
            // Example: VOI_75_<timestamp>.mp3 splits into three parts and gives 75. An unrenamed
            // <timestamp>.mp3 gives one part and keeps 0, and so does a name with extra
            // underscores.
            if (parts.length == 3) {
                duration = Integer.parseInt(parts[1]);
            }
            mtime = Utils.formatDatetime(modified);
        }
    }

    /**
     * Row callbacks: onMoreClick comes from the delete icon and onItemClick from the row body, and
     * both receive the bound position and the row view.
     */
    public interface OnItemClickListener {
        void onMoreClick(final int position, View v);
        void onItemClick(final int position, View v);
    }
}
