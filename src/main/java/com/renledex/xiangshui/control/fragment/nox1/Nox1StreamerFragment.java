/*
 * Inflates a static layout with no listeners, state or device calls. Nox2StreamerFragment reuses
 * it as is.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;

/**
 * Nox 流光: 流光没有可调的颜色和亮度(父页点选该页时下发 streamerLightConfig)，这里只做说明
 */
public class Nox1StreamerFragment extends ControlSettingBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nox_streamer_light, null);
    }
}
