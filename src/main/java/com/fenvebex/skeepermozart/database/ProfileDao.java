/*
 * Static helpers for the tb_profile table. Each call takes the shared SkeeperDatabase helper,
 * opens a database and closes it when done. Writes go through saveProfile, which inserts a new row
 * or updates the row of BabyProfile.current. loadProfiles fills BabyProfile's list and picks the
 * current profile, and most other methods read BabyProfile.current, so they need it set first.
 * updateLastResult and clearGain keep a packed level-and-scale value in the reserved column, and
 * loadLastResults passes on to ResultDao to restore the last condition and rebuild the statistics.
 */
package com.fenvebex.skeepermozart.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;

import java.io.ByteArrayOutputStream;

public class ProfileDao {

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails, or 0
	 * when no database could be opened.
	 */
	public static long insertProfile(Bitmap iconImage, String babyName, String birthDate, int mode) {

		return saveProfile(iconImage, babyName, birthDate, mode, true);
	}

	/**
	 * With insert false this returns the count of updated rows, not an id, and the row is always
	 * the one of BabyProfile.current.profileId.
	 */
	private static long saveProfile(Bitmap iconImage, String babyName, String birthDate, int mode, boolean insert) {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		long id = 0;
		
		if (db == null)
			return id;
		
		ContentValues values = new ContentValues();
		
		values.put("profilename", babyName);
		values.put("mode", mode);
		values.put("birth", birthDate);
		// lastresultix is NOT NULL in the schema, so a new row needs a value, and -1 makes
		// loadLastResults skip it; an update leaves the stored value as it is.
		if (insert)
			values.put("lastresultix", -1);                               // initial value
		// A null bitmap stores SQL NULL, so an update without a photo removes any picture that was
		// stored before.
		if (iconImage != null) {
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			iconImage.compress(Bitmap.CompressFormat.JPEG, 100, jpg);	// 원본이미지를 JPEG 포맷으로 압축
			values.put("picture", jpg.toByteArray());
		}
		else
			values.putNull("picture");
		
		if (insert)
			id = db.insert("tb_profile", null, values);
		else
			id = db.update("tb_profile", values, "ix=" + BabyProfile.current.profileId, null);
		
		db.close();
		
		return id;
	}
	
	public static Bitmap getProfilePicture(long id) {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		Bitmap iconBitmap = null;
		
		if (db == null)
			return null;
		
		iconBitmap = readPicture(db, id);
		
		db.close();
		
		return iconBitmap;
	}
	
	/**
	 * Returns null when the blob is null or empty; with several matching rows the last non-empty
	 * blob wins. On zero rows it also closes the database it was given.
	 */
	private static Bitmap readPicture(SQLiteDatabase db, long id) {
		
		Cursor cursor;
		byte pBuffer[];
		Bitmap iconBitmap = null;
		
		cursor = db.rawQuery("select picture from tb_profile where ix=" + id, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				db.close();
				return null;	// 실제 이 경우는 없어야 함
			}
			
			while (cursor.moveToNext()) {
				pBuffer = cursor.getBlob(0);		// zero-based column index
				if (pBuffer != null) {
					if (pBuffer.length > 0) {
						iconBitmap = ImageUtils.roundCorners(BitmapFactory.decodeByteArray(pBuffer, 0, pBuffer.length));
					}
				}
			}
			cursor.close();
		}

		return iconBitmap;
	}
	
	/**
	 * The scale is a running average of gains and level counts them, stopping at 50. Example:
	 * level 2, scale 1.5, gain 3 gives 3 + 2*1.5 = 6, then level 3 and scale 6/3 = 2.0, and
	 * reserved = (3<<24)|2000. A gain of zero or less only stores lastresultix.
	 */
	public static void updateLastResult(long id, float gain) {

		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		int tempLevel, lastLevel, scaleMillis, lastReserved = 0;
		float gainSum, lastScale;
		
		if (db == null)
			return;
		
		ContentValues values = new ContentValues();
		
		values.put("lastresultix", id);
		if (gain > 0) {
			lastLevel = BabyProfile.current.level;
			if (lastLevel < 50) {
				lastScale = BabyProfile.current.scale;
				gainSum = gain + lastLevel * lastScale;
				tempLevel = ++lastLevel;
				lastScale = gainSum / tempLevel;
				if (lastScale == 0)
					lastScale = 1.0F;
				scaleMillis = (int) (lastScale * 1000);
				
				// 상위 8비트: 레벨, 하위 24비트: 스케일 x 1000
				lastReserved = (lastLevel << 24) | scaleMillis;
				// The in-memory profile is changed together with the row, so the next call
				// averages from the new values.
				BabyProfile.current.level = lastLevel;
				BabyProfile.current.scale = lastScale;
				
				values.put("reserved", lastReserved);
			}
		}
		
		db.update("tb_profile", values, "ix=" + BabyProfile.current.profileId, null);
		
		db.close();
	}
	
	/**
	 * Rewrites photo, name and type from the in-memory current profile and stores the given birth
	 * date.
	 */
	public static void updateCurrentProfile(String birthDate) {
		
		saveProfile(BabyProfile.photo, BabyProfile.current.name, birthDate, BabyProfile.current.type, false);
	}
	
	/**
	 * Returns false when the table is empty. A row becomes current when it is the only row or its
	 * id equals AppSettings.lastProfileId. Its picture is read while the same database is still
	 * open.
	 */
	public static boolean loadProfiles() {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		float scale;
		int reserved, lastLevel;
		final String tableName = "tb_profile";
		
		if (db == null)
			return false;
		
		Cursor cursor = db.rawQuery("select ix,profilename,birth,mode,reserved from " + tableName, null);
		if (cursor != null) {
			int tupleCount = cursor.getCount();
			
			if (tupleCount == 0) {
				cursor.close();
				db.close();
				return false;
			}
			
			while (cursor.moveToNext()) {
				long recordId = cursor.getLong(0);

				if (cursor.isNull(4)) {
					scale = 1;
					lastLevel = 0;
				}
				else {
					reserved = cursor.getInt(4);
					// This reverses updateLastResult: reserved (3<<24)|2000 gives scale 2.0 and
					// level 3. A NULL reserved gives scale 1 and level 0.
					scale = (reserved & 0x00FFFFFF) * 0.001F;
					lastLevel = reserved >> 24;
					if (lastLevel > 50)
						lastLevel = 50;
				}
				BabyProfile item = new BabyProfile(recordId, cursor.getString(1), cursor.getString(2), cursor.getInt(3), scale, lastLevel);
				BabyProfile.addProfile(item);

				if ((tupleCount == 1) | (recordId == AppSettings.lastProfileId))
					BabyProfile.setCurrent(item, readPicture(db, recordId));
			}
			cursor.close();
			
		} else
			return false;
		
		db.close();
		
		return true;
	}
	
	/**
	 * Writes a stored birth date the way the date dialog writes it: year-month-day, no leading zeros.
	 */
	public static String formatBirthday(String birth) {
		// Each part passes through Integer.parseInt, so "05" becomes 5. A part that is not a
		// number throws NumberFormatException, and fewer than three parts throw
		// ArrayIndexOutOfBoundsException.
		String[] parts = birth.split("-");
		return Integer.parseInt(parts[0]) + "-" + Integer.parseInt(parts[1]) + "-" + Integer.parseInt(parts[2]);
	}

	/**
	 * Returns the birth text of the matching row, or null when no row has that ix.
	 */
	public static String getProfileBirth(long id) {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		String babyBirth = null;
		
		if (db == null)
			return null;
		
		Cursor cursor = db.rawQuery("select birth from tb_profile where ix=" + id, null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				db.close();
				return null;
			}
			
			while (cursor.moveToNext())
				babyBirth = cursor.getString(0);
			cursor.close();
		} else
			return null;
		
		db.close();
		
		return babyBirth;
	}
	
	/**
	 * Only the stored row changes. Because 0 is not NULL, loadProfiles later reads it as level 0
	 * and scale 0.
	 */
	public static void clearGain() {

		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		if (db == null)
			return;
		
		ContentValues values = new ContentValues();
		values.put("reserved", 0);
		db.update("tb_profile", values, "ix=" + BabyProfile.current.profileId, null);
		
		db.close();
	}
	
	/**
	 * lastresultix -1, the value set on insert, means no result yet and skips loadCondition.
	 * resetStats then reloads the statistics for the current profile.
	 */
	public static void loadLastResults() {

        if (BabyProfile.current == null)
            return;

		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		long recordId = -1;
		
		if (db == null)
			return;
		
		Cursor cursor = db.rawQuery("select lastresultix from tb_profile where ix=" + BabyProfile.current.profileId, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				recordId = cursor.getLong(0);				// zero-based column index
				if (recordId >= 0)
					ResultDao.loadCondition(recordId);
			}
			cursor.close();
		} else
			return;
		
		db.close();
		
		ResultDao.resetStats();
	}
	
	/**
	 * Only the profile row is removed; its tb_result rows are deleted by
	 * ResultDao.deleteResultsForProfile.
	 */
	public static void deleteProfile(long profileId) {

		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		if (db == null)
			return;

		db.execSQL("delete from tb_profile where ix=" + profileId);
		db.close();
	}

}
