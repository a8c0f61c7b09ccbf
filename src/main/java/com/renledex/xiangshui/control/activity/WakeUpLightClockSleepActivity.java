/*
 * Edits the wake-up light's clock sleep window: an on/off flag and a start and end time. The
 * screen starts from an empty ClockDormancyBean. onResume() registers the callback, then either
 * asks the device for the current values or connects first and asks once CONNECTED arrives. A
 * successful 100010 reply replaces mClockSleep on the UI thread and redraws. The header's right
 * button sends the bean, passes it through SleepUtil.localClockDormancyTime and returns it as the
 * result. Unlike the night light screen, it sends even when nothing was edited.
 */
package com.renledex.xiangshui.control.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.control.fragment.ew201w.WakeUpLightFragment;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

/**
 * 唤醒灯时钟休眠时段: 从设备取回(100010)后编辑开关和起止时间，保存时下发设备并把 ClockDormancyBean 返回
 */
public class WakeUpLightClockSleepActivity extends BaseActivity {

    private SlipButton mSbClockSleep;
    private TextView mTvStart, mTvEnd;
    private INoxManager mNoxManager;
    /**
     * Holds the bean's own defaults until the device replies. A reply replaces the whole object,
     * so edits made before it arrives are lost.
     */
    private ClockDormancyBean mClockSleep = new ClockDormancyBean();

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wake_up_light_clock_sleep);
        ButterKnife.inject(this);
        // Requires the caller to pass the Device as a Serializable extra under EXTRA_DEVICE.
        Device device = (Device) getIntent().getSerializableExtra(EXTRA_DEVICE);
        mNoxManager = (INoxManager) DeviceManager.getManager(this, device);
        mSbClockSleep = (SlipButton) findViewById(R.id.sb_clock_sleep);
        mTvStart = (TextView) findViewById(R.id.tv_clock_sleep_start);
        mTvEnd = (TextView) findViewById(R.id.tv_clock_sleep_end);
        // Draws the placeholder values at once; the device reply redraws them later.
        showClockSleep();
        mSbClockSleep.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(SlipButton slipButton, boolean checkState) {
                // Only the model changes here; the flag reaches the device when the user saves.
                mClockSleep.setFlag(checkState ? 1 : 0);
            }
        });
        mTvStart.setOnClickListener(this);
        mTvEnd.setOnClickListener(this);
        mHeaderView.setRightListener(new HeaderView.onClickRightListener() {
            @Override
            public void onRightClick(View view) {
                // The device gets the bean before SleepUtil.localClockDormancyTime runs on it. The
                // result intent is filled only after that call.
                mNoxManager.clockDormancySet(mClockSleep);
                SleepUtil.localClockDormancyTime(mClockSleep);
                Intent data = new Intent();
                data.putExtra(WakeUpLightFragment.EXTRA_CLOCK_SLEEP, mClockSleep);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume. Coming back to the screen fetches again and
        // overwrites unsaved edits.
        mNoxManager.registCallBack(callBack, TAG);
        if (mNoxManager.isConnected()) {
            mNoxManager.clockDormancyGet();
        } else {
            mNoxManager.connectDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here stops replies from updating a paused screen.
        mNoxManager.unRegistCallBack(callBack);
    }

    @Override
    public void onClick(View v) {
        final boolean start = v.getId() == R.id.tv_clock_sleep_start;
        // The picker is seeded from the current bean, which may still be the placeholder.
        int hour = start ? mClockSleep.getStartHour() : mClockSleep.getEndHour();
        int minute = start ? mClockSleep.getStartMin() : mClockSleep.getEndMin();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (start) {
                    mClockSleep.setStartHour(hourOfDay);
                    mClockSleep.setStartMin(minute);
                } else {
                    mClockSleep.setEndHour(hourOfDay);
                    mClockSleep.setEndMin(minute);
                }
                showClockSleep();
            }
        }, hour, minute, TimeUtill.HourIs24()).show();
    }

    private void showClockSleep() {
        mSbClockSleep.setChecked(mClockSleep.getFlag() == 1);
        mTvStart.setText(TimeUtill.formatMinute(mClockSleep.getStartHour(), mClockSleep.getStartMin()));
        mTvEnd.setText(TimeUtill.formatMinute(mClockSleep.getEndHour(), mClockSleep.getEndMin()));
    }

    private BaseCallback callBack = new BaseCallback() {
        @Override
        public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
            // This covers the connectDevice() path from onResume(). The fetch is issued once the
            // link is up.
            if (state == CONNECTION_STATE.CONNECTED) {
                mNoxManager.clockDormancyGet();
            }
        }

        @Override
        public void onDataCallback(final CallbackData cd) {
            // Other callback types, failed results and unexpected result classes are ignored.
            if (cd.getType() == 100010 && cd.isSuccess() && cd.getResult() instanceof Nox2Packet.ClockDormancyRsp) {
                final ClockDormancyBean bean = ((Nox2Packet.ClockDormancyRsp) cd.getResult()).clockDormancyBean;
                // Posted to the UI thread because both the field swap and the redraw touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null bean in a successful reply leaves the current values and views as
                        // they are.
                        if (bean != null) {
                            mClockSleep = bean;
                            showClockSleep();
                        }
                    }
                });
            }
        }
    };
}
