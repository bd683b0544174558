/*
 * Drives the profile flow against a running sign-up server. The first test signs up a fresh user
 * over HTTP and signs in through the sign-in screen. It then opens the last tab's profile row and
 * checks the fields shown there and on the user info screen. Finally it signs out and checks the
 * cleared preferences and the hand-back to sign-in. The second test checks that the info screen,
 * opened with an empty token, sends straight to sign-in.
 */
package cn.brarilin.bio_widget.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.accounts.BioSignInActivity;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.IdCardUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.fielddata.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.Random;

import stubserver.StubServer;

/** The profile tab's user rows, the user info screen and signing out. */
@RunWith(RobolectricTestRunner.class)
public class MyUserInfoActivityTest {

    @Test
    public void profileShowsTheSignedInUserAndSignOutReturnsToSignIn() throws Exception {
        StubServer.ensureStarted();
        TestHost.grantAll();
        // An unseeded Random gives each run a different userid, so repeated runs sign up distinct
        // users.
        Random random = new Random();
        // The 17 digits are a fixed six-digit prefix, a year 50–99, a month 1–12, a day 1–28
        // (present in every month) and a three-digit number, handed to IdCardUtils.getNewIDCard to
        // build the userid.
        String userid = IdCardUtils.getNewIDCard(String.format("110105%02d%02d%02d%03d", 50 + random.nextInt(50),
                1 + random.nextInt(12), 1 + random.nextInt(28), random.nextInt(1000)));
        // Education 2 and profession 3 are indexes into the bio_education and bio_profession
        // arrays, which the info screen checks against later; sex false is expected to show as
        // "Female".
        JSONObject data = new JSONObject().put("userid", userid).put("username", "Test user")
                .put("password", "pass1234").put("sex", false).put("education", 2).put("profession", 3)
                .put("major", "Ecology").put("units", "Field station").put("phone", "13912345678")
                .put("email", "a.b@example.org");
        // The account is created on the server before the sign-in screen is driven, so the sign-in
        // below has a user to match.
        HttpUtils.post(GlobalConf.getSignUpUrl(), Collections.singletonMap("data", data.toString()));

        BioSignInActivity signIn = Robolectric.buildActivity(BioSignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.login_userid)).setText(userid);
        ((EditText) signIn.findViewById(R.id.login_password)).setText("pass1234");
        signIn.findViewById(R.id.btn_sign_in).performClick();
        // Runs the main-looper work the click posted, then waits for the sign-in screen to finish
        // before following the activity it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        TestHost.waitFor(signIn::isFinishing);
        BioMainActivity main = TestHost.follow(signIn);
        // The last child of the toolbar container holds the tabs; its child at index 3 opens the
        // profile page.
        LinearLayout tabs = main.findViewById(R.id.toolbar_container);
        ((LinearLayout) tabs.getChildAt(tabs.getChildCount() - 1)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Test user", text(main, R.id.bio_profile_name));
        assertEquals(main.getString(R.string.bio_profile_userid_fmt, userid), text(main, R.id.bio_profile_userid));
        // The registration line must read "Registered: " and a yyyy-mm-dd date, then a space and
        // anything after it.
        assertTrue(text(main, R.id.bio_profile_regit).matches("Registered: \\d{4}-\\d\\d-\\d\\d .*"));

        main.findViewById(R.id.bio_profile_userinfo).performClick();
        // The started intent is kept so the result can later be routed back to the main screen for
        // this same request.
        Intent request = shadowOf(main).getNextStartedActivity();
        MyUserInfoActivity info = Robolectric.buildActivity(MyUserInfoActivity.class, request).setup().get();
        assertEquals("Test user", text(info, R.id.bio_profile_name));
        // Form rows are EditTexts, which are TextViews, so the text helper reads them as well.
        assertEquals(userid, text(info, R.id.login_userid));
        assertEquals("13912345678", text(info, R.id.login_phone));
        assertEquals("a.b@example.org", text(info, R.id.login_email));
        assertEquals("Field station", text(info, R.id.login_units));
        assertEquals("Ecology", text(info, R.id.login_major));
        assertEquals(main.getResources().getStringArray(R.array.bio_education)[2], text(info, R.id.login_education));
        assertEquals(main.getResources().getStringArray(R.array.bio_profession)[3], text(info, R.id.login_profession));
        assertEquals("Female", text(info, R.id.login_sex));

        // Signing out finishes the info screen with RESULT_OK and leaves the stored password and
        // user data as empty strings, not removed, since a null default would otherwise come back.
        info.findViewById(R.id.btn_sign_out).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("", prefs.getString("password_e", null));
        assertEquals("", prefs.getString("userdata", null));
        // Handing the info screen's result back to the main screen makes it finish and start the
        // sign-in screen.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
        assertEquals(BioSignInActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutATokenTheInfoScreenSendsToSignIn() {
        // An empty token makes the info screen finish during setup with RESULT_OK and open sign-in
        // instead of showing data.
        TestHost.signedIn(TestHost.UID, TestHost.USERID, "");
        MyUserInfoActivity info = Robolectric.buildActivity(MyUserInfoActivity.class).setup().get();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals(BioSignInActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
