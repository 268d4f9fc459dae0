/*
 * Edits the bitmap held in the static `bitmap` field: it shows the bitmap in a frame of the same
 * pixel size, lets the user lay text stickers and image stickers over it or swap in a filtered
 * version, and then saves a snapshot of the frame as a PNG and opens PreviewPage. Three bottom
 * panels (text style, sticker, effect) and an add-text input panel are toggled by the click
 * listener. onBackPressed is the one routine that closes the open panel, and the click handlers
 * call it first to close a competing panel. The selected text sticker lives in `currentText`, and
 * its font and color choices live in `textStyles` at the index equal to its view id. Filter
 * previews are built off the main thread before the effect list gets its adapter. An interstitial
 * ad is reloaded after each close and is shown after a successful save.
 */
package com.mitero.smartlookmanface.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.mitero.smartlookmanface.other.FilterProvider;
import com.mitero.smartlookmanface.sticker.DrawableSticker;
import com.mitero.smartlookmanface.sticker.ResizeListener;
import com.mitero.smartlookmanface.sticker.Sticker;
import com.mitero.smartlookmanface.sticker.StickerIcon;
import com.mitero.smartlookmanface.sticker.StickerTouchAdapter;
import com.mitero.smartlookmanface.sticker.StickerTouchListener;
import com.mitero.smartlookmanface.sticker.StickerView;
import com.mitero.smartlookmanface.txt_sticker.TextSticker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.rtugeek.android.colorseekbar.ColorSeekBar;
import com.zomato.photofilters.imageprocessors.Filter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Expects the static `bitmap` to be set before the activity starts, because onCreate reads its
 * width and height without a check.
 */
public class EffectPage extends AppCompatActivity {

    // Native part of the photo filter library
    static {
        // Runs once when the class loads, before any filter is processed; if the native library
        // cannot be found, System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("NativeImageProcessor");
    }

    // Per text sticker, indexed by its view id: selected font index and color bar position
    ArrayList<HashMap<String, Integer>> textStyles;

    /**
     * Holds the text sticker that was last created or selected. The color listener and FontAdapter
     * read its id to index `textStyles`, so they need it set before they run.
     */
    TextSticker currentText;

    ImageView backButton;
    ImageView doneButton;
    FrameLayout editorFrame;
    ImageView mainImage;
    StickerView stickerView;

    ImageView addTextButton;
    ImageView stickerButton;
    ImageView effectButton;

    LinearLayout addTextPanel;
    ImageView textBackButton;
    TextView textTitle;
    ImageView textDoneView;
    EditText textInput;

    LinearLayout textPanel;
    ColorSeekBar colorSeekBar;
    FontAdapter fontAdapter;
    RecyclerView fontList;
    /**
     * Absolute paths of the files in the font folder. Entry 0 is the typeface given to every new
     * text sticker, so creating text needs at least one entry.
     */
    ArrayList<String> fontPaths;

    LinearLayout stickerPanel;
    RecyclerView stickerList;
    /**
     * Resize, rotate and delete icons, in that order. They are passed to the sticker view again
     * each time its controls are shown.
     */
    List<StickerIcon> stickerIcons;
    ArrayList<String> stickerPaths;

    LinearLayout effectPanel;
    RecyclerView effectList;
    ProgressBar progressBar;
    /**
     * One filtered bitmap per filter, in the order FilterProvider returns them. EffectAdapter
     * position n shows and applies entry n.
     */
    ArrayList<Bitmap> effectBitmaps;

    InterstitialAd interstitialAd;
    /**
     * Input image, shared through a static field. The editor frame takes its pixel size, and each
     * filter preview starts from it.
     */
    public static Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_effect);

        // The ad is requested here, and onAdClosed requests a new one, so a later save can find an
        // ad already loaded.
        MobileAds.initialize(this, getString(R.string.app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        backButton = findViewById(R.id.imgPrv);
        doneButton = findViewById(R.id.imgDone);
        editorFrame = findViewById(R.id.flEditor);
        mainImage = findViewById(R.id.imgMain);
        stickerView = findViewById(R.id.stickerView);
        addTextButton = findViewById(R.id.imgAddText);
        stickerButton = findViewById(R.id.imgSticker);
        effectButton = findViewById(R.id.imgEffect);
        addTextPanel = findViewById(R.id.llAddTextSticker);
        textBackButton = findViewById(R.id.imgTextBack);
        textTitle = findViewById(R.id.txtTextTitle);
        textDoneView = findViewById(R.id.imgTextDone);
        textInput = findViewById(R.id.edtAddText);
        textPanel = findViewById(R.id.llAddText);
        colorSeekBar = findViewById(R.id.csTxtColor);
        fontList = findViewById(R.id.rvTextFont);
        stickerPanel = findViewById(R.id.llSticker);
        stickerList = findViewById(R.id.rvSticker);
        effectPanel = findViewById(R.id.llEffect);
        effectList = findViewById(R.id.rvEffect);
        progressBar = findViewById(R.id.progressEffect);

        // One factory serves both views. The input panel swallows every touch, and a press on the
        // main image hides the sticker controls and clears the text selection.
        mainImage.setOnTouchListener(createTouchListener());
        addTextPanel.setOnTouchListener(createTouchListener());

        // Each button gets its own listener instance. They all run the same code, which branches
        // by comparing `v` with the button fields.
        addTextButton.setOnClickListener(createClickListener());
        stickerButton.setOnClickListener(createClickListener());
        effectButton.setOnClickListener(createClickListener());
        backButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());
        textBackButton.setOnClickListener(createClickListener());
        textDoneView.setOnClickListener(createClickListener());

        // The frame is sized in pixels straight from the bitmap, without scaling to the screen; a
        // 1080 by 1440 bitmap gives a 1080 by 1440 pixel frame.
        editorFrame.getLayoutParams().width = bitmap.getWidth();
        editorFrame.getLayoutParams().height = bitmap.getHeight();
        mainImage.setImageBitmap(bitmap);

        // Font and sticker lists are built first; filter previews then load in the background
        // while the progress bar shows.
        setupEditors();
        loadEffectThumbnails();
    }

    @SuppressLint("StaticFieldLeak")
    private void saveEditedImage() {
        // onPreExecute runs on the UI thread and takes the snapshot there, doInBackground writes
        // the file, and onPostExecute either opens the preview or shows a toast.
        new AsyncTask<Void, Void, File>() {

            ProgressDialog progressDialog;
            Bitmap snapshot;

            @Override
            protected File doInBackground(Void... voids) {

                // The folder sits under the external storage root and is named after the app's
                // name string. mkdir creates only this last level.
                File directory = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/" + getString(R.string.app_name));
                if (!directory.exists()) {
                    directory.mkdir();
                }

                // The millisecond timestamp makes each save a new file, for example
                // PIC-<millis>.png.
                String fileName = "PIC-" + System.currentTimeMillis() + ".png";
                File imageFile = new File(directory, fileName);

                try {
                    imageFile.createNewFile();

                    try (FileOutputStream out = new FileOutputStream(imageFile)) {
                        // PNG is lossless, so Bitmap.compress ignores the quality value of 50 and
                        // writes full quality.
                        snapshot.compress(Bitmap.CompressFormat.PNG, 50, out);

                        out.flush();
                    }

                    // Asks the media scanner to index the new file so gallery apps can see it; no
                    // callback is given, so the result is not awaited.
                    MediaScannerConnection.scanFile(EffectPage.this, new String[]{imageFile.getAbsolutePath()},
                            new String[]{"image/*"}, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null result is the failure signal that onPostExecute turns into the "Try
                    // again" toast.
                    return null;
                }
                return imageFile;
            }

            @Override
            protected void onPostExecute(File savedImage) {

                // Dismissed before branching, so the dialog closes on both success and failure.
                progressDialog.dismiss();

                if (savedImage != null) {
                    Intent preview = new Intent(EffectPage.this, PreviewPage.class);
                    // The preview page receives the saved file path and a flag saying it was
                    // opened from this editor. This activity then finishes, so going back from the
                    // preview does not return to the editor.
                    preview.putExtra("path", savedImage.getPath());
                    preview.putExtra("isFromEditor", true);
                    startActivity(preview);
                    EffectPage.this.finish();

                    // The ad is shown only after the preview is started, so it appears over the
                    // preview. If no ad is loaded yet, the skip is only logged.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                } else {
                    Toast.makeText(EffectPage.this, "Try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {

                progressDialog = new ProgressDialog(EffectPage.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Controls are hidden and the text selection is cleared before the frame is drawn
                // to a bitmap, so handles and selection marks do not appear in the saved image.
                stickerView.hideControls();
                clearSelection();
                snapshot = AppUtils.viewToBitmap(editorFrame);
            }

        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadEffectThumbnails() {

        // The list stays hidden and the spinner shows until every filter has run.
        effectList.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // The list is created on the worker thread and only handed to an adapter in
                // onPostExecute, so the adapter never sees a list that is still growing.
                effectBitmaps = new ArrayList<>();
                Bitmap thumbnailBitmap = bitmap;

                for (Filter filter : FilterProvider.getFilters()) {
                    // The scaled bitmap is requested at the source's own width and height, so each
                    // preview has full resolution. The same bitmap is later set on the main image
                    // when it is tapped.
                    Bitmap bm = Bitmap.createScaledBitmap(
                            thumbnailBitmap, thumbnailBitmap.getWidth(), thumbnailBitmap.getHeight(), false);
                    effectBitmaps.add(filter.processFilter(bm));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the UI thread after all filters are done. It attaches a horizontal list
                // and swaps the spinner for the list.
                effectList.setLayoutManager(new LinearLayoutManager(EffectPage.this,
                        RecyclerView.HORIZONTAL, false));
                effectList.setAdapter(new EffectAdapter());
                progressBar.setVisibility(View.GONE);
                effectList.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    private void setupEditors() {

        // Starts empty, so the first text sticker gets id 0 and style index 0.
        textStyles = new ArrayList<>();

        fontPaths = new ArrayList<>();
        // Every file in the font folder is listed, in the order File.list returns. If the folder
        // does not exist, the font list stays empty.
        File fontDir = new File(AppUtils.rootPath + "/font");
        if (fontDir.exists()) {
            for (String fileName : fontDir.list()) {
                File file_path = new File(fontDir.getPath() + "/" + fileName);
                fontPaths.add(file_path.getAbsolutePath());
            }
        }
        fontList.setLayoutManager(new LinearLayoutManager(
                EffectPage.this, RecyclerView.HORIZONTAL, false));
        fontAdapter = new FontAdapter();
        fontList.setAdapter(fontAdapter);

        // Sets the sticker's color and stores the bar position rather than the color value.
        // onSelect later restores the slider from that position.
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                HashMap<String, Integer> style = textStyles.get(currentText.getId());
                currentText.setColorText(color);
                style.put("color", colorBarPosition);
                textStyles.set(currentText.getId(), style);
            }
        });

        Drawable deleteIcon = getDrawable(R.drawable.ic_sticker_close);
        StickerIcon deleteStickerIcon = new StickerIcon(deleteIcon, 0);
        deleteStickerIcon.setListener(new StickerTouchAdapter());

        Drawable rotateIcon = getDrawable(R.drawable.ic_sticker_rotate);
        StickerIcon rotateStickerIcon = new StickerIcon(rotateIcon, 1);
        // Only moves matter for this icon: each move event rotates the current sticker, while
        // press and release do nothing.
        rotateStickerIcon.setListener(new StickerTouchListener() {

            @Override
            public void onTouchDown(StickerView view, MotionEvent event) { }

            @Override
            public void onTouchMove(StickerView view, MotionEvent event) {
                view.rotateCurrentSticker(event);
            }

            @Override
            public void onTouchUp(StickerView view, MotionEvent event) { }
        });

        Drawable resizeIcon = getDrawable(R.drawable.ic_sticker_resize);
        StickerIcon resizeStickerIcon = new StickerIcon(resizeIcon, 3);
        resizeStickerIcon.setListener(new ResizeListener());

        // The same list is passed again whenever an image sticker is selected or added.
        stickerIcons = Arrays.asList(resizeStickerIcon, rotateStickerIcon, deleteStickerIcon);
        stickerView.setIcons(stickerIcons);

        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerSelected(Sticker sticker) {

                // Selecting an image sticker first drops any text selection, which also closes the
                // text style panel. Then it shows the image sticker's controls.
                clearSelection();
                stickerView.showControls();
                stickerView.setIcons(stickerIcons);
            }
        });

        stickerPaths = new ArrayList<>();
        File stickerDir = new File(AppUtils.rootPath + "/sticker");
        if (stickerDir.exists()) {
            for (String fileName : stickerDir.list()) {
                File filePath = new File(stickerDir.getPath() + "/" + fileName);
                stickerPaths.add(filePath.getPath());
            }
        }
        stickerList.setLayoutManager(new LinearLayoutManager(
                EffectPage.this, RecyclerView.HORIZONTAL, false));
        stickerList.setAdapter(new StickerAdapter());
    }

    private TextSticker.TextStickerListener createTextListener() {
        // Each text sticker gets its own listener. All of them share `currentText`, `textStyles`
        // and the panels.
        return new TextSticker.TextStickerListener() {

            @Override
            public void onEdit(TextSticker sticker) {
                // The title is also the mode flag: the done button treats any title other than
                // "Add Text" as an edit of `currentText`.
                textTitle.setText("Update Text");
                textInput.setText(sticker.textView.getText().toString());
                // Puts the cursor after the last character of the current text.
                textInput.setSelection(sticker.textView.getText().toString().length());

                textInput.requestFocus();
                textInput.setError(null);
                addTextPanel.setVisibility(View.VISIBLE);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open for the input field.
                imm.toggleSoftInputFromWindow(textInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }

            @Override
            public void onDeselect(TextSticker sticker) {
                clearSelection();
            }

            @Override
            public void onSelect(TextSticker sticker) {

                // One onBackPressed call closes whichever of these panels is open, so the text
                // style panel does not stack on top of it.
                if (stickerPanel.getVisibility() == View.VISIBLE || effectPanel.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                }

                // `currentText` is set before the font list is refreshed and the slider is moved,
                // because both read this sticker's entry in `textStyles`.
                currentText = sticker;
                // clearSelection hides the text style panel, so it is shown again only at the end
                // of this method.
                clearSelection();
                stickerView.hideControls();

                fontAdapter.notifyDataSetChanged();
                // Scrolls the font list to this sticker's saved font index, and moves the color
                // slider to its saved bar position.
                fontList.scrollToPosition(
                        textStyles.get(currentText.getId()).get("font"));
                colorSeekBar.setColorBarPosition(textStyles.get(currentText.getId()).get("color"));

                textPanel.setVisibility(View.VISIBLE);
                addTextButton.setImageResource(R.drawable.img_effect_m1_1);
            }
        };
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These three buttons keep the current text selection, because they open, confirm
                // or leave text input for the selected sticker.
                if (v != addTextButton && v != textDoneView && v != textBackButton) {
                    clearSelection();
                }
                stickerView.hideControls();

                if (v == backButton || v == textBackButton) {
                    onBackPressed();
                } else if (v == doneButton) {
                    saveEditedImage();
                } else if (v == addTextButton) {
                    // Closes the sticker or effect panel first. If the text style panel is already
                    // open, this button closes it instead, through onBackPressed and
                    // clearSelection.
                    if (stickerPanel.getVisibility() == View.VISIBLE || effectPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    }
                    if (textPanel.getVisibility() != View.VISIBLE) {

                        textTitle.setText("Add Text");
                        textInput.setText("");
                        textInput.setError(null);
                        textInput.requestFocus();
                        addTextPanel.setVisibility(View.VISIBLE);

                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                .toggleSoftInputFromWindow(textInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    } else {
                        onBackPressed();
                    }
                } else if (v == stickerButton) {
                    // Same toggle for stickers: a competing panel is closed first, and a second
                    // tap hides the sticker panel.
                    if (textPanel.getVisibility() == View.VISIBLE || effectPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    }
                    if (stickerPanel.getVisibility() != View.VISIBLE) {
                        stickerButton.setImageResource(R.drawable.img_effect_m2_1);
                        stickerPanel.setVisibility(View.VISIBLE);
                    } else {
                        onBackPressed();
                    }
                } else if (v == effectButton) {
                    // If the sticker or text panel was open, the first onBackPressed closes it.
                    // The visibility check below then decides whether the effect panel opens or
                    // closes.
                    if (stickerPanel.getVisibility() == View.VISIBLE || textPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    }
                    if (effectPanel.getVisibility() == View.VISIBLE) {
                        onBackPressed();
                    } else {
                        effectButton.setImageResource(R.drawable.img_effect_m3_1);
                        effectPanel.setVisibility(View.VISIBLE);
                    }
                } else if (v == textDoneView) {

                    // Empty input keeps the panel open and shows an error on the field, and no
                    // sticker is changed.
                    if (TextUtils.isEmpty(textInput.getText())) {
                        textInput.setError("Please enter text");
                        textInput.requestFocus();
                    } else {
                        // In edit mode only the text of the selected sticker changes; its font,
                        // color and id stay the same.
                        if (!textTitle.getText().toString().equals("Add Text")) {

                            currentText.setstring(textInput.getText().toString());
                            textInput.setText("");
                        } else {

                            currentText = new TextSticker(EffectPage.this, createTextListener());
                            currentText.setstring(textInput.getText().toString());
                            currentText.setTypeface(Typeface.createFromFile(fontPaths.get(0)));
                            // The id equals the current list size, and the style map is appended
                            // at that same index right after. The first sticker gets id 0 and the
                            // second gets id 1, so textStyles.get(id) finds this sticker's entry.
                            currentText.setId(textStyles.size());
                            editorFrame.addView(currentText);

                            FrameLayout.LayoutParams layoutParams =
                                    ((FrameLayout.LayoutParams) currentText.getLayoutParams());
                            // Centers the sticker across the frame: a 1080 pixel frame and a 400
                            // pixel sticker give a left margin of 340.
                            layoutParams.leftMargin = (editorFrame.getWidth() - layoutParams.width) / 2;

                            HashMap<String, Integer> style = new HashMap<>();
                            style.put("font", 0);
                            style.put("color", 0);
                            textStyles.add(style);

                            colorSeekBar.setColorBarPosition(100);

                            // Rebinds the fonts so entry 0 is marked for the new sticker, and
                            // scrolls to it.
                            fontAdapter.notifyDataSetChanged();
                            fontList.scrollToPosition(0);

                            textPanel.setVisibility(View.VISIBLE);
                        }

                        addTextButton.setImageResource(R.drawable.img_effect_m1_1);

                        // Hides the keyboard from whatever view has focus, then closes the input
                        // panel. The text style panel stays open for the new sticker.
                        View view = EffectPage.this.getCurrentFocus();
                        if (view != null) {
                            ((InputMethodManager) EffectPage.this
                                    .getSystemService(Activity.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        addTextPanel.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // All touches on the input panel are consumed, so nothing under it reacts. A press
                // on the main image is consumed too, after it clears the selection. Any other
                // touch returns false and is not handled here.
                if (view == addTextPanel) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN && view == mainImage) {
                    stickerView.hideControls();
                    clearSelection();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Called from many paths. It deselects every text sticker in the frame, closes the text style
     * panel and resets the text button icon, whether or not anything was selected.
     */
    public void clearSelection() {

        int count = editorFrame.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = editorFrame.getChildAt(i);
            if (child instanceof TextSticker) {

                View view = EffectPage.this.getCurrentFocus();
                if (view != null) {
                    ((InputMethodManager) EffectPage.this
                            .getSystemService(Activity.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The child is fetched again through the activity by the id it got when it was
                // created.
                TextSticker child_view = findViewById(editorFrame.getChildAt(i).getId());
                child_view.deselect();
                // A sticker left with empty text gets placeholder text, so it does not become an
                // invisible view.
                if (child_view.textView.getText().toString().isEmpty()) {
                    child_view.setstring("Double Tap To Enter Text");
                }
            }
        }

        textPanel.setVisibility(View.GONE);
        addTextButton.setImageResource(R.drawable.img_effect_m1_2);
    }

    /**
     * Shows every font in its own typeface and marks the font saved for `currentText`. Tapping a
     * font applies it to that sticker and saves its index.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
        @Override
        public int getItemCount() {
            return fontPaths.size();
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FontViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_select_text_font, null));
        }

        @Override
        public void onBindViewHolder(final FontViewHolder holder, final int position) {

            holder.fontText.setTypeface(Typeface.createFromFile(fontPaths.get(position)));

            // Captured at bind time. The click writes into this same map, which is the entry for
            // the sticker that was current when the row was bound.
            final HashMap<String, Integer> style = textStyles.get(currentText.getId());

            // The Integer from the map is unboxed before the compare, so values are compared, not
            // references.
            if (style.get("font") == position) {
                holder.fontLayout.setBackgroundResource(R.drawable.rect_bottom_line);
            } else {
                holder.fontLayout.setBackgroundColor(getResources().getColor(R.color.white));
            }

            holder.fontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the font that is already marked does nothing. Any other tap changes
                    // the typeface, stores the index and rebinds every row to move the mark.
                    if (style.get("font") == position) {
                        return;
                    }
                    currentText.setTypeface(Typeface.createFromFile(fontPaths.get(position)));
                    style.put("font", position);
                    textStyles.set(currentText.getId(), style);
                    fontList.setTag("" + position);
                    FontAdapter.this.notifyDataSetChanged();
                }
            });
        }

        class FontViewHolder extends RecyclerView.ViewHolder {

            LinearLayout fontLayout;
            TextView fontText;

            FontViewHolder(View itemView) {
                super(itemView);

                fontLayout = itemView.findViewById(R.id.llSelect);
                fontText = itemView.findViewById(R.id.txtFont);
            }
        }
    }

    /**
     * Loads sticker previews from their files with Glide. Each tap adds a new image sticker built
     * from the tapped file.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        @Override
        public int getItemCount() {
            return stickerPaths.size();
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_select_sticker, null));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, final int position) {

            Glide.with(EffectPage.this)
                    .load(Uri.parse("file://" + stickerPaths.get(position))).into(holder.stickerImage);

            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Decoded from the file on every tap with 150 by 150 passed to decodeBitmap;
                        // any failure is logged and no sticker is added.
                        Bitmap bm = AppUtils.decodeBitmap(new File(stickerPaths.get(position)), 150, 150);
                        // Each tap adds another sticker, even from the same file. Then the
                        // controls and icons are shown for it.
                        stickerView.addSticker(new DrawableSticker(new BitmapDrawable(bm)));
                        stickerView.showControls();
                        stickerView.setIcons(stickerIcons);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout selectLayout;
            ImageView stickerImage;

            StickerViewHolder(View itemView) {
                super(itemView);

                selectLayout = itemView.findViewById(R.id.rlSelect);
                FrameLayout borderLayout = itemView.findViewById(R.id.flBorder);
                stickerImage = itemView.findViewById(R.id.imgSticker);

                // 55 is passed to dpToPx for both sides of the cell, while the margins and padding
                // of 15 are set directly in pixels.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        (int) AppUtils.dpToPx(EffectPage.this, 55), (int) AppUtils.dpToPx(EffectPage.this, 55));
                layoutParams.setMargins(15, 15, 15, 15);
                selectLayout.setLayoutParams(layoutParams);
                stickerImage.setPadding(15, 15, 15, 15);
            }
        }
    }

    /**
     * Reuses the sticker cell layout for filter previews. The selected position is kept as a
     * string in the effect list's tag.
     */
    private class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

        @Override
        public int getItemCount() {
            return effectBitmaps.size();
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EffectViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_select_sticker, null));
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, final int position) {

            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.setImageBitmap(effectBitmaps.get(position));

            holder.borderLayout.setPadding(4, 4, 4, 4);
            // The position in the tag gets the primary color as its border, and every other cell
            // gets white. The tag must already hold a number string on the first bind, or parseInt
            // throws.
            holder.borderLayout.setBackgroundColor(Integer.parseInt(effectList.getTag().toString()) == position ?
                    getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.white));

            holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the filter that is already applied does nothing. Any other tap swaps
                    // the main image to that full-size filtered bitmap, stores the position and
                    // rebinds every cell.
                    if (Integer.parseInt(effectList.getTag().toString()) == position) {
                        return;
                    }
                    // Only the base image changes; stickers and text are separate views in the
                    // frame and stay where they are.
                    mainImage.setImageBitmap(effectBitmaps.get(position));
                    effectList.setTag("" + position);
                    EffectAdapter.this.notifyDataSetChanged();
                }
            });
        }

        class EffectViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout selectLayout;
            FrameLayout borderLayout;
            ImageView imageView;

            EffectViewHolder(View itemView) {
                super(itemView);

                selectLayout = itemView.findViewById(R.id.rlSelect);
                borderLayout = itemView.findViewById(R.id.flBorder);
                imageView = itemView.findViewById(R.id.imgSticker);

                // Filter cells are 69 in the units passed to dpToPx and have no margins, unlike
                // the 55 sticker cells.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        (int) AppUtils.dpToPx(EffectPage.this, 69), (int) AppUtils.dpToPx(EffectPage.this, 69));
                selectLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Each call closes one layer, checked in this order: input panel, text style panel, sticker
     * panel, effect panel. Only when all are closed does it ask before leaving.
     */
    @Override
    public void onBackPressed() {

        if (addTextPanel.getVisibility() == View.VISIBLE) {

            View view = EffectPage.this.getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) EffectPage.this
                        .getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            addTextPanel.setVisibility(View.GONE);
        } else if (textPanel.getVisibility() == View.VISIBLE) {

            // The text style panel closes through clearSelection, which also deselects every text
            // sticker.
            clearSelection();
        } else if (stickerPanel.getVisibility() == View.VISIBLE) {
            stickerButton.setImageResource(R.drawable.img_effect_m2_2);
            stickerPanel.setVisibility(View.GONE);
        } else if (effectPanel.getVisibility() == View.VISIBLE) {
            effectButton.setImageResource(R.drawable.img_effect_m3_2);
            effectPanel.setVisibility(View.GONE);
        } else {
            AlertDialog.Builder build = new AlertDialog.Builder(EffectPage.this);
            build.setMessage("Do you want to leave without saving?");
            build.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity's own back handling runs only after "Leave" is confirmed.
                    // "Stay" has no listener, so it just dismisses the dialog.
                    EffectPage.super.onBackPressed();
                }
            });
            build.setNegativeButton("Stay", null);
            build.show();
        }
    }
}
