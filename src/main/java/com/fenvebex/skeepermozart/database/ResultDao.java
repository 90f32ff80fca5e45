/*
 * Static helpers for the tb_result table. insertResult stores a measurement with its sound samples
 * gzip-compressed, and the load methods fill HistoryRecord's list or return arrays. The four
 * public static arrays hold the current profile's statistics, with index 0 for bpm and index 1 for
 * regul1. resetStats loads them from the database, and updateStats changes them one result at a
 * time while keeping HistoryRecord.resultCount in step. Most queries filter on
 * BabyProfile.current.profileId and add caller-given SQL text as is. loadRawData unpacks stored
 * samples into SoundEngine.
 */
package com.fenvebex.skeepermozart.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.ImageUtils;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ResultDao {

	/**
	 * Index 0 is bpm and index 1 is regularity (regul1); the same layout holds for the three
	 * arrays below.
	 */
	public static float[] meanValues = new float[2];
	public static int[] maxValues = new int[2];
	public static int[] minValues = new int[2];
	public static float[] stdDevValues = new float[2];
	
	/**
	 * where must begin with the table name, because statsQuery ends with "from ". For each array,
	 * offsetIndex+0 gets the max, +1 the mean, +2 the min and +3 the standard deviation, so both
	 * arrays need offsetIndex+4 entries. Returns count(*).
	 */
	public static int loadStats(String where, float[] offBpm, float[] offRegul, int offsetIndex) {
		
		int count = 0;
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		if (db == null)
			return 0;
		
		Cursor cursor = db.rawQuery(statsQuery() + where, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				offBpm[offsetIndex + 1] = cursor.getFloat(0);									// zero-based column index
				offRegul[offsetIndex + 1] = cursor.getFloat(1);
				offBpm[offsetIndex] = cursor.getInt(2);
				offRegul[offsetIndex] = cursor.getInt(3);
				offBpm[offsetIndex + 2] = cursor.getInt(4);
				offRegul[offsetIndex + 2] = cursor.getInt(5);
				// The deviation is sqrt(E[x²] − mean²). Example: bpm 120 and 140 give mean 130 and
				// average square 17000, so sqrt(17000 − 16900) = 10.
				offBpm[offsetIndex + 3] = (float) Math.sqrt(cursor.getFloat(6) - offBpm[offsetIndex + 1] * offBpm[offsetIndex + 1]);
				offRegul[offsetIndex + 3] = (float) Math.sqrt(cursor.getFloat(7) - offRegul[offsetIndex + 1] * offRegul[offsetIndex + 1]);
				count = cursor.getInt(8);
			}
			cursor.close();
		}
		else
			return 0;
		
		db.close();
		
		return count;
	}

	public static long insertResult(int condition, String strBpm, String strBeatCount, float regularity1, float regularity2, String memoString) {
		
		// Both strings are parsed before the database opens, so text that is not a number throws
		// NumberFormatException and nothing is written.
		int bpm = Integer.parseInt(strBpm);
		int beatCount = Integer.parseInt(strBeatCount);
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();

		if (db == null)
			return 0;

		ContentValues values = new ContentValues();
		// Locale.UK fixes the digits and the layout, so characters 0–9 are the date "yyyy/MM/dd"
		// and characters from 11 on are the time "HH:mm:ss".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK);
		String logDateTime = dateFormat.format(new Date());
		String dateString = logDateTime.substring(0, 10);
		String timeString = logDateTime.substring(11);

		values.put("logdate", dateString);
		values.put("logtime", timeString);
		values.put("profileid", BabyProfile.current.profileId);
		values.put("condition", condition);
		values.put("bpm", bpm);
		values.put("beat", beatCount);
		// Adding 0.5 and then truncating rounds non-negative values, so 97.6 becomes 98.
		values.put("regul1", (int) (0.5F + regularity1));
		int regul2 = (int) (0.5F + regularity2);
		// Sets bit 30 on top of the value, so a regularity of 85 is stored as 0x40000055.
		if (!BluetoothManager.getInstance().useRfcomm)
			regul2 += 0x40000000;                // RFCOMM 미사용 플래그
		values.put("regul2", regul2);
		// A null or empty memo leaves the memo column NULL.
		if (memoString != null) {
			if (memoString.length() > 0)
				values.put("memo", memoString);
		}
		
		int recordedSamples = SoundEngine.recordedSamples;
        // Each sample takes two bytes in ByteBuffer's default big-endian order, and loadRawData
        // reads them back in that same order through asShortBuffer.
        ByteBuffer samples = ByteBuffer.allocate(recordedSamples * 2);   // short buffer의 길이를 byte buffer의 길이로 변환
        for (int i = 0; i < recordedSamples; i++)
        	samples.putShort(SoundEngine.rawBuffer[i]);
        byte[] compressedData;
        try {
			compressedData = ImageUtils.gzipCompress(samples.array());  // byte buffer를 gzip 압축
		} catch (Exception e) {
			// If compression fails, nothing is inserted and the caller gets 0.
			return 0;
		}
		values.put("rawdata", compressedData);
        // datasize counts samples, not bytes, and it is the length before compression.
        values.put("datasize", recordedSamples);       // 압축 이전 샘플 개수 저장
        
		long id = db.insert("tb_result", null, values);
		db.close();
		
		// insert returns -1 on failure, so only a stored row is added to the history and made
		// current.
		if (id >= 0) {
			HistoryRecord item = new HistoryRecord(id, dateString, timeString, condition, bpm, (int) (0.5F + regularity1), memoString, recordedSamples);
			
			HistoryRecord.addRecord(item);
			HistoryRecord.current = item;
			HistoryRecord.beatCount = beatCount;
		}

		return id;
	}

	/**
	 * The column order 0–8 is what loadStats and resetStats read by index. The text ends with
	 * "from ", so callers add the table and any filter.
	 */
	public static String statsQuery() {

		return "select avg(bpm),avg(regul1),max(bpm),max(regul1),min(bpm),min(regul1),avg(bpm*bpm),avg(regul1*regul1),count(*) from ";
	}
	
	/**
	 * The mean is updated by weighting with the old count. Example: mean 120 over 2 results plus a
	 * bpm of 150 gives (240 + 150)/3 = 130. With plus false the value is subtracted instead. Max
	 * and min change only by comparison with the given value, and stdDevValues is not touched.
	 */
	public static void updateStats(float vBPM, float vRegul, boolean plus) {
		
		float coef;
		int newCount;
		
		if (plus) {
			newCount = HistoryRecord.resultCount + 1;
			coef = +1;
		} else {
			newCount = HistoryRecord.resultCount - 1;
			// Removing the last result resets both means to 0 and returns before dividing by a
			// zero count.
			if (newCount == 0) {
				meanValues[0] = 0;
				meanValues[1] = 0;
				HistoryRecord.resultCount = newCount;
				return;
			}
			coef = -1;
		}
		
		meanValues[0] = (meanValues[0] * HistoryRecord.resultCount + coef * vBPM) / newCount;
		meanValues[1] = (meanValues[1] * HistoryRecord.resultCount + coef * vRegul) / newCount;
		if ((int) vBPM > maxValues[0])
			maxValues[0] = (int) vBPM;
		if ((int) vBPM < minValues[0])
			minValues[0] = (int) vBPM;
		if ((int) vRegul > maxValues[1])
			maxValues[1] = (int) vRegul;
		if ((int) vRegul < minValues[1])
			minValues[1] = (int) vRegul;

		HistoryRecord.resultCount = newCount;
	}
	
	/**
	 * Sets BabyProfile.lastCondition and lastBpm from the result row; when no row matches, both
	 * keep their previous values.
	 */
	public static void loadCondition(long id) {
		
		final String tableName = "tb_result";
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		if (db == null)
			return;

		Cursor cursor = db.rawQuery("select condition,bpm from " + tableName + " where ix=" + id, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				BabyProfile.lastCondition = cursor.getInt(0);		// zero-based column index
				BabyProfile.lastBpm = cursor.getInt(1);
			}
			cursor.close();
		}
		else
			return;
		
		db.close();
	}
	
	/**
	 * where is added right after "profileid=N", so it needs its own leading space and connector,
	 * such as " and ...". A null where adds nothing. Ordering follows
	 * AppSettings.historyLatestFirst.
	 */
	public static void loadResults(long profileId, String where) {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		if (db == null)
			return;
		
		final String tableName = "tb_result";
		String selectClause = "select ix,logdate,logtime,condition,bpm,regul1,regul2,memo,datasize from ";
		
		String query = selectClause + tableName + " where profileid=" + profileId;
		if (where == null)
			query += "";
		else
			query += where;
		
		if (AppSettings.historyLatestFirst)
			query += " order by logdate desc, logtime desc";
		else
			query += " order by logdate, logtime";
		Cursor cursor = db.rawQuery(query, null);
		
		if (cursor != null) {
			
			while (cursor.moveToNext()) {
				
				long id = cursor.getLong(0);				// zero-based column index
				String logDate = cursor.getString(1);
				String logTime = cursor.getString(2);
				int condition = cursor.getInt(3);
				int bpm = cursor.getInt(4);
				int regul1 = cursor.getInt(5);
				int regul2 = cursor.getInt(6);
				String memoText = cursor.getString(7);
				int dataSize = cursor.getInt(8);
				HistoryRecord item = new HistoryRecord(id, logDate, logTime, condition, bpm, regul1, memoText, dataSize);
				
				HistoryRecord.addRecord(item);
			}
			cursor.close();
		}
		else
			return;
		
		db.close();
	}
	
	/**
	 * values needs four entries: min bpm, max bpm, min regul1 and max regul1, in that order. where
	 * is added after the profile filter in the same way as in loadResults.
	 */
	public static boolean loadMinMax(String where, int[] values) {
		
		boolean ret = true;
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		if (db == null)
			return false;

		Cursor cursor = db.rawQuery("select min(bpm),max(bpm),min(regul1),max(regul1) from tb_result where profileid=" + BabyProfile.current.profileId + where, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				values[0] = cursor.getInt(0);				// zero-based column index
				values[1] = cursor.getInt(1);
				values[2] = cursor.getInt(2);
				values[3] = cursor.getInt(3);
				ret = true;
			}
			else
				ret = false;
			cursor.close();
		}
		else
			return false;
		
		db.close();
		
		return ret;
	}

	/**
	 * Returns null when no rows match; otherwise the array is sized from getCount and filled
	 * newest first. Only date, time, bpm, regularity and condition are set on each item.
	 */
	public static HistoryRecord[] loadResultList(String subquery) {
		
		// 조회
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		HistoryRecord[] itemList = null;
		
		if (db == null)
			return null;

		if (subquery == null)
			subquery = "";
		Cursor cursor = db.rawQuery("select logdate,logtime,bpm,regul1,condition from tb_result where profileid=" + BabyProfile.current.profileId + subquery + " order by logdate desc, logtime desc", null);
		if (cursor != null) {
			int tupleCount = cursor.getCount();
			if (tupleCount == 0) {
				cursor.close();
				db.close();
				return null;
			}
			
			itemList = new HistoryRecord[tupleCount];
			int p = 0;
			while (cursor.moveToNext()) {

				itemList[p] = new HistoryRecord();
				itemList[p].date = cursor.getString(0);		// zero-based column index
				itemList[p].time = cursor.getString(1);
				itemList[p].bpm = cursor.getInt(2);
				itemList[p].regularity = cursor.getInt(3);
				itemList[p++].condition = cursor.getInt(4);
			}
			cursor.close();
		}
		else
			return null;
		
		db.close();
		
		return itemList;
	}
	
	/**
	 * Writes to the row of HistoryRecord.current and returns the number of rows updated.
	 */
	public static int updateMemo(String memoString) {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("memo", memoString);
		int count = db.update("tb_result", values, "ix=" + HistoryRecord.current.recordId, null);
		db.close();
		
		return count;
	}
	
	public static void resetStats() {
		
		meanValues[0] = 0;
		meanValues[1] = 0;
		maxValues[0] = 0;
		maxValues[1] = 0;
		// Min starts at 1000, which is above the readings, so updateStats' first comparison
		// replaces it. The query below then overwrites these start values when results exist.
		minValues[0] = 1000;
		minValues[1] = 1000;
		stdDevValues[0] = 0;
		stdDevValues[1] = 0;
		HistoryRecord.resultCount = 0;
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		if (db == null)
			return;
		
		// This builds statsQuery() + "tb_result where profileid=N", the same aggregate loadStats
		// runs.
		Cursor cursor = db.rawQuery(statsQuery() + "tb_result" + " where " + "profileid" + "=" + BabyProfile.current.profileId, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Without results the aggregates are null: the start values above stay.
				if (cursor.isNull(4))
					break;
				meanValues[0] = cursor.getFloat(0);		// zero-based column index
				meanValues[1] = cursor.getFloat(1);
				maxValues[0] = cursor.getInt(2);
				maxValues[1] = cursor.getInt(3);
				minValues[0] = cursor.getInt(4);
				minValues[1] = cursor.getInt(5);
				stdDevValues[0] = (float) Math.sqrt(cursor.getFloat(6) - meanValues[0] * meanValues[0]);
				stdDevValues[1] = (float) Math.sqrt(cursor.getFloat(7) - meanValues[1] * meanValues[1]);
				HistoryRecord.resultCount = cursor.getInt(8);
			}
			cursor.close();
		}
		else
			return;
		
		db.close();
	}
	
	/**
	 * The history count, means, max and min go back to their start values; stdDevValues keeps its
	 * old values.
	 */
	public static void deleteResultsForProfile(long profileId) {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		if (db == null)
			return;
		
		db.execSQL("delete from tb_result where profileid=" + profileId);
		HistoryRecord.resultCount = 0;
		ResultDao.meanValues[0] = 0;
		ResultDao.meanValues[1] = 0;
		ResultDao.maxValues[0] = 0;
		ResultDao.maxValues[1] = 0;
		ResultDao.minValues[0] = 1000;
		ResultDao.minValues[1] = 1000;
		db.close();
	}

	/**
	 * Returns without work when there is no current record. Decoded samples are run through
	 * SoundEngine for the current profile type.
	 */
	public static void loadRawData() {

        if (HistoryRecord.current == null)
            return;

		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getReadableDatabase();
		
		if (db == null)
			return;
		
		final String tableName = "tb_result";
		
		String query = "select beat,rawdata from " + tableName + " where ix=" + HistoryRecord.current.recordId;
		Cursor cursor = db.rawQuery(query, null);
		
		if (cursor != null) {
			
			while (cursor.moveToNext()) {
				HistoryRecord.beatCount = cursor.getInt(0);
				// 벡터 가져오기
				byte[] sampleBuffer = cursor.getBlob(1);
				try {
					// If decompression throws, the blob bytes are used unchanged.
					sampleBuffer = ImageUtils.gzipDecompress(sampleBuffer);
				} catch (Exception ignored) {
				}
				ShortBuffer sampleShortBuffer = ByteBuffer.wrap(sampleBuffer).asShortBuffer();
				
				// RAM에 로드
				SoundEngine.loadAndProcess(sampleShortBuffer, BabyProfile.current.type, true);
				int regularity = (int) (SoundEngine.btSoundProc.getRegularity(0) + 0.5F);
				// A higher recomputed regularity replaces the in-memory regularity and bpm of the
				// current record only; the stored row is not updated.
				if (regularity > HistoryRecord.current.regularity) {
					HistoryRecord.current.regularity = regularity;
					HistoryRecord.current.bpm = SoundEngine.btSoundProc.getBeatMin(SoundEngine.recordedSamples / 8);
				}
			}
			cursor.close();
		}
		else
			return;
		
		db.close();
	}

	/**
	 * Deletes only the row; the history list and the static statistics are left as they are.
	 */
	public static void deleteResult(long resultId) {
		
		SkeeperDatabase dbHandler = SkeeperDatabase.getInstance();		// 싱글톤
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		
		if (db == null)
			return;
		
		db.execSQL("delete from tb_result where ix=" + resultId);
		db.close();
	}

}
