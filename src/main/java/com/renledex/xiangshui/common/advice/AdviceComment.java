/*
 * Turns a JSON response of sleep comments and advice texts into per-language maps held on one
 * AdviceComment instance. parseJson is the entry point: it reads data.version, fills one language
 * block and then the English block, and hands each block to parseComment1 for the four period
 * comments and to parseAdvice for the advice entries. Both helpers use jsonArray2List for string
 * arrays. Parse errors are logged or printed and then swallowed, so callers always get an object
 * back. Any map that no block or setter filled stays null.
 */
package com.renledex.xiangshui.common.advice;

import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.advice.bean.SleepCommentVo;
import com.renledex.xiangshui.utils.LanguageUtil;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceComment {
	/**
	 * Prefix for the LogUtil messages that parseJson writes.
	 */
	static String TAG = AdviceComment.class.getSimpleName();
	/**
	 * Holds data.version as read by optInt. It stays 0 when the key is missing, when the input is
	 * empty, or when parsing fails before the version is read.
	 */
	private int Verson;
	/**
	 * Filled from the en_usAdvices block after the language branch, so it can be set alongside
	 * whichever language map was built.
	 */
	private  Map<String,SleepCommentVo> enComments;
	/**
	 * Keyed by Comment_day, Comment_night, Comment_month and Comment_week. Each value comes from
	 * parseComment1, which gives an object with no setter called when that sub-object is absent.
	 */
	private  Map<String,SleepCommentVo> zhComments;
	private  Map<String,SleepAdviceVo> enAdvices;
	private  Map<String,SleepAdviceVo> zhAdvices;

	/**
	 * Each remaining Advices/Comments pair is written only by its own branch in parseJson or by
	 * its setter. Otherwise it stays null.
	 */
	private  Map<String,SleepAdviceVo> zh_twAdvices;
	private  Map<String,SleepCommentVo> zh_twComments;
	private  Map<String,SleepAdviceVo> nlAdvices;
	private  Map<String,SleepAdviceVo> frAdvices;
	private  Map<String,SleepCommentVo> nlComments;
	private  Map<String,SleepCommentVo> frComments;
	private  Map<String,SleepAdviceVo> deAdvices;
	private  Map<String,SleepAdviceVo> itAdvices;
	private  Map<String,SleepCommentVo> deComments;
	private  Map<String,SleepCommentVo> itComments;
	private  Map<String,SleepAdviceVo> ruAdvices;
	private  Map<String,SleepAdviceVo> esAdvices;
	private  Map<String,SleepCommentVo> ruComments;
	private  Map<String,SleepCommentVo> esComments;
	private  Map<String,SleepAdviceVo> jaAdvices;
	private  Map<String,SleepCommentVo> jaComments;
	private  Map<String,SleepCommentVo> csComments;
	private  Map<String,SleepAdviceVo> csAdvices;

	/**
	 * The getters hand back the stored map reference itself, so changes a caller makes to it are
	 * seen through later getter calls.
	 */
	public Map<String, SleepAdviceVo> getZhAdvices() {
		return zhAdvices;
	}
	public void setZhAdvices(Map<String, SleepAdviceVo> zhAdvices) {
		this.zhAdvices = zhAdvices;
	}
	public Map<String, SleepAdviceVo> getEnAdvices() {
		return enAdvices;
	}
	public void setEnAdvices(Map<String, SleepAdviceVo> enAdvices) {
		this.enAdvices = enAdvices;
	}
	public Map<String, SleepAdviceVo> getZh_twAdvices() {
		return zh_twAdvices;
	}
	public void setZh_twAdvices(Map<String, SleepAdviceVo> zh_twAdvices) {
		this.zh_twAdvices = zh_twAdvices;
	}
	public Map<String, SleepCommentVo> getZh_twComments() {
		return zh_twComments;
	}
	public void setZh_twComments(Map<String, SleepCommentVo> zh_twComments) {
		this.zh_twComments = zh_twComments;
	}
	public Map<String, SleepAdviceVo> getNlAdvices() {
		return nlAdvices;
	}
	public Map<String, SleepAdviceVo> getFrAdvices() {
		return frAdvices;
	}
	public Map<String, SleepCommentVo> getNlComments() {
		return nlComments;
	}
	public Map<String, SleepCommentVo> getFrComments() {
		return frComments;
	}
	public Map<String, SleepAdviceVo> getDeAdvices() {
		return deAdvices;
	}
	public Map<String, SleepAdviceVo> getItAdvices() {
		return itAdvices;
	}
	public Map<String, SleepCommentVo> getDeComments() {
		return deComments;
	}
	public Map<String, SleepCommentVo> getItComments() {
		return itComments;
	}
	public Map<String, SleepAdviceVo> getRuAdvices() {
		return ruAdvices;
	}
	public Map<String, SleepAdviceVo> getEsAdvices() {
		return esAdvices;
	}
	public Map<String, SleepCommentVo> getRuComments() {
		return ruComments;
	}
	public Map<String, SleepCommentVo> getEsComments() {
		return esComments;
	}
	public Map<String, SleepCommentVo> getZhComments() {
		return zhComments;
	}
	public void setZhComments(Map<String, SleepCommentVo> zhComments) {
		this.zhComments = zhComments;
	}
	public Map<String, SleepCommentVo> getEnComments() {
		return enComments;
	}
	public void setEnComments(Map<String, SleepCommentVo> enComments) {
		this.enComments = enComments;
	}
	/**
	 * Returns 0 unless parseJson read a version or setVerson was called.
	 */
	public int getVerson() {
		return Verson;
	}

	public void setVerson(int verson) {
		Verson = verson;
	}

	/**
	 * Builds one SleepCommentVo per key of the given object and keeps the JSON key as the map key.
	 * Entries that fail to parse are dropped, and the rest are still returned. This method reads
	 * no instance state.
	 */
	public Map<String,SleepCommentVo> parseComment(JSONObject json){
			Map<String,SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
			Iterator<String> it = json.keys();
			while(it.hasNext()){
				String key = it.next();
				try {
					// getJSONObject throws when the value is not an object, so such a key is
					// skipped through the catch below.
					JSONObject advicJson = json.getJSONObject(key);
					SleepCommentVo comm = new SleepCommentVo();
					// name is required here. If it is missing, the exception drops this key even
					// though comm was already created.
					comm.setName(advicJson.getString("name"));

					// An absent or non-array field gives null from optJSONArray, which
					// jsonArray2List turns into an empty list rather than null.
					comm.setGood(jsonArray2List(advicJson.optJSONArray("good")));
					comm.setNormal(jsonArray2List(advicJson.optJSONArray("normal")));
					comm.setPoor(jsonArray2List(advicJson.optJSONArray("poor")));
					comm.setWonderful(jsonArray2List(advicJson.optJSONArray("wonderful")));
					comm.setRisks(jsonArray2List(advicJson.optJSONArray("risks")));
					// Reached only when name was read, so every stored comment has a name.
					maps.put(key, comm);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return maps;
	}

	/**
	 * Parses a single comment object without a required field, unlike parseComment. A null
	 * argument throws on the first call, and the catch returns the fresh object with no setter
	 * called. That is why parseJson can pass optJSONObject results that may be null.
	 */
	public static SleepCommentVo parseComment1(JSONObject advicJson){
		SleepCommentVo comm = new SleepCommentVo();
		try {
			// optString yields an empty string when name is missing, so a comment with no name is
			// still kept.
			comm.setName(advicJson.optString("name"));
			comm.setGood(jsonArray2List(advicJson.optJSONArray("good")));
			comm.setNormal(jsonArray2List(advicJson.optJSONArray("normal")));
			comm.setPoor(jsonArray2List(advicJson.optJSONArray("poor")));
			comm.setWonderful(jsonArray2List(advicJson.optJSONArray("wonderful")));
			comm.setRisks(jsonArray2List(advicJson.optJSONArray("risks")));
		}catch (Exception e){
			// Catches every Exception, including NullPointerException, so this method never
			// throws. Setters that ran before a failure keep their values.
			e.printStackTrace();
		}
		return comm;
	}

	/**
	 * Builds the advice map from a language block that also holds the Comment_* objects. Only
	 * values that are objects with an advices key are treated as advice entries, and each is
	 * stored under its JSON key.
	 */
	public static Map<String,SleepAdviceVo> parseAdvice(JSONObject json){
		Map<String,SleepAdviceVo> maps = new HashMap<>();
		Iterator<String> it = json.keys();
		while(it.hasNext()){
			String key = it.next();
			try {
				// A key whose value is not an object yields null here and is skipped below.
				JSONObject jsonObj = json.optJSONObject(key);
				if (jsonObj == null || !jsonObj.has("advices")) {
					//key为Comment_day,Comment_night,Comment_week,Comment_month、Comment的这几个的处理
					continue;
				}
				SleepAdviceVo sleepAdvice = new SleepAdviceVo();
				// name, advicesTitle, factor, factorTitle, risksTitle, title, what, whatTitle and
				// iconUrl are all read with getString. A missing one throws and drops the whole
				// entry, since put is skipped.
				String name = jsonObj.getString("name");
				sleepAdvice.setName(name);
				// has() makes sure the key exists, but a value that is not an array still gives
				// null here and so an empty list.
				sleepAdvice.setAdvices(jsonArray2List(jsonObj.optJSONArray("advices")));
				sleepAdvice.setAdvicesTitle(jsonObj.getString("advicesTitle"));
				sleepAdvice.setFactor(jsonObj.getString("factor"));

				sleepAdvice.setFactorTitle(jsonObj.getString("factorTitle"));
				// risks is optional; when it is absent the entry gets an empty list.
				sleepAdvice.setRisks(jsonArray2List(jsonObj.optJSONArray("risks")));
				sleepAdvice.setRisksTitle(jsonObj.getString("risksTitle"));
				sleepAdvice.setTitle(jsonObj.getString("title"));
				sleepAdvice.setWhat(jsonObj.getString("what"));

				sleepAdvice.setWhatTitle(jsonObj.getString("whatTitle"));
				sleepAdvice.setIconUrl(jsonObj.getString("iconUrl"));
				// Entries reach the map only after every required string was read, so no
				// half-filled SleepAdviceVo is stored.
				maps.put(key, sleepAdvice);

			} catch (JSONException e) {
				// A failure affects only this key; the loop goes on with the next one.
				e.printStackTrace();
			}
		}
		return maps;
	}

	/**
	 * Copies a JSON array into a new list in index order. A null array gives an empty list, never
	 * null.
	 */
	public static  List<String> jsonArray2List(JSONArray json){
		List<String> list = new ArrayList<String>();
		if(json != null){
			for(int i=0;i<json.length();i++){
				try {
					// An element that getString cannot read is skipped and the loop goes on, so
					// the list can be shorter than the array. For example, a four-element array
					// with one unreadable element gives three strings.
					list.add(json.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}


	/**
	 * Never returns null. On empty input it returns an object with version 0 and every map null.
	 */
	public static AdviceComment parseJson(String result){
		AdviceComment comm = new AdviceComment();
        // Covers both null and the empty string, which are only logged, with no exception.
        if (TextUtils.isEmpty(result)){
            LogUtil.logTemp(TAG+"   parseJson   传入字符串为空");
        }else {
            try {
                // Both this constructor and getJSONObject("data") throw JSONException on a
                // malformed string or a missing or non-object data field. The catch below handles
                // these.
                JSONObject obj = new JSONObject(result);
                JSONObject data = obj.getJSONObject("data");
                // optInt gives 0 when version is missing or not numeric.
                comm.setVerson(data.optInt("version"));
                // The return value is not used; the language comes from the constant below.
                LanguageUtil.getLanguageFromAssign(SleepaceApplication.getInstance());
                // 语言固定为简体中文
                String language = "zh-cn";
                // Logs the language value that picks the branch below.
                LogUtil.logTemp(TAG + "   当前语言："  + language);
                if ("zh-cn".equals(language)) {                              //简体中文
                    // If this block is absent, its maps stay null, as callers check.
                    JSONObject zhAdvice = data.optJSONObject("zh_cnAdvices");
                    if (zhAdvice != null) {
                        // The map always gets all four keys, even when a sub-object is missing,
                        // because parseComment1 turns a null argument into an empty
                        // SleepCommentVo.
                        Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                        maps.put("Comment_day", parseComment1(zhAdvice.optJSONObject("Comment_day")));
                        maps.put("Comment_night", parseComment1(zhAdvice.optJSONObject("Comment_night")));
                        maps.put("Comment_month", parseComment1(zhAdvice.optJSONObject("Comment_month")));
                        maps.put("Comment_week", parseComment1(zhAdvice.optJSONObject("Comment_week")));
                        comm.setZhComments(maps);
                        // The same block goes to parseAdvice. Its Comment_* objects carry no
                        // advices key, so they do not show up in the advice map.
                        comm.setZhAdvices(parseAdvice(zhAdvice));
                    }
                } else if ("zh-tw".equals(language)) {                       //繁体中文
                    JSONObject zhAdvice = data.optJSONObject("zh_twAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(zhAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(zhAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(zhAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(zhAdvice.optJSONObject("Comment_week")));
                    comm.setZh_twComments(maps);
                    comm.setZh_twAdvices(parseAdvice(zhAdvice));
                } else if ("nl".equals(language)) {                       //荷
                    JSONObject nlAdvice = data.optJSONObject("nlAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(nlAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(nlAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(nlAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(nlAdvice.optJSONObject("Comment_week")));
                    comm.setNlComments(maps);
                    comm.setNlAdvices(parseAdvice(nlAdvice));
                } else if ("fr".equals(language)) {                       //法
                    JSONObject frAdvice = data.optJSONObject("frAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(frAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(frAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(frAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(frAdvice.optJSONObject("Comment_week")));
                    comm.setFrComments(maps);
                    comm.setFrAdvices(parseAdvice(frAdvice));
                } else if ("de".equals(language)) {                       //德语
                    JSONObject deAdvice = data.optJSONObject("deAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(deAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(deAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(deAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(deAdvice.optJSONObject("Comment_week")));
                    comm.setDeComments(maps);
                    comm.setDeAdvices(parseAdvice(deAdvice));
                } else if ("it".equals(language)) {                    //意大利语
                    JSONObject itAdvice = data.optJSONObject("itAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(itAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(itAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(itAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(itAdvice.optJSONObject("Comment_week")));
                    comm.setItComments(maps);
                    comm.setItAdvices(parseAdvice(itAdvice));
                } else if ("ru".equals(language)) {                    //俄语
                    JSONObject ruAdvice = data.optJSONObject("ruAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(ruAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(ruAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(ruAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(ruAdvice.optJSONObject("Comment_week")));
                    comm.setRuComments(maps);
                    comm.setRuAdvices(parseAdvice(ruAdvice));
                } else if ("es".equals(language)) {                    //西班牙
                    JSONObject esAdvice = data.optJSONObject("esAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(esAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(esAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(esAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(esAdvice.optJSONObject("Comment_week")));
                    comm.setEsComments(maps);
                    comm.setEsAdvices(parseAdvice(esAdvice));
                } else if ("ja".equals(language)) {                    //日本
                    JSONObject jaAdvice = data.optJSONObject("jaAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(jaAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(jaAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(jaAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(jaAdvice.optJSONObject("Comment_week")));
                    comm.setJaComments(maps);
                    comm.setJaAdvices(parseAdvice(jaAdvice));
                } else if ("cs".equals(language)) {                    //捷克
                    JSONObject csAdvice = data.optJSONObject("csAdvices");
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(csAdvice.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(csAdvice.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(csAdvice.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(csAdvice.optJSONObject("Comment_week")));
                    comm.setCsComments(maps);
                    comm.setCsAdvices(parseAdvice(csAdvice));
                }
                //英语总是解析
                JSONObject enAdvices = data.optJSONObject("en_usAdvices");
                // With no English block, enComments and enAdvices stay null.
                if (enAdvices != null) {
                    Map<String, SleepCommentVo> maps = new HashMap<String, SleepCommentVo>();
                    maps.put("Comment_day", parseComment1(enAdvices.optJSONObject("Comment_day")));
                    maps.put("Comment_night", parseComment1(enAdvices.optJSONObject("Comment_night")));
                    maps.put("Comment_month", parseComment1(enAdvices.optJSONObject("Comment_month")));
                    maps.put("Comment_week", parseComment1(enAdvices.optJSONObject("Comment_week")));
                    comm.setEnComments(maps);
                    comm.setEnAdvices(parseAdvice(enAdvices));
                }
            } catch (JSONException e) {
                // Logs the exception text under TAG before printing the stack trace.
                LogUtil.logTemp(TAG + "  解析出错：" + e.toString());
                e.printStackTrace();
            }
        }
		// The object is returned in every case, with whatever the steps above managed to set.
		return comm;
	}

    /**
     * Plain setters. Each stores the given map reference as is and does no copying or null check.
     */
    public  void setNlAdvices(Map<String, SleepAdviceVo> nlAdvices) {
        this.nlAdvices = nlAdvices;
    }

    public  void setFrAdvices(Map<String, SleepAdviceVo> frAdvices) {
        this.frAdvices = frAdvices;
    }

    public  void setNlComments(Map<String, SleepCommentVo> nlComments) {
        this.nlComments = nlComments;
    }

    public  void setFrComments(Map<String, SleepCommentVo> frComments) {
        this.frComments = frComments;
    }

    public  void setDeAdvices(Map<String, SleepAdviceVo> deAdvices) {
        this.deAdvices = deAdvices;
    }

    public  void setItAdvices(Map<String, SleepAdviceVo> itAdvices) {
        this.itAdvices = itAdvices;
    }

    public  void setDeComments(Map<String, SleepCommentVo> deComments) {
        this.deComments = deComments;
    }

    public  void setItComments(Map<String, SleepCommentVo> itComments) {
        this.itComments = itComments;
    }

    public  void setRuAdvices(Map<String, SleepAdviceVo> ruAdvices) {
        this.ruAdvices = ruAdvices;
    }

    public  void setEsAdvices(Map<String, SleepAdviceVo> esAdvices) {
        this.esAdvices = esAdvices;
    }

    public  void setRuComments(Map<String, SleepCommentVo> ruComments) {
        this.ruComments = ruComments;
    }

    public  void setEsComments(Map<String, SleepCommentVo> esComments) {
        this.esComments = esComments;
    }

    /**
     * Set only by the ja branch of parseJson or by setJaAdvices; otherwise null.
     */
    public Map<String, SleepAdviceVo> getJaAdvices() {
        return jaAdvices;
    }

    public void setJaAdvices(Map<String, SleepAdviceVo> jaAdvices) {
        this.jaAdvices = jaAdvices;
    }

    /**
     * Holds the four period comments when the ja branch ran; otherwise null.
     */
    public Map<String, SleepCommentVo> getJaComments() {
        return jaComments;
    }

    public void setJaComments(Map<String, SleepCommentVo> jaComments) {
        this.jaComments = jaComments;
    }

    /**
     * Set only by the cs branch of parseJson or by setCsComments; otherwise null.
     */
    public  Map<String, SleepCommentVo> getCsComments() {
        return csComments;
    }

    public  void setCsComments(Map<String, SleepCommentVo> csComments) {
        this.csComments = csComments;
    }

    /**
     * Maps each advice key to its SleepAdviceVo when the cs branch ran; otherwise null.
     */
    public Map<String, SleepAdviceVo> getCsAdvices() {
        return csAdvices;
    }

    /**
     * Replaces the stored reference; passing null clears it.
     */
    public void setCsAdvices(Map<String, SleepAdviceVo> csAdvices) {
        this.csAdvices = csAdvices;
    }
}
