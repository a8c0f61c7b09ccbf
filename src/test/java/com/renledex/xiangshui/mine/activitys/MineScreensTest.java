/*
 * Tests the Mine screens one at a time by building each activity directly with Robolectric. Where
 * a screen saves data, the result is checked in GlobalInfo and also by querying the server that
 * CloudServer.start() brings up once for the class. Tests that need a user first register a fresh
 * e-mail account with signUp, and NetUtils keeps that session's cookie for later posts. setUp
 * chooses the server environment and clears cookies before every test. Background work is awaited
 * with waitFor, usually until the activity is finishing, which these screens reach after a
 * successful save.
 */
package com.renledex.xiangshui.mine.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devices.activitys.NoneFriendActivity;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Mine screens, opened as MineFragment and AccountManagerActivity open them; their saves go to
 * the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MineScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; every test that posts goes to it through
        // WebUrlConfig's URLs.
        CloudServer.start();
    }

    @Before
    public void setUp() {
        // Runs before each test; clearing cookies drops the previous test's session, so no
        // signed-in user carries over.
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
    }

    /**
     * Builds request parameters from alternating key and value arguments. For example,
     * args("account", a, "password", p) gives {account=a, password=p}. An odd number of arguments
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** A new e-mail account, signed in; GlobalInfo.user is that user. */
    private static String signUp() throws Exception {
        // nanoTime makes each address unique, so several users can be registered against the one
        // running server, as the friend test does.
        String email = "mine" + System.nanoTime() + "@mail.example";
        JSONObject res = new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST,
                args("account", email, "password", "secret1", "way", "1")));
        // Status 0 is the success code; any other value fails here rather than in a later step.
        assertEquals(0, res.getInt("status"));
        // A new User replaces the earlier one, and only the id from the response is copied onto
        // it.
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(res.getJSONObject("data").getJSONObject("user").getInt("userId"));
        return email;
    }

    private static void signIn(String email) throws Exception {
        // Clears the current session first, so later posts carry the cookie of the account signed
        // in here.
        NetUtils.clearCookie();
        JSONObject res = new JSONObject(NetUtils.post(WebUrlConfig.URL_LOGIN, args("account", email, "password", "secret1")));
        assertEquals(0, res.getInt("status"));
        // Only the id is changed; the rest of GlobalInfo.user stays as the last signUp left it.
        GlobalInfo.user.setUserId(res.getJSONObject("data").getJSONObject("user").getInt("userId"));
    }

    /** The signed-in user's profile as the server keeps it. */
    private static JSONObject profile() throws Exception {
        // Posting to the edit-user-info URL with no parameters returns the profile of whichever
        // user the current cookie belongs to, found under data.
        return new JSONObject(NetUtils.post(WebUrlConfig.URL_EDIT_USERINFO, null)).getJSONObject("data");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition through the shared JobTests helper, with a limit of 10000.
        JobTests.waitIdle(condition, 10000);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String next(Activity activity) {
        // Pops the next started intent and returns its target class; it throws
        // NullPointerException if the click started nothing.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingSwitchesKeepFrontAndOpensAboutAndAccount() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SlipButton keepFront = (SlipButton) activity.findViewById(R.id.setting_sb_keep_front);
        // Turning the switch on saves the keep-front flag in the activity's preferences and
        // broadcasts the change. Only the last broadcast sent is checked.
        keepFront.performClick();
        assertTrue(activity.mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("brocast_keep_activity_front_change", sent.get(sent.size() - 1).getAction());

        activity.findViewById(R.id.setting_item_about).performClick();
        assertEquals(AboutActivity.class.getName(), next(activity));
        activity.findViewById(R.id.setting_item_account).performClick();
        assertEquals(AccountManagerActivity.class.getName(), next(activity));
    }

    @Test
    public void userInfoSavesTheProfile() throws Exception {
        signUp();
        final UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        type(activity, R.id.user_info_et_nickname, "Lin");
        ((RadioButton) activity.findViewById(R.id.user_info_rb_male)).setChecked(true);
        activity.findViewById(R.id.user_info_btn_save).performClick();
        // The save goes to the server in the background and the activity finishes once it returns.
        // After that, both the global user and the server copy hold the new nickname.
        waitFor(activity::isFinishing);
        assertEquals("Lin", GlobalInfo.user.nickname);
        assertEquals("Lin", profile().getString("nickname"));
        assertEquals(1, profile().getInt("gender"));
    }

    @Test
    public void bindAccountBindsAPhoneByCode() throws Exception {
        signUp();
        // Builds an 11-digit number from 137 plus the low eight digits of nanoTime, zero-padded.
        // For example, 12345 gives 13700012345.
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000);
        // AccountManagerActivity: startActivityWithBundle(BindAccountActivity.class, {extra_type: 2})
        final BindAccountActivity activity = Robolectric.buildActivity(BindAccountActivity.class,
                new Intent().putExtra("extra_type", 2)).setup().get();
        type(activity, R.id.bind_account_et_account, phone);
        activity.findViewById(R.id.bind_account_btn_code).performClick();
        // The server places each SMS code in a system property named after the phone with its +86
        // prefix. The wait lasts until that property appears, and the code is then typed in.
        waitFor(() -> System.getProperty("cloud.sms.+86 " + phone) != null);
        type(activity, R.id.bind_account_et_code, System.getProperty("cloud.sms.+86 " + phone));
        type(activity, R.id.bind_account_et_psw, "secret1");
        activity.findViewById(R.id.bind_account_btn_bind).performClick();
        waitFor(activity::isFinishing);
        // The bound number is stored with the +86 prefix, which the typed number did not have.
        assertEquals("+86 " + phone, GlobalInfo.user.mobile);
        assertEquals("+86 " + phone, profile().getString("mobile"));
    }

    @Test
    public void messageCenterClearsTheUnreadCount() {
        // MineFragment's message row; the stand-in keeps no messages, so the list itself stays empty
        GlobalInfo.mUnReadMessage = 3;
        // Creating the screen is enough to zero the count; no message has to be opened.
        Robolectric.buildActivity(MessageCenterActivity.class).setup();
        assertEquals(0, GlobalInfo.mUnReadMessage);
    }

    @Test
    public void friendCenterAsksAcceptsAndOpensAFriend() throws Exception {
        // friend is registered first and me second, so the session and GlobalInfo.user belong to
        // me when the request is sent.
        String friend = signUp();
        String me = signUp();
        final FriendCenterActivity mine = Robolectric.buildActivity(FriendCenterActivity.class).setup().get();
        type(mine, R.id.friend_center_et_account, friend);
        mine.findViewById(R.id.friend_center_btn_add).performClick();
        // The account field empties once the request has gone through, and that is what the wait
        // watches for.
        waitFor(() -> ((EditText) mine.findViewById(R.id.friend_center_et_account)).length() == 0);

        // the friend signs in and finds the request on top of the list
        signIn(friend);
        FriendCenterActivity theirs = Robolectric.buildActivity(FriendCenterActivity.class).setup().get();
        final ListView list = (ListView) theirs.findViewById(R.id.friend_center_lv);
        // The pending request is the list's only row, and loading it sets the new-request flag.
        waitFor(() -> list.getCount() == 1);
        assertTrue(GlobalInfo.mHaveNewFriendRequest);
        // Tapping the pending request accepts it.
        shadowOf(list).performItemClick(0);
        // accepted: the list now holds the friend, cached for MineFragment's ranking row
        waitFor(() -> list.getCount() == 1 && !SPUtils.getWithUserId("friends", "[]").equals("[]"));
        assertTrue(SPUtils.getWithUserId("friends", "").contains(me.substring(0, me.indexOf('@'))));
        // A second tap, now on an accepted friend, opens SynDataActivity with the friend passed in
        // the EXTRA_USER extra.
        shadowOf(list).performItemClick(0);
        Intent syn = shadowOf(theirs).getNextStartedActivity();
        assertEquals(SynDataActivity.class.getName(), syn.getComponent().getClassName());
        assertNotNull(syn.getSerializableExtra(SynDataActivity.EXTRA_USER));
    }

    @Test
    public void sleepRemindSavesAndSchedulesTheReminder() throws Exception {
        signUp();
        final SleepRemindActivity activity = Robolectric.buildActivity(SleepRemindActivity.class).setup().get();
        ((SlipButton) activity.findViewById(R.id.sleep_remind_sb_switch)).setChecked(true);
        TimePicker time = (TimePicker) activity.findViewById(R.id.sleep_remind_tp_time);
        time.setCurrentHour(22);
        time.setCurrentMinute(30);
        activity.findViewById(R.id.sleep_remind_btn_save).performClick();
        waitFor(activity::isFinishing);
        // After the save, the local sleep config holds the hour, the server holds flag, hour and
        // minute, and AlarmManager has an alarm scheduled.
        assertEquals(22, GlobalInfo.sleepConfig.sleepRemind.startHour);
        JSONObject remind = new JSONObject(NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, null))
                .getJSONObject("data").getJSONObject("remind");
        assertEquals(1, remind.getInt("flag"));
        assertEquals(22, remind.getInt("hour"));
        assertEquals(30, remind.getInt("minute"));
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void feedbackIsSent() throws Exception {
        signUp();
        final SuggestionFeedbackActivity activity = Robolectric.buildActivity(SuggestionFeedbackActivity.class).setup().get();
        type(activity, R.id.feedback_et_content, "The alarm is too quiet");
        activity.findViewById(R.id.feedback_btn_submit).performClick();
        // Only the screen finishing is checked; that happens after the server accepts the text.
        waitFor(activity::isFinishing);
    }

    @Test
    public void noneFriendLeadsToTheFriendCenter() {
        NoneFriendActivity activity = Robolectric.buildActivity(NoneFriendActivity.class).setup().get();
        // With no friends yet, the add button leads to the friend centre.
        activity.findViewById(R.id.none_friend_btn_add).performClick();
        assertEquals(FriendCenterActivity.class.getName(), next(activity));
    }
}
