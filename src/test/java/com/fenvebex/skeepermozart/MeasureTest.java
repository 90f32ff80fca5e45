/*
 * Drives the app end to end under Robolectric through scripted Phone commands (app start, taps,
 * waits, a simulated device switched on with a WAV file) and checks views, private fields read by
 * reflection, static SoundEngine flags and tb_result rows. Each test gets its Phone from start or
 * builds its own, and keeps it in p so tearDown can close it. The view and dialog helpers all read
 * from that p, so they work only once a Phone exists. setUp clears three singletons and seeds the
 * shared preferences before the app starts. tearDown resets static fields so one test's settings
 * do not reach the next.
 */
package com.fenvebex.skeepermozart;

import static phone.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.database.SkeeperDatabase;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.monitor.MeasureController;
import com.fenvebex.skeepermozart.ui.MeasureFragment;
import com.fenvebex.skeepermozart.util.AppConfig;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import phone.HeartWav;
import phone.Phone;
import phone.Stethoscope;

// Measuring from the app's start with the stethoscope stand-in: connect, serial and SCO runs, pre-listen, stops, save.
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    /**
     * The Phone of the current test; it stays null until start or a test builds one, which is why
     * tearDown checks it.
     */
    private Phone p;

    @Before
    public void setUp() {
        // Nulling these singletons makes the database, preferences and Bluetooth manager get
        // rebuilt on first use, so no rows or connection from an earlier test remain.
        ReflectionHelpers.setStaticField(SkeeperDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        // Written before the app starts so it skips the intro and reads a 30 s measuring time;
        // commit writes synchronously, so the values are in place before launch.
        prefs().edit().putBoolean("show_intro", false).putInt("measure_time", 30).commit();
    }

    @After
    public void tearDown() {
        if (p != null) p.close();
        // Static settings that tests or the app change are put back to their starting values here.
        ReflectionHelpers.setStaticField(Stethoscope.class, "on", false);
        AppConfig.audioSource = -1;
        SoundEngine.mode = 0;
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvebex.skeepermozart.g", 0);
    }

    // the app started, a profile of that mode added, the measure page open, the device on with the sound
    private String start(String mode, File wav) throws Exception {
        p = new Phone(new File("target/run"));
        // The birthday follows the mode: baby gets 2024-11-5 and every other mode 1990-5-17; the 4
        // s after switching the device on give the connection handshake time, which the handshake
        // checks in the output rely on.
        return play("start", "type tv_profile_am_name Mina", "tap ll_profile_am_birthday", mode.equals("baby") ? "date 2024 11 5" : "date 1990 5 17", "tap ll_profile_am_mode",
                "tap ib_sel_mode_" + mode, "tap btn_sel_mode_select", "tap btn_profile_am_save", "wait 1",
                "tap btn_main_menu", "wait 0.5", "tap ll_menu_item_measure", "wait 1", "device on " + wav, "wait 4");
    }

    private static File wav(int bpm) throws Exception {
        // Files are named by rate, so calls with the same bpm rewrite the same file.
        return HeartWav.write(new File("target/run/h" + bpm + ".wav"), bpm, 20, false);
    }

    // a WAV of the beats followed by `gap` seconds of silence
    private static File gapped(int bpm, int beats, int gap) throws Exception {
        // Keeps the 44-byte header plus beats × 16000 data bytes and pads gap × 16000 zero bytes;
        // gapped(72, 12, 8) gives 44 + 192000 + 128000 = 320044 bytes.
        byte[] b = Files.readAllBytes(wav(bpm).toPath()), w = Arrays.copyOf(b, 44 + beats * 16000 + gap * 16000);
        // copyOf already zero-pads when the source is shorter, but this fill also clears any sound
        // past the kept part when the source is longer.
        Arrays.fill(w, 44 + beats * 16000, w.length, (byte) 0);
        // n is the data size; for the gapped(72, 12, 8) example it is 320000.
        int n = w.length - 44;
        // Patches the little-endian size fields of the standard WAV header: the RIFF size at
        // offset 4 (data plus 36, so 320036 in the example) and the data size at offset 40.
        for (int k = 0; k < 4; k++) {
            w[4 + k] = (byte) ((n + 36) >> 8 * k);
            w[40 + k] = (byte) (n >> 8 * k);
        }
        // Named by gap only, so two calls with the same gap overwrite each other's file.
        File f = new File("target/run/gap" + gap + ".wav");
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(w);
        }
        return f;
    }

    private String play(String... lines) {
        String out = p.play(lines);
        // A failure recorded by the Phone during the script becomes an AssertionError with the
        // transcript as its message and the failure as its cause.
        if (p.failure != null) throw new AssertionError(out, p.failure);
        return out;
    }

    private int bpmShown() {
        // Reads the private currentBpm of the measure page's rate view by reflection.
        return ReflectionHelpers.getField(p.view("v_measure_bpmregularity"), "currentBpm");
    }

    private MeasureController engine() {
        // Relies on the measure page being slot 1 of the main activity's fragments.
        return ((MeasureFragment) ((MainView) p.activity()).fragments[1]).measureEngine;
    }

    private String icon() {
        // Reads the ImageView's private mResource id and turns it into its entry name, so tests
        // can compare names such as icon_bluetooth_on.
        int res = ReflectionHelpers.getField(p.view("iv_main_bluetooth"), "mResource");
        return p.activity().getResources().getResourceEntryName(res);
    }

    private static String dialogText() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // An absent or dismissed latest dialog reads as an empty string.
        if (d == null || !d.isShowing()) return "";
        TextView m = d.findViewById(android.R.id.message);
        // Message and positive-button text are joined by |; without a message view only the button
        // text is left, which is what the Try again checks compare against.
        return (m == null ? "" : m.getText() + "|") + d.getButton(AlertDialog.BUTTON_POSITIVE).getText();
    }

    private boolean overlay() {
        return p.view("rl_measure_result").isShown();
    }

    @Test
    public void deviceConnectsWithTheBellByteAndADisconnectShowsTheDialog() throws Exception {
        String out = start("man", wav(72));
        assertTrue(out, out.contains("device: got 'B', answered 'C' (bell mode)"));
        assertEquals("icon_bluetooth_on", icon());
        // Switching the device off must both raise the disconnect dialog and reset the status
        // icon.
        play("device off", "wait 1");
        assertTrue(dialogText(), dialogText().contains("was disconnected"));
        assertEquals("icon_bluetooth", icon());
    }

    @Test
    public void serialMeasurementOfAFetalProfileStopsAtThirtySecondsWithTheWavRate() throws Exception {
        String out = start("baby", wav(140));
        assertTrue(out, out.contains("got 'F', answered 'G' (fetal mode)"));
        play("tap btn_measure_start_stop", "wait 0.5");
        assertTrue(p.view("iv_countdown").isShown());
        // Half a second after the start tap, the countdown image must show a countdown_ frame.
        assertTrue(p.activity().getResources().getResourceEntryName(ReflectionHelpers.getField(p.view("iv_countdown"), "mResource")).startsWith("countdown_"));
        play("wait 10");
        assertFalse(p.view("iv_countdown").isShown());
        assertTrue(SoundEngine.recording);
        // 140 is the rate written into the WAV, so the shown rate comes from the sound itself.
        assertEquals(140, bpmShown());
        assertTrue(SoundEngine.frameCount > 300); // the live graph's trace
        out = play("wait 28");
        // 28 more seconds take the run past its 30 s measure_time; the stop exchange ('E' answered
        // 'F') must be logged with a time of 34 or 35 s.
        assertTrue(out, out.matches("(?s).*got 'E', answered 'F' after 3[45] s.*"));
        assertTrue(overlay());
        assertFalse(p.view("btn_measure_start_stop").isEnabled());
        assertEquals(140, bpmShown());
        // 70 = 140 bpm × 30 s / 60, with a tolerance of 2 beats.
        assertEquals(70, engine().beatCount, 2);
        // currentPoint ends at 30, the measure_time seconds set in setUp.
        assertEquals(30, (int) ReflectionHelpers.getField(engine(), "currentPoint"));
        play("tap btn_measure_result_cancel", "wait 1");
        assertFalse(overlay());
        // Cancel drops the result; rows gives one entry per row, columns joined by | and each row
        // ended by ;, so "0;" is a count of zero.
        assertEquals("0;", rows("select count(*) from tb_result"));
    }

    @Test
    public void scoMeasurementAsksReadyAndShowsTheWavRate() throws Exception {
        // Forcing audio sends the run down the SCO path checked below, and 60 s doubles the
        // measuring time.
        prefs().edit().putBoolean("audio_force", true).putInt("measure_time", 60).commit();
        start("man", wav(72));
        SoundEngine.saveToFile = true; // the raw dump (tb_setting.saverawfile; no screen sets it)
        play("tap btn_measure_start_stop", "wait 0.5");
        assertTrue(dialogText(), dialogText().endsWith("START RECORD"));
        // 66 s covers the 60 s measurement plus the countdown.
        play("dialog positive", "wait 66");
        assertTrue(overlay());
        assertEquals(72, bpmShown());
        // 72 beats = 72 bpm over a full minute, ±2.
        assertEquals(72, engine().beatCount, 2);
        assertFalse(BluetoothManager.getInstance().useRfcomm);
        // the dump holds the first minute of the capture, countdown included
        File[] dump = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.endsWith("_Man.wav"));
        assertEquals(1, dump.length);
        // 480000 samples = 60 s × 8000 Hz, two bytes each, after the 44-byte header.
        assertEquals(44 + 480000 * 2, dump[0].length());
    }

    @Test
    public void preListenRunsItsWholeTimeAndStoresNothing() throws Exception {
        start("man", wav(72));
        // A long press starts pre-listen instead of a measurement, and the device log shows 'S'.
        String out = play("longpress btn_measure_start_stop", "wait 10");
        assertTrue(out, out.contains("got 'S'"));
        assertTrue(SoundEngine.discardRecord && SoundEngine.recording);
        assertEquals(72, bpmShown());
        assertEquals("0;", rows("select count(*) from tb_result"));
        // 32 s in all passes the 30 s measure_time; by then both flags are down, no result overlay
        // shows and the menu is enabled again.
        play("wait 22");
        assertFalse(SoundEngine.discardRecord || SoundEngine.recording);
        assertFalse(overlay());
        assertEquals("0;", rows("select count(*) from tb_result"));
        assertTrue((Boolean) ReflectionHelpers.getField(p.activity(), "menuEnabled"));
    }

    @Test
    public void handStopShowsTheResultAndADisconnectAborts() throws Exception {
        start("man", wav(72));
        // A second tap on the same button after 8 s stops the run by hand and still shows a
        // result.
        play("tap btn_measure_start_stop", "wait 8", "tap btn_measure_start_stop", "wait 1");
        assertFalse(SoundEngine.recording);
        assertTrue(overlay());
        assertEquals(72, bpmShown());
        // A disconnect 7 s into a second run aborts it: no overlay, no stored row, and the
        // disconnect dialog instead.
        play("tap btn_measure_result_cancel", "wait 1", "tap btn_measure_start_stop", "wait 7", "device off", "wait 2");
        assertFalse(SoundEngine.recording);
        assertFalse(overlay());
        assertTrue(dialogText(), dialogText().contains("was disconnected"));
        assertEquals("icon_bluetooth", icon());
        assertEquals("0;", rows("select count(*) from tb_result"));
    }

    @Test
    public void silenceAndALongBeatGapEndOnTheTryAgainPopup() throws Exception {
        start("man", gapped(72, 0, 20)); // no sound: the countdown finds no response
        play("tap btn_measure_start_stop", "wait 5");
        assertEquals("Try again", dialogText());
        assertFalse(SoundEngine.recording);
        // The first positive closes Try again and the second closes the disconnect dialog from
        // device off; the device then comes back with the 12-then-8 gapped file.
        play("dialog positive", "device off", "wait 1", "dialog positive", "device on " + gapped(72, 12, 8), "wait 4");
        ReflectionHelpers.setStaticField(Stethoscope.class, "pos", 0);
        play("tap btn_measure_start_stop", "wait 9");
        assertTrue(SoundEngine.recording); // beats, then 3 s without one: abnormal input
        // 8 s more reach the file's silent tail, where the app gives up with Try again and stops
        // recording.
        play("wait 8");
        assertEquals("Try again", dialogText());
        assertFalse(SoundEngine.recording);
    }

    @Test
    public void aPopupPostedTwiceByTheCaptureThreadStopsOnceAndShowsOneDialog() throws Exception {
        start("man", gapped(72, 12, 8));
        ReflectionHelpers.setStaticField(Stethoscope.class, "pos", 0);
        play("tap btn_measure_start_stop", "wait 11");
        assertTrue(SoundEngine.recording); // the beats are over: no beat, the UI thread one frame late
        MeasureFragment page = (MeasureFragment) ((MainView) p.activity()).fragments[1];
        // showTryAgainPopup is called twice from a thread that is not the UI thread; the asserts
        // below require one stop and one showing dialog.
        Thread capture = new Thread(() -> {
            page.showTryAgainPopup(true);
            page.showTryAgainPopup(true);
        });
        capture.start();
        capture.join();
        // The wait lets the work posted to the UI looper run before the checks.
        play("wait 1");
        assertFalse(SoundEngine.recording);
        // Only dialogs still showing are counted.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()).count());
        assertEquals("Try again", dialogText());
        assertEquals("0;", rows("select count(*) from tb_result"));
    }

    @Test
    public void saveStoresTheResultWithConditionAndMemoAndShowsItsPlayback() throws Exception {
        start("man", wav(72));
        // 37 s cover the countdown and the 30 s run; the tapped condition button is stored as
        // condition 2 below.
        play("tap btn_measure_start_stop", "wait 37", "tap rb_cdbtn_whentired", "type et_measure_memo after a walk",
                "tap btn_measure_result_save", "wait 2");
        // about 30 s at 8000 Hz: the device streams in real time, the stop comes from the app's own clock
        assertEquals("72|" + engine().beatCount + "|2|after a walk|1|1;",
                rows("select bpm,beat,condition,memo,abs(datasize-240000)<=2400,length(rawdata)>1000 from tb_result"));
        // A steady 72 bpm input must give a regul1 from 90 to 100.
        assertTrue(rows("select regul1 from tb_result").matches("(9\\d|100);"));
        assertEquals("Playback", ((TextView) p.view("tv_maintitle")).getText().toString());
        assertEquals(4097, ((MainView) p.activity()).measureState);
        // the statistics of the first result: its BPM is the minimum as well as the maximum
        assertEquals(72, ResultDao.minValues[0]);
        assertEquals(72, ResultDao.maxValues[0]);
    }

    // the add form filled in and saved; the first profile's form is already open at the start
    private static List<String> profile(String name, boolean first) {
        // A mutable copy so the form steps can be appended; each profile gets the same birthday
        // and the man mode.
        List<String> l = new ArrayList<>(first ? List.of() : List.of("tap btn_profile_add_modify", "wait 1"));
        l.addAll(List.of("type tv_profile_am_name " + name, "tap ll_profile_am_birthday", "date 1990 5 17", "tap ll_profile_am_mode",
                "tap ib_sel_mode_man", "tap btn_sel_mode_select", "tap btn_profile_am_save", "wait 1"));
        return l;
    }

    @Test
    public void measurePageOpensForAProfileChosenOnTheListTheAppStartedOn() throws Exception {
        // the chosen profile deleted: the next start shows the list with none chosen, and the measure page was never shown
        List<String> l = new ArrayList<>(List.of("start"));
        // Mina is added first, then Bobo and Cora from the list; after the first row is deleted,
        // the assert expects Bobo in row 0.
        l.addAll(profile("Mina", true));
        l.addAll(List.of("tap btn_main_menu", "wait 0.5", "tap ll_menu_item_profile", "wait 0.5"));
        l.addAll(profile("Bobo", false));
        l.addAll(profile("Cora", false));
        // A long press on row 0, then its mode label and a confirm, deletes that profile; after
        // the restart row 0 is chosen and measure is opened from the menu.
        l.addAll(List.of("row lv_profile_list 0 long", "tap tv_mode_in_list", "dialog positive", "restart", "row lv_profile_list 0",
                "tap btn_main_menu", "wait 0.5", "tap ll_menu_item_measure", "wait 1"));
        // Built here rather than in start because this script adds its own profiles; assigning p
        // still lets tearDown close it.
        p = new Phone(new File("target/run"));
        play(l.toArray(new String[0]));
        assertEquals("Measure|Bobo", ((TextView) p.view("tv_maintitle")).getText() + "|" + BabyProfile.current.name);

        // the same through the row's measure button
        l = new ArrayList<>(List.of("tap btn_main_menu", "wait 0.5", "tap ll_menu_item_profile", "wait 0.5",
                "row lv_profile_list 0 long", "tap tv_mode_in_list", "dialog positive"));
        // The second round runs on the same app: row 0 is deleted again and Dana added, which
        // leaves Cora first; she is then opened with the row's direct measure button.
        l.addAll(profile("Dana", false));
        l.addAll(List.of("restart", "row lv_profile_list 0", "tap ib_profile_measure_direct", "wait 1"));
        play(l.toArray(new String[0]));
        assertEquals("Measure|Cora", ((TextView) p.view("tv_maintitle")).getText() + "|" + BabyProfile.current.name);
    }
}
