/*
 * One warmth bar, read as a percentage, scales WARM_RGB into the shared white light's r, g and b.
 * 0 gives black RGB, and w is never changed. On release the light goes to the device and its four
 * channels are saved under colorKey(), which subclasses override to change the key names.
 * setParent() must run before onCreateView().
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

/**
 * Nox 白光: 冷暖滑条改父页 whiteLightConfig 的 rgb(w 不变)，松手下发颜色并存到父页读的 nox1_white_color_* 键
 * (Nox2 白光页沿用本类，只是父页和存的键不同)
 */
public class Nox1WhiteFragment extends ControlSettingBaseFragment {

    /**
     * 最暖时的色调，即父页的默认白光; 最冷时 rgb 为 0，只亮白灯
     */
    static final int[] WARM_RGB = {155, 32, 93};

    /**
     * 父页的 whiteLightConfig
     */
    protected NoxLight mLight;
    private SeekBar mSbWarm;

    public void setParent(NoxFragment parent) {
        mLight = parent.whiteLightConfig;
    }

    /**
     * 存白光颜色的键，color 为 red/green/blue/w
     */
    protected String colorKey(String color) {
        return "nox1_white_color_" + color;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nox_white_light, null);
        mSbWarm = (SeekBar) view.findViewById(R.id.sb_white_warm);
        // The bar position comes back from r alone and is capped at 100. For example, r = 77 gives
        // 7700 / 155 = 49.
        mSbWarm.setProgress(Math.min(100, (mLight.r & 0xff) * 100 / WARM_RGB[0]));
        mSbWarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                NoxLight light = mLight;
                int warm = seekBar.getProgress();
                // Integer division floors each channel. At warm 50, r = 77, g = 16 and b = 46.
                light.r = (byte) (WARM_RGB[0] * warm / 100);
                light.g = (byte) (WARM_RGB[1] * warm / 100);
                light.b = (byte) (WARM_RGB[2] * warm / 100);
                noxManager.lightColorSet(light);
                // The base keys carry no device type, so every device shown by this class reads
                // and writes the same four entries.
                mSp.edit().putInt(colorKey("red"), light.r & 0xff)
                        .putInt(colorKey("green"), light.g & 0xff)
                        .putInt(colorKey("blue"), light.b & 0xff)
                        .putInt(colorKey("w"), light.w & 0xff).commit();
            }
        });
        return view;
    }
}
