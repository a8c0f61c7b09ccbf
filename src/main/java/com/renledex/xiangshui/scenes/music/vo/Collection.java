/*
 * One entry of the collection list: MusicCommon joins the musicId values into batch ids, and seqid
 * is what CollectTask sends to remove the entry.
 */
package com.renledex.xiangshui.scenes.music.vo;

import java.io.Serializable;

/**
 * 一条收藏：收藏id(seqid)、收藏的专辑或单曲id及其类型(Constants.MusicType)
 */
public class Collection implements Serializable {
    private long seqid;
    private String musicId;
    private int musicType;

    public long getSeqid() {
        return seqid;
    }

    public String getMusicId() {
        return musicId;
    }

    public int getMusicType() {
        return musicType;
    }
}
