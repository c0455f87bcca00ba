/*
 * Defines the app's SQLite schema at version 2 through SQLiteOpenHelper. On a new install,
 * onCreate builds every table and seeds the fixed scene rows. onUpgrade migrates a version 1
 * database by adding the newer columns and extra fixed scenes. ClockDB and ConnectDB both open
 * their connections through this helper.
 */
package com.telvitor.ble_light.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telvitor.ble_light.constant.Constants;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
        // With version 2, SQLiteOpenHelper runs onCreate when no database exists and onUpgrade
        // when the stored version is lower.
        super(context, Constants.DB_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("DBHelper", "创建数据库：" + db.getVersion());
        // UNIQUE(mac) makes a second row for the same light fail to insert.
        String sql_light = "CREATE table IF NOT EXISTS table_light(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, name TEXT, password TEXT, icon TEXT, color INTEGER, bright INTEGER, induction INTEGER, x Real, y Real, is_hy INTEGER, color_temp INTEGER, enableclock INTEGER,recognizelight INTEGER,sideLight INTEGER,sideisopen1 INTEGER,sideisopen2 INTEGER,turnOn INTEGER, is_scene INTEGER, UNIQUE(mac))";
        db.execSQL(sql_light);
        String sql_group = "CREATE table IF NOT EXISTS table_group(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT, icon TEXT, color INTEGER, bright INTEGER, induction INTEGER, x Real, y Real, UNIQUE(group_name))";
        db.execSQL(sql_group);
        String sql_relation = "CREATE table IF NOT EXISTS table_relation(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, group_name TEXT)";
        db.execSQL(sql_relation);
        String sql_scene = "CREATE table IF NOT EXISTS table_scene(_id INTEGER PRIMARY KEY AUTOINCREMENT, scene_name TEXT, scene_id INTEGER, icon TEXT, color INTEGER, bright INTEGER, color_list TEXT, change_style INTEGER, change_speed INTEGER)";
        db.execSQL(sql_scene);
        // The table has no foreign keys; ClockDB's readers match scene_id_primary to
        // table_scene._id and mac to table_light.mac themselves.
        String sql_clock = "CREATE table IF NOT EXISTS table_clock(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, switch INTEGER, start_hour INTEGER, start_minute INTEGER, stop_hour INTEGER, stop_minute INTEGER, stop_switch INTEGER, scene_id_primary INTEGER, monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, friday INTEGER, saturday INTEGER, sunday INTEGER, number INTEGER)";
        db.execSQL(sql_clock);
        String sql_connected = "CREATE table IF NOT EXISTS table_connect(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT)";
        db.execSQL(sql_connected);

        // default scenes: names "0".."13", scene ids 1..14
        Integer num = 0;
        // Each seeded scene gets 0 for both color and bright through num.
        for (int i = 0; i < Constants.FIXED_SCENE_COUNT; i++) {
            db.execSQL("insert into table_scene(scene_name, icon, scene_id, color, bright) values(?,?,?,?,?)", new Object[]{String.valueOf(i), "icon", i + 1, num, num});
        }
        String sql_music_table = "CREATE TABLE IF NOT EXISTS table_music(_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, title TEXT, artist TEXT, data TEXT, duration INTEGER, dummy INTEGER)";
        db.execSQL(sql_music_table);

        String sql_scenelight_table = "CREATE table IF NOT EXISTS table_scenelight(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT,isScene INTEGER, UNIQUE(mac))";
        db.execSQL(sql_scenelight_table);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DBHelper", "升级数据库：" + oldVersion + "->" + newVersion);
        // Only the step from 1 to 2 is handled; any other version pair leaves the schema
        // unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            upgrade1To2(db);
        }
    }

    /**
     * Gives a version 1 database the columns that a fresh version 2 install gets from onCreate.
     */
    private void upgrade1To2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE table_light ADD COLUMN is_scene INTEGER");
        db.execSQL("ALTER TABLE table_scene ADD COLUMN color_list TEXT");
        db.execSQL("ALTER TABLE table_scene ADD COLUMN change_style INTEGER");
        db.execSQL("ALTER TABLE table_scene ADD COLUMN change_speed INTEGER");
        // add scenes "11".."13" with scene ids 12..14
        for (int i = 11; i < Constants.FIXED_SCENE_COUNT; i++) {
            Integer num = 0;
            // Uses the same values as the seed loop in onCreate for these indexes: name
            // String.valueOf(i), scene id i + 1, and 0 for color and bright.
            db.execSQL("insert into table_scene(scene_name, icon, scene_id, color, bright) values(?,?,?,?,?)", new Object[]{String.valueOf(i), "icon", i + 1, num, num});
        }
    }
}
