package com.renledex.xiangshui.scenes.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Course jobs (J58): a music course opened from Home plays its tracks on the sleep screen. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, DeviceService.class).setAction("AppManager");
        DeviceService service = Robolectric.buildService(DeviceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DeviceService.class), service.onBind(bind));
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", "course" + System.nanoTime() + "@mail.example");
        args.put("password", "secret1");
        args.put("way", "1");
        assertEquals(0, new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args)).getInt("status"));
    }

    @After
    public void tearDown() {
        // the scene manager outlives the test's screens: drop their callbacks
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).release();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void localCourseTrackPlaysOnTheSleepScreen() throws Exception {
        // HomeFragment, course of type 1 (music course) on a local channel
        Intent intent = new Intent().putExtra("channelId", 10000).putExtra("tutoriaId", "300")
                .putExtra("url_content", "Placeholder text");
        CourseDetailActivity course = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) course.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;   // the header and two tracks
            }
        });
        list.getAdapter().getView(2, null, list).findViewById(R.id.rl_item).performClick();

        Intent started = shadowOf(course).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(SleepActivity.KEY_FROM_COURSE_DETAIL, false));
        Music music = SceneUtils.getCenteralManager(course, 100).getCurSleepAidAlbumMusic();
        assertEquals(1, music.sleepMusicList.size());
        assertEquals(102, music.sleepMusicList.get(0).id);
    }
}
