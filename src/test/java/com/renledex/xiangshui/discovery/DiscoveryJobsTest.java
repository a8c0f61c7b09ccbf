/*
 * Exercises the Discovery tab of MainActivity under Robolectric against CloudServer's content:
 * banners, the paged news list, recommended goods and the menu row. Each test signs up a new
 * account, then openDiscovery builds MainActivity, clicks the tab and finds the DiscoveryFragment,
 * and nextStarted checks which screen each tap started. Server replies are awaited by polling
 * through waitFor. Some steps reach private fields by reflection, such as the pull listener or the
 * banner list, or call the fragment's HTTP callback directly with a made-up reply. tearDown
 * releases the central manager that SceneUtils returns.
 */
package com.renledex.xiangshui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renledex.xiangshui.JobTests;
import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.ShareActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.discovery.activitys.RecommendGoodsActivity;
import com.renledex.xiangshui.discovery.bean.ResultBannerAd;
import com.renledex.xiangshui.common.bean.ResultCommonListData;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.scenes.activitys.MusicXiMaLaYaActivity;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.LoginActivity;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The Discovery tab's banners, news and goods against the cloud stand-in's content. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {

    /**
     * Set by openDiscovery; lookups and nextStarted read it, so openDiscovery must run first.
     */
    private MainActivity mMain;
    /**
     * Kept so the menu test can sign in again with the same address.
     */
    private String mAccount;

    @BeforeClass
    public static void startServer() throws Exception {
        CloudServer.start();
    }

    @Before
    public void setUp() throws Exception {
        JobTests.bindDeviceService();
        mAccount = "disc" + System.nanoTime() + "@mail.example";
        // A status of 0 means the sign-up went through; anything else fails setUp.
        assertEquals(0, JobTests.signUp(mAccount).getInt("status"));
    }

    @After
    public void tearDown() {
        SceneUtils.getCenteralManager(RuntimeEnvironment.getApplication(), 100).release();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls through JobTests.waitIdle with a limit of 10000 ms, ten seconds.
        JobTests.waitIdle(condition, 10000);
    }

    /** MainActivity with its third tab chosen, as a tap on it does. */
    private DiscoveryFragment openDiscovery() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) mMain.findViewById(R.id.main_menu_dt_found)).performClick();
        // Runs pending main-looper tasks so the fragment the tab click adds is in place before the
        // search below.
        ShadowLooper.idleMainLooper();
        for (Fragment f : mMain.getFragmentManager().getFragments()) {
            if (f instanceof DiscoveryFragment) {
                return (DiscoveryFragment) f;
            }
        }
        // Reached only when no DiscoveryFragment was added.
        throw new AssertionError("no discovery fragment");
    }

    private Intent nextStarted(Class<?> screen) {
        // Takes the oldest unread start, so calls must come in the same order as the taps.
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static PullToRefreshLayout.OnRefreshListener pullOf(PullToRefreshLayout layout) {
        // Reads the private mListener, the listener the pull layout calls back, so tests trigger
        // load-more and refresh without touch gestures.
        return ReflectionHelpers.getField(layout, "mListener");
    }

    @Test
    public void bannersRotateAndOpenTheirPage() throws Exception {
        DiscoveryFragment fragment = openDiscovery();
        final ViewPager pager = (ViewPager) mMain.findViewById(R.id.discovery_vp_ads);
        // three banners plus the trailing copy of the first
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter().getCount() == 4;
            }
        });
        // One indicator per real banner, three, while the pager holds four pages.
        assertEquals(3, ((LinearLayout) mMain.findViewById(R.id.discovery_ll_ad_indicate)).getChildCount());
        // The fragment's private banner views; index 1 is the second banner, whose page is
        // banner-2.
        List<View> pages = ReflectionHelpers.getField(fragment, "mAdViews");
        pages.get(1).performClick();
        assertTrue(nextStarted(WebViewActivity.class).getStringExtra("extra_url").endsWith("/static/banner-2.html"));

        // a changed list from the server replaces the pages
        final List<ResultBannerAd> two = new ArrayList<ResultBannerAd>(
                (List<ResultBannerAd>) ReflectionHelpers.getField(fragment, "mAds")).subList(0, 2);
        ResultCommonListData<ResultBannerAd> reply = new ResultCommonListData<ResultBannerAd>();
        ReflectionHelpers.setField(reply, "data", two);
        // Fed straight to the fragment's callback with code 1025 and the two-item list, as a
        // server reply would arrive.
        fragment.onHttpCallback(1025, reply);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two banners give three pages: two plus the trailing copy of the first.
                return pager.getAdapter().getCount() == 3;
            }
        });
        assertEquals(2, ((LinearLayout) mMain.findViewById(R.id.discovery_ll_ad_indicate)).getChildCount());
    }

    @Test
    public void newsPagesLoadOpenAndRefreshFromPageOne() throws Exception {
        openDiscovery();
        final ListView news = (ListView) mMain.findViewById(R.id.discovery_lv_news);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first page of news holds 10 items.
                return news.getAdapter() != null && news.getAdapter().getCount() == 10;
            }
        });
        shadowOf(news).performItemClick(0);
        Intent article = nextStarted(WebViewActivity.class);
        assertTrue(article.getStringExtra("extra_url").endsWith("/static/news-1.html"));
        // The article id extra comes from the first item.
        assertEquals("401", article.getStringExtra(ShareActivity.EXTRA_ARTICLE_ID));

        PullToRefreshLayout ptrl = (PullToRefreshLayout) mMain.findViewById(R.id.discovery_ptrl);
        pullOf(ptrl).onLoadMore(ptrl);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Load-more appends page 2, two items, for 12 in all.
                return news.getAdapter().getCount() == 12;
            }
        });
        // the last page is cached; a pull-down starts again from page 1
        assertTrue(SPUtils.getWithUserId("sp_key_local_news", "").contains("\"targetPage\":2"));
        pullOf(ptrl).onRefresh(ptrl);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SPUtils.getWithUserId("sp_key_local_news", "").contains("\"targetPage\":1");
            }
        });
        // After the refresh back to page 1 the list still holds 12.
        assertEquals(12, news.getAdapter().getCount());
    }

    @Test
    public void newsShowAgainWhenARefreshSucceedsAfterAFailedLoad() throws Exception {
        DiscoveryFragment fragment = openDiscovery();
        final ListView news = (ListView) mMain.findViewById(R.id.discovery_lv_news);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return news.getAdapter() != null && news.getAdapter().getCount() == 10;
            }
        });
        // a news request fails with no page cached: the no-network text instead of the list
        SPUtils.saveWithUserId("sp_key_local_news", "");
        // Code 1026 with a null reply; with the cache emptied just above, the fragment has nothing
        // to fall back on.
        fragment.onHttpCallback(1026, null);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.discovery_tv_no_net).getVisibility());
        assertEquals(View.GONE, news.getVisibility());
        // The adapter is emptied as well as hidden.
        assertEquals(0, news.getAdapter().getCount());

        PullToRefreshLayout ptrl = (PullToRefreshLayout) mMain.findViewById(R.id.discovery_ptrl);
        pullOf(ptrl).onRefresh(ptrl);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return news.getAdapter().getCount() == 10;
            }
        });
        // A successful refresh shows the list again and the heading, and hides the no-network
        // text.
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.discovery_tv_hotdoor).getVisibility());
        assertEquals(View.GONE, mMain.findViewById(R.id.discovery_tv_no_net).getVisibility());
    }

    @Test
    public void recommendedGoodsFillTheSlotsAndMoreLoadsPages() throws Exception {
        openDiscovery();
        final TextView first = (TextView) mMain.findViewById(R.id.tv_good_name1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the first slot shows the first product's name.
                return "Placeholder product 1".equals(first.getText().toString());
            }
        });
        assertEquals("Placeholder product 3", ((TextView) mMain.findViewById(R.id.tv_good_name3)).getText().toString());
        // The more link is visible once the goods are loaded.
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.tv_more).getVisibility());
        mMain.findViewById(R.id.im_good_item2).performClick();
        // The second slot opens goods-2.
        assertTrue(nextStarted(WebViewActivity.class).getStringExtra("extra_url").endsWith("/static/goods-2.html"));
        mMain.findViewById(R.id.tv_more).performClick();
        Intent more = nextStarted(RecommendGoodsActivity.class);

        // Built from the started intent so the goods screen gets the same extras.
        RecommendGoodsActivity goods = Robolectric.buildActivity(RecommendGoodsActivity.class, more).setup().get();
        final GridView grid = (GridView) goods.findViewById(R.id.gridview_discovery_good);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The first page fills the grid with 12 items; load-more adds 3 for 15.
                return grid.getAdapter().getCount() == 12;
            }
        });
        PullToRefreshLayout ptrl = (PullToRefreshLayout) goods.findViewById(R.id.pl_discovery_good);
        pullOf(ptrl).onLoadMore(ptrl);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() == 15;
            }
        });
        // Index 14 is the fifteenth item, whose page is goods-15.
        shadowOf(grid).performItemClick(14);
        Intent item = shadowOf(goods).getNextStartedActivity();
        assertTrue(item.getStringExtra("extra_url").endsWith("/static/goods-15.html"));
    }

    @Test
    public void menuRowOffersTheItemsTheSignInSwitchesOn() throws Exception {
        // Saves the three switches the sign-in overwrites; the finally block restores them so
        // other tests see the earlier values.
        String[] before = {GlobalInfo.smplan, GlobalInfo.xmly, GlobalInfo.chunyu};
        try {
            // the cloud's system switches: sleep plan and FM on, doctor off
            LoginActivity.LoginArgs login = new LoginActivity.LoginArgs();
            login.setAccount(mAccount);
            login.setPassword("secret1");
            // Must return true; the sign-in sets the switches that the Discovery tab reads when it
            // opens, so it runs before openDiscovery.
            assertTrue(SleepUtil.CommonLoginMethod(login, -1, RuntimeEnvironment.getApplication(), new ArrayList<User>(), 1, null, 0));
            openDiscovery();
            assertEquals(View.VISIBLE, mMain.findViewById(R.id.discovery_ll_menu).getVisibility());
            assertEquals(View.GONE, mMain.findViewById(R.id.discovery_tv_chunyu_doctor).getVisibility());
            assertEquals(View.VISIBLE, mMain.findViewById(R.id.discovery_tv_sleep_plan).getVisibility());
            assertEquals(View.VISIBLE, mMain.findViewById(R.id.discovery_tv_xmlyfm).getVisibility());

            mMain.findViewById(R.id.discovery_tv_sleep_plan).performClick();
            assertTrue(nextStarted(WebViewActivity.class).getStringExtra("extra_url").endsWith("/static/sleep_system.html"));
            mMain.findViewById(R.id.discovery_tv_xmlyfm).performClick();
            // Only the class of the started screen is checked here.
            nextStarted(MusicXiMaLaYaActivity.class);
        } finally {
            GlobalInfo.smplan = before[0];
            GlobalInfo.xmly = before[1];
            GlobalInfo.chunyu = before[2];
        }
    }
}
