/*
 * Plain holder for one device's music download state and progress bytes, with a toString for
 * logging.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

/**
 * Nox 音乐下载状态(上报 256/69)
 */
public class NoxMusicDownloadState {
    public String deviceId;
    public short deviceType;
    public byte state;
    public byte progress;

    @Override
    public String toString() {
        return "NoxMusicDownloadState{deviceId='" + deviceId + "', deviceType=" + deviceType + ", state=" + state
                + ", progress=" + progress + '}';
    }
}
