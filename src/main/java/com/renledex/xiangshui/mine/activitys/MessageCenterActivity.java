/*
 * Fetches the message list once in init with empty params and shows it in the platform two-line
 * row layout: title on the first line, content and creation time on the second. The global unread
 * count is reset to zero as the screen opens, before any reply arrives. A reply replaces the list
 * only when it succeeded and carries data.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 消息中心：从服务器取消息列表并显示，打开即视为已读
 */
public class MessageCenterActivity extends BaseNetActivity {
    private ListView mLvMessage;
    private ArrayAdapter<Message> mAdapter;

    /**
     * URL_GET_MESSAGE_LIST 的返回，data 为消息数组
     */
    static class MessageListResult extends ResultCommon {
        List<Message> data;
    }

    /**
     * Element type of MessageListResult.data. Its three strings are shown without any formatting.
     */
    static class Message {
        String title;
        String content;
        String createTime;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message_center);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.message_center_title);
        mLvMessage = (ListView) findViewById(R.id.message_center_lv);
        mLvMessage.setEmptyView(findViewById(R.id.message_center_tv_empty));
        // text1 is passed as the field id so the base getView finds a TextView. The override then
        // sets both lines itself rather than using toString.
        mAdapter = new ArrayAdapter<Message>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
                new ArrayList<Message>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Content and creation time share the second line, joined by a newline.
                Message message = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(message.title);
                ((TextView) view.findViewById(android.R.id.text2)).setText(message.content + "\n" + message.createTime);
                return view;
            }
        };
        mLvMessage.setAdapter(mAdapter);
        // Cleared on opening rather than on a successful load, so even a failed fetch marks the
        // messages as read.
        GlobalInfo.mUnReadMessage = 0;
        // Id 1 is the only request on this screen, so onHttpCallback does not check the id.
        NetUtils.executPost(mContext, 1, WebUrlConfig.URL_GET_MESSAGE_LIST, new HashMap<String, Object>(),
                MessageListResult.class);
        showLoading();
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        hideLoading();
        MessageListResult result = (MessageListResult) model;
        // On failure or null data the current rows stay, which is empty at first, so the empty
        // view remains visible.
        if (result != null && result.getStatus() == 0 && result.data != null) {
            mAdapter.clear();
            mAdapter.addAll(result.data);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
