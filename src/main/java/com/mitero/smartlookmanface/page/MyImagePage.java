/*
 * Gallery of saved creations. Each time the page starts, it lists the jpg and png files in the
 * folder named by app_name under external storage, sorts them newest first, and shows them in a
 * two-column grid. Tapping a tile opens PreviewPage for that path and shows the interstitial ad if
 * one is loaded. The remove button, after a confirmation, deletes the listed files and their media
 * store rows. photoPaths is the list the adapter reads: each load replaces it and delete clears
 * it. The empty text takes the grid's place whenever the list has no entries.
 */
package com.mitero.smartlookmanface.page;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyImagePage extends AppCompatActivity {
    ImageView backButton;
    RecyclerView photoGrid;
    PhotoAdapter photoAdapter;
    TextView emptyText;
    ImageView removeButton;
    /**
     * Read directly by PhotoAdapter. It is null until the first load finishes and becomes a new
     * list on each load.
     */
    ArrayList<String> photoPaths;
    private AdView adView;
    /**
     * Loaded in onCreate and loaded again after every close, so a later tap can show it again.
     */
    InterstitialAd interstitialAd;

    @SuppressLint("StaticFieldLeak")
    private void loadPhotos() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = null;
            // Filled in the background and handed to the page only in onPostExecute, so the grid
            // shown meanwhile keeps reading the previous list.
            ArrayList<String> paths = new ArrayList<>();

            protected Void doInBackground(Void... voids) {
                String path = Environment.getExternalStorageDirectory().getPath() + "/" + MyImagePage.this.getResources().getString(R.string.app_name);
                File dir = new File(path);
                // list() is null when the folder is missing or cannot be listed.
                String[] names = dir.list();
                if (names != null) {
                    for (String name : names) {
                        File imgFile = new File(dir.getPath() + "/" + name);
                        // Names are matched by suffix only, so a name ending in jpg or png counts
                        // whether or not it has a dot before it.
                        if (imgFile.getName().endsWith("jpg") || imgFile.getName().endsWith("png")) {
                            this.paths.add(imgFile.getPath());
                        }
                    }
                }
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                MyImagePage.this.photoPaths = this.paths;
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                // Sorts newest first by lastModified; equal times compare as 0 and keep their
                // order, because Collections.sort is stable. For example, a file at 9 against one
                // at 5 gives -1, so the file at 9 comes first. A missing file reports 0 and goes
                // last.
                Collections.sort(MyImagePage.this.photoPaths, new Comparator<String>() {
                    public int compare(String path1, String path2) {
                        File file1 = new File(path1);
                        File file2 = new File(path2);
                        if (file1.lastModified() > file2.lastModified()) {
                            return -1;
                        }
                        return file1.lastModified() < file2.lastModified() ? 1 : 0;
                    }
                });
                // A new layout manager and adapter are set on each load, so the grid rebuilds from
                // the new list.
                MyImagePage.this.photoGrid.setLayoutManager(new GridLayoutManager(MyImagePage.this, 2));
                MyImagePage.this.photoAdapter = new PhotoAdapter();
                MyImagePage.this.photoGrid.setAdapter(MyImagePage.this.photoAdapter);
                // The remove button and the grid show only when at least one image was found;
                // otherwise the empty text shows.
                if (MyImagePage.this.photoPaths.size() > 0) {
                    MyImagePage.this.removeButton.setVisibility(View.VISIBLE);
                    MyImagePage.this.photoGrid.setVisibility(View.VISIBLE);
                    MyImagePage.this.emptyText.setVisibility(View.GONE);
                    return;
                }
                MyImagePage.this.removeButton.setVisibility(View.GONE);
                MyImagePage.this.photoGrid.setVisibility(View.GONE);
                MyImagePage.this.emptyText.setVisibility(View.VISIBLE);
            }

            protected void onPreExecute() {
                super.onPreExecute();
                if (!MyImagePage.this.isFinishing()) {
                    this.progressDialog = new ProgressDialog(MyImagePage.this);
                    this.progressDialog.setMessage("Please wait");
                    this.progressDialog.setCancelable(false);
                    this.progressDialog.show();
                }
            }
        }.execute();
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == removeButton) {
                    confirmDeleteAll();
                }
            }
        };
    }

    /**
     * Yes is attached to the negative button and No to the positive one, so only the negative
     * button deletes.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure want to delete all photo?");
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                for (String path : MyImagePage.this.photoPaths) {
                    File file = new File(path);
                    // Paths whose files are already gone, or cannot be deleted, are skipped, so
                    // such a file keeps its media store entry; the list is still cleared below.
                    if (file.exists() && file.delete()) {
                        ContentResolver contentResolver = MyImagePage.this.getApplicationContext().getContentResolver();
                        String canonicalPath;
                        try {
                            canonicalPath = file.getCanonicalPath();
                        } catch (IOException e) {
                            canonicalPath = file.getAbsolutePath();
                        }
                        // Remove the media store entry too, by canonical path and then by absolute path
                        Uri uri = MediaStore.Files.getContentUri("external");
                        // The second delete runs only when the canonical path matched no row and
                        // the absolute path differs from it, for example when a symbolic link is
                        // involved.
                        if (contentResolver.delete(uri, "_data=?", new String[]{canonicalPath}) == 0 && !file.getAbsolutePath().equals(canonicalPath)) {
                            contentResolver.delete(uri, "_data=?", new String[]{file.getAbsolutePath()});
                        }
                    }
                }
                // The list is emptied for every path, deleted or not. A file that could not be
                // deleted disappears from the grid until the next load finds it again.
                MyImagePage.this.photoPaths.clear();
                MyImagePage.this.photoAdapter.notifyDataSetChanged();
                MyImagePage.this.photoGrid.setVisibility(View.GONE);
                MyImagePage.this.removeButton.setVisibility(View.GONE);
                MyImagePage.this.emptyText.setVisibility(View.VISIBLE);
                Toast.makeText(MyImagePage.this, "Deleted", Toast.LENGTH_SHORT).show();
            }
        });
        builder.setPositiveButton("No", null);
        builder.show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_my_image);

        MobileAds.initialize(this, getString(R.string.app_id));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_id));

        AdRequest adRequest = new AdRequest.Builder().build();
        // The first ad is requested here. onAdClosed then requests a new one so that another tap
        // can show it.
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });

        //adView
        MobileAds.initialize(this, getString(R.string.app_id));
        adView = findViewById(R.id.adView);
        AdRequest adRequest1 = new AdRequest.Builder().build();
        adView.loadAd(adRequest1);

        this.backButton = findViewById(R.id.imgPrv);
        this.removeButton = findViewById(R.id.imgRemove);
        this.photoGrid = findViewById(R.id.rcMyCreation);
        this.emptyText = findViewById(R.id.txtEmpty);
        this.backButton.setOnClickListener(createClickListener());
        this.removeButton.setOnClickListener(createClickListener());
    }

    /**
     * Reloading here rather than in onCreate refreshes the grid each time the page becomes
     * visible, for example on return from PreviewPage.
     */
    protected void onStart() {
        super.onStart();
        loadPhotos();
    }

    /**
     * Reads photoPaths directly, so its item count is always the current list size, and a change
     * to the list needs a notify call.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        @Override
        public void onBindViewHolder(PhotoViewHolder photoViewHolder, int position) {
            // Each tile loads its file as a file Uri, cropped to fill the tile, with 16 px rounded
            // corners.
            RequestOptions requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(16));
            Glide.with(MyImagePage.this).load(Uri.parse("file://" + MyImagePage.this.photoPaths.get(position))).apply(requestOptions).into(photoViewHolder.photoImage);
            photoViewHolder.selectLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(MyImagePage.this, PreviewPage.class);
                    // Uses the position captured at bind time, and passes isFromEditor as false.
                    intent.putExtra("path", MyImagePage.this.photoPaths.get(position));
                    intent.putExtra("isFromEditor", false);
                    MyImagePage.this.startActivity(intent);

                    // The preview starts first, and the ad, if loaded, then shows over it.
                    if (MyImagePage.this.interstitialAd.isLoaded()) {
                        MyImagePage.this.interstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                }
            });
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_creation, null));
        }

        @Override
        public int getItemCount() {
            return MyImagePage.this.photoPaths.size();
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            ImageView photoImage;
            LinearLayout selectLayout;

            PhotoViewHolder(View view) {
                super(view);
                this.selectLayout = view.findViewById(R.id.llSelect);
                this.photoImage = view.findViewById(R.id.imgMyPhoto);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                MyImagePage.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Tile height is half the screen width less dpToPx(12). For example, a 1080 px
                // wide screen where dpToPx gives 36 yields 540 - 36 = 504 px.
                this.photoImage.getLayoutParams().height = (int) ((displayMetrics.widthPixels / 2) - AppUtils.dpToPx(MyImagePage.this, 12));
            }
        }
    }
}
