/*
 * Shows the installed version name on the about screen, hides that line when it cannot be read,
 * and closes on back.
 */
package com.caltadex.recordvtr8062.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;

/**
 * 关于：应用名称与版本号（SettingActivity 的 layout_about 打开）。
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.about_version);
        String versionName = null;
        try {
            // Flag 0 asks only for basic package info. On failure versionName stays null, and the
            // line is hidden below.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (versionName != null) {
            // The version name is passed as the format argument of device_version.
            version.setText(getString(R.string.device_version, versionName));
        } else {
            version.setVisibility(View.GONE);
        }
        findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
