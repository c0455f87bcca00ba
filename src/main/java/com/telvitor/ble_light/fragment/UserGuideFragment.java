/*
 * Shows the user guide as a local HTML asset in a WebView, choosing the file from the device
 * locale's language and country; the menu button opens MainActivity's drawer.
 */
package com.telvitor.ble_light.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;

/**
 * 使用说明
 */
public class UserGuideFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "UserGuideFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_guide, container,
                false);

        view.findViewById(R.id.btn_drawer_menu).setOnClickListener(this);
        view.findViewById(R.id.about_lay_top).setVisibility(View.VISIBLE);

        WebView webView = (WebView) view.findViewById(R.id.webView);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.menu_user_guide);
        String filename = getFilename();
        // Every name getFilename returns ends in .html, so the WebView is always made visible and
        // loads that file from the app's assets.
        if (filename.endsWith(".html")) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl("file:///android_asset/" + filename);
        }

        return view;
    }

    /**
     * Chinese is split by country: TW, HK or MO give the traditional guide and any other country
     * the zh_rcn file; French, German and Spanish have their own files, and every other language
     * falls back to English. E.g. zh-HK gives user_guide_zh_tw.html, while ja-JP gives
     * user_guide_en.html.
     */
    private String getFilename() {
        String mFilename;

        // 1.获取系统的语言
        String country = getResources().getConfiguration().locale.getCountry();
        String language = getResources().getConfiguration().locale.getLanguage();

        if (language.equalsIgnoreCase("zh")) {
            // Comparisons ignore case, so "hk" matches like "HK".
            if ("TW".equalsIgnoreCase(country) ||
                    "HK".equalsIgnoreCase(country) ||
                    "MO".equalsIgnoreCase(country)) {
                mFilename = "user_guide_zh_tw.html";
            } else {
                mFilename = "user_guide_zh_rcn.html";
            }
        } else if (language.equalsIgnoreCase("fr")) {
            mFilename = "user_guide_fr.html";
        } else if (language.equalsIgnoreCase("de")) {
            mFilename = "user_guide_de.html";
        } else if (language.equalsIgnoreCase("es")) {
            mFilename = "user_guide_es.html";
        } else {
            mFilename = "user_guide_en.html";
        }

        Log.i(TAG, "country=" + country + ", language=" + language
                + ", mFilename=" + mFilename);

        return mFilename;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_drawer_menu:
                ((MainActivity) getActivity()).openDrawer();
                break;
        }
    }
}
