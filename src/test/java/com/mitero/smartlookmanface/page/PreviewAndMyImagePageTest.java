/*
 * Drives the My Creations page and the picture preview in Robolectric against PNG files written
 * into the folder the editor saves to. Each file gets its own modification time so the list order
 * can be checked. Each test builds its page through a helper after the @Before step has created
 * AppUtils, then clicks views and answers the latest dialog. It then reads the started intent, the
 * shadow toast and the MediaStoreProvider's record of deletes. The preview is opened with a path
 * and an isFromEditor flag, and the last test shows that with the flag set, declining to rate
 * leads on to My Creations.
 */
package com.mitero.smartlookmanface.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class PreviewAndMyImagePageTest extends PageTestCase {
    @Before
    public void startAsTheAppDoes() {
        // The home page, which opens first, sets up the preferences these pages read.
        new AppUtils(app);
    }

    /**
     * Writes a 200 by 300 face picture into the saved folder and sets its modified time; the tests
     * pass larger times for higher-numbered names, so the later name is always the newer file.
     */
    private File saved(String name, long modified) throws IOException {
        File file = writePng(new File(savedFolder(), name), facePhoto(200, 300));
        file.setLastModified(modified);
        return file;
    }

    /**
     * Builds PreviewPage through its full lifecycle with the two extras My Creations is shown to
     * send when it opens a picture: the path and isFromEditor.
     */
    private PreviewPage preview(File picture, boolean fromEditor) {
        Intent intent = new Intent(app, PreviewPage.class).putExtra("path", picture.getPath()).putExtra("isFromEditor", fromEditor);
        return Robolectric.buildActivity(PreviewPage.class, intent).setup().get();
    }

    /**
     * idle drains the main looper, so work the page posts while loading has run before any
     * assertion reads the grid or the empty text.
     */
    private MyImagePage myCreations() {
        MyImagePage page = Robolectric.buildActivity(MyImagePage.class).setup().get();
        idle();
        return page;
    }

    @Test
    public void myCreationsListsTheSavedPicturesNewestFirstInTwoColumnsAndOpensOne() throws IOException {
        File older = saved("PIC-1.png", 1_000_000L);
        File newer = saved("PIC-2.png", 2_000_000L);
        // A non-PNG file sits in the folder too, and the count of two below shows that the page
        // leaves it out.
        new File(savedFolder(), "notes.txt").createNewFile();
        MyImagePage page = myCreations();
        assertEquals(2, page.photoGrid.getAdapter().getItemCount());
        assertEquals(newer.getPath(), page.photoPaths.get(0));
        assertEquals(older.getPath(), page.photoPaths.get(1));
        assertEquals(2, ((GridLayoutManager) page.photoGrid.getLayoutManager()).getSpanCount());
        assertEquals(View.VISIBLE, page.photoGrid.getVisibility());
        assertEquals(View.GONE, page.emptyText.getVisibility());

        // Row 1 is the older picture, because the list is newest first.
        clickRow(page.photoGrid, 1, R.id.llSelect);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(PreviewPage.class.getName(), open.getComponent().getClassName());
        assertEquals(older.getPath(), open.getStringExtra("path"));
        // The default of true makes this check fail if the extra is absent, so the page has to
        // send false itself.
        assertFalse(open.getBooleanExtra("isFromEditor", true));
    }

    @Test
    public void deleteAllAsksThenEmptiesTheFolder() throws IOException {
        saved("PIC-1.png", 1_000_000L);
        saved("PIC-2.png", 2_000_000L);
        MyImagePage page = myCreations();
        page.removeButton.performClick();
        // This page's dialog is the platform's, with "Yes" on its negative button.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Since "Yes" is the negative button here, this press declines and both files stay.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, savedFolder().list().length);

        page.removeButton.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // list() still returns an array rather than null, so the folder itself remains and only
        // its files are gone.
        assertEquals(0, savedFolder().list().length);
        assertEquals(View.VISIBLE, page.emptyText.getVisibility());
        assertEquals(View.GONE, page.photoGrid.getVisibility());
        assertEquals(View.GONE, page.removeButton.getVisibility());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // The provider's delete is called once for each removed picture.
        assertEquals(2, media.deleted.size());
    }

    @Test
    public void emptyOrUnlistableFolderShowsTheEmptyTextAtOnce() throws IOException {
        MyImagePage page = myCreations();
        assertEquals(View.VISIBLE, page.emptyText.getVisibility());
        assertEquals(View.GONE, page.photoGrid.getVisibility());
        assertEquals(View.GONE, page.removeButton.getVisibility());

        // A folder that cannot be listed, here a file where it should be, shows the same.
        savedFolder().getParentFile().mkdirs();
        // createNewFile returns true only when nothing exists at that path, so this also shows
        // that opening the empty page created no folder.
        assertTrue(savedFolder().createNewFile());
        // File.list() on a plain file returns null, and the page must treat that like an empty
        // folder.
        assertEquals(View.VISIBLE, myCreations().emptyText.getVisibility());
    }

    @Test
    public void previewSharesThePictureAndDeletesItAfterAsking() throws IOException {
        File picture = saved("PIC-3.png", 3_000_000L);
        PreviewPage page = preview(picture, false);
        // The drawable holds the picture at its saved width of 200.
        assertEquals(200, ((BitmapDrawable) page.previewImage.getDrawable()).getBitmap().getWidth());

        page.shareButton.performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and travels as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));

        page.removeButton.performClick();
        // Unlike My Creations, this dialog comes from AppCompat and refuses on its negative
        // button, so the picture stays.
        answerDialog("Are you sure to delete?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(picture.exists());

        page.removeButton.performClick();
        answerDialog("Are you sure to delete?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(picture.exists());
        // The provider records selectionArgs[0], which here is the picture's canonical path, and
        // it is called exactly once.
        assertEquals(Collections.singletonList(picture.getCanonicalPath()), media.deleted);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backShowsTheRatePanelWhoseRateOpensTheStoreAndCounts() throws IOException {
        PreviewPage page = preview(saved("PIC-4.png", 4_000_000L), false);
        // The first back press shows the rate panel instead of leaving.
        page.onBackPressed();
        assertEquals(View.VISIBLE, page.rateLayout.getVisibility());
        assertFalse(page.isFinishing());

        page.findViewById(R.id.btn2).performClick();
        Intent rate = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()), rate.getData());
        // btn2 rates, raising the count from 0 to 1, and the page finishes.
        assertEquals(1, AppUtils.getRateCount());
        assertTrue(page.isFinishing());

        // Rated more than twice, back leaves at once.
        AppUtils.setRateCount(3);
        PreviewPage later = preview(saved("PIC-5.png", 5_000_000L), false);
        later.onBackPressed();
        assertEquals(View.GONE, later.rateLayout.getVisibility());
        assertTrue(later.isFinishing());
    }

    @Test
    public void declinedRatePanelStaysAwayAndFromTheEditorLeadsToMyCreations() throws IOException {
        grantStorage();
        // photoBitmap is static, so it is cleared before the editor is built to keep a photo from
        // an earlier test out.
        BuildPage.photoBitmap = null;
        BuildPage editor = Robolectric.buildActivity(BuildPage.class).setup().get();
        PreviewPage page = preview(saved("PIC-6.png", 6_000_000L), true);
        page.onBackPressed();
        // btn1 declines; it sets the static dontAskRate, which setUpApp resets to false before
        // each test, so the refusal lasts only for this test.
        page.findViewById(R.id.btn1).performClick();
        assertTrue(AppUtils.dontAskRate);
        assertTrue(editor.isFinishing());
        assertEquals(MyImagePage.class.getName(), startedClass(page));
        assertTrue(page.isFinishing());

        PreviewPage again = preview(saved("PIC-7.png", 7_000_000L), false);
        again.onBackPressed();
        // With dontAskRate still true, a preview not opened from the editor skips the panel and
        // leaves at once.
        assertEquals(View.GONE, again.rateLayout.getVisibility());
        assertTrue(again.isFinishing());
    }
}
