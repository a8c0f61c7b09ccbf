/*
 * Builds the phone control-setting screen: it inflates its layout, has ButterKnife fill the three
 * image fields, and picks a Chinese-language picture for the first and third images when
 * LanguageUtil reports Chinese. onDestroyView resets the bindings, so the fields are null once the
 * view is destroyed.
 */
package com.renledex.xiangshui.control.fragment.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.fragment.ControlSettingBaseFragment;
import com.renledex.xiangshui.utils.LanguageUtil;

public class PhoneFragment extends ControlSettingBaseFragment {

    @InjectView(R.id.iv_explain_01)
    ImageView mIvExplain01;
    @InjectView(R.id.iv_explain_02)
    ImageView mIvExplain02;
    @InjectView(R.id.iv_explain_03)
    ImageView mIvExplain03;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the root's XML layout params are ignored, and the view is handed back
        // to the framework instead of being attached here.
        View mControlView = inflater.inflate(R.layout.fragment_phone_control, null);
        // Must run before the images are set below, because the fields stay null until injected.
        ButterKnife.inject(this, mControlView);
        int mPic01 = R.drawable.index_control_pic_phone1;
        if (LanguageUtil.isChiness()) {
            mPic01 = R.drawable.index_control_pic_phone1_cn;
        }
        mIvExplain01.setImageResource(mPic01);

        // Only the first and third images are chosen in code; the second is left as the layout
        // defines it.
        int mPic03 = R.drawable.index_control_pic_phone3;
        if (LanguageUtil.isChiness()) {
            mPic03 = R.drawable.index_control_pic_phone3_cn;
        }
        mIvExplain03.setImageResource(mPic03);
        return mControlView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected fields after the base class tears down its view.
        ButterKnife.reset(this);
    }
}
