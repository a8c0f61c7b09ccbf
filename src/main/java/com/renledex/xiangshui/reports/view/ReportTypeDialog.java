/*
 * A popup pinned to the top of the screen lets the user choose a day, week or month report,
 * reported as the codes 1, 2 and 3. ButterKnife binds the three text views and their clicks in
 * onCreate. A click highlights the chosen row, notifies the ReportTypeChangedListener if one is
 * set, and dismisses. show(int) opens the dialog and then highlights the caller's current type, so
 * the highlight matches the caller's state rather than the last click.
 */
package com.renledex.xiangshui.reports.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;

public class ReportTypeDialog extends Dialog {
	@InjectView(R.id.tv_day_report)
	TextView dayReport;
	@InjectView(R.id.tv_week_report)
	TextView weekReport;
	@InjectView(R.id.tv_month_report)
	TextView monthReport;


	/**
	 * Optional receiver of the 1/2/3 type code; when it is null, clicks only close the dialog.
	 */
	private ReportTypeChangedListener typeChangedListener;
	/**
	 * Offset from the top edge, applied to the window in onCreate.
	 */
	private int yPos;

	public ReportTypeDialog(Context context, int yPos) {
		super(context, R.style.reportTypeDialog);
		this.yPos = yPos;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_select_date);
		// Must follow setContentView, because the injected views are looked up in this layout.
		ButterKnife.inject(this);

		Window win = getWindow();
		win.setGravity(Gravity.TOP);
		WindowManager.LayoutParams params = win.getAttributes();
		// x is forced to 0 so that only yPos moves the window.
		params.x = 0;
		params.y = yPos;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(params);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Each branch gives exactly one row the pressed background and the other two the normal one,
	 * then fires the code (day 1, week 2, month 3) before dismissing.
	 */
	@OnClick({R.id.tv_day_report, R.id.tv_week_report, R.id.tv_month_report})
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_day_report:
				dayReport.setBackgroundResource(R.drawable.list_item_select_date_press);
				weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);

				monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);

				if (typeChangedListener != null) {
					typeChangedListener.onTypeChanged(1);
				}
				dismiss();
				break;
			case R.id.tv_week_report:
				dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
				weekReport.setBackgroundResource(R.drawable.list_item_select_date_press);
				monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
				if (typeChangedListener != null) {
					typeChangedListener.onTypeChanged(2);
				}
				dismiss();
				break;
			case R.id.tv_month_report:
				dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
				weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);


				monthReport.setBackgroundResource(R.drawable.list_item_select_date_press);
				if (typeChangedListener != null) {
					typeChangedListener.onTypeChanged(3);
				}
				dismiss();
				break;
		}
	}

	/**
	 * super.show comes first because a Dialog runs onCreate, and with it the view injection, on
	 * its first show; highlighting before that would touch unbound views.
	 */
	public void show(int reportType) {
		super.show();
		initItemViewBg(reportType);
	}

	/**
	 * Uses the same 1/2/3 codes as onClick; any other value leaves the backgrounds as they were.
	 */
	public void initItemViewBg(int reportType) {
		switch (reportType) {

			case 1:
				dayReport.setBackgroundResource(R.drawable.list_item_select_date_press);
				weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);

				monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);


				break;
			case 2:
				dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
				weekReport.setBackgroundResource(R.drawable.list_item_select_date_press);
				monthReport.setBackgroundResource(R.drawable.list_item_select_date_nor);


				break;
			case 3:
				dayReport.setBackgroundResource(R.drawable.list_item_select_date_nor);
				weekReport.setBackgroundResource(R.drawable.list_item_select_date_nor);


				monthReport.setBackgroundResource(R.drawable.list_item_select_date_press);


				break;
		}


	}

	public void setReportTypeChangedListener(ReportTypeChangedListener typeChangedListener) {
		this.typeChangedListener = typeChangedListener;
	}

	/**
	 * Receives 1 for day, 2 for week and 3 for month.
	 */
	public interface ReportTypeChangedListener {
		void onTypeChanged(int reportType);
	}
}
