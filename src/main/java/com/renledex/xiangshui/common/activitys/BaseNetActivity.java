package com.renledex.xiangshui.common.activitys;

import android.os.Handler;
import android.os.Message;

import com.renledex.xiangshui.common.bean.BaseBean;

/**
 * Base for screens that call the cloud asynchronously. NetUtils.executPost/executGet (also used by
 * RegisterUtils and MusicCommon) hand each reply to onHttpCallback on the UI thread with the
 * request id; model is null when the request failed.
 */
public abstract class BaseNetActivity extends BaseActivity {

    /**
     * 历史数据条数，由登录流程通过 what 6002（arg1 为条数）告知。
     */
    public int count;

    /**
     * The default handler only takes the history count (what 6002, arg1); screens that need more
     * put their own handler here.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 6002) {
                count = msg.arg1;
            }
        }
    };

    protected abstract void onHttpCallback(int id, BaseBean model);
}
