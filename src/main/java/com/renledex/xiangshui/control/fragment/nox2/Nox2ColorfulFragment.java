package com.renledex.xiangshui.control.fragment.nox2;

import com.renledex.xiangshui.control.fragment.nox1.Nox1ColorfulFragment;

/**
 * Nox2 彩光: 与 Nox 彩光页相同(同样的 colorful_color_*<type> 键)，只是父页为 Nox2Fragment
 */
public class Nox2ColorfulFragment extends Nox1ColorfulFragment {

    public void setParent(Nox2Fragment parent) {
        mLight = parent.colorfulLightConfig;
    }
}
