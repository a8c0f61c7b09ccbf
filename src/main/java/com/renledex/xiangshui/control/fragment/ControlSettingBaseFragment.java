/*
 * Base for control-setting fragments: it keeps its own copy of the selected device and, for a few
 * device types, an INoxManager fetched from DeviceManager for that device. It also holds a
 * back-click callback that callers set and subclasses read. setDevice has to run before getDevice
 * or noxManager are used, because both start out null.
 */
package com.renledex.xiangshui.control.fragment;

import android.app.Activity;

import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.utils.BeanUtil;
import com.renledex.xiangshui.utils.LogUtil;

public class ControlSettingBaseFragment extends BaseFragment {


    protected Device mDevice;

    public INoxManager noxManager;


    public  Device getDevice() {
        return mDevice;
    }

    public  void setDevice(Activity activity, Device device){
        // The type check below reads the value returned by BeanUtil.cloneTo, not the argument,
        // while the log line prints the argument.
        this.mDevice= BeanUtil.cloneTo(device);
        LogUtil.logTemp("控制页面 device===="+device+"======="+new Throwable());
        // only these device types are driven through an INoxManager
        if(mDevice.deviceType == 2 || mDevice.deviceType == 11 || mDevice.deviceType == 12){
            // For any other type noxManager is left unchanged: it stays null unless an earlier
            // setDevice call set it.
            noxManager = (INoxManager) DeviceManager.getManager(activity, mDevice);
        }
    }

    protected OnBackClickLister onBackClickLister;


    public OnBackClickLister getOnBackClickLister() {
        return onBackClickLister;
    }

    public void setOnBackClickLister(OnBackClickLister onBackClickLister) {
        this.onBackClickLister = onBackClickLister;
    }

    public interface OnBackClickLister {
        void onBackClick();
    }
}
