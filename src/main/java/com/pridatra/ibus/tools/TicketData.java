/*
 * Reads saved special-car trips from the local SQLite table special_car_line into lists of string
 * maps for display. Each query first checks sqlite_master through exTable, so a missing table
 * gives an empty list instead of an error. getHistoryList returns whole trips newest first; the
 * start and end variants return distinct name-and-address pairs, with coordinates looked up by a
 * second query per pair. All numbers are stored in the maps as strings, and display text joins
 * name and address with a line break.
 */
package com.pridatra.ibus.tools;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridatra.ibus.database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TicketData {

	/**
	 * Opened once in the constructor through the shared DatabaseManager and used by every query;
	 * this class never closes it.
	 */
	SQLiteDatabase db;

	public TicketData() {

		db = DatabaseManager.getInstance().openDatabase();
	}

	public List<Map<String, String>> getHistoryList(String uid) {

		String tableName = "special_car_line";
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		if (exTable(tableName)) {

			// All columns of every row, newest trip first by id; no filter is applied.
			Cursor c = db.query(tableName, null, null, null, null, null,
					"id desc");

			while (c.moveToNext()) {

				Map<String, String> map = new HashMap<String, String>();

				String id = c.getString(c.getColumnIndex("id"));
				String start = c.getString(c.getColumnIndex("startName"));
				String end = c.getString(c.getColumnIndex("targetName"));
				String startads = c.getString(c.getColumnIndex("saddress"));
				String endads = c.getString(c.getColumnIndex("eaddress"));
				double stLat = c.getDouble(c.getColumnIndex("startLat"));
				double stLng = c.getDouble(c.getColumnIndex("startLng"));
				double endlat = c.getDouble(c.getColumnIndex("targetLat"));
				double endLng = c.getDouble(c.getColumnIndex("targetLng"));
				// String concatenation turns a null address into the text "null", e.g. name "A"
				// with no address shows "A", a line break, then "null".
				String sPosName = start + "\n" + startads;
				String eposName = end + "\n" + endads;

				String lineName = start + "——>" + end;
				map.put("id", id);
				map.put("startName", start);
				map.put("endName", end);
				map.put("linename", lineName);
				// Coordinates become strings such as "31.5"; the keys mix case ("startLat" but
				// "startlng"), so readers must use them exactly as written.
				map.put("startLat", "" + stLat);
				map.put("startlng", "" + stLng);
				map.put("endLat", "" + endlat);
				map.put("endlng", "" + endLng);
				map.put("startads", "" + startads);
				map.put("endads", "" + endads);
				map.put("startshow", "" + sPosName);
				map.put("endshow", "" + eposName);

				list.add(map);
			}
			c.close();
			return list;
		} else
			return list;
	}

	public List<Map<String, String>> getStartHistoryList() {

		String tableName = "special_car_line";
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		if (exTable(tableName)) {

			// One entry per distinct start name and address; coordinates come from one matching
			// row of a second query (a null address is matched as "", since null cannot be bound)
			// and stay 0 when none is found.
			Cursor c = db
					.rawQuery(
							"select distinct startName,saddress from special_car_line order by id desc ",
							null);

			while (c.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				double stLat = 0, stLng = 0;

				String start = c.getString(c.getColumnIndex("startName"));
				String startads = c.getString(c.getColumnIndex("saddress"));

				Cursor e = db
						.rawQuery(
								"select startLat,startLng from special_car_line where startName =? and ifnull(saddress,'')=?  limit 1 ",
								new String[] { start, startads == null ? "" : startads });

				// limit 1 returns at most one row, so this loop sets the coordinates once or
				// leaves them at 0, stored as "0.0".
				while (e.moveToNext()) {

					stLat = e.getDouble(e.getColumnIndex("startLat"));
					stLng = e.getDouble(e.getColumnIndex("startLng"));
				}
				e.close();

				String sPosName = start + "\n" + startads;

				map.put("startName", start);
				map.put("startLat", "" + stLat);
				map.put("startlng", "" + stLng);
				map.put("startads", "" + startads);
				map.put("startshow", sPosName);

				list.add(map);
			}
			c.close();
			return list;
		} else
			return list;
	}

	@SuppressLint("NewApi")
	public List<Map<String, String>> getEndHistoryList() {

		String tableName = "special_car_line";
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		if (exTable(tableName)) {

			// Same scheme as the start list on the target columns: distinct name and address
			// pairs, each resolved to one stored coordinate pair.
			Cursor c = db
					.rawQuery(
							"select distinct targetName,eaddress from special_car_line order by id desc ",
							null);

			while (c.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				double endlat = 0, endLng = 0;

				String end = c.getString(c.getColumnIndex("targetName"));
				String endads = c.getString(c.getColumnIndex("eaddress"));

				Cursor e = db.rawQuery(
						"select targetLat,targetLng from special_car_line where targetName =? and ifnull(eaddress,'')=?  limit 1 ",
						new String[] { end, endads == null ? "" : endads });

				while (e.moveToNext()) {

					endlat = e.getDouble(e.getColumnIndex("targetLat"));
					endLng = e.getDouble(e.getColumnIndex("targetLng"));
				}
				e.close();

				String eposName = end + "\n" + endads;

				map.put("endName", end);
				map.put("endLat", "" + endlat);
				map.put("endlng", "" + endLng);
				map.put("endads", "" + endads);
				map.put("endshow", eposName);

				list.add(map);
			}
			c.close();
			return list;
		} else
			return list;
	}

	/**
	 * Counts sqlite_master rows of type table with the given name; the name is pasted into the SQL
	 * text, so it must be a plain identifier without quotes.
	 */
	private boolean exTable(String tableName) {
		boolean existbz = false;

		String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
				+ tableName + "' ";

		Cursor cursor = db.rawQuery(sql, null);

		// count(*) yields exactly one row, so the flag is simply whether that count is above zero.
		while (cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if (count > 0) {

				existbz = true;
			} else {
				existbz = false;
			}

		}
		cursor.close();
		return existbz;

	}
}
