/*
 * Drives the Mine tab inside a fully set-up MainActivity under Robolectric, tapping rows and
 * reading the Intent each tap records in the shadow's started-activity queue. openMine binds
 * DeviceService, builds the activity, selects the tab, runs the main looper and drops any intent
 * already queued. After that, click and screen each pop one intent per tap, so every check must
 * follow exactly one tap that starts an activity. GlobalInfo fields and per-user preferences are
 * written before or between taps, and tearDown releases the manager SceneUtils returns after each
 * test.
 */
package com.renledex.xiangshui.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.NoneFriendActivity;
import com.renledex.xiangshui.mine.activitys.MessageCenterActivity;
import com.renledex.xiangshui.mine.activitys.SettingActivity;
import com.renledex.xiangshui.mine.activitys.SleepRemindActivity;
import com.renledex.xiangshui.mine.activitys.UserInfoActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The Mine tab as MainActivity's fourth tab shows it. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    @After
    public void tearDown() {
        // Runs after every test, so the manager obtained for the application is released rather
        // than handed on to the next test.
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).release();
    }

    private MainActivity openMine() {
        // the phone's AppManager binds DeviceService as the app's own service
        JobTests.bindDeviceService();
        // setup() takes the activity through create, start, resume and visible, so the tab bar
        // exists before the Mine button is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_menu_dt_mine)).performClick();
        // Runs the tasks pending on the main looper, so work posted by the tab switch has finished
        // before the Mine views are looked up.
        ShadowLooper.idleMainLooper();
        // Drops any activity started during setup or the tab switch, so the intent from the first
        // tapped row is the next one in the queue.
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /**
     * Returns null if the tap started nothing, which screen would then hit on getComponent.
     */
    private static Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static String screen(MainActivity main, int id) {
        return click(main, id).getComponent().getClassName();
    }

    @Test
    public void theRowsOpenTheirScreensAndTheBellClearsTheUnreadCount() {
        // Both values are set before openMine, so the header built with the tab shows the
        // nickname, and with 2 unread messages the notice dot is visible.
        GlobalInfo.user.nickname = "Lin";
        GlobalInfo.mUnReadMessage = 2;
        MainActivity main = openMine();
        assertEquals("Lin", ((TextView) main.findViewById(R.id.mine_tv_username)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mine_im_right_notices_dot).getVisibility());

        assertEquals(MessageCenterActivity.class.getName(), screen(main, R.id.mine_im_right_notices));
        // MessageCenterActivity is only recorded, not run, so the zero here comes from the
        // fragment's own click handler.
        assertEquals(0, GlobalInfo.mUnReadMessage);
        assertEquals(UserInfoActivity.class.getName(), screen(main, R.id.mine_im_portrait));
        assertEquals(DeviceActivity.class.getName(), screen(main, R.id.mine_item_device));
        // Besides starting DeviceActivity, the device row writes its entry point under
        // add_device_from_key in the sleepace_sp preferences.
        assertEquals("add_device_from_add_device_list", main.getSharedPreferences("sleepace_sp", 0)
                .getString("add_device_from_key", null));
        assertEquals(SleepRemindActivity.class.getName(), screen(main, R.id.mine_item_sleep_remind));
        assertEquals(SettingActivity.class.getName(), screen(main, R.id.mine_item_setting));
        // The help and sleep plan rows both start WebViewActivity; only their extra_url is
        // checked, against the URL SleepUtil.getDescUrl builds.
        assertEquals(SleepUtil.getDescUrl("faqs"), click(main, R.id.setting_item_help).getStringExtra("extra_url"));
        // the sleep plan row opens the page Discovery's sleep plan item opens
        assertEquals(SleepUtil.getDescUrl("sleep_system"), click(main, R.id.mine_item_sleep_plan).getStringExtra("extra_url"));
    }

    @Test
    public void rankingNeedsAFriend() {
        // An empty cached friends list sends the ranking row to NoneFriendActivity instead of the
        // rank page.
        SPUtils.saveWithUserId("friends", "");
        MainActivity main = openMine();
        assertEquals(NoneFriendActivity.class.getName(), screen(main, R.id.mine_item_ranking_list));

        // The cached friends list is read again on each tap, so writing one friend after the tab
        // is open makes the same row open the rank web page.
        SPUtils.saveWithUserId("friends", "[{\"nickname\":\"Ann\"}]");
        Intent rank = click(main, R.id.mine_item_ranking_list);
        assertEquals(WebViewActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals(SleepUtil.getDescUrl("rank"), rank.getStringExtra("extra_url"));
    }
}
