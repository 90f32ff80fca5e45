/*
 * Holds app-wide colors, fixed level tables and mutable static settings that any code can read.
 * Each setting starts with a built-in default, and each load method copies one stored value from
 * AppPreferences into its field, so code that reads a field before its loader runs sees the
 * default. detectDeviceQuirks looks at the device model to force audio mode and returns a buffer
 * multiplier. modeIndexFromName turns a localized mode name back into an index.
 */
package com.fenvebex.skeepermozart.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.g.AppPreferences;

public class AppSettings {

    /**
     * COLOR_ORANGE and COLOR_HIGHLIGHT hold the same ARGB value but are separate constants, so one
     * can change without the other; COLOR_ACCENT follows the first and defaultGraphColor the
     * second.
     */
    public static final int COLOR_ORANGE = Color.argb(255,245,176,2);
    public static final int COLOR_ACCENT = COLOR_ORANGE;
    public static final int COLOR_GRAY = Color.argb(255,155,155,155);
    public static final int COLOR_GREEN = Color.argb(255,192,221,118);
    public static final int COLOR_SKY_BLUE = Color.argb(255,135,212,228);
    public static final int COLOR_HIGHLIGHT = Color.argb(255,245,176,2);

    public static final int COLOR_LIGHT_GRAY = Color.argb(255, 201, 201, 201);
    public static final int COLOR_DARK_GRAY = Color.argb(255, 75, 75, 75);
    public static final int COLOR_MID_GRAY = COLOR_GRAY;
    public static final int defaultGraphColor = COLOR_HIGHLIGHT;
    public static final int alternateGraphColor = COLOR_SKY_BLUE;

    /**
     * Seven ascending entries, the same count as the rows of every level table below and the
     * columns of the two full tables.
     */
    public static final int LEVEL_THRESHOLDS[] = {10, 18, 26, 36, 46, 56, 65};

    /**
     * Seven rows of seven values, each row non-decreasing; every entry is at least the
     * LEVEL_TABLE_LOUD entry at the same position, for example 60 against 55 at row 0, column 0.
     */
    public static final int LEVEL_TABLE_SOFT[][] = {{60,70,80,85,90,95,100},{54,61,66,70,74,79,84},
            {54,60,65,69,73,77,82},{54,60,65,70,74,79,84},{54,61,66,70,74,78,83},{54,60,65,69,74,78,83},{54,60,65,69,73,77,84}};
    public static final int LEVEL_TABLE_LOUD[][] = {{55,65,70,75,85,85,95},{49,56,62,66,70,74,81},
            {49,55,62,66,71,75,81},{50,57,63,67,71,76,82},{50,58,64,68,72,77,83},{51,57,62,68,72,76,81},{50,56,62,66,70,74,79}};

    /**
     * In rows 1 to 6 of both short tables, the four values are the first two and last two values
     * of the matching full row, for example 54, 61, 79, 84 from row 1; row 0 does not follow this
     * pattern.
     */
    public static final int LEVEL_TABLE_SOFT_SHORT[][] = {{60,80,90,100},{54,61,79,84},
            {54,60,77,82},{54,60,79,84},{54,61,78,83},{54,60,78,83},{54,60,77,84}};
    public static final int LEVEL_TABLE_LOUD_SHORT[][] = {{55,75,85,95},{49,56,74,81},
            {49,55,75,81},{50,57,76,82},{50,58,77,83},{51,57,76,81},{50,56,74,79}};

    public static boolean showIntro = true;
    public static boolean showHbind = false;
    public static boolean hbVibration = false;
    public static boolean showFetreg = false;
    public static boolean showSelavgihg = true;
    public static boolean showTotavgihg = true;
    /**
     * Default until loadMeasureTime replaces it with the stored measure time.
     */
    public static int measureTime = 60;

    /**
     * After loadSensitivityLevel this is only ever 0 or 2.
     */
    public static int sensitivityLevel = 2;
    public static boolean audioForce = false;
    /**
     * Only detectDeviceQuirks sets this, and no loader resets it, so once true it stays true for
     * the life of the process.
     */
    public static boolean audioForceLocked = false;   // auto-detected per device
    public static boolean levelMeter = true;
    /**
     * No loader in this class sets these three, so they keep 0 or false until other code assigns
     * them.
     */
    public static int graphMode;
    public static boolean historyLatestFirst;
    public static long lastProfileId;

    /**
     * Returns the buffer multiplier, which every branch leaves at 6. Models starting with SD49 or
     * SM-N910 also turn on audioForce and audioForceLocked.
     */
    public static int detectDeviceQuirks() {
        int bufMul = 6;
        // The model is upper-cased, so the prefix tests ignore case; the brand is compared
        // exactly.
        String model = Build.MODEL.toUpperCase();
        String brand = Build.BRAND;
        if (model.startsWith("SD49") || model.startsWith("SM-N910")) {
            audioForce = true;
            audioForceLocked = true;
        } else if (model.startsWith("SHV-E210") || model.startsWith("SHV-E330") || model.startsWith("SM-N900")) {
            bufMul = 6;
        } else if (brand.equals("Xiaomi")) {
        }
        return bufMul;
    }

    /**
     * Compares name with the localized upper-case mode strings, so it needs MainView.mainActivity
     * to be set; any name that matches none of them, including one in another language, yields 0.
     */
    public static int modeIndexFromName(String name) {
        Resources res = MainView.mainActivity.getResources();
        if (name.equals(res.getString(R.string.select_mode_baby_upper))) {
            return 2;
        } else if (name.equals(res.getString(R.string.select_mode_animal_upper))) {
            return 3;
        } else if (name.equals(res.getString(R.string.select_mode_woman_upper))) {
            return 1;
        }
        return 0;
    }

    /**
     * Each loader copies one AppPreferences value into its static field.
     */
    public static void loadShowIntro(Context ctx) {
        showIntro = AppPreferences.getInstance(ctx).isShowIntro();
    }

    public static void loadShowHbind(Context ctx) {
        showHbind = AppPreferences.getInstance(ctx).isShowHbind();
    }

    public static void loadHbVibration(Context ctx) {
        hbVibration = AppPreferences.getInstance(ctx).isHbVibration();
    }

    public static void loadShowFetreg(Context ctx) {
        showFetreg = AppPreferences.getInstance(ctx).isShowFetreg();
    }

    public static void loadShowSelavgihg(Context ctx) {
        showSelavgihg = AppPreferences.getInstance(ctx).isShowSelavgihg();
    }

    public static void loadShowTotavgihg(Context ctx) {
        showTotavgihg = AppPreferences.getInstance(ctx).isShowTotavgihg();
    }

    public static void loadMeasureTime(Context ctx) {
        measureTime = AppPreferences.getInstance(ctx).getMeasureTime();
    }

    public static void loadSensitivityLevel(Context ctx) {
        // The stored boolean becomes a level: true gives 2 and false gives 0.
        sensitivityLevel = AppPreferences.getInstance(ctx).isEnableMicli() ? 2 : 0;
    }

    public static void loadAudioForce(Context ctx) {
        // This replaces the audioForce value that detectDeviceQuirks may have forced, so the call
        // order decides which one wins; audioForceLocked keeps its value.
        audioForce = AppPreferences.getInstance(ctx).isAudioForce();
    }

    public static void loadLevelMeter(Context ctx) {
        levelMeter = AppPreferences.getInstance(ctx).isLevelMeter();
    }
}
