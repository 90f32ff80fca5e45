/*
 * Keeps the in-memory list of profiles, capped at 100, and which one is current, along with its
 * photo and last bpm and condition. setCurrent switches profiles: it resets the last values, loads
 * stored results for the new profile and saves its id through SettingsDao. removeProfile deletes a
 * profile and its results from the database as well as from the list. The mode checks read
 * current.type and need a current profile.
 */
package com.fenvebex.skeepermozart.model;

import android.graphics.Bitmap;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.database.SettingsDao;
import com.fenvebex.skeepermozart.util.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BabyProfile {
  
  public static BabyProfile current = null;
  
  public static Bitmap photo = null;
  
  public static ArrayList<BabyProfile> profiles = new ArrayList<BabyProfile>();
  
  /** 프로파일 ID */
  public long profileId;
  /** 사람 이름 */
  public String name;
  public int type;
  /** 나이 */
  public int ageYears;
  public int level;
  public float scale;
  
  public static int lastCondition;
  public static int lastBpm;

  /**
   * birth is a birth date such as yyyy-M-d or yyyy-MM-dd; age is counted in whole years up to today.
   */
  public BabyProfile(long id, String name, String birth, int type, float lastScale, int lastLevel) {
    profileId = id;
    this.name = name;
    this.type = type;

    String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    // Whole years come from the year digits; one is then taken off if this month is earlier than
    // the birth month, or if it is the same month and an earlier day. A birth year after this year
    // gives 0.
    int diff = Integer.parseInt(today.substring(0, 4)) - Integer.parseInt(birth.substring(0, 4));
    
    if (diff < 0)
      ageYears = 0;
    else {
      ageYears = diff;
      
      int i0 = 6;
      // For "yyyy-M-d" index 6 is the dash, so the month is one digit; otherwise it is two.
      if(birth.charAt(6) != '-') i0 = 7;
      
      diff = Integer.parseInt(today.substring(4, 6)) - Integer.parseInt(birth.substring(5, i0));
      if (diff < 0)
        ageYears--;
      else if (diff == 0) {
        i0++;
        // The day starts after the month's dash and takes a second character only if one exists
        // and is not a dash, e.g. index 8 to 10 for "yyyy-MM-dd".
        int i1 = i0 + 1;
        if (i1 < birth.length() && birth.charAt(i1) != '-')
          i1++;
        
        diff = Integer.parseInt(today.substring(6, 8)) - Integer.parseInt(birth.substring(i0, i1));
        if (diff < 0)
          ageYears--;
      }
    }

    level = lastLevel;
    
    // Level 0 forces scale 1, and a zero lastScale is also replaced by 1, so scale is never 0.
    if (level == 0)
      scale = 1;
    else
      scale = lastScale;
    
    if (scale == 0)
      scale = 1;
  }

  /**
   * 이 측정 프로파일을 디스플레이하도록 선택
   */
  public static void setCurrent(BabyProfile profile, Bitmap picture) {
    // A first selection, or a switch between type 2 and any other type, sets
    // MainView.pendingMeasureStart; clearing to null while a profile is current does not.
    if (current == null || (profile != null && (current.type == 2) ^ (profile.type == 2))) {
      MainView.pendingMeasureStart = true;

      current = profile;
    }

    // Stored before loadLastResults runs, and the last values are reset to -1 on every call,
    // including null.
    current = profile;
    lastBpm = -1;
    lastCondition = -1;
    photo = picture;
    
    if (current != null) {
      ProfileDao.loadLastResults();
      AppSettings.lastProfileId = profile.profileId;
      
      SettingsDao.saveSettings();
    }
  }
  
  public static boolean isAdultMode() {
    return (current.type == 0 || current.type == 1);
  }
  
  /**
   * 새로운 프로파일을 더하기
   */
  public static boolean addProfile(BabyProfile pro) {
    if (profiles.size() >= 100)
      return false;

    profiles.add(pro);
    return true;
  }

  public static boolean isBabyMode() {
    return (current.type == 2);
  }
  
  /** 프로파일 삭제 */
  public static boolean removeProfile(BabyProfile profile) {
    int len = profiles.size();
    BabyProfile p;
    boolean success = false;
    for (int i = 0; i < len; i++) {
      p = profiles.get(i);
      
      // Matches by id, and only the first match is removed.
      if (p.profileId == profile.profileId) {
        profiles.remove(i);
        ProfileDao.deleteProfile(profile.profileId);
        ResultDao.deleteResultsForProfile(profile.profileId);
        // Compared by reference to the list element, so current is cleared only when it is that
        // same object.
        if (BabyProfile.current == p) setCurrent(null, null);

        success = true;
        break;
      }
    }

    return success;
  }
  
  public static boolean isAnimalMode() {
    return (current.type == 3);
  }

  /** 모든 프로파일 삭제 */
  public static void clearProfiles() {
    // Only the in-memory list and current are cleared; photo and the database stay as they are.
    profiles.clear();
    current = null;
  }
}
