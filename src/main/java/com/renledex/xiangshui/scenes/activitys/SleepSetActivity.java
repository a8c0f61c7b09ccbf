/*
 * Presents a sleep settings screen with a smart-mode entry and a light entry for scene 100. Each
 * resume re-reads the sleep-help device type: a type of -1 hides the light section and skips
 * loading, and any other type loads that device's SceneConfigNox. Smart mode opens
 * SmartModeSettingActivity for result; whatever it returns is passed back to this screen's caller
 * and this screen closes. Light opens CommonLightSetActivity with the current light values, and a
 * confirmed result sets brightness and colour on the held config object.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.LogUtil;

public class SleepSetActivity extends BaseActivity {

    @InjectView(R.id.smart_mode_setting)
    SettingItem smartModeSetting;
    @InjectView(R.id.light_setting)
    SettingItem lightSetting;
    @InjectView(R.id.lightset_container)
    LinearLayout lightsetContainer;

    short sleepHelpDeviceType;

    SceneConfigNox mSceneSleepHelpConfig;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.acitivty_sleep_set);
        ButterKnife.inject(this);
        initEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so after the light screen returns,
        // initData reassigns mSceneSleepHelpConfig from SceneUtils only after the light setters
        // have run on the previous object.
        initData();
    }

    private void initData() {
        sleepHelpDeviceType = SceneUtils.getSleepHelpDeviceType(100);
        if (sleepHelpDeviceType == -1) {
            lightsetContainer.setVisibility(View.GONE);
        } else {
            lightsetContainer.setVisibility(View.VISIBLE);
        }

        // The config is fetched only for a real device type, so the light item is clickable only
        // while a config has been loaded for it.
        if (sleepHelpDeviceType != -1) {
            mSceneSleepHelpConfig = (SceneConfigNox) SceneUtils.getSceneSleepHelperConfig(100, sleepHelpDeviceType);
        }
        LogUtil.log(TAG+" initData mSceneSleepHelpConfig:"+mSceneSleepHelpConfig);
    }


    /**
     * Registers this activity as click listener for both items; onClick dispatches on the view id.
     */
    private void initEvent() {
        smartModeSetting.setOnClickListener(this);
        lightSetting.setOnClickListener(this);
    }

    @OnClick({R.id.smart_mode_setting, R.id.light_setting})
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.smart_mode_setting:
                startActivity4Result(SmartModeSettingActivity.class, 1030);
                break;
            case R.id.light_setting:
                lightSetMethod();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1030) {
            // Forwards the smart-mode screen's result code unchanged to this screen's caller, then
            // closes, so the caller sees the outcome directly.
            setResult(resultCode);
            finish();
        } else if (requestCode == 1020 && resultCode == RESULT_OK) {
            NoxLight noxLight = (NoxLight) data.getSerializableExtra("extra_light_config");
            mSceneSleepHelpConfig.setLightIntensity(noxLight.brightness);
            // Each colour channel is cast to int and joined with commas, so channels 255, 128 and
            // 0 give "255,128,0".
            mSceneSleepHelpConfig.setLightRGB((int) noxLight.r + "," + (int) noxLight.g + "," + (int) noxLight.b);
        }
    }

    private void lightSetMethod() {
        Intent lightSetIntent = new Intent(this, CommonLightSetActivity.class);
        // The device type, the current NoxLight and light type 1 travel as extras; the same
        // "extra_light_config" key carries the edited NoxLight back in onActivityResult.
        lightSetIntent.putExtra("extra_device_type", sleepHelpDeviceType);
        NoxLight noxLight = mSceneSleepHelpConfig.getNoxLight();
        lightSetIntent.putExtra("extra_light_config", noxLight);
        lightSetIntent.putExtra("extra_light_type", 1);
        startActivity4Result(lightSetIntent, 1020);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }
}
