/*
 * Shows a grouped grid of device kinds the user can add, and opens the matching add-device screen
 * when one is tapped. The catalog JSON is read from a per-language preferences entry, or from a
 * bundled file when that entry is empty, and Gson turns it into the SelectDevices groups.
 * initDeviceList rebuilds the grid from that list and initTipsView swaps in the offline panel. The
 * retry button runs a server fetch that reloads the data and then picks one of those two views. A
 * tap passes each type of an entry to go2AddDevcie, which uses hasDevice to block kinds the user
 * already has.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DeviceListBean;
import com.renledex.xiangshui.common.bean.SelectDeviceBean;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.splash.activities.GuideActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择添加设备
 */
public class SelectDeviceActivity2 extends BaseActivity {

    @InjectView(R.id.lv_devices)
    LinearLayout deviceListLayout;

    /**
     * Offline panel, shown in place of the device list.
     */
    @InjectView(R.id.layout_no_netWork)
    View mNoNetLayout;

    @InjectView(R.id.album_detail_bt_retry)
    Button mBtRetry;

    //从本地或者服务器端获取到的设备信息列表
    private String deviceServerInfos;
    /**
     * Memory and disk caching settings used by every remote device image in the grid.
     */
    private DisplayImageOptions options;
    private ImageLoader instance;
    /**
     * Parsed catalog, one bean per group, each holding its own device entries; Gson returns null
     * for empty input, and a null list renders no groups.
     */
    private ArrayList<SelectDeviceBean> SelectDevices;

    @Override
    public void init(Bundle savedInstanceState) {
        // initData must run before initUI because the grid reads SelectDevices, and the icons use
        // instance and options, all of which initData sets.
        setContentView(R.layout.activity_select_device);
        ButterKnife.inject(this);
        initData();
        initUI();
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        // Network state is checked only here and on retry, so a start without network shows the
        // tips panel even when catalog data exists.
        if(NetUtils.isNetworkConnected(mContext)){
            initDeviceList();
        }else{
            initTipsView();
        }
        // The retry listener is attached in both branches so the offline panel can recover later.
        mBtRetry.setOnClickListener(this);
    }

    /**
     * 初始化展示列表
     */
    private void initDeviceList() {
        mNoNetLayout.setVisibility(View.GONE);
        deviceListLayout.setVisibility(View.VISIBLE);
        // Clearing first keeps a rebuild after retry from appending a second copy of every group.
        deviceListLayout.removeAllViews();

        int length = SelectDevices == null ? 0 : SelectDevices.size();
        for (int i = 0; i < length; i++) {
            final SelectDeviceBean deviceBean = SelectDevices.get(i);
            View deviceView = getLayoutInflater().inflate(R.layout.item_select_device, null);
            TextView title = (TextView) deviceView.findViewById(R.id.select_device_title);
            title.setText(deviceBean.name);
            LinearLayout layoutListRow = (LinearLayout) deviceView.findViewById(R.id.layout_device_row);

            int totalCount = deviceBean.getDeviceList().size();
            // Three devices per row, rounded up; for example, 7 entries give ceil(2.33) = 3 rows,
            // the last holding one device.
            int rows = (int) Math.ceil(totalCount/3.0f);
            int deviceIndex = 0;
            // Each row layout has three cells; for column c, the ids are its container, title and
            // image in that order.
            int[][] itemIds = {
                    {R.id.layout_item_1, R.id.device_select_title1, R.id.device_select_iv1},
                    {R.id.layout_item_2, R.id.device_select_title2, R.id.device_select_iv2},
                    {R.id.layout_item_3, R.id.device_select_title3, R.id.device_select_iv3}
            };

            for(int j = 0; j < rows; j++){
                View rowView = getLayoutInflater().inflate(R.layout.layout_row_select_device, null);

                // deviceIndex carries across rows, and the second bound stops inside a partial
                // last row; cells with no device keep their layout defaults and get no click
                // listener.
                for(int c = 0; c < 3 && deviceIndex < totalCount; c++){
                    final View item = rowView.findViewById(itemIds[c][0]);
                    TextView itemTitle = (TextView) rowView.findViewById(itemIds[c][1]);
                    ImageView ivPic = (ImageView) rowView.findViewById(itemIds[c][2]);

                    final DeviceListBean deviceListBean = deviceBean.getDeviceList().get(deviceIndex++);
                    ArrayList<Integer> deviceTypeList = deviceListBean.deviceTypeList;
                    // Only the first type picks the offline icon; each entry needs at least one
                    // type, because an empty list throws here.
                    int deviceType = deviceTypeList.get(0);
                    int picResId = SleepUtil.getSelectDeviceIconByType((short) deviceType);
                    // A type 12 device in the first column gets its own picture; picResId is only
                    // shown offline, because online mode loads imageUrl instead.
                    if(deviceType == 12 && c == 0) {
                        picResId = R.drawable.device_pic_add_nox2_jianya;
                    }

                    // Each cell is a third of the screen width minus a 10dp margin; for example, a
                    // 1080px screen with dp2px(10) = 30 gives 350, and the image is set to
                    // 330x330.
                    int deviceW = (SleepaceApplication.getInstance().getWindowsWandH(mContext)[0] - DensityUtil.dp2px(10)) / 3;
                    ViewGroup.LayoutParams params = ivPic.getLayoutParams();
                    params.height = deviceW - 20;
                    params.width = deviceW - 20;
                    ivPic.setLayoutParams(params);
                    // Online, the server image is loaded with caching; offline, the bundled icon
                    // is used, and a 0 id means none exists, so the layout default stays.
                    if(NetUtils.isNetworkConnected(mContext)){
                        instance.displayImage(deviceListBean.imageUrl, ivPic, options);
                    }else{
                        if(picResId != 0){
                            ivPic.setImageResource(picResId);
                        }
                    }
                    itemTitle.setText(deviceListBean.name);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tries the entry's types in order and stops at the first that
                            // go2AddDevcie handles, either by launching a screen or by showing the
                            // already-added tip; false moves on to the next type.
                            ArrayList<Integer> deviceTypeList = deviceListBean.deviceTypeList;
                            for(int i = 0; i < deviceTypeList.size();i++){
                                int deviceType = deviceTypeList.get(i);
                                boolean result = go2AddDevcie((short) deviceType);
                                if(result){
                                    break;
                                }
                            }
                        }
                    });
                }
                layoutListRow.addView(rowView);
            }
            deviceListLayout.addView(deviceView);
        }
    }

    private void initTipsView() {
        // Used when there is no network and when the server fetch fails.
        deviceListLayout.setVisibility(View.GONE);
        mNoNetLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 初始化服务器端获取的及本地的设备信息列表
     */
    private void initData() {
        instance = ImageLoader.getInstance();
        options= new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // The catalog is stored per language, so the key is the fixed prefix plus the current
        // language value.
        deviceServerInfos = mSp.getString("server_devices_info" + LanguageUtil.getLanguage(mContext), "");
        if (TextUtils.isEmpty(deviceServerInfos)) {
            // Falls back to the bundled catalog when nothing is stored for this language.
            deviceServerInfos = JsonParser.getLocalData("select_devices_list.txt");
        }
        Gson gson = new Gson();
        SelectDevices = gson.fromJson(deviceServerInfos,  new TypeToken<ArrayList<SelectDeviceBean>>() {}.getType());
        // Records the entry source for finish and the follow-up setup screens: an arrival from
        // GuideActivity is marked as register, and every other source is marked as the device
        // list. mFrom must be non-null here.
        if (mFrom.equals(GuideActivity.class.getSimpleName())) { // 从注册页面跳转过来
            mSp.edit().putString("add_device_from_key",
                    "add_device_from_register").commit();
        } else {
            mSp.edit().putString("add_device_from_key",
                    "add_device_from_add_device_list").commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_detail_bt_retry:  // 点击重试按钮
               // Retry button in the offline panel.
               reFreshUI();
                break;
            default:
                break;
        }

    }

    /**
     * 在该页面没有正确获取到数据的情况下  刷新UI
     */
    private void reFreshUI() {
        // The network is rechecked; without it the tips panel stays and no request is sent.
        if(NetUtils.isNetworkConnected(this)) {
            new SelectDevicesGetTask().execute();
        }else{
            initTipsView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    /**
     * 从服务器端获取设备类型列表
     */
    private class SelectDevicesGetTask extends AsyncTask<Object, Object, String> {

        @Override
        protected String doInBackground(Object... params) {
            // Runs off the UI thread; posts to the device-list URL with no parameters and hands
            // back the raw response text.
            return NetUtils.post(WebUrlConfig.URL_SELECT_DEVICE_LIST, null);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The response is handed to JsonParser first; initData then rereads the preferences
            // entry, or the bundled file, and reparses the catalog, and it also rewrites the
            // entry-source key.
            JsonParser.parseSelectDevicesInfos(result);
            initData();
            // Only a status of 0 shows the grid; any other status, or text that fails to parse as
            // JSON, leaves backResult false and shows the tips panel.
            int status = -1;
            boolean backResult = false;
            try {
                JSONObject object = new JSONObject(result);
                status  = object.optInt("status");
                if (status == 0) {
                    backResult = true;
                } else { // 服务器端没有返回结果
                    backResult = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request can finish after the activity is gone, so views are only touched while
            // it is alive.
            if (ActivityUtil.isActivityAlive(SelectDeviceActivity2.this)) {
                if (backResult) {
                    initDeviceList();
                } else {
                    initTipsView();
                }
            }
        }
    };

    /**
     * 关闭页面时根据进入来源跳转到对应页面
     */
    @Override
    public void finish() {
        // With nothing stored, the device-list marker is used.
        String addDeviceFrom = mSp.getString("add_device_from_key", "add_device_from_add_device_list");
        // Only arrivals from the bind flow are redirected, to the device list or the main screen
        // depending on the stored source; all others simply close.
        if (mFrom.equals("from_bind_device")) { // 从绑定页面跳转过来
            if (addDeviceFrom.equals("add_device_from_add_device_list")) {
                BindResultDialog.goDeviceActivity(this, true);
            } else {
                BindResultDialog.goMainActivity(this);
            }
        }
        super.finish();
    }

    /**
     * 判断是否已经添加了同类的设备
     * @return
     */
    private boolean hasDevice (short deviceType) {
        boolean result = false;
        // Types are checked in groups: 1 and 9 count as one kind, and 10, 16 and 17 as another;
        // for example, asking for 9 when the user has a 1 returns true.
        if (deviceType == 1 || deviceType == 9) { // 类型1和9视为同类
            if (GlobalInfo.user.hasDevice((short) 1) || GlobalInfo.user.hasDevice((short) 9)) {
                result = true;
            }
        } else if (deviceType == 10) { // 判断是否添加了10、16、17中的任何一款
            if (GlobalInfo.user.hasDevice((short) 10) || GlobalInfo.user.hasDevice((short) 16) || GlobalInfo.user.hasDevice((short) 17)) {
                result = true;
            }
        } else if (deviceType == 16 || deviceType == 17) { // 判断是否添加了16、17、10中的任何一款
            if (GlobalInfo.user.hasDevice((short) 16) || GlobalInfo.user.hasDevice((short) 17) || GlobalInfo.user.hasDevice((short) 10)) {
                result = true;
            }
        } else {
            result = GlobalInfo.user.hasDevice(deviceType);
        }
        return result;
    }

    /**
     * 跳转到添加设备页面
     * @param deviceType
     * @return
     */
    private boolean go2AddDevcie(short deviceType) {
        Intent intent = null;
        boolean result = false;
        // true means the tap was handled, either by showing the already-added tip or by starting
        // an add screen; the click loop stops on it.
        if (hasDevice(deviceType)) {
            // 判断是否已经添加过
            DialogUtil.showTips(this, R.string.tips_has_common_device);
            result = true;
        } else {
            // These types use the BLE add flow with the type passed as an extra.
            if (DeviceType.isReston(deviceType)
                    || deviceType == 3
                    || deviceType == 11
                    || deviceType == 12
                    || deviceType == 23
                    || deviceType == 24
                    || deviceType == 30) {
                // 如果是RestOn 类的设备
                intent = new Intent(mContext,
                        AddBleDeviceActivity.class);
                intent.putExtra("deviceType", deviceType);
                result = true;
            } else if (DeviceType.isSleepDot(deviceType)) { // 类型10与16不能同时绑定
                if ((deviceType == 10
                        && GlobalInfo.user.hasDevice((short) 16))
                        || (deviceType == 16
                        && GlobalInfo.user.hasDevice((short) 10))) {
                    DialogUtil.showTips(this, R.string.tips_has_common_device);
                    return result;
                }
                intent = new Intent(mContext,
                        AddBleDeviceActivity.class);
                intent.putExtra("deviceType", deviceType);
                result = true;
            } else if (deviceType == 2) {
                intent = new Intent(mContext,
                        AddNoxActivity.class);
                intent.putExtra("extra_from", "addDevice");
                intent.putExtra("deviceType", deviceType);
                result = true;
            } else if (deviceType == 18) {
                intent = new Intent(mContext, PatchActivity.class);
                intent.putExtra("deviceType", deviceType);
                result = true;
            }
            // A type with no matching branch leaves intent null and returns false, so the click
            // loop tries the entry's next type.
            if (intent == null) {
                result = false;
            } else {
                startActivity4I(intent);
            }
        }
        return result;
    }
}
