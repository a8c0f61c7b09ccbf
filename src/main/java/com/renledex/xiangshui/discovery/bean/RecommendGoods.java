/*
 * Read-only shape of the recommended-goods reply: a status, a message, and data holding a record
 * count and a list of goods, each with a picture, a product name, a contentStatus and content.
 */
package com.renledex.xiangshui.discovery.bean;

import java.util.List;

/**
 * 发现页推荐商品
 */
public class RecommendGoods {
    private int status;
    private String msg;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int recordCount;
        private List<RecordListBean> recordList;

        public int getRecordCount() {
            return recordCount;
        }

        public List<RecordListBean> getRecordList() {
            return recordList;
        }

        /**
         * Nested class that is separate from devices.bean.RecordListBean even though the names
         * match.
         */
        public static class RecordListBean {
            private String pic;
            private String productName;
            private int contentStatus;
            private String content;

            public String getPic() {
                return pic;
            }

            public String getProductName() {
                return productName;
            }

            public int getContentStatus() {
                return contentStatus;
            }

            public String getContent() {
                return content;
            }
        }
    }
}
