/*
 * Runs profile scenarios through scripted Phone commands and checks the outcome in tb_profile,
 * tb_result, the BabyProfile statics and the shown views. setUp rebuilds the database and
 * preferences, turns the intro off, writes a small red PNG for the picture picker and only then
 * starts the app. Each test chains command arrays from add, TO_LIST, TO_FORM and inline arrays
 * into single play calls. The first profile's form is open at launch, so tests that need more
 * profiles go to the list and open the add form before each later one.
 */
package com.fenvebex.skeepermozart;

import static phone.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.skeepermozart.database.SkeeperDatabase;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.model.BabyProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

// Profiles: add, edit, select, delete, from the app's start on the stand-in phone.
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Phone p;
    /**
     * Path of the PNG written in setUp, given to the gallery command.
     */
    private String photo;

    // the form filled as a user would; the first profile added goes to measuring, later ones to the list
    private static String[] add(String name, String y, String m, String d, String mode) {
        // The birthday parts go to the date picker as separate numbers and are stored unpadded,
        // e.g. 1990, 3, 15 becomes 1990-3-15.
        return new String[]{"type tv_profile_am_name " + name, "tap ll_profile_am_birthday", "date " + y + " " + m + " " + d,
                "tap ll_profile_am_mode", "tap ib_sel_mode_" + mode, "tap btn_sel_mode_select", "tap btn_profile_am_save"};
    }

    /**
     * Opens the profile list from the menu; the wait lets the page settle before rows are tapped.
     */
    private static final String[] TO_LIST = {"tap btn_main_menu", "tap ll_menu_item_profile", "wait 0.5"};
    /**
     * Opens an empty add form from the list.
     */
    private static final String[] TO_FORM = {"tap btn_profile_add_modify", "wait 1"};

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SkeeperDatabase.class, "instance", null); // a new phone: new database and settings
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        // With the intro off, the app starts straight on the add form, which the first test taps
        // right away.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvebex.skeepermozart.g", 0).edit().putBoolean("show_intro", false).commit();
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // 40 wide and 30 high, so one rotation shows up as 30x40 in the first test.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        photo = f.getPath();
        // Started after the settings and the file are written, so the app sees them at launch.
        p = Phone.start();
    }

    @After
    public void tearDown() {
        p.close();
    }

    private void play(String[]... parts) {
        List<String> l = new ArrayList<>();
        // Flattens the parts in order, so a whole scenario runs as one script.
        for (String[] s : parts) for (String x : s) l.add(x);
        String out = p.play(l.toArray(new String[0]));
        // A failure recorded during the script is rethrown with the transcript as its message.
        if (p.failure != null) throw new AssertionError(out, p.failure);
    }

    private String text(String id) {
        return ((TextView) p.view(id)).getText().toString();
    }

    @Test
    public void addFirstProfileWithPhotoBirthdayAndModeMakesItCurrent() throws Exception {
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.png");
        // Created with zero bytes, to be offered as a picture.
        empty.createNewFile();
        play(new String[]{"tap btn_profile_picture", "gallery " + empty});
        assertFalse(p.view("ib_profile_r_left").isShown()); // an empty picture shows nothing
        play(new String[]{"tap btn_profile_picture", "gallery " + photo});
        assertTrue(p.view("ib_profile_r_left").isShown());
        // One rotation, then a mode picked but cancelled; the cancel must leave the mode unset and
        // close the picker.
        play(new String[]{"tap ib_profile_r_right", "tap ll_profile_am_mode", "tap ib_sel_mode_man", "tap btn_sel_mode_cancel"});
        assertEquals("Select mode", text("tv_profile_am_mode"));
        assertFalse(p.view("rl_mode_sel").isShown());
        play(add("Minji", "1990", "3", "15", "woman"));

        // woman is stored as mode 1, and the picture column is checked only for being set.
        assertEquals("1|Minji|1990-3-15|1|1;", rows("select ix,profilename,birth,mode,picture is not null from tb_profile"));
        assertEquals("30x40", BabyProfile.photo.getWidth() + "x" + BabyProfile.photo.getHeight()); // rotated
        assertEquals("Minji", BabyProfile.current.name);
        assertEquals("Measure", text("tv_maintitle"));
        assertEquals("Minji", text("tv_menu_profile_text"));
        // Index 0 of getCompoundDrawables is the left drawable; one must be set beside the name in
        // the menu.
        assertNotNull(((TextView) p.view("tv_menu_profile_text")).getCompoundDrawables()[0]);
    }

    @Test
    public void editCurrentProfileOpensFilledInAndSavesTheRow() {
        // Tapping the current profile's row and then the form button opens the form filled in for
        // editing.
        play(add("Minji", "1990", "3", "15", "woman"), TO_LIST, new String[]{"row lv_profile_list 0"}, TO_FORM);
        assertEquals("Edit profile", text("tv_maintitle"));
        assertEquals("Minji", text("tv_profile_am_name"));
        assertEquals("1990-3-15", text("tv_profile_am_birthday"));
        assertEquals("WOMAN", text("tv_profile_am_mode"));

        // lastresultix is set straight in the database to 7, a column the form never shows.
        SkeeperDatabase.getInstance().getWritableDatabase().execSQL("update tb_profile set lastresultix=7");
        play(new String[]{"tap btn_profile_picture", "gallery " + photo, "type tv_profile_am_name Minjee", "tap ll_profile_am_birthday",
                "date 1991 12 1", "tap btn_profile_am_save"});
        // The same ix 1 and lastresultix still 7 show that the save updated the existing row in
        // place.
        assertEquals("1|Minjee|1991-12-1|1|1|7;", rows("select ix,profilename,birth,mode,picture is not null,lastresultix from tb_profile"));
        assertEquals("Minjee", text("tv_menu_profile_text"));
        assertNotNull(BabyProfile.photo);
    }

    @Test
    public void selectionIsKeptAcrossRestartAndQuickButtonsOpenMeasureAndHistory() {
        // Bobo is added second, so it gets ix 2 and row 1.
        play(add("Minji", "1990", "3", "15", "woman"), TO_LIST, TO_FORM, add("Bobo", "2024", "11", "5", "animal"),
                new String[]{"row lv_profile_list 1"});
        assertEquals("Edit profile", text("tv_profile_btn_text"));
        assertTrue(p.view("ib_profile_measure_direct").isShown());
        // Selecting a row stores its ix as lastprofileid.
        assertEquals("2;", rows("select lastprofileid from tb_setting"));
        // Tapping the selected row again clears the selection and hides the quick buttons.
        play(new String[]{"row lv_profile_list 1"});
        assertEquals("Add profile", text("tv_profile_btn_text"));
        assertFalse(p.view("ib_profile_history_direct").isShown());

        // After the restart the current profile is Bobo again, even though the selection was
        // cleared before it.
        play(new String[]{"restart"});
        assertEquals("Bobo", BabyProfile.current.name);
        assertEquals("Bobo", text("tv_menu_profile_text"));
        play(TO_LIST, new String[]{"row lv_profile_list 0", "tap ib_profile_history_direct", "wait 0.5"});
        assertEquals("History", text("tv_maintitle"));
        play(TO_LIST, new String[]{"row lv_profile_list 1", "tap ib_profile_measure_direct"});
        assertEquals("Measure", text("tv_maintitle"));
    }

    @Test
    public void deletingProfilesRemovesTheirResultsAndLeavesAddMode() {
        play(add("Minji", "1990", "3", "15", "man"), TO_LIST, TO_FORM, add("Bobo", "2024", "11", "5", "baby"));
        SQLiteDatabase db = SkeeperDatabase.getInstance().getWritableDatabase();
        // One result per profile, so a deletion can be checked for taking only that profile's
        // results.
        for (int id = 1; id <= 2; id++) db.execSQL("insert into tb_result (logdate,logtime,profileid) values ('2026/12/16','10:00'," + id + ")");
        play(new String[]{"row lv_profile_list 0 long", "tap tv_mode_in_list", "dialog positive"});
        assertEquals("2|Bobo;", rows("select ix,profilename from tb_profile"));
        assertEquals("2;", rows("select profileid from tb_result"));
        // Minji was the current profile; deleting her leaves none, and the measure and history
        // menu items are disabled.
        assertNull(BabyProfile.current);
        assertFalse(p.view("ll_menu_item_measure").isEnabled());
        assertFalse(p.view("ll_menu_item_history").isEnabled());

        play(new String[]{"row lv_profile_list 0 long", "tap tv_mode_in_list", "dialog positive"});
        // rows returns an empty string when there are no rows, so the joined string is empty only
        // if both tables are empty.
        assertEquals("", rows("select ix from tb_profile") + rows("select ix from tb_result"));
        assertEquals(0, ((ListView) p.view("lv_profile_list")).getCount());
        assertEquals("Add profile", text("tv_profile_btn_text"));
    }

    @Test
    public void severalProfilesShowTheirTypeIconsAndEnableMeasureAndHistory() {
        play(add("Minji", "1990", "3", "15", "man"), TO_LIST, TO_FORM, add("Bobo", "2024", "11", "5", "animal"));
        ListView list = (ListView) p.view("lv_profile_list");
        assertEquals(2, list.getCount());
        for (int k = 0; k < 2; k++) {
            // Index 2 of getCompoundDrawables is the right drawable, the type icon.
            TextView mode = list.getChildAt(k).findViewById(R.id.tv_mode_in_list);
            Drawable icon = mode.getCompoundDrawables()[2];
            // The icon's left edge inside the label is the label width minus the icon width plus
            // its bounds offset; it must not fall below 0.
            int left = mode.getWidth() - icon.getBounds().width() + icon.getBounds().left;
            assertTrue("icon drawn inside its row", left >= 0 && icon.getBounds().height() <= mode.getHeight());
        }
        assertTrue(p.view("ll_menu_item_measure").isEnabled());
        assertTrue(p.view("ll_menu_item_history").isEnabled());
    }

    @Test
    public void formRejectsMissingPlaceholderAndOverlongInputAndStoresNothing() {
        // The name limit is 12 characters: Thirteenchars has 13 and Twelve_chars exactly 12.
        String missing = "Please enter a name, a birthday and a mode.", tooLong = "The name can have at most 12 characters.";
        // All cases run on one open form and its fields carry over: nothing, an empty name, a
        // name, then a birthday, then a mode with a too-long name, so only the last case has all
        // three fields.
        String[][] cases = {
                {"tap btn_profile_am_save"},
                {"type tv_profile_am_name", "tap btn_profile_am_save"},
                {"type tv_profile_am_name Minji", "tap btn_profile_am_save"},
                {"tap ll_profile_am_birthday", "date 1990 3 15", "tap btn_profile_am_save"},
                {"tap ll_profile_am_mode", "tap ib_sel_mode_man", "tap btn_sel_mode_select", "type tv_profile_am_name Thirteenchars", "tap btn_profile_am_save"}};
        String[] expect = {missing, missing, missing, missing, tooLong};
        for (int k = 0; k < cases.length; k++) {
            play(cases[k]);
            // message is the id of the alert's text view.
            View msg = p.view("message");
            assertEquals(expect[k], ((TextView) msg).getText().toString());
            // Closing the alert keeps the form open for the next case.
            play(new String[]{"dialog positive"});
            assertEquals("", rows("select ix from tb_profile"));
        }
        // Birthday and mode are still set from the cases, so a 12-character name is enough for the
        // save to go through.
        play(new String[]{"type tv_profile_am_name Twelve_chars", "tap btn_profile_am_save"});
        assertEquals("Twelve_chars;", rows("select profilename from tb_profile"));
    }
}
