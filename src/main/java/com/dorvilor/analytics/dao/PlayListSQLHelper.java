/*
 * Keeps one SQLite table that maps experiment names to experiment paths; it is created on first
 * open and dropped and rebuilt on any version change. Experiments are inserted one row at a time,
 * and the writable database is opened and closed for each insert. getExperimentPath reads every
 * row back into a name-to-path map.
 */
package com.dorvilor.analytics.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvilor.incodeapi.Experiment;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Collection;
import java.util.HashMap;

/**
 * experimentName와 실험 경로를 관리하기 위한 Helper 클래스
 * 
 */
public class PlayListSQLHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "PLAY_LIST";
	public static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "PLAY_LIST_DETAIL";
	private static final String EXPERIMENT_NAME = "EXPERIMENT_NAME";
	private static final String EXPERIMENT_PATH = "EXPERIMENT_PATH";

	public PlayListSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String query = String.format("create table %s(%s text, %s text)", TABLE_NAME, EXPERIMENT_NAME, EXPERIMENT_PATH);
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping before recreating means all stored rows are lost on a version change.
		String query = String.format("drop table if exists %s", TABLE_NAME);
		db.execSQL(query);
		onCreate(db);
	}

	public void addExperimentNameAndPath(HashMap<String, Experiment> experimentList) {
		// Only the map's values are used and its keys are ignored; each experiment goes through
		// the single-item overload, one database open and close apiece.
		Collection<Experiment> list = experimentList.values();
		for (Experiment arExperiment : list) {
			addExperimentNameAndPath(arExperiment);
		}
	}

	public void addExperimentNameAndPath(Experiment experiment) {
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(EXPERIMENT_NAME, experiment.getExperimentName());

		// insert returns -1 on failure; either outcome is only logged, with nothing thrown or
		// returned to the caller.
		if (sqLiteDatabase.insert(TABLE_NAME, null, cv) == -1) {
			ArtisanDebug.e("", "Faild to store experiment name and its path");
		} else {
			ArtisanDebug.i("", "Successfully experiment name and its path stored");
		}
		sqLiteDatabase.close();
	}

	/**
	 * 실험이름과 이에 해당하는 실험 경로를 얻어오기 위한 루틴.
	 * 
	 * @return 실험 이름이 키값이 되며, 이에 대항하는 실험 경로를 value 리턴
	 */
	public HashMap<String, String> getExperimentPath() {
		SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		Cursor cursor = sqLiteDatabase.query(TABLE_NAME, new String[] { EXPERIMENT_NAME, EXPERIMENT_PATH }, null, null, null, null,
				null);
		// A null cursor makes the method return null; an empty table instead gives an empty map,
		// because moveToFirst then leaves the cursor after the last row.
		if (cursor == null) {
			ArtisanDebug.e("", String.format("%s is empty", TABLE_NAME));
			return null;
		}
		HashMap<String, String> list = new HashMap<String, String>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Duplicate experiment names collapse: whichever row is read last supplies the path
			// kept in the map.
			list.put(cursor.getString(0), cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
}
