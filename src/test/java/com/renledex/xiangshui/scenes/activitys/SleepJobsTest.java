/*
 * Drives the phone-only sleep scene through real activities under Robolectric, with the cloud
 * server started once per class and a fresh account signed up before each test. Most tests share
 * one path: startMainWithAlbums waits until Home has loaded its albums, and startSleep taps the
 * sleep button and builds SleepActivity from the intent Home started. The scene flags in
 * GlobalInfo, HomeFragment's static lists and the scene manager outlive each test, so setUp and
 * tearDown reset them. The other tests build SleepActivity or SleepTheme2Activity directly with
 * hand-made intents and check how time, volume and album choice are shown and stored.
 */
package com.renledex.xiangshui.scenes.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sleep scene with the phone as monitor and sleep aid: started from Home,
 * stopped on the sleep screen, tracks of a local album from the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the whole class, so every test talks to the same server instance.
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        JobTests.bindDeviceService();
        // HomeFragment keeps its scene list and selection in static fields, so a previous test's
        // albums would otherwise satisfy the five-item wait below.
        HomeFragment.sceneItems.clear();
        HomeFragment.selectScenePos = -1;
        // The nanoTime suffix makes each address unique, so every test signs up a new account and
        // starts with that account's defaults; status 0 is required before anything else runs.
        assertEquals(0, JobTests.signUp("sleep" + System.nanoTime() + "@mail.example").getInt("status"));
    }

    @After
    public void tearDown() {
        // Scene and alarm flags are static, so a started scene would leak into the next test's
        // screens if they were not cleared here.
        GlobalInfo.setSceneStatus(false);
        GlobalInfo.mStart = false;
        User.getSceneConfigAlarmArrayList().clear();
        // the scene manager outlives the test's screens: drop their callbacks
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).setCurSleepAidAlbumMusic(null);
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).release();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives every wait in this class the same 10000 limit passed to JobTests.waitIdle.
        JobTests.waitIdle(condition, 10000);
    }

    private static ActivityController<MainActivity> startMainWithAlbums() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // four albums and the "more themes" slot
        final Gallery gallery = (Gallery) controller.get().findViewById(R.id.gallery_scenes);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // All three conditions must hold: the five items are loaded, the gallery reports
                // Integer.MAX_VALUE items, and one item is laid out as selected, so later
                // getSelectedView and performItemClick calls have a real view to use.
                return HomeFragment.sceneItems.size() == 5 && gallery.getCount() == Integer.MAX_VALUE
                        && gallery.getSelectedView() != null;
            }
        });
        return controller;
    }

    @Test
    public void sleepButtonStartsTheSceneAndOpensTheSleepScreen() throws Exception {
        final MainActivity main = startMainWithAlbums().get();
        // the first tap only shows how to place the phone
        main.findViewById(R.id.iv_sleep).performClick();
        assertFalse(GlobalInfo.getSceneStatus());
        // getNextStartedActivity consumes the started intent, so null here proves the first tap
        // opened nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.iv_sleep).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalInfo.getSceneStatus();
            }
        });
        // This is the intent from the second tap, since the first tap started nothing.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(SleepActivity.KEY_START_SLEEP, false));
        // the sleep screen plays the default album
        assertEquals(200, SceneUtils.getCenteralManager(main, 100).getCurSleepAidAlbumMusic().musicFromConfig.id);
    }

    /** Home's sleep button, tapped twice as the guide needs, starts the scene and opens the sleep screen. */
    private static SleepActivity startSleep(MainActivity main) throws Exception {
        main.findViewById(R.id.iv_sleep).performClick();
        main.findViewById(R.id.iv_sleep).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GlobalInfo.getSceneStatus();
            }
        });
        // The SleepActivity is built from the exact intent Home sent, so it gets KEY_START_SLEEP
        // and any other extras Home added.
        return Robolectric.buildActivity(SleepActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void finishButtonStopsTheSceneAndHomeReportsTheNight() throws Exception {
        ActivityController<MainActivity> controller = startMainWithAlbums();
        final MainActivity main = controller.get();
        final SleepActivity sleep = startSleep(main);
        // Each caller reaches this screen through startSleep, so the scene is running before the
        // button is pressed.
        sleep.findViewById(R.id.btn_start_stop).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sleep.isFinishing();
            }
        });
        assertFalse(GlobalInfo.getSceneStatus());
        Intent home = shadowOf(sleep).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing "tab" extra fails the check instead of passing
        // by accident.
        assertEquals(1, home.getIntExtra("tab", 0));

        // back on Home the night is synced: a minute of monitoring is too short for a report
        controller.pause().newIntent(home).resume();
        assertFalse(HomeFragment.stopSceneFromMoreTheme);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
            }
        });
        // The report tip is read from the latest popup window the application has shown, because
        // no view in the activity layout holds it.
        TextView tips = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_tips);
        assertEquals(main.getString(R.string.monitor_too_short_content), tips.getText().toString());
    }

    @Test
    public void sleepScreenShowsThePhoneAlarmOfTheStartedScene() throws Exception {
        // the new phone-only user's default alarm, loaded as sign-up does
        assertTrue(SceneUtils.getClockInfos());
        final SleepActivity sleep = startSleep(startMainWithAlbums().get());
        assertEquals(View.GONE, sleep.findViewById(R.id.tv_no_clock).getVisibility());
        // The expected text comes from the same SleepUtil.getAlarmRange formatting, applied to the
        // first alarm getShowAlarm returns for scene 100 and device type -1, so the check is about
        // which alarm is shown and not about its format.
        assertEquals(SleepUtil.getAlarmRange(SceneUtils.getShowAlarm(100, (short) -1).get(0)).toString(),
                ((TextView) sleep.findViewById(R.id.tv_clock_tips)).getText().toString());

        sleep.findViewById(R.id.btn_start_stop).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sleep.isFinishing();
            }
        });
        // Stopping the scene also clears the phone-alarm flag.
        assertFalse(GlobalInfo.mStart);
    }

    @Test
    public void sleepScreenLoadsTheTracksOfTheLocalAlbum() throws Exception {
        MainActivity main = startMainWithAlbums().get();
        Gallery gallery = (Gallery) main.findViewById(R.id.gallery_scenes);
        // Home moved the default album to index 2: index 0 holds 201
        gallery.setSelection(0);
        // setSelection only takes effect after the main looper runs its layout pass; without this,
        // getSelectedView could still return the old item.
        ShadowLooper.idleMainLooper();
        gallery.performItemClick(gallery.getSelectedView(), 0, 0);
        // This setup call makes the sleep screen request the album's tracks, which fill the list
        // that the wait below polls.
        Robolectric.buildActivity(SleepActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        final Music music = SceneUtils.getCenteralManager(main, 100).getCurSleepAidAlbumMusic();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return music.sleepMusicList.size() == 3;
            }
        });
        // album 201 holds tracks 102, 103, 104; the reply is kept for when the network fails
        assertEquals(102, music.sleepMusicList.get(0).id);
        // The saved reply's key ends in the album id, here 201.
        assertTrue(SPUtils.get("sp_key_local_music_list201", "").contains("recordList"));
        Music.MusicFromConfigAlbum config = (Music.MusicFromConfigAlbum) music.musicFromConfig;
        assertEquals(3, config.customizedAlbumSingleTypeList.size());
    }

    @Test
    public void alarmCountdownWaitsAWeekForTodaysPassedAlarm() throws Exception {
        // a weekly alarm for today's weekday only, a minute ago: next ring in 7 days less a minute
        Calendar ring = Calendar.getInstance();
        ring.add(Calendar.MINUTE, -1);
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.sceneId = 100;
        alarm.deviceType = -1;
        alarm.isOpen = SceneAlarmClock.FLAG_ENABLE;
        alarm.startHour = ring.get(Calendar.HOUR_OF_DAY);
        alarm.startMinute = ring.get(Calendar.MINUTE);
        // Only today's bit is set, so the next ring can't fall on another weekday. Example: a ring
        // one minute ago gives 7 × 24 = 168 hours minus one minute, which the screen shows as 167
        // and 59.
        alarm.weekday = 1 << TimeUtill.getWeekIndex(ring);
        User.getSceneConfigAlarmArrayList().add(alarm);
        // Both flags must be set for SleepActivity to count down to the alarm without coming from
        // Home's sleep button.
        GlobalInfo.mStart = true;   // the phone alarm is set (ClockListActivity)
        GlobalInfo.setSceneStatus(true);

        // A plain intent with only extra_from set stands in for Home's, with no KEY_START_SLEEP.
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class,
                new Intent().putExtra("extra_from", "MainActivity")).setup().get();
        final TextView hour = (TextView) sleep.findViewById(R.id.tv_sleep_hour);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "167".equals(hour.getText().toString());
            }
        });
        assertEquals("59", ((TextView) sleep.findViewById(R.id.tv_sleep_minute)).getText().toString());
    }

    @Test
    public void fullPhoneVolumeIsTheTopOfTheVolumeBar() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets the volume without showing the system volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        SleepActivity sleep = Robolectric.buildActivity(SleepActivity.class,
                new Intent().putExtra("extra_from", "MainActivity")).setup().get();
        SeekBar bar = (SeekBar) sleep.findViewById(R.id.select_music_sb_volume);
        // The bar's range is 16 steps, and a full music stream maps to its top step; the activity
        // also stores that value under sp_key_sleephelper_volume.
        assertEquals(16, bar.getMax());
        assertEquals(16, bar.getProgress());
        assertEquals(16, SPUtils.get("sp_key_sleephelper_volume", 0).intValue());
    }

    @Test
    public void moreThemesAlbumBecomesTheDefaultAndOpensTheSleepScreen() throws Exception {
        // HomeFragment's "more themes" slot passes the albums it already shows
        Intent intent = new Intent().putExtra(SleepTheme2Activity.KEY_EXCLUDE_IDS, new long[]{200, 201, 202, 203});
        // The excluded ids mirror the four albums Home shows, so the list offers only the other
        // albums.
        SleepTheme2Activity themes = Robolectric.buildActivity(SleepTheme2Activity.class, intent).setup().get();
        final ListView list = (ListView) themes.findViewById(R.id.sleep_theme_lv);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count includes the list header, so at least three entries make sure position
                // 1 is a real album.
                return list.getAdapter() != null && list.getAdapter().getCount() >= 3;
            }
        });
        // position 0 is the list header; 204 is the first album not on Home
        shadowOf(list).performItemClick(1);

        // The default album is stored per user under a key ending in the sleep-aid device type -1.
        assertEquals(204L, (long) SPUtils.getWithUserId("default_album_id_-1", 0L));
        boolean announced = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The default of true means a broadcast without the sleepAidDeviceChanged extra does
            // not count as announced.
            announced |= MainActivity.ACTION_HOME_FRAGMENT_ALBUM_LIST_CHANGED.equals(sent.getAction())
                    && !sent.getBooleanExtra("sleepAidDeviceChanged", true);
        }
        assertTrue(announced);
        Intent started = shadowOf(themes).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        // The manager's current album already holds 204, so the sleep screen opens with the chosen
        // album.
        assertEquals(204, SceneUtils.getCenteralManager(themes, 100).getCurSleepAidAlbumMusic().musicFromConfig.id);
    }
}
