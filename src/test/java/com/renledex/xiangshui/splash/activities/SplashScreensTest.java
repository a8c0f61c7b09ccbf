/*
 * Opens each start and account screen directly with the intent its caller would build, clicks its
 * buttons, and checks the next started activity. It also posts to the server through NetUtils to
 * check what the server now holds. CloudServer starts once per class; before each test,
 * environment 3 is reselected and cookies are dropped, so each test begins signed out. Helpers
 * build argument maps from key/value pairs, read reply status codes, wait for SMS codes the server
 * records as system properties, and name the next started activity or return null.
 */
package com.renledex.xiangshui.splash.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start and account screens, opened with the intents their callers build, against the cloud
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test in the class.
        CloudServer.start();
    }

    @Before
    public void setUp() {
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
    }

    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Even positions are keys cast to String and odd positions are values; an odd count throws
        // on kv[i + 1], e.g. args("a", 1, "b") fails at i = 2.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static int post(String path, Object... kv) throws Exception {
        // Only the reply's status field is returned; a reply without it makes getInt throw.
        return new JSONObject(NetUtils.post(path, args(kv))).getInt("status");
    }

    /** A new e-mail account, signed in. */
    private static String signUp() throws Exception {
        String email = "start" + System.nanoTime() + "@mail.example";
        // Unlike AccountJobsTest's helper, this keeps the cookie, so the caller stays signed in as
        // the new account.
        assertEquals(0, post(WebUrlConfig.URL_REGIST, "account", email, "password", "secret1", "way", "1"));
        return email;
    }

    /** The SMS code the stand-in sent to this phone account. */
    private static String smsCode(String account) throws Exception {
        // The code may be recorded by background work after the request, so this polls until the
        // property exists.
        waitFor(() -> System.getProperty("cloud.sms." + account) != null);
        return System.getProperty("cloud.sms." + account);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        JobTests.waitIdle(condition, 10000);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started; each call consumes one intent, so successive calls return
        // starts in order.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void welcomeLeadsToLoginOrSignUp() {
        // SplashActivity: new Intent(this, WelcomActivity.class), no extras
        WelcomActivity welcom = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        welcom.findViewById(R.id.welcom_btn_login).performClick();
        // Read right after each click, so each assertion sees the screen that click opened.
        assertEquals(LoginActivity.class.getName(), next(welcom));
        welcom.findViewById(R.id.welcom_btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(), next(welcom));
    }

    @Test
    public void guideOpensMainOnTheDevicePicker() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.user_guide_btn_start).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("GuideActivity", next.getStringExtra("extra_from"));
        assertTrue(next.getBooleanExtra("go_to_device", false));
        // The guide closes itself after opening Main.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void sexSelectSavesTheGenderThenOpensMain() throws Exception {
        signUp();
        // LoginActivity, gender 0: extra_from "login"
        final SexSelectActivity activity = Robolectric.buildActivity(SexSelectActivity.class,
                new Intent().putExtra("extra_from", "login")).setup().get();
        // Next stays disabled until a gender is chosen.
        assertFalse(activity.findViewById(R.id.sex_select_btn_next).isEnabled());
        ((RadioButton) activity.findViewById(R.id.sex_select_rb_female)).setChecked(true);
        activity.findViewById(R.id.sex_select_btn_next).performClick();
        // Waits for the activity to finish, after the click's background work, before reading
        // results.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), next(activity));
        // Choosing female stores gender 2, locally here and on the server below.
        assertEquals(2, GlobalInfo.user.gender);
        // the profile as the server keeps it
        JSONObject info = new JSONObject(NetUtils.post(WebUrlConfig.URL_EDIT_USERINFO, null)).getJSONObject("data");
        assertEquals(2, info.getInt("gender"));
    }

    @Test
    public void passwordSetFinishesAPhoneSignUp() throws Exception {
        // 138 plus the last eight digits of nanoTime gives a fresh 11-digit number, as in
        // AccountJobsTest.
        String phone = "138" + String.format("%08d", System.nanoTime() % 100000000);
        // RegisterActivity has asked for the code and checked it, then opens this screen
        assertEquals(0, post(WebUrlConfig.GET_VERIFICATION_CODE_URL, "account", "+86 " + phone, "way", "2"));
        Intent intent = new Intent().putExtra("extra_from", "RegisterActivity")
                .putExtra(RegisterActivity.EXTRA_REGISTER_WAY, 2)
                .putExtra(RegisterActivity.EXTRA_PHONE_NUMBER, phone)
                .putExtra(RegisterActivity.EXTRA_VERFICATIONCODE, smsCode("+86 " + phone));
        final PasswordSetActivity activity = Robolectric.buildActivity(PasswordSetActivity.class, intent).setup().get();
        type(activity, R.id.password_set_et_psw, "secret1");
        type(activity, R.id.password_set_et_psw2, "secret1");
        activity.findViewById(R.id.password_set_btn_submit).performClick();
        waitFor(activity::isFinishing);
        Intent sex = shadowOf(activity).getNextStartedActivity();
        assertEquals(SexSelectActivity.class.getName(), sex.getComponent().getClassName());
        assertEquals("RegisterActivity", sex.getStringExtra("extra_from"));
        // The account is saved with the "+86 " prefix although the intent carried the bare number.
        assertEquals("+86 " + phone, activity.mSp.getString("account", null));

        NetUtils.clearCookie();
        // Signing in afresh with the chosen password proves the account was created with it.
        assertEquals(0, post(WebUrlConfig.URL_LOGIN, "account", "+86 " + phone, "password", "secret1"));
    }

    @Test
    public void passwordSetResetsByEmail() throws Exception {
        String email = signUp();
        // LoginActivity's forgot-password dialog, e-mail: extra_from "LoginActivity"
        final PasswordSetActivity activity = Robolectric.buildActivity(PasswordSetActivity.class,
                new Intent().putExtra("extra_from", "LoginActivity")).setup().get();
        type(activity, R.id.password_set_et_email, email);
        activity.findViewById(R.id.password_set_btn_submit).performClick();
        waitFor(activity::isFinishing);
        // the server mailed a new password, so the old one no longer signs in
        NetUtils.clearCookie();
        // Status 2017 is also what a wrong password gets in CloudApiTest, so the old password is
        // no longer valid.
        assertEquals(2017, post(WebUrlConfig.URL_LOGIN, "account", email, "password", "secret1"));
    }

    @Test
    public void forgetPhoneResetsThePasswordBySmsCode() throws Exception {
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000);
        // The phone account is registered directly, with the code requested just before.
        assertEquals(0, post(WebUrlConfig.GET_VERIFICATION_CODE_URL, "account", "+86 " + phone, "way", "2"));
        assertEquals(0, post(WebUrlConfig.URL_REGIST, "account", "+86 " + phone, "password", "secret1", "way", "2",
                "code", smsCode("+86 " + phone)));
        // Removing the used code makes smsCode below wait for the one the reset screen requests
        // instead of returning this old value.
        System.clearProperty("cloud.sms.+86 " + phone);
        // Signed out, as the screen would be reached from the sign-in page.
        NetUtils.clearCookie();

        // LoginActivity's forgot-password dialog, phone: extra_from "LoginActivity"
        final ForgetPhoneActivity activity = Robolectric.buildActivity(ForgetPhoneActivity.class,
                new Intent().putExtra("extra_from", "LoginActivity")).setup().get();
        type(activity, R.id.forget_phone_et_phone, phone);
        activity.findViewById(R.id.forget_phone_btn_code).performClick();
        // smsCode polls until the code sent by the click above is recorded.
        type(activity, R.id.forget_phone_et_code, smsCode("+86 " + phone));
        type(activity, R.id.forget_phone_et_psw, "secret2");
        activity.findViewById(R.id.forget_phone_btn_submit).performClick();
        waitFor(activity::isFinishing);
        // Signing in with the new password proves the reset took effect.
        assertEquals(0, post(WebUrlConfig.URL_LOGIN, "account", "+86 " + phone, "password", "secret2"));
    }
}
