/*
 * Lets the user pick songs from the device's music and hands them back to the calling screen. Each
 * onStart checks the storage read permission. When it is granted and the list is still empty,
 * songs are loaded through MediaUtil. Otherwise a rationale or a permission request is shown, and
 * the result callback either loads the songs or offers the app settings screen. Ticking a checkbox
 * or tapping a row toggles that song in musicsSelected, which both the adapter and the row
 * listener read and write. finish is overridden so every call, from the buttons or the permission
 * dialogs, sets a result.
 */
package com.telvitor.ble_light.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.entity.Music;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.MediaUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 抓取手機中音樂歌曲名稱，請求權限 Manifest.permission.READ_EXTERNAL_STORAGE 位置
 */
public class MusicAddActivity extends BaseActivity implements View.OnClickListener {
    // 紀錄名稱
    public static final String TAG = "MusicAddActivity";

    // 選取歌曲的 extra 名稱
    public static final String EXTRA_MUSICS = "com.telvitor.ble_light.ui.MusicAddActivity.EXTRA_MUSICS";

    // 請求碼
    private static final int REQ_READ_EXTERNAL_STORAGE = 6;

    // 抓取音樂權限名稱
    private static final String TARGET_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

    private ListView musicList;
    private MusicAdapter mMusicAdapter;

    /**
     * Membership checks use contains and remove, so they depend on Music's equals. The list is
     * attached as the EXTRA_MUSICS extra only when Done is pressed with at least one song in it.
     */
    private ArrayList<Music> musicsSelected;    // 儲存選擇歌曲

    // 回數值
    private int resultCode = RESULT_CANCELED;

    /**
     * musicsSelected is created before initView because the adapter's getView reads it while
     * binding rows. requestWindowFeature is called before setContentView, as the platform
     * requires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消標頭
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 佈置Activity顯示
        setContentView(R.layout.activity_add_music);

        // 歌曲宣告
        musicsSelected = new ArrayList<>();
        // 元件連結
        initView();
    }

    // 元件連結
    private void initView() {
        // 設定 返回鍵 點擊事件
        findViewById(R.id.img_back).setOnClickListener(this);
        // 設定 完成鍵 點擊事件
        findViewById(R.id.music_add_btn_done).setOnClickListener(this);
        // 歌曲連結
        musicList = findViewById(R.id.music_add_listView);

        // 將 MusicAdapter 連結
        musicList.setAdapter(mMusicAdapter = new MusicAdapter());
        // 設定 音樂 點擊事件
        musicList.setOnItemClickListener(itemClickListener);
    }

    /**
     * The check runs in onStart rather than onCreate so it repeats when the screen becomes visible
     * again, for example after returning from the app settings screen offered by
     * showPermissionRequest.
     */
    @Override
    protected void onStart() {
        super.onStart();

        checkTargetPermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 角色權限確認
    private void checkTargetPermission() {
        // 當為 Android 6 系統以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 檢查本應用程式權限
            if (ActivityCompat.checkSelfPermission(this, TARGET_PERMISSION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // 當 listView 沒有歌曲
                if (mMusicAdapter.isEmpty()) {
                    // 取得歌曲
                    loadMusics();
                }
            }
            // 沒有權限
            else {
                // 需要說明權限用途
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        TARGET_PERMISSION)) {
                    // The rationale is shown after an earlier plain denial. Confirming it asks
                    // again; cancelling it calls finish with resultCode still RESULT_CANCELED.
                    showPermissionRationale();
                }
                // 不需說明
                else {
                    // 要求權限
                    requestTargetPermission();
                }
            }
        }
        // 非 Android 6 版本
        else {
            // 取得歌曲
            loadMusics();
        }
    }

    /**
     * 要求權限
     */
    private void requestTargetPermission() {
        // The answer arrives in onRequestPermissionsResult under request code
        // REQ_READ_EXTERNAL_STORAGE.
        ActivityCompat.requestPermissions(this,
                new String[]{TARGET_PERMISSION},
                REQ_READ_EXTERNAL_STORAGE);
    }

    // 權限提醒
    private void showPermissionRationale() {
        // 顯示警告對話
        showAlertDialog(R.string.music_add_permission_tips,
                R.string.to_grant_permission,
                // 確認事件
                (dialog, which) -> requestTargetPermission(),
                // 取消事件
                (dialog, which) -> finish());
    }

    // 權限要求
    private void showPermissionRequest() {
        // 顯示警告對話
        showAlertDialog(R.string.music_add_permission_tips,
                R.string.to_grant_permission,
                // 確認事件
                (dialog, which) -> goAppDetailsActivity(),
                // 取消事件
                (dialog, which) -> finish());
    }

    /**
     * Replaces the adapter contents with the full list from MediaUtil. checkTargetPermission only
     * calls this while the adapter is empty, so a later onStart keeps the current rows. A granted
     * permission result calls it regardless.
     */
    private void loadMusics() {
        // 取得歌曲
        List<Music> musics = MediaUtil.getInstance(this).getMusic();

        // 將 歌曲放入 listView 裡
        mMusicAdapter.setMusics(musics);
    }

    /**
     * 權限要求後回來執行
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only index 0 is read because requestTargetPermission asks for exactly one permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 讀取權限的請求結果（請求被中斷時結果為空）
        if (requestCode == REQ_READ_EXTERNAL_STORAGE && grantResults.length > 0) {
            // 當用戶允許權限
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "用户允许了 " + permissions[0] + " 权限");

                // 顯示歌曲
                loadMusics();
            }
            // 權限不允許
            else {
                // 當用戶拒絕權限 但可以再次要求允許
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    // After a plain denial the screen stays open with an empty list, and nothing
                    // is requested again from this branch.
                    Log.e(TAG, "用户拒绝了 " + permissions[0] + " 权限");
                }
                // 當用戶拒絕権限且不再提醒
                else {
                    // Once a denial no longer yields a rationale, the system stops prompting, so
                    // the only remaining route is the settings screen offered by
                    // showPermissionRequest.
                    Log.e(TAG, "用户拒绝了 " + permissions[0] + " 权限且不再提醒");
                    // 權限要求
                    showPermissionRequest();
                }
            }
        }
    }

    /**
     * Done sets RESULT_OK only when at least one song is ticked. Done with nothing selected
     * therefore reports RESULT_CANCELED, the same as the back arrow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 回首頁
            case R.id.img_back:
                finish();
                break;
            // 將選擇的歌曲傳回去上一頁
            case R.id.music_add_btn_done:
                // 當歌曲被選擇
                if (musicsSelected.size() > 0)
                    // 回數值 RESULT_OK
                    resultCode = RESULT_OK;
                // 接續關閉 MusicAddActivity
                finish();
                break;
        }
    }

    /**
     * Building the result here means every exit reports the current resultCode. The song list is
     * added only for RESULT_OK, and MusicListActivity reads it in its onActivityResult.
     */
    @Override
    public void finish() {
        // 建立 MusicListActivity Intent
        Intent intent = new Intent(this, MusicListActivity.class);
        // 當有歌曲被選取
        if (resultCode == RESULT_OK)
            // 將歌曲以名稱 EXTRA_MUSICS 放入 intent
            intent.putParcelableArrayListExtra(EXTRA_MUSICS, musicsSelected);
        // 回數值
        setResult(resultCode, intent);
        // 關閉 MusicAddActivity
        super.finish();
    }

    // 歌曲元件
    private class MusicAdapter extends BaseAdapter {
        //歌曲存放
        private final List<Music> musics;

        private LayoutInflater mInflater;

        /**
         * The adapter starts empty, and that emptiness is what lets checkTargetPermission trigger
         * the first load.
         */
        MusicAdapter() {
            // new array 給歌曲
            musics = new ArrayList<>();
            // 連接到當前的 “主題”
            mInflater = getLayoutInflater();
        }

        /**
         * addAll copies the songs into the adapter's own list, so this adapter's rows do not
         * follow later changes to the list object that was passed in.
         */
        void setMusics(List<Music> musics) {
            // 清除 歌曲
            this.musics.clear();
            // 加入 歌曲
            this.musics.addAll(musics);
            // 刷新 listView
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // 回傳 歌曲大小
            return musics.size();
        }

        @Override
        public Object getItem(int position) {
            // 回傳 該位置歌曲
            return musics.get(position);
        }

        /**
         * Ids are plain positions, so they shift whenever setMusics replaces the list.
         */
        @Override
        public long getItemId(int position) {
            // 回傳 歌曲位置
            return position;
        }

        /**
         * Rows are recycled, so a reused convertView arrives with its ViewHolder in the tag. Every
         * field, including the checkbox state taken from musicsSelected, must therefore be reset
         * on each bind. The checkbox listener is cleared before setChecked so restoring a recycled
         * row's state does not fire the previous song's listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // 當尚未建立 item view
            if (convertView == null) {
                // 建立 ViewHolder
                holder = new ViewHolder();

                // 連接到當前的 “主題”，並且將 item_music 映射到 convertView
                convertView = mInflater.inflate(R.layout.item_music, null);

                // 取得歌曲 title
                holder.title = (TextView) convertView.findViewById(R.id.item_music_title);
                // 取得歌曲 artist
                holder.artist = (TextView) convertView.findViewById(R.id.item_music_artist);
                // 取得歌曲 duration
                holder.duration = (TextView) convertView.findViewById(R.id.item_music_duration);
                // 取得歌曲 checkbox
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);

                // 保存 ViewHolder
                convertView.setTag(holder);
            }
            // 重用已建立的 item view
            else {
                // 強制轉型 ViewHolder
                holder = (ViewHolder) convertView.getTag();
            }

            // 取得歌曲
            Music music = musics.get(position);
            // 設定 title
            holder.title.setText(music.title);
            // 設定 artist
            holder.artist.setText(music.artist);
            // 設定 duration
            holder.duration.setText(DataHelper.millisecondsToMmss(music.duration));

            // 清除 checkbox 事件
            holder.checkBox.setOnCheckedChangeListener(null);

            // 當歌曲被選取
            if (musicsSelected.contains(music))
                holder.checkBox.setChecked(true);
            // 當歌曲未被選取
            else
                holder.checkBox.setChecked(false);

            // 歌曲選擇事件
            holder.checkBox.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        // The listener captures the song bound in this call and is replaced on
                        // every bind, so a recycled row never toggles the song it showed before.
                        // The contains check keeps a song from being added twice.
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            try {
                                // 當歌曲有勾選
                                if (checked) {
                                    // 當不包含歌曲
                                    if (!musicsSelected.contains(music))
                                        musicsSelected.add(music);
                                }
                                // 歌曲取消勾選
                                else
                                    musicsSelected.remove(music);

                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            return convertView;
        }
    }

    // 保存item中view的ID
    static class ViewHolder {
        /**
         * Caches the row's child views so recycled rows skip repeated findViewById lookups.
         */
        TextView title, artist, duration;
        CheckBox checkBox;
    }

    // 歌曲選擇事件
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Tapping anywhere on a row toggles the song the same way as its checkbox.
        // notifyDataSetChanged then rebinds the visible rows so each checkbox reflects the new
        // membership. For example, tapping an unticked song adds it, and its box shows ticked
        // after the redraw.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 取得 歌曲位置物件
            Music music = (Music) mMusicAdapter.getItem(position);

            try {
                // 當已經選擇此歌曲
                if (musicsSelected.contains(music))
                    musicsSelected.remove(music);
                // 加入此歌曲
                else
                    musicsSelected.add(music);
                // 刷新 listView
                mMusicAdapter.notifyDataSetChanged();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    };
}
