/*
 * Drives MainActivity's Home tab under Robolectric against the CloudServer host, which is started
 * once for the class. Before each test, DeviceService is bound, HomeFragment's static album and
 * record state is reset and a new account is registered, so every test starts with empty server
 * data. Tests wait on the main looper for replies from worker threads, then check the screens
 * started from the album gallery, the more-themes slot and the course list, as well as the banner
 * header, tab switching and the double Back exit. tearDown releases the scene-100 manager.
 */
package com.renledex.xiangshui.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.reports.fragments.ReportFragment;
import com.renledex.xiangshui.scenes.activitys.CourseDetailActivity;
import com.renledex.xiangshui.scenes.activitys.SleepActivity;
import com.renledex.xiangshui.scenes.activitys.SleepTheme2Activity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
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

/**
 * The Home tab: MainActivity with its HomeFragment, the phone as the
 * only device, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The host runs for the whole class rather than being restarted per test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // AppManager binds DeviceService when it is created
        JobTests.bindDeviceService();
        // HomeFragment keeps these in static fields, which survive from one test to the next in
        // the same JVM. Without clearing them, the five-item wait in startMainWithAlbums could
        // pass on an earlier test's albums.
        HomeFragment.sceneItems.clear();
        HomeFragment.selectScenePos = -1;
        HomeFragment.mRecordListBeanList.clear();
        // Environment 3 is selected and cookies are dropped before registering, so the register
        // call and every later post run as this test's new user.
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        // nanoTime makes each account name unique, so each test gets a fresh user. A status of 0
        // is the success reply checked throughout.
        assertEquals(0, new JSONObject(NetUtils.post(WebUrlConfig.URL_REGIST, args("account",
                "home" + System.nanoTime() + "@mail.example", "password", "secret1", "way", "1"))).getInt("status"));
    }

    /**
     * Pairs alternating key and value arguments into a request map. Keys must be Strings, and an
     * odd argument count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static HashMap<String, Object> args(Object... kv) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @After
    public void tearDown() {
        // the scene manager outlives the test's screens: drop their callbacks
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).release();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each wait gets ten seconds.
        JobTests.waitIdle(condition, 10000);
    }

    /**
     * MainActivity as the splash opens it (no extras), with the home albums loaded: four of the
     * phone's six, then the "more themes" slot, the selected (default) album moved to index 2.
     */
    private static MainActivity startMainWithAlbums() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Gallery gallery = (Gallery) main.findViewById(R.id.gallery_scenes);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Five items means four albums plus the more-themes slot. Because the gallery
                // count is Integer.MAX_VALUE, the tests map gallery positions back to items with %
                // 5.
                return HomeFragment.sceneItems.size() == 5 && gallery.getCount() == Integer.MAX_VALUE
                        && gallery.getSelectedView() != null;
            }
        });
        return main;
    }

    @Test
    public void tapOnTheCentredAlbumOpensTheSleepScreen() throws Exception {
        MainActivity main = startMainWithAlbums();
        Gallery gallery = (Gallery) main.findViewById(R.id.gallery_scenes);
        // the server's default album is centred
        assertEquals(200, HomeFragment.sceneItems.get(gallery.getSelectedItemPosition() % 5).albumId);
        // Selecting position 0 and idling lays out that view before the click. Position 0 maps to
        // item 0, which the asserts below show is album 201.
        gallery.setSelection(0);
        ShadowLooper.idleMainLooper();
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        // The click starts SleepActivity on channel 10000 and stores 201 as the default album
        // under the key for device type -1. It also makes 201 the scene manager's current
        // sleep-aid music.
        assertEquals(10000, started.getIntExtra("channelId", 0));
        assertEquals(201L, (long) SPUtils.getWithUserId("default_album_id_-1", 0L));
        assertEquals(201, SceneUtils.getCenteralManager(main, 100).getCurSleepAidAlbumMusic().musicFromConfig.id);
    }

    @Test
    public void moreThemesSlotOpensTheAlbumsHomeDoesNotShow() throws Exception {
        MainActivity main = startMainWithAlbums();
        Gallery gallery = (Gallery) main.findViewById(R.id.gallery_scenes);
        // The selected position holds index 2, the default album, so two positions further along
        // is index 4, the more-themes slot, as the modulo check confirms.
        int more = gallery.getSelectedItemPosition() + 2;
        assertEquals(4, more % 5);
        shadowOf(gallery).performItemClick(more);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepTheme2Activity.class.getName(), started.getComponent().getClassName());
        // The captured intent is used to build SleepTheme2Activity, so the list loads just as it
        // would after that tap.
        SleepTheme2Activity themes = Robolectric.buildActivity(SleepTheme2Activity.class, started).setup().get();
        final ListView list = (ListView) themes.findViewById(R.id.sleep_theme_lv);
        // the list header, then the albums not on Home (204, 3001)
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows are needed: one header plus the two albums Home does not show.
                return list.getAdapter() != null && list.getAdapter().getCount() >= 3;
            }
        });
    }

    @Test
    public void albumListChangeReloadsTheChosenAlbum() throws Exception {
        MainActivity main = startMainWithAlbums();
        // another screen chose album 202 on the server, then announces the change
        assertEquals(0, new JSONObject(NetUtils.post(WebUrlConfig.SERVER_DISCOVERY_HOST + WebUrlConfig.URL_SLEEP_THEME_UPDATE_SELECTED_ALBUM,
                args("albumId", 202, "sceneId", 100, "deviceType", -1), true)).getInt("status"));
        // Album 200 is marked as started. A broadcast with sleepAidDeviceChanged false must leave
        // it unchanged.
        HomeFragment.startedAlbumId = 200;
        main.sendBroadcast(new Intent(MainActivity.ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED).putExtra("sleepAidDeviceChanged", false));
        ShadowLooper.idleMainLooper();
        assertEquals(200, HomeFragment.startedAlbumId);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only when the reload places album 202 at the selected position,
                // taken modulo 5.
                return HomeFragment.sceneItems.size() == 5 && HomeFragment.selectScenePos >= 0
                        && HomeFragment.sceneItems.get(HomeFragment.selectScenePos % 5).albumId == 202;
            }
        });
        assertEquals(202L, (long) SPUtils.getWithUserId("default_album_id_-1", 0L));

        // a device change also forgets the started album
        main.sendBroadcast(new Intent(MainActivity.ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(-1, HomeFragment.startedAlbumId);
    }

    @Test
    public void courseRowOpensTheMusicCourse() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView courses = (ListView) main.findViewById(R.id.listView_course);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The host's course data gives seven rows. Before the click, the list text is also
                // found in SPUtils under the course key for device type -1.
                return courses.getAdapter().getCount() == 7;
            }
        });
        assertTrue(SPUtils.getWithUserId("user_course_list_-1", "").contains("Breathing for sleep"));
        shadowOf(courses).performItemClick(0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(10000, started.getIntExtra("channelId", 0));
        // Row 0 is the course with id 300 on channel 10000. The extra key is spelled tutoriaId.
        assertEquals("300", started.getStringExtra("tutoriaId"));
    }

    @Test
    public void bannerHeaderFollowsTheBannerFetchedAtStartUp() throws Exception {
        // Main's start-up work keeps the banner reply as MainActivity.VALUE_SCENE_BANNER
        final MainActivity withBanner = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return withBanner.mSp.getString(MainActivity.VALUE_SCENE_BANNER, "").contains("home-banner");
            }
        });
        String banner = withBanner.mSp.getString(MainActivity.VALUE_SCENE_BANNER, "");
        // Switching to Reports and back makes Home render again from the stored reply. The second
        // half of the test relies on this to see its edited value.
        withBanner.changeTab(MainActivity.TAB_REPORT);
        ShadowLooper.idleMainLooper();
        withBanner.changeTab(MainActivity.TAB_SCENE);
        ShadowLooper.idleMainLooper();
        assertNotNull(withBanner.findViewById(R.id.scenes_adpage_fragment_iv));

        // the server dropped the banner: back on Home, the warm tip shows instead
        JSONObject noBanner = new JSONObject(banner);
        // sceneBanner is removed from data and the edit is committed synchronously, so the next
        // return to Home reads a reply with no banner.
        noBanner.getJSONObject("data").remove("sceneBanner");
        withBanner.mSp.edit().putString(MainActivity.VALUE_SCENE_BANNER, noBanner.toString()).commit();
        withBanner.changeTab(MainActivity.TAB_REPORT);
        ShadowLooper.idleMainLooper();
        withBanner.changeTab(MainActivity.TAB_SCENE);
        ShadowLooper.idleMainLooper();
        assertNull(withBanner.findViewById(R.id.scenes_adpage_fragment_iv));
        String tip = ((TextView) withBanner.findViewById(R.id.tv_tips)).getText().toString();
        assertTrue(tip, tip.startsWith("Placeholder warm tip"));
    }

    @Test
    public void tabsSwitchFragmentsAndBackTwiceExits() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is the first fragment in main_fl_content. The Reports menu button replaces it with
        // ReportFragment once the looper idles.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_fl_content) instanceof HomeFragment);
        main.findViewById(R.id.main_menu_dt_reports).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_fl_content) instanceof ReportFragment);

        // The first Back leaves the activity running. The second, sent straight after, finishes
        // it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
