/*
 * Shows the signed-in user's profile, read from the "userdata" setting as a JSON object, and
 * offers sign-out and a change-password menu entry. onCreate first demands a sign-in through
 * UserStoreUtil. It then copies plain string fields into the views, formats the login and
 * registration times through string resources, and turns three numeric codes into labels from
 * string arrays. The menu built in onCreateOptionsMenu supplies the item id that
 * onOptionsItemSelected dispatches on.
 */
package cn.brarilin.bio_widget.profiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.brarilin.BaseActivity;
import cn.brarilin.bio_widget.accounts.BioChangePasswordActivity;
import cn.brarilin.components.beans.JsonFactory;
import cn.brarilin.components.utils.UserStoreUtil;
import cn.brarilin.constances.StaticConst;
import cn.brarilin.fielddata.R;

import org.json.JSONObject;

public class MyUserInfoActivity extends BaseActivity {


    /**
     * Both launchers use the same request code 1016, so a caller's onActivityResult sees that code
     * whichever overload started the screen.
     */
    public static void startActivityForResult(Activity activity)
    {
        Intent intent = new Intent(activity, MyUserInfoActivity.class);
        activity.startActivityForResult(intent, StaticConst.RequestCodeUserInfo);
    }

    public static void startActivityForResult(Fragment fragment)
    {
        Intent intent = new Intent(fragment.getContext(), MyUserInfoActivity.class);
        fragment.startActivityForResult(intent, StaticConst.RequestCodeUserInfo);
    }


    /**
     * Reads key from obj through JsonFactory with an empty-string default and writes it to the
     * view; an exception is printed and the view is left as laid out, so one bad field does not
     * stop the following ones.
     */
    private void set_edit_value(TextView et, String key, JSONObject obj)
    {
        try
        {
            et.setText(JsonFactory.getJson(obj, key, ""));
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void set_edit_value(TextView et, String value)
    {
        et.setText(value);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_my_userinfo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the sign-in check fails, onCreate returns here, so no field is filled and the
        // sign-out button gets no click listener.
        if (!UserStoreUtil.check_sign_in_force(this))
        {
            return;
        }

        String userdata = getSetting("userdata", "");
        if (!TextUtils.isEmpty(userdata))
        {
            // An exception thrown outside set_edit_value, such as malformed JSON or a failed
            // resource lookup, stops filling at that point and leaves the remaining views as laid
            // out.
            try{
                JSONObject obj = new JSONObject(userdata);

                TextView et = (TextView)findViewById(R.id.bio_profile_name);
                set_edit_value(et, "username", obj);

                //登陆时间
                et = (TextView)findViewById(R.id.bio_profile_logit);
                // The raw value is substituted into a format resource rather than shown alone,
                // with an empty default when read.
                String text = getString(R.string.bio_profile_logint_fmt, JsonFactory.getJson(obj, "last_login", ""));
                set_edit_value(et, text);

                //注册时间
                et = (TextView)findViewById(R.id.bio_profile_regit);
                text = getString(R.string.bio_profile_regist_fmt, JsonFactory.getJson(obj, "date_joined", ""));
                set_edit_value(et, text);

                //用户ID
                EditText et2 = (EditText)findViewById(R.id.login_userid);
                set_edit_value(et2, "userid", obj);

                //手机号
                et2 = (EditText)findViewById(R.id.login_phone);
                set_edit_value(et2, "phone", obj);

                //邮箱
                et2 = (EditText)findViewById(R.id.login_email);
                set_edit_value(et2, "email", obj);

                //单位
                et2 = (EditText)findViewById(R.id.login_units);
                set_edit_value(et2, "units", obj);

                //专业
                et2 = (EditText)findViewById(R.id.login_major);
                set_edit_value(et2, "major", obj);

                //职业
                String[] profession = getResources().getStringArray(R.array.bio_profession);

                // The stored code indexes the bio_profession array, and any code outside 0 to
                // length-1 falls back to index 0; for example, a code of 9 against a 5-entry array
                // and a code of -1 both show profession[0].
                int profession_idx = JsonFactory.getJson(obj,"profession", 0);
                if (profession_idx >= profession.length)
                {
                    profession_idx = 0;
                }
                if (profession_idx < 0)
                {
                    profession_idx = 0;
                }
                et2 = (EditText)findViewById(R.id.login_profession);
                set_edit_value(et2, profession[profession_idx]);

                //学历
                String[] edu = getResources().getStringArray(R.array.bio_education);
                // Same clamping as for profession: any code outside the array shows the first
                // entry.
                int edu_idx = JsonFactory.getJson(obj, "education", 0);
                if (edu_idx >= edu.length)
                {
                    edu_idx = 0;
                }
                if (edu_idx < 0)
                {
                    edu_idx = 0;
                }
                et2 = (EditText)findViewById(R.id.login_education);
                set_edit_value(et2, edu[edu_idx]);

                //性别
                String[] sex = getResources().getStringArray(R.array.bio_sex_text);
                int sex_idx = JsonFactory.getJson(obj, "sex", 0);
                if (sex_idx >= sex.length)
                {
                    sex_idx = 0;
                }
                if (sex_idx < 0)
                {
                    sex_idx = 0;
                }
                et2 = (EditText)findViewById(R.id.login_sex);
                set_edit_value(et2, sex[sex_idx]);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        View btn = findViewById(R.id.btn_sign_out);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out is left entirely to UserStoreUtil; this handler does not finish the
                // activity itself.
                UserStoreUtil.sign_out(MyUserInfoActivity.this);
            }
        });
    }


    /**
     * Item id shared by onCreateOptionsMenu, which adds the entry, and onOptionsItemSelected,
     * which matches it.
     */
    final static int MENU_BTN_CHANGE_PWD = 101;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case MENU_BTN_CHANGE_PWD:
            {
                BioChangePasswordActivity.startActivityForResult(this);
            }
            break;
        }
        // Returns true for every item, including ids not handled above, so every press is reported
        // as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(0, MENU_BTN_CHANGE_PWD, 0, R.string.title_activity_change_password)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;

    }
}
