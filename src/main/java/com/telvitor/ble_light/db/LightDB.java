/*
 * Keeps one row per light in table_light, keyed by its mac string, in a database opened through
 * DBHelper. Each instance opens a writable database in its constructor and holds it until close(),
 * so a caller creates an instance, makes any number of calls and then closes it. The static
 * helpers each open an instance, make one call and close it again. Nearly every method first
 * selects the mac and only reads or writes when a row is found; otherwise it logs an error and
 * either does nothing or returns a default value.
 */
package com.telvitor.ble_light.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvitor.ble_light.entity.LightEntity;

import java.util.ArrayList;
import java.util.List;

public class LightDB {
	private final String TAG = "LightDB";
	private DBHelper dbHelper;
	/**
	 * Opened once in the constructor and shared by every method; it must not be used after
	 * close().
	 */
	private SQLiteDatabase db;
	
	public LightDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Adds a row only when no row has this mac, so a repeated insert keeps the existing row and
	 * its settings and only logs. The new row gets a fixed default password and icon "0". Color,
	 * bright, induction, position, the side flags and turnOn all start at 0, and is_scene starts
	 * at 1. isHY is stored as 1 or 0, type goes to recognizelight and sideLED goes to sideLight.
	 */
	public void insertLight(String mac, String name, boolean isHY, int type, int sideLED) {
		// Sixteen slots, one for each placeholder of the insert below, filled in the same column
		// order.
		Object[] args = new Object[16];
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		// moveToFirst is false for an empty result, and that is the only case that inserts.
		if(!cursor.moveToFirst()) {
			sql = "insert into table_light(mac, name, password, icon, color, bright, induction, x, y, is_hy, recognizelight, sideLight, sideisopen1, sideisopen2, turnOn, is_scene) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			args[0] = mac;
			args[1] = name;
			args[2] = "000000";
			args[3] = "0";
			args[4] = 0;
			args[5] = 0;
			args[6] = 0;
			args[7] = 0;
			args[8] = 0;
			args[9] = isHY ? 1 : 0;
			args[10] = type;
			args[11] = sideLED;
			args[12] = 0;
			args[13] = 0;
			args[14] = 0;
			args[15] = 1;
			db.execSQL(sql, args);
			
		} else {
			Log.e(TAG, mac + " is exist");
		}	
		
		cursor.close();
	}
	
	/**
	 * Always returns an entity. For an unknown mac it is the entity as freshly constructed, with
	 * no setter called, so callers cannot detect a missing light by checking for null.
	 */
	public LightEntity selectLight(String mac) {
		LightEntity light = new LightEntity();
		String sql = "select * from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			light.setMac(mac);
			// Columns are looked up by name, so the mapping does not depend on the column order
			// that select * returns.
			light.setName(cursor.getString(cursor.getColumnIndex("name")));
			light.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			light.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
			light.setColor(cursor.getInt(cursor.getColumnIndex("color")));
			light.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
			light.setInduction(cursor.getInt(cursor.getColumnIndex("induction")));
			light.setX(cursor.getFloat(cursor.getColumnIndex("x")));
			light.setY(cursor.getFloat(cursor.getColumnIndex("y")));
			// is_hy and is_scene count any non-zero value as true, while the single-flag readers
			// further down accept only exactly 1.
			light.setHYLight(cursor.getInt(cursor.getColumnIndex("is_hy")) != 0);
			light.setType(cursor.getInt(cursor.getColumnIndex("recognizelight")));
			light.setSideLight(cursor.getInt(cursor.getColumnIndex("sideLight")));
			light.setSideisopen1(cursor.getInt(cursor.getColumnIndex("sideisopen1")));
			light.setSideisopen2(cursor.getInt(cursor.getColumnIndex("sideisopen2")));
			light.setTurnOn(cursor.getInt(cursor.getColumnIndex("turnOn")));
			light.setApplyScene(cursor.getInt(cursor.getColumnIndex("is_scene")) != 0);
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
			
		cursor.close();
		return light;
	}

	/**
	 * Returns recognizelight, or 0 for an unknown mac; selectRecognizeLight reads the same column
	 * but defaults to 1.
	 */
	public int getRecognize(String mac){
		int recognize = 0;
		String sql = "select * from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			recognize = cursor.getInt(cursor.getColumnIndex("recognizelight"));
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return recognize;
	}
	
	/**
	 * Returns the sideLight count written by insertLight or updateLEDQty, or 0 when the mac is
	 * absent.
	 */
	public int getSideCount(String mac){
		int count = 0;
		String sql = "select * from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("sideLight"));
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return count;
	}
	
	/**
	 * Maps every row into a fresh entity using the same column mapping as selectLight; an empty
	 * table yields an empty list rather than null.
	 */
	public List<LightEntity> selectAllLight() {
		List<LightEntity> list = new ArrayList<LightEntity>();
		String sql = "select * from table_light";
		// No selection arguments are passed, since this query has no placeholders.
		Cursor cursor = db.rawQuery(sql, null);
		
		while(cursor.moveToNext()) {
			LightEntity light = new LightEntity();
			light.setMac(cursor.getString(cursor.getColumnIndex("mac")));
			light.setName(cursor.getString(cursor.getColumnIndex("name")));
			light.setPassword(cursor.getString(cursor.getColumnIndex("password")));
			light.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
			light.setColor(cursor.getInt(cursor.getColumnIndex("color")));
			light.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
			light.setInduction(cursor.getInt(cursor.getColumnIndex("induction")));
			light.setX(cursor.getFloat(cursor.getColumnIndex("x")));
			light.setY(cursor.getFloat(cursor.getColumnIndex("y")));
			light.setHYLight(cursor.getInt(cursor.getColumnIndex("is_hy")) != 0);
			light.setType(cursor.getInt(cursor.getColumnIndex("recognizelight")));
			light.setSideLight(cursor.getInt(cursor.getColumnIndex("sideLight")));
			light.setSideisopen1(cursor.getInt(cursor.getColumnIndex("sideisopen1")));
			light.setSideisopen2(cursor.getInt(cursor.getColumnIndex("sideisopen2")));
			light.setTurnOn(cursor.getInt(cursor.getColumnIndex("turnOn")));
			light.setApplyScene(cursor.getInt(cursor.getColumnIndex("is_scene")) != 0);
			list.add(light);
		}
		
		cursor.close();
		return list;
	}

	/**
	 * Returns only rows whose is_scene is exactly 1; insertLight starts every new light at 1 and
	 * updateApplyScene switches it.
	 */
	public List<String> selectSceneMacs() {
		List<String> macs = new ArrayList<String>();

		String sql = "select mac from table_light where is_scene = 1";
		Cursor cursor = db.rawQuery(sql, null);

		while(cursor.moveToNext()) {
			macs.add(cursor.getString(cursor.getColumnIndex("mac")));
		}

		cursor.close();
		return macs;
	}
	
	/**
	 * Stores isApply as 1 or 0, so that selectSceneMacs can match it with = 1.
	 */
	public void updateApplyScene(String mac, boolean isApply) {
		Cursor cursor = db.rawQuery("select * from table_light where mac = ?", new String[]{mac});
		if(cursor.moveToFirst()) {
			String sql = "update table_light set is_scene = ? where mac = ?";
			db.execSQL(sql, new Object[] {isApply ? 1 : 0, mac});
		} else {
			Log.e(TAG, "updateApplyScene() - " + mac + " not exist");
		}
		cursor.close();
	}
	
	/**
	 * Because the maximum starts at 1, the result is never below 1. An empty table gives 1, and
	 * recognizelight values 3, 5 and 2 end the loop at 5.
	 */
	public int selectMaxRecognize() {
		int type = 1;
		String sql = "select * from table_light";
		Cursor cursor = db.rawQuery(sql, null);
		
		while(cursor.moveToNext()) {
			int recognize = cursor.getInt(cursor.getColumnIndex("recognizelight"));
			if(recognize > type) {
				type = recognize;
			}
		}
		
		cursor.close();
		return type;
	}

	/**
	 * True only when induction holds exactly 1; a 0, any other value or an unknown mac all give
	 * false.
	 */
	public boolean selectInduction(String mac) {
		Log.d("LightDB", "selectInduction() - " + mac);
		boolean induction = false;
		String sql = "select induction from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			induction = cursor.getInt(cursor.getColumnIndex("induction")) == 1;
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return induction;
	}
	
	/**
	 * Applies the same exactly-1 rule as selectInduction, here to sideisopen1.
	 */
	public boolean selectSide01(String mac){
		boolean side01 = false;
		String sql = "select sideisopen1 from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			side01 = cursor.getInt(cursor.getColumnIndex("sideisopen1")) == 1;
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return side01;
	}
	
	/**
	 * Applies the same exactly-1 rule to sideisopen2.
	 */
	public boolean selectSide02(String mac){
		boolean side02 = false;
		String sql = "select sideisopen2 from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			side02 = cursor.getInt(cursor.getColumnIndex("sideisopen2")) == 1;
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return side02;
	}
	
	/**
	 * Applies the same exactly-1 rule to turnOn; an unknown mac reads as off.
	 */
	public boolean selectTurnOn(String mac){
		boolean turnOn = false;
		String sql = "select turnOn from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			turnOn = cursor.getInt(cursor.getColumnIndex("turnOn")) == 1;
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return turnOn;
	}
	
	/**
	 * Returns 0 for an unknown mac, which looks the same as a stored color of 0.
	 */
	public int selectColor(String mac) {
		int color = 0;
		String sql = "select color from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			color = cursor.getInt(cursor.getColumnIndex("color"));
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return color;
	}
	
	/**
	 * Returns 0 for an unknown mac, which looks the same as a stored brightness of 0.
	 */
	public int selectBright(String mac) {
		int bright = 0;
		String sql = "select bright from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			bright = cursor.getInt(cursor.getColumnIndex("bright"));
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return bright;
	}

	/**
	 * Defaults to 1 when the mac is absent, unlike getRecognize, which defaults to 0.
	 */
	public int selectRecognizeLight(String mac) {
		int recognize = 1;
		String sql = "select recognizelight from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			recognize = cursor.getInt(cursor.getColumnIndex("recognizelight"));
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return recognize;
	}
	
	/**
	 * Returns null for an unknown mac, otherwise the stored password string.
	 */
	public String selectPassword(String mac) {
		String password = null;
		String sql = "select password from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			password = cursor.getString(cursor.getColumnIndex("password"));
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
		return password;
	}
	
	/**
	 * As in every update below, the existence check means an unknown mac writes nothing and only
	 * logs; an update never creates a row.
	 */
	public void updateName(String mac, String name) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set name = ? where mac = ?";
			db.execSQL(sql, new Object[]{name, mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	public void updatePassword(String mac, String password) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			String query = "update table_light set password = ? where mac = ?";
			db.execSQL(query, new Object[]{password, mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	/**
	 * The color is placed into the statement text, and the mac is bound as the only argument.
	 */
	public void updateColor(String mac, int color) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set color = " + color + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	public void updateBright(String mac, int bright) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set bright = " + bright + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	public void updateInduction(String mac, int induction){
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set induction = " + induction + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}

	public void updateturnOn(String mac, int turnOn){
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set turnOn = " + turnOn + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	public void updateSideIsOpen1(String mac, int isOpen){
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set sideisopen1 = " + isOpen + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	public void updateSideIsOpen2(String mac, int isOpen){
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set sideisopen2 = " + isOpen + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	public void updateIcon(String mac, String icon) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set icon = ? where mac = ?";
			db.execSQL(sql, new Object[]{icon, mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	/**
	 * Runs two separate updates, x and then y. Each float enters the SQL text in its Java string
	 * form, so for example 1.5f becomes 1.5.
	 */
	public void updateXY(String mac, float x, float y) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set x = " + x + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
			sql = "update table_light set y = " + y + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	/**
	 * Makes one existence check, then runs five single-column updates in the order color, bright,
	 * induction, x, y. Name, icon and the side and scene flags are left unchanged.
	 */
	public void updateAll(String mac, int color, int bright, int induction, float x, float y) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set color = " + color + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
			sql = "update table_light set bright = " + bright + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
			sql = "update table_light set induction = " + induction + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
			sql = "update table_light set x = " + x + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
			sql = "update table_light set y = " + y + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	/**
	 * The table_relation and table_scenelight rows for this mac are removed only when the light
	 * row exists; for an unknown mac none of the three tables is touched.
	 */
	public void deleteLight(String mac) {
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "delete from table_light where mac = ?";
			db.execSQL(sql, new Object[]{mac});
			sql = "delete from table_relation where mac = ?";
			db.execSQL(sql, new Object[]{mac});
			sql = "delete from table_scenelight where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "mac:" + mac + " is not exist");
		}
		cursor.close();
	}
	
	/**
	 * Writes enableclock, a column that insertLight never sets, so a new light keeps the table's
	 * own value there until this runs.
	 */
	public void updateColokState(String mac,int state) {
		String sql = "select * from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			sql = "update table_light set enableclock = " + state + " where mac = ?";
			db.execSQL(sql, new Object[]{mac});
		} else {
			Log.e(TAG, "updateColokState() - " + mac + " is not exist");
		}
		cursor.close();
	}
	
	/**
	 * Returns enableclock, or 0 for an unknown mac; its log line uses the updateColokState prefix.
	 */
	public int getClockState(String mac) {
		int state = 0;
		String sql = "select * from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()) {
			state = cursor.getInt(cursor.getColumnIndex("enableclock"));
		} else {
			Log.e(TAG, "updateColokState() - " + mac + " is not exist");
		}
		cursor.close();
		return state;
	}
	
	/**
	 * Closes the shared database and then the helper; the instance cannot be reused afterwards.
	 */
	public void close() {
		db.close();
		dbHelper.close();
	}
	
	// 添加色温数值
	public void updateColorTemp(String mac,int color){
		// Values outside 0 to 20 are rejected before the database is touched, so -1 or 21 only
		// logs and returns.
		if(color<0||color>20){
			Log.e("LightDB", "updateColorTemp() - 超出范围的色温："+color);
			return;
		}
		String sql = "select mac from table_light where mac = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
		if(cursor.moveToFirst()){
			 sql = "update table_light set color_temp = "+color+" where mac = ?";
			 db.execSQL(sql, new Object[]{mac});
		}else{
			 Log.e(TAG, mac+" is not exist");
		}
		cursor.close();
		
	}
	
	// 获取色温数值
	public int selectColorTemp(String mac){
		// -1 means no row was found. insertLight adds at most one row per mac, and if several rows
		// matched, the loop would keep the last value.
		int color_temp = -1;
		Cursor cursor = db.rawQuery("select color_temp from table_light where mac = ?", new String[]{String.valueOf(mac)});
		while(cursor.moveToNext()){
			color_temp = cursor.getInt(cursor.getColumnIndex("color_temp"));
		}
		cursor.close();
		
		return color_temp;
	}
	
	// 判断是否有魔光灯
	private boolean isHasMagicLight(){
		boolean isHas = false;
		String sql = "select * from table_light where recognizelight = '7'";
		Cursor cursor = db.rawQuery(sql, null);
		// The cursor's row count answers the question directly; no row is read. Any match at all
		// returns true.
		if(cursor.getCount()>0){
			isHas = true;
		}
		cursor.close();
		return isHas;
	}
	
	// 获取灯的类型
	private List<Integer> getLightTypes() {
		// Collects recognizelight from every row, duplicates included.
		List<Integer> types = new ArrayList<Integer>();
		String sql = "select recognizelight from table_light";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			types.add(cursor.getInt(cursor.getColumnIndex("recognizelight")));
		}
		cursor.close();

		return types;
	}
	
	/**
	 * Opens a separate instance for the single query and closes it, so callers need no LightDB of
	 * their own.
	 */
	public static boolean isHasMagicLight(Context context){
		LightDB ldb = new LightDB(context);
		boolean isHas = ldb.isHasMagicLight();
		ldb.close();
		return isHas;
	}
	
	/**
	 * Compares getRecognize's value, which is 0 for an unknown mac, with LightEntity.TYPE_MIGIC.
	 */
	public static boolean isMagicLight(Context context,String mac){
		LightDB ldb = new LightDB(context);
		int recognize = ldb.getRecognize(mac);
		ldb.close();
		return recognize == LightEntity.TYPE_MIGIC;
	}
	
	/**
	 * Wraps the private query in its own open-and-close cycle, the same way as isHasMagicLight.
	 */
	public static List<Integer> getLightTypes(Context context) {
		LightDB db = new LightDB(context);
		List<Integer> types = db.getLightTypes();
		db.close();
		
		return types;
	}
	
	/**
	 * Unlike the other updates, this uses SQLiteDatabase.update with no prior existence check. r
	 * is the number of rows changed, 0 for an unknown mac, and it is only logged.
	 */
	private void updateLEDQty(String mac, int count) {
		ContentValues cv = new ContentValues();
		cv.put("sideLight", count);
		int r = db.update("table_light", cv, "mac=?", new String[]{mac});
		Log.e(TAG, "updateLEDQty() - " + mac + ", count=" + count + ", r=" + r);
	}
	
	public static void updateLEDQty(Context context, String mac, int count) {
		LightDB db = new LightDB(context);
		db.updateLEDQty(mac, count);
		db.close();
	}
}
