/*
 * Runs the discovery screen: an auto-advancing banner carousel, a paged news list and a three-slot
 * recommended goods block, all inside a pull-to-refresh scroll view. onCreateView binds the views
 * and starts the three loads. Banner and news requests answer through onHttpCallback, keyed by
 * request code, while goods are fetched on a plain thread and delivered to mHandler. Banners read
 * a copy saved from an earlier reply when the device is offline, and news and goods do the same
 * when their reply is null. LoadImagesTask decodes banner images and rebuilds mAdViews, the list
 * the pager adapter reads. Delayed WHAT_RUN_AD messages, tied to the pager's callbacks, drive the
 * carousel.
 */
package com.renledex.xiangshui.discovery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommonListData;
import com.renledex.xiangshui.common.fragment.BaseNetFragment;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.common.views.pullRefresh.PullableScrollView;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.discovery.activitys.RecommendGoodsActivity;
import com.renledex.xiangshui.discovery.bean.RecommendGoods;
import com.renledex.xiangshui.discovery.bean.ResultBannerAd;
import com.renledex.xiangshui.discovery.bean.ResultNewPage;
import com.renledex.xiangshui.discovery.bean.ResultNews;
import com.renledex.xiangshui.scenes.activitys.MusicXiMaLaYaActivity;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 发现
 */
public class DiscoveryFragment extends BaseNetFragment implements ViewPager.OnPageChangeListener
        , AdapterView.OnItemClickListener {

    /**
     * Message kinds for mHandler: WHAT_RUN_AD advances the banner one page, and
     * MSG_RECOMMEND_GOODS carries a goods list from the worker thread. RUN_AD_DURATION is the 3000
     * ms delay between advances.
     */
    private static final int WHAT_RUN_AD = 1000;
    private static final int MSG_RECOMMEND_GOODS = 0;
    private static final int RUN_AD_DURATION = 3 * 1000;
    /**
     * Last page reported by onPageSelected. onPageScrollStateChanged compares it with the current
     * item to tell whether an idle state follows a page change.
     */
    private int mCurAdPostion;
    private AdAdpater mAdAdapter;
    private NewsAdapter mNewsAdapter;

    @InjectView(R.id.discovery_vp_ads)
    ViewPager mVpAds;
    @InjectView(R.id.discovery_ll_ad_indicate)
    LinearLayout mLlAdIndicate;
    @InjectView(R.id.discovery_lv_news)
    ListViewInScrollview mLvNews;
    @InjectView(R.id.discovery_tv_no_net)
    TextView mTvNoNet;
    @InjectView(R.id.discovery_ptrl)
    PullToRefreshLayout mPtrl;
    @InjectView(R.id.discovery_tv_sleep_plan)
    TextView mTvSleepPlan;
    @InjectView(R.id.discovery_tv_xmlyfm)
    TextView mTvXmly;
    @InjectView(R.id.discovery_tv_chunyu_doctor)
    TextView mTvChunyu;
    @InjectView(R.id.discovery_ll_menu)
    LinearLayout mLlMenus;
    @InjectView(R.id.discovery_tv_hotdoor)
    TextView mTvHotdoor;
    @InjectView(R.id.tv_more)
    TextView mTvMoreGoods;
    @InjectView(R.id.im_good_item1)
    ImageView mIvGoodItem1;
    @InjectView(R.id.im_good_item2)
    ImageView mIvGoodItem2;
    @InjectView(R.id.im_good_item3)
    ImageView mIvGoodItem3;
    @InjectView(R.id.tv_good_name1)
    TextView mTvGoodName1;
    @InjectView(R.id.tv_good_name2)
    TextView mTvGoodName2;
    @InjectView(R.id.tv_good_name3)
    TextView mTvGoodName3;
    @InjectView(R.id.scollview)
    PullableScrollView mScollview;
    @InjectView(R.id.rl_recommend)
    RelativeLayout mRelayoutRecommend;
    @InjectView(R.id.recommend_01)
    LinearLayout mLinearLayoutRecommend_01;
    @InjectView(R.id.recommend_02)
    LinearLayout mLinearLayoutRecommend_02;
    @InjectView(R.id.recommend_03)
    LinearLayout mLinearLayoutRecommend_03;

    /**
     * Pager pages, in order. With two or more ads the list ends with an extra copy of the first
     * image so the carousel can wrap. With three ads it holds four views at indexes 0 to 3, while
     * mAdAdIndicateViews holds three dots.
     */
    private List<ImageView> mAdViews = new ArrayList<>();
    private List<ImageView> mAdAdIndicateViews = new ArrayList<>();

    /**
     * mAds is replaced rather than changed in place when a new banner list arrives, so
     * LoadImagesTask reads whatever list is current when it runs. mNews only grows by appending
     * pages, except after an empty or failed load, when it is replaced by an empty list. mNewPage
     * is the last news page received and drives paging; null means the next request is for page 1.
     */
    private List<ResultBannerAd> mAds = new ArrayList<>();
    private List<ResultNews> mNews = new ArrayList<>();
    private List<RecommendGoods.DataBean.RecordListBean> mRecommendGoodsList = new ArrayList<>();
    private ResultNewPage mNewPage;

    private DisplayImageOptions options;

    /**
     * Created on the main thread, so both message kinds run there and may touch views. A goods
     * message is applied to the views only while the activity is alive, but the list is stored
     * either way so the goods clicks can use it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == WHAT_RUN_AD) {
                // Several paths queue WHAT_RUN_AD: page selection, the idle state and an image
                // reload. Once one fires, the rest are dropped so the pager advances a single
                // page, and the next page selection queues the following step.
                if (hasMessages(WHAT_RUN_AD)) {
                    removeMessages(WHAT_RUN_AD);
                }
                // Advancing past the last real ad lands on the copy of the first; the idle handler
                // then jumps back to index 0 without animation.
                mVpAds.setCurrentItem(mVpAds.getCurrentItem() + 1);
            } else if (msg.what == MSG_RECOMMEND_GOODS) {
                if (msg.obj != null) {
                    mRecommendGoodsList = (List<RecommendGoods.DataBean.RecordListBean>) msg.obj;
                    LogUtil.e(TAG, "====设置商品条目====");
                    if (ActivityUtil.isActivityAlive(mActivity)) {
                        setRecommendGoodsData(mRecommendGoodsList);
                    }

                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery, null);
        // Must come before the init calls, which all read bound views.
        ButterKnife.inject(this, view);
        initAd();
        initNews();
        initRecommendGoods();
        LogUtil.e(TAG, "------onCreateView-------GlobalInfo.chunyu:  " + GlobalInfo.chunyu);
        LogUtil.e(TAG, "------onCreateView-------GlobalInfo.isXmly():  " + GlobalInfo.isXmly());
        LogUtil.e(TAG, "------onCreateView-------GlobalInfo.smplan:  " + GlobalInfo.smplan);
        mScollview.smoothScrollTo(0, 0);

        mPtrl.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                LogUtil.logE(TAG + "刷新");
                // 刷新: 从第一页重新取资讯
                mNewPage = null;
                initAd();
                initNews();
                initRecommendGoods();
                // Called as soon as the loads are started, not from their replies. News and
                // banners answer later through onHttpCallback and goods through mHandler. Old news
                // is kept: pages are merged by the contains check in onHttpCallback, so loading
                // page 1 again adds no duplicates.
                mPtrl.refreshFinish(0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                LogUtil.logE(TAG + "加载更多");
                if (!NetUtils.isNetworkConnected(mActivity)) {
                    DialogUtil.showTips(mActivity, R.string.net_failed_try_layter);
                    pullToRefreshLayout.loadmoreFinish(0);
                    return;
                } else {
                    // Requests the page after mNewPage, or marks the end without any request if
                    // the last page is already loaded.
                    getNewsFromServer();
                    mPtrl.loadmoreFinish(0);
                }
            }
        });

        // 菜单按登录返回的系统开关显示, 没有可显示的项时整行隐藏
        mTvSleepPlan.setVisibility(GlobalInfo.isOpen(GlobalInfo.smplan) ? View.VISIBLE : View.GONE);
        mTvXmly.setVisibility(GlobalInfo.isXmly() ? View.VISIBLE : View.GONE);
        mTvChunyu.setVisibility(GlobalInfo.isOpen(GlobalInfo.chunyu) ? View.VISIBLE : View.GONE);
        mLlMenus.setVisibility(GlobalInfo.isOpen(GlobalInfo.smplan) || GlobalInfo.isXmly() || GlobalInfo.isOpen(GlobalInfo.chunyu) ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Can be called from the goods worker thread, hence the post to the UI thread. It hides the
     * news, the goods and the news header together, so an empty goods result blanks the whole
     * lower part. The alive check avoids posting to a finished activity.
     */
    private void showEmptyDataView() {
        if (ActivityUtil.isActivityAlive(mActivity)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvNoNet.setVisibility(View.VISIBLE);
                    mLvNews.setVisibility(View.GONE);
                    mRelayoutRecommend.setVisibility(View.GONE);
                    mTvHotdoor.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Creates the adapter once and reuses it across refreshes, while the click listener is simply
     * set again. It then requests the page chosen from mNewPage.
     */
    private void initNews() {
        if (mNewsAdapter == null) {
            mNewsAdapter = new NewsAdapter();
            mLvNews.setAdapter(mNewsAdapter);
        }
        mLvNews.setOnItemClickListener(this);
        getNewsFromServer();
    }

    /**
     * Sizes the three goods slots and their images, then loads the goods list on a new thread.
     * Each slot gets a third of the screen width left after four 15 dp gaps, and its image is made
     * square. For example, on a 1080 px wide screen where dp2px(15) gives 45, the gaps total 180
     * px and each slot is (1080 - 180) / 3 = 300 px wide and 300 px tall; integer division drops
     * any remainder.
     */
    private void initRecommendGoods() {

        int screenWidth = SleepaceApplication.getInstance().getWindowsWandH(mActivity)[0];
        int marginWidth = DensityUtil.dp2px(15) * 4;  //marginWidth +paddingWidth
        int childWidth = (screenWidth - marginWidth) / 3;
        ViewGroup.LayoutParams layoutParams_01 = mLinearLayoutRecommend_01.getLayoutParams();
        ViewGroup.LayoutParams layoutParams_02 = mLinearLayoutRecommend_02.getLayoutParams();
        ViewGroup.LayoutParams layoutParams_03 = mLinearLayoutRecommend_03.getLayoutParams();
        layoutParams_01.width = childWidth;
        layoutParams_02.width = childWidth;
        layoutParams_03.width = childWidth;
        mLinearLayoutRecommend_01.setLayoutParams(layoutParams_01);
        mLinearLayoutRecommend_02.setLayoutParams(layoutParams_02);
        mLinearLayoutRecommend_03.setLayoutParams(layoutParams_03);

        ViewGroup.LayoutParams layoutParams_04 = mIvGoodItem1.getLayoutParams();
        ViewGroup.LayoutParams layoutParams_05 = mIvGoodItem2.getLayoutParams();
        ViewGroup.LayoutParams layoutParams_06 = mIvGoodItem3.getLayoutParams();

        layoutParams_04.width = childWidth;
        layoutParams_04.height = childWidth;
        layoutParams_05.width = childWidth;
        layoutParams_05.height = childWidth;
        layoutParams_06.width = childWidth;
        layoutParams_06.height = childWidth;

        mIvGoodItem1.setLayoutParams(layoutParams_04);
        mIvGoodItem2.setLayoutParams(layoutParams_05);
        mIvGoodItem3.setLayoutParams(layoutParams_06);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("startNum", 0);
                params.put("endNum", 2);

                // post returns the reply text directly, which is why this runs on its own thread.
                // A null result triggers the cache fallback, and any non-empty text, fresh or
                // cached, is saved again and then parsed.
                String result = NetUtils.post(WebUrlConfig.URL_DISCOVERY_RECOMMEND_GOODS, params, true);
                LogUtil.e(TAG, "=====推荐商品result===:" + result);
                try {
                    if (result == null) {
                        //从本地缓存取推荐商品
                        result = SPUtils.getWithUserId("key_recommend_goods", "");
                    }
                    if (!TextUtils.isEmpty(result)) {
                        SPUtils.saveWithUserId("key_recommend_goods", result);
                        RecommendGoods recommendGoodsBean = gson.fromJson(result, RecommendGoods.class);
                        // Only status 0 is used; any other status leaves the goods block as it was
                        // and does not show the empty view.
                        if (recommendGoodsBean != null && recommendGoodsBean.getStatus() == 0) {
                            if (recommendGoodsBean.getData() != null) {
                                List<RecommendGoods.DataBean.RecordListBean> recommendList = recommendGoodsBean.getData().getRecordList();
                                // A new list is built here, on the worker thread, and handed to
                                // the main thread, which stores it.
                                List<RecommendGoods.DataBean.RecordListBean> goodsList = new ArrayList<>(recommendList);
                                LogUtil.e(TAG,"===mRecommendGoodsList==:"+String.valueOf(goodsList));
                                mHandler.obtainMessage(MSG_RECOMMEND_GOODS, goodsList).sendToTarget();

                                // The "more" link appears only when the server counts more than
                                // three records, because only three slots are shown. The null
                                // check covers a view cleared by reset before this runs.
                                if (recommendGoodsBean.getData().getRecordCount() > 3) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mTvMoreGoods != null) {
                                                mTvMoreGoods.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                }
                            }

                        }
                    } else {
                        // Reached when both the request and the cache gave nothing.
                        showEmptyDataView();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG,"catch exception: " + e);
                    // Only the goods block is emptied; news may have loaded fine.
                    mHandler.obtainMessage(MSG_RECOMMEND_GOODS, new ArrayList<RecommendGoods.DataBean.RecordListBean>()).sendToTarget();
                }
            }
        }).start();


    }

    /**
     * Runs on the main thread from mHandler. A null or empty list hides the whole block. Otherwise
     * slot 1 is always filled, and slots 2 and 3 are filled or made INVISIBLE, which keeps their
     * space so slot 1 stays in place. With two goods, slot 3 is invisible and the first two keep
     * their widths. Each view is null-checked because the message can arrive after reset has
     * cleared them.
     */
    private void setRecommendGoodsData(List<RecommendGoods.DataBean.RecordListBean> resultList) {

        if (resultList == null || resultList.size() == 0) {
            if (mRelayoutRecommend != null) {
               mRelayoutRecommend.setVisibility(View.GONE);
            }
            return;
        }

        if (mRelayoutRecommend != null) {
            mRelayoutRecommend.setVisibility(View.VISIBLE);
        }
        // Rebuilt on each call; the same placeholder covers loading, an empty URL and a failed
        // load.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.bg_recommend_detail)
                .showImageForEmptyUri(R.drawable.bg_recommend_detail)
                .showImageOnFail(R.drawable.bg_recommend_detail)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(6, 6))  //图片四个角的弧度
                .build();
        String picUrl_01 = resultList.get(0).getPic();
        String tvName_01 = resultList.get(0).getProductName();
        if (mIvGoodItem1 != null) {
            ImageLoader.getInstance().displayImage(picUrl_01, mIvGoodItem1, options);
        }
        if (mTvGoodName1 != null) {
            mTvGoodName1.setText(tvName_01);
        }
        if (resultList.size() > 1) {
            if (mLinearLayoutRecommend_02 != null) {
                mLinearLayoutRecommend_02.setVisibility(View.VISIBLE);
            }
            String picUrl_02 = resultList.get(1).getPic();
            String tvName_02 = resultList.get(1).getProductName();
            if (mIvGoodItem2 != null) {
                ImageLoader.getInstance().displayImage(picUrl_02, mIvGoodItem2, options);
            }
            if (mTvGoodName2 != null) mTvGoodName2.setText(tvName_02);
        } else {
            if (mLinearLayoutRecommend_02 != null) {
                mLinearLayoutRecommend_02.setVisibility(View.INVISIBLE);
            }

        }
        if (resultList.size() > 2) {
            if (mLinearLayoutRecommend_03 != null) {
                mLinearLayoutRecommend_03.setVisibility(View.VISIBLE);
            }
            String picUrl_03 = resultList.get(2).getPic();
            String tvName_03 = resultList.get(2).getProductName();
            if (mIvGoodItem3 != null) {
                ImageLoader.getInstance().displayImage(picUrl_03, mIvGoodItem3, options);
            }
            if (mTvGoodName3 != null) {
                mTvGoodName3.setText(tvName_03);
            }
        } else {
            if (mLinearLayoutRecommend_03 != null) {
                mLinearLayoutRecommend_03.setVisibility(View.INVISIBLE);
            }

        }


    }

    /**
     * Picks page 1 when mNewPage is null, otherwise the next page the server reported. If the last
     * loaded page was already the final one, it marks the end and sends nothing, so load-more past
     * the end makes no request. The reply arrives in onHttpCallback under request code 1026.
     */
    private void getNewsFromServer() {
        HashMap<String, Object> params = new HashMap<>();
        int page = 1;
        if (mNewPage != null) {
            page = mNewPage.getData().getNextPage();
            if (mNewPage.getData().getTargetPage() == mNewPage.getData().getTotalPages()) {
                setNoMoreNews();
                return;
            }
        }
        // Paired with hideLoading in the 1026 branch of onHttpCallback.
        showLoading();
        params.put("page", page);
        NetUtils.executGet(mActivity, 1026, WebUrlConfig.URL_DISCOVERY_NEWS, params, ResultNewPage.class, true, false);
    }

    private void setNoMoreNews() {
        mPtrl.setNomoreMessage();
    }


    /**
     * Rebinds the adapter and re-registers the page listener; removing the listener first keeps a
     * refresh from adding the fragment twice. Online, it requests the banner list, which answers
     * under 1025. Offline, it reads the JSON saved by the last successful reply and reloads images
     * only if that list differs from mAds.
     */
    private void initAd() {
        if (mAdAdapter == null) {
            mAdAdapter = new AdAdpater();
        }
        mVpAds.setAdapter(mAdAdapter);
        mVpAds.removeOnPageChangeListener(this);
        mVpAds.addOnPageChangeListener(this);
        if (NetUtils.isNetWork(mActivity)) {
            NetUtils.executGet(mActivity, 1025, WebUrlConfig.URL_DISCOVERY_BANNER_AD, null, new TypeToken<ResultCommonListData<ResultBannerAd>>() {
            }.getType(), true);
        } else {
            String adsStr = mSp.getString("sp_key_local_ads", "");
            if (!TextUtils.isEmpty(adsStr)) {
                List<ResultBannerAd> ads = new Gson().fromJson(adsStr, new TypeToken<List<ResultBannerAd>>() {
                }.getType());
                if (!ads.equals(mAds)) {
                    mAds = ads;
                    new LoadImagesTask().execute();
                }
            }
        }
    }

    @Override
    public void onHttpCallback(int what, BaseBean model) {
        if (what == 1025) {
            ResultCommonListData<ResultBannerAd> result = (ResultCommonListData<ResultBannerAd>) model;
            if (result != null && result.getData() != null) {
                List<ResultBannerAd> ads = result.getData();
                // Saved before the comparison so the offline path in initAd always sees the latest
                // server list.
                mSp.edit().putString("sp_key_local_ads", new Gson().toJson(ads)).commit();
                if (!ads.equals(mAds)) {
                    mAds = ads;
                    new LoadImagesTask().execute();
                }
            } else {
                // Only mAds is cleared; the carousel views built earlier stay as they are.
                mAds = new ArrayList<>();
            }
        } else if (what == 1026) {
            hideLoading();
            ResultNewPage result = (ResultNewPage) model;
            // A null reply falls back to the news page cached for this user.
            if (result == null) {
                String strResult = SPUtils.getWithUserId("sp_key_local_news", "");
                if (strResult != null) {
                    result = new Gson().fromJson(strResult, ResultNewPage.class);
                }
            }
            if (result != null && result.getData() != null && result.getData().getRecordList() != null) {
                mNewPage = result;
                mTvNoNet.setVisibility(View.GONE);
                mTvHotdoor.setVisibility(View.VISIBLE);
                mLvNews.setVisibility(View.VISIBLE);
                List<ResultNews> newList = result.getData().getRecordList();
                // Appends only items not already present, judged by ResultNews equality, so
                // reloading page 1 on refresh doesn't duplicate rows.
                for (ResultNews news : newList) {
                    if (!mNews.contains(news)) {
                        mNews.add(news);
                    }
                }
                SPUtils.saveWithUserId("sp_key_local_news", new Gson().toJson(result));
                mNewsAdapter.notifyDataSetChanged();
                // Once the stored page is the final one, the end is marked so load-more stops
                // asking.
                if (mNewPage.getData().getTargetPage() == mNewPage.getData().getTotalPages()) {
                    setNoMoreNews();
                }
            } else {
                showEmptyDataView();
                // Replaces the list with an empty one; showEmptyDataView has already hidden the
                // news list.
                mNews = new ArrayList<>();
            }

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mNews directly, matching the adapter, which reads the same list. Items
        // with content status 1 are not opened.
        ResultNews news = mNews.get(position);
        if (news.getContentStatus() != 1) {
            toWebView(news, news.getContentStatus());
        }
    }

    private ResultNews resultNews;

    @Override
    @OnClick({R.id.discovery_tv_sleep_plan, R.id.discovery_tv_xmlyfm, R.id.discovery_tv_chunyu_doctor,
            R.id.tv_more,R.id.im_good_item2,R.id.im_good_item3,R.id.im_good_item1})
    public void onClick(View v) {

        // Runs only while the fragment is attached, since the branches start activities from it.
        if (isAdded() && mActivity != null) {
            String paramsStr = "";
            paramsStr = "?" + NetUtils.SESSION_ID.split(";")[0] + "&timezone=" + (int) (TimeUtill.getTimeZone() * 60 * 60) + "&userId=" + GlobalInfo.user.getUserId() + "&plat=android&lang=" + SleepUtil.getLanguage() + "&channelId=10000&channelName=sleepace";
            Bundle bundle = null;
            switch (v.getId()) {
                case R.id.discovery_ad_item_view:
                    // The tag is the ad index set in LoadImagesTask. It is used here as an
                    // index into mAds.
                    int position = (int) v.getTag();
                    ResultBannerAd ad = mAds.get(position);
                    LogUtil.logE(TAG + "  点击广告：" + ad);
                    // Status 1 ads do nothing. An ad with empty content opens the news item
                    // sharing its seq, and every matching item if there are several. Otherwise its
                    // content URL opens with the status passed through, plus an extra_show flag
                    // that is true only for status 4.
                    if (ad.getContentStatus() != 1) {
                        if (TextUtils.isEmpty(ad.getContent())) {
                            for (int i = 0; i < mNews.size(); i++) {
                                resultNews = mNews.get(i);
                                if (resultNews.getSeq() == ad.getSeq()) {
                                    toWebView(resultNews, resultNews.getContentStatus());
                                }
                            }
                        } else {
                            bundle = new Bundle();
                            bundle.putSerializable("extra_show", ad.getContentStatus() == 4);
                            bundle.putSerializable("extra_contentStatus", ad.getContentStatus());
                            startWebviewActivity(ad.getContent(), bundle);
                        }

                    }
                    break;
                case R.id.discovery_tv_sleep_plan:
                    // The sleep plan and Chunyu entries both open WebViewActivity on a URL from
                    // SleepUtil.getDescUrl, with extra_show and extra_need_host set to false.
                    String sleepSystemUrl = SleepUtil.getDescUrl("sleep_system");
                    Intent sleepSystemIntent = new Intent(getActivity(), WebViewActivity.class);
                    sleepSystemIntent.putExtra("extra_url", sleepSystemUrl);
                    sleepSystemIntent.putExtra("extra_show", false);
                    sleepSystemIntent.putExtra("extra_need_host",false);
                    startActivity(sleepSystemIntent);
                    break;
                case R.id.discovery_tv_xmlyfm:
                    startActivity(MusicXiMaLaYaActivity.class);
                    break;
                case R.id.discovery_tv_chunyu_doctor:
                    String chunYuUrl = SleepUtil.getDescUrl("chunyu");
                    Intent chunYuUrlIntent = new Intent(getActivity(), WebViewActivity.class);
                    chunYuUrlIntent.putExtra("extra_url", chunYuUrl);
                    chunYuUrlIntent.putExtra("extra_show", false);
                    chunYuUrlIntent.putExtra("extra_need_host",false);
                    startActivity(chunYuUrlIntent);
                    break;
                case R.id.tv_more:
                    //点击更多商品
                     LogUtil.e(TAG,"===点击更多商品===");
                    Intent intent = new Intent(getActivity(), RecommendGoodsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.im_good_item2:
                    //推荐第二个商品
                    if(mRecommendGoodsList!=null&&mRecommendGoodsList.size()>=2) {
                        go2WebViewActivity(1);
                    }
                    break;
                case R.id.im_good_item3:
                    //推荐商品第三个商品
                    if(mRecommendGoodsList!=null&&mRecommendGoodsList.size()>=3) {
                        go2WebViewActivity(2);
                    }
                    break;
                case R.id.im_good_item1:
                    //推荐第一个商品
                    if(mRecommendGoodsList!=null&&mRecommendGoodsList.size()>=1) {
                        go2WebViewActivity(0);
                    }
                    break;
            }
        }
    }


    /**
     * Opens the good at position by handing its content link and status to
     * SleepUtil.checkContentStatus. Callers check that position is in range.
     */
    private void go2WebViewActivity(int position){

        if(mRecommendGoodsList!=null){
            int status = mRecommendGoodsList.get(position).getContentStatus();
            String link = mRecommendGoodsList.get(position).getContent();
            SleepUtil.checkContentStatus(mActivity,link,status,200,null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * content sets extra_show and extra_contentStatus, while extra_title comes from the news
     * item's own status. Both callers pass the item's own status, so the two agree.
     */
    private void toWebView(ResultNews news, int content) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_title", news.getContentStatus() == 4);
        if (content == 4) {
            bundle.putSerializable("extra_show", true);
        }
        bundle.putSerializable("extra_contentStatus", content);
        startWebviewActivity(news.getContent(), bundle, news.getArticleId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        // Removing it stops the handler from reaching the pager after reset
        // nulled it. Both calls run on the main thread, so no message can fire between them.
        mHandler.removeMessages(WHAT_RUN_AD);
        mHandler.removeMessages(RUN_AD_DURATION);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < mAdAdIndicateViews.size(); i++) {
            View view = mAdAdIndicateViews.get(i);
            view.setSelected(i == position || (i == 0 && position == mAdViews.size() - 1));
        }
        mCurAdPostion = position;
        mHandler.sendEmptyMessageDelayed(WHAT_RUN_AD, RUN_AD_DURATION);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (mVpAds.getCurrentItem() == mAdViews.size() - 1) {
                mVpAds.setCurrentItem(0, false);
            }
            if (mVpAds.getCurrentItem() == mCurAdPostion) {
                mHandler.sendEmptyMessageDelayed(WHAT_RUN_AD, RUN_AD_DURATION);
            }
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            mHandler.removeMessages(WHAT_RUN_AD);
        }
    }

    /**
     * Serves mAdViews directly: each page object is the stored ImageView, so isViewFromObject is
     * an identity check and destroyItem just detaches it. The count follows mAdViews, so any
     * change to that list needs notifyDataSetChanged.
     */
    class AdAdpater extends PagerAdapter {

        @Override
        public int getCount() {
            return mAdViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mAdViews.get(position));
            return mAdViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Shows mNews in order and reads the field on each call, so replacing the list in
     * onHttpCallback is seen on the next notify. Item ids are the news seq.
     */
    class NewsAdapter extends BaseAdapter {

        Picasso mPicasso;

        public NewsAdapter() {
            mPicasso = Picasso.with(mActivity);
        }

        @Override
        public int getCount() {
            return mNews.size();
        }

        @Override
        public Object getItem(int position) {
            return mNews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mNews.get(position).getSeq();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Inflates and binds a row only when there is nothing to recycle; a recycled row
            // brings its holder back through its tag.
            if (convertView == null) {
                view = View.inflate(mActivity, R.layout.fragment_discovery_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            ResultNews news = mNews.get(position);
            // Every field is set on each call, including the read count's visibility, which status
            // 4 hides, so a recycled row never keeps the previous item's values.
            mPicasso.load(news.getPic()).into(holder.mImIcon);
            holder.mTvCommentCount.setText(formatNumber(news.getReviews()));
            holder.mTvLikeCount.setText(formatNumber(news.getLikes()));
            if (news.getContentStatus() == 4) {
                holder.mTvReadCount.setVisibility(View.GONE);
            } else {
                holder.mTvReadCount.setVisibility(View.VISIBLE);
                holder.mTvReadCount.setText(formatNumber(news.getReads()));
            }
            holder.mTvTitle.setText(news.getTitle());
            holder.mTvType.setText(news.getCategory());
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Counts of 100000 or more show a fixed string resource, and smaller counts show the plain
         * number: 99999 shows as 99999, while 100000 shows the resource text.
         */
        String formatNumber(int number) {
            return number >= 100000 ? getString(R.string.ten_wan_plus) : "" + number;
        }

        class ViewHolder {
            @InjectView(R.id.discovery_item_im_icon)
            SelectableRoundedImageView mImIcon;
            @InjectView(R.id.discovery_item_tv_title)
            TextView mTvTitle;
            @InjectView(R.id.discovery_item_tv_type)
            TextView mTvType;
            @InjectView(R.id.discovery_item_tv_read_count)
            TextView mTvReadCount;
            @InjectView(R.id.discovery_item_tv_comment_count)
            TextView mTvCommentCount;
            @InjectView(R.id.discovery_item_tv_like_count)
            TextView mTvLikeCount;

            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }

    /**
     * Decodes banner bitmaps off the main thread and rebuilds the carousel on it. mAdIndexes runs
     * parallel to the returned bitmaps and holds, for each bitmap, the index of its ad, because
     * ads whose image fails are skipped.
     */
    class LoadImagesTask extends AsyncTask<Void, Void, List<Bitmap>> {

        private List<Integer> mAdIndexes = new ArrayList<>();

        @Override
        protected List<Bitmap> doInBackground(Void... params) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            // With a null mAds it falls back to every .jpg or .png in the cache directory, in list
            // order, and the indexes are simply bitmap positions.
            if (mAds == null) {
                //从本地缓存目录读取广告图片
                File file = new File(Constants.AD_CACHE_DIR);
                if (file.isDirectory()) {
                    String[] list = file.list();
                    for (int i = 0; i < list.length; i++) {
                        String filePath = list[i];
                        if (filePath.toLowerCase().endsWith(".jpg") || filePath.toLowerCase().endsWith(".png")) {
                            Bitmap bitmap = BitmapFactory.decodeFile(Constants.AD_CACHE_DIR + filePath);
                            if (bitmap != null) {
                                mAdIndexes.add(bitmaps.size());
                                bitmaps.add(bitmap);
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < mAds.size(); i++) {
                    ResultBannerAd ad = mAds.get(i);
                    String url = ad.getAndroidPic();
                    // The file name is everything from the last slash of the URL, so an image
                    // already in the cache directory is reused rather than downloaded.
                    String fileName = url.substring(url.lastIndexOf("/"));
                    File file = new File(Constants.AD_CACHE_DIR, fileName);
                    Bitmap bitmap;
                    if (!file.exists()) {
                        bitmap = downloadBitmap(url, fileName, file);
                    } else {
                        // A cached file that fails to decode is deleted and downloaded again.
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                        if (bitmap == null) {
                            file.delete();
                            bitmap = downloadBitmap(url, fileName, file);
                        }
                    }
                    // Indexes stay tied to mAds: if the second of three images fails, bitmaps
                    // holds two and mAdIndexes is [0, 2], so the second view opens mAds.get(2).
                    if (bitmap != null) {
                        mAdIndexes.add(i);
                        bitmaps.add(bitmap);
                    }
                }
            }
            return bitmaps;
        }

        /**
         * Downloads into the cache directory, waits 200 ms, then decodes the file. Any exception
         * or an unreadable file yields null, which the caller skips.
         */
        private Bitmap downloadBitmap(String url, String fileName, File file) {
            Bitmap bitmap = null;
            try {
                NetUtils.downloadFile(url, fileName, Constants.AD_CACHE_DIR, null);
                SystemClock.sleep(200);
                bitmap = BitmapFactory.decodeFile(file.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(List<Bitmap> result) {
            // Skips the rebuild if the fragment was detached while decoding, since the bound views
            // may be gone.
            if (DiscoveryFragment.this.isAdded()) {
                mLlAdIndicate.removeAllViews();
                mAdViews.clear();
                mAdAdIndicateViews.clear();
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        ImageView view = new ImageView(DiscoveryFragment.this.mActivity);
                        view.setImageBitmap(result.get(i));
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        view.setId(R.id.discovery_ad_item_view);
                        // The tag is the index of the image's ad, which onClick reads
                        // back.
                        view.setTag(mAdIndexes.get(i));
                        view.setOnClickListener(DiscoveryFragment.this);
                        mAdViews.add(view);
                        ImageView indicateView = new ImageView(mActivity);
                        indicateView.setImageResource(R.drawable.black_dot_selector);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                        params.setMargins(5, 0, 5, 0);
                        indicateView.setLayoutParams(params);
                        indicateView.setSelected(i == 0);
                        mAdAdIndicateViews.add(indicateView);
                        mLlAdIndicate.addView(indicateView);
                    }
                    // With two or more images the copy of the first is appended, which makes the
                    // wrap-around possible, and the advance timer is restarted.
                    if (mAdViews.size() > 1) {//当只有一张图片的时候，不需要轮播
                        ImageView view = new ImageView(mActivity);
                        view.setImageBitmap(result.get(0));
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        mAdViews.add(view);
                        mHandler.removeMessages(WHAT_RUN_AD);
                        mHandler.sendEmptyMessageDelayed(WHAT_RUN_AD, RUN_AD_DURATION);
                    }
                    if (result.size() == 1) {
                        mLlAdIndicate.setVisibility(View.GONE);
                    } else {
                        mLlAdIndicate.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No usable images: a single default banner is shown with no id or listener,
                    // and the dots are already cleared.
                    ImageView defaultAdView = new ImageView(DiscoveryFragment.this.mActivity);
                    defaultAdView.setScaleType(ImageView.ScaleType.FIT_XY);
                    defaultAdView.setImageResource(R.drawable.discovery_pic_home_banner);
                    mAdViews.add(defaultAdView);
                }
                // Must follow every change to mAdViews, because the adapter's count reads that
                // list directly.
                mAdAdapter.notifyDataSetChanged();
            }
        }
    }

}
