/*
 * Read-only shape of the product-list reply: a status, a message and a list of entries, each with
 * a name, an image URL and content.
 */
package com.renledex.xiangshui.devices.bean;

import java.util.List;

/**
 * 香薰灯精油商品列表
 */
public class AromaCommodityBean {
    private int status;
    private String msg;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String name;
        private String imageUrl;
        // 商品H5地址
        private String content;

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getContent() {
            return content;
        }
    }
}
