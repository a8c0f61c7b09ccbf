/*
 * Lists the albums on the home page as a single-choice list, with the device's current default
 * album checked. A tap on a different album stores it, uploads it and tells the home page; any tap
 * then closes the screen. The chosen id lives in user-scoped preferences under a key built from
 * the device type, and both the initial check and the click comparison read that key.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.utils.UpdateDefaultAlbumTask;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;

import java.util.ArrayList;

/**
 * 选择设备的默认专辑(首页的专辑列表)：存为"default_album_id_"+类型，上传服务器并通知首页更新，同SleepTheme2Activity
 */
public class SwitchAlbumActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    private Device device;
    private ArrayList<SceneItem> mItems;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_switch_album);
        ButterKnife.inject(this);
        device = (Device) getIntent().getSerializableExtra("extra_device");
        mHeaderView.setTitle(R.string.dev_switch_album);
        listView = (ListView) findViewById(R.id.list);
        // Works on a copy, so the rows shown and mItems, which onItemClick indexes by position,
        // stay aligned even if the home list changes later.
        mItems = new ArrayList<SceneItem>(HomeFragment.sceneItems);
        ArrayList<String> names = new ArrayList<String>();
        // 0 is used when nothing has been stored. If no album has the stored id, checked stays -1
        // and no row is checked; if several share it, the last one is checked.
        long albumId = SPUtils.getWithUserId(getKey(), 0L).longValue();
        int checked = -1;
        for (int i = 0; i < mItems.size(); i++) {
            names.add(mItems.get(i).albumName);
            if (mItems.get(i).albumId == albumId) {
                checked = i;
            }
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        if (checked >= 0) {
            listView.setItemChecked(checked, true);
        }
        listView.setOnItemClickListener(this);
    }

    private String getKey() {
        // Example: device type 5 gives the key "default_album_id_5".
        return "default_album_id_" + (int) device.deviceType;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SceneItem item = mItems.get(position);
        LogUtil.log(TAG + " switch album:" + item);
        // Tapping the album that is already the default skips the save, the upload and the
        // broadcast, but still closes the screen.
        if (SPUtils.getWithUserId(getKey(), 0L).longValue() != item.albumId) {
            // The static field is set before the broadcast goes out, so the home page sees the new
            // id when it handles the broadcast.
            HomeFragment.startedAlbumId = item.albumId;
            SPUtils.saveWithUserId(getKey(), item.albumId);
            new UpdateDefaultAlbumTask(item.albumId).execute();
            Intent intent = new Intent("action_home_fragment_album_list_changed");
            intent.putExtra("sleepAidDeviceChanged", false);
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
    }
}
