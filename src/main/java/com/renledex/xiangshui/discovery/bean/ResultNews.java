/*
 * Serializable bean for one discovery news entry, with getters but no setters. Equality and
 * hashing both work on the Gson JSON form of the whole object, so two entries match only when
 * every field serializes the same.
 */
package com.renledex.xiangshui.discovery.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 发现页一条资讯
 */
public class ResultNews implements Serializable {
    private int seq;
    private String articleId;
    private String title;
    private String category;
    private String pic;
    private String content;
    private int contentStatus;
    private int reviews;
    private int likes;
    private int reads;

    public int getSeq() {
        return seq;
    }

    public String getArticleId() {
        return articleId;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getPic() {
        return pic;
    }

    public String getContent() {
        return content;
    }

    public int getContentStatus() {
        return contentStatus;
    }

    public int getReviews() {
        return reviews;
    }

    public int getLikes() {
        return likes;
    }

    public int getReads() {
        return reads;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the other object is a ResultNews whose JSON string is identical, so
        // counters such as likes or reads must also match. Each call builds two Gson instances and
        // serializes both objects.
        return o instanceof ResultNews && new Gson().toJson(this).equals(new Gson().toJson(o));
    }

    @Override
    public int hashCode() {
        // Hashes the same JSON string that equals compares, so equal entries always get equal
        // hashes.
        return new Gson().toJson(this).hashCode();
    }
}
