/*
 * Stores lighting groups and their lights in SQLite: one table keeps a row per group name with
 * icon, color, brightness, induction value and x/y position, and a relation table pairs group
 * names with light MAC strings. Every method uses the one writable connection opened in the
 * constructor. Most methods first look the group name up and write only when a row matches
 * (inserts write only when none does). Because relation rows refer to a group by name rather than
 * by id, renaming or deleting a group also rewrites or removes its relation rows. Call close()
 * once finished, since every method relies on the open connection.
 */
package com.telvitor.ble_light.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvitor.ble_light.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public class GroupDB {
    private final String TAG = "GroupDB";
    private DBHelper dbHelper;
    /**
     * Opened once in the constructor and shared by every method; close() closes it.
     */
    private SQLiteDatabase db;

    /**
     * Gets the writable database up front, so later calls reuse this connection instead of opening
     * their own.
     */
    public GroupDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Looks the group up by name first; when no row matches it only logs an error, changes nothing
     * and gives the caller no failure signal.
     */
    public void updateIcon(String name, String icon) {
        String judgSql = "select * from table_group where group_name = ?";
        Cursor cursor = db.rawQuery(judgSql, new String[]{String.valueOf(name)});
        if (cursor.moveToFirst()) {
            String sql = "update table_group set icon = ? where group_name = ?";
            db.execSQL(sql, new Object[]{icon, name});
        } else {
            Log.e(TAG, name + " is not exist!");
        }
        cursor.close();
    }

    /**
     * Returns false only when newName already belongs to a group, leaving both tables untouched.
     * In every other case it returns true, including when oldName matches no row and nothing is
     * written.
     */
    public boolean updateGroupName(String oldName, String newName) {
        String judgSameSql = "select * from table_group where group_name = ?";
        Cursor judgSameCur = db.rawQuery(judgSameSql, new String[]{String.valueOf(newName)});
        // Checking the new name first keeps group names unique, which every other method depends
        // on because they all find a group by name.
        if (judgSameCur.moveToFirst()) {
            Log.e(TAG, newName + " IS EXIST!");
            judgSameCur.close();
            return false;
        } else {
            String judgSql = "select * from table_group where group_name = ?";
            Cursor cursor = db.rawQuery(judgSql, new String[]{String.valueOf(oldName)});
            if (cursor.moveToFirst()) {
                String sql = "update table_group set group_name = ? where group_name = ?";
                db.execSQL(sql, new Object[]{newName, oldName});
                // Relation rows hold the group name, not its id, so they must be renamed as well
                // or selectLightMacInGroup would stop finding the group's lights.
                String sql2 = "update table_relation set group_name = ? where group_name = ?";
                db.execSQL(sql2, new Object[]{newName, oldName});
            } else {
                Log.e(TAG, oldName + " is not exist!");
            }
            cursor.close();
        }
        judgSameCur.close();
        return true;
    }

    /**
     * Resolves the id to a name first because relation rows are keyed by name; an id with no row
     * deletes nothing in either table.
     */
    public void deleteGroupById(int id) {
        String groupName = "";
        String selectNameSql = "select group_name from table_group where _id = "+id;
        Cursor nameCur = db.rawQuery(selectNameSql, null);
        if (nameCur.moveToFirst()) {
            groupName = nameCur.getString(nameCur.getColumnIndex("group_name"));
            String sqlDeleteGroup = "delete from table_group where _id = "+id;
            db.execSQL(sqlDeleteGroup);
            String sqlDeleteLightInGroup = "delete from table_relation where group_name = ?";
            db.execSQL(sqlDeleteLightInGroup, new Object[]{groupName});
        }
        nameCur.close();
    }

    /**
     * Builds one GroupEntity per row in the order the query returns them; an empty table gives an
     * empty list, not null.
     */
    public List<GroupEntity> selectAllGroupsByEntity() {
        List<GroupEntity> groupList = new ArrayList<GroupEntity>();

        String selectSql = "select * from table_group";
        Cursor cur = db.rawQuery(selectSql, null);
        while (cur.moveToNext()) {
            GroupEntity groupEntity = new GroupEntity();
            groupEntity.setName(cur.getString(cur.getColumnIndex("group_name")));
            groupEntity.setIcon(cur.getString(cur.getColumnIndex("icon")));
            groupEntity.setColor(cur.getInt(cur.getColumnIndex("color")));
            groupEntity.setBright(cur.getInt(cur.getColumnIndex("bright")));
            groupEntity.setId(cur.getInt(cur.getColumnIndex("_id")));
            groupEntity.setInduction(cur.getInt(cur.getColumnIndex("induction")));
            // x and y are read as floats; rows created by insertGroup never had them set, so they
            // hold whatever the column yields for an unset value.
            groupEntity.setX(cur.getFloat(cur.getColumnIndex("x")));
            groupEntity.setY(cur.getFloat(cur.getColumnIndex("y")));
            groupList.add(groupEntity);
        }
        cur.close();
        return groupList;
    }

    /**
     * Adds a group with icon "0" and color, brightness and induction all 0, leaving x and y unset.
     * Returns false without writing when the name already exists, true after inserting.
     */
    public boolean insertGroup(String groupName) {
        String selectSql = "select * from table_group where group_name = ?";
        Cursor cur = db.rawQuery(selectSql, new String[]{String.valueOf(groupName)});
        if (!cur.moveToFirst()) {
            String addGroupSql = "insert into table_group(group_name, icon, color, bright, induction) values(?,?,?,?,?)";
            db.execSQL(addGroupSql, new Object[]{groupName, "0", 0, 0, 0});
            cur.close();
        } else {
            Log.e(TAG, groupName + "is exist");
            cur.close();
            return false;
        }
        return true;
    }

    /**
     * Inserts the pair only when that exact group/MAC pair is absent, so repeating the call adds
     * no duplicate. Only the pair is checked: the same MAC can join several groups, and the group
     * itself is not checked to exist.
     */
    public void insertLightInGroup(String groupName, String myMac) {
        String judgSameSql = "select * from table_relation where group_name = ? and mac = ?";
        Cursor judgSameCur = db.rawQuery(judgSameSql, new String[]{String.valueOf(groupName), String.valueOf(myMac)});
        if (!judgSameCur.moveToFirst()) {
            String addRelation = "insert into table_relation(group_name, mac) values(?,?)";
            db.execSQL(addRelation, new Object[]{groupName, myMac});
        }
        judgSameCur.close();
    }

    /**
     * Deletes only the exact group/MAC pair; when the pair is absent it logs the MAC and leaves
     * the table unchanged.
     */
    public void deleteLightInGroup(String groupName, String myMac) {
        String judgeSql = "select * from table_relation where group_name = ? and mac = ?";
        Cursor cursor = db.rawQuery(judgeSql, new String[]{String.valueOf(groupName), String.valueOf(myMac)});
        if (cursor.moveToFirst()) {
            String sql = "delete from table_relation where group_name = ? and mac = ?";
            db.execSQL(sql, new Object[]{groupName, myMac});
        } else {
            Log.e(TAG, myMac + " is not exist!");
        }
        cursor.close();
    }

    /**
     * Collects the MAC of every relation row carrying this group name; an unknown or empty group
     * gives an empty list.
     */
    public List<String> selectLightMacInGroup(String groupName) {
        List<String> macList = new ArrayList<String>();
        String selectMac = "select * from table_relation where group_name = ?";
        Cursor macCur = db.rawQuery(selectMac, new String[]{String.valueOf(groupName)});
        while (macCur.moveToNext()) {
            macList.add(macCur.getString(macCur.getColumnIndex("mac")));
        }
        macCur.close();
        return macList;
    }

    /**
     * Returns only the names, one per group row, in query order.
     */
    public List<String> selectAllGroups() {
        List<String> groupList = new ArrayList<String>();

        String selectSql = "select group_name from table_group";
        Cursor cur = db.rawQuery(selectSql, null);
        while (cur.moveToNext()) {
            groupList.add(cur.getString(cur.getColumnIndex("group_name")));
        }
        cur.close();
        return groupList;
    }

    /**
     * Never returns null: when no row matches, the result is a new GroupEntity carrying only its
     * constructor defaults, so a caller must inspect its fields to tell a missing group apart.
     */
    public GroupEntity selectGroupByName(String groupName) {
        GroupEntity group = new GroupEntity();
        String judgSql = "select * from table_group where group_name = ?";
        Cursor cursor = db.rawQuery(judgSql, new String[]{String.valueOf(groupName)});
        if (cursor.moveToFirst()) {
            group.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            group.setName(cursor.getString(cursor.getColumnIndex("group_name")));
            group.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            group.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            group.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            group.setInduction(cursor.getInt(cursor.getColumnIndex("induction")));
            group.setX(cursor.getFloat(cursor.getColumnIndex("x")));
            group.setY(cursor.getFloat(cursor.getColumnIndex("y")));
        } else {
            Log.e(TAG, groupName + " is not exist!");
        }
        cursor.close();
        return group;
    }

    /**
     * The color is concatenated into the SQL text while the name stays a bound parameter; for
     * example color 255 yields "update table_group set color = 255 where group_name = ?".
     */
    public void updateColor(String groupName, int color) {
        String judgSql = "select * from table_group where group_name = ?";
        Cursor cursor = db.rawQuery(judgSql, new String[]{String.valueOf(groupName)});
        if (cursor.moveToFirst()) {
            String sql = "update table_group set color = " + color + " where group_name = ?";
            db.execSQL(sql, new Object[]{groupName});
        } else {
            Log.e(TAG, groupName + " is not exist!");
        }
        cursor.close();
    }

    /**
     * Same lookup-then-write pattern as updateColor; the brightness is stored as given, with no
     * range check here.
     */
    public void updateBright(String groupName, int bright) {
        String judgSql = "select * from table_group where group_name = ?";
        Cursor cursor = db.rawQuery(judgSql, new String[]{String.valueOf(groupName)});
        if (cursor.moveToFirst()) {
            String sql = "update table_group set bright = " + bright + " where group_name = ?";
            db.execSQL(sql, new Object[]{groupName});
        } else {
            Log.e(TAG, groupName + " is not exist!");
        }
        cursor.close();
    }

    /**
     * isOpen is written unchanged into the induction column, so any int value is accepted, not
     * just 0 and 1.
     */
    public void updateInduction(String groupName, int isOpen) {
        String judgSql = "select * from table_group where group_name = ?";
        Cursor cursor = db.rawQuery(judgSql, new String[]{String.valueOf(groupName)});
        if (cursor.moveToFirst()) {
            String sql = "update table_group set induction = " + isOpen + " where group_name = ?";
            db.execSQL(sql, new Object[]{groupName});
        } else {
            Log.e(TAG, groupName + " is not exist!");
        }
        cursor.close();
    }

    /**
     * Writes x and y in two separate UPDATE statements; each float is put into the SQL through
     * Java string conversion, so 0.5f becomes "x = 0.5".
     */
    public void updateXY(String groupName, float x, float y) {
        String judgeSql = "select * from table_group where group_name = ?";
        Cursor cursor = db.rawQuery(judgeSql, new String[]{String.valueOf(groupName)});
        if (cursor.moveToFirst()) {
            String sqlX = "update table_group set x = " + x + " where group_name = ?";
            db.execSQL(sqlX, new Object[]{groupName});
            String sqlY = "update table_group set y = " + y + " where group_name = ?";
            db.execSQL(sqlY, new Object[]{groupName});
        } else {
            Log.e(TAG, groupName + " is not exist!");
        }
        cursor.close();
    }

    /**
     * Writes color, brightness, induction, x and y in that order, one UPDATE each. No transaction
     * is started here, so each statement takes effect on its own.
     */
    public void updateAll(String groupName, int color, int bright, int isOpen, float x, float y) {
        String judgSql = "select * from table_group where group_name = ?";
        Cursor cursor = db.rawQuery(judgSql, new String[]{String.valueOf(groupName)});
        if (cursor.moveToFirst()) {
            String sqlcolor = "update table_group set color = " + color + " where group_name = ?";
            db.execSQL(sqlcolor, new Object[]{groupName});
            String sqlBright = "update table_group set bright = " + bright + " where group_name = ?";
            db.execSQL(sqlBright, new Object[]{groupName});
            String sqlInduction = "update table_group set induction = " + isOpen + " where group_name = ?";
            db.execSQL(sqlInduction, new Object[]{groupName});
            String sqlx = "update table_group set x = " + x + " where group_name = ?";
            db.execSQL(sqlx, new Object[]{groupName});
            String sqly = "update table_group set y = " + y + " where group_name = ?";
            db.execSQL(sqly, new Object[]{groupName});
        } else {
            Log.e(TAG, groupName + " is not exist!");
        }
        cursor.close();
    }

    /**
     * Deletes by name with the same two steps as deleteGroupById: the group row first, then every
     * relation row carrying that name. A name with no group row leaves both tables unchanged.
     */
    public void deleteGroup(String groupName) {
        String selectSql = "select group_name from table_group where group_name = ?";
        Cursor cur = db.rawQuery(selectSql, new String[]{String.valueOf(groupName)});
        if (cur.moveToFirst()) {
            String sqlDeleteGroup = "delete from table_group where group_name = ?";
            db.execSQL(sqlDeleteGroup, new Object[]{groupName});

            String sqlDeleteLightInGroup = "delete from table_relation where group_name = ?";
            db.execSQL(sqlDeleteLightInGroup, new Object[]{groupName});
        }
        cur.close();
    }

    /**
     * Closes the shared connection; any later call on this object would then run against a closed
     * database.
     */
    public void close() {
        db.close();
    }
}
