/*
 * Asks the server for the newest client description and offers an update when its versionCode
 * beats the installed one. update starts an UpdateTask only when the network is connected. The
 * task fetches the update URL in the background and hands the text to checkUpdate on the main
 * thread. checkUpdate either shows a confirm dialog that starts UpdateManager's apk download or
 * passes the text to the callback. cancel stops a running task so that no result arrives.
 */
package cn.brarilin.components.checkers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.brarilin.components.UpdateManager;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.field_lib.common.assist.Network;
import cn.brarilin.fielddata.R;

import org.json.JSONObject;

public class UpdateChecker {
    private Activity activity;
    private int versionNumber = 0;
    private String versionName = "";
    String userid = "";
    private UpdateCallback callback;
    private UpdateTask thisTask;

    /**
     * Reads the installed versionCode and versionName; if the package lookup fails they stay 0 and
     * empty, so any positive server versionCode counts as newer.
     */
    public UpdateChecker(Activity activity, UpdateCallback callback) {
        this.activity = activity;
        this.callback = callback;
        userid = UserStoreUtil.get_last_userid(activity);
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionNumber = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public interface UpdateCallback {
        void onUpdateDone(String data);
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    /**
     * A cancelled AsyncTask skips onPostExecute, so after cancel the callback is not called for
     * that task.
     */
    public void cancel() {
        if (thisTask != null && !thisTask.isCancelled()) thisTask.cancel(true);
        thisTask = null;
    }

    /**
     * Returns false without calling the callback when offline; true only means the request was
     * started.
     */
    public boolean update() {
        if (Network.isConnected(activity)) {
            thisTask = new UpdateTask(this, userid);
            thisTask.execute();
            return true;
        }
        return false;
    }

    /**
     * Example: with 12 installed, a server value of 13 shows the dialog and skips the callback,
     * while 12 or a missing versionCode (read as 0) passes the text on. Null or empty text, or
     * unparseable JSON, also reaches the callback unchanged.
     */
    private void checkUpdate(String result) {
        thisTask = null;
        //result is the JSON description of the newest client
        if (TextUtils.isEmpty(result)) {
            Log.v(this.getClass().getSimpleName(), "Update error!");
            if (callback != null) callback.onUpdateDone(result);
        } else {
            Log.v(this.getClass().getSimpleName(), result);
            try {
                JSONObject jo = new JSONObject(result);
                int srvVerNumber = JsonFactory.getJson(jo, "versionCode", 0);
                if (srvVerNumber > versionNumber) {
                    //have a new Version
                    Log
                            .v(this.getClass().getSimpleName(), "A new version was found!");
                    String info = JsonFactory.getJson(jo, "information", "");
                    final String apkUrl = JsonFactory.getJson(jo, "url", "");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(R.string.msg_update);
                    String msg_update = activity.getString(R.string.msg_update_info, info);
                    dialog.setMessage(msg_update);
                    dialog.setPositiveButton(R.string.btn_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    UpdateManager manager = new UpdateManager(
                                            activity, apkUrl);
                                    //start to update
                                    manager.downloadApk();
                                }
                            });
                    dialog.create().show();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callback != null) callback.onUpdateDone(result);
        }
    }

    /**
     * Declared static, so it holds no implicit outer reference, only the explicit checker it
     * reports back to through checkUpdate.
     */
    static class UpdateTask extends AsyncTask<Integer, Void, String> {
        private String userid;
        private UpdateChecker checker;

        UpdateTask(UpdateChecker checker, String user) {
            this.checker = checker;
            this.userid = user;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String result) {
            checker.checkUpdate(result);
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The last stored user id is appended as a userid parameter to the configured update
            // URL.
            String url = GlobalConf.getUpdateUrl() + "&userid=" + userid;
            try {
                return HttpUtils.get(url);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
