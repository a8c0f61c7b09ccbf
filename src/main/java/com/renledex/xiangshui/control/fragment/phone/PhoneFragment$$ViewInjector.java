/*
 * Binds three image views from an inflated layout onto a PhoneFragment and later clears them.
 * inject looks up each id through the ButterKnife finder and casts the result to ImageView; reset
 * nulls the same three fields so the fragment keeps no view references after its view is gone.
 */
package com.renledex.xiangshui.control.fragment.phone;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class PhoneFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.control.fragment.phone.PhoneFragment target, Object source) {
    View view;
    // The description string names the target field in the error raised when the id is absent from
    // the layout.
    view = finder.findRequiredView(source, R.id.iv_explain_01, "field 'mIvExplain01'");
    target.mIvExplain01 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_explain_02, "field 'mIvExplain02'");
    target.mIvExplain02 = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_explain_03, "field 'mIvExplain03'");
    target.mIvExplain03 = (ImageView) view;
  }

  public static void reset(com.renledex.xiangshui.control.fragment.phone.PhoneFragment target) {
    target.mIvExplain01 = null;
    target.mIvExplain02 = null;
    target.mIvExplain03 = null;
  }
}
