package com.renledex.xiangshui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.scenes.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home's album list as JsonParser builds it, with albums of new music channels left out. */
@RunWith(RobolectricTestRunner.class)
public class AlbumListJobsTest {

    private static String albums(String records) {
        return "{\"status\":0,\"data\":{\"recordCount\":3,\"recordList\":[" + records + "]}}";
    }

    @Test
    public void droppedNewChannelAlbumDoesNotShiftTheSelection() {
        // 1002 is a new channel: its album is left out of the gallery
        assertTrue(JsonParser.parseAlbumInfo(albums("{\"albumId\":1,\"channelId\":1002,\"defaultAlbumStatus\":1},"
                + "{\"albumId\":2,\"channelId\":10000},{\"albumId\":3,\"channelId\":10000,\"selectedAlbumStatus\":1}")));
        assertEquals(2, HomeFragment.sceneItems.size());
        assertEquals(3, HomeFragment.sceneItems.get(HomeFragment.selectScenePos).albumId);
        assertEquals(3L, (long) SPUtils.getWithUserId("default_album_id_-1", 0L));

        // only new channels: an empty gallery, nothing chosen
        assertTrue(JsonParser.parseAlbumInfo(albums("{\"albumId\":4,\"channelId\":1002,\"selectedAlbumStatus\":1}")));
        assertEquals(0, HomeFragment.sceneItems.size());
        assertEquals(3L, (long) SPUtils.getWithUserId("default_album_id_-1", 0L));
    }
}
