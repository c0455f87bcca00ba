/*
 * Keeps music entries in table_music keyed by audio_id, using a writable database opened from
 * DBHelper in the constructor and released by close(). getAllMusic reads every row back and calls
 * deleteMusic for any entry whose data path no longer names an existing file, so reading the list
 * also removes stale rows from the table.
 */
package com.telvitor.ble_light.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvitor.ble_light.entity.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicDB {
	private final String TAG = "MusicDB";
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	
	public MusicDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Skips the insert when a row already has this audio_id, so adding the same track twice keeps
	 * the first row.
	 */
	public void insertMusic(Music music) {
		String sql = "select audio_id from table_music where audio_id = " + music._id;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			Log.e(TAG, "insertMusic() - Already exist!");
		} else {
			sql = "insert into table_music(audio_id, title, artist, data, duration, dummy) values (?,?,?,?,?,?)";
			Object[] args = new Object[6];
			args[0] = music._id;
			args[1] = music.title;
			args[2] = music.artist;
			args[3] = music.data;
			args[4] = music.duration;
			args[5] = music.dummy;
			db.execSQL(sql, args);
		}
		cursor.close();
	}
	
	public void deleteMusic(int audio_id) {
		String sql = "delete from table_music where audio_id = " + audio_id;
		db.execSQL(sql);
	}
	
	public List<Music> getAllMusic() {
		List<Music> list = new ArrayList<Music>();
		String sql = "select * from table_music";
		Cursor cursor = db.rawQuery(sql, null);
		while(cursor.moveToNext()) {
			Music music = new Music();
			music._id = cursor.getInt(cursor.getColumnIndex("audio_id"));
			music.title = cursor.getString(cursor.getColumnIndex("title"));
			music.artist = cursor.getString(cursor.getColumnIndex("artist"));
			music.data = cursor.getString(cursor.getColumnIndex("data"));
			music.duration = cursor.getInt(cursor.getColumnIndex("duration"));
			music.dummy = cursor.getInt(cursor.getColumnIndex("dummy"));
			File file = new File(music.data);
			if(file.exists()) {
				try {
					list.add(music);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			} else {
				// Deletes the row while the cursor over the same table is still being walked; the
				// entry is also left out of the returned list.
				deleteMusic(music._id);
			}
		}
		cursor.close();
		return list;
	}
	
	public void updateDummy(int audioId, int dummy) {
		// Any dummy value other than 0 or 1 is stored as 1, so for example 5 becomes 1.
		if(dummy != 0 && dummy != 1) {
			dummy = 1;
		}
		String sql = String.format("update table_music set dummy = %d where audio_id = %d", dummy, audioId);
		db.execSQL(sql);
	}
	
	/**
	 * Closes the database opened in the constructor; the instance must not be used afterwards.
	 */
	public void close() {
		db.close();
	}
}
