/*
 * Keeps download records in tiku.db, one livevod row per vod id. queryByVodId reads a row into a
 * LiveVod, and UpdateVodId writes one back whole.
 */
package com.solvito.tiku.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The local database: one table of download records keyed by vod id.
 */
public class DatabaseUtil extends SQLiteOpenHelper {
	
	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The primary key on vodid is what lets insert or replace overwrite the row already stored
		// for an id.
		db.execSQL("create table livevod (vodid text primary key, status text, localpath text)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * The stored record, or one whose status is "" where none is stored.
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		// A missing row therefore reads as status "" with a null localPath.
		vod.status = "";
		Cursor cursor = getReadableDatabase().rawQuery("select status, localpath from livevod where vodid = ?", new String[] {vodId});
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}
	
	/**
	 * Stores the record's status and local path under the id, adding the row where there is none.
	 */
	public void UpdateVodId(LiveVod vod, String vodId) {
		// Every column is written, so a null localPath in vod clears a path stored earlier.
		getWritableDatabase().execSQL("insert or replace into livevod (vodid, status, localpath) values (?, ?, ?)",
				new Object[] {vodId, vod.status, vod.localPath});
	}
}
