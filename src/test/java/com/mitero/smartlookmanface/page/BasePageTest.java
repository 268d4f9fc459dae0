/*
 * Drives BasePage under Robolectric through its menu, its back dialog, photo picking and capture,
 * permission answers and the daily alarm. The tests check the intents the page starts and the
 * request codes it uses: 101 for pick, 102 for capture, 103 for crop, and 202 and 203 for
 * permission requests. Each test builds a new page with home(). Storage permission is either
 * granted beforehand with grantStorage or answered through answerStorageRequest. Static state such
 * as AppUtils.rootPath and CropPhotoPage.sourceUri is read directly after a result is delivered.
 */
package com.mitero.smartlookmanface.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.mitero.smartlookmanface.other.MyRemainder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class BasePageTest extends PageTestCase {
    /**
     * This is the only permission each answer covers; answerStorageRequest sends its result at the
     * same index.
     */
    private final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private BasePage home() {
        // setup() runs create, start and resume, so the page's startup work, including scheduling
        // the alarm, is done before the test uses it.
        return Robolectric.buildActivity(BasePage.class).setup().get();
    }

    /** Answers the storage request that the page has open, as the system's dialog does. */
    private void answerStorageRequest(BasePage home, int result) {
        // Robolectric records a permission request as an activity started for result, so the
        // answer is delivered as that activity's result.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // Clearing the queue leaves later getNextStartedActivity calls seeing only what the answer
        // itself starts.
        shadowOf(home).clearNextStartedActivities();
        // The names and results extras carry the answer; 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(home).receiveResult(request.intent, BasePage.RESULT_OK, answer);
        // Runs the main-thread work that delivering the result posted.
        idle();
    }

    @Test
    public void menuSharesRatesAndOpensThePrivacyPolicyWhoseBackReturns() {
        BasePage home = home();
        home.optionButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        // The share text and the rate Uri are both checked against this store link.
        String storeLink = "http://play.google.com/store/apps/details?id=" + app.getPackageName();

        // The menu order is item 0 to share, item 1 to rate and item 2 to open the policy page.
        listener.onMenuItemClick(menu.getItem(0));
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(storeLink, share.getStringExtra(Intent.EXTRA_TEXT));

        listener.onMenuItemClick(menu.getItem(1));
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(storeLink), rate.getData());

        listener.onMenuItemClick(menu.getItem(2));
        Intent policy = shadowOf(home).getNextStartedActivity();
        assertEquals(PolicyPage.class.getName(), policy.getComponent().getClassName());

        // The recorded intent is replayed into a real PolicyPage to check which asset it loads and
        // what its back button does.
        PolicyPage page = Robolectric.buildActivity(PolicyPage.class, policy).setup().get();
        assertEquals("file:///android_asset/privacypolicy.html", shadowOf(page.policyWebView).getLastLoadedUrl());
        page.backButton.performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingAndCancelStays() {
        BasePage home = home();
        home.onBackPressed();
        // The negative answer keeps the page open; the same dialog answered with the positive
        // button finishes it.
        answerDialog("Are you sure want to exit app?", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());

        home.onBackPressed();
        answerDialog("Are you sure want to exit app?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void pickedPhotoUnpacksTheAssetsOnceThenGoesToTheCrop() {
        // Storage is granted first, so the click opens the picker directly instead of requesting
        // permission.
        grantStorage();
        BasePage home = home();
        home.selectButton.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(101, pick.requestCode);

        Uri photo = Uri.fromFile(new File(app.getCacheDir(), "picked.png"));
        shadowOf(home).receiveResult(pick.intent, BasePage.RESULT_OK, new Intent().setData(photo));
        idle();
        assertEquals(photo, CropPhotoPage.sourceUri);
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CropPhotoPage.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(103, crop.requestCode);
        // After the first pick, each category folder must hold at least two entries, which shows
        // the asset zip was unpacked before the crop started.
        for (String folder : new String[]{"goggles", "mustache", "beard", "hair", "cap", "sticker", "font"}) {
            assertTrue(folder, new File(AppUtils.rootPath, folder).list().length >= 2);
        }

        // A later start finds the unpacked folders again, and a later pick does not unpack anew.
        File goggles = new File(AppUtils.rootPath, "goggles").listFiles()[0];
        // Deleting one file marks the folder: if a later pick unpacked the zip again, this file
        // would come back.
        assertTrue(goggles.delete());
        BasePage again = home();
        // The new page sets rootPath again, to the folder two levels above the deleted file.
        assertEquals(new File(goggles.getParentFile().getParent()).getPath(), AppUtils.rootPath);
        again.selectButton.performClick();
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, BasePage.RESULT_OK, new Intent().setData(photo));
        idle();
        assertEquals(103, shadowOf(again).getNextStartedActivityForResult().requestCode);
        assertFalse(goggles.exists());
    }

    @Test
    public void capturedPhotoGoesIntoTheMediaStoreAndOnToTheCrop() throws Exception {
        grantStorage();
        BasePage home = home();
        home.captureButton.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(102, capture.requestCode);
        // The capture intent carries EXTRA_OUTPUT, and the page keeps the same Uri in photoUri to
        // find the photo after the camera returns.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        assertEquals(output, home.photoUri);

        // The camera returns no data intent, so the crop can only start from the stored photoUri.
        shadowOf(home).receiveResult(capture.intent, BasePage.RESULT_OK, null);
        idle();
        assertEquals(output, CropPhotoPage.sourceUri);
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(103, crop.requestCode);

        // Once cropped, the camera's file is deleted and the crop goes to the editor.
        File shot = new File(media.paths.get(0));
        assertTrue(shot.createNewFile());
        // The deletion is checked without idling, so it happens while the crop result is being
        // handled.
        shadowOf(home).receiveResult(crop.intent, BasePage.RESULT_OK, null);
        assertFalse(shot.exists());
        assertEquals(BuildPage.class.getName(), startedClass(home));
    }

    @Test
    public void refusedPermissionWithRationaleOffersToRetryUnderTheSameCode() {
        BasePage home = home();
        home.captureButton.performClick();
        // Storage is not granted, so the capture click requests it under 202.
        assertEquals(202, shadowOf(home).getLastRequestedPermission().requestCode);

        // Because a rationale may be shown, the refusal leads to the retry dialog instead of the
        // app settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        answerStorageRequest(home, -1);
        // Nothing is started until the dialog is answered.
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog dialog = answerDialog("Without this permission the app is unable to open camera", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Permission Denied", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button of this dialog requests the permission again under the same code,
        // 202.
        assertEquals(202, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void refusedPermissionWithoutRationaleOpensTheAppSettings() {
        BasePage home = home();
        home.selectButton.performClick();
        // No rationale is set in this test, so the refusal opens the app settings with a package:
        // Uri.
        answerStorageRequest(home, -1);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantedPermissionGoesOnWithTheActionAsked() {
        BasePage home = home();
        home.myCreationButton.performClick();
        // The My Creation button requests storage under 203.
        assertEquals(203, shadowOf(home).getLastRequestedPermission().requestCode);
        answerStorageRequest(home, 0);
        assertEquals(MyImagePage.class.getName(), startedClass(home));

        // Once storage is granted, the same click opens the page directly, with no request.
        grantStorage();
        home.myCreationButton.performClick();
        assertEquals(MyImagePage.class.getName(), startedClass(home));
    }

    @Test
    public void dailyReminderIsSetForElevenAndPostsANotificationThatOpensTheApp() throws Exception {
        // Opened in the afternoon: the first reminder comes at eleven the next day, not at once.
        TimeZone zone = TimeZone.getDefault();
        // Picks a GMT offset from -12 to +11 that makes local time 18:xx. For example, at 03 UTC,
        // (18-3+36)%24-12 = -9, and 03-9 wraps to 18; adding 36 keeps the left operand of %
        // positive.
        int afternoon = (18 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        // %+d always writes the sign, giving a zone id such as GMT-9 or GMT+2.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", afternoon)));
        ShadowAlarmManager.ScheduledAlarm alarm;
        Calendar at;
        try {
            home();
            alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
            // The Calendar takes the shifted default zone when it is created, so the hour asserted
            // below is local to that zone even after the zone is restored.
            at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
        } finally {
            // The default zone is shared by the whole JVM, so it is restored even if building the
            // page throws.
            TimeZone.setDefault(zone);
        }
        // From 18:xx, eleven o'clock the next day is between 16 and 17 hours away, so it is later
        // than now and within one day.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() < System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The alarm repeats once every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyRemainder.class.getName(), fired.getComponent().getClassName());

        // The saved alarm intent is delivered by hand, as the fired alarm would deliver it.
        new MyRemainder().onReceive(app, fired);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashPage.class.getName(), open.getComponent().getClassName());

        // With reminders turned off the alarm posts nothing.
        manager.cancelAll();
        // The receiver builds a new AppUtils on the same preferences file, so it reads this
        // switch.
        AppUtils.setReminderEnabled(false);
        new MyRemainder().onReceive(app, fired);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
