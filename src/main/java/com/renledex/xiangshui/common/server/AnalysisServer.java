package com.renledex.xiangshui.common.server;

import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.advice.bean.ReportAdvice;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.MySleepScortPoint;

import java.util.List;

/**
 * 报告评语和建议
 */
public abstract class AnalysisServer {

	/** 单日评语和扣分项的key(JSON) */
	public abstract String getNightCommentAndFactorKey(RestonAlgorithmOut analysis,
			AdviceComment adviceComment, float timeZoneOffset, MySleepScortPoint myPoint);

	/** 本地建议版本低于dstVersion时从服务器下载 */
	public abstract void DownCommentDataFromServer(int dstVersion);

	/** 把评语key解析成评语文字和扣分项建议 */
	public abstract DeductScoreItemAndAdvice parseComment(String str, String state);

	/** 周评语 */
	public abstract ReportAdvice getWeekComment(List<Analysis> analysis_this,
			List<Analysis> analysis_last, AdviceComment adviceComment);

	/** 月评语 */
	public abstract ReportAdvice getMonthComment(List<Analysis> analysis_this,
			List<Analysis> analysis_last, AdviceComment adviceComment);
}
