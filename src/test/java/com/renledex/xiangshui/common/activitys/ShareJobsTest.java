/*
 * Opens ShareActivity with a title, a URL and an optional article id, and checks what sharing
 * returns and records. The first test finds four platform entries in the grid and clicks position
 * 2. It then expects an OK result carrying EXTRA_RESULT true and platform QQ, plus a new last
 * entry in the "statistics_log" JSON array with articleId "401" and shareType 2. The second test
 * empties GlobalInfo.user and builds the sheet from a saved-state Bundle, expecting it to start
 * SplashActivity.
 */
package com.renledex.xiangshui.common.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The share sheet shares through the chosen platform, counts it and returns the outcome; restored
 * after the app was killed, it goes back to the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @Test
    public void sharingAnArticleCountsItAndReturnsThePlatform() throws Exception {
        Intent in = new Intent().putExtra(ShareActivity.EXTRA_TITLE, "Placeholder article 1")
                .putExtra(ShareActivity.EXTRA_URL, "https://discovery.vendor-b.example/static/news-1.html")
                .putExtra(ShareActivity.EXTRA_ARTICLE_ID, "401");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, in).setup().get();
        GridView grid = (GridView) share.findViewById(R.id.dialog_share_gd);
        // The grid adapter offers four platforms.
        assertEquals(4, grid.getAdapter().getCount());

        // Per the assertions below, grid position 2 maps to SHARE_MEDIA.QQ and to shareType 2 in
        // the log.
        shadowOf(grid).performItemClick(2);

        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        Intent result = shadowOf(share).getResultIntent();
        assertTrue(result.getBooleanExtra(ShareActivity.EXTRA_RESULT, false));
        assertEquals(SHARE_MEDIA.QQ, result.getSerializableExtra(ShareActivity.EXTRA_PLATFORM));
        // The "[]" default gives an empty array when nothing was logged; getJSONObject(-1) then
        // throws and fails the test.
        JSONArray logs = new JSONArray(SleepaceApplication.getInstance().mSp.getString("statistics_log", "[]"));
        // The entry for this share is read from the end of the array, so earlier entries do not
        // matter.
        JSONObject log = logs.getJSONObject(logs.length() - 1);
        assertEquals("401", log.getString("articleId"));
        assertEquals(2, log.getInt("shareType"));
    }

    /**
     * The 30-second timeout turns a hang on the restore path into a failure.
     */
    @Test(timeout = 30000)
    public void aShareSheetRestoredWithoutAUserGoesBackToTheSplash() {
        // the app was killed while the sheet was open: no user after the restore
        GlobalInfo.user = new User();
        Intent in = new Intent().putExtra(ShareActivity.EXTRA_TITLE, "Placeholder article 1")
                .putExtra(ShareActivity.EXTRA_URL, "https://discovery.vendor-b.example/static/news-1.html");
        // Passing a Bundle to setup() makes the activity take its restore path, as if the system
        // had recreated it.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, in).setup(new Bundle()).get();
        assertEquals(SplashActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }
}
