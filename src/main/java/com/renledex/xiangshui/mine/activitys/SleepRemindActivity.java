/*
 * init copies the current reminder's flag, hour and minute into a switch and a time picker. The
 * save button builds a new AutoStartClock from those views and posts it. Only after the server
 * accepts it does the callback install, schedule and store that object. On failure the global
 * value is untouched and the screen stays open.
 */
package com.renledex.xiangshui.mine.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepRemindHelper;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.HashMap;

/**
 * 睡眠提醒：开关和提醒时间。保存到服务器成功后更新 GlobalInfo.sleepConfig.sleepRemind，
 * 并由 SleepRemindHelper 安排 brocast_sleep_remind 提醒
 */
public class SleepRemindActivity extends BaseNetActivity {
    private SlipButton mSbSwitch;
    private TimePicker mTpTime;
    /**
     * Holds the clock built by the last save click until the reply arrives. A second click before
     * the reply replaces it, and the callback installs whichever object is here then.
     */
    private AutoStartClock mRemind;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sleep_remind);
        mHeaderView = (HeaderView) findViewById(R.id.header);
        mHeaderView.setTitle(R.string.sleep_remind_title);
        mSbSwitch = (SlipButton) findViewById(R.id.sleep_remind_sb_switch);
        mTpTime = (TimePicker) findViewById(R.id.sleep_remind_tp_time);
        findViewById(R.id.sleep_remind_btn_save).setOnClickListener(this);

        AutoStartClock remind = GlobalInfo.sleepConfig.sleepRemind;
        // Only flag 1 counts as on.
        mSbSwitch.setChecked(remind.flag == 1);
        // The picker's 12/24-hour display comes from TimeUtill.HourIs24; the hour it holds is 0-23
        // either way.
        mTpTime.setIs24HourView(TimeUtill.HourIs24());
        mTpTime.setCurrentHour(remind.startHour);
        mTpTime.setCurrentMinute(remind.startMinute);
    }

    @Override
    public void onClick(View v) {
        AutoStartClock remind = GlobalInfo.sleepConfig.sleepRemind;
        mRemind = new AutoStartClock();
        // Stored as a byte: 1 when the switch is on, 0 when it is off.
        mRemind.flag = (byte) (mSbSwitch.isChecked() ? 1 : 0);
        // The weekday value is not edited on this screen and is carried over from the current
        // reminder.
        mRemind.weekday = remind.weekday;
        mRemind.startHour = mTpTime.getCurrentHour();
        mRemind.startMinute = mTpTime.getCurrentMinute();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("flag", mRemind.flag);
        params.put("weekday", mRemind.weekday);
        params.put("hour", mRemind.startHour);
        params.put("minute", mRemind.startMinute);
        NetUtils.executPost(mContext, 1, WebUrlConfig.URL_SET_SLEEP_REMIND_CONFIG, params, ResultCommon.class);
        showLoading();
    }

    @Override
    public void onHttpCallback(int id, BaseBean model) {
        hideLoading();
        ResultCommon result = (ResultCommon) model;
        if (result != null && result.getStatus() == 0) {
            // The global value, the scheduled reminder and the local copy all come from the same
            // object that was sent.
            GlobalInfo.sleepConfig.sleepRemind = mRemind;
            SleepRemindHelper.setRemind(this, mRemind);
            SleepRemindHelper.saveConfig2Local(mRemind);
            Toast.makeText(this, R.string.save_data_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // A null reply falls back to save_data_fail; otherwise the server's message is shown.
            Toast.makeText(this, result == null ? getString(R.string.save_data_fail) : result.getMsg(),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
