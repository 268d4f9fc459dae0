package com.mitero.smartlookmanface.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.mitero.smartlookmanface.other.AssetUnzipTask;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** What the page tests share: AsyncTasks run in place, the looper, dialogs and test photos. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTestCase {
    protected Application app;
    protected MediaStoreProvider media;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppUtils.dontAskRate = false;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Lays out the list, clicks the view with this id in a row (the row itself may carry it) and lets it act. */
    protected static void clickRow(RecyclerView list, int row, int id) {
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
        idle();
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Checks the message of the dialog that shows, presses one of its buttons and lets it act. */
    protected static AlertDialog answerDialog(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    protected static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Opens the home page, which names the asset folders, and unpacks files.zip there as a pick does. */
    protected BasePage unpackAssets() {
        BasePage home = Robolectric.buildActivity(BasePage.class).setup().get();
        new AssetUnzipTask(home, "files.zip", new File(AppUtils.rootPath).getName(), AppUtils::markAssetsReady).execute();
        idle();
        return home;
    }

    /** A blue picture with a skin-coloured oval in its middle, which the detector takes for a face. */
    protected static Bitmap facePhoto(int width, int height) {
        Bitmap photo = plainPhoto(width, height);
        Paint skin = new Paint();
        skin.setColor(Color.rgb(224, 172, 144));
        new Canvas(photo).drawOval(width * 0.25f, height * 0.2f, width * 0.75f, height * 0.8f, skin);
        return photo;
    }

    protected static Bitmap plainPhoto(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 80, 180));
        return photo;
    }

    protected static File writePng(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The folder the editor saves into and My Creations lists. */
    protected File savedFolder() {
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
    }
}
