/*
 * Asynchronous result of a music data request: an untyped success value, which may be null, or an
 * error message.
 */
package com.renledex.xiangshui.scenes.music;

/**
 * 音乐数据的异步结果
 */
public interface MusicDataCallback {
    void onSuccess(Object object);

    void onError(String msg);
}
