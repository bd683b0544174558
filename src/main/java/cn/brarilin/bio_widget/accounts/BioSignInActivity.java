/*
 * Signs a user in with an id and password. sign_in checks both fields, remembers the id under
 * userid_0 and calls do_sign_in, which runs an inner GetDataTask that posts them as form fields
 * and feeds the reply to parse_login_data. The reply code picks either an error toast or
 * login_success. login_success stores the returned credentials, resets the shared caches and
 * database factory, opens the main screen and closes this one. The options menu also opens the
 * sign-up and reset-password screens.
 */
package cn.brarilin.bio_widget.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.DataCaches;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.database.DatabaseFactory;
import cn.brarilin.fielddata.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BioSignInActivity extends BaseActivity {

    public BioSignInActivity() {
    }

    public static void startActivity(Activity self) {
        self.startActivity(new Intent(self, BioSignInActivity.class));
    }

    public static void startActivityForResult(Activity self, int request_code) {
        self.startActivityForResult(new Intent(self, BioSignInActivity.class), request_code);
    }

    /**
     * Menu ids 101 and 102, kept apart from android.R.id.home, which the same switch handles.
     */
    private static final int MENU_BTN_BASE = 100;
    private static final int MENU_SIGN_UP = MENU_BTN_BASE + 1;
    private static final int MENU_RESET_PASSWORD = MENU_BTN_BASE + 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView btnSignIn = (TextView)findViewById(R.id.btn_sign_in);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign_in();
            }
        });

        String userid0 = getSetting("userid_0", "");
        if(!TextUtils.isEmpty(userid0)) {
            EditText editText = (EditText)findViewById(R.id.login_userid);
            editText.setText(userid0);
        }
    }

    @Override
    protected int getContentView() {
        // The iozs configuration uses its own layout, and every other configuration uses the biod
        // layout. Both must contain login_userid, login_password and btn_sign_in, which onCreate
        // and sign_in look up.
        if(GlobalConf.isIozs()) {
            return R.layout.activity_iozs_sign_in;
        }else {
            return R.layout.activity_biod_sign_in;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sign-up stays visible in the action bar, and reset password goes into the overflow menu
        // after it.
        menu.add(Menu.NONE, MENU_SIGN_UP, 1, R.string.btn_sign_up).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_RESET_PASSWORD, 2, R.string.btn_forgot_password);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_SIGN_UP: {
                BioSignUpActivity.startActivityForResult( this );
                break;
            }
            case MENU_RESET_PASSWORD: {
                BioResetPasswordActivity.startActivityForResult( this );
                break;
            }
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return true;
    }

    private void login_success(String uuid, String userid, String password_e, String result) {
        // Credentials are stored first. DataCaches and DatabaseFactory are then reset before the
        // main screen starts, and this screen finishes so Back does not return to it.
        UserStoreUtil.write_user_info(this, uuid, userid, password_e, result);

        DataCaches.reset();
        DatabaseFactory.reset();

        BioMainActivity.startActivity(this);
        finish();
    }

    private void parse_login_data(String result_data) {
        if(TextUtils.isEmpty(result_data)) {
            Toast.makeText(this, R.string.error_network_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        Log.v(getClass().getSimpleName(), result_data);

        try {
            JSONObject json = new JSONObject(result_data);
            // getJson is given -1 as its fallback, the same code that means an unknown user, so a
            // reply with no code shows that message too.
            Integer code = JsonFactory.getJson(json, "code", -1);
            if(code == -1) {
                Toast.makeText(this, R.string.error_user_notexist, Toast.LENGTH_SHORT).show();
            }else if(code == -2) {
                Toast.makeText(this, R.string.error_error_password, Toast.LENGTH_SHORT).show();
            }else if(code == -3) {
                Toast.makeText(this, R.string.error_user_notactivated, Toast.LENGTH_SHORT).show();
            }else if(code == 0) {
                // On 0, the reply's uuid, userid and password_e are stored along with the whole
                // reply text.
                login_success(JsonFactory.getJson(json, "uuid", ""), JsonFactory.getJson(json, "userid", ""), JsonFactory.getJson(json, "password_e", ""), result_data);
            }else {
                // Unlisted codes also fall back to the unknown-user message.
                Toast.makeText(this, R.string.error_user_notexist, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_parse_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so no toast or screen change follows once the
        // activity is destroyed.
        if(mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }

        super.onDestroy();
    }

    private GetDataTask mLoadTask;

    private void do_sign_in(final String userid, final String password) {
        // An earlier uncancelled request is cancelled so that only the newest reply is parsed. The
        // new task is created 10 ms later from a runnable posted to the main thread, after the
        // click handler returns.
        if(mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoadTask = new GetDataTask(userid, password);
                mLoadTask.execute();
            }
        }, 10);
    }

    public void sign_in() {
        EditText login_userid = (EditText)findViewById(R.id.login_userid);
        EditText login_password = (EditText)findViewById(R.id.login_password);

        // The values are not trimmed, so an id of only spaces passes the empty check and is sent
        // as typed.
        String userid = login_userid.getText().toString();
        String password = login_password.getText().toString();

        if (TextUtils.isEmpty(userid)) {
            Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_SHORT).show();
            login_userid.requestFocus();
            return;
        }else if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.error_field_required, Toast.LENGTH_SHORT).show();
            login_password.requestFocus();
            return;
        }
        // Saved before the request, so the id is prefilled on this screen and on the
        // reset-password screen even if sign-in fails.
        setSetting("userid_0", userid);

        do_sign_in(userid, password);
    }

    private class GetDataTask extends AsyncTask<Integer, Void, String> {
        String userid;
        String password;

        public GetDataTask(String _userid, String _password) {
            userid = _userid;
            password = _password;
        }

        @Override
        protected void onPostExecute(String result) {
            parse_login_data(result);
            mLoadTask = null;
            // Closes the dialog opened in onPreExecute, after the reply is handled.
            stopProgressDialog();
        }

        @Override
        protected String doInBackground(Integer... arg0) {
            try {
                // Sent as separate userid and password form fields, unlike the JSON "data" field
                // of the password screens. On any exception null is returned, and the parser
                // reports it as a network failure.
                Map<String, String> form_data = new HashMap<String, String>();
                form_data.put("userid", userid);
                form_data.put("password", password);
                String url = GlobalConf.getSignInUrl();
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
            startProgressDialog(R.string.msg_signining);
        }
    }
}
