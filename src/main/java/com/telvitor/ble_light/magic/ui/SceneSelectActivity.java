/*
 * Shows every colour-change mode as an image tile in a grid and hands the tapped mode back to the
 * calling screen. A tap on a tile puts the tile's zero-based position in the result intent under
 * EXTRA_MODE_INDEX, sets result code Constants.SCENE_RESULT and closes the screen. The back button
 * closes it without setting a result. ModeAdapter builds one tile per mode from icons looked up by
 * name, and ViewHolder caches each tile's child views so a recycled tile is not searched again.
 */
package com.telvitor.ble_light.magic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.ui.BaseActivity;

public class SceneSelectActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_MODE_INDEX = "extra_mode_index";
    private static final String TAG = "SceneSelectActivity";
    private ModeAdapter mModeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scene_select);
        initView();
    }

    private void initView() {
        findViewById(R.id.scene_se_btn_back).setOnClickListener(this);
        mModeAdapter = new ModeAdapter();
        GridView gv_scene = findViewById(R.id.scene_se_gridview);
        gv_scene.setAdapter(mModeAdapter);
        gv_scene.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "动态模式" + position);
                Intent intent = new Intent();
                // Position equals the mode index, since the adapter has exactly one tile per mode
                // in order; the first tile sends 0.
                intent.putExtra(EXTRA_MODE_INDEX, position);
                setResult(Constants.SCENE_RESULT, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scene_se_btn_back:
                // No setResult happens on this path, so the caller receives the default cancelled
                // result and no mode index.
                finish();
                break;
        }
    }

    private class ModeAdapter extends BaseAdapter {
        /**
         * Slot i holds the icon resource for mode i, so the grid always has Data.MODE_COUNT tiles
         * whether or not every icon exists.
         */
        final int[] imageIdArr = new int[Data.MODE_COUNT];//第一个模式从0开始

        ModeAdapter() {
            super();
            for (int i = 0; i < imageIdArr.length; i++) {
                // getIdentifier resolves "magic_mode_0", "magic_mode_1" and so on by name at
                // runtime, and yields 0 when no mipmap has that name.
                imageIdArr[i] = getResources().getIdentifier("magic_mode_" + i, "mipmap", getPackageName());
            }
        }

        @Override
        public int getCount() {
            return imageIdArr.length;
        }

        @Override
        public Integer getItem(int position) {
            // Returns the icon resource id, not a mode object.
            return imageIdArr[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflation and the findViewById lookups happen only for a new tile; recycled tiles
            // reuse the holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        parent.getContext()).inflate(R.layout.item_gridview_scene2, null);
                holder = new ViewHolder();
                holder.iv_scene = convertView.findViewById(R.id.item_scene_iv_icon);
                holder.tv_scene = convertView.findViewById(R.id.item_scene_tv_name);
                holder.bg = convertView.findViewById(R.id.item_scene_bg);
                // The background and the hidden delete button are the same for every position, so
                // they are set once when the tile is created.
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);
                convertView.findViewById(R.id.item_scene_btn_delete).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Icon and label change with the position, so they are set on every bind, including
            // for a recycled tile that showed another mode.
            holder.iv_scene.setBackgroundResource(R.drawable.transparency);
            holder.iv_scene.setImageResource(imageIdArr[position]);
            // Labels count from 1 while indices count from 0: position 0 is shown as mode 1.
            String name = getString(R.string.scene_magic_mode,(position + 1));
            holder.tv_scene.setText(name);
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView iv_scene;
        TextView tv_scene;
        RelativeLayout bg;
    }
}
