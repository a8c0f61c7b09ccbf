/*
 * Tests SynDataActivity against CloudServer, which is started once for the class. uploadNight
 * stores a night locally, posts it to the history URL and then deletes every local summary row, so
 * only the server copy remains. The sync must download that summary into SummaryDao before
 * MainActivity starts. With the cookies cleared, the download fails and the retry view shows until
 * Back finishes the screen. uploadNight is public and static, and PushJobsTest reuses it.
 */
package com.renledex.xiangshui.common.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.reports.fragments.ReportJobsTest;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * After login the history on the server is synced into the local database, then Main opens;
 * a failed download offers a retry, and Back leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SynDataJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    /**
     * Polls for up to 10 seconds at 20 ms per step and returns quietly on timeout; callers then
     * assert isFinishing themselves.
     */
    private static void waitFinishing(SynDataActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void historyIsSyncedThenMainOpens() throws Exception {
        // A fresh User is set before its id, so the sync runs for the account signed up here.
        GlobalInfo.user = new User();
        JSONObject reply = JobTests.signUp("sync" + System.nanoTime() + "@mail.example");
        // The new account's id is read from data.user.userId in the sign-up reply.
        int userId = reply.getJSONObject("data").getJSONObject("user").getInt("userId");
        GlobalInfo.user.setUserId(userId);
        // The night's start time is kept as the key for the database lookup after the sync.
        int start = uploadNight(userId);

        // Login / Splash: no extras
        SynDataActivity activity = Robolectric.buildActivity(SynDataActivity.class).setup().get();
        waitFinishing(activity);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A non-null summary for this user and start time shows that the download was written
        // locally.
        assertNotNull(new SummaryDao().queryData(userId, start));

        // signed out, the download fails: the retry view shows and the screen stays
        NetUtils.clearCookie();
        activity = Robolectric.buildActivity(SynDataActivity.class).setup().get();
        long end = System.currentTimeMillis() + 10000;
        View retry = activity.findViewById(com.renledex.xiangshui.R.id.web_net_no_use);
        // Waits up to 10 seconds for the retry view to become VISIBLE.
        while (retry.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertTrue(!activity.isFinishing());

        // Back leaves the failed sync
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** Last night, recorded on another phone: on the server (the signed-in user's), not in this database. */
    public static int uploadNight(int userId) throws Exception {
        // ReportJobsTest.storeNight writes the night into the local database and returns its
        // summary.
        Summary summ = ReportJobsTest.storeNight(userId, ReportJobsTest.nightStart(1), 480);
        HistoryDataServer.HistoryData night = new HistoryDataServer.HistoryData();
        night.summary = summ;
        // The detail rows are read back by start time, so the upload carries both the summary and
        // its detail.
        night.detail = new DetailDao().queryData(userId, summ.getStartTime());
        HashMap<String, Object> args = new HashMap<String, Object>();
        // The night is serialised with Gson and sent as the "data" argument.
        args.put("data", new Gson().toJson(night));
        // A status of 0 in the server's reply is required before the local copy is removed.
        assertEquals(0, new JSONObject(NetUtils.post(WebUrlConfig.URL_UPLOAD_HISTORY, args)).getInt("status"));
        // Deleting every summary row leaves the summary only on the server; detail rows are not
        // touched.
        com.renledex.xiangshui.SleepaceApplication.getInstance().getDBHelper().getWritableDatabase()
                .delete("summary", null, null);
        return summ.getStartTime();
    }
}
