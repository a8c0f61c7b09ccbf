/*
 * One page of news: the BaseBean fields plus paging data (nextPage, targetPage and totalPages) and
 * the ResultNews records for that page.
 */
package com.renledex.xiangshui.discovery.bean;

import com.renledex.xiangshui.common.bean.BaseBean;

import java.util.List;

/**
 * 发现页资讯的一页
 */
public class ResultNewPage extends BaseBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int nextPage;
        private int targetPage;
        private int totalPages;
        private List<ResultNews> recordList;

        public int getNextPage() {
            return nextPage;
        }

        public int getTargetPage() {
            return targetPage;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public List<ResultNews> getRecordList() {
            return recordList;
        }
    }
}
