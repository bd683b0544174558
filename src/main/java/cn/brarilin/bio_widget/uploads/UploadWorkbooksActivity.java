/*
 * Shows how many datasets, workbook records and trace routes are stored and how many are still
 * pending, and uploads the pending ones on a background thread. A single button toggles between
 * starting the worker and stopping it; stopping sets a shared flag and waits for the thread to
 * end. The worker uploads pending traces first, then the pending records of each dataset that has
 * a workbook table, together with their media files. It reports text, progress and completion
 * through UploadHandler, so views are only touched on the UI thread. When completion arrives, the
 * counts are reloaded and the button is reset.
 */
package cn.brarilin.bio_widget.uploads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.database.IOManager;
import cn.brarilin.database.MetaDatabase;
import cn.brarilin.database.TraceDatabase;
import cn.brarilin.database.dao.DatasetBean;
import cn.brarilin.database.dao.DatasetBeans;
import cn.brarilin.database.dao.WorkbookBeans;
import cn.brarilin.exceptions.NetException;
import cn.brarilin.exceptions.UserException;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.io.IOUtils;
import cn.brarilin.field_lib.common.utils.BitmapUtil;
import cn.brarilin.field_lib.common.utils.SdCardUtil;
import cn.brarilin.fielddata.R;
import cn.brarilin.survey.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadWorkbooksActivity extends BaseActivity {
    public UploadWorkbooksActivity() {
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_upload_workbooks;
    }

    /**
     * Both launchers use the same request code, so the caller's onActivityResult sees one code
     * whichever way the screen was opened.
     */
    public static void startActivityForResult(Activity cxt) {
        Intent i = new Intent(cxt, UploadWorkbooksActivity.class);
        cxt.startActivityForResult(i, StaticConst.RequestCodeUploadView);
    }
    public static void startActivityForResult(Fragment cxt) {
        Intent i = new Intent(cxt.getContext(), UploadWorkbooksActivity.class);
        cxt.startActivityForResult(i, StaticConst.RequestCodeUploadView);
    }

    /**
     * Running totals of records sent as additions and as removals; each dataset's totals are
     * folded into the run total with add, so the final summary can report both.
     */
    private static class Statistic {
        public int added=0;
        public int deleted=0;

        public void add(Statistic r) {
            added += r.added;
            deleted+= r.deleted;
        }
    }

    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_BTN_SYNC_ALL=MENU_BTN_BASE + 2;

    /**
     * Account credentials read from settings in onCreate and sent with every HTTP request of the
     * upload.
     */
    String userid;
    String password_e;
    private DatasetBeans datasetBeans;
    private TextView btn_sync_up_start;
    public TextView txt_sync_message;
    public TextView txt_sync_progress;
    /**
     * Mirrors the button state: flipped on each click, and reset in doUploadDone when the worker
     * reports it has finished.
     */
    private boolean is_uploading=false;
    private Handler mHandler;
    private int nDatasetBeans=0;
    private int nWorkbooksToUpload =0;
    private int nWorkbooksTotal =0;
    private int nRoutesTotal =0;
    private int nRoutesToUpload=0;
    /**
     * Set on the UI thread to ask the worker to stop; the worker polls it between datasets,
     * records and files, so a request already in flight still completes.
     */
    private boolean bStopped=false;
    /**
     * Current worker thread, kept so a stop request can join it; cleared after the join.
     */
    private Thread uploadThread=null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userid = getSetting("userid", "");
        password_e = getSetting("password_e", "");

        // Constructed here on the UI thread, so the handler's callbacks run on the UI thread and
        // may touch views even though the worker sends the messages.
        mHandler = new UploadHandler(this);

        txt_sync_message = (TextView) findViewById(R.id.txt_sync_message);
        txt_sync_progress = (TextView) findViewById(R.id.txt_sync_progress);

        // A failure to read the counts is only logged; the screen still opens with the button
        // wired up.
        try {
            doReloadDatasets();
        } catch (Exception e) {
            e.printStackTrace();
        }

        btn_sync_up_start = (TextView) findViewById(R.id.btn_sync_up_start);
        btn_sync_up_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first and the new value acted on: true starts the worker,
                // while false stops it and blocks until it has ended, all before the button text
                // is updated.
                is_uploading = ! is_uploading;

                doUploadAction(is_uploading);

                updateBtn(is_uploading);
            }
        });
    }

    private void updateBtn(boolean is_uploading)
    {
        if (is_uploading) {
            btn_sync_up_start.setText(R.string.bio_sync_up_stop_action);
            btn_sync_up_start.setBackgroundResource(R.drawable.button1);
        } else {
            btn_sync_up_start.setText(R.string.bio_sync_up_start_action);
            btn_sync_up_start.setBackgroundResource(R.drawable.button2);
        }
    }

    /**
     * Runs on the UI thread when the worker posts atFinished; reloading makes the pending counts
     * reflect the records and traces marked uploaded during the run.
     */
    public void doUploadDone() {
        is_uploading = false;
        updateBtn(false);
        txt_sync_progress.setVisibility(View.INVISIBLE);
        try {
            doReloadDatasets();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bStopped is cleared before the new thread starts, so a stop from an earlier run does not end
     * this one at its first check.
     */
    public void doUploadStart() {
        txt_sync_progress.setVisibility(View.VISIBLE);

        bStopped = false;

        sendMessage(false, getString(R.string.msg_upload_prepare));

        uploadThread = new Thread(new UploadRunnable());
        uploadThread.start();
    }

    /**
     * Rebuilds datasetBeans, which the worker later iterates, and all five counts from the
     * databases. Datasets whose workbook table is missing are skipped and not counted. Only rows
     * with level 0 are counted, and the pending ones are those with uploaded = 0. For example, two
     * datasets with 10 and 5 level-0 rows, 3 and 0 of them not uploaded, show 2 datasets, 15
     * records and 3 to do.
     */
    private synchronized  void doReloadDatasets() throws IOException, UserException {
        // datasets
        MetaDatabase metadb = DatabaseFactory.getMetadata(this);
        TraceDatabase tracedb = DatabaseFactory.getTraceData(this);

        datasetBeans = metadb.getDatasets(true);

        nDatasetBeans = 0;
        nWorkbooksToUpload = 0;
        nWorkbooksTotal = 0;

        nRoutesTotal = tracedb.getTracesCount();
        nRoutesToUpload = tracedb.getTracesCountToUpload();

        for (DatasetBean bean : datasetBeans) {
            if (! metadb.checkWorkbookTable(bean.key)) {
                continue;
            }

            nDatasetBeans++;

            String tblName =MetaDatabase.getWorkbookTableName(bean.key);

            nWorkbooksToUpload += metadb.getCount(tblName, "uploaded = 0 and level = 0", null);
            nWorkbooksTotal += metadb.getCount(tblName, "1 = 1 and level = 0", null);
        }

        TextView tv = (TextView) findViewById(R.id.txt_datasets_total);
        tv.setText(String.valueOf(nDatasetBeans));

        tv = (TextView) findViewById(R.id.txt_records_total);
        tv.setText(String.valueOf(nWorkbooksTotal));

        tv = (TextView) findViewById(R.id.txt_records_todo);
        tv.setText(String.valueOf(nWorkbooksToUpload));

        tv = (TextView) findViewById(R.id.txt_routes_total);
        tv.setText(String.valueOf(nRoutesTotal));

        tv = (TextView) findViewById(R.id.txt_routes_todo);
        tv.setText(String.valueOf(nRoutesToUpload));

    }

    /**
     * Validates a server reply and returns its parsed JSON. An empty reply raises NetException.
     * Codes -1, -2 and -3 each toast their own account error and raise UserException; any other
     * code, including 0, returns the object. Malformed text raises JSONException from the parser.
     */
    private JSONObject checkPostResult(String res) throws NetException, JSONException, UserException {
        if (TextUtils.isEmpty(res)) {
            throw new NetException();
        }

        JSONObject json = new JSONObject(res);

        int code = JsonFactory.getJson(json, "code", -1);

        if (code == -1) {
            sendMessage(true, getString(R.string.error_user_notexist));
            throw new UserException();

        } else if (code == -2) {
            sendMessage(true, getString(R.string.error_error_password));
            throw new UserException();

        } else if (code == -3) {
            sendMessage(true, getString(R.string.error_user_notactivated));
            throw new UserException();

        }

        return json;
    }

    /**
     * Builds an atMessage message with arg2 set to 1 for a toast or 0 for the message label; it
     * can be called from the worker because the handler delivers it on the UI thread.
     */
    private void sendMessage(boolean toast, String msg) {
        Message msgm = new Message();
        msgm.arg1 = UploadHandler.atMessage;
        msgm.arg2 = toast ? 1:0;
        msgm.obj = msg;
        mHandler.sendMessage(msgm);
    }

    /**
     * Posts an atProgress message whose text replaces the progress label.
     */
    private void sendProgress(String msg) {
        Message msgm = new Message();
        msgm.arg1 = UploadHandler.atProgress;
        msgm.obj = msg;
        mHandler.sendMessage(msgm);
    }

    /**
     * Body of the upload thread. A declared exception from any upload step ends the whole run at
     * the point of failure and shows a toast for that kind of error. Execution then falls through
     * to the summary and the finished message.
     */
    private class UploadRunnable implements Runnable {
        @Override
        public void run() {
            Statistic result = new Statistic();

            TraceDatabase tracedb;
            MetaDatabase metadb;

            try {
                tracedb = DatabaseFactory.getTraceData(UploadWorkbooksActivity.this);
                metadb = DatabaseFactory.getMetadata(UploadWorkbooksActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            boolean bSuccess=false;

            TraceDatabase.PathRecords pathRecords = tracedb.getTraceRecordsToUpload();

            try {
                sendMessage(true, getString(R.string.msg_uploading_traces));

                // Each pending trace is exported and posted as the data field, and a null export
                // is skipped. The trace is set to state 1 only after the server accepts it, so a
                // failed trace stays pending for the next run.
                for (TraceDatabase.PathRecord tr : pathRecords.items) {
                    String sj = tracedb.ExportAsFeature(tr.key);
                    if (sj == null) {
                        continue;
                    }

                    Log.d(getClass().getSimpleName(), "Upload traces " + sj);

                    Map<String, String> postData = new HashMap<>();
                    postData.put("data", sj);

                    String resp = HttpUtils.post(userid, password_e, GlobalConf.getSyncUpTracePathUrl(), postData);
                    checkPostResult(resp);

                    tracedb.setTraceState(tr.key, 1);
                }

                // Iterates the list loaded by the last doReloadDatasets on the UI thread; datasets
                // lacking a workbook table are skipped, as in the counts.
                for (DatasetBean bean : datasetBeans) {
                    if (bStopped) {
                        return;
                    }

                    if (!metadb.checkWorkbookTable(bean.key)) {
                        continue;
                    }

                    sendProgress(getString(R.string.msg_uploading_records, bean.title));

                    Log.d(getClass().getSimpleName(), "Upload workbooks " + bean.title);

                    // bSuccess turns true as soon as any dataset's upload returns, and the cached
                    // workbooks of that dataset's table are then removed.
                    result.add(uploadDatasetBean(bean));

                    bSuccess = true;

                    DataCaches.removeWorkbooks(MetaDatabase.getWorkbookTableName(bean.key));
                }

            } catch (UserException e) {
                e.printStackTrace();
                sendMessage(true, getString(R.string.error_login_required));

            } catch (IOException e) {
                e.printStackTrace();
                sendMessage(true, getString(R.string.error_io_failed));

            } catch (JSONException e) {
                e.printStackTrace();
                sendMessage(true, getString(R.string.error_parse_failed));

            } catch (NetException e) {
                e.printStackTrace();
                sendMessage(true, getString(R.string.error_network_failed));

            }

            Log.d(getClass().getSimpleName(), "Upload task finished");

            // Only bSuccess picks the summary: once a dataset has finished, the success text with
            // the added and removed totals is shown even if a later step failed.
            if (bSuccess) {
                sendMessage(false, getString(R.string.msg_upload_success, result.added, result.deleted));
            } else {
                sendMessage(false, getString(R.string.msg_upload_error));
            }

            // Posted after the summary; the handler answers it with doUploadDone.
            Message msg = new Message();
            msg.arg1 = UploadHandler.atFinished;
            mHandler.sendMessage(msg);
        }

        /**
         * Uploads one dataset's pending records batch by batch, until the query returns an empty
         * batch or a stop is requested. tot is -1 for the first query, then holds the total
         * reported by the first batch, which is also passed to later queries. Each record is
         * posted, then its media files, and only then marked uploaded, so the next query no longer
         * returns it. A stop after the post but before the marking leaves the record pending.
         */
        private Statistic uploadDatasetBean(DatasetBean db) throws UserException, IOException, JSONException, NetException {
            Statistic result = new Statistic();

            MetaDatabase metadb;
            try {
                metadb = DatabaseFactory.getMetadata(UploadWorkbooksActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }

            // cnt counts records across batches for the progress text; with tot 3 it shows 1 of 3,
            // 2 of 3 and 3 of 3 beside the dataset title.
            int cnt = 0;
            int tot = -1;

            while (true) {

                if (bStopped) {
                    break;
                }

                WorkbookBeans beans = metadb.getWorkbooksToUpload(db.key, tot);
                if (beans.items.isEmpty()) {
                    break;
                }

                if (tot < 0) {
                    tot = beans.total;
                }

                for (WorkbookBeans.WorkbookBean bean : beans.items) {
                    if (bStopped) {
                        break;
                    }
                    cnt++;

                    sendProgress(getString(R.string.msg_uploading_title0, db.title, cnt, tot));

                    String sj;

                    // Records flagged deleted are sent as a remove action carrying only id and
                    // did; the others send their full JSON.
                    if (bean.deleted > 0) {
                        JSONObject dummy = new JSONObject();
                        dummy.put("action", "remove");
                        dummy.put("id", bean.id);
                        dummy.put("did", bean.did);
                        sj = dummy.toString();
                    } else {
                        sj = bean.toJson().toString();
                    }

                    Map<String, String> postData = new HashMap<>();
                    postData.put("data", sj);

                    String resp = HttpUtils.post(userid, password_e, GlobalConf.getSyncUpWorkbooksUrl(), postData);
                    checkPostResult(resp);

                    // Counted only after checkPostResult has accepted the reply.
                    if (bean.deleted > 0) {
                        result.deleted++;
                    } else {
                        result.added++;
                    }

                    // Upload files
                    File []files = IOManager.getMediaFiles(UploadWorkbooksActivity.this, bean.id);
                    doUploadFiles(files, db.key, bean.id);

                    if (bStopped) {
                        break;
                    }

                    metadb.setWorkbookUploaded(bean, db.key);
                }
            }

            return result;
        }

        /**
         * Asks the server which of a record's media files it needs, then uploads those. The
         * request lists every local file name. The reply's files array is filtered to names that
         * were in that list and still exist beside the first file, since all names are resolved
         * against that file's parent directory. Each upload sends did, id and the byte size along
         * with the file.
         */
        private void doUploadFiles(File []files, String did, String id) throws JSONException, NetException, UserException {
            // A null or empty array means there is nothing to check or upload.
            if (files == null) {
                return;
            }

            if (files.length == 0) {
                return;
            }

            JSONObject ds = new JSONObject();

            ds.put("did", did);
            ds.put("id", id);

            JSONArray names = new JSONArray();
            Set<String> localNames = new HashSet<>();

            File dir = null;

            for (File f : files) {
                if (dir == null) {
                    dir = f.getParentFile();
                }
                names.put(f.getName());
                localNames.add(f.getName());
            }

            if (dir == null) {
                return;
            }

            ds.put("files", names);

            String ss = ds.toString();
            Map<String, String> postData = new HashMap<>();
            postData.put("data", ss);

            Log.v(getClass().getSimpleName(), "check: ", ss);

            String resp = HttpUtils.post(userid, password_e, GlobalConf.getSyncChkWorkbookFilesUrl(), postData);
            JSONObject json = checkPostResult(resp);

            JSONArray paths = json.getJSONArray("files");

            // Compressed copies go to the app cache directory, or to the SD card path if none is
            // returned; the directory is created when missing.
            File cacheDir = getCacheDir();
            if (cacheDir == null) {
                cacheDir = new File(SdCardUtil.getNormalSDCardPath());
            }

            if (! cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // bStopped is checked before each file, so a stop skips the remaining uploads of this
            // record.
            for (int p=0; p < paths.length() && ! bStopped; p++) {
                String name = paths.getString(p);

                if (! localNames.contains(name)) {
                    continue;
                }

                File f = new File(dir, name);

                if (! f.exists()) {
                    continue;
                }

                Log.v(getClass().getSimpleName(), "upload: ", f.toString());

                long nFileSize = f.length();

                File zf = null;
                String lname = name.toLowerCase();
                // Only JPEGs over 1048576 bytes are decoded. For 4000 by 3000 pixels, rate is
                // 1920/4000 = 0.48, giving 1920 by 1440 saved at quality 80 into the cache
                // directory under the same name. That copy and its size are then uploaded instead
                // of the original.
                if (lname.endsWith(".jpg") || lname.endsWith(".jpeg")) {
                    if (f.length() > 1024 * 1024) {
                        // Large JPEGs are scaled so the longer side is at most 1920 px before uploading
                        Log.v(getClass().getSimpleName(), "Compress file: ",  f.toString());
                        sendMessage(false, getString(R.string.msg_compress_files, f.getName()));

                        zf = new File(cacheDir, name);
                        FileInputStream fr = null;
                        FileOutputStream fo = null;
                        try {
                            fr = new FileInputStream(f);
                            Bitmap bm = BitmapFactory.decodeStream(fr);

                            float w0 = bm.getWidth();
                            float h0 = bm.getHeight();
                            float wh = Math.max(w0, h0);
                            float P = 1920;

                            // Images whose longer side is already 1920 or less are sent unchanged
                            // with their original size.
                            if (wh > P) {
                                float rate = P / wh;
                                Bitmap scaled = BitmapUtil.scaleImage(bm, rate, rate);
                                fo = new FileOutputStream(zf);
                                scaled.compress(Bitmap.CompressFormat.JPEG, 80, fo);

                                nFileSize = zf.length();
                                f = zf;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            continue;
                        } finally {
                            if (fr != null) {
                                IOUtils.closeQuietly(fr);
                            }
                            if (fo != null) {
                                IOUtils.closeQuietly(fo);
                            }
                        }
                    }
                }

                Map<String, String> pd = new HashMap<>();
                pd.put("did", did);
                pd.put("id", id);
                pd.put("size", String.valueOf(nFileSize));
                Map<String, File> fs = new HashMap<>();
                fs.put("file", f);

                sendMessage(false, getString(R.string.msg_uploading_files, f.getName(), Utils.formatBytes(nFileSize)));

                String resp1 = HttpUtils.uploadFile(userid, password_e, GlobalConf.getSyncUpWorkbookFileUrl(), pd, fs);
                checkPostResult(resp1);

                // The compressed copy is deleted after the server accepts the upload.
                if (zf != null) {
                    zf.delete();
                }
            }
        }
    }

    /**
     * Stopping sets bStopped and joins the worker on the calling thread. This returns only after
     * the current HTTP call finishes and the worker reaches a check that lets it end; the canceled
     * message is posted after that. Starting delegates to doUploadStart.
     */
    private void doUploadAction(boolean start) {
        if (! start) {
            bStopped = true;

            sendMessage(false, getString(R.string.msg_upload_canceling));

            if (uploadThread != null) {
                try {
                    uploadThread.join();
                    Log.d(getClass().getSimpleName(), "Upload task terminated");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                uploadThread = null;
            }

            sendMessage(false, getString(R.string.msg_upload_canceled));

        } else {
            doUploadStart();
        }
    }
}
