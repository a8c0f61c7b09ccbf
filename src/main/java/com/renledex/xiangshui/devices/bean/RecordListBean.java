/*
 * Read-only holder. albumId is kept as text and the music ids as one comma-separated string.
 */
package com.renledex.xiangshui.devices.bean;

/**
 * Nox2W自定义专辑：专辑id、频道和音乐id(逗号分隔)
 */
public class RecordListBean {
    private String albumId;
    private int channelId;
    private String musicIds;

    public String getAlbumId() {
        return albumId;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getMusicIds() {
        return musicIds;
    }
}
