/*
 * Two list requests start in init and may answer in either order. Each reply replaces its own list
 * and rebuilds the single adapter, so pending requests always come first and friends after. A row
 * click maps the position back to one of the two lists: request rows post an agree call, and its
 * success reloads both lists; friend rows open SynDataActivity with that User. Failed list loads
 * are silent, while failed add or agree calls show a toast.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 好友中心：好友请求（点击同意）和好友列表（点击同步该好友的数据并查看报告），按账号添加好友。
 * 好友列表按用户缓存在 "friends"，我的页面据此决定排行榜入口
 */
public class FriendCenterActivity extends BaseNetActivity implements AdapterView.OnItemClickListener {
    /**
     * Request ids echoed back in onHttpCallback to pick the handling branch.
     */
    private static final int REQ_FRIENDS = 1;
    private static final int REQ_REQUESTS = 2;
    private static final int REQ_AGREE = 3;
    private static final int REQ_ADD = 4;

    private EditText mEtAccount;
    private ArrayAdapter<String> mAdapter;
    /**
     * Both lists start empty and are replaced, not edited, by each reply. Adapter rows follow
     * their order: requests, then friends.
     */
    private List<User> mRequests = new ArrayList<User>();
    private List<User> mFriends = new ArrayList<User>();

    /**
     * 好友列表和好友请求列表的返回，data 为用户数组
     */
    static class UserListResult extends ResultCommon {
        /**
         * Filled from the reply's data field. It may be null, which onHttpCallback turns into an
         * empty list.
         */
        List<User> data;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friend_center);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.friend_center_title);
        mEtAccount = (EditText) findViewById(R.id.friend_center_et_account);
        findViewById(R.id.friend_center_btn_add).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.friend_center_lv);
        listView.setEmptyView(findViewById(R.id.friend_center_tv_empty));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        loadFriends();
    }

    private void loadFriends() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Both lists are fetched with the same empty params. This also runs after agreeing to a
        // request, so the new friend and the shorter request list both show.
        NetUtils.executPost(mContext, REQ_FRIENDS, WebUrlConfig.URL_FRIEND_LIST, params, UserListResult.class);
        NetUtils.executPost(mContext, REQ_REQUESTS, WebUrlConfig.URL_FRIEND_REQUEST, params, UserListResult.class);
    }

    /**
     * 请求在前，好友在后
     */
    private void refreshList() {
        mAdapter.clear();
        for (User user : mRequests) {
            // Request rows wrap the display name in the friend_center_request format string to set
            // them apart from plain friend rows.
            mAdapter.add(getString(R.string.friend_center_request, user.getDisplayName()));
        }
        for (User user : mFriends) {
            mAdapter.add(user.getDisplayName());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the request count are requests; the rest index mFriends after
        // subtracting that count. E.g. with 2 requests, row 3 opens mFriends.get(1).
        if (position < mRequests.size()) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("userId", mRequests.get(position).getUserId());
            NetUtils.executPost(mContext, REQ_AGREE, WebUrlConfig.URL_AGREE_REQUEST, params, ResultCommon.class);
        } else {
            Intent intent = new Intent(this, SynDataActivity.class);
            intent.putExtra(SynDataActivity.EXTRA_USER, mFriends.get(position - mRequests.size()));
            startActivity4I(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the add button registers this listener, so the handler does not check the view id.
        String account = mEtAccount.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.no_insert_over, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("account", account);
        NetUtils.executPost(mContext, REQ_ADD, WebUrlConfig.URL_ATTENTION_USER, params, ResultCommon.class);
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        ResultCommon result = (ResultCommon) model;
        // Any failure stops here. Only add and agree report it; a failed list load leaves the
        // current rows unchanged.
        if (result == null || result.getStatus() != 0) {
            if (id == REQ_ADD || id == REQ_AGREE) {
                Toast.makeText(this, result == null ? getString(R.string.net_failed_try_layter) : result.getMsg(),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }
        switch (id) {
            case REQ_FRIENDS:
                List<User> friends = ((UserListResult) result).data;
                mFriends = friends == null ? new ArrayList<User>() : friends;
                // Every successful load caches the friend list as JSON per user under "friends",
                // even when the list is empty.
                SPUtils.saveWithUserId("friends", new Gson().toJson(mFriends));
                refreshList();
                break;
            case REQ_REQUESTS:
                List<User> requests = ((UserListResult) result).data;
                mRequests = requests == null ? new ArrayList<User>() : requests;
                // Sets the global new-request flag from this reply, clearing it when no requests
                // remain.
                GlobalInfo.mHaveNewFriendRequest = !mRequests.isEmpty();
                refreshList();
                break;
            case REQ_AGREE:
                // Agreeing changes both lists on the server, so both are fetched again instead of
                // being edited locally.
                loadFriends();
                break;
            case REQ_ADD:
                // The field is cleared only on success, so an account that failed stays for
                // correction.
                mEtAccount.setText("");
                Toast.makeText(this, R.string.friend_center_request_sent, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
