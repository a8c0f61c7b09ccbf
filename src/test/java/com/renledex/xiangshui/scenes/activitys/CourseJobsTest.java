/*
 * Robolectric tests for the course and album screens, checking that a tapped track ends up in the
 * central manager for scene 100 and, for course and album rows, that the sleep screen is started.
 * Each test signs up a new account on the server that is started once for the class, switches to
 * Wi-Fi, and opens a screen with the extras a caller would pass. It then waits through waitFor
 * until the asynchronous list or title load has arrived, taps a row or play icon, and idles the
 * main looper. The central manager outlives every screen, so tearDown drops its callbacks and
 * clears the current sleep-aid album music.
 */
package com.renledex.xiangshui.scenes.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.Constants;

import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Music: a Ximalaya album and a music course play their tracks on the sleep screen. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    /**
     * Runs once for the class, before any setUp tries to sign up against the server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        JobTests.bindDeviceService();
        // The nanoTime suffix gives each test its own address, so sign-up never meets an existing
        // account; the assert requires reply status 0.
        assertEquals(0, JobTests.signUp("course" + System.nanoTime() + "@mail.example").getInt("status"));
        // on Wi-Fi: online music plays without the mobile-data prompt
        JobTests.onWifi();
    }

    @After
    public void tearDown() {
        // the scene manager outlives the test's screens: drop their callbacks
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).release();
        // Clears the current album so the next test starts with none; tests that need one set it
        // themselves.
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).setCurSleepAidAlbumMusic(null);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls the condition through JobTests.waitIdle with a limit of 10000, so a load that
        // never arrives fails the test instead of hanging it.
        JobTests.waitIdle(condition, 10000);
    }

    /** HomeFragment's music course (type 1) of a local channel, once it lists its tracks. */
    private static CourseDetailActivity openLocalCourse() throws Exception {
        // Channel 10000 is the same id the picture test later forces for the app's own channel.
        Intent intent = new Intent().putExtra("channelId", 10000).putExtra("tutoriaId", "300")
                .putExtra("url_content", "Placeholder text");
        // setup() drives create, start and resume, which is where the screen starts fetching its
        // track list.
        CourseDetailActivity course = Robolectric.buildActivity(CourseDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) course.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows means the load has finished; a course with more or fewer tracks would
                // make this wait time out.
                return list.getAdapter().getCount() == 3;   // the header and two tracks
            }
        });
        return course;
    }

    @Test
    public void localCourseTrackPlaysOnTheSleepScreen() throws Exception {
        CourseDetailActivity course = openLocalCourse();
        ListView list = (ListView) course.findViewById(R.id.listView);
        // Row 0 is the header, so row 2 is the second track (id 102); getView with a null view
        // inflates a new row with its click listener attached.
        list.getAdapter().getView(2, null, list).findViewById(R.id.rl_item).performClick();
        // Lets the posted work run so the sleep screen start and the current album are in place
        // before the asserts.
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(course).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(SleepActivity.KEY_FROM_COURSE_DETAIL, false));
        Music music = SceneUtils.getCenteralManager(course, 100).getCurSleepAidAlbumMusic();
        // The current album holds only the tapped track, not the whole course: one entry, id 102.
        assertEquals(1, music.sleepMusicList.size());
        assertEquals(102, music.sleepMusicList.get(0).id);
    }

    @Test
    public void auditionPlaysTheTappedTrackAndASecondTapPausesIt() throws Exception {
        // The file path the second track plays from once it counts as downloaded.
        final DataSource second = DataSource.toDataSource(Constants.MUSIC_DIR + 102);
        final boolean[] played = new boolean[1];
        // Answers every data source with a fixed duration, so both local files can be prepared,
        // and records whether the second track's file was ever asked for.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // OR-assignment keeps the flag true once the second source has been seen, whatever
                // is prepared afterwards.
                played[0] |= second.equals(source);
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        // both tracks are on the phone
        SleepMusic.downedIdList.add(101);
        // Marking both ids as downloaded makes the audition play local files; the list is static,
        // so finally removes them again.
        SleepMusic.downedIdList.add(102);
        try {
            CourseDetailActivity course = openLocalCourse();
            ListView list = (ListView) course.findViewById(R.id.listView);
            // the play icons of the first track, then of the second
            list.getAdapter().getView(1, null, list).findViewById(R.id.iv_status).performClick();
            ShadowLooper.idleMainLooper();
            list.getAdapter().getView(2, null, list).findViewById(R.id.iv_status).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(played[0]);
            CentralManager central = SceneUtils.getCenteralManager(course, 100);
            // After the two taps the second track should be the one playing.
            assertTrue(central.musicIsPlaying(null));
            list.getAdapter().getView(2, null, list).findViewById(R.id.iv_status).performClick();
            // A further tap on the playing track's icon pauses it; the assert follows without
            // idling the looper.
            assertFalse(central.musicIsPlaying(null));
        } finally {
            // Integer.valueOf selects remove(Object); a bare int would call remove(int) and treat
            // 101 as an index.
            SleepMusic.downedIdList.remove(Integer.valueOf(101));
            SleepMusic.downedIdList.remove(Integer.valueOf(102));
        }
    }

    @Test
    public void pictureAndVideoCoursesOnXimalayaChannelsPlayTheirTracks() throws Exception {
        // the sleep-aid album MainActivity sets as current before any course screen opens
        Music current = new Music();
        current.musicFromConfig = new Music.MusicFromConfigAlbum();
        // Set before MainActivity is built so the course screens find an album already current.
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).setCurSleepAidAlbumMusic(current);
        // Home's course list: the picture course (type 3) on channel 1000, the video course (type 4) on 1001
        HomeFragment.mRecordListBeanList.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView courses = (ListView) main.findViewById(R.id.listView_course);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Seven rows of the course list; rows 5 and 6 are the picture and video courses.
                return courses.getAdapter().getCount() == 7;
            }
        });
        String[] titles = {"Evening pictures", "Calming video"};
        // Expected track ids per course: index 0 is its first track, index 1 its second.
        int[][] tracks = {{300101, 300102}, {300201, 300202}};
        for (int i = 0; i < 2; i++) {
            // i = 0 taps row 5 (picture course), i = 1 taps row 6 (video course); the intent
            // MainActivity started is then used to build the course screen.
            shadowOf(courses).performItemClick(5 + i);
            final PictureVideoCourseActivity course = Robolectric.buildActivity(PictureVideoCourseActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            final TextView title = (TextView) course.findViewById(R.id.tv_title);
            final String expected = titles[i];
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The title text changes only once the course has loaded, so it serves as the
                    // ready signal.
                    return expected.equals(title.getText().toString());
                }
            });
            course.findViewById(R.id.iv_play_music).performClick();
            ShadowLooper.idleMainLooper();
            Music music = SceneUtils.getCenteralManager(course, 100).getCurSleepAidAlbumMusic();
            // The album's second Ximalaya track and the player list's first entry both match the
            // course, showing the whole track list was handed over.
            assertEquals(tracks[i][1], music.xmlyTracks.get(1).getDataId());
            assertEquals(tracks[i][0], XmPlayerManager.getInstance(course).getPlayList().get(0).getDataId());
        }
        // the picture course on the app's own channel, which has no player here: the play icon stays
        shadowOf(courses).performItemClick(5);
        // Same picture course, but putExtra replaces the channel id with 10000.
        final PictureVideoCourseActivity own = Robolectric.buildActivity(PictureVideoCourseActivity.class,
                shadowOf(main).getNextStartedActivity().putExtra(PictureVideoCourseActivity.CHANNEL_ID, 10000)).setup().get();
        final TextView title = (TextView) own.findViewById(R.id.tv_title);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return titles[0].equals(title.getText().toString());
            }
        });
        own.findViewById(R.id.iv_play_music).performClick();
        ShadowLooper.idleMainLooper();
        // The play icon is still visible after the tap.
        assertEquals(View.VISIBLE, own.findViewById(R.id.iv_play_music).getVisibility());
    }

    @Test
    public void ximalayaTrackPlaysOnTheSleepScreen() throws Exception {
        // the sleep-aid album MainActivity sets as current before any album screen opens
        Music current = new Music();
        current.musicFromConfig = new Music.MusicFromConfigAlbum();
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).setCurSleepAidAlbumMusic(current);
        // Gson builds the album from JSON: id 3002 with two tracks.
        Album album = new Gson().fromJson("{\"id\":3002,\"album_title\":\"Ocean Shore\",\"include_track_count\":2}", Album.class);
        AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class,
                new Intent().putExtra(AlbumDetailActivity.EXTRA_ALBUM, album)).setup().get();
        final ListView list = (ListView) detail.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // At least the header plus tracks; the exact count is not fixed here.
                return list.getAdapter().getCount() >= 3;   // the header and the album's tracks
            }
        });
        // Read before the click so its id can be compared with what the album stores.
        Track second = (Track) list.getAdapter().getItem(2);
        shadowOf(list).performItemClick(2);
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), started.getComponent().getClassName());
        Music music = SceneUtils.getCenteralManager(detail, 100).getCurSleepAidAlbumMusic();
        assertEquals(3002, music.musicFromConfig.id);
        // Row 2 minus the header row gives position 1 in the album.
        assertEquals(1, ((Music.MusicFromConfigAlbum) music.musicFromConfig).curPosition);
        assertEquals(second.getDataId(), music.xmlyTracks.get(1).getDataId());
    }
}
