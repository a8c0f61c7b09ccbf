/*
 * Shows which home Wi-Fi (the "ssid" extra) the device is joining and takes the typed device id.
 * BindTask then posts a bind request off the main thread. On success it parses version data and
 * calls RestOnDetailActivity.reloadDeviceList, and onPostExecute shows BindResultDialog.
 * Dismissing that dialog finishes the activity and continues through
 * AutoStartActivity.goOnAfterBind. A failure at any step gives the same bind_fail tip and leaves
 * the screen open.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devices.util.BindResultDialog;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 手动配置Nox第二步：手机已连上Nox热点，显示Nox要连接的家庭WiFi；输入Nox的设备id后绑定到帐号
 */
public class NoxHandConfiguration2Activity extends BaseActivity {

    private TextView tvTips;
    private EditText etDeviceId;
    private Button btnBind;
    private short deviceType;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nox_hand_configuration2);
        ButterKnife.inject(this);
        // A missing extra falls back to type 2.
        deviceType = getIntent().getShortExtra("deviceType", (short) 2);
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);
        etDeviceId = (EditText) findViewById(R.id.et_device_id);
        btnBind = (Button) findViewById(R.id.btn_bind);
    }

    public void initListener() {
        btnBind.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(R.string.configure_wifi);
        tvTips.setText(getString(R.string.nox_hand_config_tips, getIntent().getStringExtra("ssid")));
    }

    @Override
    public void onClick(View v) {
        if (v == btnBind) {
            String deviceId = etDeviceId.getText().toString().trim();
            if (TextUtils.isEmpty(deviceId)) {
                DialogUtil.showTips(mContext, R.string.nox_hand_config_id_empty);
                return;
            }
            // The name sent is the R.string.nox text, whatever deviceType is.
            new BindTask(this, deviceId, deviceType, getString(R.string.nox)).execute();
        }
    }

    /**
     * 绑定，成功后更新版本信息和设备列表，显示绑定结果，关闭后回到设备列表或主页。PatchActivity也用它绑定
     */
    static class BindTask extends AsyncTask<Void, Void, Boolean> {
        private BaseActivity activity;
        private String deviceId;
        private short deviceType;
        private String deviceName;

        BindTask(BaseActivity activity, String deviceId, short deviceType, String deviceName) {
            this.activity = activity;
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.deviceName = deviceName;
        }

        @Override
        protected void onPreExecute() {
            activity.showLoading(R.string.waiting);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("deviceId", deviceId);
                // Sent as a string, unlike the short value AutoStartActivity puts in its map.
                args.put("deviceType", String.valueOf(deviceType));
                args.put("deviceName", deviceName);
                String res = NetUtils.post(WebUrlConfig.URL_BIND_DEVICE, args);
                LogUtil.log(activity.TAG + " bind args:" + args + ",res:" + res);
                // An empty reply, a nonzero status and any exception all return false, so
                // onPostExecute cannot tell them apart.
                if (TextUtils.isEmpty(res)) {
                    return false;
                }
                JSONObject json = new JSONObject(res);
                if (json.optInt("status") != 0) {
                    return false;
                }
                // Both calls run in the background before onPostExecute looks up the device in
                // GlobalInfo.user.
                JsonParser.parseVersionInfoData(json.optJSONObject("data"));
                RestOnDetailActivity.reloadDeviceList();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the activity died during the request, nothing in its UI is touched, including the
            // loading indicator.
            if (!ActivityUtil.isActivityAlive(activity)) {
                return;
            }
            activity.hideLoading();
            if (!result) {
                DialogUtil.showTips(activity, R.string.bind_fail);
                return;
            }
            // Uses the user's listed device when one exists; otherwise a minimal Device carries
            // only type and id to the dialog.
            Device device = GlobalInfo.user.getDevice(deviceType);
            if (device == null) {
                device = new Device();
                device.deviceType = deviceType;
                device.deviceId = deviceId;
            }
            BindResultDialog dialog = new BindResultDialog(activity, device);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // finish is called before goOnAfterBind, which still reads activity.mSp from
                    // the finishing activity.
                    activity.finish();
                    AutoStartActivity.goOnAfterBind(activity);
                }
            });
            dialog.show();
        }
    }
}
