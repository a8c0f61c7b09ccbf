/*
 * Serializable banner ad with seq, picture, content and contentStatus. Equality and hashing both
 * compare the ad's Gson JSON form.
 */
package com.renledex.xiangshui.discovery.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 发现页Banner广告
 */
public class ResultBannerAd implements Serializable {
    private int seq;
    private String androidPic;
    private String content;
    private int contentStatus;

    public int getSeq() {
        return seq;
    }

    public String getAndroidPic() {
        return androidPic;
    }

    public String getContent() {
        return content;
    }

    public int getContentStatus() {
        return contentStatus;
    }

    @Override
    public boolean equals(Object o) {
        // Two ads are equal when their Gson JSON strings match, which means the same field values
        // in the same order.
        return o instanceof ResultBannerAd && new Gson().toJson(this).equals(new Gson().toJson(o));
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON string that equals compares, so equal ads always get the same hash.
        return new Gson().toJson(this).hashCode();
    }
}
