/*
 * Runs the music page: it loads songs from MusicDB, shows the current song's title, times and a
 * spinning disc, and plays it through the shared MediaUtil player. The play toggle is the one
 * switch for play and pause. Checking it runs a permission check and then startPlay. Local
 * broadcasts, phone calls, audio focus loss and the device's alarm notice all pause by unchecking
 * it. A once-a-second Timer posts to mHandler, which copies the player's position into the seek
 * bar and time labels, while mMusicList, mCurMusicIndex and mCurrentMusic are the shared selection
 * that every navigation path updates together.
 */
package com.telvitor.ble_light.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.MusicDB;
import com.telvitor.ble_light.entity.Music;
import com.telvitor.ble_light.ui.MusicListActivity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.MediaUtil;
import com.telvitor.ble_light.utils.SharedPreferencesUtil;
import com.telvitor.ble_light.utils.Utoast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is itself the click listener for the drawer, folder, mode, previous and next
 * buttons, and the audio focus listener passed to requestAudioFocus in startPlay.
 */
public class MusicFragment extends Fragment implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener {
    // 动态申请权限所用的标识号码
    private static final int REQ_AUDIO_PERMISSIONS = 6;
	private final String TAG = "MusicFragment";
	/**
	 * Bundle keys under which onSaveInstanceState stores the seek bar's seconds and whether the
	 * player was playing; restore reads them back.
	 */
	private final String MUSIC_PROGRESS = "music_progress";
	private final String PLAY_STATE = "music_play_state";
	
	private ImageView img_dir;//音乐文件夹
	private ImageView img_cd;
	private ImageView img_magnetic_head;//唱头图片
	private ImageView img_playmode;
	private ImageView img_prev;//上一首
	private ImageView img_next;//下一首
	private TextView txt_song_name;
	private TextView txt_current;
	private TextView txt_duration;
	private SeekBar seekBar;
	private ToggleButton tBtn_paly;
	private ToggleButton tBtn_sound;
	
	private Animation mRotateAnimation;
	// 电话管理器
	private TelephonyManager mTelephonyManager;
	// 音频管理器
	private AudioManager mAudioManager;
	/**
	 * Position of mCurrentMusic in mMusicList; -1 means no song is chosen, and initMusicList sets
	 * it to 0 when the database returns any songs.
	 */
	private int mCurMusicIndex = -1;
	// 音乐列表
	private List<Music> mMusicList;
	private Music mCurrentMusic;
	private String[] mPlayModes;
	/**
	 * Holds Music.PLAY_LOOPING, PLAY_RANDOM or PLAY_SINGLE, read from and written to shared
	 * preferences; onClick also uses it as an index into mPlayModes.
	 */
	private int mCurrentPlayMode;
	/**
	 * The player's state (idle, paused or playing) decides whether startPlay resumes or restarts
	 * and whether prev and next start the new song at once.
	 */
	private MediaUtil mMediaUtil;
	/**
	 * Non-null only while progress tracking runs; startPlayTimer and stopPlayTimer test it so at
	 * most one timer exists.
	 */
	private Timer mPlayTimer;
	/**
	 * True while no alarm dialog is open; mHandler clears it when showing the dialog so repeated
	 * alarm notices do not stack dialogs, and either dialog button sets it back.
	 */
	private boolean isBuilder = true;

	// 本地广播：音乐选中、删除、添加、停止播放及设备数据
	private final BroadcastReceiver mMusicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The song arrives as a Parcelable inside a bundle; stop and device-data broadcasts
			// carry none, so music stays null for them.
			Music music = null;
			Bundle bundle = intent.getBundleExtra(MusicListActivity.EXTRA_MUSIC_BUNDLE);
			if (bundle != null) {
				music = bundle.getParcelable(Music.PARCELABLE_KEY);
			}
			if (intent.getAction().equals(MusicListActivity.ACTION_MUSIC_SELECTED)) {
				// Matching uses Music.equals and the last match wins; if nothing matches, the
				// previous index is kept.
				for (int i = 0; i < mMusicList.size(); i++) {
					if(mMusicList.get(i).equals(music)){
						mCurMusicIndex = i;
					}
				}
				mCurrentMusic = mMusicList.get(mCurMusicIndex);
				if (mCurrentMusic != null) {
					updateUI();// 更新界面
					// 启动播放: a toggle already on fires no listener, so the picked song is
					// started here from the beginning.
					if (tBtn_paly.isChecked()) {
						mMediaUtil.reset();
						startPlay();
					} else {
						// Checking the toggle fires its listener, which goes through the
						// permission check before startPlay.
						tBtn_paly.setChecked(true);
					}
				} else {
					Log.e(TAG, "mCurrentMusic is null.");
				}
			} else if(intent.getAction().equals(MusicListActivity.ACTION_MUSIC_DEL)) {
				// Later songs shift down one after removal, so the index is recomputed; indexOf
				// gives -1 when the current song was the one removed, and the branches below
				// replace that.
				mMusicList.remove(music);
				mCurMusicIndex = mMusicList.indexOf(mCurrentMusic);

				if (mMusicList.size() == 0) {
					mCurMusicIndex = -1;
					mCurrentMusic = null;
					resetUI();
				} else if (music.equals(mCurrentMusic)) { // 如果删除的是正在播放的音乐
					// The first song becomes current but the toggle is unchecked, so it waits for
					// the user to press play.
					mMediaUtil.reset();
					mCurMusicIndex = 0;
					mCurrentMusic = mMusicList.get(mCurMusicIndex);
					updateUI();
					tBtn_paly.setChecked(false);
				}
				
			} else if (intent.getAction().equals(MusicListActivity.ACTION_MUSIC_ADD)) {
				// The list is reloaded from the database; only when no song was current does it
				// pick the first one, otherwise mCurrentMusic and mCurMusicIndex are left as they
				// were.
				refreshMusics();
				
				if (mMusicList.size() == 0) {
					resetUI();
					mCurMusicIndex = -1;
					mCurrentMusic = null;
				} else if (mCurrentMusic == null) {
					mCurMusicIndex = 0;
					mCurrentMusic = mMusicList.get(mCurMusicIndex);
					updateUI();
					tBtn_paly.setChecked(false);
				}
			} else if (intent.getAction().equals(MainActivity.ACTION_STOP_MUSIC)) {
				//关闭音乐
				tBtn_paly.setChecked(false);
			} else if (intent.getAction().equals(LeProxy.ACTION_GATT_DATA_AVAILABLE)) {
				// Byte 1 holds the command and byte 2 its state; the alarm-state command with 0x01
				// is handed to mHandler as message 0x0B.
				byte[] value = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
				if(value[1] == BleData.CMD3_ALARM_STATE && value[2] == 0x01){
					//震动闹钟接收到，停止音乐
					mHandler.sendEmptyMessage(0x0B);
				}
			}
		}
	};

	// 电话状态监听者
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Ringing and an active call both pause through the toggle; returning to idle does not
			// resume.
			if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				tBtn_paly.setChecked(false);
			}
		}
	};
	
	// 播放完毕监听者
	private final MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.e(TAG, "播放完毕播放下一首");
			playNextByPlayMode();
		}
	};
	
	// 处理闹钟提示，并更新SeekBar和txt_current的时间戳
	private final Handler mHandler = new Handler() {
		// Handles message 0x0B from the alarm broadcast, 6 from the dialog's confirm button, and
		// the empty messages the play timer posts. Every message, including the first two, then
		// refreshes the time labels and seek bar from the player.
		public void handleMessage(Message msg) {
			if(msg.what == 0x0B && isBuilder){
				tBtn_paly.setChecked(false);
				isBuilder = false;
                isStopAlarmDialog();
			}

			if(msg.what == 6){
				// Tells every connected device to turn its alarm off.
				LeProxy.getInstance().sendToAll(BleData.DATA_ALARM_OFF, LeProxy.uuid_char1);
			}

			try{
				MediaPlayer player = mMediaUtil.getMediaPlayer();
				if (player != null) {
					// The player reports milliseconds while the bar counts seconds; at 95,500 ms
					// of a 240,000 ms song the bar gets max 240 and progress 95.
					int current = player.getCurrentPosition();
					int duration = player.getDuration();
					txt_current.setText(DataHelper.millisecondsToMmss(current));
					txt_duration.setText(DataHelper.millisecondsToMmss(duration));
					seekBar.setMax(duration / 1000);
					seekBar.setProgress(current / 1000);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	// 播放进度操作监听
	private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The bar's value is whole seconds, converted to milliseconds for seekTo; progress 83
			// seeks to 83,000 ms.
			int seconds = seekBar.getProgress();
			String time = DataHelper.secondsToMmss(seconds);
			txt_current.setText(time);
			MediaPlayer player = mMediaUtil.getMediaPlayer();
			if (player != null) {
				try {
					player.seekTo(seconds * 1000);
					if (mMediaUtil.getState() == MediaUtil.STATE_PLAYING) {// 播放中才继续Timer线程
						startPlayTimer();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			} 
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Ticks stop while the user drags so the timer does not move the thumb under the
			// finger; onStopTrackingTouch restarts them only if the player is playing.
			stopPlayTimer();
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Fires for user drags and for the timer's setProgress alike, so the current-time
			// label follows both.
			String time = DataHelper.secondsToMmss(progress);
			txt_current.setText(time);
		}
	};

    /**
	 * 判断是否有播放权限，没有就动态发起申请
	 */
	private void playWithPermissionCheck() {
		// Playback starts only when RECORD_AUDIO and MODIFY_AUDIO_SETTINGS are both granted;
		// otherwise an explanation dialog or the system prompt is shown and the outcome arrives in
		// onRequestPermissionsResult.
		FragmentActivity activity = requireActivity();
		int recordAudioPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
		int modifyAudioPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS);

		if (recordAudioPermission == PackageManager.PERMISSION_GRANTED && modifyAudioPermission == PackageManager.PERMISSION_GRANTED) {

			startPlay();
		} else {
			// 是否应该显示权限请求
			String[] permissions = new String[]{
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.MODIFY_AUDIO_SETTINGS
			};
			boolean isDeniedRecordAudioPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
			boolean isDeniedModifyAudioPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.MODIFY_AUDIO_SETTINGS);
			// A true rationale flag means the user denied before without choosing never-ask-again,
			// so the explanation comes first; both buttons uncheck the toggle because nothing is
			// playing yet.
			if (isDeniedRecordAudioPermission || isDeniedModifyAudioPermission) {
				new AlertDialog.Builder(activity)
						.setCancelable(false)
						.setMessage(R.string.music_permission_tips)
						.setPositiveButton(R.string.to_grant_permission, (dialog, which) -> {
							// On a grant, onRequestPermissionsResult checks the toggle again,
							// which starts play.
							tBtn_paly.setChecked(false);
							requestPermissions(permissions, REQ_AUDIO_PERMISSIONS);
						})
						.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> tBtn_paly.setChecked(false))
						.show();
			} else {
				// 发起权限申请
				requestPermissions(permissions, REQ_AUDIO_PERMISSIONS);
			}
		}
	}

	/**
	 * Used after a never-ask-again denial, when the system prompt no longer appears, so the
	 * positive button sends the user to the app's settings page through MainActivity.
	 */
	private void showAudioPermissionRequest() {
		new AlertDialog.Builder(requireActivity())
				.setCancelable(false)
				.setMessage(R.string.music_permission_tips)
				.setPositiveButton(R.string.to_grant_permission, (dialog, which) -> {
					tBtn_paly.setChecked(false);
					((MainActivity) requireActivity()).goAppDetailsActivity();
				})
				.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> tBtn_paly.setChecked(false))
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// authority stays true only if every result in this request is granted.
		boolean authority = true;
		if(requestCode == REQ_AUDIO_PERMISSIONS){
			for (int i = 0; i < permissions.length; i++) {

				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					tBtn_paly.setChecked(false);
					// After a denial, a false rationale flag means never-ask-again was chosen, so
					// the settings dialog is offered.
					if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permissions[i])) {
						Log.e(TAG, "用户拒绝了权限 " + permissions[i]);
					} else {
						Log.e(TAG, "用户拒绝了权限 " + permissions[i] + " 且不再提醒");
						showAudioPermissionRequest();
					}
					authority = false;
				}
			}
			if (authority) {
				Log.i(TAG, "获得播放权限，开始播放");
				// A toggle that is already checked fires no listener, so play starts directly;
				// otherwise checking it starts play through the listener and the permission check,
				// which now passes.
				if(tBtn_paly.isChecked()) {
					startPlay();
				} else {
					tBtn_paly.setChecked(true);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the receiver's lifetime follows the
		// fragment rather than its view.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMusicReceiver, makeLocalFilter());
	}

	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		mMediaUtil = MediaUtil.getInstance(getActivity());
		mAudioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		mPlayModes = getResources().getStringArray(R.array.music_play_modes);
		// Call-based pausing is set up only if READ_PHONE_STATE is already granted; this page does
		// not request it.
		listenPhoneState();
		// initMusicList must set mCurrentMusic before initView calls updateUI, and restore runs
		// last so saved values override that choice.
		initMusicList();// 初始化音乐列表
		View view = inflater.inflate(R.layout.fragment_music, null);
		initView(view);// 初始化界面
		restore(savedInstanceState);// 恢复数据及播放状态
		return view;
	}

	/**
	 * Mutes or unmutes the whole music stream through AudioManager, not only this player.
	 */
	private void mute(boolean muted){
		//静音
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
	}
	public void cancelMute(){
		// Unchecking the sound toggle runs its listener, which unmutes the stream.
		tBtn_sound.setChecked(false);
	}
	public boolean isMute(){
		// Reports false before the view exists.
		return tBtn_sound == null ? false : tBtn_sound.isChecked();
	}
	private IntentFilter makeLocalFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicListActivity.ACTION_MUSIC_SELECTED);
		filter.addAction(MusicListActivity.ACTION_MUSIC_DEL);
		filter.addAction(MusicListActivity.ACTION_MUSIC_ADD);
		filter.addAction(MainActivity.ACTION_STOP_MUSIC);
		filter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);
		return filter;
	}
	
	/**
	 * Picks the first song when the database has any; with an empty list the index and song are
	 * left unchanged.
	 */
	private void initMusicList() {
		refreshMusics();// 刷新数据

		if (mMusicList.size() > 0) {
			mCurMusicIndex = 0;
			mCurrentMusic = mMusicList.get(mCurMusicIndex);
		}
	}
	
	private void refreshMusics() {
		// A MusicDB is opened for each load and closed right after; the result replaces mMusicList
		// rather than merging into it.
		MusicDB mDB = new MusicDB(getActivity());
		mMusicList = mDB.getAllMusic();
		mDB.close();
	}

	private void initView(View v) {
		v.findViewById(R.id.btn_drawer_menu).setOnClickListener(this);
		img_dir = (ImageView) v.findViewById(R.id.music_img_dir);
		img_cd = (ImageView) v.findViewById(R.id.music_img_cd);
		img_magnetic_head = (ImageView) v.findViewById(R.id.music_img_magnetic_head);
		img_magnetic_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tone arm flips the play toggle, and does nothing when there is no
				// song.
				if (mMusicList == null || mMusicList.size() ==0) {
					return;
				}
				tBtn_paly.setChecked(!tBtn_paly.isChecked());
			}
		});
		img_playmode = (ImageView) v.findViewById(R.id.music_img_playmode);
		img_prev = (ImageView) v.findViewById(R.id.music_img_previous);
		img_next = (ImageView) v.findViewById(R.id.music_img_next);
		img_dir.setOnClickListener(this);
		img_playmode.setOnClickListener(this);
		img_prev.setOnClickListener(this);
		img_next.setOnClickListener(this);

		txt_song_name = (TextView) v.findViewById(R.id.music_txt_song_name);
		txt_current = (TextView) v.findViewById(R.id.music_txt_current);
		txt_duration = (TextView) v.findViewById(R.id.music_txt_duration);
		seekBar = (SeekBar) v.findViewById(R.id.music_seekBar);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

		tBtn_paly = (ToggleButton) v.findViewById(R.id.music_tBtn_play);
		tBtn_paly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking goes through the permission check; unchecking pauses the player, stops
				// the disc and the timer and lifts the tone arm image.
				if(isChecked) {
					playWithPermissionCheck();
				} else {
					img_cd.clearAnimation();
					img_magnetic_head.setImageResource(R.mipmap.music_magnetic_head);
					mMediaUtil.pause();
					stopPlayTimer();
				}
			}
		});
		tBtn_sound = (ToggleButton) v.findViewById(R.id.music_tBtn_sound);
		tBtn_sound.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mute(isChecked);
			}
		});

		initAnimation();// 初始化动画

		// updateUI needs the views bound above, so it runs only after them and only when
		// initMusicList chose a song.
		if (mCurrentMusic != null) {
			updateUI();
		}

		SharedPreferencesUtil spUtil = new SharedPreferencesUtil(getActivity());
		// updatePlayMode also writes the value straight back to preferences.
		mCurrentPlayMode = spUtil.getPlayMode();// 读取用户设置的播放模式
		updatePlayMode();// 更新播放模式的显示图标
	}

	/**
	 * 开始播放音乐
	 */
	private void startPlay() {
		// Focus is requested on every start so that later focus changes reach onAudioFocusChange.
		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		// 旋转动画
		img_cd.startAnimation(mRotateAnimation);
		img_magnetic_head.setImageResource(R.mipmap.music_magnetic_head_playing);
		startPlayTimer();// SeekBar跟随启动
		
		File file = new File(mCurrentMusic.data);
		if (!file.exists()) {
			Utoast.show(getActivity(), R.string.music_not_exist);
			
			// A vanished file is dropped from the list and handleDeletedMusic picks and plays
			// another song.
			handleDeletedMusic();
		} else {
			// The bar's seconds give the start offset, so a saved or dragged position carries into
			// a fresh play; progress 42 starts at 42,000 ms.
			int progress = this.seekBar.getProgress();
			int position = progress * 1000;

			int state = mMediaUtil.getState();
			// Only the idle and paused states start the player; in any other state the animation
			// and timer start but the player is left as it is.
			switch (state) {
				case MediaUtil.STATE_IDLE:
					mMediaUtil.play(mCurrentMusic, position, mOnCompletionListener);
					break;
				case MediaUtil.STATE_PAUSED:
					// 重新点击播放相同的音乐/音乐缓存未清除则继续播放，否则以选中的音乐重播
					if (mMediaUtil.getMusic().isEmpty()) {
						mMediaUtil.play(mCurrentMusic, position, mOnCompletionListener);
					} else {
						if (mMediaUtil.getCurrentMusic().equals(mCurrentMusic)) {
							mMediaUtil.playContinue();
						} else {
							mMediaUtil.play(mCurrentMusic, position, mOnCompletionListener);
						}
					}
					break;
			}
		}
	}

	/**
	 * 持久化存储当前播放模式
	 */
	private void savePlayMode() {
		SharedPreferencesUtil spUtil = new SharedPreferencesUtil(getActivity());
		spUtil.setPlayMode(mCurrentPlayMode);// 保存用户设置的播放模式
	}

	/**
	 * 更新当前播放模式图标
	 */
	private void updatePlayMode() {
		// Saving on every icon update means the value just read at view creation is written back
		// too.
		savePlayMode();
		switch (mCurrentPlayMode) {
		case Music.PLAY_LOOPING:// 列表循环播放
			img_playmode.setImageResource(R.mipmap.music_mode_looping);
			break;
		case Music.PLAY_RANDOM:// 随机播放
			img_playmode.setImageResource(R.mipmap.music_mode_random);
			break;
		case Music.PLAY_SINGLE:
			img_playmode.setImageResource(R.mipmap.music_mode_single);
			break;

		default:
			break;
		}
	}

	/**
	 * 监听电话状态
	 */
	@SuppressLint("MissingPermission")
	private void listenPhoneState() {
		if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			if (mTelephonyManager == null) {
				mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			}
			mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_drawer_menu:
				MainActivity activity = (MainActivity) getActivity();
				activity.openDrawer();
				break;
			case R.id.music_img_dir:
				Intent intent = new Intent(getActivity(), MusicListActivity.class);
				// The result for request 0 goes only to the superclass; list changes come back as
				// local broadcasts instead.
				startActivityForResult(intent, 0);
				break;
			case R.id.music_img_playmode:
				// Steps from PLAY_LOOPING up by one and wraps PLAY_SINGLE back to PLAY_LOOPING, so
				// the cycle visits every mode only if the three constants are consecutive with
				// PLAY_SINGLE largest, and the music_play_modes names must follow that order.
				mCurrentPlayMode = mCurrentPlayMode == Music.PLAY_SINGLE ? Music.PLAY_LOOPING : mCurrentPlayMode + 1;
				Utoast.show(getActivity(), mPlayModes[mCurrentPlayMode]);
				updatePlayMode();
				break;
			case R.id.music_img_previous:
				prev();
				break;
			case R.id.music_img_next:
				next();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initAnimation() {
		// Turns the disc about its own centre once every 3 seconds without end at a steady rate;
		// startPlay starts it and the toggle's pause path clears it.
		mRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F,
				Animation.RELATIVE_TO_SELF, 0.5F);
		mRotateAnimation.setDuration(3000);// 持续时间
		mRotateAnimation.setFillAfter(true);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);// 设置无限次
		mRotateAnimation.setInterpolator(new LinearInterpolator());// 匀速
	}
	
	/**
	 * Moves mCurMusicIndex by the play mode and plays that song from the start. In list-loop mode
	 * the last index wraps to 0 and -1 becomes 0, so index 2 of 3 songs goes to 0; random mode
	 * draws from the list size; single mode keeps the index, so the same song replays.
	 */
	private void playNextByPlayMode() {
		switch (mCurrentPlayMode) {
			case Music.PLAY_LOOPING:// 列表循环播放
				if (mMusicList.size() > 0) {
					if (mCurMusicIndex >= mMusicList.size() - 1) {
						mCurMusicIndex = 0;
					} else if (mCurMusicIndex < mMusicList.size() - 1) {
						mCurMusicIndex++;
					}
				}
				break;
			case Music.PLAY_RANDOM://随机播放
				mCurMusicIndex = DataHelper.random(mMusicList.size());
				break;
			case Music.PLAY_SINGLE://单曲循环，不考虑
				break;
		}
		
		Log.e(TAG,"mCurMusicIndex = " + mCurMusicIndex + ", size = " + mMusicList.size());
		// An index outside the list makes get throw; the catch logs it and nothing plays.
		try {
			mCurrentMusic = mMusicList.get(mCurMusicIndex);
			
			File file = new File(mCurrentMusic.data);
			if (file.exists()) {
				Log.e(TAG, "正常播放下一首");
				updateUI();				
				boolean isPlayOK = false;
				int failCount = 0;
				// Up to 10 attempts start the same song, stopping at the first success.
				do {
					isPlayOK = mMediaUtil.play(mCurrentMusic, 0, mOnCompletionListener);
					failCount++;
					
					if (isPlayOK) {
						break;
					}
				} while (failCount != 10);
				
				if (!isPlayOK) {
					Log.e(TAG, "连续0次播放失败!!!");
				}
			} else {
				// handleDeletedMusic removes this song and calls back into this method, so the two
				// repeat until an existing file is found or the list is empty, one removal per
				// round.
				handleDeletedMusic();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 无论顺序还是随机，当删除了正在播放的歌曲时，只需要把不存在的歌曲从列表中移除，然后播放
	 * mCurMusicIndex位置的歌曲即可
	 */
	private void handleDeletedMusic() {
		// Removal goes by equals on the current song, while mCurMusicIndex keeps the position that
		// song held, which the branches below rely on.
		mMusicList.remove(mCurrentMusic);
		if (mMusicList.size() == 0) {
			Log.e(TAG, "删除殆尽");
			mCurMusicIndex = -1;
			mCurrentMusic = null;
			resetUI();
		} else {
			// After the removal, the song that followed the deleted one has moved into the current
			// index, so the index is stepped back one and playNextByPlayMode steps it forward onto
			// that song in list-loop mode. Example: list A,B,C playing A at 0; A is removed,
			// leaving B,C; the index goes to -1 and list-loop mode moves it to 0, which is B.
			// Single-loop mode does not move the index, so it keeps it on that song.
			if (mCurMusicIndex < mMusicList.size()) {
				Log.e(TAG, "继续播放下一首");
				if (mCurrentPlayMode != Music.PLAY_SINGLE) {
					mCurMusicIndex--;
				}
				playNextByPlayMode();
			} else { // 所删除的歌曲是最后一首了
				Log.e(TAG, "播放第一首");
				// When the removed song was the last one, the index is set to the last entry so
				// that list-loop mode wraps to the first song (single-loop mode takes it directly).
				mCurMusicIndex = mCurrentPlayMode == Music.PLAY_SINGLE ? 0 : mMusicList.size() - 1;
				playNextByPlayMode();
			}
		}
	}

	/**
	 * 上一首
	 */
	private void prev() {
		// Does nothing with an empty list.
		if (mMusicList.size() == 0) {
			return;
		}

		if (mCurrentPlayMode == Music.PLAY_RANDOM) {//随机播放
			mCurMusicIndex = DataHelper.random(mMusicList.size());
		} else {
			// In list order the index steps back one and wraps from 0 to the last song, so index 0
			// of 5 goes to 4.
			if (mCurMusicIndex > 0) {//从索引最后开始直接-1
				mCurMusicIndex = mCurMusicIndex - 1;
			} else if (mCurMusicIndex == 0) {//到达索引头时， index=size-1
				mCurMusicIndex = mMusicList.size() - 1;
			}
		}

		try {
			mCurrentMusic = mMusicList.get(mCurMusicIndex);
			File file = new File(mCurrentMusic.data);
			if (file.exists()) {
				mCurrentMusic = mMusicList.get(mCurMusicIndex);
				updateUI();
				if (mMediaUtil.getState() == MediaUtil.STATE_PLAYING) { // 上一首时处于播放中，直接播放而不是暂停转播放的就不管了				
					mMediaUtil.play(mCurrentMusic, 0, mOnCompletionListener);
				} else {
					mMediaUtil.reset();
				}
			} else {
				mMusicList.remove(mCurrentMusic);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下一首
	 */
	private void next() {
		// Does nothing with an empty list.
		if (mMusicList.size() == 0) {
			return;
		}

		if (mCurrentPlayMode == Music.PLAY_RANDOM) {
			mCurMusicIndex = DataHelper.random(mMusicList.size());
		} else {
			// Forward counterpart of prev: index 4 of 5 wraps to 0, and -1 becomes 0 through the
			// first branch.
			if (mCurMusicIndex < mMusicList.size() - 1) {
				mCurMusicIndex = mCurMusicIndex + 1;
			} else if (mCurMusicIndex > -1 && mCurMusicIndex == mMusicList.size() - 1) {
				mCurMusicIndex = 0;
			}
		}

		try {
			mCurrentMusic = mMusicList.get(mCurMusicIndex);
			
			File file = new File(mCurrentMusic.data);
			if (file.exists()) {
				mCurrentMusic = mMusicList.get(mCurMusicIndex);
				updateUI();
				if (mMediaUtil.getState() == MediaUtil.STATE_PLAYING) {
					mMediaUtil.play(mCurrentMusic, 0, mOnCompletionListener);
				} else {
					mMediaUtil.reset();
				}
			} else {
				mMusicList.remove(mCurrentMusic);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used once the list is empty: clears the labels and disables the toggle and tone arm so
	 * nothing can start. Unchecking runs the toggle's pause path before the player is released.
	 */
	private void resetUI() {
		txt_song_name.setText(R.string.music_no_song);
		txt_current.setText("00:00");
		txt_duration.setText("00:00");
		seekBar.setProgress(0);
		tBtn_paly.setChecked(false);
		tBtn_paly.setEnabled(false);
		img_magnetic_head.setEnabled(false);
				
		mMediaUtil.relase();
	}

	/**
	 * 更新音乐显示，包括歌名和歌手等
	 */
	private void updateUI() {
		// Needs a non-null mCurrentMusic; a 185,000 ms song gives the bar max 185. It re-enables
		// the controls that resetUI disabled.
		txt_song_name.setText(mCurrentMusic.title + " - " + mCurrentMusic.artist);
		txt_duration.setText(DataHelper.millisecondsToMmss(mCurrentMusic.duration));
		seekBar.setMax(mCurrentMusic.duration / 1000);
		seekBar.setProgress(0);
		tBtn_paly.setEnabled(true);
		img_magnetic_head.setEnabled(true);
	}

	/**
	 * 开启线程跟随音乐进度
	 */
	private void startPlayTimer() {
		// The first tick comes one second after start and then one every second; the task runs on
		// the Timer's thread and only posts a message, leaving view updates to mHandler.
		if (mPlayTimer == null) {
			mPlayTimer = new Timer();	
			mPlayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.obtainMessage().sendToTarget();
				}
			}, 1000, 1000);
		}
	}

	/**
	 * 停止跟随
	 */
	private void stopPlayTimer() {
		if (mPlayTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is nulled and
			// startPlayTimer makes a new one.
			mPlayTimer.cancel();
			mPlayTimer = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.e(TAG, "onSaveInstanceState()");
		// mCurrentMusic may be null; restore then treats it as nothing to resume.
		outState.putParcelable(Music.PARCELABLE_KEY, mCurrentMusic);
		outState.putInt(MUSIC_PROGRESS, seekBar.getProgress());
		// Only PLAYING counts, so a paused song is not resumed, and restore resets the player
		// instead.
		outState.putBoolean(PLAY_STATE, mMediaUtil.getState() == MediaUtil.STATE_PLAYING);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 恢复Fragment销毁前保存的信息
	 */
	public void restore(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			Log.e(TAG, "restore() - savedInstanceState is null");
			return;
		}

		// 恢复数据
		mCurrentMusic = savedInstanceState.getParcelable(Music.PARCELABLE_KEY);
		seekBar.setProgress(savedInstanceState.getInt(MUSIC_PROGRESS, 0));
		boolean state = savedInstanceState.getBoolean(PLAY_STATE);

		if (mCurrentMusic != null && state) {
			// Checking runs startPlay through the permission check, which reads the restored
			// progress as the start offset; that is why it comes before updateUI, which sets the
			// bar back to 0.
			tBtn_paly.setChecked(true);
			updateUI();
		} else {
			mMediaUtil.reset();// 重置释放掉无数据
		}
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy()");
		stopPlayTimer();// 先停止计时
		mMediaUtil.relase();// 再释放播放器
		if (mTelephonyManager != null) {
			// Stops call-state callbacks so the listener no longer touches this fragment's views.
			mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMusicReceiver);		
		super.onDestroy();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only a permanent loss pauses; short losses set the music stream to volume 3, and
		// LOSS_TRANSIENT also asks for focus again at once.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.i(TAG,"onAudioFocusChange() - AUDIOFOCUS_GAIN");
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Another app plays now: the page stops as a pause stops it.
				tBtn_paly.setChecked(false);
				Log.i(TAG,"onAudioFocusChange() - AUDIOFOCUS_LOSS");
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, AudioManager.FLAG_PLAY_SOUND);
				if(mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					Log.e(TAG,"请求AudioFocus失败");
				}
				Log.i(TAG,"onAudioFocusChange() - AUDIOFOCUS_LOSS_TRANSIENT");
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, AudioManager.FLAG_PLAY_SOUND);
				Log.i(TAG,"onAudioFocusChange() - AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				break;
			default:
				Log.e(TAG, "onAudioFocusChange() - focusChange = " + focusChange);
				break;
		}
	}
	/**
	 * Shows a non-cancelable dialog after the device's alarm stopped the music. Both buttons set
	 * isBuilder back so a later alarm can show it again, and only the positive one sends message
	 * 6, which makes mHandler tell the devices to turn the alarm off.
	 */
	private void isStopAlarmDialog(){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		TextView tv = new TextView(getActivity());
		tv.setText(R.string.tip);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		builder.setCustomTitle(tv);
		builder.setMessage(getString(R.string.alarm_tips));
		builder.setNegativeButton(getString(R.string.alarm_n), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isBuilder = true;
				keepDialog(dialog,false);
			}
		});
		builder.setPositiveButton(getString(R.string.alarm_y), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isBuilder = true;
				mHandler.sendEmptyMessage(0x06);
				keepDialog(dialog,false);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 强制关闭对话框
	 *
	 * @param keep 为false时把mShowing置为true，使dismiss()生效
	 */
	private void keepDialog(DialogInterface dlg, boolean keep) {
		// If the field lookup or set throws, dismiss is skipped as well because it sits in the
		// same try, and the failure is only logged.
		try {
			Field field = android.app.Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dlg, !keep);
			dlg.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
