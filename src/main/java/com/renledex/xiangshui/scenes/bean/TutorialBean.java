/*
 * Read-only model of the home tutorial list reply: a status, then data.recordList of
 * RecordListBean entries, each one a tutorial card with ids, titles, type, channel, picture, link
 * and content. There are no setters, so fields stay null or 0 until a mapper such as Gson fills
 * them by name.
 */
package com.renledex.xiangshui.scenes.bean;

import java.util.List;

/**
 * 首页教程列表
 */
public class TutorialBean {
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Null when the reply has no recordList, so check it before iterating.
         */
        private List<RecordListBean> recordList;

        public List<RecordListBean> getRecordList() {
            return recordList;
        }

        public static class RecordListBean {
            private String tutorialId;
            private String tutorialTitle;
            private String tutorialSubtitle;
            // 1音乐教程 2H5 3图文 4视频 5外部链接
            private int type;
            private int channelId;
            private String pic;
            private String detailUrl;
            private String content;
            private int contentStatus;

            public String getTutorialId() {
                return tutorialId;
            }

            public String getTutorialTitle() {
                return tutorialTitle;
            }

            public String getTutorialSubtitle() {
                return tutorialSubtitle;
            }

            /**
             * CourseUtils.isNewCourseType can screen these codes: it treats anything outside 1 to
             * 5 as a type this code does not know.
             */
            public int getType() {
                return type;
            }

            public int getChannelId() {
                return channelId;
            }

            public String getPic() {
                return pic;
            }

            public String getDetailUrl() {
                return detailUrl;
            }

            public String getContent() {
                return content;
            }

            public int getContentStatus() {
                return contentStatus;
            }
        }
    }
}
