/*
 * Robolectric tests for the sleep-aid, light, firmware, phone-alarm, music and raw-data screens,
 * each built with the extras its caller passes. Tests that save or collect first sign up a fresh
 * account, then wait until the screen finishes or a list fills, and read the result back through
 * SceneUtils, the central manager for scene 100, shared preferences or the next started activity.
 * Results between screens are passed by hand with receiveResult. Raw real-time data is fed in by
 * calling DeviceManager's private dataCallback through reflection. tearDown empties the static
 * scene, alarm and current-album state the tests leave in User and the central manager.
 */
package com.renledex.xiangshui.scenes.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.Nox2WUpgradeActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.DeviceService;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.manager.AppManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.music.Constants;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sleep-aid, light, firmware, phone-alarm, music and raw-data screens, opened with the extras
 * their callers pass. Saves and collections go to the cloud stand-in, Ximalaya to its catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void bindDeviceService() {
        // AppManager binds DeviceService when it is created
        JobTests.bindDeviceService();
    }

    @After
    public void tearDown() {
        // These lists are static on User and would otherwise carry scenes and alarms into the next
        // test.
        User.scenes.clear();
        User.getSceneConfigAlarmArrayList().clear();
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).setCurSleepAidAlbumMusic(null);
    }

    /** A new account, signed in (its session cookie is kept by NetUtils). */
    private static void signUp() throws Exception {
        // The nanoTime suffix keeps each address new, so status 0 (success) can be required.
        assertEquals(0, JobTests.signUp("scene" + System.nanoTime() + "@mail.example").getInt("status"));
    }

    /** Runs the main looper until the condition holds (replies come from worker threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait is capped at 10000 through JobTests.waitIdle, so a missing reply fails the
        // test.
        JobTests.waitIdle(condition, 10000);
    }

    private static void clickSave(BaseActivity activity) {
        // HeaderView: back, title, right (save) button
        activity.mHeaderView.getChildAt(2).performClick();
    }

    private static Track track(long id) {
        // Gson fills only the id, which is all the comparisons by getDataId need.
        return new Gson().fromJson("{\"id\":" + id + "}", Track.class);
    }

    @Test
    public void sleepAidSettingSavesThePhoneConfig() throws Exception {
        signUp();
        // HomeFragment / SleepFragment, sleep aid on the phone: extra_light_type 1
        final SleepAidSettingActivity activity = Robolectric.buildActivity(SleepAidSettingActivity.class,
                new Intent().putExtra("extra_light_type", 1)).setup().get();
        // With light type 1 the sleep-aid light row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.si_sleepaid_light).getVisibility());
        activity.findViewById(R.id.si_sleepaid_time).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.dialog_scene_sleephelper_phone_wv_time)).setCurrentItem(0);
        dialog.findViewById(R.id.dialog_scene_sleephelper_phone_tv_operation_complete).performClick();
        // Loop is on by default (the read below defaults to true), so this click turns it off.
        activity.findViewById(R.id.sb_sleepaid_music_loop).performClick();

        clickSave(activity);
        // The config reaches the central manager at save time, before the server replies.
        SleepSceneConfig sent = SceneUtils.getCenteralManager(activity, 100).getCurSleepConfig();
        assertEquals(15, sent.sleepAidCountTime);
        // Finishing means the server reply was handled, so the stored config is final.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(15, SceneUtils.getSceneSleepHelperConfig(100, (short) -1).getAidingTime());
        assertFalse(SPUtils.getWithUserId("sp_key_sleepaid_music_is_loop", true));
    }

    @Test
    public void lightSetReturnsTheLightToSleepSet() {
        // Gives scene 100 a sleep-aid device (NOX2-1, type 11), so SleepSetActivity's light row
        // opens CommonLightSetActivity.
        SceneUtils.getScene(100).changeSleepAidDevice("NOX2-1", (short) 11);
        SleepSetActivity sleepSet = Robolectric.buildActivity(SleepSetActivity.class).setup().get();
        sleepSet.findViewById(R.id.light_setting).performClick();
        Intent started = shadowOf(sleepSet).getNextStartedActivity();
        assertEquals(CommonLightSetActivity.class.getName(), started.getComponent().getClassName());

        CommonLightSetActivity light = Robolectric.buildActivity(CommonLightSetActivity.class, started).setup().get();
        ((SeekBar) light.findViewById(R.id.sb_light_red)).setProgress(200);
        ((SeekBar) light.findViewById(R.id.sb_light_green)).setProgress(100);
        ((SeekBar) light.findViewById(R.id.sb_light_blue)).setProgress(50);
        ((SeekBar) light.findViewById(R.id.sb_light_brightness)).setProgress(80);
        // Saving sets RESULT_OK with the chosen colour and brightness in the result intent.
        clickSave(light);
        assertEquals(Activity.RESULT_OK, shadowOf(light).getResultCode());

        // Results are not routed between separately built activities, so receiveResult hands the
        // light screen's intent to SleepSetActivity's onActivityResult.
        shadowOf(sleepSet).receiveResult(started, Activity.RESULT_OK, shadowOf(light).getResultIntent());
        NoxLight saved = sleepSet.mSceneSleepHelpConfig.getNoxLight();
        assertEquals(80, saved.brightness);
        // The mask reads each channel as 0 to 255, so 200 held as a signed byte (-56) still
        // compares equal.
        assertEquals(200, saved.r & 0xff);
        assertEquals(100, saved.g & 0xff);
        assertEquals(50, saved.b & 0xff);
    }

    @Test
    public void firmwareRowOpensTheUpgradeOfTheDevice() {
        BleDevice device = new BleDevice();
        device.deviceType = 11;
        device.deviceId = "NOX2-1";
        // NoxBleDetalActivity.toUpdate
        Intent intent = new Intent().putExtra("from", "deviceDetail").putExtra("device", device)
                .putExtra("current_version", 1.1f).putExtra("new_version", 1.2f)
                .putExtra("have_new_version", true).putExtra("new_version_tips", "Fixes")
                .putExtra("need_to_hide", true);
        FirmwareUpdateActivity activity = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
        activity.findViewById(R.id.btn_firmware_update).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
        // The device object is passed through to the upgrade screen as a serializable extra.
        assertEquals(11, ((BleDevice) started.getSerializableExtra("device")).deviceType);

        // Returning 1.2 as the current version updates the version text to "1.2" and hides the
        // update button, as the next asserts check.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("curVerCode", 1.2f));
        assertEquals(activity.getString(R.string.firmware_version_, "1.2"),
                ((TextView) activity.findViewById(R.id.tv_firmware_cur_version)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_firmware_update).getVisibility());

        // Wi-Fi devices upgrade through Nox2WUpgradeActivity
        device.deviceType = 12;
        activity = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent.putExtra("device", device)).setup().get();
        activity.findViewById(R.id.btn_firmware_update).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Nox2WUpgradeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void phoneAlarmSavesTheNewTime() throws Exception {
        signUp();
        SceneAlarmClock alarm = new SceneAlarmClock();
        alarm.sceneId = 100;
        alarm.setDeviceType((short) -1);
        alarm.startHour = 7;
        // Starts switched off, so isOpen 1 below shows that saving turns it on.
        alarm.isOpen = 0;
        // A positive seqid means the server stored the alarm and gave it an id.
        assertTrue(AppManager.getInstance(RuntimeEnvironment.getApplication()).alarmAddHttp(alarm).seqid > 0);
        // Loads the alarms from the server into local state so the edit screen has the phone alarm
        // to change.
        assertTrue(SceneUtils.getClockInfos());

        // ClockListActivity: a tap on the phone alarm (-1), no extras
        final PhoneEditClockActivity activity = Robolectric.buildActivity(PhoneEditClockActivity.class).setup().get();
        ((WheelView) activity.findViewById(R.id.wv_phone_clock_hour)).setCurrentItem(6);
        ((WheelView) activity.findViewById(R.id.wv_phone_clock_minute)).setCurrentItem(30);
        // The hour wheel was set to item 6 and the minute wheel to item 30 before this save.
        clickSave(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Reloads from the server, so the asserts read what was saved there and not the screen's
        // local copy.
        assertTrue(SceneUtils.getClockInfos());
        SceneAlarmClock saved = SceneUtils.getAlarmClocks(100, (short) -1).get(0);
        // Wheel items map straight to values: item 6 gives hour 6 and item 30 minute 30.
        assertEquals(6, saved.startHour);
        assertEquals(30, saved.startMinute);
        assertEquals(1, saved.isOpen);
    }

    @Test
    public void phoneAlarmTipsCanBeSilenced() {
        // ClockListActivity calls it the first time the phone alarm is switched
        MusicDescActivity activity = Robolectric.buildActivity(MusicDescActivity.class).setup().get();
        // showTips only needs a host activity; MusicDescActivity serves because it opens with no
        // extras.
        PhoneEditClockActivity.showTips(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_left).performClick();
        // The left button stores the no-notice flag, so the tip stays silent afterwards.
        assertTrue(activity.mSp.getBoolean("alarm_tips_no_notice_again", false));
    }

    @Test
    public void ximalayaListsAlbumsAndOpensTheAlbumDetail() throws Exception {
        signUp();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("sceneId", 100);
        args.put("channelId", Constants.MusicChannel.CHANNEL_XMLA.getId());
        args.put("musicType", Constants.MusicType.MUSIC_ALBUM.getType());
        args.put("musicId", 3002);
        // Collects album 3002 for scene 100 on the server first; its seqid must come back as an
        // extra on the album detail.
        final long seqid = new JSONObject(NetUtils.post(WebUrlConfig.MUSIC_COLLECT_URL, args, true))
                .getJSONObject("data").getLong("seqid");

        // HomeFragment item_xmly / DiscoveryFragment: no extras
        final MusicXiMaLaYaActivity activity = Robolectric.buildActivity(MusicXiMaLaYaActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_ximalaya_album);
        // both replies in: the recommended albums may come before the collected ones
        final java.lang.reflect.Field collected = MusicXiMaLaYaActivity.class.getDeclaredField("mCollectAlbums");
        collected.setAccessible(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits for two rows and a non-empty collected list, whichever reply comes last.
                return list.getAdapter().getCount() >= 2 && !((java.util.List<?>) collected.get(activity)).isEmpty();
            }
        });
        // the collected album first
        Album first = (Album) list.getAdapter().getItem(0);
        // The collected album 3002 is listed ahead of the recommended ones.
        assertEquals(3002, first.getId());
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumDetailActivity.class.getName(), started.getComponent().getClassName());
        // A collected album opens its detail with the collect flag, its seqid and the scene id
        // 100.
        assertTrue(started.getBooleanExtra(AlbumDetailActivity.EXTRA_COLLECT, false));
        assertEquals(seqid, started.getLongExtra(AlbumDetailActivity.EXTRA_SEQID, 0));
        assertEquals(100, started.getIntExtra(AlbumDetailActivity.EXTRA_SCENE_ID, 0));
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, started).setup().get();
        assertEquals("Ocean Shore", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void moreClockMusicCollectsATrack() throws Exception {
        signUp();
        ArrayList<Track> collected = new ArrayList<Track>();
        collected.add(track(300101));
        // SelectClockMusicWithXimalayaActivity footer, request 0x3F9
        Intent intent = new Intent().putExtra("sceneId", 98).putExtra("deviceType", (short) 12)
                .putParcelableArrayListExtra("collected_tracks", collected);
        // Scene 98 with device type 12; the track 300101 arrives already collected.
        final MoreClockMusicActivity activity = Robolectric.buildActivity(MoreClockMusicActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_more_clock_music);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() >= 2;
            }
        });
        // Becomes the first row whose track is not yet collected; -1 until found.
        int newRow = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            long id = ((Track) list.getAdapter().getItem(i)).getDataId();
            View row = list.getAdapter().getView(i, null, list);
            CheckBox box = (CheckBox) row.findViewById(R.id.cb_more_clock_music_collect);
            // A box is checked exactly when its track is the pre-collected 300101.
            assertEquals(id == 300101, box.isChecked());
            if (id != 300101 && newRow < 0) {
                newRow = i;
                // Collects only that first new track; the newRow check stops later rows from being
                // clicked.
                box.performClick();
            }
        }
        final Track added = (Track) list.getAdapter().getItem(newRow);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the collect reply to mark the track as collected.
                return SelectClockMusicWithXimalayaActivity.isCollect(added);
            }
        });
        // Finishing after a collect leaves RESULT_OK for the caller.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void albumInfoShowsTheAlbumOfTheDetailPage() {
        Album album = new Gson().fromJson("{\"id\":3001,\"album_title\":\"Rain at Night\","
                + "\"album_intro\":\"Soft rain on a roof\",\"include_track_count\":3}", Album.class);
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class,
                new Intent().putExtra(AlbumDetailActivity.EXTRA_ALBUM, album)).setup().get();
        // The description icon starts MusicAlbumInfoActivity, which is built from that intent.
        detail.findViewById(R.id.iv_desc).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        MusicAlbumInfoActivity info = Robolectric.buildActivity(MusicAlbumInfoActivity.class, started).setup().get();
        // The intro text comes from the album passed to the detail page.
        assertEquals("Soft rain on a roof", ((TextView) info.findViewById(R.id.tv_album_info_intro)).getText().toString());
    }

    @Test
    public void musicDescShowsTheSound() {
        SleepMusic music = new SleepMusic();
        music.name = "Forest";
        music.musicDescribe = "Birds and wind";
        // SelectClockMusicWithXimalayaActivity "introduction": music = SleepMusic
        MusicDescActivity activity = Robolectric.buildActivity(MusicDescActivity.class,
                new Intent().putExtra("music", music)).setup().get();
        // The description text comes from the SleepMusic passed as the "music" extra.
        assertEquals("Birds and wind", ((TextView) activity.findViewById(R.id.tv_music_desc)).getText().toString());
    }

    @Test
    public void rawDataShowsTheRatesAndOutOfBed() throws Exception {
        // SleepFragment: startActivity4I, no extras
        RawDataActivity activity = Robolectric.buildActivity(RawDataActivity.class).setup().get();
        TextView heart = (TextView) activity.findViewById(R.id.tv_raw_heart_rate);
        // "--" is shown until any real-time data arrives.
        assertEquals("--", heart.getText().toString());

        deliverRealData(62, 14);
        assertEquals("62", heart.getText().toString());
        assertEquals("14", ((TextView) activity.findViewById(R.id.tv_raw_breath_rate)).getText().toString());

        // Zero heart and breath rates show the getting-up status.
        deliverRealData(0, 0);
        assertEquals(activity.getString(R.string.Getting_Up),
                ((TextView) activity.findViewById(R.id.tv_raw_status)).getText().toString());
    }

    @Test
    public void albumPageListsTheAlbumAndPlaysATappedTrack() {
        Music music = new Music();
        music.musicFrom = Music.MusicFrom.SLEEPACE_ALBUM;
        music.playWay = Music.PlayWay.PHONE;
        music.albumName = "Night Sounds";
        Music.MusicFromConfigAlbum config = new Music.MusicFromConfigAlbum();
        config.id = 200;
        music.musicFromConfig = config;
        for (int id = 1; id <= 2; id++) {
            SleepMusic sm = new SleepMusic();
            sm.id = id;
            // Two tracks with ids 1 and 2, so row i holds id i + 1.
            sm.isInit = 1;
            sm.name = "Track " + id;
            music.sleepMusicList.add(sm);
        }
        // Set before SleepActivity is built, because its album page reads the current album when
        // it opens.
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).setCurSleepAidAlbumMusic(music);

        // HomeFragment / AlbumDetailActivity: SleepActivity, whose page 2 is the album
        SleepActivity activity = Robolectric.buildActivity(SleepActivity.class).setup().get();
        // Lets the pages finish their posted setup before the album fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Night Sounds", ((TextView) activity.findViewById(R.id.tv_album_fragment_name)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.lv_album_fragment_music);
        assertEquals(2, list.getAdapter().getCount());
        // Tapping row 1 selects position 1, whose music id is 2, and sets the open flag to 1.
        shadowOf(list).performItemClick(1);
        assertEquals(1, config.curPosition);
        assertEquals(2, config.getCurMusicId());
        assertEquals(1, music.musicOpenFlag);
    }

    /** The phone monitor reports real data (callback 7), which CentralManager relays. */
    private static void deliverRealData(int heart, int breath) throws Exception {
        // deviceState(2) status(1) heart(1) breath(1) temperature(2) humidity(1) noise(1) light(2)
        ByteBuffer record = ByteBuffer.allocate(11).putShort((short) 1).put((byte) 0).put((byte) heart)
                .put((byte) breath);
        // Eleven bytes match the layout above (2+1+1+1+2+1+1+2); the unwritten ones stay zero, and
        // rewinding makes byte2RealTimeBean read from byte 0, not byte 5.
        record.position(0);
        ArrayList<RealTimeBean> list = new ArrayList<RealTimeBean>();
        list.add(RealTimeBean.byte2RealTimeBean(record));
        CallbackData data = new CallbackData();
        data.setType(7);
        data.setResult(list);
        // dataCallback is private on DeviceManager; it is invoked on the AppManager instance, so
        // the data takes the same path as a real callback.
        Method callback = DeviceManager.class.getDeclaredMethod("dataCallback", CallbackData.class);
        callback.setAccessible(true);
        callback.invoke(AppManager.getInstance(RuntimeEnvironment.getApplication()), data);
        // The screen's text updates run on the main looper, so idling is needed before reading
        // them.
        ShadowLooper.idleMainLooper();
    }
}
