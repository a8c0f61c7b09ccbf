/*
 * Lets the user toggle two alarm wake-up options, light and xiangxun, and hands both values back
 * to the caller. The starting values arrive as int extras under LIGHT_WAKEUP_SWITCH and
 * XIANGXUN_WAKEUP_SWITCH, with a missing extra read as 0. Each option's status icon is visible
 * when its value is nonzero. Clicking an option row flips the icon and stores 1 or 0. finish
 * always returns both values with RESULT_OK, so every exit reports the current choices.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;

public class AlarmWakeUpWayActivity extends BaseActivity {

    /**
     * These keys are used both for the incoming values and for the result intent.
     */
    public static final String LIGHT_WAKEUP_SWITCH = "light_wakeup_switch";
    public static final String XIANGXUN_WAKEUP_SWITCH = "xiangxun_wakeup_switch";
    /**
     * 0 means off and anything else on. A value the user never toggles is returned unchanged, so
     * e.g. 2 comes back as 2.
     */
    private int mLightWakeUpSwitch;
    private int mXiangxunWakeUpSwitch;
    private ImageView mIvXiangxunWakeupStatus;
    private ImageView mIvLightWakeupStatus;
    private View mLightWakeUpContainer;
    private View mXiangxunWakeUpContainer;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_alarm_wakeup_way);
        ButterKnife.inject(this);
        initData();
        initUI();
        initListener();
    }

    private void initData() {
        mLightWakeUpSwitch = getIntent().getIntExtra(LIGHT_WAKEUP_SWITCH, 0);
        mXiangxunWakeUpSwitch = getIntent().getIntExtra(XIANGXUN_WAKEUP_SWITCH, 0);
    }

    private void initUI() {
        mIvLightWakeupStatus = (ImageView) findViewById(R.id.alarm_wakeup_way_light_status);
        mIvXiangxunWakeupStatus = (ImageView) findViewById(R.id.alarm_wakeup_way_xiangxun_status);
        if (mLightWakeUpSwitch != 0) {
            mIvLightWakeupStatus.setVisibility(View.VISIBLE);
        } else {
            mIvLightWakeupStatus.setVisibility(View.GONE);
        }
        if (mXiangxunWakeUpSwitch != 0) {
            mIvXiangxunWakeupStatus.setVisibility(View.VISIBLE);
        } else {
            mIvXiangxunWakeupStatus.setVisibility(View.GONE);
        }

        mLightWakeUpContainer = findViewById(R.id.alarm_wakeup_way_light);
        mXiangxunWakeUpContainer = findViewById(R.id.alarm_wakeup_way_xiangxun);
    }

    /**
     * Must run after initUI, which assigns the two containers.
     */
    private void initListener() {
        mLightWakeUpContainer.setOnClickListener(this);
        mXiangxunWakeUpContainer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The icon's visibility is the toggle state; the int field is kept in step as 1 or 0.
        switch (v.getId()) {
            case R.id.alarm_wakeup_way_light:
                if (mIvLightWakeupStatus.getVisibility() == View.VISIBLE) {
                    mIvLightWakeupStatus.setVisibility(View.GONE);
                    mLightWakeUpSwitch = 0;
                } else {
                    mIvLightWakeupStatus.setVisibility(View.VISIBLE);
                    mLightWakeUpSwitch = 1;
                }
                break;
            case R.id.alarm_wakeup_way_xiangxun:
                if (mIvXiangxunWakeupStatus.getVisibility() == View.VISIBLE) {
                    mIvXiangxunWakeupStatus.setVisibility(View.GONE);
                    mXiangxunWakeUpSwitch = 0;
                } else {
                    mIvXiangxunWakeupStatus.setVisibility(View.VISIBLE);
                    mXiangxunWakeUpSwitch = 1;
                }
                break;
        }
    }

    /**
     * The result is set just before super.finish so the caller receives it; there is no cancel
     * path, so every exit reports RESULT_OK.
     */
    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(LIGHT_WAKEUP_SWITCH, mLightWakeUpSwitch);
        resultIntent.putExtra(XIANGXUN_WAKEUP_SWITCH, mXiangxunWakeUpSwitch);
        setResult(RESULT_OK, resultIntent);
        super.finish();
    }
}
