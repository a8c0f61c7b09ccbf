/*
 * Drives the sign-in, sign-up and update-check flows end to end. Each test first seeds the
 * "sleepace_sp" preferences or registers a fresh account through NetUtils. It then builds
 * LoginActivity or RegisterActivity under Robolectric, or starts the app through Launcher.launch,
 * clicks views, and checks which activity was started next and what was saved. Hosts run once for
 * the whole class, and every test reselects environment 3 and drops cookies, so each test begins
 * signed out against the same servers. Replies come from background work, so results are read
 * through waitFor, which polls JobTests.waitIdle with a limit of 10000, or through
 * settleWithoutScreen when the expected outcome is that nothing opens.
 */
package com.renledex.xiangshui.splash.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.hosts.Hosts;
import com.renledex.xiangshui.hosts.Launcher;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in, sign-up and the update check, through Login, Register and Splash against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        // Runs once before any test in the class; stopHosts below is its counterpart after the
        // last test.
        Hosts.start();
    }

    @AfterClass
    public static void stopHosts() {
        Hosts.stop();
    }

    @Before
    public void setUp() {
        // Environment 3 fixes the WebUrlConfig addresses NetUtils posts to; resetting it here
        // undoes a switch a test may leave behind, and DevJobsTest also restores it.
        WebUrlConfig.initEnvironment(3);
        // Drops the session of an earlier test's sign-in, so each test starts signed out.
        NetUtils.clearCookie();
    }

    private static SharedPreferences sp() {
        // The app's preference file (mode 0, private); tests write account, password and
        // third-party keys here to steer LoginActivity and Launcher.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sleepace_sp", 0);
    }

    private static String signUp(String password) throws Exception {
        // System.nanoTime makes each address new, so sign-up never collides with an account an
        // earlier test registered on the same server.
        String email = "acct" + System.nanoTime() + "@mail.example";
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", email);
        args.put("password", password);
        // Way "1" goes with e-mail accounts in these tests; phone accounts use "2".
        args.put("way", "1");
        // Registration fails the test at once unless the reply status is 0.
        assertEquals(0, new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args)).getInt("status"));
        // Registration leaves the new account signed in; clearing the cookie returns the caller to
        // a signed-out state.
        NetUtils.clearCookie();
        return email;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        JobTests.waitIdle(condition, 10000);
    }

    /** The next screen the activity starts, waiting for the background work behind it. */
    private static Intent nextScreen(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // Robolectric's getNextStartedActivity removes the intent it returns, so polling again
        // after a hit would yield null and lose it. The short-circuit on next[0] != null keeps the
        // first intent found.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Lets background replies arrive; asserts that no screen was opened meanwhile. */
    private static void settleWithoutScreen(Activity activity) throws Exception {
        // 50 rounds of idling the main looper and sleeping 20 ms give replies about one second to
        // arrive and run their handlers; the check afterwards only proves nothing opened within
        // that window.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void installWeixin() {
        PackageInfo info = new PackageInfo();
        // Registering this package with the shadow package manager lets app code that checks for
        // it find it installed.
        info.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void manualLoginRejectsAWrongPasswordThenOpensProfileSetup() throws Exception {
        String email = signUp("secret1");
        // Empty saved credentials keep an earlier test's account out of this sign-in.
        sp().edit().putString("account", "").putString("password", "").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_account, email);
        type(login, R.id.login_password, "wrong12");
        login.findViewById(R.id.login).performClick();
        // A wrong password must leave the screen in place: settleWithoutScreen fails if any
        // activity was started.
        settleWithoutScreen(login);

        // The account field still holds the typed e-mail; only the password changes for the second
        // try.
        type(login, R.id.login_password, "secret1");
        login.findViewById(R.id.login).performClick();
        Intent next = nextScreen(login);
        // a new account has gender 0
        assertEquals(SexSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("extra_from"));
        // A successful sign-in stores the account in the preferences.
        assertEquals(email, sp().getString("account", null));
    }

    @Test
    public void autoLoginWithAStalePasswordForgetsIt() throws Exception {
        String email = signUp("secret1");
        // The saved password differs from the registered one, so Launcher's start-up sign-in is
        // rejected.
        sp().edit().putString("account", email).putString("password", "changed1").commit();
        // Launcher.launch returns the activity it ends on; only the preference side effect is
        // checked here.
        Launcher.launch();
        // status 2017: the saved password is dropped, so the next start does not try it again
        assertEquals("", sp().getString("password", null));
    }

    @Test
    public void aFacebookLoginWithoutItsSavedUidStartsOnTheSignInScreen() throws Exception {
        // Third-party login key 3 and type 103 with an empty saved uid: Launcher must fall back to
        // LoginActivity instead of signing in.
        sp().edit().putString("account", "").putString("password", "").putInt("THIRD_PART_LOGIN_KEY", 3)
                .putInt("third_login_type", 103).putString("facebook_login_uid", "")
                .putString("facebook_login_name", "").commit();
        try {
            assertEquals(LoginActivity.class, Launcher.launch().getClass());
        } finally {
            // In finally, so a failed assertion still resets these keys; otherwise later tests
            // would start with this third-party state.
            sp().edit().putInt("THIRD_PART_LOGIN_KEY", 0).remove("third_login_type").commit();
        }
    }

    @Test
    public void forgotPasswordOffersEmailAndPhone() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forget_password).performClick();
        // The dialog's confirm button leads to the e-mail reset in PasswordSetActivity, and its
        // cancel button, used below, leads to ForgetPhoneActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_confirm).performClick();
        // Read without waiting: the click starts the next screen directly.
        Intent email = shadowOf(login).getNextStartedActivity();
        assertEquals(PasswordSetActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("LoginActivity", email.getStringExtra("extra_from"));

        // A second click shows a fresh dialog, and getLatestDialog returns that one.
        login.findViewById(R.id.login_forget_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_cancel).performClick();
        assertEquals(ForgetPhoneActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weixinSignUpThenSilentReLoginFromSplash() throws Exception {
        installWeixin();
        String uid = "wx" + System.nanoTime();
        // These system properties supply the third-party profile for this run; the nanoTime uid
        // makes this a first login, and the asserts below check that it was saved.
        System.setProperty("umeng.profile.uid", uid);
        System.setProperty("umeng.profile.openid", "open-" + uid);
        System.setProperty("umeng.profile.screen_name", "Wei");
        try {
            sp().edit().putString("account", "").putString("password", "").commit();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.findViewById(R.id.register_weixin_iv).performClick();
            Intent next = nextScreen(login);
            // first login: profile setup
            assertEquals(SexSelectActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(uid, sp().getString("third_login_uid", null));
            assertEquals("open-" + uid, sp().getString("third_login_openId", null));
            assertEquals(3, sp().getInt("THIRD_PART_LOGIN_KEY", 0));
            // Kept to compare against after the silent re-login.
            int userId = GlobalInfo.user.getUserId();

            // the next start signs the same user in again without asking
            GlobalInfo.user.setUserId(0);
            NetUtils.clearCookie();
            Activity screen = Launcher.launch();
            // Either MainActivity or SynDataActivity counts as reaching the app; on failure the
            // message names the actual class.
            assertTrue(screen.getClass().getName(),
                    screen instanceof MainActivity || screen instanceof SynDataActivity);
            assertEquals(userId, GlobalInfo.user.getUserId());
        } finally {
            // Runs even on failure; THIRD_PART_LOGIN_KEY back at 0 keeps Launcher in other tests
            // from attempting a third-party sign-in.
            System.clearProperty("umeng.profile.uid");
            sp().edit().putInt("THIRD_PART_LOGIN_KEY", 0).commit();
        }
    }

    @Test
    public void phoneSignUpChecksTheCodeBeforeThePasswordStep() throws Exception {
        // 136 plus the last eight digits of nanoTime, zero-padded by %08d, gives 11 digits; e.g.
        // nanoTime 123456789012 yields "13656789012".
        String phone = "136" + String.format("%08d", System.nanoTime() % 100000000);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_phone_num, phone);
        register.findViewById(R.id.register_get_code).performClick();
        // The recorded code's property key carries "+86 " although only the bare number was typed.
        waitFor(() -> System.getProperty("cloud.sms.+86 " + phone) != null);
        String code = System.getProperty("cloud.sms.+86 " + phone);
        ((CheckBox) register.findViewById(R.id.regist_clause)).setChecked(true);

        // Picks a code that differs from the real one: "1111" if the real code is "0000", else
        // "0000", so this first attempt is always wrong.
        type(register, R.id.register_phone_code, code.equals("0000") ? "1111" : "0000");
        register.findViewById(R.id.regist_eintragung).performClick();
        // A wrong code must not open the password step.
        settleWithoutScreen(register);

        type(register, R.id.register_phone_code, code);
        register.findViewById(R.id.regist_eintragung).performClick();
        Intent next = nextScreen(register);
        assertEquals(PasswordSetActivity.class.getName(), next.getComponent().getClassName());
        // Way 2 marks a phone sign-up; the number and the checked code travel on to
        // PasswordSetActivity, which finishes the account.
        assertEquals(2, next.getIntExtra(RegisterActivity.EXTRA_REGISTER_WAY, 0));
        assertEquals(phone, next.getStringExtra(RegisterActivity.EXTRA_PHONE_NUMBER));
        assertEquals(code, next.getStringExtra(RegisterActivity.EXTRA_VERFICATIONCODE));
    }

    @Test
    public void emailSignUpOpensProfileSetupAndRefusesATakenAddress() throws Exception {
        String taken = signUp("secret1");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Switches the form to e-mail registration before the e-mail fields are filled.
        register.findViewById(R.id.email_way_regist).performClick();
        ((CheckBox) register.findViewById(R.id.regist_clause)).setChecked(true);
        type(register, R.id.register_email_num, taken);
        type(register, R.id.register_email_psw, "secret2");
        // The address is already registered by signUp, so this attempt must be refused.
        register.findViewById(R.id.regist_eintragung).performClick();
        // status 2009
        settleWithoutScreen(register);

        // Prefixing "new" to a unique address gives another unused one.
        String email = "new" + taken;
        type(register, R.id.register_email_num, email);
        register.findViewById(R.id.regist_eintragung).performClick();
        assertEquals(SexSelectActivity.class.getName(), nextScreen(register).getComponent().getClassName());
        assertEquals(email, sp().getString("account", null));
        // The password typed for the refused attempt is still in its field and is what gets saved.
        assertEquals("secret2", sp().getString("password", null));
        assertTrue(GlobalInfo.user.getUserId() != 0);
    }

    @Test
    public void theTermsLinkOpensTheLicence() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView clause = (TextView) register.findViewById(R.id.register_tv_clause);
        // The clause text carries clickable spans; the first one opens the licence.
        ClickableSpan[] links = ((Spanned) clause.getText()).getSpans(0, clause.length(), ClickableSpan.class);
        // Calling the span's onClick directly has the same effect as a tap on it.
        links[0].onClick(clause);
        Intent web = shadowOf(register).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(WebUrlConfig.URL_USER_LICENCE, web.getStringExtra("extra_url"));
    }

    @Test
    public void updateCheckReadsTheNewestApp() throws Exception {
        // With both codes at 0, hasNewVersion below can only be true because the check read a
        // newer version from the server.
        GlobalInfo.appVerInfo.curVerCode = 0;
        GlobalInfo.appVerInfo.newVerCode = 0;
        final int[] result = {-1};
        // The callback stores its what code; -1 means no reply yet, and 0 is the code expected on
        // success.
        CheckUpdateUtil.checkUpdate((what, obj) -> result[0] = what, RuntimeEnvironment.getApplication());
        waitFor(() -> result[0] != -1);
        assertEquals(0, result[0]);
        assertTrue(GlobalInfo.appVerInfo.hasNewVersion());
        assertTrue(GlobalInfo.appVerInfo.fileUrl.startsWith("http"));
    }
}
