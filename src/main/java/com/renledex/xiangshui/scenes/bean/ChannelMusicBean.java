/*
 * Holds one album channel's music list: a status code and a data block with an index picture and
 * one entry per track. Only getters exist, so nothing in these classes fills or changes the
 * fields.
 */
package com.renledex.xiangshui.scenes.bean;

import java.util.List;

/**
 * 专辑频道的音乐列表
 */
public class ChannelMusicBean {
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * The nested types follow the data's nesting. Fields left unset stay null or 0, so getData and
     * getMusicIds can return null.
     */
    public static class DataBean {
        private String indexPic;
        private List<MusicIdsBean> musicIds;

        public String getIndexPic() {
            return indexPic;
        }

        public List<MusicIdsBean> getMusicIds() {
            return musicIds;
        }

        public static class MusicIdsBean {
            private int musicId;
            private String musicName;
            private int mcrc32;
            private int isInit;
            private int duration;
            private int mSize;

            public int getMusicId() {
                return musicId;
            }

            public String getMusicName() {
                return musicName;
            }

            public int getMcrc32() {
                return mcrc32;
            }

            public int getIsInit() {
                return isInit;
            }

            public int getDuration() {
                return duration;
            }

            public int getMSize() {
                return mSize;
            }
        }
    }
}
