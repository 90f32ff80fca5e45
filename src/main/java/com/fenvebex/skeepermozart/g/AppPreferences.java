/*
 * Wraps one private SharedPreferences file, named after this class's package, behind a lazily
 * created singleton. Setters stage values in a single shared editor and commit only when their
 * flag is true, or when save or the clear-all method at the end is called. Getters read the
 * committed file and return fixed defaults for absent keys. Because every setter shares the one
 * editor, a later commit also writes whatever earlier unflagged calls staged.
 */
package com.fenvebex.skeepermozart.g;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 환경설정 파일
 */
public class AppPreferences {
  
   private SharedPreferences prefs;
   /**
    * Created once in the constructor and reused, so staged edits accumulate across calls until the
    * next commit.
    */
   private SharedPreferences.Editor editor;
   private String packageName;

   /**
    * volatile lets the unlocked first check in getInstance see a fully constructed object.
    */
   private volatile static AppPreferences instance;
   
   /**
    * Declared but read by no method here.
    */
   private final String existKey = "exist";
   
   private final String showIntroKey = "show_intro";
   
   private final String hbVibrationKey = "hb_vibration";
   
   private final String enableMicliKey = "enable_micli";
   
   private final String audioForceKey = "audio_force";
   
   private final String levelMeterKey = "level_meter";
  
   private final String showHbindKey = "show_hbind";
   
   private final String showFetregKey = "show_fetreg";
   
   private final String showSelavgihgKey = "show_selavgihg";
   
   private final String showTotavgihgKey = "show_totavgihg";
   
   private final String measureTimeKey = "measure_time";
   
   private final String facebookNameKey = "facebook_name";
   
   private final String twitterNameKey = "twitter_name";
   
   private final String twitterTokenKey = "twitter_token";
   
   private final String twitterSecretKey = "twitter_secret";
   
  /**
   * Get an instance of {@code AppPreferences}
   * 
   * @param context An instance of {@code Context} for {@code SharedPreferences}
   * @return The instance of {@code AppPreferences}
   */
  public static AppPreferences getInstance(Context context) {
    // Double-checked locking: the lock is taken only while no instance exists, and the context
    // passed on later calls is ignored.
    if(instance == null)
      synchronized (AppPreferences.class) {
        if(instance == null)
          instance = new AppPreferences(context); 
      }
    return instance;
  }
  
  /**
   * Constructs a {@code AppPreferences} with context
   * 
   * @param context An instance of {@code Context}
   */
  private AppPreferences(Context context) {
    // The file name comes from the package of the runtime class, so every caller shares the same
    // file.
    packageName = getClass().getPackage().getName();
    prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    editor = prefs.edit();
  }

  /**
   * Which to save all user data
   */
  public void save() {
    // commit writes synchronously on the calling thread and returns whether it succeeded; that
    // result is dropped here.
    editor.commit();
  }
  
  /**
   * With flag false the value stays staged and getMeasureTime does not return it until a later
   * save.
   */
  public void setMeasureTime(int value, boolean flag) {
    editor.putInt(measureTimeKey, value);
    if(flag) save();
  }
  
  public void setShowIntro(boolean value, boolean flag) {
    editor.putBoolean(showIntroKey, value);
    if(flag) save();
  }
  
  public boolean isShowIntro() {
    // Defaults to true when no value has been committed, as do the two average-display flags
    // below; the other boolean getters default to false.
    return prefs.getBoolean(showIntroKey, true);
  }
  
  public void setHbVibration(boolean value, boolean flag) {
    editor.putBoolean(hbVibrationKey, value);
    if(flag) save();
  }
  
  public boolean isHbVibration() {
    return prefs.getBoolean(hbVibrationKey, false);
  }
  
  public void setAudioForce(boolean value, boolean flag) {
    editor.putBoolean(audioForceKey, value);
    if(flag) save();
  }
  
  public boolean isAudioForce() {
    return prefs.getBoolean(audioForceKey, false);
  }
  
  public void setEnableMicli(boolean value, boolean flag) {
    editor.putBoolean(enableMicliKey, value);
    if(flag) save();
  }
  
  public boolean isEnableMicli() {
    return prefs.getBoolean(enableMicliKey, false);
  }
  
  public void setLevelMeter(boolean value, boolean flag) {
    editor.putBoolean(levelMeterKey, value);
    if(flag) save();
  }
  
  public boolean isLevelMeter() {
    return prefs.getBoolean(levelMeterKey, false);
  }
  
  public void setShowHbind(boolean value, boolean flag) {
    editor.putBoolean(showHbindKey, value);
    if(flag) save();
  }
  
  public boolean isShowHbind() {
    return prefs.getBoolean(showHbindKey, false);
  }

  public void setShowFetreg(boolean value, boolean flag) {
    editor.putBoolean(showFetregKey, value);
    if(flag) save();
  }
  
  public boolean isShowFetreg() {
    return prefs.getBoolean(showFetregKey, false);
  }
  
  public void setShowSelavgihg(boolean value, boolean flag) {
    editor.putBoolean(showSelavgihgKey, value);
    if(flag) save();
  }
  
  public boolean isShowSelavgihg() {
    return prefs.getBoolean(showSelavgihgKey, true);
  }

  public void setShowTotavgihg(boolean value, boolean flag) {
    editor.putBoolean(showTotavgihgKey, value);
    if(flag) save();
  }
  
  public boolean isShowTotavgihg() {
    return prefs.getBoolean(showTotavgihgKey, true);
  }
  
  public int getMeasureTime() {
    // Returns 60 when no measure time has been committed.
    return prefs.getInt(measureTimeKey, 60);
  }

  /**
   * Only stages the value; a caller must follow with save, or use the matching AndSave method, for
   * it to persist.
   */
  public void setFacebookName(String name) {
    editor.putString(facebookNameKey, name);
  }
  
  public void setFacebookNameAndSave(String name, boolean flag) {
    setFacebookName(name);
    if(flag) save();
  }
  
  public String getFacebookName() {
    return prefs.getString(facebookNameKey, "");
  }
  
  public void clearFacebookNameAndSave(boolean flag) {
    clearFacebookName();
    if(flag) save();
  }

  public void clearFacebookName() {
    editor.remove(facebookNameKey);
  }
  
  /**
   * The three setters below also only stage; nothing here commits them except a later save or an
   * unrelated flagged setter.
   */
  public void setTwitterName(String value) {
    editor.putString(twitterNameKey, value);
  }
  
  public void setTwitterToken(String value) {
    editor.putString(twitterTokenKey, value);
  }
  
  public String getTwitterToken() {
    return prefs.getString(twitterTokenKey, "");
  }
  
  public void setTwitterSecret(String value) {
    editor.putString(twitterSecretKey, value);
  }
  
  public String getTwitterSecret() {
    return prefs.getString(twitterSecretKey, "");
  }

  /**
   * Unlike the single clear methods, which only stage removals, this one always commits.
   */
  public void clearTwitter() {
    clearTwitterName();
    clearTwitterToken();
    clearTwitterSecret();
    save();
  }

  public void clearTwitterName() {
    editor.remove(twitterNameKey);
  }
  
  public void clearTwitterToken() {
    editor.remove(twitterTokenKey);
  }
  
  public void clearTwitterSecret() {
    editor.remove(twitterSecretKey);
  }
}
