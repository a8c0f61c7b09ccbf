package com.renledex.xiangshui.control.fragment.nox2;

import com.renledex.xiangshui.control.fragment.nox1.Nox1StreamerFragment;

/**
 * Nox2 流光: 与 Nox 流光页相同，只做说明
 */
public class Nox2StreamerFragment extends Nox1StreamerFragment {
}
