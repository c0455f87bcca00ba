/*
 * Stores lighting scenes in the SQLite table table_scene through one writable database that the
 * constructor opens and every method shares until close(). Rows with scene_id 15 are custom scenes
 * and rows below 15 are fixed scenes. insert always writes 15, and update rewrites only the
 * editable columns by _id. Colour arrays go through colorArr2String when they are written and come
 * back through parseColors when they are read, so the two must keep one text format. close() has
 * to be the last call, because every other method uses the shared database.
 */
package com.telvitor.ble_light.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.telvitor.ble_light.entity.SceneEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景操作类
 */
public class SceneDB {
    private static final String TAG = "SceneDB";

    /**
     * Opened once in the constructor and reused by every query, so it stays open from construction
     * until close().
     */
    private SQLiteDatabase db;
    private DBHelper dbHelper;

    /**
     * Opening the writable database here means any failure to open it surfaces at construction,
     * not at the first query.
     */
    public SceneDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Returns the new row's _id by reading all rows in ascending _id order and taking the last
     * one, which is the largest _id. It returns -1 only if that query finds no rows.
     */
    public int insert(SceneEntity scene) {
        int id = -1;
        // scene_id is always 15 here, so every inserted scene is one that selectCustomScene
        // returns and selectFixedScene skips.
        db.execSQL("insert into table_scene(scene_name, scene_id, color_list, change_style, change_speed) values(?,?,?,?,?)", new Object[]{
                scene.getName(),
                15,
                colorArr2String(scene.getColorArray()),
                scene.getStyle(),
                scene.getSpeedProgress()
                });
        Cursor cursor = db.rawQuery("select * from table_scene order by _id asc", null);
        if (cursor.moveToLast()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        } else {
            Log.e(TAG, "insertScene() - 未查询到刚刚插入的数据id");
        }
        cursor.close();
        return id;
    }

    /**
     * Matches the row by _id. scene_id, icon, color and bright are left as they are, and an _id
     * with no row changes nothing.
     */
    public void update(SceneEntity scene) {
        ContentValues cv = new ContentValues();
        cv.put("scene_name", scene.getName());
        cv.put("color_list", colorArr2String(scene.getColorArray()));
        cv.put("change_style", scene.getStyle());
        cv.put("change_speed", scene.getSpeedProgress());
        db.update("table_scene", cv, "_id = ?", new String[]{String.valueOf(scene.get_id())});
    }

    /**
     * Writes each entry as "key#aarrggbb" and joins entries with ';', in the ascending key order
     * that SparseArray's keyAt gives. For example, key 0 mapped to 0xFF00FF00 and key 2 mapped to
     * 0xFFFF0000 become "0#ff00ff00;2#ffff0000". An empty array gives "". Each value is cast to
     * int, so every stored value must be an Integer.
     */
    private String colorArr2String(SparseArray<Object> colorArr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colorArr.size(); i++) {
            int color = (int) colorArr.get(colorArr.keyAt(i));
            // %08x prints a negative int in its two's-complement form, so 0xFFFF0000 is written as
            // "ffff0000" and not with a minus sign.
            sb.append(String.format("%d#%08x", colorArr.keyAt(i), color));
            if (i < colorArr.size() - 1) {
                sb.append(';');
            }
        }
        Log.d(TAG, "colorArr2String() - " + sb.toString());
        return sb.toString();
    }

    /**
     * 查询固定场景（即除了自定义场景外的场景）
     *
     * @return 固定场景
     */
    public List<SceneEntity> selectFixedScene() {
        List<SceneEntity> list = new ArrayList<>();
        // Only basic fields are read here. Style, speed and the colour list stay at the entity's
        // defaults for fixed scenes.
        Cursor cursor = db.rawQuery("select * from table_scene where scene_id < 15 order by scene_id asc", null);
        while (cursor.moveToNext()) {
            SceneEntity scene = new SceneEntity();
            scene.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            scene.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            scene.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            scene.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            scene.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            scene.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            list.add(scene);
        }
        cursor.close();
        return list;
    }

    /**
     * 查询自定义场景
     *
     * @return 自定义场景
     */
    public List<SceneEntity> selectCustomScene() {
        List<SceneEntity> list = new ArrayList<>();
        // No ORDER BY, so the order of custom scenes is whatever SQLite returns. Unlike
        // selectScene, this parses color_list with no null check.
        Cursor cursor = db.rawQuery("select * from table_scene where scene_id = 15", null);
        while (cursor.moveToNext()) {
            SceneEntity scene = new SceneEntity();
            scene.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            scene.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            scene.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            scene.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            scene.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            scene.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            scene.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            scene.setSpeedProgress(cursor.getInt(cursor.getColumnIndex("change_speed")));
            scene.setColorArray(parseColors(cursor.getString(cursor.getColumnIndex("color_list"))));
            list.add(scene);
        }
        cursor.close();
        return list;
    }

    /**
     * Returns null when no row has this _id. A null color_list leaves the colour array unset
     * rather than empty.
     */
    public SceneEntity selectScene(int _id) {
        SceneEntity scene = null;
        // _id is an int, so concatenating it into the SQL needs no quoting.
        Cursor cursor = db.rawQuery("select * from table_scene where _id = " + _id, null);
        if (cursor.moveToFirst()) {
            scene = new SceneEntity();
            scene.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            scene.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            scene.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            scene.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            scene.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            scene.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            scene.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            scene.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            scene.setSpeedProgress(cursor.getInt(cursor.getColumnIndex("change_speed")));
            String colorList = cursor.getString(cursor.getColumnIndex("color_list"));
            if (colorList != null) {
                SparseArray<Object> colorArray = parseColors(colorList);
                scene.setColorArray(colorArray);
            }
        } else {
            Log.e(TAG, "selectScene() - id[" + _id + "] is not exist");
        }
        cursor.close();
        return scene;
    }

    /**
     * This reads the format written by colorArr2String. Only the first character is taken as the
     * key, so keys must be single digits 0–9. The colour is parsed as a long and then cast to int,
     * so "ffff0000" comes back as the same negative int that was stored. An empty string, as
     * written for an empty array, gives an empty array.
     */
    private SparseArray<Object> parseColors(String colorsStr) {
        String[] colors = colorsStr.isEmpty() ? new String[0] : colorsStr.split(";");
        SparseArray<Object> array = null;
        if (colors != null) {
            array = new SparseArray<>();
            for (String colorCode: colors) {
                int i = (int) Long.valueOf(colorCode.substring(0, 1), 10).longValue();
                int color = (int) Long.valueOf(colorCode.substring(colorCode.indexOf('#') + 1), 16).longValue();
                // A key that appears twice keeps the value of its last entry, because put
                // overwrites.
                array.put(i, color);
            }
        }
        return array;
    }

    /**
     * Deleting an _id that has no row is a no-op.
     */
    public void delete(int _id) {
        db.execSQL("delete from table_scene where _id = " + _id);
    }

    /**
     * Both the database and the helper are closed here, so no other method of this object can be
     * used afterwards.
     */
    public void close() {
        // 关闭操作类
        db.close();
        // 关闭连接对象
        dbHelper.close();
    }

}
