/*
 * Registers a new account on the CloudServer host, collects one track, then has
 * DownloadMusicService fetch the alarm music for device type 12 and scene 98. The test waits for
 * the action_get_music_list_ok broadcast by sleeping and draining the main looper until the
 * counter moves or 20 seconds pass. It then expects exactly one broadcast, four loaded sounds with
 * the first named Alarm sound 1, and the collected track with data id 300101.
 */
package com.renledex.xiangshui.devicemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * 铃声页绑定的 DownloadMusicService 取设备铃声和收藏的单曲，完成后发 action_get_music_list_ok
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadMusicServiceTest {

    /**
     * Raised by the receiver when the main looper is drained on the test thread, and read by the
     * wait loop on that same thread.
     */
    private int received;

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Test
    public void deviceSoundsAndCollectedTracksAreBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebUrlConfig.initEnvironment(3);
        // Cleared so the registration below starts its own session.
        NetUtils.clearCookie();
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("account", "alarm-music-" + System.nanoTime() + "@mail.example");
        args.put("password", "secret1");
        args.put("way", 1);
        NetUtils.post(WebUrlConfig.URL_REGIST, args);
        // 收藏喜马拉雅单曲 300101
        args.clear();
        args.put("channelId", 1000);
        args.put("musicType", 2);
        args.put("musicId", "300101");
        args.put("sceneId", 98);
        // The collect request uses scene 98, the same scene getMusicList is asked for below, so
        // this track shows up in getCollectList.
        NetUtils.post(WebUrlConfig.MUSIC_COLLECT_URL, args);

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received++;
            }
        }, new IntentFilter("action_get_music_list_ok"));
        DownloadMusicService service = Robolectric.buildService(DownloadMusicService.class).create().get();
        Music music = new Music();
        music.musicType = Music.MusicType.ALARM;
        service.getMusicList(app, 98, (short) 12, music);
        long end = System.currentTimeMillis() + 20000;
        // Sleeping gives the background fetch time to finish; each idle delivers any broadcast
        // posted so far. After 20000 ms the loop stops and the count check below reports 0.
        while (received == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, received);
        // Checks the loaded list holds four entries and, next, the name of the first.
        assertEquals(4, service.getLoadedList().size());
        assertEquals("Alarm sound 1", service.getLoadedList().get(0).name);
        assertEquals(1, service.getCollectList().size());
        assertEquals(300101, service.getCollectList().get(0).track.getDataId());
    }
}
