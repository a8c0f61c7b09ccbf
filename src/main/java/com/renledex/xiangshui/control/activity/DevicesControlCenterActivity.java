/*
 * Shows a control screen for the user's supported devices: a header lets the user pick one device
 * and a settings fragment for that device's type fills the container below. initData builds the
 * sorted device list and a parallel list of their types and looks up the saved selection. initHead
 * then inflates one of three headers by device count, and each header initialiser picks the
 * starting device and commits its fragment through fillFragment. currentDeviceType is shared by
 * the header, the right-hand advanced-settings button, the popup list's highlight and onDestroy,
 * which saves it so the next launch reopens on the same device type.
 */
package com.renledex.xiangshui.control.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.control.utils.FragmentManager;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;

public class DevicesControlCenterActivity extends BaseActivity implements View.OnClickListener {
    @InjectView(R.id.fl_devices_list_container)
    FrameLayout mDevicesShowContainer;
    @InjectView(R.id.header_Container)
    RelativeLayout mHeadContainer;
    @InjectView(R.id.devices_type_container)
    FrameLayout mSettingContainer;
    ArrayList<Device> devices =  new ArrayList<Device>();
    /**
     * Kept in the same order as devices, so one position indexes both lists; the popup list relies
     * on this.
     */
    ArrayList<Short> deviceTypeList =  new ArrayList<Short>();

    FragmentManager fragmentManager;

    View phone_line,email_line;
    TextView firstTitle,secondTitle,tvMore;
    ImageView ivArrow;
    LinearLayout showPop;
    /**
     * In the two-device header, true means tapping the first tab will replace the fragment; false
     * means the first tab is already showing.
     */
    private boolean firstLayoutClick = true;
    private boolean secondLayoutClick = true;
    /**
     * Stays -1 until a header initialiser assigns the shown device's type.
     */
    private short currentDeviceType = -1;

    PopupWindow popWindow;
    /**
     * True while the more-devices popup is open; every path that opens or dismisses the popup
     * flips or clears it.
     */
    private boolean moreLayoutClick = false;

    ControlSettingBaseFragment firstFrgemnet,secondFramgent;
    ControlSettingBaseFragment moreFirstFragment;
    private int selectDeviceType;
    private boolean hasSelectDeviceType = false;
    @InjectView(R.id.iv_back)
    ImageView ivBack;
    @InjectView(R.id.iv_advance_setting)
    TextView ivAdvanceSet;
    /**
     * Taken from the fragment last passed to fillFragment; when set, the back icon calls it
     * instead of finishing.
     */
    private ControlSettingBaseFragment.OnBackClickLister onBackClickLister;

    /**
     * Handles a pick in the device popup by position, doing the same steps as onItemClickEvent.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popWindow != null) {
                popWindow.dismiss();
            }
            Short deviceType = deviceTypeList.get(position);
            currentDeviceType = deviceType;
            ControlSettingBaseFragment moreDelegate = fragmentManager.getFragmentByDeviceType(deviceType);
            moreDelegate.setDevice(DevicesControlCenterActivity.this, devices.get(position));
            tvMore.setText(SleepUtil.getDeviceTypeName(devices.get(position).deviceType));
            fillFragment(moreDelegate);
            moreLayoutClick = !moreLayoutClick;
            ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
            RightTextIconShow(currentDeviceType);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control_center);
        ButterKnife.inject(this);
        initData();
        initUI();
    }

    @Override
    public void init(Bundle savedInstanceState) {
    }

    /**
     * Filters the user's devices, falls back to the phone device when none qualify, sorts them and
     * looks up the saved selection.
     */
    private void initData() {
        for (Device deivce : GlobalInfo.user.getDevices()) {
            // Skips null entries, type 18 and any type DeviceType does not report as supported.
            if (deivce != null && deivce.deviceType!=18&&DeviceType.isSleepaceSupportDeviceType(deivce.deviceType)) {
                devices.add(deivce);
            }
        }
        // With no qualifying device the phone device is used alone, created first through
        // SceneUtils if the user has none yet.
        if (devices.size() == 0) {
            if (GlobalInfo.user.phoneDevice == null) {
                SceneUtils.initPhoneDevice();
            }
            if(!devices.contains(GlobalInfo.user.phoneDevice)){
                devices.add(GlobalInfo.user.phoneDevice);
            }
        }
        devices = SceneUtils.sort2(devices);
        // Must run after sorting so deviceTypeList lines up with the final device order.
        for(int i=0;i<devices.size();i++){
            short deviceType = devices.get(i).deviceType;
            deviceTypeList.add(deviceType);
        }
        fragmentManager = FragmentManager.getInstance();
        // Reads the type saved by onDestroy, with -1 when nothing was saved.
        selectDeviceType = SPUtils.getWithUserId("key_control_selected_device_type", -1).intValue();
        // The saved type only counts if a listed device still has it; otherwise the headers fall
        // back to the first device.
        for(int i=0;i<devices.size();i++){
            Device d = devices.get(i);
            if(d.deviceType==selectDeviceType){
                hasSelectDeviceType = true;
            }
        }
    }

    private void initUI() {
        initHead();

    }

    /**
     * 加载Head
     */
    private void initHead() {
        // Picks the header by device count: one device gets a plain title, two get tabs, three or
        // more get a dropdown; an empty list inflates nothing.
        if (devices != null && devices.size() > 0) {
            View view;
            if (devices.size() == 1) {
                view = getLayoutInflater().inflate(R.layout.view_devices_control_single_device, null);
            } else if (devices.size() == 2) {
                view = getLayoutInflater().inflate(R.layout.view_of_register_head, null);
            } else {
                view = getLayoutInflater().inflate(R.layout.view_devices_control_more_devices, null);
            }
            mDevicesShowContainer.removeAllViews();
            mDevicesShowContainer.addView(view);
            headviewListener(devices.size(), view);
        }
        ivBack.setOnClickListener(this);
        ivAdvanceSet.setOnClickListener(this);
    }

    //按设备数量初始化Head控件
    private void headviewListener(int size, View view) {
        switch (size) {
            case 1:
                initSingleView(view);
                break;
            case 2:
                initDoubleView(view);
                break;
            default:
                initMoreView(view);
                break;
        }
    }

    //>=三台的时候
    private void initMoreView(View view) {
        showPop = (LinearLayout) view.findViewById(R.id.ll_more_devices_container);
        showPop.setOnClickListener(this);
        tvMore = (TextView) view.findViewById(R.id.tv_more_devices);
        ivArrow = (ImageView) view.findViewById(R.id.iv_more_devices);
        //获取机器类型，默认显示什么
        if(hasSelectDeviceType){
            currentDeviceType = (short) selectDeviceType;
        }else{
            currentDeviceType = devices.get(0).deviceType;
        }
        RightTextIconShow(currentDeviceType);
        //默认加载第一个Fragment
        short firstDeviceType = devices.get(0).deviceType;
        // moreFirstFragment always holds the first device's fragment, even when a saved type is
        // shown instead.
        if(moreFirstFragment == null&& fragmentManager != null){
            moreFirstFragment= fragmentManager.getFragmentByDeviceType(firstDeviceType);
        }
        tvMore.setText(SleepUtil.getDeviceTypeName(hasSelectDeviceType ?selectDeviceType:devices.get(0).deviceType));
        if (hasSelectDeviceType) {
            ControlSettingBaseFragment delegate = fragmentManager.getFragmentByDeviceType((short) selectDeviceType);
            // With a saved type the device is fetched from the user by type rather than from the
            // sorted list.
            delegate.setDevice(this, GlobalInfo.user.getDevice((short) selectDeviceType));
            fillFragment(delegate);
        } else {
            moreFirstFragment.setDevice(this, devices.get(0));
            fillFragment(moreFirstFragment);
        }
    }

    /**
     * Sets up two tabs, each bound to its device's fragment, and marks the saved or the first tab
     * as selected.
     */
    private void initDoubleView(View view) {
        firstTitle = (TextView) view.findViewById(R.id.phone_way_regist_tv);
        secondTitle = (TextView) view.findViewById(R.id.emial_way_regist_tv);
        phone_line = view.findViewById(R.id.phone_line);
        email_line = view.findViewById(R.id.email_line);
        firstTitle.setText(SleepUtil.getDeviceTypeName(devices.get(0).deviceType));
        secondTitle.setText(SleepUtil.getDeviceTypeName(devices.get(1).deviceType));
        short firstDeviceType = devices.get(0).deviceType;
        short secondDeviceType = devices.get(1).deviceType;

        if(hasSelectDeviceType){
            currentDeviceType = (short)selectDeviceType;
        }else{
            currentDeviceType = firstDeviceType;
        }

        //满足缓存之前显示的机器类型
        RightTextIconShow(currentDeviceType);
        firstFrgemnet = fragmentManager.getFragmentByDeviceType(firstDeviceType);
        secondFramgent = fragmentManager.getFragmentByDeviceType(secondDeviceType);

        firstFrgemnet.setDevice(this, devices.get(0));
        secondFramgent.setDevice(this, devices.get(1));

        //切换视图
        firstTitle.setOnClickListener(this);
        secondTitle.setOnClickListener(this);
        if (hasSelectDeviceType) {
            //如果有缓存
            ControlSettingBaseFragment delegate = fragmentManager.getFragmentByDeviceType((short) selectDeviceType);
            delegate.setDevice(this, GlobalInfo.user.getDevice((short) selectDeviceType));
            fillFragment(delegate);
            // hasSelectDeviceType guarantees the saved type matches one of the two devices, so the
            // else branch means the second tab; if both share the type, the first wins.
            if(selectDeviceType ==firstDeviceType){
                // Flags record which tab is showing, so fillFirstFragment and fillDoubleFragment
                // skip re-committing the current fragment.
                firstLayoutClick = false;
                secondLayoutClick = true;
                firstTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
                secondTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
                phone_line.setVisibility(View.VISIBLE);
                email_line.setVisibility(View.INVISIBLE);
            }else{
                firstLayoutClick = true;
                secondLayoutClick = false;
                firstTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
                secondTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
                phone_line.setVisibility(View.INVISIBLE);
                email_line.setVisibility(View.VISIBLE);
            }
        } else {
            //没有缓存，加载第一个Fragment
            firstFrgemnet.setDevice(this, devices.get(0));
            fillFragment(firstFrgemnet);
            firstLayoutClick = false;
            secondLayoutClick = true;
            //刚进来的时候显示第一个
            firstTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
            secondTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
            phone_line.setVisibility(View.VISIBLE);
            email_line.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One device: title and fragment both come from devices[0], and no saved selection is
     * consulted.
     */
    private void initSingleView(View view) {
        TextView singleDeviceTiel = (TextView) view.findViewById(R.id.tv_single_device_tile);
        currentDeviceType = devices.get(0).deviceType;
        RightTextIconShow(currentDeviceType);
        singleDeviceTiel.setText(SleepUtil.getDeviceTypeName(currentDeviceType));
        ControlSettingBaseFragment singleFragment = fragmentManager.getFragmentByDeviceType(devices.get(0).deviceType);
        singleFragment.setDevice(this,devices.get(0));
        fillFragment(singleFragment);
    }

    /*
     * 按设备类型显示右侧高级设置按钮
     */
    private void RightTextIconShow(short deviceType) {
        // Types 2, 11 and 12 show the settings icon as a right drawable with the text cleared;
        // every other type hides the button.
        Drawable ic = getResources().getDrawable(R.drawable.index_control_icon_set);
        switch(deviceType){
            //(1)不显示
            case 1:
            case 3:
            case 9:
            case 10:
            case 16:
            case 17:
                // These types also drop the drawable, so it does not linger from an earlier
                // selection when the view is shown again.
                ivAdvanceSet.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ivAdvanceSet.setVisibility(View.INVISIBLE);
                break;
            //(2) nox 和 nox2
            case 2:
            case 11:
            case 12:
                ivAdvanceSet.setText(null);
                ivAdvanceSet.setCompoundDrawablesWithIntrinsicBounds(null, null, ic, null);
                ivAdvanceSet.setVisibility(View.VISIBLE);
                break;
            //(3)其它机器不显示
            default:
                ivAdvanceSet.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        //保存当前选择的设备类型
        SPUtils.saveWithUserId("key_control_selected_device_type",(int) currentDeviceType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Lets the showing fragment handle the back icon first, for example to step back
                // inside its own screens.
                if(onBackClickLister!=null){
                    onBackClickLister.onBackClick();
                }else{
                    finish();
                }
                break;
            case R.id.iv_advance_setting:
                // popWindow is only created by showMoreDevcies in the dropdown header, so ivArrow
                // is set whenever this branch runs.
                if (popWindow != null) {
                    popWindow.dismiss();
                    moreLayoutClick = false;
                    ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
                }
                RightIconClickMethod();
                break;
            case R.id.ll_more_devices_container://>=3台设备点击按钮
                // Toggles the popup: opens it when closed, dismisses it when open, and keeps the
                // arrow icon in step.
                if (!moreLayoutClick) {
                    showMoreDevcies();
                    ivArrow.setImageResource(R.drawable.discovery_icon_list_up);
                } else {
                    if (popWindow != null) {
                        popWindow.dismiss();
                    }
                    ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
                }
                moreLayoutClick = moreLayoutClick ? false : true;
                break;
            // First tab: restyle both tabs, swap to the first fragment if needed, then update the
            // type and advanced-settings button.
            case R.id.phone_way_regist_tv:
                firstTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
                secondTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
                phone_line.setVisibility(View.VISIBLE);
                email_line.setVisibility(View.INVISIBLE);
                fillFirstFragment(firstFrgemnet);
                //选择第一个
                currentDeviceType = devices.get(0).deviceType;
                RightTextIconShow(currentDeviceType);
                break;
            case R.id.emial_way_regist_tv:
                firstTitle.setTextColor(getResources().getColor(R.color.COLOR_4));
                secondTitle.setTextColor(getResources().getColor(R.color.COLOR_3));
                phone_line.setVisibility(View.INVISIBLE);
                email_line.setVisibility(View.VISIBLE);
                fillDoubleFragment(secondFramgent);
                //选择第二个
                currentDeviceType = devices.get(1).deviceType;
                RightTextIconShow(currentDeviceType);
                break;
            default:
                break;
        }
    }

    /*
     * 右面iv的点击事件
     */
    private void RightIconClickMethod() {
        // Opens AdvancedSetActivity for the same three types that make the button visible, passing
        // the type under coming_device_type.
        switch (currentDeviceType){
            case 2:
                Intent noxIntent = new Intent(this, AdvancedSetActivity.class);
                noxIntent.putExtra("coming_device_type", currentDeviceType);
                startActivity4Result(noxIntent, 1035);
                break;
            //nox2
            case 11:
                Intent nox2BleIntent = new Intent(this, AdvancedSetActivity.class);
                nox2BleIntent.putExtra("coming_device_type", currentDeviceType);
                startActivity4Result(nox2BleIntent, 1035);
                break;
            case 12:
                Intent nox2Wifiintent = new Intent(this, AdvancedSetActivity.class);
                nox2Wifiintent.putExtra("coming_device_type", currentDeviceType);
                startActivity4Result(nox2Wifiintent, 1035);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the advanced-settings result code back to whoever started this activity; the
        // returned intent is not forwarded.
        if (requestCode == 1035) {
            setResult(resultCode);
        }
    }

    /**
     * Binds the second device to its fragment and replaces the container only when the second tab
     * was not already showing.
     */
    private void fillDoubleFragment(ControlSettingBaseFragment fragment) {
        short deviceType = devices.get(1).deviceType;
        if ( fragment == null && fragmentManager != null) {
            fragment = fragmentManager.getFragmentByDeviceType(deviceType);
        }
        fragment.setDevice(this, devices.get(1));
        // Example: first tab showing (first=false, second=true); tapping the second tab commits
        // its fragment and sets first=true, second=false, so a repeat tap commits nothing.
        if (secondLayoutClick) {
            fillFragment(fragment);
        }
        firstLayoutClick = true;
        secondLayoutClick = false;
    }

    /**
     * Mirror of fillDoubleFragment for the first tab and devices[0].
     */
    private void fillFirstFragment(ControlSettingBaseFragment fragment) {
        short deviceType = devices.get(0).deviceType;
        if(fragment == null&& fragmentManager != null){
            fragment= fragmentManager.getFragmentByDeviceType(deviceType);
        }
        fragment.setDevice(this, devices.get(0));
        if (firstLayoutClick) {
            fillFragment(fragment);
        }
        firstLayoutClick = false;
        secondLayoutClick = true;
    }

    /**
     * Builds a new adapter and popup on each opening, listing deviceTypeList with the current type
     * highlighted.
     */
    private void showMoreDevcies() {
        adatper = new MoreDeviceItemAdatper();
        adatper.setData(deviceTypeList);
                View contentView = LayoutInflater.from(this).inflate(R.layout.view_show_control_divce_list, null);
        Button bt = (Button) contentView.findViewById(R.id.bt_bottom);
        ListView lv = (ListView) contentView.findViewById(R.id.lv_clock_list_helper);
        lv.setAdapter(adatper);
        popWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popWindow.setAnimationStyle(R.style.anim);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        // Outside touches do not close it, so it closes through the bottom button, a row pick, the
        // header, the settings button or the back key.
        popWindow.setOutsideTouchable(false);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom button closes the popup and flips the open flag back to false.
                moreLayoutClick = !moreLayoutClick;
                ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
                popWindow.dismiss();
            }
        });
        int popupWidth = popWindow.getWidth();
        int width = showPop.getWidth();
        // Android 7.0 places the popup at an absolute spot below the header's height plus 50;
        // other versions drop it down from the header, offset horizontally by (width - popupWidth)
        // / 2.
        if(android.os.Build.VERSION.SDK_INT!=Build.VERSION_CODES.N){
            popWindow.showAsDropDown(showPop, (width - popupWidth) / 2, 5);
        }else{
            //7.0手机全屏方案
            popWindow.showAtLocation(showPop, Gravity.NO_GRAVITY, 0,showPop.getHeight()+50);
        }
    }
    MoreDeviceItemAdatper adatper;

    /**
     * Set frament content
     *
     * @param delegate
     */
    public void fillFragment(ControlSettingBaseFragment delegate) {
        // Replaces whatever fragment is in the settings container; commitAllowingStateLoss avoids
        // an exception if state was already saved.
        android.app.FragmentManager manager = getFragmentManager();
        manager.beginTransaction().replace(R.id.devices_type_container, delegate).commitAllowingStateLoss();
        // The back listener always follows the fragment just shown, so a stale listener from an
        // earlier fragment is cleared.
        if(delegate.getOnBackClickLister()!=null){
            onBackClickLister = delegate.getOnBackClickLister();
        }else{
            onBackClickLister = null;
        }
    }

    /**
     * Applies a popup row pick: position indexes both deviceTypeList and devices, since they are
     * built in the same order.
     */
    private void onItemClickEvent(int position) {
        //如果PopWindow在 show，，则消失
        if (popWindow != null) {
            popWindow.dismiss();
        }
        short deviceType = deviceTypeList.get(position).shortValue();
        //右面img设置
        currentDeviceType = deviceType;
        //改变Fragment，加载数据
        ControlSettingBaseFragment  moreDelegate= fragmentManager.getFragmentByDeviceType(deviceType);
        moreDelegate.setDevice(this, devices.get(position));
        tvMore.setText(SleepUtil.getDeviceTypeName(devices.get(position).deviceType));
        fillFragment(moreDelegate);
        // The popup was open, so this flips moreLayoutClick back to false to match the dismissal.
        moreLayoutClick = !moreLayoutClick;
        ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
        RightTextIconShow(currentDeviceType);
    }


    /**
     * Lists device types in the popup and routes row clicks to onItemClickEvent with the row
     * position.
     */
    private class MoreDeviceItemAdatper extends BaseAdapter {
        private List<Short> mSleepHelperDevicesType;

        public void setData(List<Short> mSleepHelperDevicesType) {
            this.mSleepHelperDevicesType = mSleepHelperDevicesType;
        }

        @Override
        public int getCount() {
            // Returns 0 for a null or empty list, so the popup shows no rows.
            return mSleepHelperDevicesType != null && mSleepHelperDevicesType.size() > 0 ? mSleepHelperDevicesType.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mSleepHelperDevicesType.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Reuses a recycled row's holder from its tag and inflates only when no view is passed
            // in.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.view_show_clocklist_helper_item, null);
                viewHolder.tvDeviceName = (TextView) convertView.findViewById(R.id.tv_clocklist_helper_item);
                //添加的LL
                viewHolder.mLinearLayoutItem = (LinearLayout) convertView.findViewById(R.id.ll_clocklist_helper_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final short deviceType = mSleepHelperDevicesType.get(position).shortValue();
            String controlTitle = SleepUtil.getDeviceTypeName(deviceType);
            viewHolder.tvDeviceName.setText(controlTitle);
            // Highlights by type, so devices sharing a type are highlighted together.
            if (currentDeviceType == deviceType) {
                viewHolder.mLinearLayoutItem.setBackgroundColor(getResources().getColor(R.color.COLOR_SELECTOR));
            } else {
                viewHolder.mLinearLayoutItem.setBackgroundColor(getResources().getColor(R.color.COLOR_8));
            }
            // The click listener is reset on each bind so a recycled row reports its new position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickEvent(position);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView tvDeviceName;
            LinearLayout mLinearLayoutItem;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = true;
        switch (keyCode){
            //点击了返回键
            case KeyEvent.KEYCODE_BACK:
                // While the popup is open the back key only closes it; otherwise it finishes the
                // activity.
                if(moreLayoutClick){
                    moreLayoutClick = !moreLayoutClick;
                    ivArrow.setImageResource(R.drawable.discovery_icon_list_down);
                    popWindow.dismiss();
                }else{
                    finish();
                }
                break;
            default:
                isHandle = super.onKeyDown(keyCode, event);
                break;
        }
        return isHandle;
    }
}
