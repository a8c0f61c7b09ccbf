/*
 * Binds the day, week and month TextViews of ReportTypeDialog by id and routes each click to the
 * dialog's one onClick method, so that method handles all three choices. reset sets the same three
 * fields back to null.
 */
package com.renledex.xiangshui.reports.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class ReportTypeDialog$$ViewInjector {
  /**
   * Binds the three report types of the dialog; each forwards its click to target.onClick.
   */
  public static void inject(ButterKnife.Finder finder, final ReportTypeDialog target, Object source) {
    View view;
    // ButterKnife's findRequiredView throws when the id is missing from source. Its message names
    // the field and method being bound, here dayReport and onClick.
    view = finder.findRequiredView(source, R.id.tv_day_report, "field 'dayReport' and method 'onClick'");
    target.dayReport = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_week_report, "field 'weekReport' and method 'onClick'");
    target.weekReport = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_month_report, "field 'monthReport' and method 'onClick'");
    target.monthReport = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Nulls the three views.
   */
  public static void reset(ReportTypeDialog target) {
    // Clears exactly the fields that inject set.
    target.dayReport = null;
    target.weekReport = null;
    target.monthReport = null;
  }
}
