/*
 * Public-field record for one album in the sleep-aid album list. It has no methods, so values are
 * set and read directly. musicIds is a single string, and playWay uses the Music.PlayWay type.
 */
package com.renledex.xiangshui.common.bean;

import com.renledex.xiangshui.devicemanager.Music;

/**
 * 全部助眠专辑中的一项
 */
public class AllSceneMusicData {

    public long seqId;
    public long albumId;
    public String albumName;
    public String description;
    public String indexPageIconUrl;
    public String indexPageImgUrl;
    public String playerPageBgUrl;
    public String listPageImgUrl;
    public String musicIds;
    public int channelId;
    public int defaultAlbumStatus;
    public int selectedAlbumStatus;
    public Music.PlayWay playWay;
}
