/*
 * Drives the app through scripted commands on a Phone and checks the results in views, dialogs,
 * toasts, stored preferences and database rows. Each test starts from empty database, preference
 * and Bluetooth singletons. start builds the Phone and launches the app, and play feeds it command
 * lines, failing as soon as the Phone records a failure. PROFILE and page supply reusable command
 * sequences for saving the first profile and for opening a menu page. tearDown closes the Phone
 * and puts back the static audio, headset and session state that the commands change.
 */
package com.fenvebex.skeepermozart;

import static phone.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.database.SkeeperDatabase;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.util.AppConfig;
import com.fenvebex.skeepermozart.util.AppSettings;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;
import phone.Stethoscope;

// Settings, developer mode, backup and restore, logins, the guide, the phone's events and Back, from the app's start.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Created by start; tearDown checks for null in case a test fails before start runs.
     */
    private Phone p;

    /**
     * Commands that fill in and save the first profile (name, birthday, then the man mode) and
     * wait a second after saving; tests that need a current profile play this right after start.
     */
    private static final String[] PROFILE = {"type tv_profile_am_name Mina", "tap ll_profile_am_birthday", "date 1990 5 17",
            "tap ll_profile_am_mode", "tap ib_sel_mode_man", "tap btn_sel_mode_select", "tap btn_profile_am_save", "wait 1"};

    /**
     * Builds four commands that open the side menu and tap the item whose view id ends in item,
     * waiting half a second after each tap; e.g. page("setting") taps ll_menu_item_setting.
     */
    private static String[] page(String item) {
        return new String[]{"tap btn_main_menu", "wait 0.5", "tap ll_menu_item_" + item, "wait 0.5"};
    }

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(SkeeperDatabase.class, "instance", null); // a new phone: new database and settings
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        // With show_intro false the launch skips the intro, which is why the first test can turn
        // the checkbox on and expect IntroView on the next launch.
        prefs().edit().putBoolean("show_intro", false).commit();
        // Creates the directory of SkeeperDatabase.backupPath so the backup test has a place for
        // the backup file.
        new File(SkeeperDatabase.backupPath).getParentFile().mkdirs(); // the phone's shared storage
    }

    @After
    public void tearDown() {
        // The statics below are set by the tests' commands; resetting them keeps one test's
        // headset, audio source, sound mode or Facebook session from reaching the next.
        if (p != null) p.close();
        ReflectionHelpers.setStaticField(Stethoscope.class, "on", false);
        AppConfig.audioSource = -1;
        SoundEngine.mode = 0;
        MainView.headsetHasMic = false;
        Session.setActiveSession(null);
    }

    /**
     * Opens the app's preference file by name, so tests read exactly what was written without
     * going through AppPreferences.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvebex.skeepermozart.g", 0);
    }

    /**
     * Creates the Phone working in target/run and plays any commands that must come before launch
     * (such as bluetooth off, or a wav and device on); only then does it play start.
     */
    private void start(String... first) throws Exception {
        p = new Phone(new File("target/run"));
        play(first);
        play("start");
    }

    /**
     * Joins the arrays in order into one script and plays it in a single call; a recorded failure
     * turns the output into the AssertionError message, with the failure as the cause, and
     * otherwise the output is returned for contains checks.
     */
    private String play(String[]... parts) {
        List<String> l = new ArrayList<>();
        for (String[] s : parts) for (String x : s) l.add(x);
        String out = p.play(l.toArray(new String[0]));
        if (p.failure != null) throw new AssertionError(out, p.failure);
        return out;
    }

    /**
     * Wrapping lines in a String[][] selects the array-of-arrays overload, so this method does not
     * call itself.
     */
    private String play(String... lines) {
        return play(new String[][]{lines});
    }

    private String text(String id) {
        return ((TextView) p.view(id)).getText().toString();
    }

    /**
     * isShown is false when the view or any of its ancestors is not visible, so a row inside a
     * hidden parent also counts as hidden.
     */
    private boolean shown(String id) {
        return p.view(id).isShown();
    }

    /**
     * Reads the ImageView's private mResource field (the resource id last given to
     * setImageResource) and turns it into its entry name, e.g. icon_bluetooth_on.
     */
    private String icon(String id) {
        int res = ReflectionHelpers.getField(p.view(id), "mResource");
        return p.activity().getResources().getResourceEntryName(res);
    }

    /**
     * Returns an empty string once the latest dialog has been dismissed, which lets a test assert
     * that no dialog is left open; the cast requires that dialog to be an AlertDialog.
     */
    private static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        return d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void settingsAreSavedOnLeavingAndReachWhereTheAppReadsThem() throws Exception {
        start();
        play(PROFILE);
        play(page("setting"));
        assertTrue(text("tv_sm_version").contains(" V1.0\n["));
        // Each checkbox is tapped once, so the value stored for it below is the opposite of the
        // value it started with.
        play("tap cb_setting_show_intro", "tap cb_setting_vibration", "tap cb_setting_show_avg_curr_hg", "tap cb_setting_show_avg_total_hg",
                "tap cb_setting_levelmeter", "tap cb_setting_audioforce", "spinner sp_rectime 0", "tap rb_setting_graph_amp", "tap rb_setting_hs_latest");
        assertFalse(prefs().contains("audio_force")); // nothing is saved while the page is open
        // Switching to another page is what writes the settings, both to the preferences and to
        // tb_setting.
        play(page("measure"));

        // Sorting through a TreeMap fixes the key order, so the whole preference file is compared
        // as one string; measure_time=30 comes from spinner position 0, and enable_micli is false
        // because its checkbox was not tapped.
        assertEquals("{audio_force=true, enable_micli=false, hb_vibration=true, level_meter=true, measure_time=30, show_fetreg=false, "
                + "show_hbind=false, show_intro=true, show_selavgihg=false, show_totavgihg=false}", new TreeMap<>(prefs().getAll()).toString());
        // The graph and history radio choices are stored in tb_setting rather than in the
        // preferences.
        assertEquals("0|1;", rows("select graphmode, historyset from tb_setting"));
        assertEquals(30, AppSettings.measureTime); // MeasureListener stops here
        assertTrue(AppSettings.hbVibration && AppSettings.historyLatestFirst);
        assertFalse(AppSettings.showSelavgihg || AppSettings.showTotavgihg);
        assertFalse(BluetoothManager.getInstance().useRfcomm); // the SCO path
        assertTrue(shown("v_level_meter"));
        assertEquals(16, ((com.fenvebex.skeepermozart.graph.MyGraphView) p.view("gv_heartbeats")).graphMode);

        AppSettings.showIntro = false; // a new process: the intro setting comes from the preferences
        // Two Backs with no wait leave the app, because the second falls inside the exit window;
        // the relaunch and 4.5 s of waiting give the intro time to appear.
        play("back", "back", "launch", "wait 4.5");
        assertTrue(p.activity() instanceof IntroView); // the intro plays instead of the 3 s splash alone
        assertTrue(AppSettings.showIntro);
    }

    @Test
    public void longPressOnVersionShowsBackupRestoreAndHiddenChecks() throws Exception {
        start();
        play(page("setting"));
        // Before developer mode none of these rows is shown.
        for (String id : new String[]{"rl_setting_database", "cb_setting_show_hbind", "cb_setting_show_fetreg", "cb_setting_miclinein",
                "rl_setting_del_login"}) // no stored login: no delete row
            assertFalse(id, shown(id));
        // The long press on the version label turns on developer mode for this run, which reveals
        // backup, restore and the three hidden checkboxes.
        play("longpress tv_sm_version");
        for (String id : new String[]{"btn_backup_database", "btn_restore_database", "cb_setting_show_hbind", "cb_setting_show_fetreg", "cb_setting_miclinein"})
            assertTrue(id, shown(id));
        assertEquals("temporary developer's setting on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupThenRestoreClosesTheAppAndTheNextStartShowsTheRestoredData() throws Exception {
        start();
        play(PROFILE);
        play(page("setting"), new String[]{"longpress tv_sm_version", "tap btn_backup_database"});
        // The backup is checked as a copy of the database file by comparing byte lengths.
        assertEquals(Phone.database().length(), new File(SkeeperDatabase.backupPath).length());
        // A second profile added after the backup is what the restore must remove.
        play(page("profile"), new String[]{"tap btn_profile_add_modify", "wait 1", "type tv_profile_am_name Joon", "tap ll_profile_am_birthday",
                "date 2020 1 2", "tap ll_profile_am_mode", "tap ib_sel_mode_baby", "tap btn_sel_mode_select", "tap btn_profile_am_save", "wait 1"});
        assertEquals("Mina;Joon;", rows("select profilename from tb_profile"));

        // Restore asks for confirmation first; dialogText reads the message while the dialog is
        // open.
        play(page("setting"), new String[]{"longpress tv_sm_version", "tap btn_restore_database"});
        assertEquals("Restore the backup of Heart Sound? The current data will be replaced.", dialogText());
        play("dialog positive");
        assertEquals(null, p.activity()); // the app closed
        // The database file now holds only the profile from the backup.
        assertEquals("Mina;", rows("select profilename from tb_profile"));
        // Starting again after the app has closed shows the restored data in the profile list.
        play(new String[]{"start"}, page("profile"));
        assertEquals(1, ((ListView) p.view("lv_profile_list")).getCount());
        assertEquals("Mina", text("tv_name_in_list"));
    }

    @Test
    public void deletingStoredLoginsClearsThemAndHidesTheRow() throws Exception {
        AppPreferences a = AppPreferences.getInstance(RuntimeEnvironment.getApplication()); // as sharing stores them
        a.setTwitterToken("tok");
        a.setTwitterSecret("sec");
        a.setTwitterName("mina_t");
        a.setFacebookNameAndSave("Mina F", true);
        start();
        play(page("setting"));
        // Both logins were stored before start, so the row is shown and both delete buttons are
        // enabled.
        assertTrue(shown("btn_delete_twitter") && p.view("btn_delete_twitter").isEnabled() && p.view("btn_delete_facebook").isEnabled());

        // Deleting one login disables its button but keeps the row while the other login remains.
        play("tap btn_delete_twitter");
        assertEquals("Login information deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(p.view("btn_delete_twitter").isEnabled());
        assertTrue(shown("rl_setting_del_login"));
        assertEquals("", a.getTwitterToken() + a.getTwitterSecret() + prefs().getString("twitter_name", ""));

        play("tap btn_delete_facebook");
        // With no login left, the whole row hides.
        assertFalse(shown("rl_setting_del_login"));
        assertEquals("", a.getFacebookName());
        assertTrue(Session.getActiveSession().isClosed()); // the next Facebook share opens a new session
        // Leaving and reopening the page checks that the row is hidden again from the cleared
        // preferences, not only in the view that was open.
        play(page("guide"), page("setting"));
        assertFalse(shown("rl_setting_del_login"));
    }

    @Test
    public void guideShowsBothTabsWithTheirItemsImagesAndBadges() throws Exception {
        start();
        play(page("guide"));
        // The first tab opens with 10 rows, and rows 3, 5 and 6 carry a visible title.
        assertEquals("3,5,6", guideTitles(10));
        assertEquals("Charge the stethoscope fully before the first use.", text("tv_guide_comment"));
        // Selecting the Bluetooth tab switches the list to 7 rows, with titles on rows 0 and 5.
        play("tap tv_guide_sel_bluetooth");
        assertTrue(p.view("tv_guide_sel_bluetooth").isSelected() && !p.view("tv_guide_sel_mozart").isSelected());
        assertEquals("0,5", guideTitles(7));
        assertEquals("Pairing", text("tv_guide_title"));
    }

    // every row of the shown tab has an image and a text; returns the rows with a badged title
    private String guideTitles(int count) {
        // Fails unless the list holds exactly count rows.
        ListView l = (ListView) p.view("lv_guide_contents");
        assertEquals(count, l.getCount());
        List<String> titled = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row is requested from the adapter without a view to reuse, so every row is
            // built fresh, including those off screen.
            View v = l.getAdapter().getView(i, null, l);
            TextView title = v.findViewById(R.id.tv_guide_title);
            assertNotNull(((ImageView) v.findViewById(R.id.iv_guide_image)).getDrawable());
            assertFalse(((TextView) v.findViewById(R.id.tv_guide_comment)).getText().toString().isEmpty());
            // Only rows with a visible title count; each one must also have a background and
            // non-empty text before its index is recorded.
            if (title.getVisibility() == View.VISIBLE) {
                assertNotNull(title.getBackground());
                assertFalse(title.getText().toString().isEmpty());
                titled.add("" + i);
            }
        }
        // e.g. titles on rows 3, 5 and 6 give "3,5,6", and no titled row gives an empty string.
        return String.join(",", titled);
    }

    @Test
    public void headsetPlugChoosesLineInOrPhoneMicForMeasuringWithoutTheDevice() throws Exception {
        start();
        play(PROFILE);
        play("tap btn_measure_start_stop"); // line-in setting off: no device means no measuring
        // Without a device the Bluetooth icon shows its error state and the disconnected dialog
        // opens.
        assertEquals("icon_bluetooth_error", icon("iv_main_bluetooth"));
        assertEquals("Heart Sound was disconnected. Check the device and Bluetooth.", dialogText());
        // Dismisses the dialog, turns on the line-in checkbox through developer mode, and returns
        // to the measure page.
        play(new String[]{"dialog positive"}, page("setting"), new String[]{"longpress tv_sm_version", "tap cb_setting_miclinein"}, page("measure"));

        // For each headset state this keeps the SoundEngine mode and the audio source seen while
        // recording.
        int[][] modes = new int[3][];
        String[] plugs = {"headset unplug", "headset plug mic", "headset plug"};
        for (int k = 0; k < 3; k++) {
            // The long press starts recording without the device, and the half-second wait comes
            // before the state is read.
            play(plugs[k], "longpress btn_measure_start_stop", "wait 0.5");
            assertTrue(SoundEngine.recording);
            modes[k] = new int[]{SoundEngine.mode, AppConfig.audioSource};
            // A second long press stops recording, so each headset state starts from idle.
            play("longpress btn_measure_start_stop");
            assertFalse(SoundEngine.recording);
        }
        // Expected: unplugged and a headset without a mic both give mode 2 with MIC, and only a
        // headset with a mic gives mode 1 with the DEFAULT source.
        int mic = MediaRecorder.AudioSource.MIC, lineIn = MediaRecorder.AudioSource.DEFAULT;
        assertEquals("[2, " + mic + "] [1, " + lineIn + "] [2, " + mic + "]",
                java.util.Arrays.toString(modes[0]) + " " + java.util.Arrays.toString(modes[1]) + " " + java.util.Arrays.toString(modes[2]));
    }

    @Test
    public void bluetoothOffAtStartAsksToEnableAndTheDeviceChangesIconAndDialog() throws Exception {
        // bluetooth off is played before start, so the app launches with the adapter off.
        start("bluetooth off");
        // The request to enable Bluetooth shows up among the started intents.
        assertTrue(play("intents").contains("android.bluetooth.adapter.action.REQUEST_ENABLE"));
        File wav = new File("target/run/settings-heart.wav");
        // Back dismisses the request; then a WAV is generated and the device is switched on
        // playing it.
        play("back", "bluetooth on", "wav " + wav + " 72 5", "device on " + wav, "wait 1");
        assertEquals("icon_bluetooth_on", icon("iv_main_bluetooth"));
        // Switching the device off returns the plain Bluetooth icon, not the error icon, and opens
        // the disconnected dialog.
        play("device off", "wait 0.5");
        assertEquals("icon_bluetooth", icon("iv_main_bluetooth"));
        assertEquals("Heart Sound was disconnected. Check the device and Bluetooth.", dialogText());
        // Once the dialog is dismissed and the device is back, the icon is on again and no dialog
        // is showing.
        play("dialog positive", "device on " + wav, "wait 1");
        assertEquals("icon_bluetooth_on", icon("iv_main_bluetooth"));
        assertEquals("", dialogText());
    }

    @Test
    public void backClosesInOrderAndASecondBackWithinTwoSecondsLeavesRemovingSharedFiles() throws Exception {
        File wav = new File("target/run/settings-heart.wav");
        // The device is connected before launch, so measuring is possible later in the test.
        start("wav " + wav + " 72 5", "device on " + wav);
        // Back first closes the open mode picker and stays on the add-profile page.
        play("tap ll_profile_am_mode", "back");
        assertFalse(shown("rl_mode_sel"));
        assertEquals("Add profile", text("tv_maintitle"));
        play(PROFILE);
        play(page("profile"), new String[]{"tap btn_profile_add_modify", "wait 1", "back", "wait 0.5"});
        assertEquals("Measure", text("tv_maintitle")); // the edit page leaves to the one current profile
        // Back during a pre-listen stops it without keeping the recording.
        play("longpress btn_measure_start_stop", "wait 1", "back");
        assertFalse(SoundEngine.recording || SoundEngine.discardRecord); // the pre-listen stopped

        // Creates an empty result.jpg in the external cache dir, which must be deleted when the
        // app exits.
        File shared = new File(p.activity().getExternalCacheDir(), "result.jpg");
        new FileOutputStream(shared).close();
        // The two Backs are 2.2 s apart, so the second falls outside the two-second window and
        // only shows the exit hint again.
        play("back", "wait 2.2", "back");
        // Counts every toast shown with the exit text by reading each shadow's text field, since
        // ShadowToast's helper returns only the latest toast.
        long exits = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
                .filter(t -> "Press Back again to exit.".equals(ReflectionHelpers.getField(Shadow.extract(t), "text"))).count();
        assertEquals(2, exits);
        assertTrue(p.activity() instanceof MainView); // more than 2 s apart: still there
        // A third Back right after the second falls inside the window and closes the app.
        play("back");
        assertEquals(null, p.activity());
        assertFalse(shared.exists());
    }
}
