/*
 * Asks the user to accept the privacy policy. Acceptance is remembered as the boolean
 * "is_user_agree" in the default SharedPreferences. The private constructor means callers go
 * through the static show(), which builds and shows the dialog only while that flag is false.
 * Accepting requires the checkbox to be ticked, then stores true, dismisses the dialog and calls
 * the listener. Cancelling dismisses the dialog and finishes the host activity. The two underlined
 * links open PrivacyPolicyActivity and leave the dialog showing.
 */
package com.telvitor.ble_light.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.ui.PrivacyPolicyActivity;

/**
 * 隐私政策对话框
 */
public class PrivacyPolicyAlertDialog extends Dialog implements View.OnClickListener {
    private Activity mActivity;
    private Listener mListener;
    private CheckBox mCheckBox;

    private PrivacyPolicyAlertDialog(Activity context, Listener listener) {
        super(context);
        mActivity = context;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy_policy_alert);
        mCheckBox = findViewById(R.id.checkBox);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        TextView tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacyPolicy.setOnClickListener(this);
        TextView tvServiceAgreement = findViewById(R.id.tvServiceAgreement);
        tvServiceAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvServiceAgreement.setOnClickListener(this);

        // The dialog is not cancelable, so back or an outside tap cannot close it without an
        // answer.
        setCancelable(false);

        // The width is 90% of the screen width; a 1080 px wide screen gives (int)(1080 * 0.9f) =
        // 972 px.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = (int) (DimensUtil.getScreenWidth(mActivity) * 0.9f);
    }

    /**
     * 用户未同意时弹出对话框
     *
     * @return 是否弹出了对话框
     */
    public static boolean show(Activity context, Listener listener) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isUserAgree = sharedPreferences.getBoolean("is_user_agree", false);
        if (!isUserAgree) {
            PrivacyPolicyAlertDialog dialog = new PrivacyPolicyAlertDialog(context, listener);
            dialog.show();
        }
        return !isUserAgree;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
            mActivity.finish();
        }

        if (v.getId() == R.id.tv_ok) {
            // With the box unticked, the toast is the only effect: the flag stays false and the
            // dialog stays open.
            if (!mCheckBox.isChecked()) {
                Toast.makeText(mActivity, "请仔细阅读我们的隐私政策", Toast.LENGTH_SHORT).show();
                return;
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later show() in the same process already sees true.
            PreferenceManager
                    .getDefaultSharedPreferences(mActivity)
                    .edit()
                    .putBoolean("is_user_agree", true)
                    .apply();
            dismiss();
            if (mListener != null) {
                mListener.ok(this);
            }
        }

        if (v.getId() == R.id.tvPrivacyPolicy) {
            PrivacyPolicyActivity.startMe(mActivity, PrivacyPolicyActivity.FLAG_PRIVACY_POLICY);
        }

        if (v.getId() == R.id.tvServiceAgreement) {
            PrivacyPolicyActivity.startMe(mActivity, PrivacyPolicyActivity.FLAG_SERVICE_AGREEMENT);
        }
    }

    public interface Listener {
        void ok(PrivacyPolicyAlertDialog dialog);
    }
}
