/*
 * Loads and saves a single row of tb_setting that mirrors fields held statically in AppSettings
 * and SoundEngine. loadSettings fills those fields from the row, or inserts an all-null row and
 * applies defaults when the table is empty. saveSettings writes the fields back with an update
 * that has no where clause, so it touches every row. Each method opens its own database handle and
 * closes it before returning.
 */
package com.fenvebex.skeepermozart.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

import junit.framework.Assert;

public class SettingsDao {

  /**
   * 환경설정 불러오기
   */
  public static boolean loadSettings() {
    // Becomes true only when exactly one row was read; the defaults path, a null database and a
    // null cursor all leave it false.
    boolean success = false;
    SkeeperDatabase db = SkeeperDatabase.getInstance();
    SQLiteDatabase s = db.getReadableDatabase();
    if (s != null) {
      String sql = String.format("select %s,%s,%s,%s from %s", "graphmode",
          "saverawfile", "lastprofileid", "historyset", "tb_setting");
      Cursor c = s.rawQuery(sql, null);
      if (c != null) {
        int cnt = c.getCount();
        if (cnt == 1) {
          while (c.moveToNext()) {
            // A null or nonzero stored mode gives 17 and only 0 gives 16, the inverse of the
            // mapping saveSettings writes.
            if (c.isNull(0)) {
              AppSettings.graphMode = 17;
            } else {
              int i = c.getInt(0);
              if (i == 0) {
                AppSettings.graphMode = 16;
              } else {
                AppSettings.graphMode = 17;
              }
            }

            SoundEngine.saveToFile = (c.getInt(1) == 1);
            AppSettings.lastProfileId = c.getLong(2);
            // Only bit 0 of historyset is read, so a stored 3 still means latest-first.
            int b = c.getInt(3);
            AppSettings.historyLatestFirst = ((b & 1) == 1);
          }
          c.close();
          s.close();

          success = true;

        } else {
          c.close();

          // An empty table is the only expected case here; more than one row fails this assertion.
          Assert.assertTrue(cnt == 0);

          // The new row gives later saveSettings updates a row to change.
          sql = "insert into tb_setting values (null,null,null,null,null,null,null,null,null,null)";
          s.execSQL(sql);

          AppSettings.graphMode = 17;
          AppSettings.lastProfileId = 0;
          AppSettings.historyLatestFirst = false;
          SoundEngine.saveToFile = false;

          s.close();
        }
      }
    }

    return success;
  }

  /**
   * 환경설정 바꾸기
   */
  public static void saveSettings() {
    SkeeperDatabase db = SkeeperDatabase.getInstance();
    SQLiteDatabase s = db.getWritableDatabase();
    if (s != null) {
      
      ContentValues values = new ContentValues();
      values.put("graphmode",
          (AppSettings.graphMode == 17 ? 1 : 0));
      values.put("saverawfile", (SoundEngine.saveToFile ? 1 : 0));
      values.put("historyset", (AppSettings.historyLatestFirst ? 1 : 0));
      
      // A negative id leaves the stored column as it is.
      if (AppSettings.lastProfileId >= 0) {
        values.put("lastprofileid", AppSettings.lastProfileId);
      }
      
      s.update("tb_setting", values, null, null);
      s.close();
    }
  }
}
