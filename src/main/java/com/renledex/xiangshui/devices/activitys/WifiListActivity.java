/*
 * Shows Wi-Fi scan results for the user to pick one, then returns its SSID and a 0/1 security
 * index as the activity result. The list is filled first from cached scan results, then refreshed
 * by a broadcast receiver after a new scan is started. removeHideWiFiAndSort keeps only results
 * whose SSID contains a fixed text and orders them by signal strength. The adapter adds one
 * trailing row that opens AddNetworkActivity, whose OK result is passed straight back to this
 * screen's caller.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiListActivity extends BaseActivity {

    private WiFiAdapter wifiAdapter;
    private ListView listView;
    /**
     * Request code linking the trailing-row launch to onActivityResult.
     */
    private final static int REQCODE_ADD_WIFI = 100;
    private WifiManager wifiManager;
    private LayoutInflater inflater;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
        unregisterReceiver(wifiReceiver);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wifilist);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        listView = (ListView) findViewById(R.id.list);
    }

    public void initListener() {
        listView.setOnItemClickListener(itemClickListener);
    }


    public void initUI() {
        mHeaderView.setTitle(R.string.title_select_wifi);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        inflater = getLayoutInflater();
        // Wi-Fi must be on for scanning, so it is switched on if it is off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        // Cached results give an immediate list before the new scan finishes.
        List<ScanResult> list = removeHideWiFiAndSort(wifiManager.getScanResults());
        wifiAdapter = new WiFiAdapter(list);
        listView.setAdapter(wifiAdapter);
        // The receiver is registered before startScan so the results broadcast is not missed; it
        // is unregistered in onDestroy.
        registerReceiver(wifiReceiver, new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }


    @Override
    public void onClick(View v) {
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The last position is always the trailing row, so the view type decides between
            // returning a network and opening the add-network screen.
            int viewType = wifiAdapter.getItemViewType(i);
            if (viewType == WiFiAdapter.ITEM_TYPE_SR) {
                ScanResult sr = wifiAdapter.getItem(i);
                Intent data = new Intent();
                data.putExtra("ssid", sr.SSID);
                // 1 when the network uses WPA or WEP, otherwise 0; see getSafeWayIdx.
                data.putExtra("safeWayIdx", getSafeWayIdx(sr));

                setResult(RESULT_OK, data);
                finish();
            } else if (viewType == WiFiAdapter.ITEM_TYPE_MENU) {
                startActivity4Result(AddNetworkActivity.class, REQCODE_ADD_WIFI);
            }
        }
    };

    /**
     * Drops every result whose SSID is empty or lacks the fixed text, so only matching networks
     * remain, then sorts. Works in place on the given list and returns it; null returns null,
     * which the adapter treats as empty.
     */
    private List<ScanResult> removeHideWiFiAndSort(List<ScanResult> list) {
        int size = list == null ? 0 : list.size();
        LogUtil.log(TAG + " removeHideWiFiAndSort size:" + size);
        if (size > 0) {
            Iterator<ScanResult> iter = list.iterator();
            while (iter.hasNext()) {
                ScanResult sr = iter.next();
                if (!TextUtils.isEmpty(sr.SSID)) {
                    if (sr.SSID.indexOf("Sleepace Nox") == -1) {
                        continue;
                    }
                }
                iter.remove();
            }
            // Sorted only when the list had entries, so an empty or null input passes through
            // unchanged.
            Collections.sort(list, comparator);
        }
        return list;
    }

    private Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
        @Override
        public int compare(ScanResult sRes1, ScanResult sRes2) {
            if (sRes1.level < sRes2.level) {
                return 1;
            } else if (sRes1.level > sRes2.level) {
                return -1;
            } else {
                return 0;
            }
        }
    };


    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each results broadcast replaces the adapter's data with a freshly filtered and
            // sorted list.
            List<ScanResult> list = removeHideWiFiAndSort(wifiManager.getScanResults());
            wifiAdapter.setData(list);
            wifiAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Displays scan rows followed by one fixed row for adding another network.
     */
    class WiFiAdapter extends BaseAdapter {
        static final int ITEM_TYPE_SR = 0;
        static final int ITEM_TYPE_MENU = 1;
        private List<ScanResult> list;
        /**
         * Right margins for the icon: 0 for network rows, the dp10 dimension for the trailing row.
         */
        int itemRightMargin = 0;
        int menuRightMargin = 0;

        WiFiAdapter(List<ScanResult> list) {
            this.list = list;
            itemRightMargin = 0;
            menuRightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.dp10);
        }

        public void setData(List<ScanResult> list) {
            this.list = list;
        }

        // 扫描结果之后多一行“其他网络”
        @Override
        public int getCount() {
            // One extra row for the trailing entry: 3 results give 4 rows, and an empty or null
            // list still shows 1.
            return (list == null ? 0 : list.size()) + 1;
        }


        @Override
        public int getItemViewType(int position) {
            // With 3 results, position 3 is the trailing row and positions 0 to 2 are networks.
            if (position == getCount() - 1) {
                return ITEM_TYPE_MENU;
            }
            return ITEM_TYPE_SR;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public ScanResult getItem(int position) {
            // Valid only for network rows; callers check the view type first.
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled views reuse their holder; both row types share one layout, so the icon and
            // margin are reset on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_wifi_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int viewType = getItemViewType(position);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.ivIcon.getLayoutParams();
            switch (viewType) {
                case ITEM_TYPE_SR:
                    ScanResult sr = getItem(position);
                    holder.tvName.setText(sr.SSID);
                    boolean isEncrypted = isEncrypted(sr.capabilities);
                    // level is negative dBm; its absolute value drives the icon, e.g. -72 gives
                    // 72.
                    int index = Math.abs(sr.level);
                    setWifiIcon(holder.ivIcon, index, isEncrypted);

                    layoutParams.rightMargin = itemRightMargin;
                    break;
                case ITEM_TYPE_MENU:
                    holder.tvName.setText(R.string.other_network);
                    holder.ivIcon.setImageResource(R.drawable.scene_icon_more);
                    layoutParams.rightMargin = menuRightMargin;
                    break;
                default:
                    break;
            }
            holder.ivIcon.setLayoutParams(layoutParams);
            return convertView;
        }

        private boolean isEncrypted(String capabilities) {
            // Case-insensitive match on the capabilities string, e.g. "[WPA2-PSK-CCMP][ESS]"
            // counts as encrypted; null or empty counts as open.
            return ((!TextUtils.isEmpty(capabilities)) && (capabilities.toLowerCase().contains("wpa") || capabilities.toLowerCase().contains("wep")));
        }

        /**
         * Three bands per lock state: above 80, above 60 up to 80, and 60 or below, so 72 picks
         * the second icon and 85 the first.
         */
        private void setWifiIcon(ImageView ivIcon, int index, boolean isEncrypted) {
            if (isEncrypted) {
                if (index > 80) {
                    ivIcon.setImageResource(R.drawable.device_icon_wifi_lock_01);
                } else if (index > 60) {
                    ivIcon.setImageResource(R.drawable.device_icon_wifi_lock_02);
                } else {
                    ivIcon.setImageResource(R.drawable.device_icon_wifi_lock_03);
                }
            } else {
                if (index > 80) {
                    ivIcon.setImageResource(R.drawable.device_icon_wifi_01);
                } else if (index > 60) {
                    ivIcon.setImageResource(R.drawable.device_icon_wifi_02);
                } else {
                    ivIcon.setImageResource(R.drawable.device_icon_wifi_03);
                }
            }
        }

        class ViewHolder {
            ImageView ivIcon;
            TextView tvName;
        }
    }

    /**
     * Uses the same WPA/WEP test as isEncrypted: "[WEP][ESS]" gives 1, an empty string gives 0.
     */
    private int getSafeWayIdx(ScanResult sr) {
        String safe = sr.capabilities;
        if (!TextUtils.isEmpty(safe)) {
            safe = safe.toLowerCase();
            return (safe.contains("wpa") || safe.contains("wep")) ? 1 : 0;
        }
        return 0;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from AddNetworkActivity is forwarded unchanged as this screen's result; any
        // other result keeps the list open.
        if (requestCode == REQCODE_ADD_WIFI){
            if (resultCode == RESULT_OK){
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
