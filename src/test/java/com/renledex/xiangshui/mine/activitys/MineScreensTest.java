package com.renledex.xiangshui.mine.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TimePicker;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devices.activitys.NoneFriendActivity;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Mine screens, opened as MineFragment and AccountManagerActivity open them. The server jobs
 * (profile, bind, messages, friends, reminder and feedback saves) need the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MineScreensTest {

    @Test
    public void settingSwitchesKeepFrontAndOpensAboutAndAccount() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SlipButton keepFront = (SlipButton) activity.findViewById(R.id.setting_sb_keep_front);
        keepFront.performClick();
        assertEquals(keepFront.isChecked(), activity.mSp.getBoolean(Constants.SP_KEY_KEEP_ACTIVITY_FRONT, false));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("brocast_keep_activity_front_change", sent.get(sent.size() - 1).getAction());

        activity.findViewById(R.id.setting_item_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.setting_item_account).performClick();
        assertEquals(AccountManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userInfoShowsTheProfile() {
        GlobalInfo.user.nickname = "Lin";
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        assertEquals("Lin", ((EditText) activity.findViewById(R.id.user_info_et_nickname)).getText().toString());
        activity.findViewById(R.id.user_info_item_account).performClick();
        assertEquals(AccountManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bindAccountTakesAPhoneForType2() {
        // AccountManagerActivity: startActivityWithBundle(BindAccountActivity.class, {extra_type: 2})
        BindAccountActivity activity = Robolectric.buildActivity(BindAccountActivity.class,
                new Intent().putExtra("extra_type", 2)).setup().get();
        EditText account = (EditText) activity.findViewById(R.id.bind_account_et_account);
        assertEquals(activity.getString(R.string.bind_account_phone), account.getHint().toString());
    }

    @Test
    public void messageCenterClearsTheUnreadCount() {
        GlobalInfo.mUnReadMessage = 3;
        Robolectric.buildActivity(MessageCenterActivity.class).setup();
        assertEquals(0, GlobalInfo.mUnReadMessage);
    }

    @Test
    public void friendCenterOpens() {
        FriendCenterActivity activity = Robolectric.buildActivity(FriendCenterActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.friend_center_btn_add).isEnabled());
    }

    @Test
    public void sleepRemindShowsTheCurrentReminder() {
        GlobalInfo.sleepConfig.sleepRemind.flag = 1;
        GlobalInfo.sleepConfig.sleepRemind.startHour = 22;
        GlobalInfo.sleepConfig.sleepRemind.startMinute = 30;
        SleepRemindActivity activity = Robolectric.buildActivity(SleepRemindActivity.class).setup().get();
        TimePicker time = (TimePicker) activity.findViewById(R.id.sleep_remind_tp_time);
        assertEquals(22, (int) time.getCurrentHour());
        assertEquals(30, (int) time.getCurrentMinute());
        assertTrue(((SlipButton) activity.findViewById(R.id.sleep_remind_sb_switch)).isChecked());
    }

    @Test
    public void feedbackNeedsContent() {
        SuggestionFeedbackActivity activity = Robolectric.buildActivity(SuggestionFeedbackActivity.class).setup().get();
        activity.findViewById(R.id.feedback_btn_submit).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noneFriendLeadsToTheFriendCenter() {
        NoneFriendActivity activity = Robolectric.buildActivity(NoneFriendActivity.class).setup().get();
        activity.findViewById(R.id.none_friend_btn_add).performClick();
        assertEquals(FriendCenterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
