/*
 * One callback delivering progress as an int; no range is enforced here.
 */
package com.renledex.xiangshui.common.interfs;

/**
 * 进度回调
 */
public interface IProgressListener {

    void onProgressChanged(int progress);
}
