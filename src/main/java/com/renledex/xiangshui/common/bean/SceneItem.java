/*
 * Public-field holder for one album shown on the home page, with its image addresses, music ids,
 * channel and play settings. toString prints only the album id, name and channel, so logs leave
 * out the image addresses.
 */
package com.renledex.xiangshui.common.bean;

import com.renledex.xiangshui.devicemanager.Music;

/**
 * 首页的助眠专辑, 没有图标地址的一项显示为"更多"
 */
public class SceneItem {

    public long seqId;
    public long albumId;
    public String albumName;
    public String description;
    public String indexPageIconUrl;
    public String indexPageImgUrl;
    public String playerPageBgUrl;
    public String listPageImgUrl;
    public String musicIds;
    public int channelId; // 1000/1001 在线音乐
    public int defaultAlbumStatus;
    public int selectedAlbumStatus;
    public Music.PlayWay playWay;
    public boolean needPlay;

    public SceneItem() {
    }

    @Override
    public String toString() {
        return "SceneItem{albumId=" + albumId + ", albumName='" + albumName + "', channelId=" + channelId + "}";
    }
}
