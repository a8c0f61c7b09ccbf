/*
 * Tests the About, account, password and third-party binding screens against the server that
 * CloudServer.start() runs once for the class. Before each test, setUp empties the application's
 * activity stack, chooses the server environment and clears cookies. Tests that need a user create
 * one with signUp, which fills GlobalInfo.user's id and e-mail. Results are checked through the
 * sleepace_sp preferences, through fresh logins, through GlobalInfo, and through the intents and
 * dialogs the screens start, which Robolectric records rather than runs.
 */
package com.renledex.xiangshui.mine.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.AuthActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** About, account, password and third-party binding against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() {
        // screens that earlier test classes left on the application's static stack are gone with their sandbox
        while (SleepaceApplication.getInstance().popActivity() != null) {
        }
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
    }

    private static SharedPreferences sp() {
        // The same sleepace_sp file, opened in mode 0, that the screens write the password, user
        // info and third-party key to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sleepace_sp", 0);
    }

    /**
     * Returns the login status instead of asserting it, so a test can check which password is
     * currently accepted. Clearing cookies first keeps the earlier session out of the request.
     */
    private static int login(String account, String password) throws Exception {
        NetUtils.clearCookie();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", account);
        args.put("password", password);
        return new JSONObject(NetUtils.post(WebUrlConfig.URL_LOGIN, args)).getInt("status");
    }

    /** A new e-mail account, signed in; GlobalInfo.user is that user. */
    private static String signUp() throws Exception {
        String email = "set" + System.nanoTime() + "@mail.example";
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", email);
        args.put("password", "secret1");
        args.put("way", "1");
        JSONObject res = new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args));
        assertEquals(0, res.getInt("status"));
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(res.getJSONObject("data").getJSONObject("user").getInt("userId"));
        // Besides the id, the e-mail is recorded on GlobalInfo.user.
        GlobalInfo.user.email = email;
        return email;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        JobTests.waitIdle(condition, 10000);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aboutOffersTheNewAppWhichIsDownloadedOnRetryAndInstalled() throws Exception {
        // A current version code of 0 makes the server's version the newer one. The wait lasts
        // until the callback receives what 0, and only then is About opened, whose update row
        // starts UpgradeActivity.
        GlobalInfo.appVerInfo.curVerCode = 0;
        final int[] checked = {-1};
        CheckUpdateUtil.checkUpdate((what, obj) -> checked[0] = what, RuntimeEnvironment.getApplication());
        waitFor(() -> checked[0] == 0);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_item_update).performClick();
        Intent upgrade = shadowOf(about).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        // the package is missing on the server at first: the download fails and offers a retry
        String apk = GlobalInfo.appVerInfo.fileUrl;
        // Points the download at a path the server does not have; the real URL is kept in apk and
        // restored before the retry.
        GlobalInfo.appVerInfo.fileUrl = WebUrlConfig.SERVER_HOST + "/missing.apk";
        final UpgradeActivity download = Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup().get();
        // The OK button's tag becomes retry once the download has failed.
        waitFor(() -> "retry".equals(download.findViewById(R.id.btn_ok).getTag()));
        GlobalInfo.appVerInfo.fileUrl = apk;
        // Retrying with the restored URL downloads the package and leads to the install intent.
        download.findViewById(R.id.btn_ok).performClick();
        final Intent[] install = new Intent[1];
        // Polls the started intents until the install intent shows up. Once install[0] is set, the
        // first test short-circuits, so later polls pop nothing more.
        waitFor(() -> install[0] != null || (install[0] = shadowOf(download).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The install intent's data is a local file path, and the file holds the downloaded bytes.
        assertTrue(new File(install[0].getData().getPath()).length() > 0);
    }

    @Test
    public void aboutOpensTheTermsAndClearsCrashLogs() throws Exception {
        // Creates a crash log in CrashHandler.LOG_DIR; the assertion also passes if the file is
        // left over from an earlier run.
        File log = new File(CrashHandler.LOG_DIR, "crash-1.log");
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile() || log.exists());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_item_terms).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(SleepUtil.getDescUrl("terms"), terms.getStringExtra("extra_url"));
        // The clear-data item deletes the crash logs at once, with no dialog to confirm.
        about.findViewById(R.id.clear_data).performClick();
        assertFalse(log.exists());
    }

    @Test
    public void passwordChangeNeedsSixNewCharactersThenTakesEffect() throws Exception {
        String email = signUp();
        final EditPswActivity edit = Robolectric.buildActivity(EditPswActivity.class).setup().get();
        type(edit, R.id.edit_psw_et_old_psw, "secret1");
        // Neither "short" (5 characters) nor the unchanged secret1 leaves a different password
        // behind, so logging in with secret1 still succeeds.
        type(edit, R.id.et_psw_et_new_psw, "short");
        edit.findViewById(R.id.edit_psw_btn_submit).performClick();
        type(edit, R.id.et_psw_et_new_psw, "secret1");
        edit.findViewById(R.id.edit_psw_btn_submit).performClick();
        assertEquals(0, login(email, "secret1"));

        type(edit, R.id.et_psw_et_new_psw, "secret9");
        edit.findViewById(R.id.edit_psw_btn_submit).performClick();
        // A valid new password is sent and the screen finishes once the server accepts it; the new
        // password is also saved under password in the preferences.
        waitFor(edit::isFinishing);
        assertEquals("secret9", sp().getString("password", null));
        assertEquals(0, login(email, "secret9"));
    }

    @Test
    public void weixinIsBoundThenUnbound() throws Exception {
        signUp();
        String uid = "wxb" + System.nanoTime();
        // These properties supply the profile the third-party sign-in returns. The uid is unique
        // per run, so every run binds a new account.
        System.setProperty("umeng.profile.uid", uid);
        System.setProperty("umeng.profile.openid", "open-" + uid);
        System.setProperty("umeng.profile.screen_name", "Wei");
        try {
            final AccountManagerActivity account = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
            account.findViewById(R.id.accout_manager_item_wechat).performClick();
            // The first tap on the accout_manager_item_wechat row binds the account, after which
            // the user's platform list holds one entry with that uid.
            waitFor(() -> GlobalInfo.user.platforms.size() == 1);
            assertEquals(uid, GlobalInfo.user.platforms.get(0).uid);

            // bound: the row now opens the unbind screen
            account.findViewById(R.id.accout_manager_item_wechat).performClick();
            Intent unbindIntent = shadowOf(account).getNextStartedActivity();
            assertEquals(100, unbindIntent.getIntExtra("key_from_flag", -1));
            // THIRD_PART_LOGIN_KEY is set to 3 before the unbind screen opens; after unbinding it
            // reads 0.
            sp().edit().putInt("THIRD_PART_LOGIN_KEY", 3).commit();
            final BindWechatActivity unbind = Robolectric.buildActivity(BindWechatActivity.class, unbindIntent).setup().get();
            unbind.findViewById(R.id.bind_wechat_tv_unbind).performClick();
            // Confirming the unbind dialog with its left button starts AuthActivity with
            // extra_operation 1.
            ShadowDialog.getLatestDialog().findViewById(R.id.unified_btn_left).performClick();
            Intent auth = shadowOf(unbind).getNextStartedActivity();
            assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
            assertEquals(1, auth.getIntExtra("extra_operation", -1));
            // AuthActivity never runs here, so its success result is fed back by hand. Operation 1
            // with extra_result true lets the unbind go on to the server.
            shadowOf(unbind).receiveResult(auth, Activity.RESULT_OK,
                    new Intent().putExtra("extra_operation", 1).putExtra("extra_result", true));
            waitFor(unbind::isFinishing);
            assertTrue(GlobalInfo.user.platforms.isEmpty());
            assertEquals(0, sp().getInt("THIRD_PART_LOGIN_KEY", -1));
        } finally {
            // Runs even when an assertion above fails.
            System.clearProperty("umeng.profile.uid");
        }
    }

    @Test
    public void logoutIsRefusedDuringPhoneMonitoringOtherwiseClearsTheSession() throws Exception {
        signUp();
        // Seeds a stored password and user info, so the logout can be seen to blank them.
        sp().edit().putString("password", "secret1").putString("userInfo", "{}").commit();
        AccountManagerActivity account = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        GlobalInfo.setSceneStatus(true);
        account.findViewById(R.id.accout_manager_tv_logout).performClick();
        // While scene status is true, the tap still shows a dialog, but that dialog has no
        // exit-confirm button.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_confirm));

        GlobalInfo.setSceneStatus(false);
        account.findViewById(R.id.accout_manager_tv_logout).performClick();
        // With scene status false, the confirm button exists; pressing it starts LoginActivity and
        // writes empty strings, not removals, for password and userInfo.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_exit_confirm).performClick();
        assertEquals(LoginActivity.class.getName(), next(account));
        assertEquals("", sp().getString("password", null));
        assertEquals("", sp().getString("userInfo", null));
    }
}
