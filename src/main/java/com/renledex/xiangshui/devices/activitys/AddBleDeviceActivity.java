/*
 * Shows the install or pairing instructions for a device chosen by the short extra "deviceType",
 * then moves on to the next setup screen. init sets the layout, measures the first aroma picture
 * against the screen width, binds views and listeners, and fills the header, tips, picture and
 * red-light link for the given type. Types 23 and 24 also run a three-frame picture animation.
 * Tapping the red-light link opens a WebViewActivity on a description URL for the type. Next
 * forwards all incoming extras either to the Bluetooth search screen or, for some sleep-dot types,
 * to AddMilkyStep2Activity.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * 设备安装界面
 *
 */
public class AddBleDeviceActivity extends BaseActivity {
    private Button btnNext;
    private TextView tvTips;
    /**
     * These texts are set only in the branches that show the red-light link; for the other types
     * they stay null.
     */
    private String msgTitle, msgContent;
    private String pageTitle;
    private short deviceType;
    private TextView tvRedLightFlash;
    private RelativeLayout rlContainer;
    private ImageView ivPic;
    private ImageView ivReplay;

    /**
     * width holds the screen width, and wh holds the height that pics_saw[0] takes when scaled to
     * that width; both are filled in initData.
     */
    int width;
    int wh;
    /**
     * These are the animation frames for type 23; pics_sab below holds the frames for type 24.
     */
    private int[] pics_saw = {R.drawable.device_pic_aroma_sa1001_add1, R.drawable.device_pic_aroma_sa1001_add2,
            R.drawable.device_pic_aroma_sa1001_add3
    };
    private int[] pics_sab = {R.drawable.device_pic_aroma_sa1001_2_add1, R.drawable.device_pic_aroma_sa1001_2_add2,
            R.drawable.device_pic_aroma_sa1001_2_add3
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, and
     * it is handed to DialogUtil.functionShowAnimation for timing the frames.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order matters. setContentView must come before findView, or findViewById returns null.
     * findView must also come before initListener and initUI, which use the found views.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_device);
        initData();
        findView();
        initListener();
        initUI();
    }

    private void initData() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), pics_saw[0]);
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        int[] windowsWandH = SleepaceApplication.getWindowsWandH(this);
        width = windowsWandH[0];
        // w + 0.5 makes the division floating-point, so the scale is not truncated by integer
        // division. Example: a 1000×800 image on a 1080-wide screen gives scale 1080 / 1000.5 ≈
        // 1.0795, so wh = (int)(800 × 1.0795) = 863.
        double scale = width / (w + 0.5);
        wh = (int) (h * scale);
    }

    public void findView() {
        mHeaderView = (HeaderView) findViewById(R.id.header);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        tvRedLightFlash = (TextView) findViewById(R.id.tv_red_light_flash);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnNext = (Button) findViewById(R.id.btn_next);
        // This lets long tip text scroll inside the TextView instead of being cut off.
        tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());

        ivReplay = (ImageView) findViewById(R.id.iv_replay);
        rlContainer = (RelativeLayout) findViewById(R.id.rl_black_container);
    }

    public void initListener() {
        tvRedLightFlash.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    public void initUI() {
        btnNext.setText(R.string.next_step);
        // When the extra is absent, the type is -1, which matches no branch below and falls
        // through to the final generic install layout and reston_redled link.
        deviceType = getIntent().getShortExtra("deviceType", (short) -1);
        LogUtil.eThrowable(TAG, "===当前设备类型==：" + deviceType);
        // 根据从上一界面传回的设备类型来定制界面的显示内容
        if (deviceType == 12) {
            mHeaderView.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_add_nox2);
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_nox2_addnox2);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_nox2_addnox2);
        } else if (deviceType == 23) {
            mHeaderView.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.sa_add_detail, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_add1);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_aroma_sa1001_add1);
        } else if (deviceType == 24) {
            mHeaderView.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.sa1001_2_add_detail, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_aroma_sa1001_2_add1);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_aroma_sa1001_2_add1);
        } else if (deviceType == 11) {
            mHeaderView.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_add_nox2);
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_nox2_addnox2);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_nox2_addnox2);
        } else if (deviceType == 10) {
            mHeaderView.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_install_pillow_buckle);
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_dot_installdot);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_dot_installdot);
            pageTitle = getString(R.string.sleepdot_red_light_flash);
            msgTitle = pageTitle;
            msgContent = getString(R.string.red_light_flash_desc);
        } else if (deviceType == 16 || deviceType == 17) {
            mHeaderView.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.tips_install_pillow_buckle);
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_dot2_installdot2);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_dot2_installdot2);
            pageTitle = getString(R.string.sleepdot_red_light_flash);
            msgTitle = pageTitle;
            msgContent = getString(R.string.red_light_flash_desc);
        } else if (deviceType == 3) {
            mHeaderView.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(R.string.pillow_install_detail);
            tvTips.setText(getString(R.string.pillow_install_detail));
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_install_xiangshuipillow);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_install_xiangshuipillow);
            pageTitle = getString(R.string.red_light_flash);
            msgTitle = pageTitle;
            msgContent = getString(R.string.red_light_flash_desc);
        }else if(22==deviceType){
            mHeaderView.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.install_reston_tips, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_install_reston_z400t);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_install_reston_z400t);
            pageTitle = getString(R.string.red_light_flash);
            msgTitle = pageTitle;
            msgContent = getString(R.string.red_light_flash_desc);
        }else if (30 == deviceType){
            mHeaderView.setTitle(getString(R.string.add_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.add_ew201w));
            tvRedLightFlash.setVisibility(View.GONE);
            ivPic.setImageResource(R.drawable.device_pic_add_ew201w);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_add_ew201w);
        } else {
            mHeaderView.setTitle(getString(R.string.install_device_, SleepUtil.getDeviceTypeName(deviceType)));
            tvTips.setText(getString(R.string.install_reston_tips, SleepUtil.getDeviceTypeName(deviceType)));
            tvRedLightFlash.setVisibility(View.VISIBLE);
            tvRedLightFlash.setText(R.string.red_light_flash);
            ivPic.setImageResource(R.drawable.device_pic_reston_install_reston);
            SleepUtil.MeasureIv(this, ivPic, R.drawable.device_pic_reston_install_reston);
            pageTitle = getString(R.string.red_light_flash);
            msgTitle = pageTitle;
            msgContent = getString(R.string.red_light_flash_desc);
        }

        tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Only these two types animate, each with its own frame array, using the picture view,
        // container and replay button bound in findView.
        if (deviceType == 23) {//添加香薰显示动图
            DialogUtil.functionShowAnimation(deviceType, AddBleDeviceActivity.this, ivPic, rlContainer, ivReplay, pics_saw, handler);
        } else if (deviceType == 24) {
            DialogUtil.functionShowAnimation(deviceType, AddBleDeviceActivity.this, ivPic, rlContainer, ivReplay, pics_sab, handler);
        }
    }

    /**
     * The red-light link is hidden for 11, 12, 23, 24 and 30, so taps reach the first block only
     * for types showing it. The empty branch for 11 keeps that type away from the generic page in
     * the final else. Every page opened passes extra_describe_url as true along with the chosen
     * description URL.
     */
    @Override
    public void onClick(View view) {
        if (view == tvRedLightFlash) {
            if (deviceType == 11) {
                // 此类型没有红灯说明页
            } else if (deviceType == 10) {
                String redled = SleepUtil.getDescUrl("sleepdot_redled");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_url", redled);
                intent.putExtra("extra_describe_url", true);
                startActivity(intent);
            } else if (deviceType == 16 || deviceType == 17) {
                String redled = SleepUtil.getDescUrl("sleepdot502t_redled");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_url", redled);
                intent.putExtra("extra_describe_url", true);
                startActivity(intent);
            } else if (deviceType == 3) {
                String redled = SleepUtil.getDescUrl("pillow_redled");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_url", redled);
                intent.putExtra("extra_describe_url", true);
                startActivity(intent);
            }else if (22==deviceType){// z4-t 红灯闪
                String redled = SleepUtil.getDescUrl("restonz4_redled");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_url", redled);
                intent.putExtra("extra_describe_url", true);
                startActivity(intent);
            } else {
                String redled = SleepUtil.getDescUrl("reston_redled");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_url", redled);
                intent.putExtra("extra_describe_url", true);
                startActivity(intent);
            }
        } else if (view == btnNext) {
            // Sleep-dot types 16 and 17 go straight to the Bluetooth search, while other sleep-dot
            // types go to AddMilkyStep2Activity. All non-sleep-dot types use go2SeachBleDevice.
            // Each path copies this screen's extras, so deviceType reaches the next screen.
            if (DeviceType.isSleepDot(deviceType)) {
                if (deviceType == 16 || deviceType == 17) {
                    Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
                    intent.putExtras(getIntent().getExtras());
                    startActivity4I(intent);
                } else {
                    Intent intent = new Intent(mContext, AddMilkyStep2Activity.class);
                    intent.putExtras(getIntent().getExtras());
                    startActivity4I(intent);
                }
            } else {
                go2SeachBleDevice();
            }
        }
    }

    /**
     * 跳转到蓝牙搜索界面
     */
    private void go2SeachBleDevice() {
        // This matches the 16/17 path above: the next screen receives the same extras bundle this
        // activity was started with.
        Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity4I(intent);
    }


}
