/*
 * Plays local audio tracks found through MediaStore with one shared MediaPlayer and turns the
 * playback waveform into light commands sent to connected devices. play() resets or creates the
 * player, and onPrepared seeks and starts it; the Visualizer tied to the player's session then
 * calls onWaveFormDataCapture, which averages the waveform and sends a colour command when the
 * level moves. When the level stays flat on a track not yet known to give data, a timer replays
 * levels from a bundled text resource instead. mSendAble and a 125 ms send timer keep commands
 * apart, and state gates both paths.
 */
package com.telvitor.ble_light.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.Music;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaUtil implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, Visualizer.OnDataCaptureListener {

  private static final String TAG = MediaUtil.class.getSimpleName();

  private static MediaUtil mInstance;
  private MediaPlayer mMediaPlayer;
  private Equalizer mEqualizer;//均衡器
  private Visualizer mVisualizer;
  private Context context;
  private Music mCurrentMusic;
  private MediaPlayer.OnCompletionListener mCompletionListener;

  public static final int STATE_IDLE = 0;
  public static final int STATE_PLAYING = 1;
  public static final int STATE_PAUSED = 2;

  /**
   * One of the STATE_* values, set by onPrepared, playContinue, pause, reset and setState; only
   * STATE_PLAYING lets levels turn into commands.
   */
  private int state = STATE_IDLE;
  /**
   * Millisecond offset that onPrepared seeks to, kept so onError can restart the track at the same
   * point.
   */
  private int startPosition;
  /**
   * Consecutive waveform captures whose level moved by less than 2; reaching 50 starts the dummy
   * timer.
   */
  private int mCounter;
  /**
   * Last average level that caused a send; 128 is the midpoint of the 0..255 range the capture
   * loop produces.
   */
  private int mCurWave = 128;
  /**
   * Same role as mCurWave for levels read from the waveform resource.
   */
  private int mDummyCurWave = 128;
  /**
   * True only while a track may still turn out to give no waveform data; the first real change
   * clears it, so the dummy timer can't start later in that track.
   */
  private boolean mIsNeedCount = true;
  /**
   * Cleared when a command goes out and set again by the send timer, so sends are at least
   * SEND_INTERVAL ms apart.
   */
  private boolean mSendAble = true;
  /**
   * Advances after each send and wraps from 6 back to 0.
   */
  private int colorIndex;//颜色索引
  private static final int SEND_INTERVAL = 125;

  Timer mDummyTimer;
  private BufferedReader mDummyReader;
  private Timer mSendTimer;

  private MediaUtil(Context context) {
    this.context = context;
  }

  /**
   * Keeps the Context from the first call; contexts passed later are ignored.
   */
  public static MediaUtil getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new MediaUtil(context);
    }
    return mInstance;
  }

  public Music getCurrentMusic() {
    return mCurrentMusic;
  }

  /**
   * Returns an empty list when read permission is missing on API 23+ or the query gives no cursor;
   * otherwise one Music per row, sorted by artist descending.
   */
  public List<Music> getMusic() {
    List<Music> musicList = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        Log.e(TAG, "获取媒体文件，没有 READ_EXTERNAL_STORAGE 权限");
        return musicList;
      }
    }

    Uri mAudioUri = MediaStore.Audio.Media.getContentUri("external");
    // projection：选择列，查询的列
    String[] projection = new String[]{
        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media
        .TITLE,
        MediaStore.Audio.Media.DURATION};

    // selectionArgs：条件值
    String[] selectionArgs = null;
    // sortOrder：排序
    String sortOrder = MediaStore.Audio.Media.ARTIST + " desc";
    // 获取内容解析者对象
    ContentResolver resolver = context.getContentResolver();
    // 进行扫描文件
    Cursor cursor = resolver.query(mAudioUri, projection, null, selectionArgs, sortOrder);
    Log.e(TAG, "####### cursor=" + cursor);
    if (cursor == null) {
      return musicList;
    }
    // Column indexes follow the projection order: id, artist, file path, title, duration.
    while (cursor.moveToNext()) {
      Music music = new Music();
      music._id = cursor.getInt(0);
      music.artist = cursor.getString(1);
      music.data = cursor.getString(2);
      music.title = cursor.getString(3);
      music.duration = cursor.getInt(4);
      musicList.add(music);
    }
    cursor.close();
    return musicList;
  }

  /**
   * Runs only while no player exists; the Visualizer and Equalizer attach to the new player's
   * audio session id, so they are rebuilt along with it.
   */
  private void initMediaPlayer() {
    if (mMediaPlayer == null) {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mMediaPlayer.setOnPreparedListener(this);
      mMediaPlayer.setOnErrorListener(this);
      mMediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

      // Waveform and FFT callbacks are both requested at half the maximum capture rate; only the
      // waveform one does any work.
      mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
      //设置数据捕获大小 - 将其设置为支持的范围的最大值是明智的
      mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
      //设置音效数据各种类型 （波形，傅里叶）的捕获监听器
      mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, true);

      mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
      // 启用均衡控制效果
      mVisualizer.setEnabled(true);
      mEqualizer.setEnabled(true);
    }
  }

  /**
   * Returns true once preparation has begun, not when sound starts; onPrepared starts playback.
   * mCurWave and mCounter restart so the new track is first compared against 128.
   */
  public boolean play(Music music, int position, MediaPlayer.OnCompletionListener listener) {
    if (music == null) {
      return false;
    }
    mCurrentMusic = music;
    mCompletionListener = listener;
    startPosition = position;
    mCurWave = 128;
    mCounter = 0;

    // A dummy value outside these three cases leaves mIsNeedCount as the previous track left it.
    switch (music.dummy) {
      case Music.DUMMY_NOT_YET_PLAYED:
        mIsNeedCount = true;
        break;
      case Music.DUMMY_CANNOT_OBTAIN_AUDIO_DATA:
        mIsNeedCount = false;
        break;
      case Music.DUMMY_CAN_OBTAIN_AUDIO_DATA:
        mIsNeedCount = false;
        break;
    }
    if (playByPath(music.data)) {
      // The completion listener is attached only after the data source was accepted.
      mMediaPlayer.setOnCompletionListener(listener);
      return true;
    } else {
      return false;
    }
  }

  /**
   * A used player must be reset before setDataSource, also one still preparing a track (its state
   * is still IDLE). A missing player is created fresh instead.
   */
  private boolean playByPath(String path) {
    if (mMediaPlayer == null) {
      initMediaPlayer();
    } else {
      switch (state) {
        case STATE_IDLE:
          reset();
          break;
        case STATE_PLAYING:
        case STATE_PAUSED:
        default:
          reset();
          break;
      }
    }
    // The previous track's dummy level stream stops before the new source is set.
    try {
      stopDummyTimer();
      mMediaPlayer.setDataSource(path);
      mMediaPlayer.prepareAsync();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Resumes the player; state becomes PLAYING only if start() doesn't throw.
   */
  public void playContinue() {
    if (mMediaPlayer != null) {
      try {
        mMediaPlayer.start();
        state = STATE_PLAYING;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Does nothing unless the player is currently playing, so state is otherwise left as it was.
   */
  public void pause() {
    if (mMediaPlayer != null) {
      if (mMediaPlayer.isPlaying()) {
        try {
          mMediaPlayer.pause();
          state = STATE_PAUSED;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns the player to idle so a new data source can be set; the player object itself is kept.
   */
  public void reset() {
    if (mMediaPlayer != null) {
      if (mMediaPlayer.isPlaying()) {
        mMediaPlayer.stop();
      }
      mMediaPlayer.reset();
      state = STATE_IDLE;
    }
  }

  /**
   * Since mMediaPlayer becomes null here, the next play() builds a new player with new effects.
   */
  public void relase() {
    releaseMediaPlayer();
    releaseVisualizer();
    releaseEqualizer();
    stopDummyTimer();
  }

  private void releaseMediaPlayer() {
    if (mMediaPlayer != null) {
      if (mMediaPlayer.isPlaying()) {
        mMediaPlayer.stop();
      }
      mMediaPlayer.release();
      mMediaPlayer = null;
      state = STATE_IDLE;
    }
  }

  private void releaseEqualizer() {
    if (mEqualizer != null) {
      mEqualizer.release();
    }
  }

  private void releaseVisualizer() {
    if (mVisualizer != null) {
      mVisualizer.release();
      mVisualizer = null;
    }
  }

  /**
   * Logs the cause, drops the player and its effects and restarts the current track from
   * startPosition on a new one. Returning true marks the error as handled.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        Log.e(TAG, "MediaPlayer.MEDIA_ERROR_SERVER_DIED");
        break;
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        Log.e(TAG, "MediaPlayer.MEDIA_ERROR_UNKNOWN");
        break;
    }
    switch (extra) {
      case MediaPlayer.MEDIA_ERROR_IO:
        Log.e(TAG, "MediaPlayer.MEDIA_ERROR_IO");
        break;
      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        Log.e(TAG, "MediaPlayer.MEDIA_ERROR_MALFORMED");
        break;
      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        Log.e(TAG, "MediaPlayer.MEDIA_ERROR_TIMED_OUT");
        break;
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        Log.e(TAG, "MediaPlayer.MEDIA_ERROR_UNSUPPORTED");
        break;
      default:
        Log.e(TAG, "onError() - extra = " + extra);
        break;
    }
    // relase() nulls mMediaPlayer, so the play() after it goes through initMediaPlayer and gets a
    // fresh player.
    mp.reset();
    relase();
    play(mCurrentMusic, startPosition, mCompletionListener);
    return true;
  }

  /**
   * Called once prepareAsync finishes; seeks before starting, so a startPosition of 30000 resumes
   * 30 s into the track.
   */
  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    try {
      mediaPlayer.seekTo(startPosition);
      mediaPlayer.start();
      state = STATE_PLAYING;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public MediaPlayer getMediaPlayer() {
    return mMediaPlayer;
  }

  public int getState() {
    return state;
  }

  /**
   * Lets callers override state, which gates both the waveform and the dummy send paths.
   */
  public void setState(int state) {
    this.state = state;
  }

  /**
   * Ignored while sending is throttled or playback isn't PLAYING.
   */
  @Override
  public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
    if (mSendAble) {
      if (state == STATE_PLAYING) {
        int total = 0;
        int length = 0;
        // Bytes are read as unsigned 0..255 and every 18th is averaged; a 1024-byte capture
        // samples indexes 0, 18, ..., 1008, which is 57 values.
        for (int i = 0, count = waveform.length; i < count; i += 18) {//每隔18个采样点取一个无符号值求平均
          total = total + (waveform[i] < 0 ? waveform[i] + 256 : waveform[i]);
          length++;
        }
        int avg = total / length;
        int delta = avg - mCurWave;
        // A change under 2 counts as flat; returning here leaves mCurWave unchanged, and 50 flat
        // captures in a row on a track still being counted start the dummy timer.
        if (Math.abs(delta) < 2) {
          if (mIsNeedCount) {
            if (++mCounter == 50) {
              startDummyTimer();
            }
          }
          return;
        }
        // A real change shows the track gives data: counting stops for this track and any dummy
        // playback ends.
        mCounter = 0;
        mIsNeedCount = false;
        stopDummyTimer();

        LightDB db = new LightDB(context);
        // The size of the change drives the command, e.g. avg 140 against mCurWave 128 gives
        // getMusicData(colorIndex, 12, 16).
        byte[] msg = DataHelper.getMusicData(colorIndex, Math.abs(delta), Math.abs(delta) + 4);
        // 遍历连接的设备，发送命令
        for (String str : LeProxy.getInstance().getConnectedDevices()) {
          // mSendAble is cleared for every connected device, but only lights whose stored type
          // exceeds 2 get the message; with no devices it stays true and no send timer starts.
          mSendAble = false;
          if (db.selectLight(str).type > 2)
            LeProxy.getInstance().sendMsg(str, msg, LeProxy.uuid_char1);
        }
        db.close();
        if (colorIndex == 6) {
          colorIndex = 0;
        } else {
          colorIndex++;
        }
        mCurWave = avg;
        if (!mSendAble) {
          startSendTimer(SEND_INTERVAL);
        }
      }
    }
  }

  @Override
  public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
  }

  /**
   * One-shot: after time ms the task re-enables sending and drops the timer; a call while one is
   * pending does nothing.
   */
  private void startSendTimer(final int time) {
    if (mSendTimer == null) {
      mSendTimer = new Timer();
      mSendTimer.schedule(new TimerTask() {
        public void run() {
          mSendAble = true;
          stopSendTimer();
        }
      }, time);
    }
  }

  private void stopSendTimer() {
    if (mSendTimer != null) {
      mSendTimer.cancel();
      mSendTimer = null;
    }
  }

  /**
   * Does nothing if already running. Otherwise, every 100 ms starting at once, reads the next 4
   * characters of the resource as an integer level and sends like onWaveFormDataCapture, compared
   * against mDummyCurWave; at end of file read returns -1 and nothing is sent.
   */
  private void startDummyTimer() {
    if (mDummyTimer == null) {
      InputStream rawStream = context.getResources().openRawResource(R.raw.little_apple_waveform);
      InputStreamReader reader = null;
      try {
        reader = new InputStreamReader(rawStream, "gbk");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // Kept in a field so stopDummyTimer can close it.
      final BufferedReader bufferedReader = mDummyReader = new BufferedReader(reader);
      mDummyTimer = new Timer();
      mDummyTimer.schedule(new TimerTask() {

        @Override
        public void run() {
          if (mSendAble) {
            if (state == STATE_PLAYING) {
              try {
                char[] buffer = new char[4];
                if (bufferedReader.read(buffer) != -1) {
                  int avg = Integer.parseInt(new String(buffer).trim());
                  int delta = avg - mDummyCurWave;
                  if (Math.abs(delta) < 2) {
                    return;
                  }
                  LightDB db = new LightDB(context);
                  byte[] msg = DataHelper.getMusicData(colorIndex, Math.abs(delta), Math.abs(delta) + 4);
                  for (String str : LeProxy.getInstance().getConnectedDevices()) {
                    mSendAble = false;
                    if (db.selectLight(str).type > 2)
                      LeProxy.getInstance().sendMsg(str, msg, LeProxy.uuid_char1);
                  }
                  db.close();
                  if (colorIndex == 6) {
                    colorIndex = 0;
                  } else {
                    colorIndex++;
                  }

                  mDummyCurWave = avg;
                  if (!mSendAble) {
                    startSendTimer(SEND_INTERVAL);
                  }
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }, 0, 100);
    }
  }

  /**
   * Nulled so the next startDummyTimer reopens the file from the beginning; the open file is closed.
   */
  private void stopDummyTimer() {
    if (mDummyTimer != null) {
      mDummyTimer.cancel();
      mDummyTimer = null;
      try {
        mDummyReader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
