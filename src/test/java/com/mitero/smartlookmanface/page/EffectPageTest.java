/*
 * Drives the effects page through Robolectric. Before each test the assets are unpacked, a 540 x
 * 720 face photo is passed in the static bitmap field, and the page is built. Each test then works
 * text stickers, panel stickers, effects, saving or back through the page's buttons and views.
 * Text stickers are checked through their text view and the width a font measures. Panel stickers
 * are checked by finding their colour in a drawing of the sticker view. Each text's font and
 * colour are kept in the page's textStyles map, keyed by sticker id.
 */
package com.mitero.smartlookmanface.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.FilterProvider;
import com.mitero.smartlookmanface.txt_sticker.TextSticker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class EffectPageTest extends PageTestCase {
    private EffectPage page;

    @Before
    public void openEffects() {
        unpackAssets();
        EffectPage.bitmap = facePhoto(540, 720);
        page = Robolectric.buildActivity(EffectPage.class).setup().get();
        idle();
    }

    /**
     * Enters text through the add-text panel and returns the newest child of the editor frame,
     * which the tests take to be the sticker just made.
     */
    private TextSticker addText(String text) {
        page.addTextButton.performClick();
        page.textInput.setText(text);
        page.textDoneView.performClick();
        idle();
        return (TextSticker) page.editorFrame.getChildAt(page.editorFrame.getChildCount() - 1);
    }

    /**
     * Sends one tap at (20, 20); the down and up share a down time, and the up comes 50 ms later.
     */
    private static void tap(View view, long at) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 20, 20, 0));
    }

    /**
     * Fonts are told apart by the width "Hello there" measures at size 50, so two fonts with the
     * same metrics would look alike here.
     */
    private static float textWidth(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTextSize(50);
        paint.setTypeface(typeface);
        return paint.measureText("Hello there");
    }

    private static float textWidth(TextSticker sticker) {
        return textWidth(sticker.textView.getTypeface());
    }

    /** The colour of the sticker panel's first image. */
    private int stickerColour() {
        // The colour comes from the file's centre pixel, and the tests then look for that exact
        // colour on the sticker view.
        Bitmap art = BitmapFactory.decodeFile(page.stickerPaths.get(0));
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    /** Where the sticker panel's first image shows on the sticker view; null when it shows nowhere. */
    private Rect stickerBox() {
        return boxOf(stickerColour());
    }

    /** The box around the sticker view's pixels of this colour; null when there are none. */
    private Rect boxOf(int colour) {
        // Draws the sticker view into a new bitmap of its size and scans every second row and
        // column, starting the box at the first hit and growing it from there. A match only 1 px
        // wide can be missed, and the box edges are accurate only to 2 px.
        Bitmap drawn = Bitmap.createBitmap(page.stickerView.getWidth(), page.stickerView.getHeight(), Bitmap.Config.ARGB_8888);
        page.stickerView.draw(new Canvas(drawn));
        Rect box = null;
        for (int y = 0; y < drawn.getHeight(); y += 2) {
            for (int x = 0; x < drawn.getWidth(); x += 2) {
                if (drawn.getPixel(x, y) == colour) {
                    if (box == null) {
                        box = new Rect(x, y, x, y);
                    }
                    box.union(x, y);
                }
            }
        }
        return box;
    }

    @Test
    public void emptyTextIsRefused() {
        page.addTextButton.performClick();
        assertEquals(View.VISIBLE, page.addTextPanel.getVisibility());
        assertEquals("Add Text", page.textTitle.getText().toString());
        // Empty text sets an error on the input and keeps the panel open. The frame keeps its two
        // children, so no sticker is added.
        page.textDoneView.performClick();
        assertEquals("Please enter text", page.textInput.getError().toString());
        assertEquals(View.VISIBLE, page.addTextPanel.getVisibility());
        assertEquals(2, page.editorFrame.getChildCount());
    }

    @Test
    public void addedTextTakesTheFirstFontAndItsFontAndColourCanBeChanged() {
        TextSticker sticker = addText("Hello there");
        assertEquals("Hello there", sticker.textView.getText().toString());
        assertEquals(View.GONE, page.addTextPanel.getVisibility());
        assertEquals(View.VISIBLE, page.textPanel.getVisibility());
        // A new text takes the first font and white.
        assertEquals(textWidth(Typeface.createFromFile(page.fontPaths.get(0))), textWidth(sticker), 0.01);
        assertEquals(0xFFFFFFFF, sticker.textView.getCurrentTextColor());

        // Row 1 of the font list restyles the current sticker.
        clickRow(page.fontList, 1, R.id.llSelect);
        assertEquals(textWidth(Typeface.createFromFile(page.fontPaths.get(1))), textWidth(sticker), 0.01);
        assertNotEquals(textWidth(Typeface.createFromFile(page.fontPaths.get(0))), textWidth(sticker), 0.01);

        // A press a quarter of the way along the colour bar changes the text colour away from
        // white.
        page.colorSeekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, page.colorSeekBar.getWidth() * 0.25f, 5, 0));
        int colour = sticker.textView.getCurrentTextColor();
        assertNotEquals(0xFFFFFFFF, colour);

        // Another text gets its own style; selecting the first again brings its font and colour back.
        TextSticker second = addText("Second");
        // The second text starts white again, so the colour is stored per sticker rather than on
        // the page.
        assertEquals(0xFFFFFFFF, second.textView.getCurrentTextColor());
        // A single tap selects the first text again. Waiting 400 ms lets it count as a single tap,
        // whereas two taps 100 ms apart count as a double tap in the next test.
        tap(sticker, SystemClock.uptimeMillis());
        idleFor(400);
        assertSame(sticker, page.currentText);
        assertTrue(sticker.isSelected());
        assertFalse(second.isSelected());
        assertEquals(View.VISIBLE, page.textPanel.getVisibility());
        // The stored colour is a colour bar position, so setting the bar back to it must give the
        // same colour. The stored font index is 1, from the earlier pick.
        page.colorSeekBar.setColorBarPosition(page.textStyles.get(sticker.getId()).get("color"));
        assertEquals(colour, sticker.textView.getCurrentTextColor());
        assertEquals(1, (int) page.textStyles.get(sticker.getId()).get("font"));

        // Tapping the selected text again deselects it and hides the text panel.
        tap(sticker, SystemClock.uptimeMillis());
        idleFor(400);
        assertFalse(sticker.isSelected());
        assertEquals(View.GONE, page.textPanel.getVisibility());
    }

    @Test
    public void doubleTapEditsTheText() {
        TextSticker sticker = addText("Hello");
        long at = SystemClock.uptimeMillis();
        // Two taps 100 ms apart open the text for editing, with its current text filled in.
        tap(sticker, at);
        tap(sticker, at + 100);
        idle();
        assertEquals("Update Text", page.textTitle.getText().toString());
        assertEquals(View.VISIBLE, page.addTextPanel.getVisibility());
        assertEquals("Hello", page.textInput.getText().toString());

        page.textInput.setText("World");
        // Saving an edit changes the same sticker: the frame still has three children, its own two
        // plus this one text.
        page.textDoneView.performClick();
        assertEquals("World", sticker.textView.getText().toString());
        assertEquals(View.GONE, page.addTextPanel.getVisibility());
        assertEquals(3, page.editorFrame.getChildCount());
    }

    @Test
    public void stickerFromThePanelMovesAndItsCornerIconsResizeTurnAndDeleteIt() {
        page.stickerButton.performClick();
        assertEquals(View.VISIBLE, page.stickerPanel.getVisibility());
        // Row 0 places the sticker centred on the sticker view, within 4 px.
        clickRow(page.stickerList, 0, R.id.rlSelect);
        Rect placed = stickerBox();
        assertNotNull(placed);
        assertEquals(page.stickerView.getWidth() / 2f, placed.exactCenterX(), 4);
        assertEquals(page.stickerView.getHeight() / 2f, placed.exactCenterY(), 4);

        // Dragging from the sticker's centre moves it by the drag, 100 across and 60 down.
        drag(placed.exactCenterX(), placed.exactCenterY(), placed.exactCenterX() + 100, placed.exactCenterY() + 60);
        Rect moved = stickerBox();
        assertEquals(placed.left + 100, moved.left, 3);
        assertEquals(placed.top + 60, moved.top, 3);

        // The resize icon on the last corner, pulled half as far again from the centre, makes it half as big again.
        float centreX = moved.exactCenterX(), centreY = moved.exactCenterY();
        Rect resize = boxOf(0xFF43A047);
        // The drag target is the centre plus 1.5 times the icon's arm, so the width must grow by
        // that same factor while the centre stays put.
        drag(resize.exactCenterX(), resize.exactCenterY(), centreX + (resize.exactCenterX() - centreX) * 1.5f, centreY + (resize.exactCenterY() - centreY) * 1.5f);
        Rect bigger = stickerBox();
        assertEquals(moved.width() * 1.5f, bigger.width(), 4);
        assertEquals(centreX, bigger.exactCenterX(), 3);

        // The rotate icon on the second corner, turned a quarter about the centre, turns the sticker with it:
        // the first corner, with the delete icon, comes to where the second was.
        Rect rotate = boxOf(0xFF1E88E5);
        // Turning the arm (x, y) a quarter gives (-y, x). For example, an arm of (50, -50) becomes
        // (50, 50), which is clockwise on screen because y grows downward.
        float armX = rotate.exactCenterX() - centreX, armY = rotate.exactCenterY() - centreY;
        drag(rotate.exactCenterX(), rotate.exactCenterY(), centreX - armY, centreY + armX);
        Rect delete = boxOf(0xFFE53935);
        assertEquals(rotate.exactCenterX(), delete.exactCenterX(), 4);
        assertEquals(rotate.exactCenterY(), delete.exactCenterY(), 4);

        // A drag that ends where it starts works as a tap on the delete icon, after which the
        // sticker is gone from the drawing.
        drag(delete.exactCenterX(), delete.exactCenterY(), delete.exactCenterX(), delete.exactCenterY());
        assertNull(stickerBox());
        // With no sticker left, a tap where its icons were goes on to the views below.
        assertFalse(page.stickerView.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, delete.exactCenterX(), delete.exactCenterY(), 0)));
    }

    /**
     * Drags one finger on the sticker view: down, one move straight to the end point, then up
     * there, 50 ms apart and all sharing the down time.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long at = SystemClock.uptimeMillis();
        page.stickerView.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        page.stickerView.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        page.stickerView.dispatchTouchEvent(MotionEvent.obtain(at, at + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void effectThumbnailsDifferAndATapPutsThatEffectOnThePhoto() {
        // There is one thumbnail per filter, and thumbnail 0 is the photo unchanged.
        assertEquals(FilterProvider.getFilters().size(), page.effectBitmaps.size());
        assertEquals(View.VISIBLE, page.effectList.getVisibility());
        assertTrue(page.effectBitmaps.get(0).sameAs(EffectPage.bitmap));
        // From index 1 on, each thumbnail must differ from the photo and from every earlier
        // thumbnail; the inner loop compares each pair once.
        for (int i = 1; i < page.effectBitmaps.size(); i++) {
            assertFalse("effect " + i, page.effectBitmaps.get(i).sameAs(EffectPage.bitmap));
            for (int j = 1; j < i; j++) {
                assertFalse("effects " + j + " and " + i, page.effectBitmaps.get(i).sameAs(page.effectBitmaps.get(j)));
            }
        }

        // Opening the panel swaps the button to its open icon.
        page.effectButton.performClick();
        assertEquals(View.VISIBLE, page.effectPanel.getVisibility());
        assertEquals(R.drawable.img_effect_m3_1, shadowOf(page.effectButton.getDrawable()).getCreatedFromResId());
        // Picking row 3 shows that very thumbnail bitmap as the main image, and the list tag keeps
        // the row as a string.
        clickRow(page.effectList, 3, R.id.rlSelect);
        assertSame(page.effectBitmaps.get(3), ((BitmapDrawable) page.mainImage.getDrawable()).getBitmap());
        assertEquals("3", page.effectList.getTag());

        // A second tap on the effect button closes the panel and puts its normal icon back.
        page.effectButton.performClick();
        assertEquals(View.GONE, page.effectPanel.getVisibility());
        assertEquals(R.drawable.img_effect_m3_2, shadowOf(page.effectButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void doneSavesThePictureWithItsTextAndStickersAndOpensThePreview() {
        // A text and a centred panel sticker are added, and the sticker's box is kept so the saved
        // pixels can be checked.
        addText("Saved");
        page.stickerButton.performClick();
        clickRow(page.stickerList, 0, R.id.rlSelect);
        Rect sticker = stickerBox();

        // Done writes exactly one PIC-<number>.png into the saved folder, at the photo's own 540 x
        // 720 size.
        page.doneButton.performClick();
        idle();
        File[] saved = savedFolder().listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("PIC-\\d+\\.png"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(540, picture.getWidth());
        assertEquals(720, picture.getHeight());
        // The sticker colour must appear at the sticker's centre in the saved file, which shows
        // that what the sticker view draws is merged into the picture.
        assertEquals(stickerColour(), picture.getPixel(sticker.centerX(), sticker.centerY()));
        // Counts pure white pixels in the top 100 rows; more than 50 is taken as the white text
        // having been drawn in.
        int white = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < 100; y++) {
                white += picture.getPixel(x, y) == 0xFFFFFFFF ? 1 : 0;
            }
        }
        assertTrue("the text is drawn in", white > 50);

        // The preview is started with the saved file's path and the isFromEditor flag set, and the
        // effects page finishes.
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(PreviewPage.class.getName(), preview.getComponent().getClassName());
        assertEquals(saved[0].getPath(), preview.getStringExtra("path"));
        assertTrue(preview.getBooleanExtra("isFromEditor", false));
        assertTrue(page.isFinishing());
    }

    @Test
    public void backClosesTheOpenPanelFirstThenAsksBeforeLeaving() {
        // Back with the sticker panel open only closes the panel and restores the button's closed
        // icon; the second back asks through the leave dialog.
        page.stickerButton.performClick();
        page.onBackPressed();
        assertEquals(View.GONE, page.stickerPanel.getVisibility());
        assertEquals(R.drawable.img_effect_m2_2, shadowOf(page.stickerButton.getDrawable()).getCreatedFromResId());

        page.onBackPressed();
        answerDialog("Do you want to leave without saving?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());
    }
}
