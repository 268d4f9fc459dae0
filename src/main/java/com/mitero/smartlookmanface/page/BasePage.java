/*
 * Home screen that starts the photo flow: the user picks an image from the gallery or takes one
 * with the camera, after a write-storage permission check, and the image goes to CropPhotoPage and
 * then to BuildPage through static fields. Permission codes 201 (pick), 202 (capture) and 203
 * (open MyImagePage) go to AppUtils.requestPermission. When that call returns false, the click
 * stops, and onRequestPermissionsResult later runs the same action once a grant is reported. The
 * capture steps, onActivityResult and the saved instance state all share photoUri. onCreate also
 * loads a banner ad, sets the static asset paths in AppUtils, draws behind the status bar, and
 * schedules a daily alarm.
 */
package com.mitero.smartlookmanface.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.mitero.smartlookmanface.other.AssetUnzipTask;
import com.mitero.smartlookmanface.other.MyRemainder;
import com.mitero.smartlookmanface.other.MyTextViewBold;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Calendar;

public class BasePage extends AppCompatActivity {
    /** The folder below AppUtils.assetsDir that files.zip is unpacked into. */
    private static final String ASSETS_FOLDER = "manface_20191104";
    /**
     * Set only in onRequestPermissionsResult, and it decides there whether the requested action
     * goes ahead.
     */
    boolean permissionGranted;
    ImageView optionButton;
    ImageView baseBackground;
    MyTextViewBold selectButton;
    MyTextViewBold captureButton;
    ImageView myCreationButton;

    /**
     * The media store entry made for each camera capture. It is the camera's output target, the
     * crop source on a 102 result, deleted when the camera is cancelled, and kept across
     * recreation. It is null until a capture starts or a saved value is restored.
     */
    public Uri photoUri;

    /**
     * Turns the given bits on or off in the window's layout flags and leaves all other bits alone.
     * The change takes effect only when the attributes are passed back through setAttributes. For
     * example, clearing FLAG_TRANSLUCENT_STATUS keeps any other flags that are already set.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * One listener that acts on whichever view was clicked. onCreate gives each button its own
     * instance, but every instance behaves the same way.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (view == optionButton) {
                    showPopupMenu();
                    return;
                } else if (view == selectButton) {
                    // Each storage action asks under its own code. If requestPermission returns
                    // false, the click ends here and the permission callback continues with the
                    // same code.
                    if (!AppUtils.requestPermission(BasePage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201)) {
                        return;
                    }
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 101);
                    return;
                } else if (view != captureButton) {
                    if (view != myCreationButton || !AppUtils.requestPermission(BasePage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 203)) {
                        return;
                    }
                    startActivity(new Intent(BasePage.this, MyImagePage.class));
                    return;
                } else if (!AppUtils.requestPermission(BasePage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 202)) {
                    return;
                } else {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // An empty media store entry is inserted first so that the camera writes the
                    // full photo to photoUri, which onActivityResult reads for code 102.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "temp_manface.jpg");
                    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, 102);
                    return;
                }
            }
        };
    }

    /**
     * Items are matched by their titles, so the strings added here and the strings compared in the
     * listener must stay the same. Share sends the store page address for this package name as
     * plain text, Rate Us opens that address for viewing, and Privacy Policy opens PolicyPage.
     */
    private void showPopupMenu() {
        PopupMenu popup = new PopupMenu(this, optionButton);
        popup.getMenu().add("Share");
        popup.getMenu().add("Rate Us");
        popup.getMenu().add("Privacy Policy");
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().equals("Share")) {
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
                    share.setType("text/plain");
                    startActivity(share);
                } else if (item.getTitle().equals("Rate Us")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                } else if (item.getTitle().equals("Privacy Policy")) {
                    startActivity(new Intent(BasePage.this, PolicyPage.class));
                } else {
                    return false;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Marks the reminder as on in AppUtils and sets a repeating RTC_WAKEUP alarm that broadcasts
     * to MyRemainder. This runs on every onCreate. Each run builds an equal PendingIntent (request
     * code 0, same target, FLAG_UPDATE_CURRENT), so setRepeating replaces the earlier alarm
     * instead of adding a second one.
     */
    private void scheduleReminder() {
        new AppUtils(this);
        AppUtils.setReminderEnabled(true);
        // The next 11:00:00: today's, or tomorrow's once that time has passed, so that opening
        // the app does not fire the alarm at once. After that it repeats every day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 11);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        if (cal.before(Calendar.getInstance())) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, new Intent(this, MyRemainder.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Request flow: 101 (gallery) and 102 (camera) lead to cropping under 103, and a 103 result
     * leads to BuildPage. Cancelled results do nothing but drop the camera's empty media store
     * entry.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == RESULT_OK && (requestCode == 101 || requestCode == 102)) {
            if (requestCode == 101) {
                // For a pick, the chosen image's Uri comes from the returned intent. For a
                // capture, the returned intent is not read, because the photo is already at
                // photoUri.
                CropPhotoPage.sourceUri = imageReturnedIntent.getData();
            } else if (requestCode == 102) {
                CropPhotoPage.sourceUri = this.photoUri;
            }
            // The crop and build steps need files.zip unpacked into ASSETS_FOLDER. The first time,
            // CropPhotoPage starts only from the unzip listener, after markAssetsReady, so later
            // results skip the unpacking.
            if (AppUtils.isAssetsReady()) {
                startActivityForResult(new Intent(this, CropPhotoPage.class), 103);
            } else {
                new AssetUnzipTask(this, "files.zip", ASSETS_FOLDER, new AssetUnzipTask.UnzipListener() {
                    public void onUnzipFinished() {
                        AppUtils.markAssetsReady();
                        startActivityForResult(new Intent(BasePage.this, CropPhotoPage.class), 103);
                    }
                }).execute();
            }
        } else if (resultCode == RESULT_OK && requestCode == 103) {
            // After a crop succeeds, the file behind photoUri is deleted through its resolved
            // path. Any exception is only logged, and the flow still goes on to BuildPage.
            try {
                if (this.photoUri != null) {
                    new File(AppUtils.getPath(this, this.photoUri)).delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The bitmap moves between pages through static fields. CropPhotoPage sets
            // croppedBitmap before it returns RESULT_OK, so the value is ready here.
            BuildPage.photoBitmap = CropPhotoPage.croppedBitmap;
            startActivity(new Intent(this, BuildPage.class));
        } else if (requestCode == 102 && this.photoUri != null) {
            // The camera was closed without a shot: its empty media store entry goes.
            getContentResolver().delete(this.photoUri, null, null);
        }
    }

    /**
     * Back asks for confirmation first. Only Exit runs the default back handling; Cancel just
     * closes the dialog.
     */
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure want to exit app?");
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BasePage.super.onBackPressed();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Keeps the camera's media store entry across a recreation of this page while the camera app
     * is in front, so the 102 result still finds it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photoUri", this.photoUri);
    }

    private AdView adView;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_base);
        if (savedInstanceState != null) {
            this.photoUri = savedInstanceState.getParcelable("photoUri");
        }

        MobileAds.initialize(this, getString(R.string.app_id));
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // A VM policy built with no detections switches off every VM-level StrictMode check for
        // the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        new AppUtils(this);
        // Both static paths must be set before any asset check or unpacking. rootPath points at
        // the folder that the unzip step fills.
        AppUtils.assetsDir = new File(getFilesDir(), "files");
        AppUtils.rootPath = new File(AppUtils.assetsDir, ASSETS_FOLDER).getPath();
        this.optionButton = findViewById(R.id.imgOption);
        this.baseBackground = findViewById(R.id.imgBaseBg);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Keeps the background at a 720:650 width-to-height ratio across the screen width. For
        // example, a 1080 px wide screen gives 1080 * 650 / 720 = 975 px of height.
        this.baseBackground.getLayoutParams().height = (displayMetrics.widthPixels * 650) / 720;
        this.selectButton = findViewById(R.id.btnSelect);
        this.captureButton = findViewById(R.id.btnCapture);
        this.myCreationButton = findViewById(R.id.imgMyCreation);
        this.optionButton.setOnClickListener(createClickListener());
        this.selectButton.setOnClickListener(createClickListener());
        this.captureButton.setOnClickListener(createClickListener());
        this.myCreationButton.setOnClickListener(createClickListener());
        // Only on API 19 and 20 does the translucent status flag let content show under the status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        // From API 19 on, the content is laid out full screen behind the system bars, with stable
        // insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // On Lollipop and later the translucent flag is cleared again and the status bar is
        // painted transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Runs on every creation of this page, including recreation after a configuration change.
        scheduleReminder();
    }

    /**
     * Handles only the three storage codes. On a denial where shouldShowRequestPermissionRationale
     * returns false, the app settings screen opens. Otherwise a dialog explains the denial, and
     * its RE-TRY button asks again with the same code. After that, a true permissionGranted starts
     * the action for the code: 201 picks, 202 captures, 203 opens MyImagePage.
     */
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 201 || requestCode == 202 || requestCode == 203) {
            boolean anyDenied = false;
            String deniedPermission = "";
            // permissionGranted ends up holding only the last entry's result, while anyDenied
            // records any denial. If grantResults is empty, as with a cancelled request,
            // permissionGranted keeps its earlier value.
            for (int index = 0; index < grantResults.length; index++) {
                this.permissionGranted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
                if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                    anyDenied = true;
                    deniedPermission = permissions[index];
                }
            }
            if (anyDenied) {
                if (!shouldShowRequestPermissionRationale(deniedPermission)) {
                    AppUtils.openAppSettings(this);
                } else {
                    String retryText;
                    // Only the capture code gets the camera message; 201 and 203 share the photo
                    // message.
                    if (requestCode == 202) {
                        retryText = "Without this permission the app is unable to open camera";
                    } else {
                        retryText = "Without this permission the app is unable to access photo";
                    }
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Permission Denied");
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage(retryText);
                    alertDialog.setNegativeButton("RE-TRY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // requestCode is declared final so that this listener can ask again
                            // under the same code, and the later grant then resumes the same
                            // action.
                            AppUtils.requestPermission(BasePage.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                        }
                    });
                    alertDialog.show();
                }
            }
            Intent intent;
            // A denied or empty result stops here, after any dialog or settings screen shown
            // above.
            if (!this.permissionGranted) {
                return;
            }
            if (requestCode == 201) {
                intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 101);
            } else if (requestCode != 202) {
                if (requestCode == 203) {
                    startActivity(new Intent(this, MyImagePage.class));
                }
            } else {
                // The same capture setup as the click handler. Each request inserts a new entry
                // and replaces photoUri.
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "temp_manface.jpg");
                this.photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
                startActivityForResult(intent, 102);
            }
        }
    }
}
