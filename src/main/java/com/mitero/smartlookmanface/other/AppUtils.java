package com.mitero.smartlookmanface.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Helpers shared by the pages: the app's preferences, kept across starts (a page creates an
 * AppUtils before the static calls that read them), permission requests, bitmap decoding and
 * resizing, view snapshots, and where the unpacked assets lie.
 */
public class AppUtils {
    private static SharedPreferences preferences;

    /** The folder the asset zip is unpacked below; BasePage sets it. */
    public static File assetsDir;
    /** The folder holding the unpacked category folders (goggles, mustache, ..., font). */
    public static String rootPath;
    /** Set once the user declines the rate panel. */
    public static boolean dontAskRate = false;

    public AppUtils(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("app_utils", Context.MODE_PRIVATE);
    }

    public static void setReminderEnabled(boolean enabled) {
        preferences.edit().putBoolean("reminder_enabled", enabled).apply();
    }

    public static boolean isReminderEnabled() {
        return preferences.getBoolean("reminder_enabled", false);
    }

    public static boolean isAssetsReady() {
        return preferences.getBoolean("assets_ready", false);
    }

    public static void markAssetsReady() {
        preferences.edit().putBoolean("assets_ready", true).apply();
    }

    public static int getRateCount() {
        return preferences.getInt("rate_count", 0);
    }

    public static void setRateCount(int rateCount) {
        preferences.edit().putInt("rate_count", rateCount).apply();
    }

    /**
     * True when every permission is granted. Otherwise asks for them under requestCode, so the
     * answer arrives in the activity's onRequestPermissionsResult, and returns false.
     */
    public static boolean requestPermission(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /** Opens the system settings screen of this app, where a refused permission can be granted. */
    public static void openAppSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The file path behind a file Uri or a media store Uri; null when there is none. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Decodes an image file, halving it while it stays at least width by height, so a large file
     * does not fill the memory.
     */
    public static Bitmap decodeBitmap(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** Scales the bitmap to fit within width by height, keeping its aspect ratio. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Draws the view, with its children, into a new bitmap of its size. */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
