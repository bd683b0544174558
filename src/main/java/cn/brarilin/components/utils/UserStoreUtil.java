/*
 * Keeps the signed-in user and the app settings in the context's default SharedPreferences. The
 * sign-in record is the four keys uid, userid, password_e and userdata, written together by
 * write_user_info. The check methods count a user as signed in only when uid, userid and
 * password_e are all non-empty, and otherwise start BioSignInActivity. sign_out clears password_e
 * and userdata but keeps uid and userid, so get_last_userid still returns the last user while the
 * sign-in checks fail.
 */
package cn.brarilin.components.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.brarilin.bio_widget.accounts.BioSignInActivity;
import cn.brarilin.components.beans.JsonFactory;

import org.json.JSONObject;

public class UserStoreUtil {
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read straight after this call already sees the new values.
     */
    public static void write_user_info(Context context,
                                       String uid, String str_user, String str_password, String str_userinfo) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings = preferences.edit();

        settings.putString("uid", uid);
        settings.putString("userid", str_user);
        settings.putString("password_e", str_password);
        settings.putString("userdata", str_userinfo);

        settings.apply();
    }

    /**
     * An empty userdata value, or text that is not a JSON object, gives an empty string; otherwise
     * the username field is read with an empty default.
     */
    public static String get_username_field(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String usr = preferences.getString("userdata", "");
        if (!TextUtils.isEmpty(usr)) {
            JSONObject json;
            try {
                json = new JSONObject(usr);
                return JsonFactory.getJson(json, "username", "");
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        return "";
    }

    public static String get_last_userid(Context ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return preferences.getString("uid", "");
    }

    /**
     * Returns false after starting BioSignInActivity and leaves the calling activity open;
     * check_sign_in_force does the same but also finishes the caller with RESULT_OK.
     */
    public static boolean check_sign_in(Activity ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String uid = preferences.getString("uid", "");
        String str_user = preferences.getString("userid", "");
        String str_password = preferences.getString("password_e", "");
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(str_user) && !TextUtils.isEmpty(str_password)) {
            return true;
        }
        BioSignInActivity.startActivity(ctx);
        return false;
    }

    public static String readSetting(Context context, String key, String def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, def);
    }

    /**
     * A key must be read with the same type it was written with: SharedPreferences throws
     * ClassCastException when getLong meets a value stored as a string, and when getString meets a
     * long.
     */
    public static long readSetting(Context context, String key, long def) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(key, def);
    }

    public static void writeSetting(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings = preferences.edit();
        settings.putString(key, value);
        settings.apply();
    }

    public static void writeSetting(Context context, String key, long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settings = preferences.edit();
        settings.putLong(key, value);
        settings.apply();
    }

    /**
     * Ends the calling activity with RESULT_OK and an empty intent, so an activity that started it
     * for a result is told that it closed normally.
     */
    public static void sign_out(Activity ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor settings = preferences.edit();
        settings.putString("password_e", "");
        settings.putString("userdata", "");
        settings.apply();
        Intent nIntent = new Intent();
        ctx.setResult(Activity.RESULT_OK, nIntent);
        ctx.finish();
    }

    public static boolean check_sign_in_force(Activity ctx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String uid = preferences.getString("uid", "");
        String str_user = preferences.getString("userid", "");
        String str_password = preferences.getString("password_e", "");
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(str_user) && !TextUtils.isEmpty(str_password)) {
            return true;
        }
        BioSignInActivity.startActivity(ctx);
        Intent nIntent = new Intent();
        ctx.setResult(Activity.RESULT_OK, nIntent);
        ctx.finish();

        return false;
    }
}
