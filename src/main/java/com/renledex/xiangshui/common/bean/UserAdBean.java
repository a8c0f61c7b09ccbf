/*
 * Public-field holder for one splash advertisement entry with its image, link, content, status and
 * sort values.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 开屏广告
 */
public class UserAdBean {

    public long id;
    public int status;
    public int contentStatus;
    public int sortNum;
    public String channelId;
    public String content;
    public String imageHref;
    public String imageUrl;
}
