/*
 * Lets a signed-in user set a new password. onCreate loads the stored uid, userid and password_e,
 * and a tap on the button runs reset_password, which checks them and the new password, builds a
 * JSON body and calls do_reset_password. That starts a GetDataTask, which posts the body off the
 * main thread and reports its start and end as messages to a main-looper Handler. The Handler
 * drives the progress dialog and hands the reply to parse_change_password_data. A zero code stores
 * the new credentials through login_success and shows a dialog that closes the screen.
 */
package cn.brarilin.bio_widget.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.field_lib.common.android.log.Log;
import cn.brarilin.fielddata.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BioChangePasswordActivity extends BaseActivity {

    /**
     * Message codes the task sends to the handler: 200 before the request, and 201 with the reply
     * string as obj.
     */
    static final int MSG_POSTDATA_BEGIN = 200;
    static final int MSG_POSTDATA_DONE = 201;

    /**
     * Read once in onCreate from settings. All three must be non-empty before a request is built.
     */
    String uuid;
    String userid;
    String password_e;

    /**
     * Opens the screen with request code 1000. The Fragment overload takes its context from the
     * fragment.
     */
    public static void startActivityForResult(Activity self) {
        self.startActivityForResult(new Intent(self, BioChangePasswordActivity.class), 1000);
    }

    public static void startActivityForResult(Fragment self) {
        self.startActivityForResult(new Intent(self.getContext(), BioChangePasswordActivity.class), 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView btnResetPassword = (TextView)findViewById(R.id.btn_reset_password);
        btnResetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_password();
            }
        });

        uuid = getSetting("uid", "");
        userid = getSetting("userid", "");
        password_e = getSetting("password_e", "");
    }

    private void reset_password() {
        // Missing stored credentials mean the user is not signed in, so no request is built.
        if(TextUtils.isEmpty(uuid) || TextUtils.isEmpty(userid) || TextUtils.isEmpty(password_e)) {
            Toast.makeText(this, R.string.error_login_required, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject json = new JSONObject();
        try {
            EditText login_password = (EditText) findViewById(R.id.login_password);
            String password = login_password.getText().toString().trim();
            json.put("password", password);  //  password
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_SHORT).show();
                login_password.requestFocus();
                return;
            }
            int length = password.length();
            // The trimmed password must be 6 to 12 characters inclusive. "abcde" (5) and any
            // 13-character password are rejected, and "abcdef" (6) passes.
            if (length < 6 || length > 12) {
                Toast.makeText(this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
                login_password.requestFocus();
                return;
            }

            json.put("uid", uuid);  //  uid
            json.put("userid", userid);  //  userid
            json.put("password_e", password_e);  //  password_e

            // The body carries password, uid, userid and password_e. The task sends it as a single
            // "data" form field.
            String post_data = json.toString();
            do_reset_password(post_data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parse_change_password_data(String result_data) {
        if(TextUtils.isEmpty(result_data)) {
            Toast.makeText(this, R.string.error_network_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.v(getClass().getSimpleName(), result_data);

        try {
            JSONObject json = new JSONObject(result_data);
            // getJson is given -1 as its fallback, so only an explicit zero code leads to success.
            Integer code = JsonFactory.getJson(json, "code", -1);
            if(code == 0) {
                // The reply's userid and password_e replace the stored ones, while the uid stays
                // the one read in onCreate.
                login_success(JsonFactory.getJson(json, "userid", ""), JsonFactory.getJson(json, "password_e", ""), result_data);
            }else {
                Toast.makeText(this, R.string.error_change_password_data, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_parse_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void login_success(String _userid, String _password_e, String result) {
        UserStoreUtil.write_user_info(this, uuid, _userid, _password_e, result);
        // A screen left or rotated while the request ran keeps the new credentials but shows no
        // dialog, since its window is gone.
        if (isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.bio_change_password_success);
        builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Holds the pending request and is cleared in doPostDone once the reply is handled.
     */
    private GetDataTask mLoadTask;

    private void do_reset_password(final String post_data) {
        // A task still pending from an earlier tap is cancelled, so its reply is not delivered.
        // The new task replaces mLoadTask only when the runnable runs.
        if(mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }

        Handler handler = new Handler();
        // The task is created and executed from a runnable posted to the main thread's queue 10 ms
        // later, so it starts after the click callback has returned. AsyncTask must be started on
        // the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Bound to the main looper, so doPostBegin and doPostDone run on the main thread
                // in a later turn of the loop, after the task callback that sent the message
                // returns.
                Handler resultHandler = new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case MSG_POSTDATA_BEGIN: {
                                doPostBegin();
                                break;
                            }
                            case MSG_POSTDATA_DONE: {
                                doPostDone((String) msg.obj);
                                break;
                            }
                        }
                    }
                };
                mLoadTask = new GetDataTask(resultHandler, post_data);
                mLoadTask.execute();
            }
        }, 10);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        // Every menu item is reported as handled, but only Home does anything: it closes the
        // screen.
        return true;
    }

    /**
     * Parses the reply first, then clears the task reference and hides the progress dialog that
     * doPostBegin opened.
     */
    protected void doPostDone(String result) {
        parse_change_password_data(result);
        mLoadTask = null;
        stopProgressDialog();
    }

    protected void doPostBegin() {
        startProgressDialog(R.string.msg_saving);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_change_password;
    }


    /**
     * Static, so it holds only the Handler and talks to the activity through messages.
     */
    static class GetDataTask extends AsyncTask<Integer, Void, String> {
        String post_data;
        private Handler mHandler;

        public GetDataTask(Handler handler, String data) {
            post_data = data;
            mHandler = handler;
        }

        @Override
        protected void onPostExecute(String result) {
            Message message = mHandler.obtainMessage(MSG_POSTDATA_DONE, 0, 0, result);
            mHandler.sendMessage(message);
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            try {
                Map<String, String> form_data = new HashMap<String, String>();
                form_data.put("data", post_data);
                String url = GlobalConf.getChangePasswordUrl();
                // Any exception during the post is printed and null is returned, which the parser
                // reports as a network failure.
                return HttpUtils.post(url, form_data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        //运行在UI线程中，在调用doInBackground()之前执行
        protected void onPreExecute() {
            //后台任务开始之前调用进行一些准备
            Message message = mHandler.obtainMessage(MSG_POSTDATA_BEGIN, 0, 0);
            mHandler.sendMessage(message);
        }
    }

}
