/*
 * Loads one sleep record for a member (summary, detail samples and analysis) from the local DAOs
 * and, when asked and the record passes the night test, runs the native algorithm to produce a
 * missing analysis and stores it. findDayData does this synchronously and can step to the
 * previous, next, latest or exact record. FindDataRun does the exact-record case on a worker
 * thread and posts the result to a Handler. anysisList prepares byte arrays for
 * AlgorithmUtils.reston, and SleepAnaly2Analysis copies its output into an Analysis bean; the
 * remaining helpers are DAO lookups and list-to-array converters.
 */
package com.renledex.xiangshui.common.server;

import android.os.Handler;

import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.jni.AlgorithmUtils;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.sql.SQLException;
import java.util.List;

public class DayServer {
	private String TAG = this.getClass().getSimpleName();
	private SummaryDao summDao = new SummaryDao();
	private DetailDao detailDao = new DetailDao();
	private AnalysisDao analyDao = new AnalysisDao();
	/**
	 * Passed to the previous/next lookups in findDayData; false when the no-argument constructor
	 * is used.
	 */
	private boolean nightModel;
	
	public DayServer() {
	}
	
	public DayServer(boolean nightModel){
		this.nightModel = nightModel;
	}
	/**
	 * 
	 * 描述：返回某个日期的  综合报告、体征、分析报告（如果needAnaly等于true且数据库中没有分析报告就分析）
	 * @param summ
	 * @param needAnaly
	 * @param findState 
	 * @param sex 
	 * @return
	 */
	public DataBean findDayData(Summary summ, boolean needAnaly, byte findState, int sex) {
		AnalysisDao Adao = new AnalysisDao();
		DetailDao dDao = new DetailDao();
		SummaryDao summD = new SummaryDao();
		// findState picks the record: -1 calls queryLastDataByStartTime and 1
		// queryNextDataByStartTime relative to summ's start time, -2 takes the member's last
		// record with night set to false, 0 the exact start time; any other value keeps the passed
		// summ unqueried.
		switch (findState) {
		case -1:
			summ = summD.queryLastDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
			break;
		case 1:
			summ = summD.queryNextDataByStartTime(summ.getMemberId(), summ.getStartTime(), nightModel);
			break;
		case -2:
			summ = summD.queryLastData(summ.getMemberId(), false);
			break;
		case 0:
			summ = summD.queryData(summ.getMemberId(), summ.getStartTime());
			break;
		default:
			break;
		}
		// A lookup that finds nothing ends the call with null rather than an empty DataBean.
		if(summ == null){
			return null;
		}
		Detail detail = dDao.queryData(summ.getMemberId(), summ.getStartTime());
		
		// The detail gets the summary's keys and a cleared saveInfo; saveInfo is refilled with
		// JSON only just before the detail is saved again.
		if(detail != null) {
			detail.setMemberId(summ.getMemberId());
			detail.setStartTime(summ.getStartTime());
			detail.setSaveInfo(null);
		}
		DataBean tem = new DataBean();
		tem.setDetail(detail);
		tem.setSumm(summ);
		Analysis analy = Adao.queryData(summ.getMemberId(), summ.getStartTime());
		tem.setAnaly(analy);
		LogUtil.log(TAG + " findDayData  needAnaly:"+needAnaly+",analy:"+analy+",source:"+summ.getSource());
		if(analy == null && needAnaly){
			// recordCount is scaled by 60 before the night test, e.g. 480 records become 28800; a
			// record that fails the test is returned with analy still null.
			boolean night2 = SleepUtil.judgeNight(summ.getRecordCount()*60);
			if(night2){
				if(analy == null || detail.getSleepState() == null){
					RestonAlgorithmOut sleepAnaly = anysisList(summ,detail, sex,tem);
					if(sleepAnaly != null) {
						detail.setSleepState(sleepAnaly.SleepStages);
						analy = SleepAnaly2Analysis(sleepAnaly, summ.getMemberId(), summ.getStartTime());
						// The analysis is stored before the detail, and a SQLException in either
						// is only printed, so the returned bean still holds the new analysis even
						// if saving failed.
						try {
							Adao.create(analy, summ.getTimezone());
							String json = detail.toJson(detail);
							detail.setSaveInfo(json);
							dDao.create(detail, summ.getTimezone());
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				tem.setAnaly(analy);
			}
		}
		return tem;
	}
	
	public Summary getSummary(int memberId, int startTime){
		return summDao.queryData(memberId, startTime);
	}
	
	/**
	 * Uses the shared summDao field, unlike findDayData, which builds fresh DAOs on each call.
	 */
	public Summary getSummarybyLast(int memberId, boolean night) {
		return summDao.queryLastData(memberId, night);
	}
	
	public Detail getDetail(int memberId, int startTime){
		return detailDao.queryData(memberId, startTime);
	}
	
	public Analysis getAnalysis(int memberId, int startTime){
		return analyDao.queryData(memberId, startTime);
	}
	
	/**
	 * 
	 * 描述：把List<Byte>转换成byte[]
	 * @param bytes
	 * @return
	 */
	public static byte[] List2ByteArray(List<Byte> bytes){
		// A null list yields null and an empty list a zero-length array; a null element fails when
		// unboxed.
		byte[] RawDataArray = null;
		if(bytes != null) {
			RawDataArray = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++) {
				RawDataArray[i] = (byte) bytes.get(i);
			}
		}
		return RawDataArray;
	}
	
	/**
	 * 
	 * 描述：把List<Integer>转换成int[]
	 * @param integers
	 * @return
	 */
	public static int[] List2IntArray(List<Integer> integers){
		int[] datas = null;
		if(integers != null) {
			datas = new int[integers.size()];
			for (int i = 0; i < integers.size(); i++) {
				datas[i] = (int) integers.get(i);
			}
		}
		return datas;
	}
	
	/**
	 * 
	 * 描述：把List<Short>转换成byte[]
	 * @param shorts
	 * @return
	 */
	public static byte[] ListInt2ByteArray(List<Short> shorts){
		byte[] datas = null;
		if(shorts != null) {
			datas = new byte[shorts.size()];
			for (int i = 0; i < shorts.size(); i++) {
				// Each short is narrowed to a byte, keeping only its low 8 bits, e.g. 300 becomes
				// 44.
				datas[i] = (byte)(short)shorts.get(i);
			}
		}
		return datas;
	}
	
	/**
	 * Runs the exact-start-time case of findDayData off the caller's thread and delivers the
	 * DataBean, or null when no summary exists, as message what 1 to the handler, which handles it
	 * on its own looper.
	 */
	public class FindDataRun extends Thread{
		private Summary summ;
		private Handler handler;
		private int sex;
		private boolean needAnaly;
		private Analysis analy;
		private Detail detail;
		
		public FindDataRun(Summary summ, boolean needAnaly, int sex, Handler handler){
			this.summ = summ;
			this.handler = handler;
			this.sex = sex;
			this.needAnaly = needAnaly;
		}
		public void run(){
			AnalysisDao Adao = new AnalysisDao();
			DetailDao dDao = new DetailDao();
			SummaryDao summD = new SummaryDao();
			summ = summD.queryData(summ.getMemberId(), summ.getStartTime());
			if(summ == null){
				handler.obtainMessage(1, null).sendToTarget();
				return;
			}
			detail = dDao.queryData(summ.getMemberId(), summ.getStartTime());
			if(detail != null) {
				detail.setMemberId(summ.getMemberId());
				detail.setStartTime(summ.getStartTime());
				detail.setSaveInfo(null);
			}
			// Unlike findDayData, the stored analysis is only read inside this branch, so a run
			// without needAnaly or with a record failing the night test reports analy as null.
			if(needAnaly){
				boolean night = SleepUtil.judgeNight(summ.getRecordCount()*60);
				if(night){
					analy = Adao.queryData(summ.getMemberId(), summ.getStartTime());
					// Analysis also runs when one exists but the detail has no sleep stages yet.
					if(analy == null || (detail != null && detail.getSleepState() == null)){
						DataBean tem = new DataBean();
						tem.setAnaly(analy);
						tem.setDetail(detail);
						tem.setSumm(summ);
						RestonAlgorithmOut sleepAnaly = anysisList(summ,detail, sex,tem);
						if(sleepAnaly != null) {
							detail.setSleepState(sleepAnaly.SleepStages);
							analy = SleepAnaly2Analysis(sleepAnaly, summ.getMemberId(), summ.getStartTime());
							try {
								Adao.create(analy, summ.getTimezone());
								String json = detail.toJson(detail);
								detail.setSaveInfo(json);
								dDao.create(detail, summ.getTimezone());
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			// A fresh DataBean is built here so the message carries any analysis produced above.
			DataBean tem = new DataBean();
			tem.setAnaly(analy);
			tem.setDetail(detail);
			tem.setSumm(summ);
			handler.obtainMessage(1, tem).sendToTarget();
		}
	}
	
	/**
	 * 
	 * @param summ summ
	 * @param detail 详细数据
	 * @param sex1
	 * @param dataBean 
	 * @return
	 */
	public static RestonAlgorithmOut anysisList(Summary summ, Detail detail, int sex1, DataBean dataBean){
		try {
			// motionArrayTmp starts as the detail's status values; for source -1 or 10 the stored
			// analysis's motion intensity array is preferred when it is non-empty.
			int[] motionArrayTmp = dataBean.getDetail().getStatusValue();
			// A failure inside this block, such as a bean with no analysis, is printed and leaves
			// the status values already assigned.
			try {
				if(dataBean.getSumm().getSource() == -1 || dataBean.getSumm().getSource() == 10) {
					motionArrayTmp = dataBean.getAnaly().getMotionIntensityArray();
					if(motionArrayTmp == null || motionArrayTmp.length == 0) {
						motionArrayTmp = dataBean.getDetail().getStatusValue();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] breathArray = SleepUtil.int2ByteArray(detail.getBreathRate());
			byte[] heartArray = SleepUtil.int2ByteArray(detail.getHeartRate());
			byte[] turnArray = SleepUtil.int2ByteArray(detail.getStatus());
			byte[] motionArray = SleepUtil.int2ByteArray(motionArrayTmp);
			// The time zone is cast to int before being multiplied by 3600, e.g. 8 becomes 28800.
			RestonAlgorithmOut sys = AlgorithmUtils.reston(summ.getStartTime(), (int) summ.getTimezone()*60*60, sex1, summ.getTimeStep(), summ.getRecordCount(), 
					                                       breathArray, heartArray, turnArray, motionArray, (byte)summ.getSource());
			return sys;
		} catch (Exception e) {
			// Any exception from the array conversion or the native call is printed and turned
			// into a null result, which callers treat as no analysis.
			e.printStackTrace();
			return null;
		}
	}
	
	public static Analysis SleepAnaly2Analysis(RestonAlgorithmOut sleepAnaly, int memberId, int startTime){
		// memberId and startTime come from the arguments; every other value is copied from the
		// algorithm output.
		Analysis analy = new Analysis();
		analy.setApneaCount(sleepAnaly.MdBreathStopCnt);//呼吸暂停总次数
		analy.setApneaDuration(sleepAnaly.MdBreathStopAllTime);//呼吸暂停总时间
		analy.setAsleepTime(sleepAnaly.MdFallasleepTime);//入睡时间
		analy.setAvgBreathRate(sleepAnaly.MdAverBreathRate);//平均呼吸率
		analy.setAvgHeartRate(sleepAnaly.MdAverHeartRate);//平均心率
		analy.setBodyMoveCount(sleepAnaly.MdBodyMoveCnt);//体动次数
		analy.setBradycardiaDuration(sleepAnaly.MdHeartRateLowAllTime);//心动过缓总时间
		analy.setBradypneaDuration(sleepAnaly.MdBreathRateLowAllTime);//呼吸过缓总时间
		analy.setDeepSleepDuration(sleepAnaly.MdDeepAllTime);//总共深睡眠时间
		analy.setDuration(sleepAnaly.mdSleepAllTime);//总共睡眠总时间
		analy.setHeartbeatPauseCount(sleepAnaly.MdHeartStopCnt);//心跳暂停总次数
		analy.setHeartbeatPauseDuration(sleepAnaly.MdHeartStopAllTime);//心跳暂停总时间
		analy.setLightSleepDuration(sleepAnaly.MdLightAllTime);//浅睡眠时间
		analy.setMaxBreathRate(sleepAnaly.MdBreathRateMax);//最大呼吸率
		analy.setMaxHeartRate(sleepAnaly.MdHeartRateMax);//最大心率
		analy.setMdDeepSleepPerc(sleepAnaly.MdDeepSleepPerc);
		analy.setMdLightSleepPerc(sleepAnaly.MdLightSleepPerc);
		analy.setMdRemSleepPerc(sleepAnaly.MdRemSleepPerc);
		analy.setMdWakeSleepPerc(sleepAnaly.MdWakeSleepPerc);
		analy.setMdWakeUpTime(sleepAnaly.MdWakeUpTime);
		analy.setMemberId(memberId);
		analy.setMinBreathRate(sleepAnaly.MdBreathRateMin);//最小呼吸率
		analy.setMinHeartRate(sleepAnaly.MdHeartRateMin);//最小心率
		analy.setOutOfBedCount(sleepAnaly.MdLeaveBedCnt);//离床次数
		analy.setOutOfBedDuration(sleepAnaly.MdLeaveBedAllTime);//离床总时间
		analy.setRemSleepDuration(sleepAnaly.MdRemAllTime);//REM时间
		analy.setScale(sleepAnaly.sleepScore);
		analy.setStartTime(startTime);
		analy.setTachycardiaDuration(sleepAnaly.MdHeartRateHigthAllTime);//心跳过快总时间
		analy.setTachypneaDuration(sleepAnaly.MdBreathRateHigthAllTime);//呼吸过快总时间
		analy.setTurningOverCount(sleepAnaly.MdTurnOverCnt);//翻身次数
		analy.setWake(sleepAnaly.MdWakeAllTime);//清醒总时间
		analy.setWakeTimes(sleepAnaly.MdWakeAllTimes);//清醒总次数
		return analy;
	}
}
