/*
 * Turns the current measurement into a share. getShareText builds a four-line summary from
 * HistoryRecord.current and BabyProfile.current, and each share method sends it, an image, or both
 * to one destination. Email, message and Twitter work runs on a new thread per call. Facebook
 * receives its text and image through FacebookShare's static fields, and the messaging apps
 * receive a plain-text ACTION_SEND intent. Every path reads the static activity, so it and both
 * current objects must be set first.
 */
package com.fenvebex.skeepermozart.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.g.AppPreferences;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;
import com.fenvebex.skeepermozart.monitor.FacebookShare;
import com.fenvebex.skeepermozart.monitor.MeasureController;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * Shares the current record and profile. activity is set when the app starts.
 */
public class ShareSNS {
    public static Activity activity;
    static Dialog twitterDialog;

    /**
     * The record's BPM and regularity, with the state words the analysis panel uses.
     */
    public static String getShareText() {
        HistoryRecord record = HistoryRecord.current;
        // A state other than 0 is called slow or fast against a fixed line: 70 for ages 18 and up,
        // 82 below. For example, an adult at 65 is slow and a child at 90 is fast.
        int bpmState = MeasureController.stateForIndex(record.bpm) == 0 ? R.string.sns_hb_result_normal
                : record.bpm < (BabyProfile.current.ageYears >= 18 ? 70 : 82) ? R.string.sns_hb_result_slow : R.string.sns_hb_result_fast;
        // Regularity above 79.5 counts as regular, so for a whole-number value 80 is the lowest
        // regular one.
        int regularityState = record.regularity > 79.5F ? R.string.sns_rg_result_reg : R.string.sns_rg_result_irr;
        // The %d conversions need bpm and regularity to be integer types. The lines are app name,
        // title and profile name; then date and time; then BPM; then regularity with a percent
        // sign.
        return String.format("[%s] %s %s\n%s %s\n%s %d (%s)\n%s %d%% (%s)", activity.getString(R.string.app_name),
                activity.getString(R.string.sns_title_measure_result), BabyProfile.current.name, record.date, record.time,
                activity.getString(R.string.measure_bpm_upper), record.bpm, activity.getString(bpmState),
                activity.getString(R.string.measure_regularity), record.regularity, activity.getString(regularityState));
    }

    public static void shareEmail(Bitmap firstBitmap, Bitmap secondBitmap) {
        new Thread(new ShareFilesRunnable(firstBitmap, secondBitmap)).start();
    }

    public static void shareMessage(Bitmap bitmap) {
        new Thread(new ShareBitmapRunnable(bitmap)).start();
    }

    public static void shareFacebook(Bitmap bitmap) {
        FacebookShare.shareMessage = getShareText();
        FacebookShare.shareBitmap = bitmap;
        FacebookShare.openSession();
    }

    /**
     * A stored login posts at once; otherwise the PIN page opens in a dialog and PinJsBridge
     * finishes the login and the post.
     */
    public static void shareTwitter(Bitmap bitmap) {
        // The text is built here, on the caller's thread, before the new thread starts. A fresh
        // Twitter instance is made for each share.
        String shareText = getShareText();
        AppPreferences prefs = AppPreferences.getInstance(activity);
        Twitter twitter = new TwitterFactory().getInstance();
        new Thread(new TwitterShareRunnable(twitter, prefs, bitmap, shareText)).start();
    }

    /**
     * Runs off the UI thread.
     */
    static void postTwitter(Twitter twitter, Bitmap bitmap, String shareText) throws TwitterException {
        // updateStatus blocks on the network. The toast is posted back to the UI thread and
        // appears only after the post succeeds.
        twitter.updateStatus(new StatusUpdate(shareText).media(ImageUtils.saveResultImage(activity, bitmap)));
        activity.runOnUiThread(new SavedToastRunnable());
    }

    public static void shareKakao() {
        sendText("com.kakao.talk");
    }

    public static void shareWechat() {
        sendText("com.tencent.mm");
    }

    public static void shareWhatsapp() {
        sendText("com.whatsapp");
    }

    public static void shareLine() {
        sendText("jp.naver.line.android");
    }

    private static void sendText(String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getShareText());
        intent.setPackage(packageName);
        activity.startActivity(intent);
    }
}
