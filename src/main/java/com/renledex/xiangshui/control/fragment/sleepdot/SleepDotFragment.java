package com.renledex.xiangshui.control.fragment.sleepdot;

import com.renledex.xiangshui.control.fragment.reston.RestOnFragment;

/**
 * 睡眠点控制页: 与 RestOn 页相同(连接状态、开始/停止监测)，睡眠点不测心率呼吸，所以没有实时数据
 */
public class SleepDotFragment extends RestOnFragment {
}
