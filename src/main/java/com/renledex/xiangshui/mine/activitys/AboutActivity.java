/*
 * Shows the about screen: the current app version, an update entry, a terms entry and a button
 * that deletes crash logs. The update entry's subtitle depends on whether a newer version code is
 * known. init sets the layout and runs the injector before any field is used. onClick then handles
 * the three bound views by switching on the view id. Version data comes from the shared
 * GlobalInfo.appVerInfo record, which is read in init and read again when a view is clicked.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;

import java.io.File;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {

    /**
     * These fields stay null until ButterKnife.inject runs in init, and they are nulled again by
     * the injector's reset.
     */
    @InjectView(R.id.about_tv_app_version)
    TextView tv_app_version;
    @InjectView(R.id.about_item_update)
    SettingItem item_update;
    @InjectView(R.id.clear_data)
    Button mBtnClearData;
    @InjectView(R.id.about_item_terms)
    SettingItem item_about_terms;

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_about);
        ButterKnife.inject(this);
        // The branch below overwrites this text in both cases; when curVerName is null it falls
        // back to the installed package's versionName.
        tv_app_version.setText(getString(R.string.cur_app_version, GlobalInfo.appVerInfo.curVerName));  //版本号显示
        String tempTips = getString(R.string.sleepace_terms_of_use);
        // The terms title comes from a string holding an app-name placeholder, and onClick builds
        // the same value again for the web page title.
        String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
        item_about_terms.setTitle(placeHolderName);
        if (GlobalInfo.appVerInfo.curVerName == null) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                tv_app_version.setText(getString(R.string.cur_app_version, info.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            tv_app_version.setText(getString(R.string.cur_app_version, GlobalInfo.appVerInfo.curVerName)); //版本号显示
        }
        // Compares integer version codes, not names. For example, newVerCode 12 over curVerCode 10
        // shows the update-to text with newVerName, while an equal or lower code shows the
        // newest-version text.
        if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
            item_update.setSubTitle(getString(R.string.update_to, GlobalInfo.appVerInfo.newVerName)); //版本号显示 最新版本
        } else {
            item_update.setSubTitle(getString(R.string.newest_version));
        }
    }

    @OnClick({R.id.about_item_update,R.id.about_item_terms,R.id.clear_data})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear_data:
                // Deletes the files under the crash handler's log directory, with no confirmation
                // or feedback on screen.
                CrashHandler.deleteAllFiles(new File(CrashHandler.LOG_DIR));
                break;
            case R.id.about_item_update:
                // Uses the same code comparison as init, so tapping the item does nothing when no
                // newer version is recorded.
                if (GlobalInfo.appVerInfo.newVerCode > GlobalInfo.appVerInfo.curVerCode) {
                    Intent intent = new Intent(mContext, UpgradeActivity.class);
                    intent.putExtra("from", "login1");
                    startActivity(intent);
                }
                break;
            case R.id.about_item_terms:
                //跳转到条款
                String url = SleepUtil.getDescUrl("terms");
                // Extras are passed by key: this activity's TAG as the caller, the rebuilt title
                // and the terms URL, with the show and need-host flags both false.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("extra_show", false);
                intent.putExtra("extra_from", TAG);
                intent.putExtra("extra_need_host", false);
                String tempTips = getString(R.string.sleepace_terms_of_use);
                String placeHolderName = SleepUtil.appNamePlaceHolder(mContext, tempTips);
                intent.putExtra("extra_title", placeHolderName);
                if (SleepUtil.isSimpleChinese()) {
                    intent.putExtra("extra_url", url);
                } else {
                    intent.putExtra("extra_url", url);
                }
                startActivity(intent);
                break;
        }
    }
}
