/*
 * Lets a user who cannot sign in request a new password by proving identity with at least two of
 * four fields: user id, user name, phone and email. reset_password validates each filled field,
 * counts them, checks the new password and builds a JSON body. do_reset_password then runs an
 * inner GetDataTask that posts the body and calls the activity directly to show progress and parse
 * the reply. A zero code shows a dialog whose confirm button closes the screen. Any other reply
 * only shows a toast and leaves the form open for another try.
 */
package cn.brarilin.bio_widget.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.IdCardUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.fielddata.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BioResetPasswordActivity extends BaseActivity {
    public BioResetPasswordActivity() {
    }

    /**
     * Opens the screen with request code 1000. The Fragment overload takes its context from the
     * fragment.
     */
    public static void startActivityForResult(Activity self) {
        self.startActivityForResult(new Intent(self, BioResetPasswordActivity.class), 1000);
    }

    public static void startActivityForResult(Fragment self) {
        self.startActivityForResult(new Intent(self.getContext(), BioResetPasswordActivity.class), 1000);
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

        // Prefills the user id with the last one typed on the sign-in screen, which stores it
        // under the same key.
        String userid0 = getSetting("userid_0", "");
        if(!TextUtils.isEmpty(userid0)) {
            EditText editText = (EditText)findViewById(R.id.login_userid);
            editText.setText(userid0);
        }
    }

    private void reset_password() {
        JSONObject json = new JSONObject();
        try {
            // Counts the non-empty identity fields. A filled field that fails its format check
            // returns at once, before the count is checked.
            int check_count = 0;
            EditText login_userid = (EditText) findViewById(R.id.login_userid);
            String userid = login_userid.getText().toString().trim();
            // Each value is put into the JSON even when empty, so a sent body always has all five
            // keys.
            json.put("userid", userid);  //  userid
            if (!TextUtils.isEmpty(userid)) {
                check_count ++;

                // The user id is checked as an ID card number only under the biod configuration.
                // Otherwise any non-empty text counts.
                if(GlobalConf.isBiod()) {
                    if (!IdCardUtils.checkIDCard(userid)) {
                        Toast.makeText(this, R.string.error_invalid_idcard, Toast.LENGTH_SHORT).show();
                        login_userid.requestFocus();
                        return;
                    }
                }
            }

            EditText login_username = (EditText) findViewById(R.id.login_username);
            String username = login_username.getText().toString().trim();
            json.put("username", username);  //  username
            if (!TextUtils.isEmpty(username)) {
                check_count ++;
            }

            EditText login_phone = (EditText) findViewById(R.id.login_phone);
            String phone = login_phone.getText().toString().trim();
            json.put("phone", phone);  //  phone
            if (!TextUtils.isEmpty(phone)) {
                check_count ++;

                if(!IdCardUtils.isCellPhone(phone)) {
                    Toast.makeText(this, R.string.error_invalid_phone, Toast.LENGTH_SHORT).show();
                    login_phone.requestFocus();
                    return;
                }
            }

            EditText login_email = (EditText) findViewById(R.id.login_email);
            String email = login_email.getText().toString().trim();
            json.put("email", email);  //  email
            if (!TextUtils.isEmpty(email)) {
                check_count ++;

                if(!IdCardUtils.isEmail(email)) {
                    Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_SHORT).show();
                    login_email.requestFocus();
                    return;
                }
            }

            // Example: a user id and a phone filled in give 2, and the request goes ahead. An
            // email alone gives 1 and shows the hint message.
            if(check_count < 2) {
                Toast.makeText(this, R.string.bio_reset_password_message, Toast.LENGTH_SHORT).show();
                return;
            }

            EditText login_password = (EditText) findViewById(R.id.login_password);
            String password = login_password.getText().toString().trim();
            json.put("password", password);  //  password
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_SHORT).show();
                login_password.requestFocus();
                return;
            }
            int length = password.length();
            // Uses the same 6 to 12 character range as the change-password screen: 6 passes, and 5
            // and 13 are rejected.
            if (length < 6 || length > 12) {
                Toast.makeText(this, R.string.error_invalid_password, Toast.LENGTH_SHORT).show();
                login_password.requestFocus();
                return;
            }

            String post_data = json.toString();
            do_reset_password(post_data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parse_reset_password_data(String result_data) {
        if(TextUtils.isEmpty(result_data)) {
            Toast.makeText(this, R.string.error_network_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.v(getClass().getSimpleName(), result_data);

        try {
            JSONObject json = new JSONObject(result_data);
            Integer code = JsonFactory.getJson(json, "code", -1);
            // getJson is given -1 as its fallback, so a reply without a zero code ends in the
            // failure toast.
            if(code == 0) {
                login_success(JsonFactory.getJson(json, "userid", ""), JsonFactory.getJson(json, "password_e", ""), result_data);
            }else {
                Toast.makeText(this, R.string.error_reset_password_data, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_parse_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only shows the success dialog. Nothing is stored here, so the user signs in again with the
     * new password.
     */
    private void login_success(String userid, String password_e, String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.bio_reset_password_success);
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

    private GetDataTask mLoadTask;

    private void do_reset_password(final String post_data) {
        // An earlier task that has not been cancelled is cancelled, so only the newest request's
        // reply is parsed.
        if(mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }

        Handler handler = new Handler();
        // The task is created and started from a runnable posted to the main thread 10 ms later,
        // after the click handler returns. mLoadTask is replaced only at that point.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadTask = new GetDataTask(post_data);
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
        // Every item is reported as handled, and only Home closes the screen.
        return true;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_reset_password;
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, which keeps the reply
        // away from a destroyed screen.
        if(mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * A non-static inner class, so its callbacks call the activity's methods and fields directly.
     */
    private class GetDataTask extends AsyncTask<Integer, Void, String> {
        String post_data;
        public GetDataTask(String data) {
            post_data = data;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs only while the activity lives; onDestroy cancels the task.
            parse_reset_password_data(result);
            mLoadTask = null;
            // Hides the dialog opened in onPreExecute, after the reply has been handled.
            stopProgressDialog();
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            try {
                Map<String, String> form_data = new HashMap<String, String>();
                form_data.put("data", post_data);
                String url = GlobalConf.getResetPasswordUrl();
                // The JSON goes out as the single "data" form field. Any exception is printed and
                // null is returned, which the parser reports as a network failure.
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
            startProgressDialog(R.string.msg_saving);
        }
    }

}
