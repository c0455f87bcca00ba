/*
 * Builds the navigation drawer's menu entries and tracks which entry is highlighted. The entries
 * are built once when the view is created. The music entry appears only while the light database
 * holds a light of type 3, 4, 5 or 6, and a privacy policy entry is added when the device language
 * is Chinese. A local broadcast for a deleted device re-checks the light types and inserts or
 * removes the music entry at index 2. The host must call setUp after the view exists to attach the
 * DrawerLayout and the click listener, which openDrawer and closeDrawer depend on.
 */
package com.telvitor.ble_light.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.LightGridViewAdapter;
import com.telvitor.ble_light.db.LightDB;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽屉菜单类
 */
public class DrawerFragment extends Fragment {
    private static final String TAG = "DrawerFragment";

    private DrawerLayout mDrawerLayout;

    private ListView mListView;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private DrawerListAdapter mDrawerAdapter;
    /**
     * Taken in onCreate and used for the receiver registration, the row inflater and the light
     * type queries, so the host must be MainActivity.
     */
    private MainActivity mMainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
        IntentFilter intentFilter = new IntentFilter(LightGridViewAdapter.ACTION_DELETE_DEVICE);
        // Registered in onCreate and removed in onDestroy, so device deletions are heard for the
        // fragment's whole life, not only while its view exists.
        LocalBroadcastManager.getInstance(mMainActivity).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_layout, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * Must run after onCreateView because it uses mListView. initView attached
     * mOnItemClickListener before setUp supplied it, so the listener is set again here.
     */
    public void setUp(DrawerLayout drawerLayout, AdapterView.OnItemClickListener listener) {
        mDrawerLayout = drawerLayout;
        mOnItemClickListener = listener;
        mListView.setOnItemClickListener(mOnItemClickListener);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
            @Override
            public void onDrawerOpened(View drawerView) {
                // Re-reads the largest recognition code from the database each time the drawer
                // opens, stores it on the adapter and redraws the rows.
                mDrawerAdapter.recognize = getMaxRecognize();
                mDrawerAdapter.notifyDataSetChanged();
            }
            @Override
            public void onDrawerClosed(View drawerView) {

            }
            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Returns the package's versionName, or an empty string if the package lookup fails.
     */
    private String getAppVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo
                    (getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void initView(View view) {
        mDrawerAdapter = new DrawerListAdapter(getMaxRecognize());
        mListView = (ListView) view.findViewById(R.id.drawer_list);
        mListView.setAdapter(mDrawerAdapter);
        // mOnItemClickListener is still null here unless setUp ran earlier; setUp assigns it again
        // afterwards.
        mListView.setOnItemClickListener(mOnItemClickListener);

        TextView tvVersion = view.findViewById(R.id.tv_app_version);
        tvVersion.setText(getAppVersionName());
    }

    /**
     * True when any stored light type is 3, 4, 5 or 6; an empty type list yields false.
     */
    public boolean isMusicEnabled() {
        List<Integer> lightTypes = LightDB.getLightTypes(mMainActivity);
        if (lightTypes.contains(3) ||
                lightTypes.contains(4) ||
                lightTypes.contains(5) ||
                lightTypes.contains(6)) {
            return true;
        }
        return false;
    }

    /**
     * 从数据库查询最大识别码
     */
    private int getMaxRecognize() {
        // Opens a database helper for one query and closes it before returning.
        LightDB lightDB = new LightDB(getActivity());
        int max = lightDB.selectMaxRecognize();
        lightDB.close();
        return max;
    }


    private class DrawerListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<DrawerItem> itemList;
        int recognize;
        /**
         * Index of the highlighted row, which defaults to 0, the light entry.
         */
        int checkedPos = 0;

        DrawerListAdapter(int recognize) {
            this.recognize = recognize;
            inflater = LayoutInflater.from(mMainActivity);
            /**
             * 导航列表，添加且仅添加一次！
             */
            itemList = new ArrayList<>();
            itemList.add(new DrawerItem(R.mipmap.ic_light, R.string.menu_light_text));
            itemList.add(new DrawerItem(R.mipmap.ic_scene, R.string.menu_scene_text));
            if(isMusicEnabled()){
                itemList.add(new DrawerItem(R.mipmap.ic_music, R.string.menu_music_text));
            }
            itemList.add(new DrawerItem(R.mipmap.ic_clock, R.string.menu_clock_text));
            itemList.add(new DrawerItem(R.mipmap.ic_setting, R.string.menu_setting_text));
            itemList.add(new DrawerItem(R.mipmap.ic_user_guide, R.string.menu_user_guide));

            //語言為中文時，顯示"公約與隱私權政策"
            String lang=getResources().getConfiguration().locale.getLanguage();
            if(lang.equalsIgnoreCase("zh")){
                itemList.add(new DrawerItem(R.mipmap.ic_user_guide, R.string.service_agreement_and_privacy_policy));
            }
        }

        void addMusicItem() {
            // Index 2 holds either music or clock, so checking its title shows whether music is
            // already listed and prevents a duplicate entry.
            if (itemList.get(2).titleId != R.string.menu_music_text) { // 之前没有音乐图标，现在添加音乐图标
                itemList.add(2, new DrawerItem(R.mipmap.ic_music, R.string.menu_music_text));
                notifyDataSetChanged();
            }
        }

        void removeMusicItem(){
            if(itemList.get(2).titleId == R.string.menu_music_text){
                // For example, with clock highlighted at index 3, removing music moves clock to
                // index 2, and checkedPos becomes 2 to match.
                itemList.remove(2);
                // The checked row moves up with the rows after the music entry.
                if (checkedPos > 2) checkedPos--;
                notifyDataSetChanged();
            }
        }

        /**
         * pos indexes the current entry list, so the same menu entry has a different position
         * depending on whether music is shown.
         */
        void check(int pos) {
            checkedPos = pos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public DrawerItem getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated only when no recycled view is offered, and their child lookups are
            // cached in the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_drawer_list, null);
                viewHolder = new ViewHolder();
                viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.items_iv);
                viewHolder.itemsTitle = (TextView) convertView.findViewById(R.id.items_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            DrawerItem item = getItem(position);
            viewHolder.itemsTitle.setText(item.titleId);
            // The checked row gets the primary color and every other row gets white. Both the icon
            // tint and the text are always set, so recycled rows never keep an old highlight.
            int color = Color.WHITE;
            if (checkedPos == position) {
                color = getResources().getColor(R.color.colorPrimary);
            }
            viewHolder.itemIcon.setImageResource(item.iconId);
            viewHolder.itemIcon.setColorFilter(color);
            viewHolder.itemsTitle.setTextColor(color);
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView itemIcon;
        TextView itemsTitle;
    }

    private class DrawerItem {
        int iconId;
        int titleId;

        DrawerItem(int iconId, int nameId) {
            this.iconId = iconId;
            this.titleId = nameId;
        }
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the DrawerLayout.
        if (mDrawerLayout != null) {
            return mDrawerLayout.isDrawerOpen(Gravity.START);
        }
        return false;
    }

    public void openDrawer() {
        // Requires setUp to have run, because mDrawerLayout is null before that.
        mDrawerLayout.openDrawer(Gravity.START, true);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START, true);
    }

    public void refreshItems() {
        // Both addMusicItem and removeMusicItem do nothing when the music entry is already in the
        // wanted state, so repeated calls are harmless.
        if (isMusicEnabled()) {
            Log.e(TAG, "音乐功能可见");
            mDrawerAdapter.addMusicItem();
        } else {
            mDrawerAdapter.removeMusicItem();
            Log.e(TAG, "音乐功能不可见");
        }
    }

    public void check(int position) {
        mDrawerAdapter.check(position);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A deleted device may have been the last light of a music type, so the music entry is
            // re-checked.
            if (LightGridViewAdapter.ACTION_DELETE_DEVICE.equals(action)) {
                refreshItems();
            }
        }
    };

}
