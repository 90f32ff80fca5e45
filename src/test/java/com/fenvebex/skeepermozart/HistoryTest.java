/*
 * Robolectric tests that drive the app through phone.Phone scripts, where each line (tap, type,
 * swipe, wait and so on) acts on a view named by its id. setUp clears the database and preferences
 * singletons, turns the intro off, creates the adult profile Mina and saves three results that
 * every test starts from. These are ix 1 two days back at 72/98 with condition 0, ix 2 yesterday
 * at 95/70 with condition 2, and ix 3 today at 58/100 with condition 1. Tests then check views,
 * static fields and database rows.
 */
package com.fenvebex.skeepermozart;

import static phone.Phone.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvebex.skeepermozart.customui.ResultAnalysisPanel;
import com.fenvebex.skeepermozart.database.ProfileDao;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.database.SkeeperDatabase;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.graph.MyGraphView;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import phone.HeartWav;
import phone.Phone;

// History, the record view, playback and the analysis panel, on results saved through the app's ResultDao
// (synthetic heartbeats), the earlier days' dates set in the rows.
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static final long DAY = 86400000L;
    private Phone p;
    private long now;
    private int seconds = 10;

    @Before
    public void setUp() throws Exception {
        // Cleared so this test's application builds its own database and preferences instead of
        // reusing instances left by an earlier test.
        ReflectionHelpers.setStaticField(SkeeperDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        // Written before Phone.start, so the app opens on the profile form rather than the intro.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvebex.skeepermozart.g", 0).edit().putBoolean("show_intro", false).commit();
        p = Phone.start();
        play("type tv_profile_am_name Mina", "tap ll_profile_am_birthday", "date 1990 3 15", "tap ll_profile_am_mode",
                "tap ib_sel_mode_man", "tap btn_sel_mode_select", "tap btn_profile_am_save");
        // Taken after the profile is made; every saved date and every expected date is counted
        // back from it in whole days.
        now = System.currentTimeMillis();
        save(2, 0, 72, 98, "rest");
        save(1, 2, 95, 70, null);
        save(0, 1, 58, 100, "morning");
    }

    @After
    public void tearDown() {
        SoundEngine.resetFlags(); // a playback still running ends
        p.close();
    }

    // as MeasureFragment's save does, on a synthetic heartbeat of `seconds`, daysAgo days back
    private void save(int daysAgo, int condition, int bpm, int regularity, String memo) throws Exception {
        byte[] b = Files.readAllBytes(HeartWav.write(new File(p.out, bpm + ".wav"), bpm, seconds, false).toPath());
        // Skips the 44-byte WAV header and reads the 16-bit little-endian samples.
        ShortBuffer s = ByteBuffer.wrap(b, 44, b.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // The samples take the place of a recording, as if just measured; 10 s gives 80000
        // samples, as the record test checks.
        SoundEngine.recordedSamples = s.remaining();
        s.get(SoundEngine.rawBuffer, 0, SoundEngine.recordedSamples);
        long id = ResultDao.insertResult(condition, "" + bpm, "" + bpm / 6, regularity, -1, memo);
        // logdate is set to the chosen day in the yyyy/MM/dd form, which places the row on that
        // day's tab.
        SkeeperDatabase.getInstance().getWritableDatabase().execSQL("update tb_result set logdate=? where ix=?", new Object[]{day(now - daysAgo * DAY), id});
        ProfileDao.updateLastResult(id, 0);
        ResultDao.updateStats(bpm, regularity, true);
    }

    private String play(String... lines) {
        String out = p.play(lines);
        // The script output becomes the error message, so a failing step shows what ran before it.
        if (p.failure != null) throw new AssertionError(out, p.failure);
        return out;
    }

    private String text(String id) {
        return ((TextView) p.view(id)).getText().toString();
    }

    // the list as shown: "bpm/regularity" per row
    private String list() {
        ListView l = (ListView) p.view("lv_history_list");
        List<String> r = new ArrayList<>();
        // Only rows laid out as child views are read, which covers the few rows these tests use.
        for (int k = 0; k < l.getChildCount(); k++)
            r.add(((TextView) l.getChildAt(k).findViewById(R.id.tv_his_bpm_in_list)).getText() + "/"
                    + ((TextView) l.getChildAt(k).findViewById(R.id.tv_his_regularity_in_list)).getText());
        return String.join(",", r);
    }

    private static String day(long t) {
        return new SimpleDateFormat("yyyy/MM/dd").format(t);
    }

    private void toHistory() {
        play("tap btn_main_menu", "tap ll_menu_item_history", "wait 0.5");
    }

    // a one-finger drag by dx across the upper graph of the analysis panel
    private void drag(View v, float dx) {
        long t = SystemClock.uptimeMillis();
        // The drag is centred on the view at a quarter of its height; five moves 16 ms apart are
        // followed by the release at 100 ms.
        float x = v.getWidth() / 2f - dx / 2, y = v.getHeight() / 4f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 5; k++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * k, MotionEvent.ACTION_MOVE, x + dx * k / 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        play("wait 0.5");
    }

    // the playback cursor's frame on the waveform
    private float cursor() {
        MyGraphView g = (MyGraphView) p.view("gv_heartbeats");
        return MyGraphView.offset + g.cursorX / g.scale;
    }

    private float graph(String field) {
        return ReflectionHelpers.getField(p.view("iv_history_graph"), field);
    }

    // two fingers either side of x on the history graph move apart in two steps: a pinch out off the middle
    private void spread(float x) {
        View v = p.view("iv_history_graph");
        long t = SystemClock.uptimeMillis();
        // Shifting 1 left by 8 puts pointer index 1 into the action, so the second finger goes
        // down and comes up on its own.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | 1 << 8, MotionEvent.ACTION_UP};
        // Each finger sits half[k] away from x, so the fingers start 100 px apart, then move to
        // 160 px and 220 px apart.
        float[] half = {50, 50, 80, 110, 110, 110};
        for (int k = 0; k < actions.length; k++) {
            // Only the first DOWN and the last UP carry one pointer; every step between them
            // carries both.
            int n = k == 0 || k == 5 ? 1 : 2;
            MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                (pp[i] = new MotionEvent.PointerProperties()).id = i;
                (pc[i] = new MotionEvent.PointerCoords()).x = i == 0 ? x - half[k] : x + half[k];
                pc[i].y = v.getHeight() / 2f;
            }
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * k, actions[k], n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        play("wait 0.5");
    }

    @Test
    public void historyListFollowsTabsDatesSwipesAndConditions() {
        toHistory();
        assertEquals(day(now), text("tv_history_sel_date"));
        // The day tab opens on today, which holds only the 58/100 row.
        assertEquals("58/100", list());
        assertTrue(text("tv_his_date_in_list").startsWith(day(now) + " "));
        play("tap ib_history_seldate_left");
        assertEquals("95/70", list());
        // A left swipe moves one day forward, and a right swipe moves one day back.
        play("swipe iv_history_graph left");
        assertEquals(day(now), text("tv_history_sel_date"));
        play("swipe iv_history_graph right", "swipe iv_history_graph right");
        assertEquals(day(now - 2 * DAY), text("tv_history_sel_date"));
        assertEquals("72/98", list());
        // Three steps forward from two days back would pass today, so the date stops at today.
        play("tap ib_history_seldate_right", "tap ib_history_seldate_right", "tap ib_history_seldate_right");
        assertEquals(day(now), text("tv_history_sel_date")); // not past today
        play("tap tv_history_sel_year");
        assertEquals(day(now).substring(0, 4), text("tv_history_sel_date"));
        // Tapping the selected tab again clears the date and lists all rows, oldest first.
        play("tap tv_history_sel_year");
        assertEquals("", text("tv_history_sel_date"));
        assertEquals("72/98,95/70,58/100", list());
        // With general alone, only the condition 0 row is listed; adding the tired filter brings
        // in yesterday's condition 2 row.
        play("tap ib_history_cond_general");
        assertEquals("72/98", list());
        play("tap ib_history_cond_whentired");
        assertEquals("72/98,95/70", list());
        // After the long press, the condition 2 and condition 1 rows are listed and the condition
        // 0 row is not.
        play("longpress ib_history_cond_general");
        assertEquals("95/70,58/100", list());
        play("tap tv_history_sel_day", "tap tv_history_sel_date", "wait 0.5");
        assertEquals("Select a date", text("alertTitle"));
        play("dialog positive");
        assertEquals(day(now), text("tv_history_sel_date"));

        // The third entry of the activity's fragments array is the history page.
        Object history = ReflectionHelpers.<Object[]>getField(p.activity(), "fragments")[2];
        ReflectionHelpers.setField(history, "maxTime", now - DAY); // the page was made yesterday and is still open today
        play("tap btn_main_menu", "tap ll_menu_item_history", "wait 0.5", "tap ib_history_seldate_left", "tap ib_history_seldate_right");
        assertEquals(day(now), text("tv_history_sel_date")); // the reset to today lets the user step back to today
    }

    @Test
    public void graphZoomsAndScrollsOnTheDayTabAndLongPressGivesHourlyAverages() {
        toHistory();
        play("pinch iv_history_graph out");
        assertTrue(graph("zoom") > 1.5f);
        float at = graph("scrollOffset");
        play("swipe iv_history_graph right");
        assertTrue(graph("scrollOffset") < at);
        assertEquals(day(now), text("tv_history_sel_date")); // a drag after a pinch scrolls, it does not change the day
        // Three pinches in bring the zoom back to exactly 1, where it stops.
        play("pinch iv_history_graph in", "pinch iv_history_graph in", "pinch iv_history_graph in");
        assertEquals(1f, graph("zoom"), 0);
        float x = p.view("iv_history_graph").getWidth() / 4f;
        spread(x);
        assertTrue(graph("zoom") > 1.5f);
        assertEquals(x, graph("scrollOffset"), 0.5f); // zoomed in again about the fingers, as the first time

        play("tap tv_hsitory_sel_month", "longpress tv_hsitory_sel_month"); // hourly averages of the month
        List<?> values = ReflectionHelpers.getField(p.view("iv_history_graph"), "values");
        float sum = 0, n = 0;
        // Averages the saved BPMs whose day falls in the current month. If all three do, the
        // result is (58 + 95 + 72) / 3 = 75; on the 2nd of a month only today and yesterday count,
        // giving 76.5.
        for (int k = 0; k < 3; k++) if (day(now - k * DAY).startsWith(day(now).substring(0, 8))) { sum += new int[]{58, 95, 72}[k]; n++; }
        // All three results were saved moments apart, so they fall in the same hour of the day.
        assertEquals(1, values.size()); // saved in the same hour
        assertEquals(sum / n, (Float) values.get(0), 0.01f);
    }

    @Test
    public void sortOrderComesFromSettings() {
        play("tap btn_main_menu", "tap ll_menu_item_setting", "wait 0.5", "tap rb_setting_hs_latest");
        toHistory();
        play("tap tv_history_sel_day");
        // Tapping the already selected day tab lists every row, and the latest-first setting puts
        // today's row first.
        assertEquals("58/100,95/70,72/98", list());
    }

    @Test
    public void deleteRemovesTheRowFromTheDatabaseAndTheList() {
        toHistory();
        // The day tab tap lists all three rows, so row 1 is yesterday's 95/70 record, ix 2.
        play("tap tv_history_sel_day", "row lv_history_list 1 long");
        assertTrue(p.view("tv_his_delete").isShown());
        play("tap tv_his_delete", "wait 0.5");
        assertEquals("72/98,58/100", list());
        // ix 2 is gone from tb_result and the other rows keep their ix.
        assertEquals("1;3;", rows("select ix from tb_result"));
        assertEquals("result 2(total 2)", text("tv_history_result_count").substring(0, 17));
    }

    @Test
    public void recordOpensReanalysedAndMovesToNeighboursAndBackKeepsFilters() {
        toHistory();
        // The general and waking-up filters leave conditions 0 and 1, so row 0 is the 72/98 record
        // from two days back.
        play("tap tv_history_sel_day", "tap ib_history_cond_general", "tap ib_history_cond_wakingup", "row lv_history_list 0", "wait 2");
        assertEquals("Playback", text("tv_maintitle"));
        assertEquals(day(now - 2 * DAY), text("tv_history_title").substring(0, 10));
        assertEquals("rest", text("et_history_mymemo"));
        assertEquals(80000, SoundEngine.recordedSamples);
        // The record is analysed again when it opens, and the evenly spaced synthetic beats give
        // 100.
        assertEquals(100, HistoryRecord.current.regularity); // 98 stored
        MyGraphView wave = (MyGraphView) p.view("gv_heartbeats");
        int width = wave.width;
        play("pinch gv_heartbeats in");
        assertTrue(wave.width > width); // the waveform zooms out
        // Next skips yesterday's condition 2 row, which the filters hide.
        play("tap ib_history_next", "wait 2");
        assertEquals(day(now), text("tv_history_title").substring(0, 10));
        assertEquals("morning", text("et_history_mymemo"));
        play("tap ib_history_prev", "wait 2", "tap tv_history_title", "wait 1");
        // Tapping the title returns to History with the filters kept, so the same two rows are
        // listed.
        assertEquals("History", text("tv_maintitle"));
        assertEquals("72/98,58/100", list());
    }

    @Test
    public void recordOpensWhenTheAppStartedOnTheProfileList() throws Exception {
        // Bobo gets a result; the chosen profile deleted, the next start shows the list with none chosen and no measure page
        play("tap btn_main_menu", "tap ll_menu_item_profile", "wait 0.5");
        // Bobo and Cora are added after Mina, which makes three profiles.
        for (String name : new String[]{"Bobo", "Cora"})
            play("tap btn_profile_add_modify", "wait 1", "type tv_profile_am_name " + name, "tap ll_profile_am_birthday", "date 1990 5 17",
                    "tap ll_profile_am_mode", "tap ib_sel_mode_man", "tap btn_sel_mode_select", "tap btn_profile_am_save", "wait 1");
        play("row lv_profile_list 1", "wait 0.5");
        // Saved after choosing row 1, so the result belongs to the profile chosen at that moment.
        save(0, 1, 58, 100, "evening");
        // tv_mode_in_list is the delete button of the long-pressed row, and dialog positive
        // confirms the deletion.
        play("row lv_profile_list 0", "wait 0.5", "row lv_profile_list 0 long", "tap tv_mode_in_list", "dialog positive", "restart", "row lv_profile_list 0");
        toHistory();
        play("tap tv_history_sel_day", "row lv_history_list 0", "wait 2");
        assertEquals("Playback", text("tv_maintitle"));
        assertEquals("evening", text("et_history_mymemo"));
    }

    @Test
    public void playbackMovesTheCursorPausesStopsAndVibratesOnBeatsWhenSet() {
        play("tap btn_main_menu", "tap ll_menu_item_setting", "wait 0.5", "tap cb_setting_vibration", "longpress tv_sm_version", "tap cb_setting_show_hbind");
        toHistory();
        play("row lv_history_list 0", "wait 2", "longpress btn_history_play_pause", "tap btn_history_play_pause", "wait 1.5");
        float x = cursor();
        assertTrue(x > 0 && SoundEngine.playing && !SoundEngine.paused && p.view("iv_history_play_ar").isShown());
        play("tap btn_history_play_pause", "wait 0.5");
        assertTrue(SoundEngine.paused); // paused
        x = cursor();
        play("wait 0.5");
        assertEquals(x, cursor(), 0);
        play("tap btn_history_play_pause", "wait 1");
        assertTrue(cursor() > x);
        // Vibration on beats was turned on in settings, and each vibration runs 100 ms.
        assertEquals(100, shadowOf((Vibrator) p.activity().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        play("wait 9");
        // The 10 s record is 625 frames of 128 samples. After about 11.5 s of play, the cursor is
        // roughly 1.5 s, near frame 94, into the second pass.
        assertTrue(SoundEngine.playing && cursor() < 400); // the 10 s record (625 frames) ended and, looping, plays again
        play("tap btn_history_stop", "wait 0.5");
        assertFalse(SoundEngine.playing);
    }

    @Test
    public void memoEditedInTheRecordIsStoredOnBack() {
        toHistory();
        play("row lv_history_list 0", "wait 2", "type et_history_mymemo after coffee", "back");
        // ix 3 is today's row, the one that was opened.
        assertEquals("after coffee", rows("select memo from tb_result where ix=3").replace(";", ""));
    }

    @Test
    public void analysisPanelShowsDiagnosisStatisticsAndGraphFromStoredResults() throws Exception {
        // One-second records keep the twelve extra saves short.
        seconds = 1;
        // k from 3 to 14 adds twelve older results with condition k % 3, BPM 60 + k and regularity
        // 80 + k, giving fifteen results in all.
        for (int k = 3; k <= 14; k++) save(k, k % 3, 60 + k, 80 + k, null);
        toHistory();
        play("row lv_history_list 0", "wait 2", "tap v_measure_bpmregularity", "wait 1");
        assertTrue(p.view("rl_result_analysis").isShown());
        assertTrue(p.view("v_res_analysis_diag").isShown());
        play("tap tv_resa_sel_stat");
        assertTrue(p.view("v_res_analysis_stat").isShown());
        play("tap tv_resa_sel_graph", "wait 1.5");
        assertTrue(ResultAnalysisPanel.scrollMode); // the columns flew in
        drag(p.view("rl_res_analysis_views"), 50); // too slow to fling: the release leaves no speed for the next one
        assertEquals("[0.0, 0.0, 0.0]", Arrays.toString(ReflectionHelpers.<float[]>getStaticField(ResultAnalysisPanel.class, "scrollHistory")));
        drag(p.view("rl_res_analysis_views"), 200);
        assertTrue(ReflectionHelpers.<Float>getStaticField(ResultAnalysisPanel.class, "scrollDistance") != 0);
        play("tap ib_resa_cond_general", "wait 0.5");
        assertEquals(1, (int) ReflectionHelpers.getStaticField(ResultAnalysisPanel.class, "conditionMask"));
        // Condition 0 matches ix 1 and the saves for k = 3, 6, 9 and 12, which makes five records.
        assertEquals(5, ReflectionHelpers.<HistoryRecord[]>getStaticField(ResultAnalysisPanel.class, "records").length);
        play("back", "wait 1");
        assertFalse(p.view("rl_result_analysis").isShown());
    }

    @Test
    public void measurePageShowsLastResultAndHiddenTapsSetFixedGainAndClearLearnedGain() {
        // ix 3 is today's result, the latest one and the one the measure page shows.
        ProfileDao.updateLastResult(3, 1.5f); // a learned gain, as a measurement leaves it
        play("tap btn_main_menu", "tap ll_menu_item_measure", "wait 0.5"); // the page was made before the results
        assertEquals("58", text("tv_recent_bpm").trim());
        assertTrue(p.view("iv_recent_condition").isShown());
        boolean fixed = SoundEngine.fixedGain;
        play("tap tv_recent_bpm");
        assertTrue(SoundEngine.fixedGain != fixed);
        SoundEngine.adjustGain();
        // A fixed gain is 1; otherwise adjustGain uses the learned 1.5.
        assertEquals(SoundEngine.fixedGain ? 1f : 1.5f, SoundEngine.compressionGain, 0.01f);
        // Five more taps 0.5 s apart open the clearing dialog; confirming it sets the profile's
        // reserved value and its level to 0.
        play("wait 0.5", "tap tv_recent_bpm", "wait 0.5", "tap tv_recent_bpm", "wait 0.5", "tap tv_recent_bpm", "wait 0.5", "tap tv_recent_bpm", "dialog positive");
        assertEquals("0;", rows("select reserved from tb_profile"));
        assertEquals(0, BabyProfile.current.level);
    }
}
