/*
 * Holds the in-memory list of measurement records, capped at 10000, plus a static current record
 * and selection index. Records are built from stored values and map their bpm to one of three
 * icons. Removal drops a record from the list and deletes its database row.
 */
package com.fenvebex.skeepermozart.model;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.database.ResultDao;

import java.util.ArrayList;

public class HistoryRecord {
  
  public static HistoryRecord current = null;
  public static ArrayList<HistoryRecord> records = new ArrayList<HistoryRecord>();
  
  public static int selectedIndex = -1;
  public static int resultCount;
  public static int beatCount;
  
  /** An ID of the record */
  public long recordId;
  public String date;
  public String time;
  public int condition;
  public int duration;
  public int regularity;
  public String note;
  public int bpm;
  
  public HistoryRecord() {}
  
  /**
   * 생성함수
   */
  public HistoryRecord(long id, String date, String time, int condition, int bpm, int regularity, String note,
      int samples) {
    recordId = id;
    this.date = date;
    this.time = time;
    this.condition = condition;
    this.bpm = bpm;
    this.regularity = regularity;
    this.note = note;
    // Dividing the sample count by 8000 gives whole seconds, e.g. 480000 gives 60; any
    // remainder is dropped.
    duration = samples / 8000;
  }
  
  /**
   * 체중에 따른 기록의 아이콘 설정
   */
  public static int iconForWeight(int w) {
    // iconOf passes a bpm here: 81 to 120 gives icon 02, 121 to 149 gives 03, and 80 or less or
    // 150 and above give 01.
    if (80 < w && w < 150) {
      if (w <= 120) {
        return R.drawable.regularity_icon_baby_02;
      }
      
      return R.drawable.regularity_icon_baby_03;
    }
    
    return R.drawable.regularity_icon_baby_01;
  }
  
  /**
   * HistoryRecord 에 대응한 아이콘 얻기
   */
  public static int iconOf(HistoryRecord e) {
    // A null argument falls back to current's bpm, so current must be set then.
    return iconForWeight(e == null ? current.bpm : e.bpm);
  }
  
  /**
   * 히스토리 기록
   */
  public static boolean addRecord(HistoryRecord record) {
    // At 10000 records the new one is refused and false is returned.
    if (records.size() >= 10000)
      return false;
    else
      records.add(record);
    return true;
  }
  
  /**
   * 기록 삭제
   */
  public static void removeRecord(HistoryRecord record) {
    int len = records.size();
    
    HistoryRecord p;
    for (int i = 0; i < len; i++) {
      p = records.get(i);
      
      // Matches by id; only the first match is removed and deleted, and no match does nothing.
      if (p.recordId == record.recordId) {
        records.remove(i);
        ResultDao.deleteResult(record.recordId);
        return;
      }
    }
  }
}
