/*
 * Shows the aroma products for the device passed in the launch intent as a grid of picture tiles;
 * a tile with a content URL opens it in a web view when tapped. On resume it binds a
 * device-manager callback. If the network is up and nothing has loaded yet, it starts
 * getMoreAromaTask, which posts the device type to the server in the background and parses the
 * JSON reply with Gson. The parsed bean goes to AromaAdapter.insertData, which keeps a growing
 * prefix of the list through getPageCount, 20 entries per page, tracked by mPage and
 * mCurrentCount. A no-network panel swaps places with the grid on resume, on the retry button and
 * on NETWORKCONNECTED broadcasts; a connected broadcast also triggers a reload.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.RoundAngleImageView;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devices.bean.AromaCommodityBean;
import com.renledex.xiangshui.devices.views.HeaderFooterGridView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AromaManagerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	@InjectView(R.id.aroma_tv_title_tips)
	TextView mAromaTvTitleTips;

	@InjectView(R.id.aroma_tv_title)
	TextView mAromaTvTitle;

	@InjectView(R.id.aroma_tv_tips)
	TextView mAromaTvTips;

	@InjectView(R.id.ptrL_container)
	PullToRefreshLayout mPtrl;

	@InjectView(R.id.aroma_ptrlv_more)
	HeaderFooterGridView mAromaList;

	@InjectView(R.id.aroma_iv_pic)
	ImageView mIvPic;

	@InjectView(R.id.no_net_ui)
	RelativeLayout mNoNetUI;

	@InjectView(R.id.syn_data_bt_retry)
	Button mBtRetry;

	@InjectView(R.id.divide_container)
	LinearLayout mDivideContainer;

	/**
	 * Replaced on every onResume and unregistered in onDestroy.
	 */
	private NetConnectReceiver netConnectReceiver;
	private AromaAdapter mAdapter;
	private Handler handler = new Handler();
	/**
	 * Set once notifyRun has fired, and nothing in this class clears it. From then on, finished
	 * image loads no longer cancel a pending redraw.
	 */
	private boolean isRunning = false;
	/**
	 * Each tile's onPrepareLoad posts this to redraw the grid after MSG_DELAY_TIME, in case its
	 * image is slow. onBitmapLoaded removes every pending post of it while isRunning is false.
	 */
	private Runnable notifyRun = new Runnable() {
		@Override
		public void run() {
			if (mAdapter != null) {
				isRunning = true;
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Milliseconds, so the redraw comes 8 seconds after a load starts.
	 */
	private final int MSG_DELAY_TIME = 8000;
	/**
	 * Number of pages already handed to the adapter; getPageCount turns it into an end index.
	 */
	private int mPage = 0;
	private final int COUNT = 20;
	/**
	 * End index of the last prefix built by getPageCount; it is compared with the full list size
	 * to tell when there is nothing more to load.
	 */
	private int mCurrentCount = 0;
	/**
	 * Last parsed server reply. It is null until the first non-empty reply, which is what onResume
	 * checks before fetching.
	 */
	private AromaCommodityBean aromaCommodityBean;

	private Device mDevice;
	private INoxManager noxManager;
	/**
	 * Raw reply of the latest background request, written on the worker thread.
	 */
	private String result;
	private BaseCallback callBack = new BaseCallback() {
		@Override
		public void onStateChange(IDeviceManager manager, String addr, CONNECTION_STATE state) {
		}

		@Override
		public void onDataCallback(CallbackData cd) {
			// Callbacks whose sender is not TAG, the key passed to registCallBack, stop here.
			if (!cd.getSender().equals(TAG)) {
				return;
			}
		}
	};

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_aroma_mamager);
		ButterKnife.inject(this);
		// initData must run so mDevice is set before onResume hands it to the device manager, and
		// injection must come before initUI touches the views.
		initData();
		initUI();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager is fetched again on each resume, and onPause removes the callback registered
		// here.
		noxManager = (INoxManager) DeviceManager.getManager(this, mDevice);
		noxManager.registCallBack(callBack, TAG);
		// Offline: pulling is disabled, and the no-network panel replaces the grid.
		if (!NetUtils.isNetWork(this)) {
			mPtrl.setNoTouchEvent(true);
			mPtrl.setRefreshStatus(false);
			mPtrl.setRefreshUpStatus(false);
			mNoNetUI.setVisibility(View.VISIBLE);
			mAromaList.setVisibility(View.GONE);
		}else {
			mPtrl.setRefreshUpStatus(true);
			// Fetches only when nothing has loaded yet, so coming back to the screen keeps the
			// list already shown.
			if (aromaCommodityBean == null) {
				getNewsFromServer();
			}
		}
		
		//先注销上次onResume注册的监听，避免重复注册
		if (netConnectReceiver != null) {
			unregisterReceiver(netConnectReceiver);
		}
		IntentFilter filter = new IntentFilter();
		// A custom action, not a system one; the receiver reads a connectedInfos flag from it.
		filter.addAction("NETWORKCONNECTED");
		netConnectReceiver = new AromaManagerActivity.NetConnectReceiver();
		registerReceiver(netConnectReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (noxManager != null) {
			noxManager.unRegistCallBack(callBack);
		}
	}

	private void initListener() {
		mAromaList.setOnItemClickListener(this);
		// The retry button is handled by onClick below.
		mBtRetry.setOnClickListener(this);
	}

	private void initUI() {
		//设置标题
		mHeaderView.setTitle(R.string.sa_work_time);
		mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
			@Override
			public void onLeftClick(View v) {
				finish();
			}
		});

		//设置各种提示语
		mAromaTvTitleTips.setText(R.string.sa_work_time_detail1);
		mAromaTvTitle.setText(R.string.sa_work_time_detail2);
		mAromaTvTips.setText(R.string.sa_work_time_detail3);

		mPtrl.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				LogUtil.logE(TAG + "刷新");
				// Pulling down does not reload; it only ends the refresh animation.
				mPtrl.refreshFinish(0);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				LogUtil.logE(TAG + "加载更多");
				// The request runs asynchronously, and loadmoreFinish is called at once without
				// waiting for the reply.
				getNewsFromServer();
				mPtrl.loadmoreFinish(0);
			}
		});
		mPtrl.setNoTouchEvent(false);//设置页面初次启动时为非上拉加载状态
		mPtrl.setRefreshStatus(false);//设置页面初次启动时为下拉加载状态

		mAdapter = new AromaAdapter(this);
		mAromaList.setAdapter(mAdapter);

		//设置图片
		mIvPic.setImageResource(R.drawable.device_pic_aroma_box);
	}

	private void initData() {
		mDevice = (Device) getIntent().getSerializableExtra("extra_device");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	private void getNewsFromServer() {
		// Example: after two pages of a 35-item list, mCurrentCount is 35, so 35 <= 35 shows the
		// no-more message. A request is still started in every case.
		if (aromaCommodityBean != null) {
			List<AromaCommodityBean.DataBean> data = aromaCommodityBean.getData();
			if (data != null) {
				int size = data.size();
				if (size <= mCurrentCount) {
					mPtrl.setNomoreMessage();
				}
			}
		}
		new getMoreAromaTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.syn_data_bt_retry:
				// Connectivity is checked again at tap time, so the panel stays up while the
				// network is still down.
				if (NetUtils.NetWorkConnect(this)) {
					mNoNetUI.setVisibility(View.GONE);
					mAromaList.setVisibility(View.VISIBLE);
					mPtrl.setRefreshUpStatus(true);
					getNewsFromServer();
				}else {
					mNoNetUI.setVisibility(View.VISIBLE);
					mAromaList.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}

	}

	private class getMoreAromaTask extends AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			// 调用网络方法取得香氛资料
			HashMap<String, Object> args = new HashMap<>();
			// mDevice comes from the launch intent and must be non-null here.
			args.put("deviceType", mDevice.deviceType);
			args.put("type", 1);
			result = NetUtils.post(WebUrlConfig.URL_AROMA_SUPPLIER_H5, args);
			// 将serverJson赋值给result
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// 如果Activity被销毁掉
			if (!ActivityUtil.isActivityAlive(AromaManagerActivity.this)) {
				return;
			}
			// A null or empty reply leaves the grid and the previous bean untouched.
			if (!TextUtils.isEmpty(result)) {
				Gson gson = new Gson();
				// The bean is overwritten on each reply, so later size checks in getNewsFromServer
				// use the newest one.
				aromaCommodityBean = gson.fromJson(result, AromaCommodityBean.class);
				mAdapter.insertData(aromaCommodityBean);
				List<AromaCommodityBean.DataBean> data = aromaCommodityBean.getData();
				if (data != null) {
					// The divider shows only when there is at least one item.
					mDivideContainer.setVisibility(data.size() == 0 ? View.GONE : View.VISIBLE);
					//第一次返回数据为空时，需要保持上拉加载的默认状态；当第一次返回数据不为空时，第二次刷新时应该取消允许上拉加载
					if (data.size() > 0) {
						mPtrl.setNoTouchEvent(true);
					}
				}else {
					mDivideContainer.setVisibility(View.GONE);
					mPtrl.setNoTouchEvent(false);
				}

				mAdapter.notifyDataSetChanged();
			}
		}

	}

	private class AromaAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private List<AromaCommodityBean.DataBean> data;

		public AromaAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Zero until insertData has received a non-empty list.
			return data != null && data.size() > 0 ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			//只有标记为ViewHolder的convertView才复用
			if (convertView == null || convertView.getTag() == null ||
					!(convertView.getTag() instanceof ViewHolder)) {
				convertView = mInflater.inflate(R.layout.item_aroma_manager_gridview, null);
				holder = new ViewHolder();
				holder.mPic = (RoundAngleImageView) convertView.findViewById(R.id.music_category_item_im_icon);
				holder.mName = (TextView) convertView.findViewById(R.id.music_category_item_tv_name);
				holder.mSelector = (RelativeLayout) convertView.findViewById(R.id.rl_selector);
				convertView.setTag(holder);
			}else {
				//通过已经保存的Holder找到控件的绑定
				holder = (ViewHolder) convertView.getTag();
			}

			if (data.size() > position) {
				final AromaCommodityBean.DataBean dataBean = data.get(position);

				//计算item图片的宽高
				int[] windowsWandH = SleepaceApplication.getInstance().getWindowsWandH(mContext);
				// Two columns with three 15dp gaps, one at each edge and one between. Example: a
				// 1080px window where dp2px(15) returns 45 gives (1080 - 135) / 2 = 472px square
				// tiles.
				final int width = (windowsWandH[0] - DensityUtil.dp2px(15) * 3) / 2;
				ViewGroup.LayoutParams layoutParams = holder.mPic.getLayoutParams();
				layoutParams.height = width;
				layoutParams.width = width;
				holder.mPic.setLayoutParams(layoutParams);

				final ViewHolder boundHolder = holder;
				// A recycled holder may still have a load in flight for an earlier position.
				// Cancelling it keeps that bitmap from landing on this tile.
				if (boundHolder.mTarget != null) {
					Picasso.with(mContext).cancelRequest(boundHolder.mTarget);
				}
				// Kept on the holder because Picasso holds a Target only weakly; without this
				// strong reference the callback could be collected before the image arrives.
				boundHolder.mTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						boundHolder.mPic.setImageBitmap(bitmap);
						boundHolder.mName.setText(dataBean.getName());
						LogUtil.e(TAG, "加载完成···onBitmapLoaded");
						if (!isRunning) {
							handler.removeCallbacks(notifyRun);
						}
					}
					@Override
					public void onBitmapFailed(Drawable errorDrawable) {
						LogUtil.e(TAG, "加载失败···onBitmapFailed");
					}
					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
						// The placeholder colour and the name show at once, and the delayed
						// notifyRun redraws the grid if the bitmap is slow.
						boundHolder.mPic.setImageResource(R.color.COLOR_X);
						boundHolder.mName.setText(dataBean.getName());
						LogUtil.e(TAG, "正在加载···onPrepareLoad");
						handler.postDelayed(notifyRun, MSG_DELAY_TIME);
					}
				};
				Picasso.with(mContext).load(dataBean.getImageUrl())
						.resize(width, width).into(boundHolder.mTarget);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//跳转内嵌H5页面
						String url = dataBean.getContent();
						if (!TextUtils.isEmpty(url)) {
							Intent intent = new Intent(AromaManagerActivity.this, WebViewActivity.class);
							intent.putExtra("extra_url", url);
							intent.putExtra("extra_show", true);
							intent.putExtra("extra_need_host", false);
							intent.putExtra("extra_describe_url", true);
							intent.putExtra("extra_contentStatus", 4);
							startActivity(intent);
						}
					}
				});
			}else {//超出数据范围的item设为不可见
				// Needs a non-empty list, since the tile is filled from the first item before
				// being hidden and given the COLOR_8 background.
				AromaCommodityBean.DataBean dataBean = data.get(0);
				holder.mName.setText(dataBean.getName());
				Picasso.with(mContext).load(dataBean.getImageUrl()).into(holder.mPic);
				holder.mName.setVisibility(View.INVISIBLE);
				holder.mPic.setVisibility(View.INVISIBLE);
				holder.mSelector.setBackgroundColor(getResources().getColor(R.color.COLOR_8));
			}

			return convertView;
		}

		public void insertData(AromaCommodityBean aromaCommodityBean) {
			// A null bean, or a null or empty list, leaves the current data and mPage unchanged.
			if (aromaCommodityBean != null) {
				List<AromaCommodityBean.DataBean> data = aromaCommodityBean.getData();
				if (data != null && data.size() > 0) {
					List<AromaCommodityBean.DataBean> dataBeen = getPageCount(data, mPage);
					mPage++;//每加载完成20个，页数+1
					// The list is replaced, not appended, because getPageCount already returns
					// every item from index 0 up to the new page end.
					this.data = dataBeen;
				}
			}
		}

		private class ViewHolder {
			RoundAngleImageView mPic;
			TextView mName;
			RelativeLayout mSelector;
			Target mTarget;
		}
	}

	/**
	 * Returns items from index 0 to (count + 1) * COUNT, capped at the list size, and records that
	 * end in mCurrentCount. Example with 35 items: count 0 gives 20 items, and count 1 gives 40,
	 * capped to 35.
	 */
	private List<AromaCommodityBean.DataBean> getPageCount(List<AromaCommodityBean.DataBean> data, int count) {
		List<AromaCommodityBean.DataBean> tempList = new ArrayList<>();
		int startPosition = 0;
		int endPostion = (count + 1) * COUNT;
		if (endPostion > startPosition) {
			if (endPostion > data.size()) {
				endPostion = data.size();
			}
			for (int i = 0; i < endPostion; i++)
				tempList.add(data.get(i));
		}
		mCurrentCount = endPostion;
		return tempList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the injected view fields through the generated injector's reset.
		ButterKnife.reset(this);
		// Pairs with the registration made in the latest onResume.
		if (netConnectReceiver != null) {
			unregisterReceiver(netConnectReceiver);
		}
	}

	//网络连接状态监听
	public class NetConnectReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as disconnected.
			boolean connectedInfos = intent.getBooleanExtra("connectedInfos", false);
			if (connectedInfos) {
				mNoNetUI.setVisibility(View.GONE);
				mAromaList.setVisibility(View.VISIBLE);
				// Reloads each time connectivity returns, even when data is already shown.
				new getMoreAromaTask().execute();
			}else {
				mNoNetUI.setVisibility(View.VISIBLE);
				mAromaList.setVisibility(View.GONE);
			}
		}

	}
}
