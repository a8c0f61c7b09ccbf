/*
 * Read-only model of a tutorial detail reply: a status code and a DataBean holding the tutorial's
 * title, description, image fields, music and screen settings, and a list of MusicIdsBean entries.
 * None of the classes declares setters or constructors, so every field keeps its Java default
 * (null or 0) until an outside mapper such as Gson fills it by field name.
 */
package com.renledex.xiangshui.scenes.bean;

import java.util.List;

/**
 * 教程详情
 */
public class TotarialDetailBean {
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String tutorialTitle;
        private String description;
        private String topBGImg;
        private String playPic;
        private String indexPic;
        private int musicType;
        private int bgMusicStatus;
        private int screenBright;
        /**
         * Stays null when the reply carries no musicIds array, so callers must check it before
         * iterating.
         */
        private List<MusicIdsBean> musicIds;

        public String getTutorialTitle() {
            return tutorialTitle;
        }

        public String getDescription() {
            return description;
        }

        public String getTopBGImg() {
            return topBGImg;
        }

        public String getPlayPic() {
            return playPic;
        }

        public String getIndexPic() {
            return indexPic;
        }

        public int getMusicType() {
            return musicType;
        }

        public int getBgMusicStatus() {
            return bgMusicStatus;
        }

        public int getScreenBright() {
            return screenBright;
        }

        public List<MusicIdsBean> getMusicIds() {
            return musicIds;
        }

        /**
         * One track in the tutorial's music list. The getter getMSize reads the field mSize, so a
         * mapper must match the JSON key to that field name.
         */
        public static class MusicIdsBean {
            private int musicId;
            private String musicName;
            private String musicPath;
            private long mcrc32;
            private int isInit;
            private int duration;
            private int mSize;

            public int getMusicId() {
                return musicId;
            }

            public String getMusicName() {
                return musicName;
            }

            public String getMusicPath() {
                return musicPath;
            }

            public long getMcrc32() {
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
