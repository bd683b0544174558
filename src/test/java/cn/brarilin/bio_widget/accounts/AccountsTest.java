/*
 * Exercises sign-up, sign-in, password reset and password change against StubServer: each test
 * starts it and grants permissions, drives the forms through menu item 101 or the screens'
 * buttons, and waits on the main looper for the server's answer as a toast or a success dialog.
 * Results are checked both in the UI and by posting straight to the sign-in URL with validate,
 * whose JSON answer has a code field that is 0 when accepted. Fresh random ID card numbers and
 * phones keep new sign-ups apart from the shipped users and from each other. Field checks toast
 * before anything is sent, so those toasts are read at once, while server refusals need
 * awaitToast.
 */
package cn.brarilin.bio_widget.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import cn.brarilin.TestHost;
import cn.brarilin.bio_widget.mains.BioMainActivity;
import cn.brarilin.bio_widget.profiles.MyUserInfoActivity;
import cn.brarilin.components.utils.HttpUtils;
import cn.brarilin.components.utils.IdCardUtils;
import cn.brarilin.constances.GlobalConf;
import cn.brarilin.fielddata.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Sign up, sign in, reset and change the password, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Shared by freshId and freshPhone, so that repeated runs keep making new users, since signing
     * up an existing ID is refused.
     */
    private static final Random RANDOM = new Random();

    @Before
    public void setUp() {
        // Runs before every test: the server has to be up before any screen sends a request.
        StubServer.ensureStarted();
        TestHost.grantAll();
    }

    @Test
    public void signUpSendsTheFormAndClosesOnTheDialog() throws Exception {
        BioSignInActivity signIn = Robolectric.buildActivity(BioSignInActivity.class).setup().get();
        // On the sign-in screen, item 101 starts the sign-up screen.
        shadowOf(signIn).clickMenuItem(101);
        BioSignUpActivity signUp = TestHost.follow(signIn);
        String userid = freshId();
        fillSignUp(signUp, userid);
        // Female and education index 3 come back below as sex 1 and education 3 in the server's
        // answer.
        signUp.findViewById(R.id.login_sex_female).performClick();
        ((Spinner) signUp.findViewById(R.id.login_education)).setSelection(3);
        shadowOf(signUp).clickMenuItem(101);
        closeDialog(signUp, R.string.bio_login_after_sign_up);

        // Reads the new account back by signing in directly with the form's password.
        JSONObject user = new JSONObject(validate(userid, "pass1234"));
        assertEquals(0, user.getInt("code"));
        assertEquals("Test user", user.getString("username"));
        assertEquals(1, user.getInt("sex"));
        assertEquals(3, user.getInt("education"));

        BioSignUpActivity again = Robolectric.buildActivity(BioSignUpActivity.class).setup().get();
        fillSignUp(again, userid);
        // Cleared so that awaitToast waits for this answer and not for an earlier toast.
        ShadowToast.reset();
        shadowOf(again).clickMenuItem(101);
        // The same userid a second time is refused with this toast.
        assertEquals(again.getString(R.string.error_user_existed), awaitToast());
    }

    @Test
    public void signUpChecksItsFieldsBeforeSending() {
        BioSignUpActivity signUp = Robolectric.buildActivity(BioSignUpActivity.class).setup().get();
        // Each step fixes the field refused last and spoils the next one, so every check shows its
        // own message; this ID card number fails the ID check.
        fillSignUp(signUp, "110105194912310021");
        assertEquals(signUp.getString(R.string.error_invalid_idcard), menuToast(signUp));
        type(signUp, R.id.login_userid, freshId());
        // A value of only spaces counts as empty.
        type(signUp, R.id.login_major, "  ");
        assertEquals(signUp.getString(R.string.error_field_required), menuToast(signUp));
        type(signUp, R.id.login_major, "Ecology");
        // Ten digits are refused; the eleven-digit number below passes.
        type(signUp, R.id.login_phone, "1391234567");
        assertEquals(signUp.getString(R.string.error_invalid_phone), menuToast(signUp));
        type(signUp, R.id.login_phone, "13912345678");
        type(signUp, R.id.login_email, "ab@example");
        assertEquals(signUp.getString(R.string.error_invalid_email), menuToast(signUp));
        // 300 ms later there is still no dialog, so none of the refused forms was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signInStoresTheUserAndOpensTheMainScreen() throws Exception {
        BioSignInActivity signIn = Robolectric.buildActivity(BioSignInActivity.class).setup().get();
        type(signIn, R.id.login_userid, TestHost.USERID);
        type(signIn, R.id.login_password, TestHost.PASSWORD);
        signIn.findViewById(R.id.btn_sign_in).performClick();
        // The sign-in screen finishes once the answer has come and the main screen has been
        // started.
        await(signIn::isFinishing);
        assertEquals(BioMainActivity.class.getName(),
                shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        // The settings now hold the uid, the ID, the token as password_e, the userdata JSON and
        // the ID again under userid_0.
        SharedPreferences prefs = prefs();
        assertEquals(TestHost.UID, prefs.getString("uid", ""));
        assertEquals(TestHost.USERID, prefs.getString("userid", ""));
        assertEquals(TestHost.TOKEN, prefs.getString("password_e", ""));
        // The stored userdata JSON carries the shipped user's name.
        assertEquals("李明", new JSONObject(prefs.getString("userdata", "")).getString("username"));
        assertEquals(TestHost.USERID, prefs.getString("userid_0", ""));
    }

    @Test
    public void signInRefusalsEachGetTheirMessageAndStoreNothing() throws Exception {
        BioSignInActivity signIn = Robolectric.buildActivity(BioSignInActivity.class).setup().get();
        // An unknown ID, a wrong password and an account that is not activated each get their own
        // server message.
        assertEquals(signIn.getString(R.string.error_user_notexist), signInToast(signIn, freshId(), "secret12"));
        assertEquals(signIn.getString(R.string.error_error_password), signInToast(signIn, TestHost.USERID, "secret1"));
        assertEquals(signIn.getString(R.string.error_user_notactivated),
                signInToast(signIn, "110101198501010025", "secret34"));
        // An empty password is refused before any request is made.
        type(signIn, R.id.login_password, "");
        assertEquals(signIn.getString(R.string.error_field_required), clickToast(signIn, R.id.btn_sign_in));
        // None of the attempts stored a token or user data, or opened the main screen.
        assertEquals("", prefs().getString("password_e", ""));
        assertEquals("", prefs().getString("userdata", ""));
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void resetPasswordTakesEffect() throws Exception {
        String userid = freshId();
        String phone = freshPhone();
        signUpDirect(userid, phone);
        BioSignInActivity signIn = Robolectric.buildActivity(BioSignInActivity.class).setup().get();
        // On the sign-in screen, item 102 starts the reset screen.
        shadowOf(signIn).clickMenuItem(102);
        BioResetPasswordActivity reset = TestHost.follow(signIn);
        type(reset, R.id.login_userid, userid);
        type(reset, R.id.login_phone, phone);
        type(reset, R.id.login_password, "newpass99");
        reset.findViewById(R.id.btn_reset_password).performClick();
        closeDialog(reset, R.string.bio_reset_password_success);
        assertEquals(0, new JSONObject(validate(userid, "newpass99")).getInt("code"));
        // After the reset the old password gets code -2 and the new one gets 0.
        assertEquals(-2, new JSONObject(validate(userid, "pass1234")).getInt("code"));
    }

    @Test
    public void resetPasswordLeftWhileRunningShowsNoDialog() throws Exception {
        String userid = freshId();
        String phone = freshPhone();
        signUpDirect(userid, phone);
        ActivityController<BioResetPasswordActivity> c = Robolectric.buildActivity(BioResetPasswordActivity.class).setup();
        type(c.get(), R.id.login_userid, userid);
        type(c.get(), R.id.login_phone, phone);
        type(c.get(), R.id.login_password, "newpass99");
        // With AsyncTask work held in a paused executor, the screen can be destroyed before the
        // request runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        c.get().findViewById(R.id.btn_reset_password).performClick();
        // 10 ms lets the screen's delayed start hand the task to the executor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        c.pause().stop().destroy();
        // The request then runs with the screen already gone, and no success dialog may follow.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resetPasswordNeedsTwoValidIdentityFieldsAndAPasswordOfSixToTwelve() throws Exception {
        // With only the phone as an identity field, the reset message toast comes back instead of
        // a request.
        BioResetPasswordActivity reset = Robolectric.buildActivity(BioResetPasswordActivity.class).setup().get();
        int button = R.id.btn_reset_password;
        type(reset, R.id.login_phone, "13912345678");
        type(reset, R.id.login_password, "newpass99");
        assertEquals(reset.getString(R.string.bio_reset_password_message), clickToast(reset, button));
        // An invalid ID card number as the second field is refused as such.
        type(reset, R.id.login_userid, "110105194912310021");
        assertEquals(reset.getString(R.string.error_invalid_idcard), clickToast(reset, button));
        // The ID is cleared so that the email becomes the second field.
        type(reset, R.id.login_userid, "");
        type(reset, R.id.login_email, "ab@example");
        assertEquals(reset.getString(R.string.error_invalid_email), clickToast(reset, button));
        type(reset, R.id.login_email, "a.b@example.org");
        // Five characters are too short and thirteen too long; six is accepted below.
        type(reset, R.id.login_password, "12345");
        assertEquals(reset.getString(R.string.error_invalid_password), clickToast(reset, button));
        type(reset, R.id.login_password, "1234567890123");
        assertEquals(reset.getString(R.string.error_invalid_password), clickToast(reset, button));
        // User name and email as the two fields pass the checks, so the form is sent; the server
        // refuses this unknown name, and its toast arrives later.
        type(reset, R.id.login_username, "Nobody " + freshId());
        type(reset, R.id.login_phone, "");
        type(reset, R.id.login_password, "123456");
        clickToast(reset, button);
        assertEquals(reset.getString(R.string.error_reset_password_data), awaitToast());
    }

    @Test
    public void changePasswordStoresTheNewTokenAndTakesEffect() throws Exception {
        String userid = freshId();
        JSONObject user = signUpDirect(userid, freshPhone());
        // Signed in as the new user with its real token.
        TestHost.signedIn(user.getString("uuid"), userid, user.getString("password_e"));
        MyUserInfoActivity info = Robolectric.buildActivity(MyUserInfoActivity.class).setup().get();
        // On the user info screen, item 101 starts the change screen.
        shadowOf(info).clickMenuItem(101);
        BioChangePasswordActivity change = TestHost.follow(info);
        type(change, R.id.login_password, "changed77");
        change.findViewById(R.id.btn_reset_password).performClick();
        closeDialog(change, R.string.bio_change_password_success);
        String token = prefs().getString("password_e", "");
        // The stored token is replaced, and the server hands out that same token for the new
        // password.
        assertNotEquals(user.getString("password_e"), token);
        assertEquals(userid, new JSONObject(prefs().getString("userdata", "")).getString("userid"));
        assertEquals(token, new JSONObject(validate(userid, "changed77")).getString("password_e"));
        // The old password is refused afterwards.
        assertEquals(-2, new JSONObject(validate(userid, "pass1234")).getInt("code"));
    }

    @Test
    public void changePasswordLeftWhileRunningShowsNoDialogButStoresTheNewToken() throws Exception {
        String userid = freshId();
        JSONObject user = signUpDirect(userid, freshPhone());
        TestHost.signedIn(user.getString("uuid"), userid, user.getString("password_e"));
        ActivityController<BioChangePasswordActivity> c = Robolectric.buildActivity(BioChangePasswordActivity.class).setup();
        type(c.get(), R.id.login_password, "changed77");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        c.get().findViewById(R.id.btn_reset_password).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        c.pause().stop().destroy();
        // A positive count shows that the request had been queued before the screen was destroyed.
        assertTrue(background.runAll() > 0);
        // Even with the screen gone, the new token reaches the settings; waitFor polls because the
        // write comes after the task.
        TestHost.waitFor(() -> !user.getString("password_e").equals(prefs().getString("password_e", "")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changePasswordNeedsASignInALengthAndTheCurrentToken() throws Exception {
        int button = R.id.btn_reset_password;
        BioChangePasswordActivity change = Robolectric.buildActivity(BioChangePasswordActivity.class).setup().get();
        type(change, R.id.login_password, "changed77");
        // Without a stored sign-in, the change is refused before anything is sent.
        assertEquals(change.getString(R.string.error_login_required), clickToast(change, button));

        String userid = freshId();
        JSONObject user = signUpDirect(userid, freshPhone());
        // Signed in with a token that the server does not hold.
        TestHost.signedIn(user.getString("uuid"), userid, "stale");
        change = Robolectric.buildActivity(BioChangePasswordActivity.class).setup().get();
        type(change, R.id.login_password, "short");
        // Five characters fail the length check.
        assertEquals(change.getString(R.string.error_invalid_password), clickToast(change, button));
        type(change, R.id.login_password, "changed77");
        clickToast(change, button);
        assertEquals(change.getString(R.string.error_change_password_data), awaitToast());
        // The server refuses the stale token, and the stored token is left unchanged.
        assertEquals("stale", prefs().getString("password_e", ""));
    }

    @Test
    public void iozsUsesItsOwnLayoutsAndServerAndTakesAnyUserId() throws Exception {
        // Switching the app key moves the sign-up URL to the iozs server's path.
        GlobalConf.setAppKey("iozs");
        assertTrue(GlobalConf.getSignUpUrl().startsWith("http://data-i.example/iozs/app/"));
        BioSignInActivity signIn = Robolectric.buildActivity(BioSignInActivity.class).setup().get();
        // Both screens use the iozs layouts, whose ID field hint is User ID.
        assertEquals("User ID", ((EditText) signIn.findViewById(R.id.login_userid)).getHint().toString());
        BioSignUpActivity signUp = Robolectric.buildActivity(BioSignUpActivity.class).setup().get();
        assertEquals("User ID", ((EditText) signUp.findViewById(R.id.login_userid)).getHint().toString());
        // A user ID with letters is accepted here, unlike the ID card numbers that the default
        // build checks for.
        String userid = "iozs" + freshId();
        fillSignUp(signUp, userid);
        shadowOf(signUp).clickMenuItem(101);
        closeDialog(signUp, R.string.bio_login_after_sign_up);
        assertEquals(0, new JSONObject(validate(userid, "pass1234")).getInt("code"));
    }

    // ---- helpers

    /** A valid 18-digit ID card number with a random birth date and sequence part. */
    private static String freshId() {
        // The 15-digit string passed is 110105, a two-digit year from 50 to 99, a month from 1 to
        // 12, a day from 1 to 28 so that every month has it, and a three-digit sequence; nextInt
        // values 23, 4, 9 and 7 give 110105730510007.
        return IdCardUtils.getNewIDCard(String.format("110105%02d%02d%02d%03d", 50 + RANDOM.nextInt(50),
                1 + RANDOM.nextInt(12), 1 + RANDOM.nextInt(28), RANDOM.nextInt(1000)));
    }

    private static String freshPhone() {
        // 139 followed by eight zero-padded digits makes 11 digits; nextInt 4567 gives
        // 13900004567.
        return String.format("139%08d", RANDOM.nextInt(100000000));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void fillSignUp(Activity signUp, String userid) {
        type(signUp, R.id.login_userid, userid);
        type(signUp, R.id.login_username, "Test user");
        type(signUp, R.id.login_password, "pass1234");
        type(signUp, R.id.login_major, "Ecology");
        type(signUp, R.id.login_units, "Field station");
        type(signUp, R.id.login_phone, "13912345678");
        type(signUp, R.id.login_email, "a.b@example.org");
    }

    /** The toast that selecting the confirm item shows at once (a field check). */
    private static String menuToast(Activity activity) {
        // Reset first, so a null result means that the item showed no toast.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(101);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The toast that the button shows at once (a field check); none when the form is sent. */
    private static String clickToast(Activity activity, int button) {
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String signInToast(BioSignInActivity signIn, String userid, String password) throws Exception {
        type(signIn, R.id.login_userid, userid);
        type(signIn, R.id.login_password, password);
        // The return value is ignored because a sent form shows no immediate toast; clickToast's
        // reset lets awaitToast pick up the server's toast.
        clickToast(signIn, R.id.btn_sign_in);
        return awaitToast();
    }

    /** Runs the screen's 10 ms delayed start, then waits for the server's answer. */
    private static void await(Callable<Boolean> condition) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        TestHost.waitFor(condition);
    }

    private static String awaitToast() throws Exception {
        // This relies on a prior reset, since any toast shown earlier would already satisfy the
        // condition.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the success dialog, checks its message and confirms it, which closes the screen. */
    private static void closeDialog(Activity activity, int message) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // Confirming runs the dialog's handler, and idling the looper lets the screen finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Posts the ID and password straight to the sign-in URL and returns the server's raw JSON
     * answer, without going through any screen.
     */
    private static String validate(String userid, String password) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("userid", userid);
        form.put("password", password);
        return HttpUtils.post(GlobalConf.getSignInUrl(), form);
    }

    /** Signs up a fresh user with password pass1234 and signs it in (the shipped users stay as they are). */
    private static JSONObject signUpDirect(String userid, String phone) throws Exception {
        // The profile goes as one JSON string under the form key data, with sex as a boolean.
        JSONObject data = new JSONObject().put("userid", userid).put("username", "Test user")
                .put("password", "pass1234").put("sex", true).put("education", 0).put("profession", 0)
                .put("major", "Ecology").put("units", "Field station").put("phone", phone)
                .put("email", "a.b@example.org");
        String answer = HttpUtils.post(GlobalConf.getSignUpUrl(), Collections.singletonMap("data", data.toString()));
        // Sign-up has to answer code 0; the returned sign-in answer supplies uuid and password_e
        // for TestHost.signedIn.
        assertEquals(0, new JSONObject(answer).getInt("code"));
        return new JSONObject(validate(userid, "pass1234"));
    }
}
