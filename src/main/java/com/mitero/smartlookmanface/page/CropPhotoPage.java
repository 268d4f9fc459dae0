/*
 * Cropping screen. It decodes the image at the static sourceUri in the background and shows it in
 * a CropImageView with rotate and done buttons. On done, it stores the crop, resized with the
 * screen width, in the static croppedBitmap and returns RESULT_OK. The caller must set sourceUri
 * before starting the page and reads croppedBitmap only after an OK result.
 */
package com.mitero.smartlookmanface.page;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.edmodo.cropper.CropImageView;

import java.io.InputStream;

public class CropPhotoPage extends AppCompatActivity {
    /**
     * The output that BasePage reads after RESULT_OK. It holds the last crop until the next done
     * replaces it.
     */
    public static Bitmap croppedBitmap = null;
    /**
     * The input that BasePage sets before starting this page. When it is null, nothing loads and
     * the page closes.
     */
    public static Uri sourceUri = null;
    CropImageView cropView;
    /**
     * Passed as both size arguments of resizeBitmap when loading. It is the screen height minus 50
     * px, so 1920 gives 1870.
     */
    int cropSize;
    private ImageView doneButton;
    private ImageView backButton;
    private ImageView rotateButton;
    int screenWidth;

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == rotateButton) {
                    // Each tap turns the image a further 90 degrees.
                    cropView.rotateImage(90);
                } else if (view == doneButton) {
                    // The crop is sized with the screen width for both bounds. For example, 1080
                    // px wide gives 1080 and 1080. RESULT_OK makes BasePage read croppedBitmap.
                    croppedBitmap = AppUtils.resizeBitmap(cropView.getCroppedImage(), screenWidth, screenWidth);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
    }


    @SuppressLint("StaticFieldLeak")
    private void loadImageAsync() {
        new AsyncTask<Void, Void, Bitmap>() {
            ProgressDialog progressDialog = null;

            // Any exception is logged, and the method then returns whatever bitmap was decoded
            // before it, or null if none was.
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                if (CropPhotoPage.sourceUri != null) {
                    try (InputStream in = CropPhotoPage.this.getContentResolver().openInputStream(CropPhotoPage.sourceUri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                        return AppUtils.resizeBitmap(bitmap, CropPhotoPage.this.cropSize, CropPhotoPage.this.cropSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return bitmap;
            }

            // A null bitmap means nothing usable was loaded. The user is told, and the page
            // finishes without a result, which BasePage ignores for code 103.
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                this.progressDialog.dismiss();
                if (bitmap != null) {
                    CropPhotoPage.this.cropView.setImageBitmap(bitmap);
                    return;
                }
                Toast.makeText(CropPhotoPage.this, "Please select another image", Toast.LENGTH_SHORT).show();
                CropPhotoPage.this.finish();
            }

            protected void onPreExecute() {
                if (!CropPhotoPage.this.isFinishing()) {
                    this.progressDialog = new ProgressDialog(CropPhotoPage.this);
                    this.progressDialog.setMessage("Please wait");
                    // Not cancellable, so the user waits until onPostExecute dismisses it.
                    this.progressDialog.setCancelable(false);
                    this.progressDialog.show();
                }
            }
        }.execute();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_crop_photo);
        this.backButton = findViewById(R.id.imgPrv);
        this.doneButton = findViewById(R.id.imgDone);
        this.rotateButton = findViewById(R.id.imgRotate);
        this.cropView = findViewById(R.id.cropPhoto);
        this.backButton.setOnClickListener(createClickListener());
        this.doneButton.setOnClickListener(createClickListener());
        this.rotateButton.setOnClickListener(createClickListener());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // screenWidth bounds the final crop, while cropSize bounds the image that is loaded.
        this.screenWidth = displayMetrics.widthPixels;
        this.cropSize = displayMetrics.heightPixels - 50;
        loadImageAsync();
    }
}
