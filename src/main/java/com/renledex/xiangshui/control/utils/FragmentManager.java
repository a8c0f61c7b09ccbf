/*
 * Maps a short device type code to a newly created settings fragment for that device, through one
 * lazily created shared instance. getInstance builds the instance on first use, and destoryManager
 * clears the static reference so that the next getInstance call builds a fresh one.
 */
package com.renledex.xiangshui.control.utils;

import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.control.fragment.aroma.SleepAromaLightFragment;
import com.renledex.xiangshui.control.fragment.ew201w.WakeUpLightFragment;
import com.renledex.xiangshui.control.fragment.nox1.NoxFragment;
import com.renledex.xiangshui.control.fragment.nox2.Nox2Fragment;
import com.renledex.xiangshui.control.fragment.phone.PhoneFragment;
import com.renledex.xiangshui.control.fragment.reston.RestOnFragment;
import com.renledex.xiangshui.control.fragment.sleepdot.SleepDotFragment;
import com.renledex.xiangshui.devicemanager.DeviceType;

public class FragmentManager {

    public static FragmentManager manager;

    private FragmentManager() {
    }

    public static FragmentManager getInstance() {
        if (manager == null) {
            manager = new FragmentManager();
        }
        return manager;
    }

    public void destoryManager(){
        manager = null;
    }

    /**
     * Tests the type in a fixed order and the first match wins. Each call returns a new fragment,
     * and an unmatched type returns null, so callers must check for null.
     */
    public ControlSettingBaseFragment getFragmentByDeviceType(short type) {
        ControlSettingBaseFragment fragment = null;
        if (type == -1) {
            fragment = new PhoneFragment();
        } else if (type == 2) {
            fragment = new NoxFragment();
        } else if (type == 11 || type == 12) {
            fragment = new Nox2Fragment();
        } else if (DeviceType.isReston(type) || type == 3) {
            fragment = new RestOnFragment();
        } else if (DeviceType.isSleepDot(type)) {
            fragment = new SleepDotFragment();
        }else if(type == 23 || type == 24){
            fragment = new SleepAromaLightFragment();
        }
        else if (type == 30) {
            fragment = new WakeUpLightFragment();
        }
        return fragment;
    }


}
