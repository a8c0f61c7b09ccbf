/*
 * Numeric codes sent to the music collection endpoints: the channel id (1000 for CHANNEL_XMLA, the
 * only channel) and the type of the collected item, 1 for an album and 2 for a track.
 */
package com.renledex.xiangshui.scenes.music;

/**
 * 音乐收藏接口用到的常量
 */
public class Constants {

    /** 音乐频道 */
    public enum MusicChannel {
        CHANNEL_XMLA(1000);

        private int id;

        MusicChannel(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /** 收藏的类型：专辑或单曲 */
    public enum MusicType {
        MUSIC_ALBUM(1), MUSIC_TRACK(2);

        private int type;

        MusicType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
