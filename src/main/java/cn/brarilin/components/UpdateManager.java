/*
 * Downloads an APK from a URL on a background thread into the activity's cache directory, then
 * hands it to the system package installer. The worker thread reports through a Handler on the
 * main looper: DOWN_START carries the size in KiB and builds the dialog, DOWN_UPDATE carries the
 * KiB received so far, and DOWN_OVER dismisses the dialog and tries to install. Dismissing the
 * dialog sets interceptFlag, which the copy loop checks after each chunk. Each downloadApk call
 * starts a new thread writing the same file.
 */
package cn.brarilin.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.io.IOUtils;
import cn.brarilin.fielddata.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * UpdateManager for update Apk from remote server with give url
 */

public class UpdateManager {
    // 下载开始
    private static final int DOWN_START = 0;
    // 下载中
    private static final int DOWN_UPDATE = 1;
    // 下载结束
    private static final int DOWN_OVER = 2;
    private Activity activity;//上下文环境
    private ProgressDialog progressDialog;//进度条对话框
    private File apkFile;
    private String apkUrl = "";
    private File myPath;
    private Context appContext;
    /**
     * Set on the UI thread by the dialog's dismiss listener and read by the download thread to end
     * copying.
     */
    private boolean interceptFlag = false;
    private Thread downLoadThread;

    /**
     * Bound to the main looper so that dialog work runs on the UI thread even though messages come
     * from the download thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_START:
                    // arg1 is zero when the length is unknown: -1 bytes divided by 1024 truncates
                    // to 0, which selects the spinner.
                    showDownloadDialog(msg.arg1);
                    break;
                case DOWN_UPDATE:
                    if (progressDialog!=null)
                        progressDialog.setProgress(msg.arg1);
                    break;
                case DOWN_OVER:
                    if (progressDialog!=null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // On the failure path the file has already been deleted, so installApk only
                    // logs and returns.
                    installApk();
                    break;
                default:
                    break;
            }
        };
    };

    public UpdateManager(Activity activity,String apkUrl) {
        this.activity = activity;
        this.apkUrl = apkUrl;
        myPath = activity.getCacheDir();
        // The file name is fixed, so each download overwrites the previous one.
        apkFile = new File(myPath, "fielddata_release.apk");
        appContext = this.activity.getApplicationContext();
        if (!myPath.exists())
            myPath.mkdirs();
    }

    private void showDownloadDialog(int maxSize) {
        if(progressDialog!=null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        // maxSize is in KiB; a 5242880-byte file gives 5120, matching the KiB counts sent in
        // DOWN_UPDATE.
        if (maxSize>0) {
            progressDialog.setMax(maxSize);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//设置风格为长进度条
        }else
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(activity.getString(R.string.msg_downloading));
        // Every dismissal, including those in handleMessage and at the top of this method, sets
        // interceptFlag; setCancelable(false) keeps the back key from dismissing it.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                interceptFlag = true;
            }
        });
        progressDialog.show();
    }

    public void downloadApk(){
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                Log.v(getClass().getSimpleName(), "Download Apk:", apkUrl);
                URL url = new URL(apkUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength returns -1 when the server sends no length; from API 24 the
                // long variant also handles sizes above 2 GiB.
                long length = conn.getContentLength();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    length = conn.getContentLengthLong();
                // Integer KiB: a 1500-byte file reports 1.
                Message msg = mHandler.obtainMessage(DOWN_START, (int)(length/1024), 0);
                mHandler.sendMessage(msg);
                is = conn.getInputStream();
                fos = new FileOutputStream(apkFile);
                long count = 0;
                byte buf[] = new byte[1024];
                do{
                    // read returns -1 at end of stream; the check below then sends DOWN_OVER and
                    // leaves before writing.
                    int numRead = is.read(buf);
                    count += numRead;
                    // Progress is posted only when the total is known, since the spinner has no
                    // maximum.
                    if (length > 0) {
                        msg = mHandler.obtainMessage(DOWN_UPDATE, (int)(count/1024), 0);
                        mHandler.sendMessage(msg);
                    }
                    if(numRead <= 0){
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numRead);
                }while(!interceptFlag);
                fos.close();
                is.close();
            } catch (Exception e) {
                IOUtils.closeQuietly(fos);
                IOUtils.closeQuietly(is);
                if (conn != null) conn.disconnect();
                // Toast must be shown from the UI thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.msg_download_err, Toast.LENGTH_SHORT).show();
                    }
                });
                if (apkFile.exists())
                    apkFile.delete();
                mHandler.sendEmptyMessage(DOWN_OVER);
                e.printStackTrace();
            }
        }
    };

    private void installApk() {
        if (!apkFile.exists()) {
            Log.e(getClass().getSimpleName(), "Apk not exist:", apkFile.toString());
            return;
        }
        Log.v(getClass().getSimpleName(), "Install Apk:", apkFile.toString());
        Intent i = new Intent();
        i.setAction("android.intent.action.VIEW");
        i.addCategory("android.intent.category.DEFAULT");
        Uri uri = null;
        // From API 24 a file URI passed to another app raises FileUriExposedException, so a
        // FileProvider content URI with a read grant is used; the authority must match a provider
        // declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(appContext, "cn.brarilin.fielddata.biod.provider", apkFile);
            Log.i(getClass().getSimpleName(), uri.toString());
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            uri = Uri.fromFile(apkFile);
            // NEW_TASK is required because the activity is started from the application context
            // rather than an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.setDataAndType(uri,"application/vnd.android.package-archive");
        appContext.startActivity(i);
    }
}
