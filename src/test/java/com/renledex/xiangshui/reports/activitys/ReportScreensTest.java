/*
 * Checks that FriendReportActivity shows a friend's nights read from the local database, steps
 * back one night, and switches to the week view. storeNight writes a Summary and an Analysis row
 * for a member. The activity is built with the friend in the EXTRA_USER extra and extra_from
 * naming SynDataActivity. Screen text changes in the background, so each step waits on the score
 * or summary text rather than checking at once.
 */
package com.renledex.xiangshui.reports.activitys;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.SummaryDao;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The report of nights stored on this phone, as SynDataActivity opens it for a friend once the
 * friend's history is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition through the shared JobTests helper, with a limit of 10000.
        JobTests.waitIdle(condition, 10000);
    }

    /** A stored night of 8 hours with its analysis. */
    private static void storeNight(int memberId, int startTime, int score) throws Exception {
        // The Summary and Analysis carry the same member id and start time. The score given here
        // goes into the analysis scale, which the report shows as the night's score.
        Summary summ = new Summary();
        summ.setMemberId(memberId);
        summ.setStartTime(startTime);
        summ.setRecordCount(480);
        summ.setTimezone(8);
        new SummaryDao().create(summ);
        Analysis analy = new Analysis();
        analy.setMemberId(memberId);
        analy.setStartTime(startTime);
        analy.setDuration(450);
        analy.setScale(score);
        // The analysis is stored with the same timezone value 8 that the summary holds.
        new AnalysisDao().create(analy, 8);
    }

    @Test
    public void friendReportShowsTheLastNightThenItsWeek() throws Exception {
        User friend = new User();
        friend.setUserId(4242);
        friend.nickname = "Lin";
        // The later night starts 24 hours ago and the earlier one a day before that, so the report
        // opens on the night scoring 90 and the previous-night button reaches 70.
        int night = (int) (System.currentTimeMillis() / 1000) - 24 * 3600;
        storeNight(4242, night - 24 * 3600, 70);
        storeNight(4242, night, 90);

        Intent intent = new Intent().putExtra(SynDataActivity.EXTRA_USER, friend)
                .putExtra("extra_from", "SynDataActivity");
        final FriendReportActivity activity = Robolectric.buildActivity(FriendReportActivity.class, intent).setup().get();
        final TextView score = (TextView) activity.findViewById(R.id.report_tv_score);
        // The expected text is the report_score string filled with the score as text, e.g. "90".
        waitFor(() -> activity.getString(R.string.report_score, "90").equals(score.getText().toString()));

        // the previous night
        activity.findViewById(R.id.report_tv_pre).performClick();
        waitFor(() -> activity.getString(R.string.report_score, "70").equals(score.getText().toString()));

        // ReportTypeDialog: week
        activity.findViewById(R.id.report_tv_type).performClick();
        // Choosing week fills the summary with a per-night average and relabels the type button
        // with report_type_week.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_week_report).performClick();
        final TextView summary = (TextView) activity.findViewById(R.id.report_tv_summary);
        waitFor(() -> summary.getText().toString().contains("a night on average"));
        assertEquals(activity.getString(R.string.report_type_week),
                ((TextView) activity.findViewById(R.id.report_tv_type)).getText().toString());
    }
}
