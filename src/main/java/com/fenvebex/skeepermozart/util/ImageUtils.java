/*
 * Static helpers for date shifting, in-memory gzip, bitmap masking, saving files to the external
 * cache, and sizing views. The file savers resolve a path in the external cache directory, write
 * to it through writeJpeg or WavWriter, and mark the file for deletion when the VM exits. The view
 * helpers convert design units to pixels with UiConstants scale factors, rounding to the nearest
 * pixel. They change the view's existing layout params and set them back so the layout updates.
 */
package com.fenvebex.skeepermozart.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvebex.skeepermozart.MainView;
import com.fenvebex.skeepermozart.UiConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ImageUtils {

    /**
     * Calendar works in the default time zone and clamps the day when needed; for example, adding
     * one month to January 31 gives the last day of February, and addYears does the same for
     * February 29.
     */
    public static long addYears(long time, int years) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.YEAR, years);
        return c.getTimeInMillis();
    }

    public static long addMonths(long time, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.MONTH, months);
        return c.getTimeInMillis();
    }

    public static byte[] gzipCompress(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        BufferedOutputStream bos = new BufferedOutputStream(gzos);
        bos.write(data);
        // Closing the outer stream also closes the gzip stream, which writes the gzip trailer; the
        // bytes are read only after that, so the output is complete.
        bos.close();
        baos.close();
        return baos.toByteArray();
    }

    public static byte[] gzipDecompress(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        GZIPInputStream gzis = new GZIPInputStream(bais);
        BufferedInputStream bis = new BufferedInputStream(gzis);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[100];
        int len;
        while((len = bis.read(buf)) > 0) baos.write(buf, 0, len);
        bis.close();
        gzis.close();
        bais.close();
        baos.close();
        return baos.toByteArray();
    }

    public static Bitmap toCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bitmapMasked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapMasked);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);
        // A radius of half the width turns a square bitmap into a circle; for example, 100 by 100
        // with radius 50.
        float corner = ((float) width) / 2.0f;

        paint.setAntiAlias(true);
        // The new bitmap starts fully transparent, so only the drawn shape becomes opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, corner, corner, paint);

        // SRC_IN keeps source pixels only where the mask is already drawn, so the mask's gray
        // color never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);

        return bitmapMasked;
    }

    public static Bitmap roundCorners(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bitmapMasked = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapMasked);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The corner radius is a fixed 20 pixels whatever the bitmap size.
        canvas.drawRoundRect(rectF, 20.0f, 20.0f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);

        return bitmapMasked;
    }

    public static File getExternalCacheFile(Context context, String fileName) {
        return new File(context.getExternalCacheDir(), fileName);
    }

    public static File getCacheFile(Context context, String fileName) {
        // Resolves to the same external cache directory as getExternalCacheFile.
        return new File(context.getExternalCacheDir(), fileName);
    }

    public static File getResultFile(Context context) {
        // The name is fixed, so each call to saveResultImage overwrites the previous image.
        return new File(context.getExternalCacheDir(), "result.jpg");
    }

    public static File saveResultImage(Context context, Bitmap bitmap) {
        File file = getResultFile(context);
        writeJpeg(bitmap, file);
        // The file is removed only when the VM exits normally, so it lasts through the share that
        // uses it.
        file.deleteOnExit();
        return file;
    }

    public static File saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        File file = getExternalCacheFile(context, fileName);
        writeJpeg(bitmap, file);
        file.deleteOnExit();
        return file;
    }

    public static File saveWavToCache(Context context, short[] data, int sampleCount, String fileName) {
        File file = getCacheFile(context, fileName);
        WavWriter.writeWav(data, sampleCount, file);
        file.deleteOnExit();
        return file;
    }

    private static void writeJpeg(Bitmap bitmap, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    // ========== View helpers ==========

    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A negative value leaves that dimension as it is. Width is also scaled by scaleY here;
        // for example, 100 with scaleY 1.5 gives 150.5, which becomes 150.
        if (width >= 0) {
            params.width = (int)(((float)width) * UiConstants.scaleY + 0.5f);
        }
        if (height >= 0) {
            params.height = (int)(((float)height) * UiConstants.scaleY + 0.5f);
        }
        view.setLayoutParams(params);
    }

    public static void setViewSizeScaled(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width >= 0) {
            // Unlike setViewSize, width is scaled by scaleX.
            params.width = (int)(((float)width) * UiConstants.scaleX + 0.5f);
        }
        if (height >= 0) {
            params.height = (int)(((float)height) * UiConstants.scaleY + 0.5f);
        }
        view.setLayoutParams(params);
    }

    public static void setViewLayout(View view, int left, int top, int right, int bottom, int width, int height) {
        // The view's params must be RelativeLayout params, or this cast throws.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(
                (int)(((float)left) * UiConstants.scaleX + 0.5f),
                (int)(((float)top) * UiConstants.scaleY + 0.5f),
                (int)(((float)right) * UiConstants.scaleX + 0.5f),
                (int)(((float)bottom) * UiConstants.scaleY + 0.5f));

        if (width > 0) {
            params.width = (int)(((float)width) * UiConstants.scaleX + 0.5f);
        } else if (width < 0) {
            params.width = (int)((-width) * UiConstants.scaleY + 0.5f);
        }
        if (height > 0) {
            params.height = (int)(((float)height) * UiConstants.scaleY + 0.5f);
        }
        view.setLayoutParams(params);
    }

    public static void setButtonImage(ImageButton button, int drawableResId) {
        StateListDrawable states = new StateListDrawable();
        Drawable pressedDrawable = MainView.mainActivity.getResources().getDrawable(drawableResId);
        // StateListDrawable uses the first state that matches, so the pressed entry must be added
        // before the not-pressed one.
        states.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        // The button's current background is kept for the not-pressed state, so calling this twice
        // nests the earlier StateListDrawable.
        states.addState(new int[] { -android.R.attr.state_pressed }, button.getBackground());
        button.setBackground(states);
    }

    public static void clearImage(ImageView imageView) {
    }
}
