/*
 * Shows the message after a device is bound and sends the user to the next screen for that device
 * type, or back to device selection to add another. The constructor writes the bound device's type
 * and the stored add-device origin into static fields. The static navigation helpers read those
 * fields, so they carry the values of the most recently constructed dialog. The static
 * isChangeDevice check decides whether a new monitor or sleep-helper device needs the smart-mode
 * scene settings changed. When it does, it dismisses the given dialog and shows a confirmation
 * prompt.
 */
package com.renledex.xiangshui.devices.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devices.activitys.BluetoothPairingGuideActivity;
import com.renledex.xiangshui.devices.activitys.DeviceActivity;
import com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity;
import com.renledex.xiangshui.devices.activitys.SelectDeviceActivity2;
import com.renledex.xiangshui.devices.activitys.SetAutoStartActivity;
import com.renledex.xiangshui.devices.activitys.SetSleepTimeActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.activitys.SmartModeSettingActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.scenes.utils.SelectDeviceTool;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * description:绑定结果弹出框
 */

public class BindResultDialog extends Dialog {
    public static final String DEVICE_TYPE_KEY = "device_type_key";
    public static final String ADD_DEVICE_FROM_KEY = "add_device_from_key";
    /**
     * Default origin, used when no origin has been saved in the activity's preferences under
     * ADD_DEVICE_FROM_KEY.
     */
    public static final String ADD_DEVICE_FROM_ADD_DEVICE_LIST = "add_device_from_add_device_list";
    public static final String ADD_DEVICE_FROM_REGISTER = "add_device_from_register";
    public static final String ADD_DEVICE_FROM_NOX2W_DETAIL = "add_device_from_nox2w_detail";

    private String TAG = getClass().getSimpleName();

    private TextView tvTips;
    private Button btnOk;
    private Button btnAddMoreDevice;
    private BaseActivity context;
    private Device device;
    public static int TYPE_INTRODUCTION_SHOW = 0;
    public static int TYPE_INTRODUCTION_UNSHOW = 1;
    private int markType = TYPE_INTRODUCTION_SHOW;
    /**
     * Static, so each new dialog overwrites it and the static helpers below read whatever value
     * was last written.
     */
    private static short deviceType;
    /**
     * Origin string read from preferences at construction; static for the same reason as
     * deviceType.
     */
    private static String from;
    private TextView tvTitle;

    /**
     * Only reached through the public constructor, which always applies the DateDialog theme.
     */
    private BindResultDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The device must be non-null because its type is read immediately; the origin falls back to
     * ADD_DEVICE_FROM_ADD_DEVICE_LIST when the preference is absent.
     */
    public BindResultDialog(BaseActivity context, Device device) {
        this(context, R.style.DateDialog);
        this.context = context;
        this.device = device;
        deviceType = device.deviceType;
        from = context.mSp.getString(BindResultDialog.ADD_DEVICE_FROM_KEY, BindResultDialog.ADD_DEVICE_FROM_ADD_DEVICE_LIST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bind_result);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTips = (TextView) findViewById(R.id.tv_msg);
        String tempTips = context.getString(R.string.bind_success_msg);
        // The success text holds an app-name placeholder that SleepUtil fills in before it is
        // shown.
        String placeHolderName = SleepUtil.appNamePlaceHolder(context, tempTips);
        tvTips.setText(placeHolderName);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(clickListener);
        btnAddMoreDevice = (Button) findViewById(R.id.btn_add_more);
        btnAddMoreDevice.setOnClickListener(clickListener);
        // Back and outside touches cannot close the dialog, so it leaves only through a button
        // action.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        //设置宽度
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // -1 is WindowManager.LayoutParams.MATCH_PARENT, so the dialog spans the full window
        // width.
        lp.width = -1;
        win.setAttributes(lp);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnOk) {
                // The branches are tested in order, so types 24, 11 and 30 always take the
                // pairing-guide path, even if a later check would also match them.
                if ((device.deviceType == 24) ||
                        (device.deviceType == 11) ||
                        (device.deviceType == 30)) {

                    Intent intent = new Intent(context, BluetoothPairingGuideActivity.class);
                    intent.putExtra("extra_device", device);
                    intent.putExtra("extra_from", from);
                    context.startActivity(intent);
                    // Finishing the binding activity keeps Back from returning to it after the
                    // next screen opens.
                    context.finish();
                } else if (DeviceType.isNox(device.deviceType) || device.deviceType == 18) {
                    dismiss();
                } else if (DeviceType.isReston(device.deviceType) || device.deviceType == 3) {
                    Intent intent = new Intent(context, SetAutoStartActivity.class);
                    intent.putExtra("device", device);
                    context.startActivity(intent);
                    context.finish();
                } else if (DeviceType.isSleepDot(device.deviceType)) {
                    Intent intent = new Intent(context, SetSleepTimeActivity.class);
                    intent.putExtra("device", device);
                    // Tells SetSleepTimeActivity it was opened from binding, unlike the stored
                    // origin passed on the other paths.
                    intent.putExtra("extra_from", "bindDevice");
                    context.startActivity(intent);
                    context.finish();
                }
            }

            if (v == btnAddMoreDevice) {
                // Opens device selection first, then finishes the current activity so it is not
                // left underneath.
                goAddDeviceActivity(context);
                context.finish();
            }
        }
    };

    public void setType(int type) {
        this.markType = type;
    }



    /**
     * Returns true only when a change prompt was shown, with the given dialog dismissed first if
     * it is non-null. For a monitor type, the prompt appears if another monitor type is already
     * bound, if the current sleep-helper type conflicts with it, or if the scene is switched on.
     * Sleep-helper types follow the mirrored rules, and every other type returns false. Example: a
     * monitor type with no other monitor bound, no conflict and the scene off returns false.
     */
    public static boolean isChangeDevice(final BaseActivity activity,final Dialog dialog, final short deviceType, final String from) {
        boolean isChangeDevice = true;
            if (DeviceType.isMonitorDevice(deviceType)) {
                if (!isFirstMonitorDevice(deviceType)) {
                    if (null != dialog) dialog.dismiss();
                    showChangeMonitorDevice(activity, from);
                } else {
                    // Reads the sleep-helper type currently in use so it can be checked against
                    // the new monitor type.
                    short sleepHelperDeviceType = SceneUtils.getSleepHelpDeviceType(100);
                    // The conflict check takes the monitor type first and the sleep-helper type
                    // second; the sleep-helper branch below passes them in the same order.
                    boolean conflic = SelectDeviceTool.judeMotionAndSleepHelperConfig(deviceType, sleepHelperDeviceType);
                    if (conflic){
                        if (null != dialog) dialog.dismiss();
                        showChangeMonitorDevice(activity, from);
                    } else {
                        boolean sceneOpen = GlobalInfo.getSceneStatus();
                        if (sceneOpen){
                            if (null != dialog) dialog.dismiss();
                            showChangeMonitorDevice(activity, from);
                        } else {
                            isChangeDevice = false;
                        }
                    }
                }
            } else if (SceneUtils.isSleepHelperDevice(deviceType)) {
                if (!isFirestSleepHelperDevice(deviceType)) {
                    if (null != dialog) dialog.dismiss();
                    showChangeSleepHelperDevice(activity, from);
                } else {
                    short monitorDeviceType = SceneUtils.getMonitorDeviceType(100);
                    // Same check as in the monitor branch, with the configured monitor type and
                    // the new sleep-helper type.
                    boolean conflic = SelectDeviceTool.judeMotionAndSleepHelperConfig(monitorDeviceType, deviceType);
                    if (conflic){
                        if (null != dialog) dialog.dismiss();
                        showChangeSleepHelperDevice(activity, from);
                    } else {
                        boolean sceneOpen = GlobalInfo.getSceneStatus();
                        if (sceneOpen){
                            if (null != dialog) dialog.dismiss();
                            showChangeSleepHelperDevice(activity, from);
                        } else {
                            isChangeDevice = false;
                        }
                    }

                }
            } else {
                isChangeDevice = false;
            }
            return isChangeDevice;
    }

    /**
     * Drops entries whose type is -1, 20000 or the type being bound, and returns true when nothing
     * remains. Example: the list [type 2, type -1] while binding type 2 empties out, so the result
     * is true.
     */
    private static boolean isFirstMonitorDevice(short deviceType) {
        ArrayList<Device> allMonitorDevice = SceneUtils.getAllMonitorDevices();
        Iterator<Device> iterator = allMonitorDevice.iterator();
        while (iterator.hasNext()){
            Device device = iterator.next();
            if (device.deviceType == -1 || device.deviceType == 20000 || device.deviceType == deviceType){
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
                continue;
            }

        }
        boolean isFirstGPS = false;
        if (allMonitorDevice.size() <= 0) isFirstGPS = true;

        // Logs the remaining monitor devices, which are the ones that make this device not the
        // first.
        LogUtil.logTemp("监测设备列表:");
        for (Device device : allMonitorDevice) {
            LogUtil.logTemp("监测设备:" + device);
        }

        return isFirstGPS;
    }

    /**
     * The left button only closes the prompt. The right button opens smart-mode settings so the
     * user can change the sleep-helper device.
     */
    private static void showChangeSleepHelperDevice(final BaseActivity activity, String from) {
        DialogBean dialogBean = new DialogBean();
        dialogBean.setTitle(null);
        dialogBean.setContent(activity.getString(R.string.device_sleepaid_several));
        dialogBean.setBtnLeftName(activity.getString(R.string.device_change_no));
        dialogBean.setBtnRightName(activity.getString(R.string.device_change_yes));

        DialogUtil.showUnifiedDialog(activity, dialogBean, new UnifiedButtonListender() {
            @Override
            public void leftButton(CommonDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void rightButton(CommonDialog dialog) {
                Intent intent = new Intent(activity, SmartModeSettingActivity.class);
                activity.startActivity(intent);
            }
        }, true);
    }


    /**
     * Same prompt as the sleep-helper one except for its message, which refers to several monitor
     * devices.
     */
    private static void showChangeMonitorDevice(final BaseActivity activity, String from) {
        DialogBean dialogBean = new DialogBean();
        dialogBean.setTitle(null);
        dialogBean.setContent(activity.getString(R.string.device_monitor_several));
        dialogBean.setBtnLeftName(activity.getString(R.string.device_change_no));
        dialogBean.setBtnRightName(activity.getString(R.string.device_change_yes));

        DialogUtil.showUnifiedDialog(activity, dialogBean, new UnifiedButtonListender() {
            @Override
            public void leftButton(CommonDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void rightButton(CommonDialog dialog) {
                Intent intent = new Intent(activity, SmartModeSettingActivity.class);
                activity.startActivity(intent);
            }
        }, true);
    }



    /**
     * Applies the same filtering rule as isFirstMonitorDevice to sleep-helper devices, without
     * logging.
     */
    private static boolean isFirestSleepHelperDevice(short deviceType) {
        ArrayList<Device> sleepHelperDevices = SceneUtils.getAllSleepHelperDevices();
        Iterator<Device> iterator = sleepHelperDevices.iterator();
        while (iterator.hasNext()){
            Device device = iterator.next();
            if (device.deviceType == -1 || device.deviceType == 20000 || device.deviceType == deviceType){
                iterator.remove();
                continue;
            }
        }

        boolean isFirstSleepHelper = false;
        if (sleepHelperDevices.size() <= 0) isFirstSleepHelper = true;
        return isFirstSleepHelper;
    }

    /**
     * CLEAR_TOP returns to an existing selection screen instead of stacking a new one. A
     * registration origin is passed on as "GuideActivity", and every other origin as
     * "from_bind_device".
     */
    private static void goAddDeviceActivity(Context context) {
        Intent intent = new Intent(context, SelectDeviceActivity2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (from.equals(ADD_DEVICE_FROM_REGISTER)) {
            intent.putExtra("extra_from", "GuideActivity");
        } else {
            intent.putExtra("extra_from", "from_bind_device");
        }
        context.startActivity(intent);
    }

    /**
     * Only when isFinish is true does it attach the last bound device type and origin; otherwise
     * DeviceActivity opens with no extras.
     */
    public static void goDeviceActivity(Context context, boolean isFinish) {
        Intent intent = new Intent(context, DeviceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isFinish){
            intent.putExtra(DEVICE_TYPE_KEY, deviceType);
            intent.putExtra("extra_from", from);
        }
        context.startActivity(intent);
    }

    public static void goMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Opens the main screen on tab 1 and hands over the last bound device type and origin.
        intent.putExtra("tab", 1);
        intent.putExtra(DEVICE_TYPE_KEY, deviceType);
        intent.putExtra("extra_from", from);
        context.startActivity(intent);
    }

    public static void goNoxBleDetailActivity(Context context, Device device) {
        Bundle bundle = new Bundle();
        // The device travels as a Serializable under "extra_device", the same key the pairing
        // guide receives.
        bundle.putSerializable("extra_device", device);
        Intent intent = new Intent(context, NoxBleDetalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

}
