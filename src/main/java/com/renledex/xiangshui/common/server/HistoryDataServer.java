/*
 * Pulls nights of sleep data from the cloud with NetUtils.post. fetch turns each element of the
 * reply into a HistoryData through Gson, and save writes it to the local database. Downloads start
 * one past the value SleepDataRemarkDao.getSleepData returns for the user, so only data newer than
 * what is stored is requested. Progress and failure reach callers as Handler messages sent from
 * whichever thread runs the download. The Async and WithThread variants start a fresh thread on
 * every call and return nothing to the caller.
 */
package com.renledex.xiangshui.common.server;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 云端历史数据：下载到本地数据库、查询条数、演示数据、上传。
 * 每条数据的格式为 {"summary":{..},"detail":{..},"analysis":{..}}，下载接口的data为这样的数组，
 * 条数接口的data为 {"count":n}
 */
public class HistoryDataServer {
	private static final String TAG = HistoryDataServer.class.getSimpleName();
	/** 下载进度/完成：arg1已下载条数，arg2总条数 */
	private static final int MSG_DOWN_PROGRESS = 0;
	/** 下载失败 */
	private static final int MSG_DOWN_ERR = 100;

	/**
	 * One Gson instance both serialises uploads and parses downloads.
	 */
	private Gson gson = new Gson();

	/** 一晚的数据 */
	public static class HistoryData {
		/**
		 * Field names must stay equal to the JSON keys, since Gson maps them by name.
		 */
		public Summary summary;
		public Detail detail;
		public Analysis analysis;
	}

	public void downloadDemoDataAsync(final int userId) {
		new Thread() {
			@Override
			public void run() {
				downloadDemoDataSync(userId);
			}
		}.start();
	}

	/** 下载并保存演示数据 */
	public void downloadDemoDataSync(int userId) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		List<HistoryData> list = fetch(WebUrlConfig.URL_DOWN_DEMO_DATA, args);
		// fetch returns null on failure, and the loop guard turns that into saving nothing.
		for (int i = 0; list != null && i < list.size(); i++) {
			save(list.get(i));
		}
	}

	/** 云端比本地新的数据条数，失败时为-1 */
	public int getHistoryCount(int userId) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		// One past the local value, so the night already stored is not counted again. For example,
		// a stored 1000 asks from 1001.
		args.put("startTime", new SleepDataRemarkDao().getSleepData(userId) + 1);
		String res = NetUtils.post(WebUrlConfig.DOWNLOAD_HISTORYCOUNT, args);
		LogUtil.log(TAG + " getHistoryCount res:" + res);
		try {
			JSONObject json = new JSONObject(res);
			if (json.optInt("status", -1) == 0) {
				// A missing data object makes optJSONObject return null and this call throw. The
				// catch then ends in -1, the same as a non-zero status or an unparsable reply.
				return json.optJSONObject("data").optInt("count");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** 云端比本地新的数据条数，失败时为0 */
	public int getHistorySize(int userId) {
		// Clamping folds failure into 0, so callers cannot tell an error from nothing new.
		return Math.max(getHistoryCount(userId), 0);
	}

	public void downHistoryWithThread(final Handler handler, final int userId) {
		new Thread() {
			@Override
			public void run() {
				// Goes straight to the download without the count check, so an empty result still
				// sends one 0/0 message.
				downHistory(handler, userId);
			}
		}.start();
	}

	/**
	 * 查询当前用户云端的新报告并下载(阻塞)。handler收到what 0(arg1已下载, arg2总数; 无新报告时都为0)或100(失败)
	 */
	public void downHistoryCount(Handler handler) {
		int userId = SleepaceApplication.getInstance().getCurrentUserMemberID();
		int count = getHistoryCount(userId);
		LogUtil.log(TAG + " downHistoryCount count:" + count);
		// The count decides whether the download request is sent at all: -1 reports failure, 0
		// reports done with 0/0, and anything above 0 starts the download.
		if (count < 0) {
			send(handler, MSG_DOWN_ERR, 0, 0);
		} else if (count == 0) {
			send(handler, MSG_DOWN_PROGRESS, 0, 0);
		} else {
			downHistory(handler, userId);
		}
	}

	/**
	 * 下载本地最后一条之后的全部数据并存入数据库，每存一条发一次进度
	 */
	private void downHistory(Handler handler, int userId) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("userId", userId);
		args.put("startTime", new SleepDataRemarkDao().getSleepData(userId) + 1);
		// The window runs up to now and starts the same way as getHistoryCount, so the two agree
		// unless local data changes between the calls.
		args.put("endTime", TimeUtill.getCurrentTimeInt());
		List<HistoryData> list = fetch(WebUrlConfig.URL_DOWN_HISTORY, args);
		if (list == null) {
			send(handler, MSG_DOWN_ERR, 0, 0);
			return;
		}
		int total = list.size();
		if (total == 0) {
			// Without this, an empty result would send no message and the handler would never
			// learn that the download ended.
			send(handler, MSG_DOWN_PROGRESS, 0, 0);
		}
		for (int i = 0; i < total; i++) {
			save(list.get(i));
			// Progress goes out after each save; for 3 records the handler gets 1/3, 2/3, 3/3, so
			// arg1 == arg2 marks completion. A record whose save fails still advances the count,
			// since save swallows its errors.
			send(handler, MSG_DOWN_PROGRESS, i + 1, total);
		}
	}

	/**
	 * 下载当前用户[from, to]内的数据(分页)，返回第一条的体征数据(含环境数据)，不存库；没有时为null
	 */
	public Detail downHistoryEnvrionmentData(int from, int to, int pageNum, int pageSize) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("userId", SleepaceApplication.getInstance().getCurrentUserMemberID());
		args.put("startTime", from);
		args.put("endTime", to);
		args.put("pageNum", pageNum);
		args.put("pageSize", pageSize);
		List<HistoryData> list = fetch(WebUrlConfig.URL_DOWN_HISTORY, args);
		// Only the first record's detail is used, so pageNum and pageSize decide which record that
		// is.
		return list == null || list.isEmpty() ? null : list.get(0).detail;
	}

	/**
	 * 上传一晚的数据，成功后存入本地数据库
	 */
	public boolean upload(Summary summary, Detail detail, Analysis analysis) {
		HistoryData data = new HistoryData();
		data.summary = summary;
		data.detail = detail;
		data.analysis = analysis;
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("data", gson.toJson(data));
		String res = NetUtils.post(WebUrlConfig.URL_UPLOAD_HISTORY, args);
		try {
			// The local save runs only after status 0, so a failed upload leaves the database
			// unchanged.
			if (!TextUtils.isEmpty(res) && new JSONObject(res).optInt("status", -1) == 0) {
				save(data);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** 请求数据列表，失败时为null */
	private List<HistoryData> fetch(String url, HashMap<String, Object> args) {
		String res = NetUtils.post(url, args);
		// Logs the reply's length rather than its body, with -1 for a null reply.
		LogUtil.log(TAG + " fetch url:" + url + ",args:" + args + ",res length:" + (res == null ? -1 : res.length()));
		try {
			// A null or malformed reply throws here, and the catch returns null.
			JSONObject json = new JSONObject(res);
			if (json.optInt("status", -1) != 0) {
				return null;
			}
			List<HistoryData> list = new ArrayList<HistoryData>();
			// A missing data array yields an empty list, not null, which callers read as no new
			// records.
			JSONArray arr = json.optJSONArray("data");
			for (int i = 0; arr != null && i < arr.length(); i++) {
				// One element that does not parse throws and discards the whole list.
				list.add(gson.fromJson(arr.getJSONObject(i).toString(), HistoryData.class));
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void save(HistoryData data) {
		Summary summ = data.summary;
		if (summ == null) {
			return;
		}
		// If a detail or analysis insert throws, the summary is never created, so the next
		// download window still includes this night.
		try {
			if (data.detail != null) {
				// Detail and analysis take the member id and start time from the summary so the
				// three rows line up, and each DAO gets the summary's timezone.
				data.detail.setMemberId(summ.getMemberId());
				data.detail.setStartTime(summ.getStartTime());
				new DetailDao().create(data.detail, summ.getTimezone());
			}
			if (data.analysis != null) {
				data.analysis.setMemberId(summ.getMemberId());
				data.analysis.setStartTime(summ.getStartTime());
				new AnalysisDao().create(data.analysis, summ.getTimezone());
			}
			// 综合报告最后存，getSleepData以它为准
			new SummaryDao().create(summ);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void send(Handler handler, int what, int arg1, int arg2) {
		if (handler != null) {
			// A null handler is allowed and simply drops the message; otherwise the message is
			// handled on the handler's own thread.
			handler.obtainMessage(what, arg1, arg2).sendToTarget();
		}
	}
}
