/*
 * Turns per-night sleep analysis results into compact comment-and-advice records, turns those
 * records back into display text, and builds week and month summaries. getNightCommentAndFactorKey
 * turns one night into a JSON string. The string holds a rating tier, a random index into that
 * tier's phrases, and deduction entries built by advice(). parseComment later reads that string
 * with the locally stored comment set and resolves each key to text. DownCommentDataFromServer
 * refreshes that stored set in the background when given a newer version number. getWeekComment
 * and getMonthComment aggregate Analysis lists against fixed thresholds and add templated advice
 * objects to a ReportAdvice.
 */
package com.renledex.xiangshui.common.server.impl;

import android.text.TextUtils;
import android.util.MonthDisplayHelper;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.advice.bean.ReportAdvice;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.advice.bean.SleepCommentVo;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.AdviceKey;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.MySleepScortPoint;
import com.renledex.xiangshui.reports.bean.PointBean;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public static strings are the same names written into the advice JSON and matched in
 * getAdviceResId, while the private thresholds are instance fields read by the report methods.
 */
public class AnalysisServerImpi extends AnalysisServer {
	private static final String TAG = AnalysisServerImpi.class.getSimpleName();
	private final int StepTime = 60;

	//评级
	public static final String COMMENT_GOOD = "good";
    /**
     * Rating tier names written as "comment" by the night method; getCommentAndIndex picks among
     * them and parseComment hands the chosen one back to SleepCommentVo.getSleepComment together
     * with the stored index.
     */
    public static final String COMMENT_POOR = "poor";
    public static final String COMMENT_NORMAL = "normal";
    public static final String COMMENT_WONDERFUL = "wonderful";
    /**
     * Tier used only by the deprecated day comment, when the apnea or heartbeat-pause count is
     * over its limit.
     */
    private String COMMENT_RISKS = "risks";
    
    //建议  
    public static final String Arrhythmia = "Arrhythmia";//心律失常
    /**
     * Each night advice name becomes the "name" of a deduction entry and is also the key used to
     * look up its SleepAdviceVo in the stored advice maps, so changing a value breaks matching
     * with the stored comment set.
     */
    public static final String Bradypnea = "Bradypnea";//呼吸过缓
    public static final String Tachypnea = "Tachypnea";//呼吸过速
    public static final String Bradycardia = "Bradycardia";//心动过缓
    public static final String Tachycardia = "Tachycardia";//心动过速
    public static final String HeartbeatPause = "HeartbeatPause";//心脏停搏
    public static final String Apnea = "Apnea";//呼吸暂停
	/**
	 * Chosen instead of Apnea when the night's stop count is between 1 and B_STOP_TIMES_MAX
	 * inclusive.
	 */
	public static final String ApneaFew = "ApneaFew";//呼吸暂停few
    public static final String ShortDeepSleepPeriod = "ShortDeepSleepPeriod";//深睡时长不足
    public static final String Restless = "Restless";//频繁体动
    public static final String WakingTooMany = "WakingTooMany";//觉醒过多
    public static final String GettingUpTooMuch = "GettingUpTooMuch";//起床过多
    public static final String LackOfSleep = "LackOfSleep";//睡眠时长不足
    public static final String SleepingForTooLong = "SleepingForTooLong";//睡眠时长过长
    public static final String FallingSleepSlow = "FallingSleepSlow";//入睡过慢
    public static final String GoingToBedLate = "GoingToBedLate";//入睡过晚
    
    //建议周事项
    private static String WeekSleepIrregularity = "WeekSleepIrregularity";
    /**
     * Keys into the advice map for getWeekComment; the matching advice texts carry [[value]] or
     * [[value1]]/[[value2]] placeholders that the week method fills with counts or averages.
     */
    private static String WeekGettingUpRise = "WeekGettingUpRise";
    private static String WeekSleepingForTooLong = "WeekSleepingForTooLong";
    private static String WeekHeartRateRise = "WeekHeartRateRise";
    private static String WeekSleepRisks = "WeekSleepRisks";
    private static String WeekRespiratoryRateRise = "WeekRespiratoryRateRise";
    private static String WeekLackOfSleep="WeekLackOfSleep";//睡眠过短
    private static String WeekInsufficientSleepData = "WeekInsufficientSleepData";
    
    /**
     * Names for deductions taken from MySleepScortPoint rather than from the algorithm output;
     * getAdviceResId has no branch for them, so they get the default icon.
     */
    private final String sleepaceEfficientLow="sleepaceEfficientLow";
    private final String bodyMoveLow="bodyMoveLow";// 体动
    private final String benignSleepLow="benignSleepLow";// 良性睡眠
    
    /**
     * Keys into the advice map for getMonthComment, filled the same way as the weekly ones.
     */
    private String MonthSleepIrregularity = "MonthSleepIrregularity";
    private String MonthLackOfSleep = "MonthLackOfSleep";
    private String MonthSleepRisks = "MonthSleepRisks";
    private String MonthSleepingForTooLong = "MonthSleepingForTooLong";
    private String MonthInsufficientSleepData = "MonthInsufficientSleepData";
    
    /**
     * JSON field names shared by advice() when writing entries and parseComment when reading them;
     * both sides must use the same strings.
     */
    private String NAME = "name";
    private String DEDUCT_MARK = "deductMark";
    private String PARAMS = "params";
    
    private int SKIP_TIME = 10;
    
    private int B_NORMAL_RATE_MIN = 12;// 正常呼吸率最小异常
    private int B_NORMAL_RATE_MAX = 20;// 正常呼吸率最大异常
    private int H_NORMAL_RATE_MIN = 50;// 正常心率最小异常
    private int H_NORMAL_RATE_MAX = 100;// 正常心率最大异常
    private int RESTLESSNESS_MAX = 100;// 正常翻身最大异常
    private int GETUP_TIMES_MAX = 2;// 正常起夜最大异常
    /**
     * SLEEP_TIME_MIN and SLEEP_TIME_MAX are in minutes. The week and month reports count a night
     * under 360 as short and one over 540 as long, while 360 to 540 inclusive counts as neither.
     */
    private int SLEEP_TIME_MIN = 360;// 正常总睡时长360/60最小异常
    private int SLEEP_TIME_MAX = 540;// 正常总睡时长540/60最大异常
    private int DEEP_SLEEP_MIN = 20;// 正常深睡最小异常
    private int WAKE_TIME_MAX = 30;// 正常入睡时长最大异常
    /**
     * Apnea counts above this split Apnea from ApneaFew in the night and day methods and mark a
     * risk day in the week and month reports.
     */
    private int B_STOP_TIMES_MAX = 5;// 正常呼吸暂停5-最多5次
    /**
     * Zero, so a single heartbeat pause is enough to mark a risk day in the day, week and month
     * logic.
     */
    private int H_STOP_TIMES_MAX = 0;// 正常心跳暂停0-最多0次
    private int WAKE_TIMES_MAX = 2;
    
    /**
     * Maps an advice name to its drawable. Names with no branch, including the
     * MySleepScortPoint-based ones and every week or month key, fall back to default_icon.
     * nameString must be non-null because equals is called on it.
     */
    public static int getAdviceResId(String nameString) {
		int id = R.drawable.default_icon;
		if (nameString.equals(GoingToBedLate)) {
			id = R.drawable.icon_score_leavebed;
		} else if (nameString.equals(WakingTooMany)) {
			id = R.drawable.icon_score_wake;
		} else if (nameString.equals(Apnea)) {
			id = R.drawable.icon_score_apnea;
		} else if (nameString.equals(ApneaFew)) {
			id = R.drawable.icon_score_apnea;
		} else if (nameString.equals(SleepingForTooLong)) {
			id = R.drawable.icon_score_sleeptime;
		} else if (nameString.equals(Bradycardia)) {
			id = R.drawable.icon_score_heartbeat;
		} else if (nameString.equals(LackOfSleep)) {
			id = R.drawable.icon_score_sleeptime;
		} else if (nameString.equals(Tachycardia)) {
			id = R.drawable.icon_score_heartbeat;
		} else if (nameString.equals(ShortDeepSleepPeriod)) {
			id = R.drawable.icon_score_deepsleep;
		} else if (nameString.equals(GettingUpTooMuch)) {
			id = R.drawable.icon_score_leavebed;
		} else if (nameString.equals(Restless)) {
			id = R.drawable.icon_score_turnover;
		} else if (nameString.equals(Tachypnea)) {
			id = R.drawable.icon_score_breath;
		} else if (nameString.equals(Bradypnea)) {
			id = R.drawable.icon_score_breath;
		} else if (nameString.equals(FallingSleepSlow)) {
			id = R.drawable.icon_score_fallsleep;
		} else if (nameString.equals(HeartbeatPause)) {
			id = R.drawable.icon_score_heartpause;
		} else if (nameString.equals(Arrhythmia)) {
			id = R.drawable.icon_score_heartbeat;
		}
		return id;
	}
    /**
     * Returns {tier name, phrase index}. Tiers are 90 and up wonderful, 75–89 good, 60–74 normal
     * and 0–59 poor. For example, a score of 82 selects the good list, and with a random draw of 7
     * and three good phrases the index is 7 % 3 = 1.
     */
    private Object[] getCommentAndIndex(int scale, SleepCommentVo sleepCommentVo){
    	Object[] commentAndIndexs = new Object[2];
        // The index defaults to 0 because callers cast element 1 to Integer and unbox it, which
        // would throw on null.
        commentAndIndexs[1] = 0;
        int random = SleepUtil.GetRandom(10);
        List<String> list = null;
        if (scale >= 90) {
            commentAndIndexs[0] = COMMENT_WONDERFUL;
            list = sleepCommentVo.getWonderful();
        }else if(scale >= 75){
            commentAndIndexs[0] = COMMENT_GOOD;
            list = sleepCommentVo.getGood();
        }else if(scale >= 60){
            commentAndIndexs[0] = COMMENT_NORMAL;
            list = sleepCommentVo.getNormal();
        }else if(scale >= 0){
            commentAndIndexs[0] = COMMENT_POOR;
            list = sleepCommentVo.getPoor();
        }
        // A null list maps to -1 and an empty one to 0. Both skip the modulo, which avoids
        // division by zero, and keep index 0.
        int size = list == null ? -1 : list.size();
        if(size >0){
            commentAndIndexs[1] = random % size;
        }
		return commentAndIndexs;
    	
    }
    /** 获取单日评语和相关key 需要国际化处理 */
 	@Override
    public String getNightCommentAndFactorKey(RestonAlgorithmOut analysis,
            AdviceComment adviceComment, float timeZoneOffset, MySleepScortPoint myPoint) {
    	// Produces the string parseComment reads: {"comment", "commentIndex", "advices":[...]}. An
    	// empty string comes back when adviceComment or the chosen language's comment map is null.
    	// myPoint may be null, in which case its extra deductions are left out. timeZoneOffset is
    	// not read here.
    	LogUtil.e(TAG, "-------getNightCommentAndFactorKey--------analysis: "+analysis);

        String jsonStr = "";
        if(adviceComment == null){
            return jsonStr;
        }
        
        JSONObject jsonObject = new JSONObject();
        SleepCommentVo zhCommVo = null;
        SleepCommentVo enCommVo = null;
    	String comment;
    	int commentIndex;
        // The algorithm's sleep score drives the tier choice in getCommentAndIndex.
        int scale = analysis.sleepScore;
        // language is fixed to zh-cn, so the zh-cn branch is the one that runs. Every branch does
        // the same work against its own locale's "Comment_night" entry.
        String language ="zh-cn";
        Object[] commentAndIndexs;
        if("zh-cn".equals(language)){
            if(adviceComment.getZhComments() == null){
                return jsonStr;
            }
            zhCommVo = adviceComment.getZhComments().get("Comment_night");
            String log = "getNightCommentAndFactorKey scale:" + scale + ",language:" + language + ",zhCommVo:"+zhCommVo;
            LogUtil.log(log);
            commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
            comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("zh-tw".equals(language)){
            if(adviceComment.getZh_twComments() == null){
                return jsonStr;
            }
            zhCommVo = adviceComment.getZh_twComments().get("Comment_night");
            String log = "getNightCommentAndFactorKey scale:" + scale + ",language:" + language + ",zhCommVo:"+zhCommVo;
            LogUtil.log(log);
            commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
            comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("nl".equals(language)){
        	if (adviceComment.getNlComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getNlComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("fr".equals(language)){
        	if (adviceComment.getFrComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getFrComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("de".equals(language)){
        	if (adviceComment.getDeComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getDeComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("it".equals(language)){
        	if (adviceComment.getItComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getItComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("ru".equals(language)){
        	if (adviceComment.getRuComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getRuComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("es".equals(language)){
        	if (adviceComment.getEsComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getEsComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("ja".equals(language)){
        	if (adviceComment.getJaComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getJaComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else if("cs".equals(language)){
        	if (adviceComment.getCsComments() == null) {
    			return jsonStr;
    		}
    		zhCommVo = adviceComment.getCsComments().get("Comment_night");
    		commentAndIndexs = getCommentAndIndex(scale, zhCommVo);
    		comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }else{
            if(adviceComment.getEnComments() == null){
                return jsonStr;
            }
            enCommVo = adviceComment.getEnComments().get("Comment_night");
            String log = "getNightCommentAndFactorKey scale:" + scale + ",language:" + language + ",enCommVo:"+enCommVo;
            LogUtil.logTemp(log);
            commentAndIndexs = getCommentAndIndex(scale, enCommVo);
            comment = (String) commentAndIndexs[0];
            commentIndex = (Integer) commentAndIndexs[1];
        }
        // A JSONException here is only printed, so the method continues and returns the object
        // without these keys.
        try {
            jsonObject.put("comment", comment);
            jsonObject.put("commentIndex", commentIndex);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // 减分项
        JSONArray advices = new JSONArray();
        // 1.心律失常
        if (analysis.md_heart_high_decrease_scale > 0 && analysis.md_heart_low_decrease_scale > 0) {
        	// Heart and breath entries are added only when DeviceType reports the source as a
        	// heart-breath device; other devices get none of them even with positive deductions.
        	if (DeviceType.isHeartBreathDevice(analysis.source)) {
                Map<String, Object> parmsMap = new HashMap<String, Object>();
                parmsMap.put("[[value1]]", analysis.MdHeartRateHigthAllTime);
                parmsMap.put("[[value2]]", analysis.MdHeartRateLowAllTime);
                advices.put(advice(Arrhythmia, analysis.md_heart_high_decrease_scale + analysis.md_heart_low_decrease_scale, parmsMap));
            }
		} else if (analysis.md_heart_high_decrease_scale > 0) {
            if (DeviceType.isHeartBreathDevice(analysis.source)) {
                Map<String, Object> parmsMap = new HashMap<String, Object>();
                parmsMap.put("[[value]]", analysis.MdHeartRateHigthAllTime);
                advices.put(advice(Tachycardia, analysis.md_heart_high_decrease_scale, parmsMap));
            }
        } else if (analysis.md_heart_low_decrease_scale > 0) {
            if (DeviceType.isHeartBreathDevice(analysis.source)) {
                Map<String, Object> parmsMap = new HashMap<String, Object>();
                parmsMap.put("[[value]]", analysis.MdHeartRateLowAllTime);
                advices.put(advice(Bradycardia, analysis.md_heart_low_decrease_scale, parmsMap));
            }
        }
        // 2.呼吸频率过速：
        if (DeviceType.isHeartBreathDevice(analysis.source) && analysis.md_breath_high_decrease_scale > 0) {
            Map<String, Object> parmsMap = new HashMap<String, Object>();
            parmsMap.put("[[value]]", analysis.MdBreathRateHigthAllTime);
            advices.put(advice(Tachypnea, analysis.md_breath_high_decrease_scale, parmsMap));
        }
        // 3.呼吸频率过缓：
        if (DeviceType.isHeartBreathDevice(analysis.source) && analysis.md_breath_low_decrease_scale > 0) {
            Map<String, Object> parmsMap = new HashMap<String, Object>();
            parmsMap.put("[[value]]", analysis.MdBreathRateLowAllTime);
            advices.put(advice(Bradypnea, analysis.md_breath_low_decrease_scale, parmsMap));
        }
       
        // 4.频繁体动
        if (analysis.md_body_move_decrease_scale != 0) {
            int move_scale = Math.abs(analysis.md_body_move_decrease_scale);
            advices.put(advice(Restless, move_scale, null));
        }
        // 5.离床次数:
        if (analysis.md_leave_bed_decrease_scale > 0) {
            Map<String, Object> parmsMap = new HashMap<String, Object>();
            parmsMap.put("[[value]]", analysis.MdLeaveBedCnt);
            advices.put(advice(GettingUpTooMuch, analysis.md_leave_bed_decrease_scale, parmsMap));
        }
        //6.睡眠时长
        LogUtil.log(TAG + " getNightCommentAndFactorKey md_sleep_time_decrease_scale:"
                + analysis.md_sleep_time_decrease_scale + ",myPoint:" + (myPoint == null) + ",sleepTime:" + analysis.mdSleepAllTime);
        // md_is_sleep_time_long picks the direction: 1 gives SleepingForTooLong, 0 gives
        // LackOfSleep, and any other value adds nothing. A negative deduction is treated as too
        // little sleep and its sign is flipped, so -6 becomes "6".
        if (analysis.md_sleep_time_decrease_scale > 0) {
        	if(analysis.md_is_sleep_time_long == 1){
        		advices.put(advice(SleepingForTooLong, analysis.md_sleep_time_decrease_scale, null));
        	}else if(analysis.md_is_sleep_time_long == 0){
        		advices.put(advice(LackOfSleep, analysis.md_sleep_time_decrease_scale, null));
        	}
        }else if (analysis.md_sleep_time_decrease_scale < 0) {
        	advices.put(advice(LackOfSleep, -(analysis.md_sleep_time_decrease_scale), null));
		}
        //7. 深睡占比
        if (analysis.md_perc_deep_decrease_scale > 0) {
            advices.put(advice(ShortDeepSleepPeriod, analysis.md_perc_deep_decrease_scale, null));
        }
        //8. 入睡时长：
        if (analysis.md_fall_asleep_time_decrease_scale > 0) {
            advices.put(advice(FallingSleepSlow, analysis.md_fall_asleep_time_decrease_scale, null));
        }
        //9.呼吸暂停：
        if (analysis.MdBreathStopCnt > B_STOP_TIMES_MAX) {
            Map<String, Object> parmsMap = new HashMap<String, Object>();
            parmsMap.put("[[value]]", analysis.MdBreathStopCnt);
            advices.put(advice(Apnea, analysis.md_breath_stop_decrease_scale, parmsMap));
        }else if(analysis.MdBreathStopCnt > 0 && analysis.MdBreathStopCnt <= B_STOP_TIMES_MAX){
        	Map<String, Object> parmsMap = new HashMap<String, Object>();
            parmsMap.put("[[value]]", analysis.MdBreathStopCnt);
            advices.put(advice(ApneaFew, analysis.md_breath_stop_decrease_scale, parmsMap));
        }
        //10.心跳暂停：
        if (analysis.md_heart_stop_decrease_scale > 0) {
            Map<String, Object> parmsMap = new HashMap<String, Object>();
            parmsMap.put("[[value]]", analysis.MdHeartStopCnt);
            advices.put(advice(HeartbeatPause, analysis.md_heart_stop_decrease_scale, parmsMap));
        }
        // 11、入睡时间
        if(analysis.md_start_time_decrease_scale >0){
        	advices.put(advice(GoingToBedLate, analysis.md_start_time_decrease_scale, null));
        }
        // 觉醒次数：
        if(analysis.md_wake_cnt_decrease_scale >0){
        	// The wake count goes into [[value]] for the advice template, while the mark comes
        	// from the wake deduction.
        	Map<String, Object> parmsMap = new HashMap<String, Object>();
            parmsMap.put("[[value]]", analysis.MdWakeAllTimes);
        	advices.put(advice(WakingTooMany, analysis.md_wake_cnt_decrease_scale, parmsMap));
        }
        
        // 12、myPoint 中的扣分项
        if (myPoint != null) {
        	
        	//良性睡眠
        	int bs = myPoint.getBenignSleepLow();
        	// Deductions from MySleepScortPoint follow those from the algorithm. Their params maps
        	// are non-null but empty, so each of these entries gets an empty "params" object
        	// rather than none.
        	if (bs > 0) {
        		 Map<String, Object> parmsMap = new HashMap<String, Object>();
                 advices.put(advice(benignSleepLow, myPoint.getBenignSleepLow(), parmsMap));
			}
			//体动
            int blv = myPoint.getBodyMoveLevel();
            // A positive body-move level reuses the Restless name; a negative one becomes
            // bodyMoveLow with the sign flipped, so -2 writes "2".
            if (blv != 0) {
            	 Map<String, Object> parmsMap = new HashMap<String, Object>();
                 if (blv > 0) {
                     advices.put(advice(Restless, blv, parmsMap));
                 } else {
                     advices.put(advice(bodyMoveLow, -blv, parmsMap));
                 }
			}
            if (myPoint.getSleepaceEfficientLow() > 0) {
                Map<String, Object> parmsMap = new HashMap<String, Object>();
                advices.put(advice(sleepaceEfficientLow, myPoint.getSleepaceEfficientLow(), parmsMap));
            }
            
           
		}
        
        try {
            jsonObject.put("advices", advices);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Advices keep the order in which they were added, and parseComment keeps that order when
        // it builds its PointBean list.
        jsonStr = jsonObject.toString();
        return jsonStr;
    }
	
	/** 获取单日评语和相关key 需要国际化处理 */
	@Deprecated
	public String getDayCommentAndFactorKey(Analysis analysis,
			AdviceComment adviceComment, int timeZoneOffset) {
		// A day counts as a risk day when the apnea count exceeds B_STOP_TIMES_MAX or any
		// heartbeat pause occurs. Only then is an advices array written, with empty-string marks
		// that parseComment turns into 0. The comment index always comes from the zh-cn
		// Comment_day lists, whichever tier is chosen.
		JSONObject jsonObject = new JSONObject();
		String comment;
		int commentIndex;
		if (analysis.getApneaCount() > B_STOP_TIMES_MAX
				|| analysis.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) {
			comment = COMMENT_RISKS;
			commentIndex = SleepUtil.GetRandom(10)
					% adviceComment.getZhComments().get("Comment_day")
							.getRisks().size();
			// 减分项
			JSONArray advices = new JSONArray();
			// 1.呼吸暂停：
			if (analysis.getApneaCount() > B_STOP_TIMES_MAX) {
				Map<String, Object> parmsMap = new HashMap<String, Object>();
				parmsMap.put("[[value]]", analysis.getApneaCount());
				advices.put(advice(Apnea, "", parmsMap));
			}else if(analysis.getApneaCount() > 0 && analysis.getApneaCount() <= B_STOP_TIMES_MAX){
				Map<String, Object> parmsMap = new HashMap<String, Object>();
	            parmsMap.put("[[value]]", analysis.getApneaCount());
	            advices.put(advice(ApneaFew, "", parmsMap));
			}
			// 2.心跳暂停：
			if (analysis.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) {
				Map<String, Object> parmsMap = new HashMap<String, Object>();
				parmsMap.put("[[value]]", analysis.getHeartbeatPauseCount());
				advices.put(advice(HeartbeatPause, "", parmsMap));
			}
			try {
				jsonObject.put("advices", advices);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			comment = COMMENT_NORMAL;
			commentIndex = SleepUtil.GetRandom(10)
					% adviceComment.getZhComments().get("Comment_day")
							.getNormal().size();
		}
		try {
			jsonObject.put("comment", comment);
			jsonObject.put("commentIndex", commentIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * The int overload stores the mark as its decimal string, in the same form as the string marks
	 * the day method passes.
	 */
	private JSONObject advice(String name, int marks,
			Map<String, Object> parmsMap) {
		return advice(name, String.valueOf(marks), parmsMap);
	}

	/**
	 * Builds one {name, deductMark, params} entry. params is written only when parmsMap is
	 * non-null, so entries built with null have no params key and parseComment's optJSONObject
	 * returns null for them. Values are put as the objects given, so boxed numbers stay JSON
	 * numbers.
	 */
	private JSONObject advice(String name, String marks,
			Map<String, Object> parmsMap) {
		JSONObject jsso = new JSONObject();
		try {
			jsso.put(NAME, name);
			jsso.put(DEDUCT_MARK, marks);
			if (parmsMap != null) {
				JSONObject parms = new JSONObject();
				Set<Map.Entry<String, Object>> set = parmsMap.entrySet();
				for (Map.Entry<String, Object> entry : set) {
					parms.put(entry.getKey(), entry.getValue());
				}
				jsso.put(PARAMS, parms);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsso;
	}

	@Override
	public void DownCommentDataFromServer(final int dstVersion) {
		// Runs on a new thread and returns at once, so callers get no result or callback. Any
		// Exception, including network and JSON errors, is only printed.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					AdviceCommentDao myDao = new AdviceCommentDao();
					LogUtil.e(TAG, "下载建议:" + myDao.getVersion() + ",dstVersion:"
							+ dstVersion);
					// Downloads only when the stored version is older than dstVersion; equal or
					// newer stored versions skip the request.
					if (myDao.getVersion() < dstVersion) {
						// 更新版本号

						String comment = NetUtils.post(
								WebUrlConfig.DOWNLOAD_ADVICECOMMENT_V3, null);
						LogUtil.e(TAG, "下载建议    comment:" + comment);
						if (!TextUtils.isEmpty(comment)) {
							JSONObject jsonObject = new JSONObject(comment);
							if (jsonObject != null) {
								int status = jsonObject.optInt("status", -1);
								// The response is saved with dstVersion only when its status field
								// is 0. A missing status reads as -1 and is ignored, so the stored
								// version stays older and a later call with the same dstVersion
								// downloads again.
								if (status == 0) {
									myDao.setComment(comment, dstVersion);
								}
							}

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public DeductScoreItemAndAdvice parseComment(String str, String state) {
		
		 LogUtil.e(TAG, "------parseComment------ str:"+str);
		 
		// The stored comment set is read and parsed on every call. The result stays empty when str
		// is null. A JSONException partway through leaves whatever fields were already set.
		DeductScoreItemAndAdvice comm_ui = new DeductScoreItemAndAdvice();
		
		AdviceCommentDao adviceDao = new AdviceCommentDao();
	      
	    String comm = adviceDao.getComment();
	        
	    LogUtil.e("wl", " parseComment state:" + state);
	    
		AdviceComment adviceComm = AdviceComment.parseJson(comm);
		
        if (str != null) {
            List<AdviceKey> simpleComm = new ArrayList<AdviceKey>();

            try {
                JSONObject jsonObject = new JSONObject(str);
                // comment and commentIndex must be present; getString and getInt throw
                // JSONException otherwise, which skips all advice parsing below.
                String comment = jsonObject.getString("comment");
                int comment_index = jsonObject.getInt("commentIndex");
                String language = "zh-cn";
                if ("zh-cn".equals(language)) {
                    Map<String, SleepCommentVo> zhComm = adviceComm.getZhComments();
                    if (zhComm != null) {
                    	// state selects the comment group, such as Comment_night, and
                    	// getSleepComment gets the tier name and index chosen by
                    	// getCommentAndIndex, which indexes into that group's phrase list.
                    	comm_ui.commentStr = zhComm.get(state).getSleepComment(comment, comment_index);
					}
                } else if ("zh-tw".equals(language)) {
                    Map<String, SleepCommentVo> zhComm = adviceComm.getZh_twComments();
                    if (zhComm != null) {
                    	comm_ui.commentStr  = zhComm.get(state).getSleepComment(comment, comment_index);
					}
                } else if ("nl".equals(language)) {
                	Map<String, SleepCommentVo> nlComm = adviceComm.getNlComments();
                	if (nlComm != null) {
                		comm_ui.commentStr  = nlComm.get(state).getSleepComment(comment, comment_index);
					}
                    
                } else if ("fr".equals(language)) {
                	Map<String, SleepCommentVo> frComm = adviceComm.getFrComments();
                	if (frComm != null) {
                		comm_ui.commentStr  = frComm.get(state).getSleepComment(comment, comment_index);
					}
                } else if ("de".equals(language)) {
                	Map<String, SleepCommentVo> deComm = adviceComm.getDeComments();
                	if (deComm != null) {
                		comm_ui.commentStr  = deComm.get(state).getSleepComment(comment, comment_index);
					}
                } else if ("it".equals(language)) {
                	Map<String, SleepCommentVo> itComm = adviceComm.getItComments();
                	if (itComm != null) {
                		 comm_ui.commentStr  = itComm.get(state).getSleepComment(comment, comment_index);
					}
                    
                } else if ("ru".equals(language)) {
                	Map<String, SleepCommentVo> ruComm = adviceComm.getRuComments();
                	if (ruComm != null) {
                		comm_ui.commentStr  = ruComm.get(state).getSleepComment(comment, comment_index);
					}
                } else if ("es".equals(language)) {
                	Map<String, SleepCommentVo> esComm = adviceComm.getEsComments();
                	if (esComm != null) {
                		comm_ui.commentStr  = esComm.get(state).getSleepComment(comment, comment_index);
					}
                } else if ("ja".equals(language)) {
                	Map<String, SleepCommentVo> jaComm = adviceComm.getJaComments();
                	if (jaComm != null) {
                		comm_ui.commentStr  = jaComm.get(state).getSleepComment(comment, comment_index);
					}
                    
                } else if ("cs".equals(language)) {
                	Map<String, SleepCommentVo> csComm = adviceComm.getCsComments();
                	if (csComm != null) {
                		comm_ui.commentStr  = csComm.get(state).getSleepComment(comment, comment_index);
					}
                } else {
                	comm_ui.commentStr  = adviceComm.getEnComments().get(state).getSleepComment(comment, comment_index);
                }
                // 减分项
                JSONArray jsonArr = jsonObject.getJSONArray("advices");
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                    AdviceKey advice_key = new AdviceKey();
                    advice_key.setDeductMark(jsonObj.getString(DEDUCT_MARK));
                    advice_key.setName(jsonObj.getString(NAME));
                    Map<String, String> map = new HashMap<String, String>();
                    JSONObject jsonMap = jsonObj.optJSONObject(PARAMS);
                    if (jsonMap != null) {
                        Iterator iterator = jsonMap.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next().toString();
                            String strResult = jsonMap.getString(key);
                            map.put(key, strResult);
                        }
                    }
                    advice_key.setParams(map);
                    simpleComm.add(advice_key);
                }
                LogUtil.log(TAG + " simpleComm:" + simpleComm);
                List<PointBean> list = new ArrayList<PointBean>();
                for (int i = 0; i < simpleComm.size(); i++) {
                    PointBean adviceVo = new PointBean();
                    AdviceKey temp = simpleComm.get(i);
                    // Resolves the advice name against the locale's advice map; a name missing
                    // from the map leaves advice null in that PointBean.
                    SleepAdviceVo adviceKey = null;
                    if ("zh-cn".equals(language)) {
                      Map<String, SleepAdviceVo> zhAdvices = adviceComm.getZhAdvices();
                      if (zhAdvices != null) {
                    	  adviceKey = zhAdvices.get(temp.getName());
  					  }
                    } else if ("zh-tw".equals(language)) {
                        Map<String, SleepAdviceVo> zh_twAdvices = adviceComm.getZh_twAdvices();
                        if (zh_twAdvices != null) {
                      	  adviceKey = zh_twAdvices.get(temp.getName());
    					  }
                    } else if ("nl".equals(language)) {
                    	Map<String, SleepAdviceVo> nlAdvices = adviceComm.getNlAdvices();
                        if (nlAdvices != null) {
                      	  adviceKey = nlAdvices.get(temp.getName());
    					}
                    } else if ("fr".equals(language)) {
                    	Map<String, SleepAdviceVo> frAdvices = adviceComm.getFrAdvices();
                        if (frAdvices != null) {
                      	  adviceKey = frAdvices.get(temp.getName());
    					}
                    } else if ("de".equals(language)) {
                    	Map<String, SleepAdviceVo> deAdvices = adviceComm.getDeAdvices();
                        if (deAdvices != null) {
                      	  adviceKey = deAdvices.get(temp.getName());
    					}
                    } else if ("it".equals(language)) {
                    	Map<String, SleepAdviceVo> itAdvices = adviceComm.getItAdvices();
                        if (itAdvices != null) {
                      	  adviceKey = itAdvices.get(temp.getName());
    					}
                        
                    } else if ("ru".equals(language)) {
                    	Map<String, SleepAdviceVo> ruAdvices = adviceComm.getRuAdvices();
                        if (ruAdvices != null) {
                      	  adviceKey = ruAdvices.get(temp.getName());
    					}
                    } else if ("es".equals(language)) {
                    	Map<String, SleepAdviceVo> esAdvices = adviceComm.getEsAdvices();
                        if (esAdvices != null) {
                      	  adviceKey = esAdvices.get(temp.getName());
    					}
                    } else if ("ja".equals(language)) {
                    	Map<String, SleepAdviceVo> jaAdvices = adviceComm.getJaAdvices();
                        if (jaAdvices != null) {
                      	  adviceKey = jaAdvices.get(temp.getName());
    					}
                        
                    } else if ("cs".equals(language)) {
                    	Map<String, SleepAdviceVo> csAdvices = adviceComm.getCsAdvices();
                        if (csAdvices != null) {
                      	  adviceKey = csAdvices.get(temp.getName());
    					}
                    } else {
                    	adviceKey = adviceComm.getEnAdvices().get(temp.getName());
                    }
                    adviceVo.advice = adviceKey;
                    adviceVo.map = temp.getParams();
                    try {
                        // Marks were stored as strings; a non-numeric one, such as the empty
                        // string from the day method, becomes 0.
                        adviceVo.point = Integer.parseInt(temp.getDeductMark());
                    } catch (Exception e) {
                        adviceVo.point = 0;
                    }
                    list.add(adviceVo);
                }
                comm_ui.adviceVos = list;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
		return comm_ui;
	}

	/** 获取周评语 需要国际化处理  */
	@Override
	public ReportAdvice getWeekComment(List<Analysis> analysis_this,
			List<Analysis> analysis_last, AdviceComment adviceComment) {
		// Returns null when this week's list is null or empty. Otherwise each record is aggregated
		// into bedtime and get-up spread, short and long nights, apnea and heartbeat-pause days,
		// and averages compared with the previous week. If the locale has no advice map, the
		// result is an empty ReportAdvice.
		ReportAdvice report_advice;
		if (analysis_this != null && analysis_this.size() != 0) {
			int scale_avg = 0;
			
			// Each min starts at Integer.MAX_VALUE and each max at 0, so the first night sets
			// both.
			int gotosleep_min = Integer.MAX_VALUE;
			int gotosleep_max = 0;
			int getup_min = Integer.MAX_VALUE;
			int getup_max = 0; 
			int sleeptime_min = Integer.MAX_VALUE;
			int sleeptime_max = 0;
			
			int sleep_long_days = 0;
			int sleep_less_days = 0;
			int hxzt_days = 0;
			int xtzt_days = 0;
			
			int this_hxl_avg = 0;
			int this_xl_avg = 0;
			int last_hxl_avg = 0;
			int last_xl_avg = 0;
			int this_lccs_avg = 0;
			int last_lccs_avg = 0;
			// Missing nights are 7 minus the number of records. For example, 4 records give 3,
			// which triggers the insufficient-data advice below.
			int nodata_days = 7 - analysis_this.size();
			int hasHeartRateDays = 0;
			report_advice = new ReportAdvice();

			for (int i = 0; i < analysis_this.size(); i++) {
				Analysis analy = analysis_this.get(i);
				int sleepDuration = analy.getDuration();
				scale_avg += analy.getScale();
				// Only nights with a positive breath rate add to the breath and heart sums and to
				// hasHeartRateDays, so nights without readings do not pull those averages down.
				// Out-of-bed counts are summed for every night.
				if (analy.getAvgBreathRate()>0) {
					this_hxl_avg += analy.getAvgBreathRate();
					this_xl_avg += analy.getAvgHeartRate();
					hasHeartRateDays ++;
				}
				this_lccs_avg += analy.getOutOfBedCount(); 
				// Start time modulo 86400 gives seconds into the day, so the date drops out and
				// only clock time is compared.
				int goToSleep = analy.getStartTime() % (24 * 3600);
				if (goToSleep < gotosleep_min) {
					gotosleep_min = goToSleep;
				}
				if (goToSleep > gotosleep_max) {
					gotosleep_max = goToSleep;
				}
				// Get-up time is the start plus the duration in minutes, wrapped to one day. A
				// start of 82800 with 480 minutes gives (82800 + 28800) % 86400 = 25200.
				int getUpSleep = (goToSleep + (sleepDuration * 60))
						% (24 * 3600);
				if (getup_min > getUpSleep) {
					getup_min = getUpSleep;
				}
				if (getup_max < getUpSleep) {
					getup_max = getUpSleep;
				}
				if (sleepDuration < sleeptime_min) {
					sleeptime_min = sleepDuration;
				}
				if (sleepDuration > sleeptime_max) {
					sleeptime_max = sleepDuration;
				}
				if (sleepDuration > SLEEP_TIME_MAX) {
					sleep_long_days++;
				}
				if (sleepDuration < SLEEP_TIME_MIN) {
					sleep_less_days++;
				}
				if (analy.getApneaCount() > B_STOP_TIMES_MAX) {
					hxzt_days++;
				}
				if (analy.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) {
					xtzt_days++;
				}
			}

			// Divides by the number of nights with readings, or by 1 when there were none so the
			// averages stay 0 instead of dividing by zero.
			this_hxl_avg /= hasHeartRateDays == 0 ? 1 : hasHeartRateDays;
			this_xl_avg /= hasHeartRateDays==0 ? 1 : hasHeartRateDays;
			// Integer division truncates, so 5 get-ups over 4 nights average 1.
			this_lccs_avg /= analysis_this.size();
			// Fixed to zh-cn, so the zh-cn advice map and, further down, the zh-cn comment map are
			// the ones read.
			String language ="zh-cn";
			Map<String, SleepAdviceVo> advice = null;
			if ("zh-cn".equals(language)) {
				advice = adviceComment.getZhAdvices();
			} else if ("zh-tw".equals(language)) {
				advice = adviceComment.getZh_twAdvices();
			} else if ("nl".equals(language)) {
				advice = adviceComment.getNlAdvices();
			} else if ("fr".equals(language)) {
				advice = adviceComment.getFrAdvices();
			} else if ("de".equals(language)) {
				advice = adviceComment.getDeAdvices();
			} else if ("it".equals(language)) {
				advice = adviceComment.getItAdvices();
			} else if ("ru".equals(language)) {
				advice = adviceComment.getRuAdvices();
			} else if ("es".equals(language)) {
				advice = adviceComment.getEsAdvices();
			} else if ("ja".equals(language)) {
				advice = adviceComment.getJaAdvices();
			} else if ("cs".equals(language)) {
				advice = adviceComment.getCsAdvices();
			} else {
				advice = adviceComment.getEnAdvices();
			}
			if (advice != null) {
				// 睡眠规律性
				if (gotosleep_max - gotosleep_min > 3 * 3600
						|| getup_max - getup_min > 3 * 3600
						|| sleeptime_max - sleeptime_min > 60 * 3) {
					// Irregular when bedtimes spread over more than three hours, get-up times over
					// more than three hours, or durations over more than 180 minutes. Because
					// times are wrapped to one day, bedtimes at 84600 and 1800 seconds give a
					// spread of 82800, which counts as irregular.
					report_advice.addSleepAdviceVo(advice
							.get(WeekSleepIrregularity));
				}

				// The average score is an integer mean, so scores of 88 and 93 give 90.
				scale_avg = scale_avg / analysis_this.size();
				Map<String, SleepCommentVo> comments = null;
				if ("zh-cn".equals(language)) {
					comments = adviceComment.getZhComments();
				} else if ("zh-tw".equals(language)) {
					comments = adviceComment.getZh_twComments();
				} else if ("nl".equals(language)) {
					comments = adviceComment.getNlComments();
				} else if ("fr".equals(language)) {
					comments = adviceComment.getFrComments();
				} else if ("de".equals(language)) {
					comments = adviceComment.getDeComments();
				} else if ("it".equals(language)) {
					comments = adviceComment.getItComments();
				} else if ("ru".equals(language)) {
					comments = adviceComment.getRuComments();
				} else if ("es".equals(language)) {
					comments = adviceComment.getEsComments();
				} else if ("ja".equals(language)) {
					comments = adviceComment.getJaComments();
				} else if ("cs".equals(language)) {
					comments = adviceComment.getCsComments();
				} else {
					comments = adviceComment.getEnComments();
				}

				// Week tiers use strict bounds and take the first phrase of the tier list. 91 and
				// up is wonderful, 76–90 good, 61–75 normal, and anything else poor, so 90 is good
				// here although the night method rates 90 wonderful.
				if (null!=comments && comments.get("Comment_week") != null) {
					if (scale_avg > 90) {
						report_advice.setComment(comments
							.get("Comment_week").getWonderful().get(0));
					} else if (scale_avg > 75) {
						SleepCommentVo scv = comments.get("Comment_week");
						if (null != scv) {
							report_advice.setComment(scv.getGood().get(0));
						}
							
					} else if (scale_avg > 60) {
						report_advice.setComment(comments
							.get("Comment_week").getNormal().get(0));
					} else {
						report_advice.setComment(comments
							.get("Comment_week").getPoor().get(0));
					}
				}
				
				// 3 days or more without data
				if (nodata_days >= 3) {
					// Fills [[value]] with the missing-night count and stores the filled text back
					// on the same SleepAdviceVo taken from the map.
					SleepAdviceVo noData = advice.get(WeekInsufficientSleepData);
					noData.setFactor(noData.getFactor().replace("[[value]]",
							String.valueOf(nodata_days)));
					report_advice.addSleepAdviceVo(noData);
				}
				// sleep long
				if (sleep_long_days > 0) {
					// Adds the long-sleep advice with [[value]] set to the number of nights over
					// 540 minutes.
					SleepAdviceVo sleepLong = advice.get(WeekSleepingForTooLong);
					sleepLong.setFactor(sleepLong.getFactor().replace(
							"[[value]]", String.valueOf(sleep_long_days)));
					report_advice.addSleepAdviceVo(sleepLong);
				}

				// sleep less
				if (sleep_less_days > 0) {
					LogUtil.e(TAG, "=====睡眠时长太短sleep_less_days===："+sleep_less_days);
					// Adds the short-sleep advice with [[value]] set to the number of nights under
					// 360 minutes.
					SleepAdviceVo sleepLess = advice.get(WeekLackOfSleep);
					String factor = sleepLess.getFactor().replace(
							"[[value]]", String.valueOf(sleep_less_days));
					sleepLess.setFactor(factor);
					report_advice.addSleepAdviceVo(sleepLess);
				}

				// 呼吸暂停和心跳暂停
				if (hxzt_days > 0 || xtzt_days > 0) {
					// One risk entry covers both counts: [[value1]] gets the apnea days and
					// [[value2]] the heartbeat-pause days, such as 2 and 0.
					SleepAdviceVo sleepAD = advice.get(WeekSleepRisks);
					String factor = sleepAD.getFactor().replace("[[value1]]",
							String.valueOf(hxzt_days));
					factor = factor.replace("[[value2]]",
							String.valueOf(xtzt_days));
					sleepAD.setFactor(factor);
					report_advice.addSleepAdviceVo(sleepAD);
				}
				// The comparison with last week runs only when last week has records.
				int last_size = analysis_last == null ? 0 : analysis_last
						.size();
				// 有上周数据时与上周对比
				if (last_size != 0) {
					int lastValidSize = 0 ;
					for (int i = 0; i < last_size; i++) {
						Analysis analy = analysis_last.get(i);
						if (analy.getAvgBreathRate() > 0) {
							last_hxl_avg += analy.getAvgBreathRate();
							last_xl_avg += analy.getAvgHeartRate();
							lastValidSize ++;
						}
						// An out-of-bed count of -1 is counted as 0 for last week, while this
						// week's loop adds counts as they are.
						last_lccs_avg += analy.getOutOfBedCount() == -1? 0 : analy.getOutOfBedCount() ;
					}

					// Same guard as this week: averages are over nights with a positive breath
					// rate, or stay 0 when there are none.
					last_hxl_avg /=lastValidSize==0?1: lastValidSize;
					last_xl_avg /= lastValidSize==0?1 : lastValidSize;
					// The get-up average is over every last-week record, including nights without
					// breath readings.
					last_lccs_avg = last_lccs_avg / analysis_last.size();

					// heart_rate_rise上周的10%
					if (last_xl_avg > 0 && (float) (this_xl_avg - last_xl_avg) / last_xl_avg > 0.1) {
						SleepAdviceVo sleepAD = advice.get(WeekHeartRateRise);
						String factor = sleepAD.getFactor().replace(
								"[[value1]]", String.valueOf(this_xl_avg));
						factor = factor.replace("[[value2]]",
								String.valueOf(last_xl_avg));
						sleepAD.setFactor(factor);
						report_advice.addSleepAdviceVo(sleepAD);
					}

					// 呼吸上周的10%
					if (last_hxl_avg > 0 && (float) (this_hxl_avg - last_hxl_avg) / last_hxl_avg > 0.1) {
						// Same 10% rule for breath rate. For example, 15 to 17 gives 0.133 and
						// adds the advice with [[value1]] 17 and [[value2]] 15.
						SleepAdviceVo sleepAD = advice
								.get(WeekRespiratoryRateRise);
						String factor = sleepAD.getFactor().replace(
								"[[value1]]", String.valueOf(this_hxl_avg));
						factor = factor.replace("[[value2]]",
								String.valueOf(last_hxl_avg));
						sleepAD.setFactor(factor);
						report_advice.addSleepAdviceVo(sleepAD);
					}

					// 离床次数
					if (this_lccs_avg - last_lccs_avg >= 1) {
						// Added when this week's truncated get-up average is at least one higher,
						// such as 2 against 1. Sums of 7 and 4 over four nights each truncate to 1
						// and 1, which does not count.
						SleepAdviceVo sleepAD = advice.get(WeekGettingUpRise);
						String factor = sleepAD.getFactor().replace(
								"[[value1]]", String.valueOf(this_lccs_avg));
						factor = factor.replace("[[value2]]",
								String.valueOf(last_lccs_avg));
						sleepAD.setFactor(factor);
						report_advice.addSleepAdviceVo(sleepAD);
					}
				}
			}
		}else {
			return null;
		}
	

		return report_advice;
	}

	@Override
	public ReportAdvice getMonthComment(List<Analysis> analysis_this,
			List<Analysis> analysis_last, AdviceComment adviceComment) {
		// Returns null for a null or empty list. It applies the weekly spread, short/long night,
		// risk-day and tier rules with the Month keys and the Comment_month phrases. It makes no
		// comparison with a previous period, so analysis_last is not read.
		ReportAdvice report_advice;
		if (analysis_this == null || analysis_this.size() == 0) {
			return null;
		} else {
			int scale_avg = 0;

			int gotosleep_min = Integer.MAX_VALUE;
			int gotosleep_max = 0;
			int getup_min = Integer.MAX_VALUE;
			int getup_max = 0;
			int sleeptime_min = Integer.MAX_VALUE;
			int sleeptime_max = 0;

			int sleep_long_days = 0;
			int sleep_less_days = 0;
			int hxzt_days = 0;
			int xtzt_days = 0;

			int this_hxl_avg = 0;
			int this_xl_avg = 0;
			int this_lccs_avg = 0;
			int year = analysis_this.get(0).getYear();
			// One is subtracted because MonthDisplayHelper takes a zero-based month, as Calendar
			// does. The first record alone decides which month's length is used.
			int month = analysis_this.get(0).getMonth() - 1;
			MonthDisplayHelper md= new MonthDisplayHelper(year, month);
			int numOfdays = md.getNumberOfDaysInMonth();

			// Missing nights are the month's day count minus the records, so 25 records in a
			// 30-day month give 5.
			int nodata_days = numOfdays - analysis_this.size();
			report_advice = new ReportAdvice();
			for (int i = 0; i < analysis_this.size(); i++) {
				Analysis analy = analysis_this.get(i);
				// Duration here is the sum of deep, REM, light and wake minutes rather than
				// getDuration().
				int sleepDuration = analy.getDeepSleepDuration()
						+ analy.getRemSleepDuration()
						+ analy.getLightSleepDuration() + analy.getWake();
				scale_avg += analy.getScale();
				// Unlike the week, every night adds to the breath and heart sums, including nights
				// with zero readings, and each average divides by the full record count.
				this_hxl_avg += analy.getAvgBreathRate();
				this_xl_avg += analy.getAvgHeartRate();
				this_lccs_avg += analy.getOutOfBedCount();

				int goToSleep = analy.getStartTime() % (24 * 3600);
				if (goToSleep < gotosleep_min) {
					gotosleep_min = goToSleep;
				}
				if (goToSleep > gotosleep_max) {
					gotosleep_max = goToSleep;
				}
				int getUpSleep = (goToSleep + (sleepDuration * 60))
						% (24 * 3600);
				if (getup_min > getUpSleep) {
					getup_min = getUpSleep;
				}
				if (getup_max < getUpSleep) {
					getup_max = getUpSleep;
				}
				if (sleepDuration < sleeptime_min) {
					sleeptime_min = sleepDuration;
				}
				if (sleepDuration > sleeptime_max) {
					sleeptime_max = sleepDuration;
				}
				if (sleepDuration > SLEEP_TIME_MAX) {
					sleep_long_days++;
				}
				if (sleepDuration < SLEEP_TIME_MIN) {
					sleep_less_days++;
				}
				if (analy.getApneaCount() > B_STOP_TIMES_MAX) {
					hxzt_days++;
				}
				if (analy.getHeartbeatPauseCount() > H_STOP_TIMES_MAX) {
					xtzt_days++;
				}
			}

			this_hxl_avg /= analysis_this.size();
			this_xl_avg /= analysis_this.size();
			this_lccs_avg /= analysis_this.size();

			String language ="zh-cn";
			Map<String, SleepAdviceVo> advice = null;
			if ("zh-cn".equals(language)) {
				advice = adviceComment.getZhAdvices();
			} else if ("zh-tw".equals(language)) {
				advice = adviceComment.getZh_twAdvices();
			} else if ("nl".equals(language)) {
				advice = adviceComment.getNlAdvices();
			} else if ("fr".equals(language)) {
				advice = adviceComment.getFrAdvices();
			} else if ("de".equals(language)) {
				advice = adviceComment.getDeAdvices();
			} else if ("it".equals(language)) {
				advice = adviceComment.getItAdvices();
			} else if ("ru".equals(language)) {
				advice = adviceComment.getRuAdvices();
			} else if ("es".equals(language)) {
				advice = adviceComment.getEsAdvices();
			} else if ("ja".equals(language)) {
				advice = adviceComment.getJaAdvices();
			} else if ("cs".equals(language)) {
				advice = adviceComment.getCsAdvices();
			} else {
				advice = adviceComment.getEnAdvices();
			}
			if (advice != null) {
				// sleep regular
				if (gotosleep_max - gotosleep_min > 3 * 3600
						|| getup_max - getup_min > 3 * 3600
						|| sleeptime_max - sleeptime_min > 60 * 3) {
					// Same irregularity rule as the week: more than three hours of bedtime or
					// get-up spread, or more than 180 minutes of duration spread.
					report_advice.addSleepAdviceVo(advice
							.get(MonthSleepIrregularity));
				}
				// sleep_comment
				scale_avg = scale_avg / (analysis_this.size());
				// Uses the zh-cn comment map for the fixed language, as the week report does.
				Map<String, SleepCommentVo> comments = null;
				if ("zh-cn".equals(language)) {
					comments = adviceComment.getZhComments();
				} else if ("zh-tw".equals(language)) {
					comments = adviceComment.getZh_twComments();
				} else if ("nl".equals(language)) {
					comments = adviceComment.getNlComments();
				} else if ("fr".equals(language)) {
					comments = adviceComment.getFrComments();
				} else if ("de".equals(language)) {
					comments = adviceComment.getDeComments();
				} else if ("it".equals(language)) {
					comments = adviceComment.getItComments();
				} else if ("ru".equals(language)) {
					comments = adviceComment.getRuComments();
				} else if ("es".equals(language)) {
					comments = adviceComment.getEsComments();
				} else if ("ja".equals(language)) {
					comments = adviceComment.getJaComments();
				} else if ("cs".equals(language)) {
					comments = adviceComment.getCsComments();
				} else {
					comments = adviceComment.getEnComments();
				}
				if (null!=comments) {
				// Same strict tier bounds as the week, reading the Comment_month group and the
				// first phrase of the chosen tier.
				if (scale_avg > 90) {
					report_advice.setComment(comments
							.get("Comment_month").getWonderful().get(0));
				} else if (scale_avg > 75) {
					SleepCommentVo scv = comments.get("Comment_month");
					if (null!=scv) {
						report_advice.setComment(scv.getGood().get(0));
					}
				} else if (scale_avg > 60) {
					report_advice.setComment(comments
							.get("Comment_month").getNormal().get(0));
				} else {
					report_advice.setComment(comments
							.get("Comment_month").getPoor().get(0));
				}
				}
				// 3 days or more without data
				if (nodata_days >= 3) {
					// Each advice keeps its filled-in text on the SleepAdviceVo from the map, with
					// [[value]] replaced by the month's count.
					SleepAdviceVo noData = advice.get(MonthInsufficientSleepData);
					noData.setFactor(noData.getFactor().replace("[[value]]",
							String.valueOf(nodata_days)));
					report_advice.addSleepAdviceVo(noData);
				}

				if (sleep_long_days > 0) {
					SleepAdviceVo sleepLong = advice.get(MonthSleepingForTooLong);
					sleepLong.setFactor(sleepLong.getFactor().replace(
							"[[value]]", String.valueOf(sleep_long_days)));
					report_advice.addSleepAdviceVo(sleepLong);
				}

				// sleepLess
				if (sleep_less_days > 0) {
					SleepAdviceVo sleepLess = advice.get(MonthLackOfSleep);
					String factor = sleepLess.getFactor().replace(
							"[[value]]", String.valueOf(sleep_less_days));
					sleepLess.setFactor(factor);
					report_advice.addSleepAdviceVo(sleepLess);
				}

				// 呼吸暂停和心跳暂停
				if (hxzt_days > 0 || xtzt_days > 0) {
					// As in the week report, [[value1]] receives the apnea days and [[value2]] the
					// heartbeat-pause days.
					SleepAdviceVo sleepAD = advice.get(MonthSleepRisks);
					String factor = sleepAD.getFactor().replace("[[value1]]",
							String.valueOf(hxzt_days));
					factor = factor.replace("[[value2]]",
							String.valueOf(xtzt_days));
					sleepAD.setFactor(factor);
					report_advice.addSleepAdviceVo(sleepAD);
				}
			}
		}
		// When the locale has no advice map, this is a ReportAdvice with nothing added.
		return report_advice;
	}
	
}
