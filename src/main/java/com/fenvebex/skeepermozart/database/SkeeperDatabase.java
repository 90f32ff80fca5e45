/*
 * Singleton SQLiteOpenHelper for the database file SkeeperMozart.db at schema version 2, with
 * MainView.mainActivity as context, so that activity must exist before the first getInstance.
 * onCreate builds the three tables and onUpgrade adds the two columns of version 2. backupDatabase
 * and restoreDatabase copy the raw database file to and from a fixed path in external storage. The
 * DAOs take a database from this helper for each operation and close it afterwards.
 */
package com.fenvebex.skeepermozart.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.fenvebex.skeepermozart.MainView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SkeeperDatabase extends SQLiteOpenHelper {
	
	/**
	 * volatile together with the double-checked lock in getInstance means only one helper is built
	 * and other threads see it fully constructed.
	 */
	private static volatile SkeeperDatabase instance = null;
	/**
	 * The path is set once, when the class loads.
	 */
	public static final String backupPath = Environment.getExternalStorageDirectory().getPath() + "/SKeeperMozart.db";
	
	private SkeeperDatabase() {
		// Version 2 is what sends an older database through onUpgrade.
		super(MainView.mainActivity, "SkeeperMozart.db", null, 2);
	}
	
	public static SkeeperDatabase getInstance() {    
		if (instance == null) {    
		    synchronized (SkeeperDatabase.class) {    
		        if (instance == null) {    
		        	instance = new SkeeperDatabase();
		        }    
		    }    
		}    
        return instance;  
	}

	/**
	 * Copies the file in 1 KB chunks, and try-with-resources closes both streams. The toast
	 * appears only after a full copy; an IOException just prints its stack trace.
	 */
	public static void backupDatabase() {
		
		try {
			File inFile = MainView.mainActivity.getDatabasePath("SkeeperMozart.db");
			File outFile = new File(backupPath);
			try (InputStream inputStream = new FileInputStream(inFile);
				OutputStream outputStream = new FileOutputStream(outFile)) {
				byte[] buffer = new byte[1024];
				int length;
			
				while ((length = inputStream.read(buffer)) > 0)
					outputStream.write(buffer, 0, length);
			}
			Toast.makeText(MainView.mainActivity, "\ud30c\uc77c \ubc31\uc5c5 \uc131\uacf5", Toast.LENGTH_SHORT).show();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites the live database file with the backup, shows a toast, sleeps one second on the
	 * calling thread, then finishes the main activity. An IOException skips the toast and the
	 * finish.
	 */
	public static void restoreDatabase() {
		
		try {
			File outFile = MainView.mainActivity.getDatabasePath("SkeeperMozart.db");
			File inFile = new File(backupPath);
			try (InputStream inputStream = new FileInputStream(inFile);
				OutputStream outputStream = new FileOutputStream(outFile)) {
				byte[] buffer = new byte[1024];
				int length;
			
				while ((length = inputStream.read(buffer)) > 0)
					outputStream.write(buffer, 0, length);
			}
			Toast.makeText(MainView.mainActivity, "dB \ubcf5\uad6c \uc131\uacf5", Toast.LENGTH_SHORT).show();
			Thread.sleep(1000);

			MainView.mainActivity.finish();
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    /**
     * SQLiteOpenHelper.close closes any database this helper has open.
     */
    public void closeDatabase() {
        close();
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		// ProfileDao stores the packed level and scale in reserved, and lastresultix holds a
		// tb_result ix or -1.
		db.execSQL("CREATE TABLE tb_profile ("		// 아기 프로파일 테이블
							+ "ix INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
							+ "profilename TEXT NOT NULL,"
							+ "birth TEXT,"
							+ "mode INTEGER,"
							+ "picture BLOB,"
							+ "lastresultix INTEGER NOT NULL,"
							+ "reserved INTEGER,"
							+ "synclastmodified INTEGER,"
							+ "syncdel INTEGER)");
		
		// regul2 may carry the bit-30 flag from insertResult, datasize is a sample count, and
		// rawdata holds the gzip-compressed samples.
		db.execSQL("CREATE TABLE tb_result ("		// 결과 테이블
							+ "ix INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
							+ "logdate TEXT NOT NULL,"
							+ "logtime TEXT NOT NULL,"
							+ "profileid INTEGER NOT NULL,"
							+ "condition INTEGER DEFAULT 0,"
							+ "bpm INTEGER,"
							+ "beat INTEGER,"
							+ "regul1 INTEGER,"
							+ "regul2 INTEGER,"
							+ "regul3 INTEGER,"
							+ "datasize INTEGER,"
							+ "gaincompres INTEGER,"
							+ "rawdata BLOB,"
							+ "memo TEXT,"
							+ "reserved INTEGER,"
							+ "synclastmodified INTEGER,"
							+ "syncdel INTEGER)");
		
		db.execSQL("CREATE TABLE tb_setting ("		// 세팅 테이블
							+ "graphmode INTEGER DEFAULT 0,"
							+ "saverawfile INTEGER DEFAULT 0,"
							+ "regularity2 INTEGER DEFAULT 0,"
							+ "igheart REAL,"
							+ "igfetal REAL,"
							+ "lastpairedmz TEXT,"
							+ "lastprofileid INTEGER,"
							+ "historyset INTEGER,"
							+ "reserved INTEGER,"
							+ "iganimal REAL)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Acts only when the target version is 2 and adds the two columns onCreate already has, so
		// a fresh install at version 2 never runs it.
		if (newVersion == 2) {
			Log.d("SkeeperDb", "Database upgraded");
			db.execSQL("alter table tb_result add COLUMN datasize integer NULL");
			db.execSQL("alter table tb_result add COLUMN gaincompres integer NULL");
		}
	}

}
