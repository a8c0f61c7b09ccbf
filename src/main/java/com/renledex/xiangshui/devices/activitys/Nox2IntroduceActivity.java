/*
 * Shows the usage guide as a ViewPager. getPageCount sets the page count from the "deviceType"
 * extra, and an unlisted type gives zero pages. The adapter records each fragment it creates in
 * mPages. The page-change listener uses that array and mCurPage to reset the page being left and
 * start the page being shown. The "from" extra is read and logged only.
 */
package com.renledex.xiangshui.devices.activitys;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.devices.fragments.Nox2IntroductionFragment;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * 设备使用教程：每页一个Nox2IntroductionFragment，页数按设备类型
 */
public class Nox2IntroduceActivity extends BaseActivity {

    private ViewPager mViewPager;
    private short deviceType;
    /** 1:从设备列表或设备详情进入 */
    private int from;
    /**
     * A slot is filled only when the adapter creates that fragment; the listener skips null slots.
     */
    private Nox2IntroductionFragment[] mPages;
    /**
     * Starts at 0, matching the pager's first page.
     */
    private int mCurPage;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nox2_introduce);
        ButterKnife.inject(this);
        deviceType = getIntent().getShortExtra("deviceType", (short) 0);
        from = getIntent().getIntExtra("from", 0);
        LogUtil.log(TAG + " init deviceType:" + deviceType + ",from:" + from);
        mHeaderView.setTitle(R.string.dev_use_guide);
        mPages = new Nox2IntroductionFragment[getPageCount(deviceType)];
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new IntroduceAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 离开的页停止动画，显示的页开始动画
                if (mPages[mCurPage] != null) {
                    mPages[mCurPage].setReset();
                }
                mCurPage = position;
                if (mPages[position] != null) {
                    mPages[position].setStart();
                }
            }
        });
    }

    /**
     * 各设备教程的页数，与Nox2IntroductionFragment中各类型的图片数一致
     */
    private static int getPageCount(short deviceType) {
        // E.g. types 11 and 12 share five pages, and any type not listed gets 0.
        switch (deviceType) {
            case 2:
                return 3;
            case 3:
                return 1;
            case 11:
            case 12:
                return 5;
            case 18:
                return 3;
            case 23:
                return 4;
            case 24:
                return 3;
            case 30:
                return 6;
            default:
                return 0;
        }
    }

    @Override
    public void onClick(View v) {
    }

    private class IntroduceAdapter extends FragmentPagerAdapter {

        IntroduceAdapter() {
            // Framework fragments, matching the v13 adapter and the android.app.Fragment that
            // getItem returns.
            super(getFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls getItem only when it needs a new fragment for a position, and each
            // call overwrites that slot.
            mPages[position] = Nox2IntroductionFragment.newInstance(position, deviceType);
            return mPages[position];
        }

        @Override
        public int getCount() {
            return mPages.length;
        }
    }
}
