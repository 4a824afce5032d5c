/*
 * Creates the local SQLite database with two tables the first time it is opened, and reports
 * whether a named table exists. The schema is built in onCreate. exTable does not use this
 * helper's own connection; it queries sqlite_master through the database that DatabaseManager
 * opens.
 */
package com.pridatra.ibus.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventSQLiteHelper extends SQLiteOpenHelper {

	/**
	 * The platform compares this value with the version stored in the database file, and calls
	 * onUpgrade when this value is higher.
	 */
	private static final int DATABASE_VERSION = 2;  //版本号（别忘加1，）
	public static final String DB_NAME = "ticket.db";//数据库名称
	
	
	
	public EventSQLiteHelper( Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("create a database");
		db.execSQL("create table user(id int,name varchar(20))");  //老用户	
		// The "if not exists" clause lets this statement run again without error when the table is
		// already present.
		db.execSQL("create table if not exists special_car_line(id integer primary key,startName char(500),startLng double,startLat double,targetName char(500),targetLng double,targetLat double,distance integer,time char(100),saddress  char(500),eaddress char(500) )");  //专车线路信息
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		
	}
	/**
	 * 判断某张表是否存在
	 * @param roundline 表名
	 * @return 表存在时返回true
	 */
	public boolean exTable(String roundline) {
		boolean existbz = false;
		SQLiteDatabase dbt = null;
		dbt=DatabaseManager.getInstance().openDatabase();
		// The table name is bound as a parameter instead of being pasted into the SQL text.
		String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
		Cursor cursor = dbt.rawQuery(sql, new String[] { String.valueOf(roundline) });
		// count(*) always yields exactly one row, so this loop runs once: a count of 1 sets
		// existbz to true, and 0 leaves it false.
		while(cursor.moveToNext()){
			int count = cursor.getInt(0);
			if(count>0){
				existbz = true;
			}else{
				existbz = false;
			}

		}
		cursor.close();
		return existbz;
	}
	
	
}
