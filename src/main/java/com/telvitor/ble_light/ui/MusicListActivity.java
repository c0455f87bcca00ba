/*
 * Lists the songs saved in MusicDB and reports changes through LocalBroadcastManager. The adapter
 * loads all saved songs when it is created. The add button opens MusicAddActivity, and a RESULT_OK
 * reply adds each returned song to the list and the database, then broadcasts ACTION_MUSIC_ADD.
 * Tapping a song broadcasts ACTION_MUSIC_SELECTED with that song and closes the screen. With the
 * edit toggle on, rows show a delete area; tapping it broadcasts ACTION_MUSIC_DEL, removes the
 * song from database and list, and turns off and disables the toggle once the list is empty. The
 * Activity result becomes RESULT_OK after any add or delete.
 */
package com.telvitor.ble_light.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.MusicDB;
import com.telvitor.ble_light.entity.Music;
import com.telvitor.ble_light.utils.DataHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * MusicListActivity
 * 儲存音樂歌曲名稱、歌手、時間
 */
public class MusicListActivity extends BaseActivity {
    // 字串儲存
    public static final String ACTION_MUSIC_ADD = "com.telvitor.ble_light.ui.MusicListActivity.ACTION_MUSIC_ADD";
    public static final String ACTION_MUSIC_SELECTED = "com.telvitor.ble_light.ui.MusicListActivity.ACTION_MUSIC_SELECTED";
    public static final String ACTION_MUSIC_DEL = "com.telvitor.ble_light.ui.MusicListActivity.ACTION_MUSIC_DEL";
    /**
     * Selected and deleted songs travel as a Parcelable under Music.PARCELABLE_KEY inside a Bundle
     * stored under this key. The add broadcast carries no song data.
     */
    public static final String EXTRA_MUSIC_BUNDLE = "com.telvitor.ble_light.ui.MusicListActivity.EXTRA_MUSIC_BUNDLE";

    // 新增歌曲請求碼
    private final int REQUEST_ADD_MUSIC = 0;

    // 回傳碼
    private int resultCode = RESULT_CANCELED;

    // 元件宣告連結
    private ImageView img_back;
    private ImageView img_add;
    private ListView musicList;
    /**
     * The adapter enables this toggle whenever it draws a row, and the delete handler disables it
     * after the last song is removed.
     */
    private ToggleButton tBtn_edit;

    private LocalBroadcastManager mLocalBroadcastManager;
    private MusicListAdapter mMusicListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隱藏畫面上方標題列
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Activity layout XML
        setContentView(R.layout.activity_music_list);

        // The instance is kept for the add, select and delete broadcasts, which reach only
        // receivers registered through LocalBroadcastManager in this app.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // 元件連結
        initView();
    }

    /**
     * 元件連結
     */
    private void initView() {
        // 返回鍵
        img_back = findViewById(R.id.img_back);
        // 新增鍵
        img_add = findViewById(R.id.music_img_add);

        // 事件設定 返回
        img_back.setOnClickListener(clickListener);
        // 事件設定 增加
        img_add.setOnClickListener(clickListener);

        // 編輯切換鍵
        tBtn_edit = findViewById(R.id.music_tBtn_edit);
        // 編輯切換事件
        tBtn_edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Only the adapter flag changes here. The refresh inside setEditing makes getView
            // animate each visible row's delete area in or out.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mMusicListAdapter.setEditing(isChecked);
            }
        });

        musicList = findViewById(R.id.music_listView);
        // 歌曲顯示設定
        musicList.setAdapter(mMusicListAdapter = new MusicListAdapter());
        // 歌曲選擇設定
        musicList.setOnItemClickListener(itemClickListener);
    }

    /**
     * 點擊事件
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // 返回
                case R.id.img_back:
                    finish();
                    break;
                // 新增歌曲
                case R.id.music_img_add:
                    // Edit mode is switched off before leaving, so any open delete areas collapse
                    // first.
                    tBtn_edit.setChecked(false);
                    // 增加歌曲
                    Intent intent = new Intent(MusicListActivity.this, MusicAddActivity.class);
                    // 開啟 MusicAddActivity
                    startActivityForResult(intent, REQUEST_ADD_MUSIC);
                    break;
            }
        }
    };

    /**
     * 活動結果設定
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 增加歌曲
        if (requestCode == REQUEST_ADD_MUSIC) {
            // 顯示增加歌曲
            if (resultCode == RESULT_OK) {
                // 解析請求歌曲
                ArrayList<Music> musics = data.getParcelableArrayListExtra(MusicAddActivity.EXTRA_MUSICS);

                // 連接 sqlite
                MusicDB db = new MusicDB(getApplicationContext());

                // 紀錄歌曲
                for (Music music : musics) {
                    // 增加歌曲
                    mMusicListAdapter.addMusic(music);
                    // 增加 sqlite 歌曲資料
                    db.insertMusic(music);
                }

                // 關閉 sqlite
                db.close();

                // 更新 datalist
                mMusicListAdapter.notifyDataSetChanged();

                // 結果設定 OK
                this.resultCode = RESULT_OK;

                // 廣播
                Intent broadcastIntent = new Intent(ACTION_MUSIC_ADD);
                // Sent once per returned batch, after every database insert and the db.close call.
                mLocalBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every exit, including picking a song, reports resultCode. It is RESULT_OK once any song was
     * added or deleted while the screen was open, otherwise RESULT_CANCELED.
     */
    @Override
    public void finish() {
        // 設定 resultCode
        setResult(resultCode);
        super.finish();
    }

    /**
     * 歌曲選擇事件
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // The song is wrapped in a Bundle under Music.PARCELABLE_KEY inside EXTRA_MUSIC_BUNDLE.
        // The screen closes straight after the broadcast, so picking a song is one-shot.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 取得歌曲選擇
            Music music = (Music) mMusicListAdapter.getItem(position);

            Intent intent = new Intent(ACTION_MUSIC_SELECTED);
            Bundle bundle = new Bundle();

            // 此歌曲寫入 bundle
            bundle.putParcelable(Music.PARCELABLE_KEY, music);
            intent.putExtra(EXTRA_MUSIC_BUNDLE, bundle);

            // 廣播
            mLocalBroadcastManager.sendBroadcast(intent);

            // 關閉本頁
            finish();
        }
    };

    /**
     * MusicListAdapter
     */
    private class MusicListAdapter extends BaseAdapter {
        // 歌曲
        private List<Music> musics;

        /**
         * Read by getView on each bind to decide whether the row's delete area should be shown. It
         * is only changed through setEditing, which also refreshes the rows.
         */
        private boolean editing;

        private LayoutInflater mInflater;

        /**
         * Loads the saved songs from MusicDB when initView constructs the adapter in onCreate, so
         * the list is filled before the first draw.
         */
        public MusicListAdapter() {
            // 連接到當前的 “主題”
            mInflater = getLayoutInflater();

            // 連接 sqlite
            MusicDB db = new MusicDB(getApplicationContext());
            // 建立歌曲
            musics = db.getAllMusic();

            // 關閉 sqlite
            db.close();
        }

        // 增加歌曲
        public void addMusic(Music music) {
            // Skips a song that equals one already listed. It does not refresh the view;
            // onActivityResult calls notifyDataSetChanged after its loop.
            if (!musics.contains(music))
                musics.add(music);
        }

        // 設定編輯狀態
        public void setEditing(boolean editing) {
            this.editing = editing;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return musics.size();
        }

        @Override
        public Object getItem(int position) {
            return musics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so the delete listener is replaced on every bind and captures this
         * bind's song and position. The checkbox from the shared item layout is hidden because
         * this list has no multi-select.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            tBtn_edit.setEnabled(true);
            ViewHolder holder;

            // 尚未建立 item view
            if (convertView == null) {
                // 連接到當前的 “主題”，並且將 item_music 映射到 convertView
                convertView = mInflater.inflate(R.layout.item_music, null);
                // 建立 ViewHolder
                holder = new ViewHolder();
                // 取得 歌曲名稱
                holder.title = (TextView) convertView.findViewById(R.id.item_music_title);
                // 取得 藝術家
                holder.artist = (TextView) convertView.findViewById(R.id.item_music_artist);
                // 取得 長度
                holder.duration = (TextView) convertView.findViewById(R.id.item_music_duration);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.lay_delete = (RelativeLayout) convertView.findViewById(R.id.item_music_lay_delete);
                holder.lay_left = (LinearLayout) convertView.findViewById(R.id.item_music_lay_left);

                convertView.setTag(holder);
            }
            // 重用已建立的 item view
            else {
                // 強制轉型為 ViewHolder
                holder = (ViewHolder) convertView.getTag();
            }

            // 取得歌曲
            final Music music = musics.get(position);
            // 曲目名稱
            holder.title.setText(music.title);
            // 藝術家
            holder.artist.setText(music.artist);
            // 曲目時間
            holder.duration.setText(DataHelper.millisecondsToMmss(music.duration));
            holder.checkBox.setVisibility(View.GONE);
            // 歌曲刪除
            holder.lay_delete.setOnClickListener(new View.OnClickListener() {
                // The broadcast and the database delete use the captured song, then the list entry
                // at the captured position is removed. After notifyDataSetChanged the remaining
                // rows rebind with new positions. For example, deleting the only song leaves size
                // 0, which switches edit mode off and disables the toggle.
                @Override
                public void onClick(View view) {
                    // 廣播
                    Intent intent = new Intent(ACTION_MUSIC_DEL);
                    Bundle bundle = new Bundle();
                    // 此歌曲寫入 bundle
                    bundle.putParcelable(Music.PARCELABLE_KEY, music);
                    intent.putExtra(EXTRA_MUSIC_BUNDLE, bundle);
                    // 廣播
                    mLocalBroadcastManager.sendBroadcast(intent);

                    // 連接 sqlite
                    MusicDB db = new MusicDB(getApplicationContext());
                    // 刪除此歌曲
                    db.deleteMusic(music._id);
                    // 關閉 sqlite
                    db.close();

                    // 刪除指定位置歌曲
                    musics.remove(position);
                    // 刷新
                    notifyDataSetChanged();

                    // 當沒有歌曲
                    if (musics.size() == 0) {
                        tBtn_edit.setChecked(false);
                        tBtn_edit.setEnabled(false);
                    }

                    // 結果設定 OK
                    resultCode = RESULT_OK;
                }
            });
            // Animations start only when the delete area's current visibility disagrees with the
            // mode, so rebinding a row already in the right state does not replay them.
            if (editing) {
                // 刪除歌曲可選
                if (holder.lay_delete.getVisibility() == View.GONE) {
                    holder.lay_delete.setVisibility(View.VISIBLE);
                    // edit 動畫設定
                    holder.lay_delete.startAnimation(AnimationUtils.loadAnimation(MusicListActivity.this, R.anim.cell_del_btn_right_on));

                    // The left block is moved only by a view animation, not by layout, so the
                    // fill-after flag below keeps it in its moved position while the delete area
                    // shows.
                    final Animation tmpAnim = AnimationUtils.loadAnimation(MusicListActivity.this, R.anim.cell_edit_all_on2);
                    // 動畫結束後保持最終狀態
                    tmpAnim.setFillAfter(true);
                    // 執行動畫
                    holder.lay_left.startAnimation(tmpAnim);
                }
            }
            // 設定不可刪除歌曲
            else {
                // 當刪除歌曲顯示狀態
                if (holder.lay_delete.getVisibility() == View.VISIBLE) {
                    // edit 動畫設定
                    holder.lay_delete.startAnimation(AnimationUtils.loadAnimation(MusicListActivity.this, R.anim.cell_del_btn_right_off));
                    holder.lay_delete.setVisibility(View.GONE);

                    final Animation tmpAnim = AnimationUtils.loadAnimation(MusicListActivity.this, R.anim.cell_edit_all_off2);
                    // 動畫結束後保持最終狀態
                    tmpAnim.setFillAfter(true);
                    // 執行動畫
                    holder.lay_left.startAnimation(tmpAnim);
                }
            }
            return convertView;
        }
    }

    // 保存item中view的ID
    static class ViewHolder {
        /**
         * lay_delete is the tappable delete area shown in edit mode, and lay_left is the block
         * animated beside it. checkBox is bound only so getView can hide it.
         */
        TextView title, artist, duration;
        CheckBox checkBox;
        RelativeLayout lay_delete;
        LinearLayout lay_left;
    }
}
