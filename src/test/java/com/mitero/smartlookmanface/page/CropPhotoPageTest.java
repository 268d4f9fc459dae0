/*
 * Drives the crop page through Robolectric. Each test writes a PNG to the cache and passes its Uri
 * in the static sourceUri field before building the activity. The result is read from the static
 * croppedBitmap field and the activity's result code. The first test also feeds that result to the
 * home page, showing that the editor opens with the same bitmap.
 */
package com.mitero.smartlookmanface.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class CropPhotoPageTest extends PageTestCase {
    private CropPhotoPage cropOf(Uri uri) {
        CropPhotoPage.sourceUri = uri;
        CropPhotoPage page = Robolectric.buildActivity(CropPhotoPage.class).setup().get();
        idle();
        return page;
    }

    /** The bitmap the cropper shows, from the image view inside it. */
    private static Bitmap shownBitmap(View view) {
        // Searches the view tree depth first and returns the first image view that shows a bitmap
        // drawable, or null when there is none.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Bitmap bitmap = shownBitmap(((ViewGroup) view).getChildAt(i));
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedImageLoadsWithinTheScreenRotatesAndIsHandedOnCropped() throws Exception {
        // A 1:4 photo, 600 x 2400, is shown 1870 tall and keeps its ratio at about 467 wide.
        File picked = writePng(new File(app.getCacheDir(), "tall.png"), facePhoto(600, 2400));
        CropPhotoPage page = cropOf(Uri.fromFile(picked));
        Bitmap shown = shownBitmap(page.cropView);
        assertEquals(1920 - 50, shown.getHeight());
        assertEquals(1870 / 4, shown.getWidth(), 1);

        // Rotating swaps the shown bitmap's width and height.
        page.findViewById(com.mitero.smartlookmanface.R.id.imgRotate).performClick();
        idle();
        Bitmap turned = shownBitmap(page.cropView);
        assertEquals(shown.getWidth(), turned.getHeight());
        assertEquals(shown.getHeight(), turned.getWidth());

        // Done finishes with OK and leaves a crop at most 1080 wide that is wider than tall,
        // because the tall photo was turned.
        page.findViewById(com.mitero.smartlookmanface.R.id.imgDone).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(CropPhotoPage.croppedBitmap.getWidth() <= 1080);
        assertTrue(CropPhotoPage.croppedBitmap.getWidth() > CropPhotoPage.croppedBitmap.getHeight());

        // The home page takes the crop into the editor.
        BasePage home = Robolectric.buildActivity(BasePage.class).setup().get();
        // 103 is the same crop request code the editor uses. The home page answers it by starting
        // the editor with the very same bitmap object.
        shadowOf(home).callOnActivityResult(103, Activity.RESULT_OK, null);
        assertEquals(BuildPage.class.getName(), startedClass(home));
        assertSame(CropPhotoPage.croppedBitmap, BuildPage.photoBitmap);
    }

    @Test
    public void backLeavesWithoutAResult() throws Exception {
        CropPhotoPage page = cropOf(Uri.fromFile(writePng(new File(app.getCacheDir(), "p.png"), facePhoto(300, 300))));
        // The field is cleared first so that a bitmap left by an earlier test cannot pass the null
        // check.
        CropPhotoPage.croppedBitmap = null;
        page.findViewById(com.mitero.smartlookmanface.R.id.imgPrv).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertNull(CropPhotoPage.croppedBitmap);
    }

    @Test
    public void unreadableImageAsksForAnotherAndCloses() {
        // The file was never written, so loading fails; the page asks for another image and
        // closes.
        CropPhotoPage page = cropOf(Uri.fromFile(new File(app.getCacheDir(), "missing.png")));
        assertEquals("Please select another image", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }
}
