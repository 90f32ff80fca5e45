/*
 * Seeds a profile and a 30 s measurement result, opens the result from the history, and checks
 * what each button of the share dialog sends: intents with text and attachments, posts written to
 * local output folders, and stored login names. setUp resets the singletons and the active
 * Facebook session, saves the profile, fills SoundEngine's raw buffer from a generated WAV and
 * inserts the result row. It then waits for the record to load and builds the expected share text
 * from the stored date and time. Tests open the dialog with share, wait for output with until, and
 * inspect attachments with files and assertJpeg.
 */
package com.fenvebex.skeepermozart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static phone.Phone.rows;

import android.graphics.BitmapFactory;

import com.facebook.Session;
import com.fenvebex.skeepermozart.bluetooth.BluetoothManager;
import com.fenvebex.skeepermozart.database.ResultDao;
import com.fenvebex.skeepermozart.database.SkeeperDatabase;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.monitor.MeasureController;
import com.fenvebex.skeepermozart.util.AppConfig;
import com.fenvebex.skeepermozart.util.SoundEngine;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import phone.TwitterServer;

// Sharing a saved result from the share dialog of the record view, from the app's start on the stand-in phone.
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Working directory of the Phone; the generated WAV and the facebook and twitter output
     * folders are created under it.
     */
    private static final File OUT = new File("target/run/share");
    private Phone p;
    private String text; // the share text of the seeded result, as `intents` prints it

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SkeeperDatabase.class, "instance", null); // a new phone: new database and settings
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        // Clears the active Facebook session, so no test starts with an open session.
        ReflectionHelpers.setStaticField(Session.class, "active", null);
        // With the intro off, start lands on the add-profile page that the commands below fill in.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvebex.skeepermozart.g", 0).edit().putBoolean("show_intro", false).commit();
        p = new Phone(OUT);
        play("start", "type tv_profile_am_name Mina", "tap ll_profile_am_birthday", "date 1990 5 17", "tap ll_profile_am_mode",
                "tap ib_sel_mode_man", "tap btn_sel_mode_select", "tap btn_profile_am_save", "wait 0.5");
        // a saved 30 s result at 72 bpm, as MeasureFragment's save stores it, opened from the history
        byte[] wav = Files.readAllBytes(HeartWav.write(new File(OUT, "heart72.wav"), 72, 30, false).toPath());
        // Skips the 44-byte WAV header and copies 240000 little-endian 16-bit samples into
        // rawBuffer, which at 8000 Hz is the full 30 s.
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(SoundEngine.rawBuffer, 0, 240000);
        // Marks how many samples are valid, so a saved WAV holds 240000 samples, or 480000 data
        // bytes.
        SoundEngine.recordedSamples = 240000;
        ResultDao.insertResult(0, "72", "36", 100, -1, null);
        play("tap btn_main_menu", "wait 0.5", "tap ll_menu_item_history", "wait 0.5", "row lv_history_list 0");
        // Waits in quarter seconds, for at most 10 s (40 × 0.25), until the loading dialog closes.
        for (int k = 0; k < 40 && ShadowDialog.getLatestDialog().isShowing(); k++) play("wait 0.25"); // loading the record
        // Takes the date and time from the stored row so the expected text does not depend on when
        // the test ran; rows ends each row with ';', which is removed here.
        text = "[Heart Sound] Measurement result >> Mina\n      " + rows("select logdate||' '||logtime from tb_result").replace(";", "")
                + "\n      BPM 72 (Normal heartbeat)\n      Regularity 100% (Regular rhythm)";
    }

    @After
    public void tearDown() {
        p.close();
        ReflectionHelpers.setStaticField(Stethoscope.class, "on", false);
        AppConfig.audioSource = -1;
        SoundEngine.mode = 0;
        MainView.headsetHasMic = false;
        // Resetting the raw-attachment flag keeps a long press in one test from adding the raw WAV
        // to another.
        MeasureController.attachRawRecording = false;
    }

    /**
     * Returns the Phone's output, or fails with that output as the message and the recorded
     * failure as the cause.
     */
    private String play(String... lines) {
        String out = p.play(lines);
        if (p.failure != null) throw new AssertionError(out, p.failure);
        return out;
    }

    // the share dialog's button N (1 close, 2 e-mail, 3 message, 4 KakaoTalk, 5 WeChat, 6 Facebook, 7 Twitter, 8 WhatsApp, 9 LINE)
    private String share(int n) {
        // Taps the dialog's button by position with #n, half a second after opening the dialog.
        return play("tap ib_history_link", "wait 0.5", "tap #" + n);
    }

    // plays half seconds until the output, from `so far` on, shows what, for at most 20 s
    private String until(String soFar, String what) {
        // Starts from output already printed, so a match in it ends at once; otherwise it makes up
        // to 40 waits of 0.5 s.
        StringBuilder s = new StringBuilder(soFar);
        for (int k = 0; k < 40 && s.indexOf(what) < 0; k++) s.append(play("wait 0.5"));
        // Fails with the whole collected output as the message if what never appeared.
        assertTrue(s.toString(), s.indexOf(what) >= 0);
        return s.toString();
    }

    private static List<File> files(String out) {
        List<File> l = new ArrayList<>();
        // Collects, in output order, each absolute path followed by a "(N bytes)" size; a path
        // ends at a space, a comma or '['.
        for (Matcher m = Pattern.compile("(/[^ ,\\[]+) \\(\\d+ bytes\\)").matcher(out); m.find(); ) l.add(new File(m.group(1)));
        return l;
    }

    private static void assertJpeg(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the header, so type and size are checked without loading pixels; both sides
        // must exceed 100 pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        assertEquals(f.getName(), "image/jpeg", o.outMimeType);
        assertTrue(o.outWidth > 100 && o.outHeight > 100);
    }

    @Test
    public void emailSendsTextImagesAndProcessedWavAndTheRawWavOnceAfterLongPressOnStop() throws Exception {
        // The long press on stop is what adds the raw recording to the next share.
        play("longpress btn_history_stop");
        String out = until(share(2), "started");
        assertTrue(out, out.contains("started android.intent.action.SEND_MULTIPLE type=text/plain"));
        assertTrue(out, out.contains("android.intent.extra.SUBJECT = [Heart Sound] " + rows("select logdate from tb_result").replace(";", "") + " Measurement result\n"));
        assertTrue(out, out.contains("android.intent.extra.TEXT = " + text));
        List<File> f = files(out);
        // Four attachments in order: two JPEG images, the processed WAV and the raw WAV.
        assertEquals(4, f.size());
        assertTrue(f.get(0).getName().matches("Heart_\\d+_1.jpg") && f.get(1).getName().matches("Heart_\\d+_2.jpg"));
        assertJpeg(f.get(0));
        assertJpeg(f.get(1));
        assertTrue(f.get(2).getName().matches("Heart_\\d+.wav") && f.get(3).getName().matches("Heart_\\d+_raw.wav"));
        // Both WAVs have the same header: 16-bit mono at 8000 Hz with 480000 data bytes (240000
        // samples × 2), and with the 44-byte header the file is 480044 bytes.
        for (File w : f.subList(2, 4)) {
            ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(w.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFF", new String(h.array(), 0, 4));
            assertEquals("WAVEfmt ", new String(h.array(), 8, 8));
            assertEquals(8000, h.getInt(24)); // 8 kHz, mono, 16-bit, the 30 s recording
            assertEquals(1, h.getShort(22));
            assertEquals(16, h.getShort(34));
            assertEquals(480000, h.getInt(40));
            assertEquals(480044, w.length());
        }
        // Sharing again after Back sends three files, because the raw WAV is left out this time.
        out = play("back", "wait 0.5") + until(share(2), "started");
        assertEquals(3, files(out).size()); // the raw WAV went once
    }

    @Test
    public void messageSendsTheStatisticsImageWithSmsBody() {
        // Message sharing sends a single JPEG and puts the share text in sms_body.
        String out = until(share(3), "started");
        assertTrue(out, out.contains("started android.intent.action.SEND type=image/jpeg\n"));
        assertTrue(out, out.contains("sms_body = " + text));
        List<File> f = files(out);
        assertEquals("result.jpg", f.get(0).getName());
        assertJpeg(f.get(0));
    }

    @Test
    public void facebookPostsPictureAndTextAndStoresTheNameSoSettingsOffersToDeleteTheLogin() throws Exception {
        File box = new File(OUT, "facebook");
        // Empties the outbox left by earlier runs, so request files are numbered from 1.
        for (File f : box.exists() ? box.listFiles() : new File[0]) f.delete();
        // These properties give the outbox folder and the user name that the requests and the me
        // reply are checked against.
        System.setProperty("facebook.outbox", box.getPath());
        System.setProperty("facebook.user", "Mina Kim");
        until(share(6), "toast: Saved.");
        String post = new String(Files.readAllBytes(new File(box, "1-me_photos.txt").toPath()), "UTF-8");
        // The posted message is the share text without the six-space indent after each line break.
        for (String line : new String[]{"# POST me/photos\n", "picture=1-me_photos-picture.jpg\n", "message=" + text.replace("\n      ", "\n") + "\n"})
            assertTrue(post, post.contains(line));
        assertJpeg(new File(box, "1-me_photos-picture.jpg"));
        AppPreferences a = AppPreferences.getInstance(p.activity());
        for (int k = 0; k < 20 && a.getFacebookName().isEmpty(); k++) play("wait 0.25"); // the `me` request after the post
        assertEquals("Mina Kim", a.getFacebookName());
        assertEquals(2, box.list((d, n) -> n.endsWith(".txt")).length); // one post, then `me`
        // Settings now offers to delete only the Facebook login.
        play("tap btn_main_menu", "wait 0.5", "tap ll_menu_item_setting", "wait 0.5");
        assertTrue(p.view("rl_setting_del_login").isShown() && p.view("btn_delete_facebook").isEnabled());
        assertFalse(p.view("btn_delete_twitter").isEnabled());
    }

    @Test
    public void twitterPinFlowStoresTheTokenAndPostsAndTheNextShareSkipsThePin() throws Exception {
        File posts = new File(OUT, "twitter");
        // Clears posts from earlier runs, so the post files are numbered from 1.
        for (File f : posts.exists() ? posts.listFiles() : new File[0]) f.delete();
        play("twitter server");
        share(7);
        // Polls the screen for a dialog, the PIN page, for at most 10 s (20 × 0.5).
        for (int k = 0; k < 20 && !play("screen").contains("[dialog]"); k++) play("wait 0.5"); // the PIN page
        // twitter page completes the PIN page, after which the token is stored and the post is
        // saved.
        until(play("twitter page"), "toast: Saved.");
        AppPreferences a = AppPreferences.getInstance(p.activity());
        assertTrue(!a.getTwitterToken().isEmpty() && !a.getTwitterSecret().isEmpty());
        assertEquals(TwitterServer.SCREEN_NAME, RuntimeEnvironment.getApplication().getSharedPreferences("com.fenvebex.skeepermozart.g", 0).getString("twitter_name", ""));
        String status = text.replace("\n      ", "\n");
        assertEquals(status, new String(Files.readAllBytes(new File(posts, "post1.txt").toPath()), "UTF-8"));
        assertJpeg(new File(posts, "post1-result.jpg"));

        // The second share reuses the stored token, so no dialog appears and the post file is
        // numbered 2.
        until(share(7), "toast: Saved.");
        assertFalse(play("screen").contains("[dialog]")); // no PIN page
        assertEquals(status, new String(Files.readAllBytes(new File(posts, "post2.txt").toPath()), "UTF-8"));
    }

    @Test
    public void messengersGetTheTextAddressedToTheirApp() {
        // Each pair gives a share button number and the package the intent must be addressed to.
        String[][] apps = {{"4", "com.kakao.talk"}, {"5", "com.tencent.mm"}, {"8", "com.whatsapp"}, {"9", "jp.naver.line.android"}};
        for (String[] a : apps) {
            share(Integer.parseInt(a[0]));
            // Back returns to the record view so the next button can be tried.
            String out = play("intents", "back");
            assertTrue(out, out.contains("android.intent.action.SEND package=" + a[1] + " type=text/plain\n    android.intent.extra.TEXT = " + text + "\n"));
        }
    }

    @Test
    public void closeButtonDismissesTheDialogWithoutSharing() {
        play("tap ib_history_link", "wait 0.5");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        play("tap #1", "wait 0.5");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No intent was started.
        assertTrue(play("intents").contains("  none"));
        assertNotNull(p.view("ib_history_link"));
    }
}
