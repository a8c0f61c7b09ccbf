/*
 * Lets the user edit the Nox night light's on/off switch, brightness and time window on a copy of
 * the device's light config. The switch, the seek bar and the two time pickers write straight into
 * mNightLight and set mChanged. The header's right button calls save(). If anything changed,
 * save() sends the copy to the device, puts it on the Nox object and posts it to the server on a
 * background thread. It then closes the screen either way.
 */
package com.renledex.xiangshui.control.activity;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * Nox/Nox2 高级设置: 小夜灯的开关、亮度和时段。保存时下发设备、更新服务器，有改动时返回 RESULT_OK
 */
public class AdvancedSetActivity extends BaseActivity {

    private SlipButton mSbNightLight;
    private SeekBar mSbBrightness;
    private TextView mTvStart, mTvEnd;
    private Nox mNox;
    private INoxManager mNoxManager;
    /**
     * 正在编辑的小夜灯，保存前不动设备上的配置
     */
    private NoxLight mNightLight;
    /**
     * Set by all three editors and read only by save(). While it stays false, save() sends nothing
     * and leaves the result unset.
     */
    private boolean mChanged = false;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_advanced_set);
        ButterKnife.inject(this);
        // Falls back to type 2 when the extra is absent. The cast on the next line throws
        // ClassCastException if the device stored for that type is not a Nox.
        short deviceType = getIntent().getShortExtra("coming_device_type", (short) 2);
        mNox = (Nox) GlobalInfo.user.getDevice(deviceType);
        mNoxManager = (INoxManager) DeviceManager.getManager(this, mNox);
        // Editing a copy lets the user back out without touching mNox.smallLight. A null copy is
        // replaced by the defaults below.
        mNightLight = BeanUtil.cloneTo(mNox.smallLight);
        if (mNightLight == null) {
            // 没取到过配置时用服务器配置的默认值(开、亮度 30)，颜色为白光
            mNightLight = new NoxLight();
            mNightLight.lightFlag = 1;
            mNightLight.brightness = 30;
            // 255 as a byte is stored as -1. save() masks it with 0xff, so the server gets 255
            // again.
            mNightLight.w = (byte) 255;
            mNightLight.ctrlMode = INoxManager.SleepAidCtrlMode.LIGHT;
        }
        mSbNightLight = (SlipButton) findViewById(R.id.sb_night_light);
        mSbBrightness = (SeekBar) findViewById(R.id.sb_night_light_brightness);
        mTvStart = (TextView) findViewById(R.id.tv_night_light_start);
        mTvEnd = (TextView) findViewById(R.id.tv_night_light_end);
        // The initial values are set before any listener is attached, so showing them does not
        // mark the screen as changed.
        mSbNightLight.setChecked(mNightLight.lightFlag == 1);
        mSbBrightness.setProgress(mNightLight.brightness);
        showTime();
        mSbNightLight.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(SlipButton slipButton, boolean checkState) {
                mNightLight.lightFlag = (byte) (checkState ? 1 : 0);
                mChanged = true;
            }
        });
        mSbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The fromUser check keeps programmatic progress changes from counting as an
                    // edit.
                    mNightLight.brightness = (byte) progress;
                    mChanged = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Both time labels share onClick, which tells them apart by view id.
        mTvStart.setOnClickListener(this);
        mTvEnd.setOnClickListener(this);
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                save();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any click that is not on the start label edits the end time.
        final boolean start = v.getId() == R.id.tv_night_light_start;
        int hour = start ? mNightLight.startHour : mNightLight.endHour;
        int minute = start ? mNightLight.startMinute : mNightLight.endMinute;
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (start) {
                    mNightLight.startHour = (byte) hourOfDay;
                    mNightLight.startMinute = (byte) minute;
                } else {
                    mNightLight.endHour = (byte) hourOfDay;
                    mNightLight.endMinute = (byte) minute;
                }
                mChanged = true;
                showTime();
            }
        }, hour, minute, TimeUtill.HourIs24()).show();
    }

    private void showTime() {
        mTvStart.setText(TimeUtill.formatMinute(mNightLight.startHour, mNightLight.startMinute));
        mTvEnd.setText(TimeUtill.formatMinute(mNightLight.endHour, mNightLight.endMinute));
    }

    /**
     * 无改动直接关闭; 有改动则下发设备、存到设备对象，并在后台更新服务器
     */
    private void save() {
        if (mChanged) {
            // The device gets the config first. Then mNox.smallLight takes this object, so other
            // screens reading the Nox see the new values. Only then is the server request built.
            mNoxManager.lightNightSet(mNightLight);
            mNox.smallLight = mNightLight;
            final HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("deviceId", mNox.deviceId);
            params.put("seqId", mNightLight.seqId);
            params.put("nightLightFlag", mNightLight.lightFlag);
            params.put("lightIntensity", mNightLight.brightness);
            // Each byte is masked to 0..255 before joining. For example, r = -101, g = 32, b = 0
            // are sent as "155,32,0".
            params.put("lightRGB", (mNightLight.r & 0xff) + "," + (mNightLight.g & 0xff) + "," + (mNightLight.b & 0xff));
            params.put("lightW", mNightLight.w & 0xff);
            params.put("startHour", mNightLight.startHour);
            params.put("startMinute", mNightLight.startMinute);
            params.put("endHour", mNightLight.endHour);
            params.put("endMinute", mNightLight.endMinute);
            // The post runs off the main thread. Its result is only logged, and the screen
            // finishes without waiting for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_UPDATA, params);
                    LogUtil.log(TAG + " night light update:" + result);
                }
            }).start();
            // Set only when there was an edit; otherwise the caller sees the default cancelled
            // result.
            setResult(RESULT_OK);
        }
        finish();
    }
}
