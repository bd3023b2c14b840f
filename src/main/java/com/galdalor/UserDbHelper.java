/*
 * Opens the SQLite database named by UserDao at version 1. When the database is first created, it
 * makes the two tables dota and UserInfo.
 */
package com.galdalor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public final class UserDbHelper extends SQLiteOpenHelper {

	public UserDbHelper(Context context, String name, CursorFactory factory,
			int version) {

		// The factory and version arguments are not used; null and 1 are always passed, so a
		// caller's version cannot start an upgrade.
		super(context, name, null, 1);

	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE_TEST = "CREATE TABLE dota (_id INTEGER ,"
				+ " heroname VARCHAR," + "description VARCHAR)";
		db.execSQL(CREATE_TABLE_TEST);
		// UserDao 读写的用户表，列顺序与 DB_Get_User 读取顺序一致
		db.execSQL("CREATE TABLE UserInfo (fpdata VARCHAR, finger VARCHAR, userlifeend VARCHAR,"
				+ " userlifebegin VARCHAR, grantdept VARCHAR, idcardno VARCHAR, address VARCHAR,"
				+ " birthday VARCHAR, nation VARCHAR, sex VARCHAR, name VARCHAR)");
	}

	/**
	 * An empty upgrade leaves existing tables and rows as they are.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
