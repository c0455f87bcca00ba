/*
 * Stores the music play mode in the Constants.SETTINGS preferences file through one editor made at
 * construction, committing synchronously after each change.
 */
package com.telvitor.ble_light.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.entity.Music;

public class SharedPreferencesUtil {
  private SharedPreferences sp;
  private SharedPreferences.Editor editor;

  private final String KEY_PLAY_MODE = "play_mode";

  public SharedPreferencesUtil(Context context) {
    sp = context.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
    editor = sp.edit();
  }

  public void setPlayMode(int mode) {
    editor.putInt(KEY_PLAY_MODE, mode);
    editor.commit();
  }

  public int getPlayMode() {
    // Defaults to Music.PLAY_LOOPING until a mode is saved.
    return sp.getInt(KEY_PLAY_MODE, Music.PLAY_LOOPING);
  }

  /**
   * Removes every key in the settings file, not only the play mode.
   */
  public void clear() {
    editor.clear();
    editor.commit();
  }
}
