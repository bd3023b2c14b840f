package com.galdalor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public final class UserDbHelper extends SQLiteOpenHelper {

	public UserDbHelper(Context context, String name, CursorFactory factory,
			int version) {

		super(context, name, null, 1);

	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE_TEST = "CREATE TABLE dota (_id INTEGER ,"
				+ " heroname VARCHAR," + "description VARCHAR)";
		db.execSQL(CREATE_TABLE_TEST);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
