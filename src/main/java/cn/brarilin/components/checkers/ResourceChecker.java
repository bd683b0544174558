/*
 * Compares the resource list in a JSON string against files already on the device and downloads
 * any that are missing or whose stored hash differs. check parses the list and fills
 * mResourceDataList; if the list is non-empty, a worker thread runs mDownloadRunnable. That
 * runnable fetches each file in turn and reports progress through mHandler on the main looper. The
 * handler updates the loading views and, after the last file, calls the callback. A .txt hash
 * marker beside each resource records which download finished.
 */
package cn.brarilin.components.checkers;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.IOManager;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.io.IOUtils;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceChecker {
    private Activity activity;
    private TextView msg_init;
    private View msg_loadings;
    private CheckCallback callback;
    private String data;
    private List<ResourceData> mResourceDataList;

    public ResourceChecker(Activity activity, CheckCallback callback, String data, View loadings, TextView init) {
        this.activity = activity;
        this.data = data;
        this.callback = callback;
        mResourceDataList = new ArrayList<>();
        this.msg_loadings = loadings;
        this.msg_init = init;
    }

    /**
     * Deletes the file if present; the result of delete is not checked.
     */
    private void eraseFile(File theFIle) {
        Log.d(this.getClass().getSimpleName(), "Erase ", theFIle);
        if (theFIle.exists()) {
            theFIle.delete();
        }
    }

    /**
     * Accepts a name only when it has no directory parts: ".abc" passes, "." and ".." fail, and
     * ".a/b" fails because getName gives "b".
     */
    private static boolean isSingleFileName(String name) {
        return !".".equals(name) && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    /**
     * last_res_name is set by the download thread for the handler's text; last_res_length is set
     * by the handler itself from DOWN_START and holds the size in KB.
     */
    private String last_res_name = "";
    private long last_res_length = 0;
    /**
     * Message codes: DOWN_START carries the size in KB, DOWN_UPDATE the KB received so far, and
     * DOWN_OVER marks the end of the whole list.
     */
    private static final int DOWN_START = 0;
    private static final int DOWN_UPDATE = 1;
    private static final int DOWN_OVER = 2;

    //handle msg for updating download info
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the views can be changed here.
        public void handleMessage(Message msg) {
            String res_name = last_res_name;
            switch (msg.what) {
                case DOWN_START:
                    msg_init.setText(activity
                            .getString(R.string.msg_downloading_res, res_name));
                    last_res_length = msg.arg1;
                    msg_loadings.setVisibility(View.VISIBLE);
                    break;
                case DOWN_UPDATE:
                    if (last_res_length > 0) {
                        // Example: 512 KB received of 2048 KB gives 51200 / 2048 = 25.0, which is
                        // passed to Utils.toFixed with 2 places.
                        int percent = msg.arg1 * 100;
                        double progress = (double) percent / (double) last_res_length;
                        res_name += " [" + Utils.toFixed(progress, 2) + " %]";
                    } else {
                        //un known the length of resource
                        res_name += " [" + msg.arg1 + " %]";
                    }
                    msg_init.setText(activity
                            .getString(R.string.msg_downloading_res, res_name));
                    break;
                // Sent once after the loop over all files, even when some downloads failed, so the
                // callback here always receives true.
                case DOWN_OVER:
                    //view download over
                    msg_loadings.setVisibility(View.GONE);
                    //to call next step
                    if (callback != null) callback.onCheckDone(true);
                    break;
            }
        }
    };
    /**
     * Downloads the queued files one after another on the worker thread; a failure is caught per
     * file and the loop moves on to the next.
     */
    private Runnable mDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            for (ResourceData rd : mResourceDataList) {
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    // The resource URL is the configured base with the resid appended directly.
                    String res_url = GlobalConf.getResourceUrl() + rd.resid;
                    last_res_name = rd.name;
                    String file_out_name = rd.file.toString();
                    //erase files
                    eraseFile(new File(file_out_name));
                    // Besides the file, the SQLite-style -shm, -wal and -journal companions and
                    // the .txt hash marker are removed, so nothing from an older copy survives and
                    // no marker vouches for a half-written file.
                    eraseFile(new File(file_out_name + "-shm"));
                    eraseFile(new File(file_out_name + "-wal"));
                    eraseFile(new File(file_out_name + "-journal"));
                    eraseFile(new File(file_out_name + ".txt"));
                    Log.v(this.getClass().getSimpleName(), "Download ResFile:", res_url);
                    URL url = new URL(res_url);
                    conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    // getContentLength gives -1 when the server sends no length; on API 24 and
                    // later the long variant avoids the int limit for large files.
                    long length = conn.getContentLength();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        length = conn.getContentLengthLong();
                    //length is sent in KB
                    Message msg = mHandler.obtainMessage(DOWN_START, (int) (length / 1024), 0);
                    mHandler.sendMessage(msg);
                    is = conn.getInputStream();
                    fos = new FileOutputStream(rd.file);
                    byte[] buf = new byte[4096];
                    long total = 0;
                    int ch = -1;
                    while (true) {
                        ch = is.read(buf);
                        total += ch;
                        // Progress messages go out only when a length was reported, one per read.
                        if (length > 0) {
                            msg = mHandler.obtainMessage(DOWN_UPDATE, (int) (total / 1024), 0);
                            mHandler.sendMessage(msg);
                        }
                        // read returns -1 at end of stream, which ends the loop without writing.
                        if (ch > 0) {
                            fos.write(buf, 0, ch);
                        } else {
                            break;
                        }
                    }
                    fos.close();
                    is.close();
                    // The marker holding the expected hash is written only after the full copy;
                    // check later compares against it to skip this file.
                    File mVerifyHashFile = new File(rd.file.toString() + ".txt");
                    FileWriter mVerifyHashFileWriter = new FileWriter(mVerifyHashFile);
                    //write check code to file
                    IOUtils.write(rd.hash, mVerifyHashFileWriter);
                    mVerifyHashFileWriter.close();
                } catch (Exception e) {
                    // On any failure the streams close quietly, the connection is dropped, a toast
                    // names the resource, and the partial file is deleted; its marker was already
                    // erased, so the next check queues the file again.
                    IOUtils.closeQuietly(fos);
                    IOUtils.closeQuietly(is);
                    if (conn != null) conn.disconnect();
                    final String errorMessage = activity.getString(R.string.msg_download_err_res, rd.name);
                    // Toasts must be shown from the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                    //erase file
                    if (rd.file.exists()) rd.file.delete();
                    e.printStackTrace();
                }
            }
            //to refresh the ui of downloading resouce file(s)
            mHandler.sendEmptyMessage(DOWN_OVER);
        }
    };

    /**
     * One queued download: display name, expected hash, server id and the local target file.
     */
    private class ResourceData {
        String name;
        String hash;
        String resid;
        File file;
    }

    /**
     * When nothing needs downloading, the callback fires before check returns. When downloads
     * start, check returns at once and the callback comes later from the handler.
     */
    public void check() {
        Log.v(this.getClass().getSimpleName(), data);
        try {
            JSONObject jo_info = new JSONObject(data);
            mResourceDataList.clear();
            JSONArray resources = JsonFactory.getJson(jo_info, "resources", (JSONArray) null);
            if (resources == null) {
                if (callback != null) callback.onCheckDone(true);//no resource to check
                return;
            }
            for (int i = 0; i < resources.length(); ++i) {
                JSONObject jo = resources.getJSONObject(i);
                String res_name = JsonFactory.getJson(jo, "name", "");
                String res_id = JsonFactory.getJson(jo, "resid", "");
                String res_hash = JsonFactory.getJson(jo, "hash", "");
                // Local names are the resid behind a dot, so "map1" becomes ".map1"; an empty
                // resid gives ".", which the next check rejects.
                String res_fname = "." + res_id;
                if (!isSingleFileName(res_fname)) {
                    Log.v(this.getClass().getSimpleName(), "Invalid resource id, skip download", res_name);
                    continue;
                }
                File res_file = IOManager.getExtraFile(activity, res_fname);
                // An existing file is reused only when its .txt marker matches the hash, ignoring
                // case; a null or different marker queues it for download, the same as a missing
                // file.
                if (res_file.exists()) {
                    String check_fname = res_file.toString() + ".txt";
                    String check_code = IOUtils.toString(new File(check_fname));
                    if (check_code != null && check_code.equalsIgnoreCase(res_hash)) {
                        //file exists and its stored hash matches
                        Log.v(this.getClass().getSimpleName(), "Resfile exist, skip download", res_name);
                    } else {
                        Log.v(this.getClass().getSimpleName(), "Resfile not exist, to be download", res_name);
                        ResourceData rd = new ResourceData();
                        rd.name = res_name;
                        rd.hash = res_hash;
                        rd.file = res_file;
                        rd.resid = res_id;
                        mResourceDataList.add(rd);
                    }
                } else {
                    Log.v(this.getClass().getSimpleName(), "Resfile not exist, to be download", res_name);
                    ResourceData rd = new ResourceData();
                    rd.name = res_name;
                    rd.hash = res_hash;
                    rd.file = res_file;
                    rd.resid = res_id;
                    mResourceDataList.add(rd);
                }
            }
            if (mResourceDataList.size() > 0) {
                //run a thread to download resource files
                new Thread(mDownloadRunnable).start();
                return;//in downloading
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) callback.onCheckDone(false);//failed to parsing
            return;
        }
        if (callback != null) callback.onCheckDone(true);//no downloading
    }

    /**
     * Receives true when nothing needed downloading or the download pass has ended, and false when
     * data could not be parsed.
     */
    public static interface CheckCallback {
        public void onCheckDone(boolean downloading);
    }
}
