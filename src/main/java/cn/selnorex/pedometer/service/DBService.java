package cn.selnorex.pedometer.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.selnorex.pedometer.model.SleepData;
import cn.selnorex.pedometer.model.SportDataCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：睡眠缓存与运动数据缓存
 */
public class DBService extends SQLiteOpenHelper {

	private static final String DB_NAME = "pedometer.db";
	private static final int DB_VERSION = 1;

	public DBService(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A sleep record is one time stamp and status: saving it again changes nothing.
		db.execSQL("CREATE TABLE sleep_cache (id INTEGER, sleep_type INTEGER, sleep_time_stamp INTEGER,"
				+ " UNIQUE (sleep_time_stamp, sleep_type))");
		db.execSQL("CREATE TABLE sport_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, receive_time INTEGER, data BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<SleepData> getAllSleepCacheDataList() {
		List<SleepData> list = new ArrayList<SleepData>();
		Cursor c = getReadableDatabase().query("sleep_cache", new String[] { "id", "sleep_type", "sleep_time_stamp" }, null, null, null,
				null, "sleep_time_stamp");
		while (c.moveToNext()) {
			list.add(new SleepData(c.getInt(0), c.getInt(1), c.getLong(2)));
		}
		c.close();
		return list;
	}

	public void saveSleepCacheDataList(List<SleepData> list) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (SleepData data : list) {
				ContentValues values = new ContentValues();
				values.put("id", data.id);
				values.put("sleep_type", data.sleep_type);
				values.put("sleep_time_stamp", data.sleep_time_stamp);
				db.insertWithOnConflict("sleep_cache", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void saveSportDataCache(SportDataCache cache) {
		ContentValues values = new ContentValues();
		values.put("receive_time", cache.receive_time);
		values.put("data", cache.data);
		getWritableDatabase().insert("sport_cache", null, values);
	}
}
