/*
 * Drives the photo editor page through Robolectric with generated test photos. Each test hands
 * BuildPage its photo through the static photoBitmap field, builds the activity, then works its
 * buttons, lists, sliders and touch events. It then checks the overlay frames' layout params and
 * visibility, the list tags and the toasts. The helpers pick a list row after opening its menu,
 * read an overlay's centre from its margins and size, and build multi-finger motion events. Static
 * fields also carry data between pages: CropPhotoPage.sourceUri and croppedBitmap on the way in,
 * and EffectPage.bitmap on the way out, and the test sets croppedBitmap before delivering the
 * result that reads it.
 */
package com.mitero.smartlookmanface.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class BuildPageTest extends PageTestCase {
    /** The test photo is 600 x 800 and fits the editor at 1065 x 1420; its face box is the oval. */
    private static final float FACE_LEFT = 1065 * 0.25f, FACE_RIGHT = 1065 * 0.75f;
    /**
     * With the 1.775 scale from 600 x 800 to 1065 x 1420, the face box runs from 284 to 1136 down
     * the editor and from 266.25 to 798.75 across.
     */
    private static final float FACE_TOP = 1420 * 0.2f, FACE_BOTTOM = 1420 * 0.8f;
    /**
     * The eye line sits 40% down the face box, 284 + 852 × 0.4 = 624.8, and the goggles' centre is
     * checked against that height.
     */
    private static final float EYE_Y = FACE_TOP + (FACE_BOTTOM - FACE_TOP) * 0.4f;

    @Before
    public void unpack() {
        unpackAssets();
    }

    /**
     * Builds the editor around the given photo. The activity is built with no intent, so the photo
     * has to be in the static field before buildActivity runs. After setup the field holds the
     * page's own scaled copy, which is 1065 wide for a 600 x 800 photo.
     */
    private BuildPage editor(Bitmap photo) {
        BuildPage.photoBitmap = photo;
        BuildPage page = Robolectric.buildActivity(BuildPage.class).setup().get();
        idle();
        return page;
    }

    /**
     * Presses the menu button only when the list is hidden, so picking a second time from a list
     * that is already open does not press its button again.
     */
    private static void pick(ImageView menuButton, RecyclerView list, int row) {
        if (list.getVisibility() != View.VISIBLE) {
            menuButton.performClick();
        }
        clickRow(list, row, R.id.rlSelect);
    }

    /**
     * Takes the left margin plus half the width and the top margin plus half the height; for
     * example, margin 300 and width 400 give x = 500. Translation and rotation are not counted, so
     * these checks only see moves made through the margins.
     */
    private static float[] centreOf(FrameLayout overlay) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        return new float[]{params.leftMargin + params.width / 2f, params.topMargin + params.height / 2f};
    }

    /**
     * Gives each x, y pair a finger pointer, with ids 0, 1, ... in order and full pressure and
     * size; a trailing odd coordinate is dropped by the halving. Every event has down and event
     * time 0, so the events of one gesture share a down time.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void detectedFaceAnchorsEveryOverlayInItsPlace() {
        // A 600 x 800 photo is scaled to 1065 wide, and the editor frame takes the matching 1420
        // height.
        BuildPage page = editor(facePhoto(600, 800));
        assertEquals(1065, BuildPage.photoBitmap.getWidth());
        assertEquals(1420, page.editorFrame.getLayoutParams().height);
        // The goggles list has one row more than the files in the goggles folder. Row 0 is the
        // pick that leaves the overlay hidden, as the undo test shows through tag "0".
        assertEquals(new File(AppUtils.rootPath, "goggles").list().length + 1, page.gogglesList.getAdapter().getItemCount());

        pick(page.gogglesBtn, page.gogglesList, 1);
        assertEquals(View.VISIBLE, page.gogglesFrame.getVisibility());
        float[] goggles = centreOf(page.gogglesFrame);
        // The goggles are centred across the face at 532.5 within 10 px, and sit within 40 px of
        // the eye line at 624.8.
        assertEquals((FACE_LEFT + FACE_RIGHT) / 2, goggles[0], 10);
        assertEquals(EYE_Y, goggles[1], 40);
        // The goggles must be wider than 40% of the 532.5 px face box, that is, above 213 px.
        assertTrue(page.gogglesFrame.getLayoutParams().width > (FACE_RIGHT - FACE_LEFT) * 0.4f);

        pick(page.mustacheBtn, page.mustacheList, 1);
        float[] mustache = centreOf(page.mustacheFrame);
        pick(page.beardBtn, page.beardList, 2);
        float[] beard = centreOf(page.beardFrame);
        pick(page.hairBtn, page.hairList, 1);
        float[] hair = centreOf(page.hairFrame);
        pick(page.capBtn, page.capList, 1);
        float[] cap = centreOf(page.capFrame);
        // From top to bottom the order must be cap, hair, goggles, mustache, beard. The hair may
        // sit no higher than 100 px above the face top (184), and the mustache and beard must stay
        // above the face bottom (1136).
        assertTrue(mustache[1] > goggles[1] && mustache[1] < FACE_BOTTOM);
        assertTrue(beard[1] > mustache[1] && beard[1] < FACE_BOTTOM);
        assertTrue(hair[1] < goggles[1] && hair[1] > FACE_TOP - 100);
        assertTrue(cap[1] < hair[1]);
        // Every overlay shares the goggles' centre line within 20 px.
        for (float[] centre : new float[][]{mustache, beard, hair, cap}) {
            assertEquals(goggles[0], centre[0], 20);
        }
    }

    @Test
    public void tappedOverlayOpensItsPanelWhoseSlidersMoveSizeAndTurnIt() {
        BuildPage page = editor(facePhoto(600, 800));
        pick(page.gogglesBtn, page.gogglesList, 1);
        page.gogglesBtn.performClick();
        // The panel opens on a tap of the overlay itself and takes the bottom bar's place.
        page.gogglesFrame.performClick();
        assertEquals(View.VISIBLE, page.gogglesPanel.getVisibility());
        assertEquals(View.GONE, page.bottomBar.getVisibility());

        // The panel shows one slider at a time, so choosing the width slider hides the
        // horizontal-move slider.
        page.gogglesMoveHBtn.performClick();
        assertEquals(View.VISIBLE, page.gogglesMoveHBar.getVisibility());
        page.gogglesScaleWBtn.performClick();
        assertEquals(View.GONE, page.gogglesMoveHBar.getVisibility());
        assertEquals(View.VISIBLE, page.gogglesScaleWBar.getVisibility());

        FrameLayout.LayoutParams before = (FrameLayout.LayoutParams) page.gogglesFrame.getLayoutParams();
        float[] centre = centreOf(page.gogglesFrame);
        // Horizontal progress 40 moves the centre right by more than 10 px, and vertical progress
        // 0 moves it down rather than up.
        page.gogglesMoveHBar.setProgress(40);
        assertTrue(centreOf(page.gogglesFrame)[0] > centre[0] + 10);
        page.gogglesMoveVBar.setProgress(0);
        assertTrue(centreOf(page.gogglesFrame)[1] > centre[1] + 10);
        // Width and height scale separately: widening leaves the height as it was, and height
        // progress 0 shrinks it.
        page.gogglesScaleWBar.setProgress(30);
        assertTrue(page.gogglesFrame.getLayoutParams().width > before.width);
        assertEquals(before.height, page.gogglesFrame.getLayoutParams().height);
        page.gogglesScaleHBar.setProgress(0);
        assertTrue(page.gogglesFrame.getLayoutParams().height < before.height);
        // The angle is read first so the check holds whatever angle the overlay starts at;
        // progress 45 must add 20 degrees to it.
        float angle = page.gogglesFrame.getRotation();
        page.gogglesRotateBar.setProgress(45);
        assertEquals(angle + 20, page.gogglesFrame.getRotation(), 0.01);

        // Back closes the panel and brings the bottom bar back instead of leaving the page.
        page.onBackPressed();
        assertEquals(View.GONE, page.gogglesPanel.getVisibility());
        assertEquals(View.VISIBLE, page.bottomBar.getVisibility());
    }

    @Test
    public void adjustedOverlayStaysWhereItWasWhenItsRowIsBoundAgain() {
        BuildPage page = editor(facePhoto(600, 800));
        pick(page.gogglesBtn, page.gogglesList, 1);
        // The horizontal slider at 40 is the adjustment that must survive the rebinding.
        page.gogglesMoveHBar.setProgress(40);
        float[] moved = centreOf(page.gogglesFrame);
        // As when the list scrolls the picked row out of sight and back.
        page.gogglesList.getAdapter().notifyItemChanged(1);
        idle();
        // Rebinding must restore the slider to 40 and leave the overlay's x exactly where it was,
        // with zero tolerance.
        assertEquals(40, page.gogglesMoveHBar.getProgress());
        assertEquals(moved[0], centreOf(page.gogglesFrame)[0], 0);
    }

    @Test
    public void undoRedoAndResetStepThroughThePicks() {
        BuildPage page = editor(facePhoto(600, 800));
        // With no picks made, reset only shows a toast.
        page.resetBtn.performClick();
        assertEquals("Nothing to reset", ShadowToast.getTextOfLatestToast());

        // Three picks are made in order: goggles row 1, goggles row 2, cap row 1. Each list's tag
        // holds its picked row as a string, so undo can be followed through the tags.
        pick(page.gogglesBtn, page.gogglesList, 1);
        pick(page.gogglesBtn, page.gogglesList, 2);
        pick(page.capBtn, page.capList, 1);
        // Undo steps back one pick at a time: the cap goes to 0 and hides, then the goggles return
        // to 1, then to 0 and hide.
        page.undoBtn.performClick();
        assertEquals("0", page.capList.getTag());
        assertEquals(View.GONE, page.capFrame.getVisibility());
        page.undoBtn.performClick();
        assertEquals("1", page.gogglesList.getTag());
        page.undoBtn.performClick();
        assertEquals("0", page.gogglesList.getTag());
        assertEquals(View.GONE, page.gogglesFrame.getVisibility());

        // Redo replays the goggles picks in the same order, 1 then 2, and the overlay shows again
        // on the first.
        page.redoBtn.performClick();
        assertEquals("1", page.gogglesList.getTag());
        assertEquals(View.VISIBLE, page.gogglesFrame.getVisibility());
        page.redoBtn.performClick();
        assertEquals("2", page.gogglesList.getTag());

        // Reset clears the picks and the history with them, so a later undo has nothing to step
        // back to.
        page.resetBtn.performClick();
        idle();
        assertEquals("0", page.gogglesList.getTag());
        assertEquals(View.GONE, page.gogglesFrame.getVisibility());
        page.undoBtn.performClick();
        assertEquals("Nothing to undo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fingersPinchDragAndTurnThePhotoAndResetPutsItBack() {
        BuildPage page = editor(facePhoto(600, 800));
        FrameLayout frame = page.editorFrame;
        // A one-finger drag from (100, 100) to (150, 130) translates the frame by the difference,
        // 50 across and 30 down.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 130));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 130));
        assertEquals(50, frame.getTranslationX(), 0.5);
        assertEquals(30, frame.getTranslationY(), 0.5);

        // Two fingers start 200 px apart on a horizontal line, at (300, 300) and (500, 300), and
        // the second carries pointer index 1 in its action.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300));
        // Moving the second finger to (300, 700) makes the span 400 px, which gives scale 2. It
        // also turns the line between the fingers from horizontal to straight down, which gives 90
        // degrees.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 300, 300, 700));
        assertEquals(2, frame.getScaleX(), 0.01);
        assertEquals(2, frame.getScaleY(), 0.01);
        assertEquals(90, frame.getRotation(), 0.5);

        // Reset returns scale, translation and rotation to their starting values.
        page.resetBtn.performClick();
        assertEquals(1, frame.getScaleX(), 0);
        assertEquals(0, frame.getTranslationX(), 0);
        assertEquals(0, frame.getRotation(), 0);
    }

    @Test
    public void changedPhotoComesFromCameraOrGalleryThroughTheCropAndIsDetectedAgain() {
        BuildPage page = editor(facePhoto(600, 800));
        pick(page.gogglesBtn, page.gogglesList, 1);
        // Changing the photo hides the open overlay list and shows the camera and gallery panel.
        page.changePhotoBtn.performClick();
        assertEquals(View.GONE, page.gogglesList.getVisibility());
        assertEquals(View.VISIBLE, page.changePhotoPanel.getVisibility());

        // The camera option starts an image capture for result with request code 102.
        page.cameraText.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(102, camera.requestCode);

        // The picked image is handed to the crop page through its static source Uri, and the crop
        // page is started for result with code 103. The file need not exist, because only its Uri
        // is passed on.
        page.galleryText.performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.fromFile(new File(app.getCacheDir(), "other.png"));
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, CropPhotoPage.sourceUri);
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(103, crop.requestCode);

        // The test sets the cropped bitmap itself, 800 x 600, before delivering the crop page's OK
        // result, which the editor then reads.
        CropPhotoPage.croppedBitmap = facePhoto(800, 600);
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, null);
        idle();
        // The new photo is scaled to 1080 wide and every pick is cleared. Face detection runs
        // again, placing the goggles centre near the middle of the 1080 px photo: 540 within 5 px.
        assertEquals(View.GONE, page.changePhotoPanel.getVisibility());
        assertEquals(1080, BuildPage.photoBitmap.getWidth());
        assertEquals("0", page.gogglesList.getTag());
        assertEquals(View.GONE, page.gogglesFrame.getVisibility());
        assertEquals(1080 * 0.5f, page.gogglesCenterX, 5);
    }

    @Test
    public void doneHandsASnapshotOfTheFrameToTheEffects() {
        BuildPage page = editor(facePhoto(600, 800));
        pick(page.gogglesBtn, page.gogglesList, 1);
        // Done starts the effects page with a new bitmap of the whole editor frame, 1065 x 1420,
        // rather than the photo bitmap itself.
        page.doneBtn.performClick();
        assertEquals(EffectPage.class.getName(), startedClass(page));
        assertEquals(1065, EffectPage.bitmap.getWidth());
        assertEquals(1420, EffectPage.bitmap.getHeight());
        assertNotSame(BuildPage.photoBitmap, EffectPage.bitmap);
        // The goggles are drawn into the snapshot at the eyes.
        float[] goggles = centreOf(page.gogglesFrame);
        // The centre pixel of the picked goggles file, read through gogglesPaths, must match what
        // the snapshot holds at the overlay's centre.
        Bitmap picked = BitmapFactory.decodeFile(page.gogglesPaths.get(1));
        assertEquals(picked.getPixel(picked.getWidth() / 2, picked.getHeight() / 2),
                EffectPage.bitmap.getPixel((int) goggles[0], (int) goggles[1]));
    }

    @Test
    public void backAsksBeforeLeavingTheEditor() {
        BuildPage page = editor(facePhoto(600, 800));
        // Back does not finish at once; it raises a confirm dialog, and only the positive answer
        // closes the page.
        page.onBackPressed();
        answerDialog("Do you want to leave without saving?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void photoWithoutAFaceSaysSoAndOkClosesTheEditor() {
        // When no face is found, the page raises a dialog on its own, and its negative button
        // closes the editor.
        BuildPage page = editor(plainPhoto(600, 800));
        answerDialog("Try again face not detected", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
    }
}
