/*
 * Drives MainActivity's report tab on nights that storeNight writes straight into the local
 * database for member MEMBER, who is also set as the signed-in user. setUp also stores the ADVICE
 * text as version 1 and registers a DeviceService binder for bind intents with the AppManager
 * action. reportTab opens MainActivity on the report tab for one start time. The tests wait for
 * the date text to change before checking score, comment, advice and chart rows. One test
 * downloads the advice from the server instead, and one taps a day in the calendar dialog by
 * computing where its cell lies.
 */
package com.renledex.xiangshui.reports.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.views.calendar.PopCalendarView;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The report tab with the night's analysis, comment, advice and charts, and
 * the date picker, on nights stored in the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Member id given both to GlobalInfo.user and to every night stored in these tests.
     */
    private static final int MEMBER = 4711;

    /** Advice text in the form the server serves it: night comments and one advice. */
    public static final String ADVICE = "{\"status\":0,\"data\":{\"version\":1,\"zh_cnAdvices\":%1$s,\"en_usAdvices\":%1$s}}";
    /**
     * Filled into ADVICE twice through %1$s, once per language. It holds night comments for each
     * grade and one ApneaFew advice whose factor has a [[value]] placeholder; with two pauses,
     * that row reads "A few breathing pauses\n2 breathing pauses".
     */
    public static final String ADVICES = "{\"Comment_night\":{\"name\":\"night\",\"wonderful\":[\"Wonderful night\"],"
            + "\"good\":[\"Good night\"],\"normal\":[\"Normal night\"],\"poor\":[\"Poor night\"],\"risks\":[\"Risky night\"]},"
            + "\"ApneaFew\":{\"name\":\"ApneaFew\",\"advices\":[\"Sleep on the side\"],\"advicesTitle\":\"Advice\","
            + "\"factor\":\"[[value]] breathing pauses\",\"factorTitle\":\"Why\",\"risks\":[],\"risksTitle\":\"Risks\","
            + "\"title\":\"A few breathing pauses\",\"what\":\"w\",\"whatTitle\":\"What\",\"iconUrl\":\"\"}}";

    @Before
    public void setUp() {
        GlobalInfo.user = new User();
        GlobalInfo.user.setUserId(MEMBER);
        // String.format places ADVICES under both zh_cnAdvices and en_usAdvices, and the result is
        // stored as version 1.
        new AdviceCommentDao().setComment(String.format(ADVICE, ADVICES), 1);
        // the device service that AppManager binds on the first screen of a run
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, DeviceService.class).setAction("AppManager");
        // A bindService call with an equal intent then receives the binder of this created
        // DeviceService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DeviceService.class),
                Robolectric.buildService(DeviceService.class).create().get().onBind(bind));
    }

    /** 23:00 local time, days ago. */
    public static int nightStart(int daysAgo) {
        // Uses the default time zone, so the start is 23:00 on the phone's clock; the division by
        // 1000 drops the leftover milliseconds. nightStart(0) is 23:00 today, which may still be
        // ahead.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /** An 8-hour RestOn night, one record a minute, still except for a few turns; no analysis yet. */
    public static Summary storeNight(int member, int start, int records) throws Exception {
        // Offset of the default zone at the night's start, in hours; for example, 28800000 ms
        // gives 8.0. start * 1000L is a long, so the product cannot overflow int. The same value
        // goes to the summary and to DetailDao.create.
        float timezone = TimeZone.getDefault().getOffset(start * 1000L) / 3600000f;
        Summary summ = new Summary();
        summ.setMemberId(member);
        summ.setStartTime(start);
        summ.setRecordCount(records);
        summ.setTimeStep(60);
        summ.setTimezone(timezone);
        summ.setSource(1);
        int[] heart = new int[records];
        int[] breath = new int[records];
        int[] status = new int[records];
        int[] value = new int[records];
        // Heart rate cycles through 58 to 66 and breath rate through 14 to 16. Every 97th record
        // from index 0 gets status 6 and value 3, which for 480 records is indices 0, 97, 194, 291
        // and 388.
        for (int i = 0; i < records; i++) {
            heart[i] = 58 + i % 9;
            breath[i] = 14 + i % 3;
            // two minutes of a breathing pause in the middle of the night
            if (i == 200 || i == 300) {
                breath[i] = 0;
            }
            status[i] = i % 97 == 0 ? 6 : 0;
            value[i] = i % 97 == 0 ? 3 : 0;
        }
        Detail detail = new Detail();
        detail.setMemberId(member);
        detail.setStartTime(start);
        detail.setHeartRate(heart);
        detail.setBreathRate(breath);
        detail.setStatus(status);
        detail.setStatusValue(value);
        // The summary is written before the detail, and both use the same member and start time.
        new SummaryDao().create(summ);
        new DetailDao().create(detail, timezone);
        return summ;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        JobTests.waitIdle(condition, 10000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * starttime picks which stored night the tab opens on.
     */
    private static MainActivity reportTab(int starttime) {
        // a history or notification entry: Main tab 2 with the night's start time
        return Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_TAP, MainActivity.TAB_REPORT).putExtra("starttime", starttime)).setup().get();
    }

    @Test
    public void reportTabShowsTheAnalysedNight() throws Exception {
        final int start = nightStart(3);
        storeNight(MEMBER, start, 480);
        // A later night is stored too, so seeing the earlier night's date shows the tab followed
        // starttime.
        storeNight(MEMBER, nightStart(2), 480);

        final MainActivity activity = reportTab(start);
        // Formatted in the default zone that nightStart used, so 23:00 stays on its own calendar
        // day.
        final String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(start * 1000L));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return day.equals(text(activity, R.id.report_tv_date));
            }
        });
        // the night had no analysis; it is computed and stored
        assertNotNull(new AnalysisDao().queryData(MEMBER, start));
        // The expected score is read back from the stored analysis rather than fixed, since the
        // analysis produces it.
        int score = new AnalysisDao().queryData(MEMBER, start).getScale();
        assertEquals(activity.getString(R.string.report_score, String.valueOf(score)), text(activity, R.id.report_tv_score));
        // comment and the advice for two pauses
        assertTrue(text(activity, R.id.report_tv_comment).endsWith("night"));
        LinearLayout advice = (LinearLayout) activity.findViewById(R.id.report_ll_advice);
        assertEquals(1, advice.getChildCount());
        // The two zeroed breath records yield this one row: the title, a newline, then the factor
        // with [[value]] replaced by 2.
        assertEquals("A few breathing pauses\n2 breathing pauses", ((TextView) advice.getChildAt(0)).getText().toString());
        // heart, breath, turnover, temperature and humidity charts
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.report_ll_chart)).getChildCount());
    }

    @Test
    public void reportTabShowsTheAdviceDownloadedFromTheServer() throws Exception {
        // Only this test starts the server; the others use the advice stored in setUp.
        CloudServer.start();
        WebUrlConfig.initEnvironment(3);
        // a new install: no advice text yet; the login passes the server's advice version
        new AdviceCommentDao().setComment(null, 0);
        // The download runs in the background, and the wait polls the stored version.
        new AnalysisServerImpi().DownCommentDataFromServer(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new AdviceCommentDao().getVersion() == 1;
            }
        });
        final int start = nightStart(3);
        storeNight(MEMBER, start, 480);

        final MainActivity activity = reportTab(start);
        final LinearLayout advice = (LinearLayout) activity.findViewById(R.id.report_ll_advice);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return advice.getChildCount() > 0;
            }
        });
        assertTrue(text(activity, R.id.report_tv_comment).contains("night"));
        boolean pauses = false;
        // The rows are searched, not counted; only the pauses row is required to be among them.
        for (int i = 0; i < advice.getChildCount(); i++) {
            pauses |= "A few breathing pauses\n2 breathing pauses".equals(((TextView) advice.getChildAt(i)).getText().toString());
        }
        assertTrue(pauses);
    }

    @Test
    public void datePickerOpensTheNightOfATappedDay() throws Exception {
        final int first = nightStart(3);
        storeNight(MEMBER, first, 480);
        final int last = nightStart(1);
        storeNight(MEMBER, last, 480);
        final MainActivity activity = reportTab(last);
        final String lastDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(last * 1000L));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lastDay.equals(text(activity, R.id.report_tv_date));
            }
        });

        activity.findViewById(R.id.report_tv_date).performClick();
        PopCalendarView calendar = (PopCalendarView) ShadowDialog.getLatestDialog().findViewById(R.id.calendar);
        // lay the month out and tap the cell of the first night (Monday-first rows under a day-name row)
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        calendar.layout(0, 0, 700, calendar.getMeasuredHeight());
        calendar.draw(new Canvas(Bitmap.createBitmap(700, calendar.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(first * 1000L);
        Calendar month = (Calendar) c.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index of the day. (DAY_OF_WEEK + 5) % 7 turns Sunday=1..Saturday=7 into
        // Monday-first columns 0..6 for the month's first day, and the day of month is added. For
        // example, a month starting on Wednesday (4) gives offset 2, so the 10th is cell 11: row
        // 1, column 4.
        int pos = (month.get(Calendar.DAY_OF_WEEK) + 5) % 7 + c.get(Calendar.DAY_OF_MONTH) - 1;
        // Week rows needed for the offset plus the month's days, rounded up, plus one for the
        // day-name row. For example, offset 2 and 31 days gives (2+31+6)/7 = 5, so 6 rows. A zero
        // height falls back to 1.
        int rows = (calendar.getMeasuredHeight() > 0) ? ((month.get(Calendar.DAY_OF_WEEK) + 5) % 7
                + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7 + 1 : 1;
        float cw = 700 / 7f;
        float ch = calendar.getMeasuredHeight() / (float) rows;
        float x = cw * (pos % 7) + cw / 2;
        // pos / 7 + 1 skips the day-name row, and adding half a cell aims at the cell's middle, as
        // x does within its column.
        float y = ch * (pos / 7 + 1) + ch / 2;
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at the cell's centre is the whole tap; the date text then switches to
        // the first night's day.
        calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));

        final String firstDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date(first * 1000L));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return firstDay.equals(text(activity, R.id.report_tv_date));
            }
        });
    }
}
