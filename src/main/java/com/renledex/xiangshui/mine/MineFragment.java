/*
 * Shows the "mine" tab: the user's avatar and name, an unread-notice dot, the sleep-reminder time
 * and a device-update hint, and routes taps on its entries to other screens. Views are bound in
 * onCreateView. Each onResume refills them from the shared GlobalInfo state and registers a
 * receiver for new-message broadcasts, which onPause unregisters, so the receiver is live only
 * while the fragment is resumed. The unread count is shared: the receiver raises it, opening the
 * message center sets it to zero, and refressView reads it to show or hide the dot.
 */
package com.renledex.xiangshui.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.control.view.RoundTransform;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.NoneFriendActivity;
import com.renledex.xiangshui.mine.activitys.FriendCenterActivity;
import com.renledex.xiangshui.mine.activitys.MessageCenterActivity;
import com.renledex.xiangshui.mine.activitys.SettingActivity;
import com.renledex.xiangshui.mine.activitys.SleepRemindActivity;
import com.renledex.xiangshui.mine.activitys.SuggestionFeedbackActivity;
import com.renledex.xiangshui.mine.activitys.UserInfoActivity;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StringUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MineFragment extends BaseFragment {
    @InjectView(R.id.mine_im_right_notices_dot)
    ImageView im_noticesdot;
    @InjectView(R.id.mine_im_portrait)
    ImageView im_portrait;
    @InjectView(R.id.mine_tv_username)
    TextView  tv_username;
    @InjectView(R.id.mine_item_sleep_remind)
    SettingItem si_sleepRemind;
    @InjectView(R.id.mine_item_device)
    SettingItem si_mineDevice;

    /**
     * 接受新消息通知
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored. The dot is shown at once and the counter raised so the
            // next refressView keeps it visible: a count of 0 becomes 1, and the dot stays shown
            // until the message center is opened.
            if (intent.getAction().equals("BROCAST_GET_NEW_MESSAGE")) {
                im_noticesdot.setVisibility(View.VISIBLE);
                GlobalInfo.mUnReadMessage++;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, null);
        // Binding must happen before onResume, because refressView, updateSleepReminder and initUI
        // all write to the injected fields.
        ButterKnife.inject(this, view);
        return view;
    }

    private void initUI() {

        // The device entry shows the update hint when any bound device needs an update, and
        // otherwise the add-device explanation.
        if (hasNewVersion()) {
            si_mineDevice.setSubTitle(getString(R.string.have_new_update));
        } else {
            si_mineDevice.setSubTitle(getString(R.string.add_device_explain));
        }
    }

    /**
     * 判断绑定的设备中是否有新的版本
     */
    private boolean hasNewVersion() {

        LogUtil.e(TAG, "----hasNewVersion-------GlobalInfo.user.getDevices().size(): " + GlobalInfo.user.getDevices().size());
        LogUtil.e(TAG, "----hasNewVersion-------GlobalInfo.user.getDevices(): " + GlobalInfo.user.getDevices());

        // Stops at the first device whose type CheckUpdateUtil.showUpdateTips flags; with no bound
        // devices the loop does nothing and the result is false.
        for (Device device: GlobalInfo.user.getDevices()) {
            if (CheckUpdateUtil.showUpdateTips(device.deviceType)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay balanced.
        mActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        // Every resume redraws from GlobalInfo, so changes made in the screens opened from onClick
        // appear on return.
        refressView();
        super.onResume();
        updateSleepReminder();
        initUI();

        mActivity.registerReceiver(mReceiver, new IntentFilter("BROCAST_GET_NEW_MESSAGE"));
    }

    /**
     * 更新睡眠提醒
     */
    private void updateSleepReminder() {
        // A flag of 1 means the reminder is on; any other value shows the off text. The time comes
        // from startHour and startMinute, in 24-hour form or, when the device uses 12-hour time,
        // with the hour from TimeUtill.getHour12.
        if (GlobalInfo.sleepConfig.sleepRemind.flag == 1) {
            String showTime;
            if (TimeUtill.HourIs24()) {//24小时制
                showTime = StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.startHour) + ":" + StringUtil.DF_2.format
                        (GlobalInfo.sleepConfig.sleepRemind.startMinute);
            } else {
                //12小时制
                showTime = TimeUtill.getHour12(GlobalInfo.sleepConfig.sleepRemind.startHour) + ":" + StringUtil.DF_2.format
                        (GlobalInfo.sleepConfig.sleepRemind.startMinute);
                String apm;
                if (TimeUtill.isAM(GlobalInfo.sleepConfig.sleepRemind.startHour, GlobalInfo.sleepConfig
                        .sleepRemind.startMinute)) {
                    apm = getString(R.string.am);
                } else {
                    apm = getString(R.string.pm);
                }
                // The am or pm string is appended straight after the minutes with no separator.
                showTime = showTime + apm;
            }

            si_sleepRemind.setSubTitle(showTime);
        } else {
            si_sleepRemind.setSubTitle(getString(R.string.sleep_remind_off));
        }
    }

    private void refressView() {
        // A non-empty avatar URL is loaded with Picasso through RoundTransform and falls back to
        // the default avatar resource if the load fails; a null or empty URL sets the default
        // image directly.
        if (!TextUtils.isEmpty(GlobalInfo.user.getAvatar())) {
            Picasso.with(mActivity).load(GlobalInfo.user.getAvatar()).error(GlobalInfo.user.getDefaultAvatarResId()).transform(
                    new RoundTransform
                            ()).into(im_portrait);
        } else {
            im_portrait.setImageResource(GlobalInfo.user.getDefaultAvatarResId());
        }
        tv_username.setText(GlobalInfo.user.getDisplayName());
        // The dot hides only when there are no unread messages and no pending friend request; a
        // count of 0 with a pending request still shows it.
        if (GlobalInfo.mUnReadMessage == 0 && !GlobalInfo.mHaveNewFriendRequest) {
            im_noticesdot.setVisibility(View.GONE);
        } else {
            im_noticesdot.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.mine_im_right_notices, R.id.mine_im_portrait, R.id.mine_item_device, R.id.mine_item_friend,
            R.id.mine_item_ranking_list, R.id.mine_item_sleep_remind, R.id.setting_item_help, R.id.mine_item_feedback,
            R.id.mine_item_sleep_plan, R.id.mine_item_setting})
    @Override
    public void onClick(View v) {
        // Each of the ten ids in @OnClick has a case here; any other id matches no case and does
        // nothing.
        switch (v.getId()) {
            case R.id.mine_im_right_notices:
                startActivity(MessageCenterActivity.class);

                // Zeroing the shared counter lets the next refressView hide the dot, unless a
                // friend request is pending.
                GlobalInfo.mUnReadMessage = 0;
                break;
            case R.id.mine_im_portrait:
                startActivity(UserInfoActivity.class);
                break;
            case R.id.mine_item_device:
                // Records in mSp where the device flow starts; commit() writes synchronously, so
                // the value is saved before DeviceActivity starts.
                mSp.edit().putString("add_device_from_key", "add_device_from_add_device_list").commit();
                startActivity(DeviceActivity.class);
                break;
            case R.id.mine_item_friend:
                startActivity(FriendCenterActivity.class);
                break;
            case R.id.mine_item_ranking_list:
                // Friends are cached as a JSON array of User under the user-scoped "friends" key.
                // An empty string leaves the list empty, so no cached friends leads to
                // NoneFriendActivity, and so does a stored "[]", whose parsed list has size 0.
                String strFriend = SPUtils.getWithUserId("friends", "");
                List<User> friends = new ArrayList<>();
                if (!TextUtils.isEmpty(strFriend)) {
                    Gson gson = new Gson();
                    friends = gson.fromJson(strFriend, new TypeToken<ArrayList<User>>() {
                    }.getType());
                }

                if(friends.size()==0){
                    Intent intent = new Intent(getActivity(),NoneFriendActivity.class);
                    startActivity(intent);
                }else{
                    // The ranking page opens in WebViewActivity with the URL keyed "rank", a title
                    // from ranking_list and both flags false.
                    String url = SleepUtil.getDescUrl("rank");
                    Intent intent = new Intent(mActivity, WebViewActivity.class);
                    intent.putExtra("extra_show", false);
                    intent.putExtra("extra_need_host", false);
                    intent.putExtra ("extra_title", getString (R.string
                            .ranking_list));
                    if(SleepUtil.isSimpleChinese()){
                        intent.putExtra("extra_url", url);
                    }else {
                        intent.putExtra("extra_url", url);
                    }

                    startActivity(intent);
                }

                break;
            case R.id.mine_item_sleep_remind:
                startActivity (SleepRemindActivity.class);
                break;
            case R.id.setting_item_help:
                // Help and the sleep plan use the same WebViewActivity extras, with URLs from
                // SleepUtil.getDescUrl keyed "faqs" or "sleep_system"; only help passes a title.
                String helpUrl = SleepUtil.getDescUrl("faqs");
                Intent intent = new Intent(mActivity, WebViewActivity.class);
                intent.putExtra("extra_url", helpUrl);
                intent.putExtra("extra_need_host", false);
                intent.putExtra("extra_show", false);
                intent.putExtra("extra_title", getString(R.string.help_center));
                startActivity(intent);
                break;
            case R.id.mine_item_sleep_plan:
                Intent planIntent = new Intent(mActivity, WebViewActivity.class);
                planIntent.putExtra("extra_url", SleepUtil.getDescUrl("sleep_system"));
                planIntent.putExtra("extra_need_host", false);
                planIntent.putExtra("extra_show", false);
                startActivity(planIntent);
                break;
            case R.id.mine_item_feedback:
                startActivity(SuggestionFeedbackActivity.class);
                break;
            case R.id.mine_item_setting:
                startActivity(SettingActivity.class);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected fields after the view is gone; by this point onPause has already
        // unregistered the receiver, so it cannot touch the cleared dot view.
        ButterKnife.reset(this);
    }
}
