/*
 * Reuses InputDialog as a read-only message box: the message fills the field, which after
 * super.onCreate gets a transparent background, loses its text watcher and is disabled.
 */
package com.telvitor.ble_light.dialog;

import android.content.Context;
import android.os.Bundle;

import com.telvitor.ble_light.R;

/**
 * 验证确定对话框
 */
public class JAlertDialog extends InputDialog {

    public JAlertDialog(Context context) {
        super(context);
        setMaxLength(1024); // 设置一个更大的长度就相当于没有长度限制了

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEditText.setBackgroundResource(R.drawable.transparency);
        mEditText.removeTextChangedListener(mTextWatcher);
        mEditText.setEnabled(false);
    }
}
