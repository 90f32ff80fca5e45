/*
 * Gathers the files to share for the current measurement and hands them to a mail or share app. It
 * saves up to two bitmaps as JPEGs, reprocesses the recording and saves it as WAV, and may add the
 * raw recording once. It then builds a multi-file send intent with a subject and text, aims it at
 * a Gmail activity if one is found, and posts StartShareFilesRunnable to the UI thread to launch
 * it.
 */
package com.fenvebex.skeepermozart.util;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvebex.skeepermozart.R;
import com.fenvebex.skeepermozart.monitor.MeasureController;
import com.fenvebex.skeepermozart.model.BabyProfile;
import com.fenvebex.skeepermozart.model.HistoryRecord;

import java.util.ArrayList;

class ShareFilesRunnable implements Runnable {
    private final Bitmap firstBitmap;
    private final Bitmap secondBitmap;

    ShareFilesRunnable(Bitmap firstBitmap, Bitmap secondBitmap) {
        this.firstBitmap = firstBitmap;
        this.secondBitmap = secondBitmap;
    }

    @Override
    public void run() {
        String text = ShareSNS.getShareText();
        String resultTitle = ShareSNS.activity.getString(R.string.sns_title_measure_result);
        // The title must have at least three characters, or substring throws; a 10-character title
        // keeps its first 7.
        String trimmedTitle = resultTitle.substring(0, resultTitle.length() - 3);
        String subject = String.format("[%s] %s %s", ShareSNS.activity.getString(R.string.app_name), HistoryRecord.current.date, trimmedTitle);
        ArrayList files = new ArrayList();
        // Every file from one share uses this prefix, for example Heart_<millis>_1.jpg and
        // Heart_<millis>.wav.
        String timestamp = "Heart_" + System.currentTimeMillis();
        if (this.firstBitmap != null) {
            files.add(Uri.fromFile(ImageUtils.saveBitmapToCache(ShareSNS.activity, this.firstBitmap, timestamp + "_1.jpg")));
        }
        if (this.secondBitmap != null) {
            files.add(Uri.fromFile(ImageUtils.saveBitmapToCache(ShareSNS.activity, this.secondBitmap, timestamp + "_2.jpg")));
        }
        // The recording is reloaded and processed first, so processedBuffer and recordedSamples
        // hold the current profile's data when the WAV is written.
        SoundEngine.loadAndProcess(null, BabyProfile.current.type, false);
        files.add(Uri.fromFile(ImageUtils.saveWavToCache(ShareSNS.activity, SoundEngine.processedBuffer, SoundEngine.recordedSamples, timestamp + ".wav")));
        // The flag works once: it is cleared here, so a later share leaves out the raw file unless
        // the flag is set again.
        if (MeasureController.attachRawRecording) {
            MeasureController.attachRawRecording = false;
            files.add(Uri.fromFile(ImageUtils.saveWavToCache(ShareSNS.activity, SoundEngine.rawBuffer, SoundEngine.recordedSamples, timestamp + "_raw.wav")));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        ResolveInfo gmail = null;
        for (ResolveInfo resolveInfo : ShareSNS.activity.getPackageManager().queryIntentActivities(intent, 0)) {
            // If several activities match, the last one found is used; with none, the intent stays
            // implicit and the system offers its chooser.
            if (resolveInfo.activityInfo.packageName.endsWith(".gm") || resolveInfo.activityInfo.name.toLowerCase().contains("gmail")) {
                gmail = resolveInfo;
            }
        }
        if (gmail != null) {
            intent.setClassName(gmail.activityInfo.packageName, gmail.activityInfo.name);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        ShareSNS.activity.runOnUiThread(new StartShareFilesRunnable(this, intent));
    }
}
