/*
 * Shows a grid of recommended goods fetched from a server, with pull-to-refresh, load-more and a
 * retry button for when there is no network. Every fetch goes through getDataFromServer, which
 * either shows the no-network layout or starts LoadGoodsTask. The task posts a record range built
 * from pagerNumber, parses the JSON with Gson and, on the UI thread, replaces mRecommendGoodsList
 * and tells RecommendGoodsAdapter to redraw. The list is shared by the task, the adapter and the
 * item click listener, and totalCount from the last good response decides whether load-more may
 * ask for another page.
 */
package com.renledex.xiangshui.discovery.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.discovery.bean.RecommendGoods;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendGoodsActivity extends BaseActivity{

    private HeaderView mHeadView;
    private PullToRefreshLayout pullToRefreshLayout;
    private  GridView mGridView;
    /**
     * Holds the items behind the grid; it is changed only in onPostExecute, which runs on the UI
     * thread, and is replaced as a whole rather than appended to.
     */
    private ArrayList<RecommendGoods.DataBean.RecordListBean> mRecommendGoodsList=new ArrayList<>();
    /**
     * Number of 12-item pages wanted, starting at 1; each request covers every page up to this
     * one, so page 2 asks for records 0 through 23.
     */
    private int pagerNumber=1;
    private LinearLayout noNetLayout;
    private Button mBtnRefresh;
    private RecommendGoodsAdapter recommendGoodsAdapter;
    /**
     * Image display settings, built in the adapter's constructor and read by its getView.
     */
    private DisplayImageOptions options;
    /**
     * Total record count from the last successful response; it stays 0 until one arrives, so with
     * the network up, load-more shows the no-more message before any data has come.
     */
    private int totalCount;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_discovery_goods);
        // Order matters: views must be found before initData sets the adapter on mGridView and
        // before initEvent attaches listeners to them.
        initView();
        initData();
        initEvent();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        pullToRefreshLayout= (PullToRefreshLayout)findViewById(R.id.pl_discovery_good);
        pullToRefreshLayout.setRefreshStatus(false);
        mGridView=(GridView)findViewById(R.id.gridview_discovery_good);
        noNetLayout= (LinearLayout) findViewById(R.id.layout_no_network);
        mHeadView=(HeaderView)findViewById(R.id.head_view);
        mBtnRefresh = (Button)findViewById(R.id.album_detail_bt_retry);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The adapter is created before the first fetch so that onPostExecute finds it non-null
        // and can notify it.
        recommendGoodsAdapter=new RecommendGoodsAdapter();
        mGridView.setAdapter(recommendGoodsAdapter);
        getDataFromServer();
    }
    /**
     * 初始化事件
     */
    private void initEvent() {

        mHeadView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View v) {
                finish();
            }
        });

        pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Refresh goes back to the first page, and the fetched list then replaces whatever
                // was loaded.
                pagerNumber=1;
                getDataFromServer();
                // The pull indicator is closed at once while the task is still running; progress
                // is shown instead by the loading dialog from onPreExecute.
                pullToRefreshLayout.refreshFinish(0);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if (!NetUtils.isNetworkConnected(mContext)) {
                    DialogUtil.showTips(mContext, R.string.net_failed_try_layter);
                    pullToRefreshLayout.loadmoreFinish(0);
                }
                else if(totalCount>(pagerNumber*12-1)){
                    pagerNumber++;
                    getDataFromServer();
                    pullToRefreshLayout.loadmoreFinish(0);
                }else {
                    pullToRefreshLayout.setNomoreMessage();
                }

            }
        });

        mBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current pagerNumber, so the same range is asked for again.
                getDataFromServer();
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes straight into the shared list, which also supplies the
                // adapter's count.
                RecommendGoods.DataBean.RecordListBean recordListBean=mRecommendGoodsList.get(position);
                if(recordListBean!=null){
                    int status=recordListBean.getContentStatus();
                    String link=recordListBean.getContent();
                    SleepUtil.checkContentStatus(mContext,link,status,200,null);
                }
            }
        });

    }

    /**
     * 从服务器获取数据
     */
    private void getDataFromServer() {
        // Without a connection the grid is hidden and no task starts; the existing list is kept
        // for when the grid is shown again.
        if (!NetUtils.isNetworkConnected(mContext)) {
            mGridView.setVisibility(View.GONE);
            noNetLayout.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.VISIBLE);
            noNetLayout.setVisibility(View.GONE);
            // A new task is made for every fetch, since an AsyncTask instance can be executed only
            // once.
            new LoadGoodsTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }


    /**
     *
     * 功能：异步任务
     *
     */
    class LoadGoodsTask extends AsyncTask<Void, Void, RecommendGoods> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Paired with hideLoading in onPostExecute, which runs on every outcome.
            showLoading(R.string.waiting);
        }

        @Override
        protected RecommendGoods doInBackground(Void... params) {
            try {
                Gson gson = new Gson();
                HashMap<String, Object> agrs= new HashMap<>();
                agrs.put("startNum", 0);
                // startNum is always 0, so each request fetches again from the first record up to
                // the end of page pagerNumber; pagerNumber is read here on the worker thread.
                agrs.put("endNum", pagerNumber*12-1);
                String result= NetUtils.post(WebUrlConfig.URL_DISCOVERY_RECOMMEND_GOODS, agrs,true);
                if (result != null) {
                    return gson.fromJson(result, RecommendGoods.class);
                }
            } catch (Exception e) {
                // Any failure in the request or the parsing is logged and ends in null, the same
                // as a null response.
                LogUtil.e(TAG, "Exception:" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(RecommendGoods recommendGoodsBean) {
            super.onPostExecute(recommendGoodsBean);
            // Only a non-null response with status 0 and data updates totalCount; otherwise the
            // list and the count stay as they were.
            if (recommendGoodsBean != null && recommendGoodsBean.getStatus() == 0 && recommendGoodsBean.getData() != null) {
                totalCount=recommendGoodsBean.getData().getRecordCount();
                List<RecommendGoods.DataBean.RecordListBean> recommendList = recommendGoodsBean.getData().getRecordList();
                // An empty or missing record list leaves the shown items in place instead of
                // clearing the grid.
                if (recommendList != null && recommendList.size() > 0) {
                    LogUtil.e(TAG, "====recommendList==："+recommendList.size());
                    mRecommendGoodsList.clear();
                    mRecommendGoodsList.addAll(recommendList);
                }
            }
            hideLoading();
            // Notified on every outcome, including failure, so the grid redraws from whatever the
            // list now holds.
            if (recommendGoodsAdapter != null) {
                recommendGoodsAdapter.notifyDataSetChanged();
            }
        }
    }


    class RecommendGoodsAdapter extends BaseAdapter{

        /**
         * Sets the activity's options field: one drawable stands in while loading, for an empty
         * URL and on failure. Images are cached in memory and on disk and drawn with rounded
         * corners of radius 10.
         */
        public RecommendGoodsAdapter() {
            // 显示图片的配置
            options = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.bg_recommend_detail)
                    .showImageForEmptyUri(R.drawable.bg_recommend_detail)
                    .showImageOnFail(R.drawable.bg_recommend_detail)
                    .cacheInMemory(true).cacheOnDisc(true)
                    .displayer(new RoundedBitmapDisplayer(10, 10))
                    .build();

        }

        @Override
        public int getCount() {
            return mRecommendGoodsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecommendGoodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // Cells are inflated only when no recycled view is passed in; the ViewHolder stored as
            // the view's tag avoids repeating the findViewById lookups on reuse.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_discovery_good_item, null);
                vh.mIvIcon = (ImageView) convertView.findViewById(R.id.im_good_item);
                vh.mTvName = (TextView) convertView.findViewById(R.id.tv_good_name);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Each image is made square: half of the screen width less twice dp2px(18). On a
            // 1080-pixel-wide screen where dp2px(18) is 54, that is (1080 − 108) / 2 = 486 pixels.
            // The size is computed on every call, for recycled views too.
            int width= (SleepaceApplication.getInstance().getWindowsWandH(mContext)[0]- DensityUtil.dp2px(18)*2)/2;
            ViewGroup.LayoutParams lp=vh.mIvIcon.getLayoutParams();
            lp.height=width;
            lp.width=width;
            vh.mIvIcon.setLayoutParams(lp);
            RecommendGoods.DataBean.RecordListBean recordListBean=mRecommendGoodsList.get(position);
            // The name and picture are set for every item; an empty picture URL shows the
            // placeholder image.
            if(recordListBean!=null){
                ImageLoader.getInstance().displayImage(recordListBean.getPic(),vh.mIvIcon,options);
                vh.mTvName.setText(recordListBean.getProductName());
            }
            return convertView;
        }

        /**
         * Caches one cell's image and name views so recycled cells can be refilled directly.
         */
        class ViewHolder{
            private ImageView mIvIcon;
            private TextView mTvName;
        }

    }



}
