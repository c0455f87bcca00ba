/*
 * Shows a full-screen splash image, then opens MainActivity and finishes itself. On devices whose
 * language is not Chinese, the switch happens after a two-second delay. On Chinese-language
 * devices, PrivacyPolicyAlertDialog.show is tried first and MainActivity opens from its callback.
 * If show returns false, the same two-second delay is used instead.
 */
package com.telvitor.ble_light.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.dialog.PrivacyPolicyAlertDialog;

public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language test reads the configuration locale's language code case-insensitively, so
        // any Chinese variant with code "zh" takes the dialog path.
        super.onCreate(savedInstanceState);

        // 全螢幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ImageView欲綁定圖片
        ImageView imageView = new ImageView(this);

        // 設定寬,高
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 縮放圖像,且圖像寬高比例 不變
        imageView.setAdjustViewBounds(true);

        // 圖像縮放填滿並裁切,並保持長寬比例
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // 設定圖片
        imageView.setImageResource(R.mipmap.launcher1136);

        // 設定物件
        setContentView(imageView);

        // 當系統非中文
        if (!this.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh")) {
            // 2秒後開啟 MainActivity
            new Handler().postDelayed(this::startMainActivity, 2000);
        }
        // 當系統為中文
        else {
            // 當未顯示 PrivacyPolicyAlertDialog
            if (!PrivacyPolicyAlertDialog.show(this, dialog -> {
                // 開啟 MainActivity
                startMainActivity();
            })) {
                // 2秒後開啟 MainActivity
                new Handler().postDelayed(this::startMainActivity, 2000);
            }
        }
    }

    /**
     * 開啟 MainActivity
     */
    private void startMainActivity() {
        // Both the delayed post and the dialog callback end here. finish removes the splash from
        // the back stack, so pressing back in MainActivity does not return to it.
        startActivity(new Intent(LauncherActivity.this, MainActivity.class));
        finish();
    }

    /**
     * 停用返回鍵
     */
    @Override
    public void onBackPressed() {

    }
}
