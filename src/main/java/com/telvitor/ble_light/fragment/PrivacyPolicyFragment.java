/*
 * Shows one of two HTML pages bundled in the app's assets in a WebView, chosen by an int flag in
 * the arguments bundle. create(flag) puts the flag into the bundle, and setArguments copies it
 * into mFlag. onViewCreated loads the privacy policy when the flag equals FLAG_PRIVACY_POLICY and
 * the user agreement for any other value.
 */
package com.telvitor.ble_light.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.ui.PrivacyPolicyActivity;

/**
 * 显示本地html
 * <p>
 * 用户协议 and 隐私政策
 */
public class PrivacyPolicyFragment extends Fragment implements View.OnClickListener {
    private int mFlag = 0;

    public static PrivacyPolicyFragment create(int flag) {
        Bundle args = new Bundle();
        args.putInt(PrivacyPolicyActivity.EXTRA_FLAG, flag);
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        // The flag is copied as soon as arguments are attached; a bundle without the key reads as
        // 0.
        mFlag = args.getInt(PrivacyPolicyActivity.EXTRA_FLAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's top section is hidden, so only the WebView content shows.
        view.findViewById(R.id.about_lay_top).setVisibility(View.GONE);
        WebView webView = (WebView) view.findViewById(R.id.webView);

        if (mFlag == PrivacyPolicyActivity.FLAG_PRIVACY_POLICY) {
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        } else {//用户协议
            webView.loadUrl("file:///android_asset/user_agreement_zh_rcn.html");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_drawer_menu) {
            ((MainActivity) getActivity()).openDrawer();
        }
    }
}
