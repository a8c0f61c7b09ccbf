/*
 * Three seek bars edit the red, green and blue bytes of the NoxLight the parent shares through
 * setParent(). Dragging only repaints the preview swatch. Releasing a bar writes all three values
 * into the shared light, sends it with lightColorSet and saves the four channels per device type
 * in mSp. setParent() must run before onCreateView(), which reads mLight straight away.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

/**
 * Nox 彩光: 红绿蓝三条滑条改父页 colorfulLightConfig，松手下发颜色并存到父页读的 colorful_color_*<type> 键
 * (Nox2 彩光页沿用本类，只是父页不同)
 */
public class Nox1ColorfulFragment extends ControlSettingBaseFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * 父页的 colorfulLightConfig
     */
    protected NoxLight mLight;
    private SeekBar mSbRed, mSbGreen, mSbBlue;
    private View mColorView;

    public void setParent(NoxFragment parent) {
        // Stores a reference, not a copy, so every change made here is visible in the parent's
        // config.
        mLight = parent.colorfulLightConfig;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nox_colorful_light, null);
        mColorView = view.findViewById(R.id.v_colorful_color);
        mSbRed = (SeekBar) view.findViewById(R.id.sb_colorful_red);
        mSbGreen = (SeekBar) view.findViewById(R.id.sb_colorful_green);
        mSbBlue = (SeekBar) view.findViewById(R.id.sb_colorful_blue);
        NoxLight light = mLight;
        // Masking turns the signed byte into 0..255; for example, a stored -56 sets progress 200.
        mSbRed.setProgress(light.r & 0xff);
        mSbGreen.setProgress(light.g & 0xff);
        mSbBlue.setProgress(light.b & 0xff);
        showColor();
        mSbRed.setOnSeekBarChangeListener(this);
        mSbGreen.setOnSeekBarChangeListener(this);
        mSbBlue.setOnSeekBarChangeListener(this);
        return view;
    }

    private void showColor() {
        // Reads the bar positions rather than mLight, so the swatch follows a drag before anything
        // is stored.
        mColorView.setBackgroundColor(Color.rgb(mSbRed.getProgress(), mSbGreen.getProgress(), mSbBlue.getProgress()));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        NoxLight light = mLight;
        // A progress above 127 wraps when cast; for example, 200 is stored as -56 and read back as
        // 200 through the 0xff mask.
        light.r = (byte) mSbRed.getProgress();
        light.g = (byte) mSbGreen.getProgress();
        light.b = (byte) mSbBlue.getProgress();
        noxManager.lightColorSet(light);
        short type = mDevice.deviceType;
        // The device type is appended to each key. For type 2 the red key is
        // "colorful_color_red2". w is saved unchanged, and commit() writes synchronously.
        mSp.edit().putInt("colorful_color_red" + type, light.r & 0xff)
                .putInt("colorful_color_green" + type, light.g & 0xff)
                .putInt("colorful_color_blue" + type, light.b & 0xff)
                .putInt("colorful_color_w" + type, light.w & 0xff).commit();
    }
}
