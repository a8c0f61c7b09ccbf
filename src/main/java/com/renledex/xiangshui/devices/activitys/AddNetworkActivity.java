/*
 * Takes a typed network name and an encrypted flag and hands them back to the caller as a
 * RESULT_OK intent, then closes. The result uses the same "ssid" and "safeWayIdx" keys that
 * AddNoxActivity reads from its Wi-Fi selection result. Leaving through back sets no result.
 */
package com.renledex.xiangshui.devices.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.utils.DialogUtil;

/**
 * 手动输入不在扫描列表中的WiFi(其他网络)，返回"ssid"和"safeWayIdx"，与WifiListActivity选中一项时相同
 */
public class AddNetworkActivity extends BaseActivity {

    private EditText etSsid;
    private CheckBox cbEncrypted;
    private Button btnSave;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_network);
        ButterKnife.inject(this);
        findView();
        initListener();
        initUI();
    }

    public void findView() {
        etSsid = (EditText) findViewById(R.id.et_ssid);
        cbEncrypted = (CheckBox) findViewById(R.id.cb_encrypted);
        btnSave = (Button) findViewById(R.id.btn_save);
    }

    public void initListener() {
        btnSave.setOnClickListener(this);
    }

    public void initUI() {
        mHeaderView.setTitle(R.string.other_network);
    }

    @Override
    public void onClick(View v) {
        if (v == btnSave) {
            // Trimming makes an input of only spaces count as empty, so it is refused with a tip
            // and the screen stays open.
            String ssid = etSsid.getText().toString().trim();
            if (TextUtils.isEmpty(ssid)) {
                DialogUtil.showTips(mContext, R.string.add_network_ssid_empty);
                return;
            }
            Intent data = new Intent();
            data.putExtra("ssid", ssid);
            // 1:WPA/WEP加密 0:不加密，同WifiListActivity.getSafeWayIdx
            data.putExtra("safeWayIdx", cbEncrypted.isChecked() ? 1 : 0);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
