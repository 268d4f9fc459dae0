/*
 * Shows the image whose file path arrives in the "path" extra and offers back, share and delete
 * buttons through one click listener that branches on the clicked view. Delete asks for
 * confirmation, removes the file and its media store row, then closes the page. Back first hides a
 * visible rate prompt; otherwise finishOrShowRate either finishes at once or shows the prompt,
 * whose two buttons also close the page. Every exit path checks the "isFromEditor" extra and, when
 * it is set, finishes BuildPage.activity and starts MyImagePage before finishing.
 */
package com.mitero.smartlookmanface.page;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.mitero.smartlookmanface.other.MyTextViewBold;

import java.io.File;
import java.io.IOException;

public class PreviewPage extends AppCompatActivity {
    ImageView backButton;
    MyTextViewBold shareButton, removeButton;
    ImageView previewImage;
    /**
     * Set once in onCreate from the "path" extra; share and delete both read it, so they act on
     * the file being shown.
     */
    String imagePath;
    /**
     * Rate prompt; its visibility decides whether back just hides it or tries to leave the page.
     */
    LinearLayout rateLayout;

    /**
     * Builds a new listener on each call, so each button gets its own instance; the identity
     * checks work because onCreate assigns the view fields before registering the listeners.
     */
    private View.OnClickListener buildClickListener(){
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v== backButton){
                    onBackPressed();
                }else if (v== shareButton){
                    // Sends the file as a file-scheme stream, plus a text line holding the store
                    // URL built from this package name; the chooser lets the user pick the target
                    // app.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "I make photo using this app\n[http://play.google.com/store/apps/details?id=" + getPackageName() + "]");
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                    startActivity(Intent.createChooser(shareIntent, "Share via"));
                }
                else if (v== removeButton){

                    // Nothing is deleted until "Yes" is pressed; the null listener on "No" only
                    // dismisses the dialog.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviewPage.this);
                    alertDialogBuilder.setMessage("Are you sure to delete?");
                    alertDialogBuilder
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    File file = new File(imagePath);
                                    // A path that no longer exists skips both the file and the
                                    // media store, yet the page still reports "Deleted" and
                                    // closes.
                                    if(file.exists()){
                                        // A file that cannot be deleted keeps its media store
                                        // entry, and the page stays open to say so.
                                        if(!file.delete()){
                                            Toast.makeText(getApplicationContext(),"Could not delete",Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        ContentResolver contentResolver = getApplicationContext().getContentResolver();
                                        // remove the media store entry, by canonical path first, then by absolute path
                                        String canonicalPath;
                                        // The media store row may hold either form of the path, so
                                        // the canonical one is tried first; if resolving it
                                        // throws, the absolute path is used instead.
                                        try {
                                            canonicalPath = file.getCanonicalPath();
                                        } catch (IOException e) {
                                            canonicalPath = file.getAbsolutePath();
                                        }
                                        Uri uri = MediaStore.Files.getContentUri("external");
                                        int result = contentResolver.delete(uri,
                                                MediaStore.Files.FileColumns.DATA + "=?",
                                                new String[]{ canonicalPath });
                                        // Zero rows deleted means nothing matched; the absolute
                                        // path is retried only when it differs, because the same
                                        // string would match nothing again.
                                        if (result == 0) {
                                            final String wholeFilePath = file.getAbsolutePath();
                                            if (!wholeFilePath.equals(canonicalPath)) {
                                                contentResolver.delete(uri,
                                                        MediaStore.Files.FileColumns.DATA + "=?",
                                                        new String[]{ wholeFilePath });
                                            }

                                        }
                                    }
                                    Toast.makeText(getApplicationContext(),"Deleted",Toast.LENGTH_SHORT).show();

                                    // When opened from the editor, BuildPage.activity is finished
                                    // and MyImagePage is started, so closing this page does not
                                    // lead back to BuildPage.
                                    if (getIntent().getBooleanExtra("isFromEditor",false)){
                                        BuildPage.activity.finish();
                                        Intent intent = new Intent(PreviewPage.this,MyImagePage.class);
                                        startActivity(intent);
                                    }

                                    finish();
                                }
                            });

                    alertDialogBuilder
                            .setNegativeButton("No",null);


                    alertDialogBuilder.show();

                }


            }
        };
    }

    /**
     * Binds the prompt's two buttons on every call, then decides: if the rate count is above 2
     * (for example after three taps on rate) or the decline flag is set, the page leaves at once;
     * otherwise the prompt appears and the page stays open until a button is pressed.
     */
    private void finishOrShowRate(){
        TextView declineButton = findViewById(R.id.btn1);
        TextView rateButton = findViewById(R.id.btn2);
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rateLayout.setVisibility(View.GONE);
                // Static flag, so the check at the end of this method skips the prompt on later
                // back presses.
                AppUtils.dontAskRate = true;
                if (getIntent().getBooleanExtra("isFromEditor",false)){
                    BuildPage.activity.finish();
                    Intent intent = new Intent(PreviewPage.this,MyImagePage.class);
                    startActivity(intent);
                }
                finish();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on rate raises the count that the >2 test below reads.
                AppUtils.setRateCount(AppUtils.getRateCount()+1);
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+PreviewPage.this.getPackageName()));
                startActivity(rateIntent);
                rateLayout.setVisibility(View.GONE);
                if (getIntent().getBooleanExtra("isFromEditor",false)){
                    BuildPage.activity.finish();
                    Intent intent = new Intent(PreviewPage.this,MyImagePage.class);
                    startActivity(intent);
                }
                finish();
            }
        });


        if(AppUtils.getRateCount()>2 || AppUtils.dontAskRate ){
            if (getIntent().getBooleanExtra("isFromEditor",false)){
                BuildPage.activity.finish();
                Intent intent = new Intent(PreviewPage.this,MyImagePage.class);
                startActivity(intent);
            }
            finish();
        }
        else {
            rateLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // With the prompt showing, back only hides it; the next back runs finishOrShowRate again,
        // which can show the prompt once more.
        if (rateLayout.getVisibility()==View.VISIBLE){
            rateLayout.setVisibility(View.GONE);
        }
        else{
            finishOrShowRate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_preview);
        backButton = findViewById(R.id.imgPrv);
        shareButton = findViewById(R.id.imgShare);
        removeButton = findViewById(R.id.imgRemove);
        previewImage = findViewById(R.id.imgPView);
        rateLayout = findViewById(R.id.llRate);
        backButton.setOnClickListener(buildClickListener());
        shareButton.setOnClickListener(buildClickListener());
        removeButton.setOnClickListener(buildClickListener());
        imagePath = getIntent().getStringExtra("path");
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // The image shown is a mutable ARGB_8888 copy of the decoded file, whatever format
        // decodeFile produced.
        bitmap=bitmap.copy(Bitmap.Config.ARGB_8888, true);
        previewImage.setImageBitmap(bitmap);
    }
}
