/*
 * AsyncTask base that can stop a task before it starts when there is no network.
 */
package com.renledex.xiangshui.common.bean;

import android.content.Context;
import android.os.AsyncTask;

import com.renledex.xiangshui.utils.NetUtils;

/**
 * 异步任务基类: onPreExe 在 onPreExecute 中调用; 任务被取消时回调 onCancel.
 * checkNet 为 true 时, 没有网络的情况下任务直接取消.
 */
public abstract class BaseTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    /**
     * The context is used only for the network check.
     */
    private Context mContext;
    private boolean mCheckNet;

    public BaseTask(Context context) {
        // The one-argument constructor turns the network check on.
        this(context, true);
    }

    public BaseTask(Context context, boolean checkNet) {
        mContext = context;
        mCheckNet = checkNet;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCheckNet && !NetUtils.isNetworkConnected(mContext)) {
            // Cancelling in onPreExecute stops doInBackground from running, and onCancelled fires
            // instead of onPostExecute. The return also skips onPreExe.
            cancel(true);
            return;
        }
        onPreExe();
    }

    protected void onPreExe() {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        onCancel();
    }

    public void onCancel() {
    }
}
