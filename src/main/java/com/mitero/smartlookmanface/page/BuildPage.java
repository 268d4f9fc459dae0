/*
 * Lets the user lay five kinds of sticker (goggles, mustache, beard, hair and cap) over a face
 * photo, then renders the result into EffectPage.bitmap and opens EffectPage. The photo comes from
 * the static photoBitmap, or from CropPhotoPage after a gallery pick or camera shot.
 * FaceDetectTask resizes it, runs the vision face detector, and turns the first face's eye,
 * nose-base and bottom-mouth landmarks into an anchor, a size and two direction vectors for each
 * kind. Each kind has a horizontal file list whose selected row lives as a String tag on the list
 * view, a frame placed by its layout method, and five sliders whose listener recomputes size,
 * position and rotation from those anchors. List clicks record selections in a history that undo
 * and redo replay, and onBackPressed closes one open list or panel per call before it asks to
 * leave.
 */
package com.mitero.smartlookmanface.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitero.smartlookmanface.R;
import com.mitero.smartlookmanface.other.AppUtils;
import com.mitero.smartlookmanface.other.MultiTouchListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BuildPage extends AppCompatActivity
{
	/**
	 * Set to this instance in onCreate, so other code can reach the running page through a static
	 * reference; it keeps that reference until something assigns it again.
	 */
	public static Activity activity;
    /**
     * The photo being edited, held statically: onCreate shows it only when it is non-null,
     * onActivityResult replaces it with CropPhotoPage.croppedBitmap, and FaceDetectTask replaces
     * it with what AppUtils.resizeBitmap returns. Every layout formula divides by its width and
     * height, so it must be non-null before any sticker is laid out.
     */
    public static Bitmap photoBitmap;

	ImageView backBtn;
	ImageView undoBtn;
	ImageView redoBtn;
	ImageView resetBtn;
	ImageView doneBtn;

    /**
     * Holds the photo and all five sticker frames, and AppUtils.viewToBitmap renders it on Done.
     * onCreate records its pivot, scale, translation and rotations, and resetEditor writes those
     * values back after touches handled by the MultiTouchListener attached to it.
     */
    FrameLayout editorFrame;

	ImageView backgroundImage;

	/**
	 * Toolbar row that is hidden while a sticker's settings panel is open and shown again when
	 * that panel closes.
	 */
	LinearLayout bottomBar;

	ImageView changePhotoBtn;

	/**
	 * Holds the camera and gallery choices. changePhotoBtn toggles it, and onBackPressed closes
	 * it, as does the return of a cropped photo.
	 */
	LinearLayout changePhotoPanel;
	TextView cameraText;
	TextView galleryText;

	ImageView gogglesBtn;

	/**
	 * Sized through the width and height of FrameLayout.LayoutParams, placed by their left and top
	 * margins, and turned with setRotation. Clicking it toggles gogglesSelectBtn together with the
	 * settings panel.
	 */
	FrameLayout gogglesFrame;
	/**
	 * Marker whose visibility is the selected state that the goggles click listener reads and
	 * flips.
	 */
	ImageView gogglesSelectBtn;
	/**
	 * Shows the decoded sticker. Its tag records the list row last laid out, which the adapter
	 * compares with gogglesList's tag to decide whether a new layout is needed.
	 */
	ImageView gogglesImage;

	/**
	 * Its tag holds the selected row as a decimal String, where "0" means no goggles. The tag must
	 * hold a number before any row binds, because binding parses it; resetEditor sets it to "0".
	 */
	RecyclerView gogglesList;

	LinearLayout gogglesPanel;
	/**
	 * Slides the goggles along the eye line by gogglesDeltaX/Y divided by 20 per step. The default
	 * progress of 20 gives (20 - 2) / 20 - 1 = -0.1 of that vector, and 22 gives no shift.
	 */
	SeekBar gogglesMoveHBar;
	/**
	 * Slides the goggles across the eye line by gogglesOffsetX/Y divided by 20 per step, and the
	 * default of 20 gives no shift.
	 */
	SeekBar gogglesMoveVBar;
	/**
	 * The width factor is (progress + 10) / 10, so the default of 15 gives 2.5 and 0 gives 1.
	 */
	SeekBar gogglesScaleWBar;
	SeekBar gogglesScaleHBar;
	/**
	 * Rotation in degrees is faceAngle plus progress minus 25, so the default of 25 follows the
	 * face exactly.
	 */
	SeekBar gogglesRotateBar;
	Button gogglesMoveHBtn;
	Button gogglesMoveVBtn;
	Button gogglesScaleWBtn;
	Button gogglesScaleHBtn;
	Button gogglesRotateBtn;

	ImageView mustacheBtn;

	FrameLayout mustacheFrame;
	ImageView mustacheSelectBtn;
	ImageView mustacheImage;

	RecyclerView mustacheList;

	LinearLayout mustachePanel;
	SeekBar mustacheMoveHBar;
	SeekBar mustacheMoveVBar;
	SeekBar mustacheScaleWBar;
	SeekBar mustacheScaleHBar;
	SeekBar mustacheRotateBar;
	Button mustacheMoveHBtn;
	Button mustacheMoveVBtn;
	Button mustacheScaleWBtn;
	Button mustacheScaleHBtn;
	Button mustacheRotateBtn;

	ImageView beardBtn;

	FrameLayout beardFrame;
	ImageView beardSelectBtn;
	ImageView beardImage;

	RecyclerView beardList;

	LinearLayout beardPanel;
	SeekBar beardMoveHBar;
	SeekBar beardMoveVBar;
	SeekBar beardScaleWBar;
	SeekBar beardScaleHBar;
	SeekBar beardRotateBar;
	Button beardMoveHBtn;
	Button beardMoveVBtn;
	Button beardScaleWBtn;
	Button beardScaleHBtn;
	Button beardRotateBtn;

    ImageView hairBtn;

    FrameLayout hairFrame;
    ImageView hairSelectBtn;
    ImageView hairImage;

    RecyclerView hairList;

    LinearLayout hairPanel;
    SeekBar hairMoveHBar;
    SeekBar hairMoveVBar;
    SeekBar hairScaleWBar;
    SeekBar hairScaleHBar;
    SeekBar hairRotateBar;
    Button hairMoveHBtn;
    Button hairMoveVBtn;
    Button hairScaleWBtn;
    Button hairScaleHBtn;
    Button hairRotateBtn;

	ImageView capBtn;

	FrameLayout capFrame;
	ImageView capSelectBtn;
	ImageView capImage;

	RecyclerView capList;

	LinearLayout capPanel;
	SeekBar capMoveHBar;
	SeekBar capMoveVBar;
	SeekBar capScaleWBar;
	SeekBar capScaleHBar;
	SeekBar capRotateBar;
	Button capMoveHBtn;
	Button capMoveVBtn;
	Button capScaleWBtn;
	Button capScaleHBtn;
	Button capRotateBtn;

	/**
	 * One list per kind, where index 0 is an empty placeholder for the "none" row, so file entries
	 * start at 1 and history values match list positions.
	 */
	ArrayList<String> gogglesPaths;
	ArrayList<String> mustachePaths;
	ArrayList<String> beardPaths;
	ArrayList<String> hairPaths;
	ArrayList<String> capPaths;

	/**
	 * Created in loadStickers. Undo, redo and resetEditor call notifyDataSetChanged on them after
	 * changing a list's tag, so the highlighted row follows the change.
	 */
	GogglesAdapter gogglesAdapter;
	MustacheAdapter mustacheAdapter;
	BeardAdapter beardAdapter;
	HairAdapter hairAdapter;
	CapAdapter capAdapter;

	/**
	 * Each entry maps "name" to a sticker kind and "value" to a row number as a String.
	 * historyIndex points at the entry applied last, with -1 meaning before the first entry, and
	 * pushHistory drops every entry after it before appending.
	 */
	ArrayList<HashMap<String, String>> history;
	int historyIndex = -1;
	/**
	 * The history entry that undo or redo applied last.
	 */
	HashMap<String, String> currentAction = null;

	/**
	 * MediaStore entry created for a camera shot. onActivityResult passes it to CropPhotoPage and
	 * later tries to delete its file.
	 */
	Uri photoUri;

	/**
	 * These start as the display size. FaceDetectTask then sets them to the resized photo's size,
	 * which makes the screenWidth / photoBitmap.getWidth() factor in each layout formula equal 1
	 * after detection.
	 */
	int screenWidth;
	int screenHeight;

	/**
	 * The transform editorFrame has in onCreate before any touch. resetEditor restores these
	 * values, and the reset button compares the scale and translation with them.
	 */
	float pivotX;
	float pivotY;
	float originScaleX;
	float originScaleY;
	float originTransX;
	float originTransY;
	float originRotation;
	float originRotX;
	float originRotY;

	/**
	 * Angle of the line from the left eye to the right eye, in degrees within (-180, 180]. Every
	 * sticker frame is rotated by it plus its slider's offset.
	 */
	float faceAngle;

	/**
	 * The left eye moved capHairScale pixels along faceAngle + 270, that is, up the face;
	 * offsetX/Y are taken from it.
	 */
	float leftEyeX;
	float leftEyeY;

	float rightEyeX;
	float rightEyeY;

	/**
	 * Vector from the left eye to that moved point: it has length capHairScale and stands at right
	 * angles to the eye line. For level eyes 100 px apart it is (0, -28.5), pointing up the image.
	 */
	float offsetX;
	float offsetY;

	/**
	 * 0.3 of the eye-to-eye vector, which is (30, 0) for level eyes 100 px apart; only the hair
	 * anchor reads it.
	 */
	float deltaX;
	float deltaY;

	/**
	 * 0.285 of the eye distance, 28.5 for eyes 100 px apart. It is the base size for hair and cap,
	 * is copied into mustacheScale and beardScale, and is the step used to push the anchors along
	 * the face.
	 */
	float capHairScale;

	/**
	 * Midpoint of the eyes moved 0.2 × gogglesScale toward the chin, which is 8 px down for level
	 * eyes 100 px apart.
	 */
	float gogglesCenterX;
	float gogglesCenterY;

	/**
	 * 0.3 of the eye-to-eye vector; it is the direction the goggles' MoveH slider slides along.
	 */
	float gogglesDeltaX;
	float gogglesDeltaY;

	/**
	 * 0.9 of offsetX/Y, which is (0, -25.65) for level eyes 100 px apart; it is the direction the
	 * MoveV slider slides along.
	 */
	float gogglesOffsetX;
	float gogglesOffsetY;

	/**
	 * 0.4 of the eye distance, 40 for eyes 100 px apart, and the base size of the goggles.
	 */
	float gogglesScale;

	/**
	 * Starts as the nose-base landmark and is then moved toward the chin; it is the mustache
	 * frame's centre before the sliders act.
	 */
	float mustacheX;
	float mustacheY;

	/**
	 * 0.7 of the goggles' along-eye vector, which is (21, 0) for level eyes 100 px apart.
	 */
	float mustacheDeltaX;
	float mustacheDeltaY;

	/**
	 * Half the goggles' cross vector, which is (0, -12.825) for level eyes 100 px apart.
	 */
	float mustacheOffsetX;
	float mustacheOffsetY;

	float mustacheScale;

	/**
	 * Starts as the bottom-mouth landmark and is then moved toward the forehead; it is the beard
	 * frame's centre before the sliders act.
	 */
	float beardX;
	float beardY;

	/**
	 * 1.5 times the goggles' along-eye vector, which is (45, 0) for level eyes 100 px apart.
	 */
	float beardDeltaX;
	float beardDeltaY;

	/**
	 * 0.9 of the goggles' cross vector, which is (0, -23.085) for level eyes 100 px apart.
	 */
	float beardOffsetX;
	float beardOffsetY;

	float beardScale;

	/**
	 * Hair anchor. For level eyes 100 px apart it lies 12 px right of the goggles centre and 2.85
	 * + 102.6 px above it.
	 */
	float hairX;
	float hairY;

	/**
	 * 2.5 times the goggles' along-eye vector, which is (75, 0) for level eyes 100 px apart.
	 */
	float hairDeltaX;
	float hairDeltaY;

	/**
	 * 4.5 times the mustache cross vector, which is about (0, -57.71) for level eyes 100 px apart.
	 */
	float hairOffsetX;
	float hairOffsetY;

	/**
	 * The goggles centre moved 5 × capHairScale up the face, which is 142.5 px for eyes 100 px
	 * apart.
	 */
	float capX;
	float capY;

	/**
	 * 1.5 times the goggles' along-eye vector; it is used for the cap's MoveH slider.
	 */
	float capDeltaX;
	float capDeltaY;

	/**
	 * 4.5 times the mustache cross vector, the same as the hair's; it is used for the cap's MoveV
	 * slider.
	 */
	float capOffsetX;
	float capOffsetY;

	/**
	 * Loaded in onCreate and loaded again each time it is closed, so a later Done can show it
	 * again.
	 */
	InterstitialAd interstitialAd;
	
	/**
	 * Returns the direction of the vector from (x1, y1) to (x2, y2) in degrees, moved from atan2's
	 * (-180, 180] range into [0, 360). For example, (0, 0) to (10, -10) gives -45, which is
	 * returned as 315; image y grows downward, so that vector points up and to the right.
	 */
	public float angleBetween(float x1, float y1, float x2, float y2)
	{
		float angle = (float)Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));

        // Only negative angles are shifted; 180 stays as it is, so the result never reaches 360.
        if(angle < 0)
		{
            angle += 360;
        }

        return angle;
    }

	/**
	 * Returns, in a new map under "x" and "y", the point that lies distance away from (x, y) in
	 * the direction angle degrees, measured like angleBetween. For example, (100, 100) at 270
	 * degrees and distance 20 gives cos ≈ 0 and sin = -1, so about (100, 80), 20 px up the image.
	 * A negative distance goes the opposite way.
	 */
	public HashMap<String, Float> offsetPoint(float x, float y, float angle, float distance)
	{
		// the angle in radians is rounded to float precision before use
		double radians = (float)Math.toRadians(angle);

		// Because y uses sin in image coordinates, faceAngle + 270 is a quarter turn from the eye
		// line toward the top of an upright face.
		float yOffset = (float)Math.sin(radians) * distance;
		float xOffset = (float)Math.cos(radians) * distance;

		HashMap<String, Float> offsetPoint = new HashMap<String, Float>();

		offsetPoint.put("x", x + xOffset);
		offsetPoint.put("y", y + yOffset);

		return offsetPoint;
	}

    /**
     * Feeds capList from capPaths. Binding the selected row makes the cap frame visible and lays
     * it out, and clicking a row records history and moves the list's tag. Undo, redo and
     * resetEditor change the same tag and then notify this adapter.
     */
    class CapAdapter extends RecyclerView.Adapter<CapAdapter.CapHolder>
	{
        @Override
        public int getItemCount()
		{
            // Counts the placeholder row too, so a folder holding 4 files gives 5 rows.
            return capPaths.size();
        }

        @Override
        public CapHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

			// The row is inflated with no parent, so it gets no layout parameters from one, which
			// is why CapHolder sets its own.
			return new CapHolder(layoutInflater.inflate(R.layout.item_select, null));
        }

        @Override
		public void onBindViewHolder( CapHolder holder, final int position)
		{
			// Row 0 is the "none" choice and shows a fixed icon with wider padding instead of a
			// file.
			if(position == 0)
			{
				holder.frameImage.setPadding(40, 40, 40, 40);
				holder.frameImage.setImageResource(R.drawable.ic_item_deselect);
			}
			else
			{
				holder.frameImage.setPadding(10, 10, 10, 10);

				// Glide loads the row's thumbnail from the file path asynchronously.
				Glide.with(BuildPage.this)
				.load(Uri.parse("file://" + capPaths.get(position)))
				.into(holder.frameImage);
			}

			// Binding the selected row sets the overlay. A non-zero row decodes the sticker at 300
			// by 300 and calls layoutCap, which resets the cap sliders, while row 0 hides the
			// overlay. A row bound again while the cap already shows it, as after a scroll, is
			// left alone, so the user's slider settings stay.
			if(Integer.parseInt(capList.getTag().toString()) == position)
			{
				// Holders are recycled, so both branches must set the background: a reused holder
				// may still carry the highlight from another row.
				holder.selectLayout.setBackgroundResource(R.drawable.rect_bottom_line);

				if(position != 0)
				{
					// The frame is laid out again only if it is hidden or if capImage's tag names
					// another row. After undo or redo has already laid out the row, the tags are
					// equal and the slider settings they set are kept.
					if(capFrame.getVisibility() != View.VISIBLE || !capList.getTag().equals(capImage.getTag()))
					{
						capImage.setImageBitmap(AppUtils.decodeBitmap(new File(capPaths.get(position)), 300, 300));
						capFrame.setVisibility(View.VISIBLE);

						layoutCap();
					}
				}
				else
				{
					// Row 0 selected means no cap, so the frame is hidden.
					capFrame.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.selectLayout.setBackgroundColor(getResources().getColor(R.color.white));
			}

			// The listener captures the position this holder was bound to and is replaced on every
			// bind.
			holder.selectLayout.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						// Tapping the row that is already selected adds no history entry.
						if(Integer.parseInt(capList.getTag().toString()) == position)
						{
							return;
						}

						// Only a non-zero choice is recorded. Leaving "none" first records "0" so
						// undo can return to no cap: from none, choosing row 3 then row 5 records
						// cap 0, cap 3, cap 5. Choosing row 0 records nothing.
						if(position != 0)
						{
							if(capList.getTag().toString().equals("0"))
							{
								pushHistory("cap", "0");
							}

							pushHistory("cap", "" + position);
						}

						// The tag changes before notifyDataSetChanged, so the rebinding sees the
						// new row and does the showing, hiding and layout.
						capList.setTag("" + position);

						CapAdapter.this.notifyDataSetChanged();
					}
			});
        }

        /**
         * Holds one row's select layout and thumbnail image, sized once when the holder is
         * created.
         */
        class CapHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout selectLayout;
			ImageView frameImage;

            CapHolder(View view)
			{
                super(view);

				FrameLayout.LayoutParams layoutParams;

				selectLayout = view.findViewById(R.id.rlSelect);

                frameImage = view.findViewById(R.id.imgFrame);

				// The row becomes a 55 dp square (converted by AppUtils.dpToPx) with 15 raw pixel
				// margins.
				layoutParams = new FrameLayout.LayoutParams((int) AppUtils.dpToPx(BuildPage.this, 55), (int) AppUtils.dpToPx(BuildPage.this, 55));

				layoutParams.setMargins(15, 15, 15, 15);

				selectLayout.setLayoutParams(layoutParams);

				frameImage.setPadding(10, 10, 10, 10);
            }
        }
    }

    /**
     * Works like CapAdapter over hairPaths and hairList, laying the sticker out with layoutHair
     * and recording history under "hair".
     */
    class HairAdapter extends RecyclerView.Adapter<HairAdapter.HairHolder>
	{
        @Override
        public int getItemCount()
		{
            return hairPaths.size();
        }

        @Override
        public HairHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

			// Inflated without a parent, so HairHolder supplies the row's size.
			return new HairHolder(layoutInflater.inflate(R.layout.item_select, null));
        }

        @Override
		public void onBindViewHolder( HairHolder holder, final int position)
		{
			if(position == 0)
			{
				holder.frameImage.setPadding(40, 40, 40, 40);
				holder.frameImage.setImageResource(R.drawable.ic_item_deselect);
			}
			else
			{
				holder.frameImage.setPadding(10, 10, 10, 10);

				Glide.with(BuildPage.this)
				.load(Uri.parse("file://" + hairPaths.get(position)))
				.into(holder.frameImage);
			}

			// Parsing the tag needs it to be a number string. When the selected row binds,
			// layoutHair runs only if hairFrame is hidden or hairImage's tag differs, so a row
			// that merely scrolls back keeps its slider values.
			if(Integer.parseInt(hairList.getTag().toString()) == position)
			{
				holder.selectLayout.setBackgroundResource(R.drawable.rect_bottom_line);

				if(position != 0)
				{
					if(hairFrame.getVisibility() != View.VISIBLE || !hairList.getTag().equals(hairImage.getTag()))
					{
						hairImage.setImageBitmap(AppUtils.decodeBitmap(new File(hairPaths.get(position)), 300, 300));
						hairFrame.setVisibility(View.VISIBLE);

						layoutHair();
					}
				}
				else
				{
					// Row 0 selected means no hair, so the frame is hidden.
					hairFrame.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.selectLayout.setBackgroundColor(getResources().getColor(R.color.white));
			}

			holder.selectLayout.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						// A repeated tap on the chosen row is ignored.
						if(Integer.parseInt(hairList.getTag().toString()) == position)
						{
							return;
						}

						if(position != 0)
						{
							// When no hair was shown, "0" is recorded first so undo can remove the
							// hair again; row 0 itself is never recorded.
							if(hairList.getTag().toString().equals("0"))
							{
								pushHistory("hair", "0");
							}

							pushHistory("hair", "" + position);
						}

						// Changing the tag and notifying lets onBindViewHolder show the sticker.
						hairList.setTag("" + position);

						HairAdapter.this.notifyDataSetChanged();
					}
			});
        }

        class HairHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout selectLayout;
			ImageView frameImage;

            HairHolder(View view)
			{
                super(view);

				FrameLayout.LayoutParams layoutParams;

				selectLayout = view.findViewById(R.id.rlSelect);
                frameImage = view.findViewById(R.id.imgFrame);

				// The row becomes a 55 dp square with 15 px margins, matching the other kinds.
				layoutParams = new FrameLayout.LayoutParams((int) AppUtils.dpToPx(BuildPage.this, 55), (int) AppUtils.dpToPx(BuildPage.this, 55));

				layoutParams.setMargins(15, 15, 15, 15);

				selectLayout.setLayoutParams(layoutParams);

				frameImage.setPadding(10, 10, 10, 10);
            }
        }
    }

	/**
	 * Works like CapAdapter over beardPaths and beardList, laying the sticker out with layoutBeard
	 * and recording history under "beard".
	 */
	class BeardAdapter extends RecyclerView.Adapter<BeardAdapter.BeardHolder>
	{
		@Override
		public int getItemCount()
		{
			return beardPaths.size();
		}

		@Override
		public BeardHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

			return new BeardHolder(layoutInflater.inflate(R.layout.item_select, null));
		}

		@Override
		public void onBindViewHolder( BeardHolder holder, final int position)
		{
			if(position == 0)
			{
				holder.frameImage.setPadding(40, 40, 40, 40);
				holder.frameImage.setImageResource(R.drawable.ic_item_deselect);
			}
			else
			{
				holder.frameImage.setPadding(10, 10, 10, 10);

				Glide.with(BuildPage.this)
				.load(Uri.parse("file://" + beardPaths.get(position)))
				.into(holder.frameImage);
			}

			// When the selected row binds, layoutBeard runs only if beardFrame is hidden or
			// beardImage's tag names another row.
			if(Integer.parseInt(beardList.getTag().toString()) == position)
			{
				holder.selectLayout.setBackgroundResource(R.drawable.rect_bottom_line);

				if(position != 0)
				{
					if(beardFrame.getVisibility() != View.VISIBLE || !beardList.getTag().equals(beardImage.getTag()))
					{
						// The sticker file is decoded through AppUtils.decodeBitmap with bounds
						// 300 by 300, and the frame then sizes it.
						beardImage.setImageBitmap(AppUtils.decodeBitmap(new File(beardPaths.get(position)), 300, 300));
						beardFrame.setVisibility(View.VISIBLE);

						layoutBeard();
					}
				}
				else
				{
					beardFrame.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.selectLayout.setBackgroundColor(getResources().getColor(R.color.white));
			}

			holder.selectLayout.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						// A tap on the row already chosen is ignored.
						if(Integer.parseInt(beardList.getTag().toString()) == position)
						{
							return;
						}

						if(position != 0)
						{
							// A "0" entry goes in before the first real beard, so undo can take
							// the beard off again.
							if(beardList.getTag().toString().equals("0"))
							{
								pushHistory("beard", "0");
							}

							pushHistory("beard", "" + position);
						}

						// The tag is the state that undo, redo and binding all read.
						beardList.setTag("" + position);

						BeardAdapter.this.notifyDataSetChanged();
					}
			});
		}

		class BeardHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout selectLayout;
			ImageView frameImage;

			BeardHolder(View view)
			{
				super(view);

				FrameLayout.LayoutParams layoutParams;

				selectLayout = view.findViewById(R.id.rlSelect);
                frameImage = view.findViewById(R.id.imgFrame);

				layoutParams = new FrameLayout.LayoutParams((int) AppUtils.dpToPx(BuildPage.this, 55), (int) AppUtils.dpToPx(BuildPage.this, 55));

				// The margins are raw pixels, while the size is given in dp.
				layoutParams.setMargins(15, 15, 15, 15);

				selectLayout.setLayoutParams(layoutParams);

				frameImage.setPadding(10, 10, 10, 10);
			}
		}
	}

	/**
	 * Works like CapAdapter over mustachePaths and mustacheList, laying the sticker out with
	 * layoutMustache and recording history under "mustache". Its file rows use more padding than
	 * the other kinds.
	 */
	class MustacheAdapter extends RecyclerView.Adapter<MustacheAdapter.MustacheHolder>
	{
		@Override
		public int getItemCount()
		{
			return mustachePaths.size();
		}

		@Override
		public MustacheHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

			return new MustacheHolder(layoutInflater.inflate(R.layout.item_select, null));
		}

		@Override
		public void onBindViewHolder( MustacheHolder holder , final int position)
		{
			if(position == 0)
			{
				holder.frameImage.setPadding(40, 40, 40, 40);
				holder.frameImage.setImageResource(R.drawable.ic_item_deselect);
			}
			else
			{
				// Binding sets 25 px of padding on file rows, which replaces the 20 px set in
				// MustacheHolder.
				holder.frameImage.setPadding(25, 25, 25, 25);

				Glide.with(BuildPage.this)
				.load(Uri.parse("file://" + mustachePaths.get(position)))
				.into(holder.frameImage);
			}

			if(Integer.parseInt(mustacheList.getTag().toString()) == position)
			{
				holder.selectLayout.setBackgroundResource(R.drawable.rect_bottom_line);

				if(position != 0)
				{
					// layoutMustache runs only when mustacheFrame is hidden or mustacheImage's tag
					// shows another row.
					if(mustacheFrame.getVisibility() != View.VISIBLE || !mustacheList.getTag().equals(mustacheImage.getTag()))
					{
						mustacheImage.setImageBitmap(AppUtils.decodeBitmap(new File(mustachePaths.get(position)), 300, 300));
						mustacheFrame.setVisibility(View.VISIBLE);

						layoutMustache();
					}
				}
				else
				{
					// Row 0 selected means no mustache, so the frame is hidden.
					mustacheFrame.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.selectLayout.setBackgroundColor(getResources().getColor(R.color.white));
			}

			holder.selectLayout.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						if(Integer.parseInt(mustacheList.getTag().toString()) == position)
						{
							return;
						}

						if(position != 0)
						{
							// Records "0" before the first mustache so undo can clear it;
							// deselecting is not recorded.
							if(mustacheList.getTag().toString().equals("0"))
							{
								pushHistory("mustache", "0");
							}

							pushHistory("mustache", "" + position);
						}

						// The new tag drives the highlight and the overlay on rebinding.
						mustacheList.setTag("" + position);

						MustacheAdapter.this.notifyDataSetChanged();
					}
			});
		}

		class MustacheHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout selectLayout;
			ImageView frameImage;

			MustacheHolder(View view)
			{
				super(view);

				FrameLayout.LayoutParams layoutParams;

				selectLayout = view.findViewById(R.id.rlSelect);
                frameImage = view.findViewById(R.id.imgFrame);

				layoutParams = new FrameLayout.LayoutParams((int) AppUtils.dpToPx(BuildPage.this, 55), (int) AppUtils.dpToPx(BuildPage.this, 55));

				layoutParams.setMargins(15, 15, 15, 15);

				selectLayout.setLayoutParams(layoutParams);

				// Starting padding for mustache thumbnails, which onBindViewHolder overrides for
				// file rows.
				frameImage.setPadding(20, 20, 20, 20);
			}
		}
	}

    /**
     * Works like CapAdapter over gogglesPaths and gogglesList, laying the sticker out with
     * layoutGoggles and recording history under "goggles".
     */
    class GogglesAdapter extends RecyclerView.Adapter<GogglesAdapter.GogglesHolder>
	{
        @Override
        public int getItemCount()
		{
            return gogglesPaths.size();
        }

        @Override
        public GogglesHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater layoutInflater;

			layoutInflater = LayoutInflater.from(parent.getContext());

			return new GogglesHolder(layoutInflater.inflate(R.layout.item_select, null));
        }

        @Override
		public void onBindViewHolder( GogglesHolder holder, final int position)
		{
			if(position == 0)
			{
				holder.frameImage.setPadding(40, 40, 40, 40);
				holder.frameImage.setImageResource(R.drawable.ic_item_deselect);
			}
			else
			{
				holder.frameImage.setPadding(10, 10, 10, 10);

				Glide.with(BuildPage.this)
				.load(Uri.parse("file://" + gogglesPaths.get(position)))
				.into(holder.frameImage);
			}

			// The selected row lays out the goggles through layoutGoggles only when gogglesFrame
			// is hidden or gogglesImage's tag names another row.
			if(Integer.parseInt(gogglesList.getTag().toString()) == position)
			{
				holder.selectLayout.setBackgroundResource(R.drawable.rect_bottom_line);

				if(position != 0)
				{
					if(gogglesFrame.getVisibility() != View.VISIBLE || !gogglesList.getTag().equals(gogglesImage.getTag()))
					{
						gogglesImage.setImageBitmap(AppUtils.decodeBitmap(new File(gogglesPaths.get(position)), 300, 300));
						gogglesFrame.setVisibility(View.VISIBLE);

						layoutGoggles();
					}
				}
				else
				{
					// Row 0 selected means no goggles, so the frame is hidden.
					gogglesFrame.setVisibility(View.GONE);
				}
			}
			else
			{
				holder.selectLayout.setBackgroundColor(getResources().getColor(R.color.white));
			}

			holder.selectLayout.setOnClickListener(new View.OnClickListener()
			{
					@Override
					public void onClick(View view)
					{
						// Choosing the current row again changes nothing.
						if(Integer.parseInt(gogglesList.getTag().toString()) == position)
						{
							return;
						}

						if(position != 0)
						{
							// A "0" entry goes in before the first goggles, so undo can return to
							// none.
							if(gogglesList.getTag().toString().equals("0"))
							{
								pushHistory("goggles", "0");
							}

							pushHistory("goggles", "" + position);
						}

						// The tag holds the selection, and the rebinding that follows applies it.
						gogglesList.setTag("" + position);

						GogglesAdapter.this.notifyDataSetChanged();
					}
			});
        }

        class GogglesHolder extends RecyclerView.ViewHolder
		{
			RelativeLayout selectLayout;
			ImageView frameImage;

            GogglesHolder(View view)
			{
                super(view);

				FrameLayout.LayoutParams layoutParams;

				selectLayout = view.findViewById(R.id.rlSelect);

                frameImage = view.findViewById(R.id.imgFrame);

				layoutParams = new FrameLayout.LayoutParams((int) AppUtils.dpToPx(BuildPage.this, 55), (int) AppUtils.dpToPx(BuildPage.this, 55));

				layoutParams.setMargins(15, 15, 15, 15);

				selectLayout.setLayoutParams(layoutParams);

				frameImage.setPadding(10, 10, 10, 10);
            }
        }
    }



	/**
	 * Returns the editor to no stickers and the recorded frame transform, and starts an empty
	 * history. onBackPressed closes one open list or panel per call, so at most one is closed
	 * here. Called by the reset button and by FaceDetectTask before each detection, since a new
	 * photo makes the old anchors meaningless.
	 */
	private void resetEditor()
	{
		if (gogglesList.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
		{
			onBackPressed();
		}

		historyIndex = -1;
		// A new empty list replaces the history; historyIndex -1 marks that no entry is applied.
		history = new ArrayList<HashMap<String, String>>();

		// The tag becomes "0" before notifying, so the rebinding highlights the "none" row; the
		// frame and marker are also hidden directly.
		gogglesList.setTag("0");
		gogglesList.scrollToPosition(0);

		gogglesAdapter.notifyDataSetChanged();
		gogglesFrame.setVisibility(View.GONE);
		gogglesSelectBtn.setVisibility(View.GONE);

		mustacheList.setTag("0");
		mustacheList.scrollToPosition(0);

		mustacheAdapter.notifyDataSetChanged();
		mustacheFrame.setVisibility(View.GONE);
		mustacheSelectBtn.setVisibility(View.GONE);

		beardList.setTag("0");
		beardList.scrollToPosition(0);

		beardAdapter.notifyDataSetChanged();
		beardFrame.setVisibility(View.GONE);
		beardSelectBtn.setVisibility(View.GONE);

		hairList.setTag("0");
		hairList.scrollToPosition(0);

		hairAdapter.notifyDataSetChanged();
		hairFrame.setVisibility(View.GONE);
		hairSelectBtn.setVisibility(View.GONE);

		capList.setTag("0");
		capList.scrollToPosition(0);

		capAdapter.notifyDataSetChanged();
		capFrame.setVisibility(View.GONE);
		capSelectBtn.setVisibility(View.GONE);

		// Puts back the pivot, scale, translation and rotations read in onCreate, then invalidates
		// to redraw.
		editorFrame.setPivotX(pivotX);
		editorFrame.setPivotY(pivotY);

		editorFrame.setScaleX(originScaleX);
		editorFrame.setScaleY(originScaleY);

		editorFrame.setTranslationX(originTransX);
		editorFrame.setTranslationY(originTransY);

		editorFrame.setRotation(originRotation);
		editorFrame.setRotationX(originRotX);
		editorFrame.setRotationY(originRotY);

		editorFrame.invalidate();
	}

	/**
	 * Puts the goggles frame back on its face anchor with default slider values and rotation
	 * faceAngle. It needs the anchors from FaceDetectTask and a non-null photoBitmap. The image's
	 * tag records the row laid out, which the adapter's binding compares with the list's tag.
	 */
	private void layoutGoggles()
	{
		// Each setProgress that changes a value calls gogglesSeekListener, which lays the frame
		// out from partly reset values; the layout below runs after all five are set, so it is the
		// one that stays.
		gogglesScaleWBar.setProgress(15);
		gogglesScaleHBar.setProgress(15);
		gogglesRotateBar.setProgress(25);
		gogglesMoveHBar.setProgress(20);
		gogglesMoveVBar.setProgress(20);

		gogglesFrame.setRotation(faceAngle);

		// For eyes 100 px apart, gogglesScale is 40, so the width is 40 × 2.5 × 2.3 = 230 px, and
		// the height the same.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((gogglesScale * ((gogglesScaleWBar.getProgress() + 10) / 10.0f)) * 2.3f), (int) ((gogglesScale * ((gogglesScaleHBar.getProgress() + 10) / 10.0f)) * 2.3f));

		// At the default sliders the centre moves -0.1 × gogglesDeltaX along the eye line and 0
		// across it, is scaled by screenWidth / photo width (1 after detection), and loses half
		// the width. For example, with a centre x of 200 and a delta of 30: 200 - 3 - 115 = 82.
		layoutParams.leftMargin = (int) ((gogglesCenterX + ((gogglesMoveHBar.getProgress() - 2) / 20.0f - 1) * gogglesDeltaX + (gogglesMoveVBar.getProgress() / 20.0f - 1) * gogglesOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
		layoutParams.topMargin = (int) ((gogglesCenterY + ((gogglesMoveHBar.getProgress() - 2) / 20.0f - 1) * gogglesDeltaY + (gogglesMoveVBar.getProgress() / 20.0f - 1) * gogglesOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

		gogglesFrame.setLayoutParams(layoutParams);
		// Recording the laid-out row lets the adapter skip a second layout for the same row.
		gogglesImage.setTag(gogglesList.getTag());
	}

	/**
	 * Resets the mustache sliders and places mustacheFrame at its anchor, the same way
	 * layoutGoggles does. Its size factor is 1.9, so eyes 100 px apart give 28.5 × 2.5 × 1.9 =
	 * 135.375, cut to 135 px.
	 */
	private void layoutMustache()
	{
		// Each of these calls can trigger mustacheSeekListener; the layout below is the one that
		// stays.
		mustacheScaleWBar.setProgress(15);
		mustacheScaleHBar.setProgress(15);
		mustacheRotateBar.setProgress(25);
		mustacheMoveHBar.setProgress(20);
		mustacheMoveVBar.setProgress(20);

		mustacheFrame.setRotation(faceAngle);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((mustacheScale * ((mustacheScaleWBar.getProgress() + 10) / 10.0f)) * 1.9f), (int) ((mustacheScale * ((mustacheScaleHBar.getProgress() + 10) / 10.0f)) * 1.9f));

		// Default sliders shift the centre by -0.1 × mustacheDeltaX along the eye line and nothing
		// across it, before half the width is taken off.
		layoutParams.leftMargin = (int) ((mustacheX + ((mustacheMoveHBar.getProgress() - 2) / 20.0f - 1) * mustacheDeltaX + (mustacheMoveVBar.getProgress() / 20.0f - 1) * mustacheOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
		layoutParams.topMargin = (int) ((mustacheY + ((mustacheMoveHBar.getProgress() - 2) / 20.0f - 1) * mustacheDeltaY + (mustacheMoveVBar.getProgress() / 20.0f - 1) * mustacheOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

		mustacheFrame.setLayoutParams(layoutParams);
		mustacheImage.setTag(mustacheList.getTag());
	}

	/**
	 * Resets the beard sliders and places beardFrame at its anchor. The factor is 4.2, so eyes 100
	 * px apart give 28.5 × 2.5 × 4.2 = 299.25, cut to 299 px square.
	 */
	private void layoutBeard()
	{
		beardScaleWBar.setProgress(15);
		beardScaleHBar.setProgress(15);
		beardRotateBar.setProgress(25);
		beardMoveHBar.setProgress(20);
		beardMoveVBar.setProgress(20);

		beardFrame.setRotation(faceAngle);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((beardScale * ((beardScaleWBar.getProgress() + 10) / 10.0f)) * 4.2f), (int) ((beardScale * ((beardScaleHBar.getProgress() + 10) / 10.0f)) * 4.2f));

		// The anchor already sits 0.9 × beardScale above the mouth point, so the large frame is
		// centred higher than the landmark.
		layoutParams.leftMargin = (int) ((beardX + ((beardMoveHBar.getProgress() - 2) / 20.0f - 1) * beardDeltaX + (beardMoveVBar.getProgress() / 20.0f - 1) * beardOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
		layoutParams.topMargin = (int) ((beardY + ((beardMoveHBar.getProgress() - 2) / 20.0f - 1) * beardDeltaY + (beardMoveVBar.getProgress() / 20.0f - 1) * beardOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

		beardFrame.setLayoutParams(layoutParams);
		// Links beardImage to the row just laid out.
		beardImage.setTag(beardList.getTag());
	}

    /**
     * Resets the hair sliders and places hairFrame, sizing it from capHairScale with factor 4.3:
     * eyes 100 px apart give 306.375, cut to 306 px square.
     */
    private void layoutHair()
    {
        hairScaleWBar.setProgress(15);
        hairScaleHBar.setProgress(15);
        hairRotateBar.setProgress(25);
        hairMoveHBar.setProgress(20);
        hairMoveVBar.setProgress(20);

        hairFrame.setRotation(faceAngle);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((capHairScale * ((hairScaleWBar.getProgress() + 10) / 10.0f)) * 4.3f), (int) ((capHairScale * ((hairScaleHBar.getProgress() + 10) / 10.0f)) * 4.3f));

        // hairX/Y lie far above the eyes, and at the default sliders the frame is centred there
        // after the -0.1 × hairDeltaX shift.
        layoutParams.leftMargin = (int) ((hairX + ((hairMoveHBar.getProgress() - 2) / 20.0f - 1) * hairDeltaX + (hairMoveVBar.getProgress() / 20.0f - 1) * hairOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
        layoutParams.topMargin = (int) ((hairY + ((hairMoveHBar.getProgress() - 2) / 20.0f - 1) * hairDeltaY + (hairMoveVBar.getProgress() / 20.0f - 1) * hairOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

        hairFrame.setLayoutParams(layoutParams);
        hairImage.setTag(hairList.getTag());
    }

	/**
	 * Resets the cap sliders and places capFrame, sizing it from capHairScale with factor 5: eyes
	 * 100 px apart give 356.25, cut to 356 px square.
	 */
	private void layoutCap()
	{
		capScaleWBar.setProgress(15);
		capScaleHBar.setProgress(15);
		capRotateBar.setProgress(25);
		capMoveHBar.setProgress(20);
		capMoveVBar.setProgress(20);

		capFrame.setRotation(faceAngle);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((capHairScale * ((capScaleWBar.getProgress() + 10) / 10.0f)) * 5f), (int) ((capHairScale * ((capScaleHBar.getProgress() + 10) / 10.0f)) * 5f));

		// The cap anchor is 5 × capHairScale above the goggles centre, and the margins centre the
		// frame on it after the default -0.1 × capDeltaX shift.
		layoutParams.leftMargin = (int) ((capX + ((capMoveHBar.getProgress() - 2) / 20.0f - 1) * capDeltaX + (capMoveVBar.getProgress() / 20.0f - 1) * capOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
		layoutParams.topMargin = (int) ((capY + ((capMoveHBar.getProgress() - 2) / 20.0f - 1) * capDeltaY + (capMoveVBar.getProgress() / 20.0f - 1) * capOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

		capFrame.setLayoutParams(layoutParams);
		capImage.setTag(capList.getTag());
	}

	/**
	 * Builds a path list for each kind from a subfolder of AppUtils.rootPath, attaches horizontal
	 * adapters, and starts a new history. A missing folder leaves only the placeholder row, so
	 * that kind offers only "none".
	 */
	private void loadStickers()
	{
		String path;
		File folder;
        File file;

		history = new ArrayList<HashMap<String, String>>();

		gogglesPaths = new ArrayList<String>();

        // The placeholder makes list position 0 the "none" row and shifts files to positions 1 and
        // up.
        gogglesPaths.add("");

		path = AppUtils.rootPath + "/goggles";
        folder = new File(path);

        if(folder.exists())
        {
            // Files appear in the order File.list returns them, which Java does not specify.
            for (String pathname : folder.list())
            {
                file = new File(folder.getPath() + "/" + pathname);

                gogglesPaths.add(file.getPath());
            }
        }

		// Horizontal layout, not reversed, so position 0 is the leftmost row.
		gogglesList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		gogglesAdapter = new GogglesAdapter();
        gogglesList.setAdapter(gogglesAdapter);

		mustachePaths = new ArrayList<String>();

		mustachePaths.add("");

		path = AppUtils.rootPath + "/mustache";
        folder = new File(path);

        if(folder.exists())
        {
            for (String pathname : folder.list())
            {
                file = new File(folder.getPath() + "/" + pathname);

                mustachePaths.add(file.getPath());
            }
        }

		mustacheList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		mustacheAdapter = new MustacheAdapter();
        mustacheList.setAdapter(mustacheAdapter);

		beardPaths = new ArrayList<String>();

		beardPaths.add("");

		path = AppUtils.rootPath + "/beard";
		folder = new File(path);

		if(folder.exists())
		{
			for (String pathname : folder.list())
			{
				file = new File(folder.getPath() + "/" + pathname);

				beardPaths.add(file.getPath());
			}
		}

		beardList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		beardAdapter = new BeardAdapter();
		beardList.setAdapter(beardAdapter);

        hairPaths = new ArrayList<String>();

        hairPaths.add("");

        path = AppUtils.rootPath + "/hair";
        folder = new File(path);

        if(folder.exists())
        {
            for (String pathname : folder.list())
            {
                file = new File(folder.getPath() + "/" + pathname);

                hairPaths.add(file.getPath());
            }
        }

        hairList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        hairAdapter = new HairAdapter();
        hairList.setAdapter(hairAdapter);

		capPaths = new ArrayList<String>();

		capPaths.add("");

		path = AppUtils.rootPath + "/cap";
		folder = new File(path);

		if(folder.exists())
		{
			for (String pathname : folder.list())
			{
				file = new File(folder.getPath() + "/" + pathname);

				capPaths.add(file.getPath());
			}
		}

		capList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		capAdapter = new CapAdapter();
		capList.setAdapter(capAdapter);
	}

	/**
	 * Steps one entry back in history and applies that entry's row to its kind. Entries that
	 * already match their list are skipped by recursion. From index 0 or with an empty history it
	 * only resets the index and shows a toast.
	 */
	private void undo()
	{
		int value;

		// With historyIndex at 0, entry 0 is not re-applied; the else branch runs instead.
		if (history.size() > 0 && historyIndex > 0)
		{
			// Pre-decrement: the entry before the current one becomes current and is applied.
			currentAction = history.get(--historyIndex);

			value = Integer.parseInt("" + currentAction.get("value"));

			if (currentAction.get("name").equals("goggles"))
			{
				// Entries already in effect are skipped. For example, with history [goggles 0,
				// goggles 2, mustache 0, mustache 5] at index 3, undo hides the mustache; the next
				// undo reaches goggles 2, finds it showing, and recurses to goggles 0, which hides
				// the goggles.
				if (Integer.parseInt(gogglesList.getTag().toString()) == value)
				{
					undo();
					return;
				}

				// Undo sets the tag, notifies, then decodes and lays out directly, so the later
				// rebinding finds equal tags and keeps this layout.
				gogglesList.setTag("" + value);

				gogglesAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					// Row numbers index gogglesPaths, which starts with the placeholder, so value
					// 2 is the second file.
					gogglesImage.setImageBitmap(AppUtils.decodeBitmap(new File(gogglesPaths.get(value)), 300, 300));
					gogglesFrame.setVisibility(View.VISIBLE);

					layoutGoggles();
				}
				else
				{
					gogglesFrame.setVisibility(View.GONE);
					// Removing the goggles also clears their selected marker.
					gogglesSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("mustache"))
			{
				if (Integer.parseInt(mustacheList.getTag().toString()) == value)
				{
					// Same skip as for goggles: a mustache entry already in effect moves undo one
					// entry further back.
					undo();
					return;
				}

				mustacheList.setTag("" + value);

				mustacheAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					// Decoded with bounds 300 by 300, then laid out with default slider values.
					mustacheImage.setImageBitmap(AppUtils.decodeBitmap(new File(mustachePaths.get(value)), 300, 300));
					mustacheFrame.setVisibility(View.VISIBLE);

					layoutMustache();
				}
				else
				{
					mustacheFrame.setVisibility(View.GONE);
					mustacheSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("beard"))
			{
				if (Integer.parseInt(beardList.getTag().toString()) == value)
				{
					// A beard entry already in effect moves undo one entry further back.
					undo();
					return;
				}

				beardList.setTag("" + value);

				beardAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					beardImage.setImageBitmap(AppUtils.decodeBitmap(new File(beardPaths.get(value)), 300, 300));
					beardFrame.setVisibility(View.VISIBLE);

					layoutBeard();
				}
				else
				{
					beardFrame.setVisibility(View.GONE);
					beardSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("hair"))
			{
				if (Integer.parseInt(hairList.getTag().toString()) == value)
				{
					// A hair entry already in effect moves undo one entry further back.
					undo();
					return;
				}

				hairList.setTag("" + value);

				hairAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					hairImage.setImageBitmap(AppUtils.decodeBitmap(new File(hairPaths.get(value)), 300, 300));
					hairFrame.setVisibility(View.VISIBLE);

					layoutHair();
				}
				else
				{
					hairFrame.setVisibility(View.GONE);
					hairSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("cap"))
			{
				if (Integer.parseInt(capList.getTag().toString()) == value)
				{
					// A cap entry already in effect moves undo one entry further back.
					undo();
					return;
				}

				capList.setTag("" + value);

				capAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					capImage.setImageBitmap(AppUtils.decodeBitmap(new File(capPaths.get(value)), 300, 300));
					capFrame.setVisibility(View.VISIBLE);

					layoutCap();
				}
				else
				{
					capFrame.setVisibility(View.GONE);
					capSelectBtn.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// -1 makes the next redo start from entry 0.
			historyIndex = -1;

			Toast.makeText(this, "Nothing to undo", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Steps one entry forward and applies it, mirroring undo, and skips entries that already match
	 * their list. At the end it sets the index to the history size and shows a toast.
	 */
	private void redo()
	{
		int value;

		// A next entry exists only while historyIndex + 1 is inside the list.
		if (history.size() > 0 && history.size() > historyIndex + 1)
		{
			// Pre-increment: the following entry becomes current.
			currentAction = history.get(++historyIndex);

			value = Integer.parseInt("" + currentAction.get("value"));

			if (currentAction.get("name").equals("goggles"))
			{
				// For example, after undo sets the index to -1 on [goggles 0, goggles 2], redo
				// reaches goggles 0, finds it in effect, and recurses to goggles 2, which shows
				// that sticker.
				if (Integer.parseInt(gogglesList.getTag().toString()) == value)
				{
					redo();
					return;
				}

				// The tag is set from the stored String, which holds the same number as value.
				gogglesList.setTag("" + currentAction.get("value"));

				gogglesAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					gogglesImage.setImageBitmap(AppUtils.decodeBitmap(new File(gogglesPaths.get(value)), 300, 300));
					gogglesFrame.setVisibility(View.VISIBLE);

					layoutGoggles();
				}
				else
				{
					gogglesFrame.setVisibility(View.GONE);
					gogglesSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("mustache"))
			{
				// A mustache entry already in effect moves redo one entry further on.
				if (Integer.parseInt(mustacheList.getTag().toString()) == value)
				{
					redo();
					return;
				}

				mustacheList.setTag("" + currentAction.get("value"));

				mustacheAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					mustacheImage.setImageBitmap(AppUtils.decodeBitmap(new File(mustachePaths.get(value)), 300, 300));
					mustacheFrame.setVisibility(View.VISIBLE);

					layoutMustache();
				}
				else
				{
					mustacheFrame.setVisibility(View.GONE);
					mustacheSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("beard"))
			{
				// A beard entry already in effect moves redo one entry further on.
				if (Integer.parseInt(beardList.getTag().toString()) == value)
				{
					redo();
					return;
				}

				beardList.setTag("" + currentAction.get("value"));

				beardAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					beardImage.setImageBitmap(AppUtils.decodeBitmap(new File(beardPaths.get(value)), 300, 300));
					beardFrame.setVisibility(View.VISIBLE);

					layoutBeard();
				}
				else
				{
					beardFrame.setVisibility(View.GONE);
					beardSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("hair"))
			{
				// A hair entry already in effect moves redo one entry further on.
				if (Integer.parseInt(hairList.getTag().toString()) == value)
				{
					redo();
					return;
				}

				hairList.setTag("" + currentAction.get("value"));

				hairAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					hairImage.setImageBitmap(AppUtils.decodeBitmap(new File(hairPaths.get(value)), 300, 300));
					hairFrame.setVisibility(View.VISIBLE);

					layoutHair();
				}
				else
				{
					hairFrame.setVisibility(View.GONE);
					hairSelectBtn.setVisibility(View.GONE);
				}
			}
			else if (currentAction.get("name").equals("cap"))
			{
				// A cap entry already in effect moves redo one entry further on.
				if (Integer.parseInt(capList.getTag().toString()) == value)
				{
					redo();
					return;
				}

				capList.setTag("" + currentAction.get("value"));

				capAdapter.notifyDataSetChanged();

				if (value != 0)
				{
					capImage.setImageBitmap(AppUtils.decodeBitmap(new File(capPaths.get(value)), 300, 300));
					capFrame.setVisibility(View.VISIBLE);

					layoutCap();
				}
				else
				{
					capFrame.setVisibility(View.GONE);
					capSelectBtn.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// Places the index past the last entry.
			historyIndex = history.size();

			Toast.makeText(this, "Nothing to redo", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends a new entry right after the current one and makes it current, dropping any entries
	 * that redo could still reach. For example, with [g0, g2, g4] at index 0, pushing g5 moves the
	 * index to 1, removes entries 2 and 1, and leaves [g0, g5] at index 1.
	 */
	private void pushHistory(String name, String value)
	{
		HashMap<String, String> action = new HashMap<String, String>();

		action.put("name", name);
		action.put("value", value);

		historyIndex++;

		// drop the redo entries after the current position
		if(historyIndex != -1 && historyIndex < history.size())
		{
			// Removing from the end keeps the lower indices valid while the loop runs.
			for(int i = history.size() - 1; i >= historyIndex; i--){
				history.remove(i);
			}
		}

		history.add(action);
	}

	/**
	 * Straight-line distance between two points; for example, (0, 0) and (30, 40) give 50.
	 */
	private float distance(float x1, float y1, float x2, float y2)
	{
		float deltaX = x2 - x1;
		float deltaY = y2 - y1;

		return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
	}

	/**
	 * Builds the listener shared by beardFrame and its five slider buttons. A frame click toggles
	 * the selection and the settings panel. A button click shows only its own slider, or hides it
	 * if it was already open.
	 */
	private View.OnClickListener beardClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(view == beardFrame)
				{
					// The marker's visibility is the toggle state; it is flipped first and then
					// read below.
					if (beardSelectBtn.getVisibility() == View.VISIBLE)
					{
						beardSelectBtn.setVisibility(View.GONE);
					}
					else
					{
						beardSelectBtn.setVisibility(View.VISIBLE);
					}

					if (beardSelectBtn.getVisibility() == View.VISIBLE)
					{
						// Closes one other open list or panel first; beardPanel is not in this
						// check, since it is the panel being opened.
						if (gogglesList.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
						{
							onBackPressed();
						}

						// The panel takes the bottom bar's place while it is open.
						beardPanel.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.GONE);
					}
					else
					{
						beardPanel.setVisibility(View.GONE);
						bottomBar.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// All buttons lose their highlight, and only a button whose bar ends up
					// visible gets it back.
					beardMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
					beardMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
					beardScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
					beardScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
					beardRotateBtn.setBackgroundResource(R.drawable.img_btn_2);

					if (view == beardMoveHBtn)
					{
						// Hiding the other four bars keeps at most one beard slider on screen.
						if (beardMoveVBar.getVisibility() == View.VISIBLE || beardRotateBar.getVisibility() == View.VISIBLE || beardScaleWBar.getVisibility() == View.VISIBLE || beardScaleHBar.getVisibility() == View.VISIBLE)
						{
							beardMoveVBar.setVisibility(View.GONE);
							beardRotateBar.setVisibility(View.GONE);
							beardScaleWBar.setVisibility(View.GONE);
							beardScaleHBar.setVisibility(View.GONE);
						}

						if (beardMoveHBar.getVisibility() == View.VISIBLE)
						{
							// A second tap on the same button closes its bar and leaves every
							// button unhighlighted.
							beardMoveHBar.setVisibility(View.GONE);
						}
						else
						{
							beardMoveHBtn.setBackgroundResource(R.drawable.img_btn_1);
							beardMoveHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == beardMoveVBtn)
					{
						// The other bars close so only the vertical move slider can show.
						if (beardMoveHBar.getVisibility() == View.VISIBLE || beardRotateBar.getVisibility() == View.VISIBLE || beardScaleWBar.getVisibility() == View.VISIBLE || beardScaleHBar.getVisibility() == View.VISIBLE)
						{
							beardMoveHBar.setVisibility(View.GONE);
							beardRotateBar.setVisibility(View.GONE);
							beardScaleWBar.setVisibility(View.GONE);
							beardScaleHBar.setVisibility(View.GONE);
						}

						if (beardMoveVBar.getVisibility() == View.VISIBLE)
						{
							beardMoveVBar.setVisibility(View.GONE);
						}
						else
						{
							beardMoveVBtn.setBackgroundResource(R.drawable.img_btn_1);
							beardMoveVBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == beardScaleWBtn)
					{
						// The other bars close so only the width slider can show.
						if (beardMoveHBar.getVisibility() == View.VISIBLE || beardMoveVBar.getVisibility() == View.VISIBLE || beardRotateBar.getVisibility() == View.VISIBLE || beardScaleHBar.getVisibility() == View.VISIBLE)
						{
							beardMoveHBar.setVisibility(View.GONE);
							beardMoveVBar.setVisibility(View.GONE);
							beardRotateBar.setVisibility(View.GONE);
							beardScaleHBar.setVisibility(View.GONE);
						}

						if (beardScaleWBar.getVisibility() == View.VISIBLE)
						{
							beardScaleWBar.setVisibility(View.GONE);
						}
						else
						{
							beardScaleWBtn.setBackgroundResource(R.drawable.img_btn_1);
							beardScaleWBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == beardScaleHBtn)
					{
						// The other bars close so only the height slider can show.
						if (beardMoveHBar.getVisibility() == View.VISIBLE || beardMoveVBar.getVisibility() == View.VISIBLE || beardRotateBar.getVisibility() == View.VISIBLE || beardScaleWBar.getVisibility() == View.VISIBLE)
						{
							beardMoveHBar.setVisibility(View.GONE);
							beardMoveVBar.setVisibility(View.GONE);
							beardRotateBar.setVisibility(View.GONE);
							beardScaleWBar.setVisibility(View.GONE);
						}

						if (beardScaleHBar.getVisibility() == View.VISIBLE)
						{
							beardScaleHBar.setVisibility(View.GONE);
						}
						else
						{
							beardScaleHBtn.setBackgroundResource(R.drawable.img_btn_1);
							beardScaleHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == beardRotateBtn)
					{
						// The other bars close so only the rotate slider can show.
						if (beardMoveHBar.getVisibility() == View.VISIBLE || beardMoveVBar.getVisibility() == View.VISIBLE || beardScaleWBar.getVisibility() == View.VISIBLE || beardScaleHBar.getVisibility() == View.VISIBLE)
						{
							beardMoveHBar.setVisibility(View.GONE);
							beardMoveVBar.setVisibility(View.GONE);
							beardScaleWBar.setVisibility(View.GONE);
							beardScaleHBar.setVisibility(View.GONE);
						}

						if (beardRotateBar.getVisibility() == View.VISIBLE)
						{
							beardRotateBar.setVisibility(View.GONE);
						}
						else
						{
							beardRotateBtn.setBackgroundResource(R.drawable.img_btn_1);
							beardRotateBar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the listener shared by capFrame and its five slider buttons, with the same toggle
	 * rules as the beard listener.
	 */
	private View.OnClickListener capClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(view == capFrame)
				{
					// Flips the cap's selected marker, whose new state decides whether the panel
					// opens.
					if (capSelectBtn.getVisibility() == View.VISIBLE)
					{
						capSelectBtn.setVisibility(View.GONE);
					}
					else
					{
						capSelectBtn.setVisibility(View.VISIBLE);
					}

					if (capSelectBtn.getVisibility() == View.VISIBLE)
					{
						// Closes one other open list or panel; capPanel is left out because it is
						// about to open.
						if (gogglesList.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE)
						{
							onBackPressed();
						}

						// The cap panel replaces the bottom bar.
						capPanel.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.GONE);
					}
					else
					{
						capPanel.setVisibility(View.GONE);
						bottomBar.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// Clears the highlight on all five cap buttons before the tapped one is
					// decided.
					capMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
					capMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
					capScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
					capScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
					capRotateBtn.setBackgroundResource(R.drawable.img_btn_2);

					if (view == capMoveHBtn)
					{
						// Keeps at most one cap bar visible.
						if (capMoveVBar.getVisibility() == View.VISIBLE || capRotateBar.getVisibility() == View.VISIBLE || capScaleWBar.getVisibility() == View.VISIBLE || capScaleHBar.getVisibility() == View.VISIBLE)
						{
							capMoveVBar.setVisibility(View.GONE);
							capRotateBar.setVisibility(View.GONE);
							capScaleWBar.setVisibility(View.GONE);
							capScaleHBar.setVisibility(View.GONE);
						}

						if (capMoveHBar.getVisibility() == View.VISIBLE)
						{
							// Tapping the button of the open bar closes that bar.
							capMoveHBar.setVisibility(View.GONE);
						}
						else
						{
							capMoveHBtn.setBackgroundResource(R.drawable.img_btn_1);
							capMoveHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == capMoveVBtn)
					{
						if (capMoveHBar.getVisibility() == View.VISIBLE || capRotateBar.getVisibility() == View.VISIBLE || capScaleWBar.getVisibility() == View.VISIBLE || capScaleHBar.getVisibility() == View.VISIBLE)
						{
							capMoveHBar.setVisibility(View.GONE);
							capRotateBar.setVisibility(View.GONE);
							capScaleWBar.setVisibility(View.GONE);
							capScaleHBar.setVisibility(View.GONE);
						}

						if (capMoveVBar.getVisibility() == View.VISIBLE)
						{
							capMoveVBar.setVisibility(View.GONE);
						}
						else
						{
							capMoveVBtn.setBackgroundResource(R.drawable.img_btn_1);
							capMoveVBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == capScaleWBtn)
					{
						if (capMoveHBar.getVisibility() == View.VISIBLE || capMoveVBar.getVisibility() == View.VISIBLE || capRotateBar.getVisibility() == View.VISIBLE || capScaleHBar.getVisibility() == View.VISIBLE)
						{
							capMoveHBar.setVisibility(View.GONE);
							capMoveVBar.setVisibility(View.GONE);
							capRotateBar.setVisibility(View.GONE);
							capScaleHBar.setVisibility(View.GONE);
						}

						if (capScaleWBar.getVisibility() == View.VISIBLE)
						{
							capScaleWBar.setVisibility(View.GONE);
						}
						else
						{
							capScaleWBtn.setBackgroundResource(R.drawable.img_btn_1);
							capScaleWBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == capScaleHBtn)
					{
						if (capMoveHBar.getVisibility() == View.VISIBLE || capMoveVBar.getVisibility() == View.VISIBLE || capRotateBar.getVisibility() == View.VISIBLE || capScaleWBar.getVisibility() == View.VISIBLE)
						{
							capMoveHBar.setVisibility(View.GONE);
							capMoveVBar.setVisibility(View.GONE);
							capRotateBar.setVisibility(View.GONE);
							capScaleWBar.setVisibility(View.GONE);
						}

						if (capScaleHBar.getVisibility() == View.VISIBLE)
						{
							capScaleHBar.setVisibility(View.GONE);
						}
						else
						{
							capScaleHBtn.setBackgroundResource(R.drawable.img_btn_1);
							capScaleHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == capRotateBtn)
					{
						if (capMoveHBar.getVisibility() == View.VISIBLE || capMoveVBar.getVisibility() == View.VISIBLE || capScaleWBar.getVisibility() == View.VISIBLE || capScaleHBar.getVisibility() == View.VISIBLE)
						{
							capMoveHBar.setVisibility(View.GONE);
							capMoveVBar.setVisibility(View.GONE);
							capScaleWBar.setVisibility(View.GONE);
							capScaleHBar.setVisibility(View.GONE);
						}

						if (capRotateBar.getVisibility() == View.VISIBLE)
						{
							capRotateBar.setVisibility(View.GONE);
						}
						else
						{
							capRotateBtn.setBackgroundResource(R.drawable.img_btn_1);
							capRotateBar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds the listener shared by mustacheFrame and its five slider buttons, with the same
	 * toggle rules as the beard listener.
	 */
	private View.OnClickListener mustacheClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(view == mustacheFrame)
				{
					// Flips the mustache's selected marker.
					if (mustacheSelectBtn.getVisibility() == View.VISIBLE)
					{
						mustacheSelectBtn.setVisibility(View.GONE);
					}
					else
					{
						mustacheSelectBtn.setVisibility(View.VISIBLE);
					}

					if (mustacheSelectBtn.getVisibility() == View.VISIBLE)
					{
						// mustachePanel is left out of this check; any other open list or panel is
						// closed first.
						if (gogglesList.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
						{
							onBackPressed();
						}

						// The mustache panel replaces the bottom bar.
						mustachePanel.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.GONE);
					}
					else
					{
						mustachePanel.setVisibility(View.GONE);
						bottomBar.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// The five mustache buttons are unhighlighted, and the chosen one is
					// highlighted again below when its bar opens.
					mustacheMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
					mustacheMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
					mustacheScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
					mustacheScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
					mustacheRotateBtn.setBackgroundResource(R.drawable.img_btn_2);

					if (view == mustacheMoveHBtn)
					{
						// Hides every mustache bar except the horizontal move slider.
						if (mustacheMoveVBar.getVisibility() == View.VISIBLE || mustacheScaleWBar.getVisibility() == View.VISIBLE || mustacheScaleHBar.getVisibility() == View.VISIBLE || mustacheRotateBar.getVisibility() == View.VISIBLE)
						{
							mustacheMoveVBar.setVisibility(View.GONE);
							mustacheScaleWBar.setVisibility(View.GONE);
							mustacheScaleHBar.setVisibility(View.GONE);
							mustacheRotateBar.setVisibility(View.GONE);
						}

						if (mustacheMoveHBar.getVisibility() == View.VISIBLE)
						{
							mustacheMoveHBar.setVisibility(View.GONE);
						}
						else
						{
							mustacheMoveHBtn.setBackgroundResource(R.drawable.img_btn_1);
							mustacheMoveHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == mustacheMoveVBtn)
					{
						if (mustacheMoveHBar.getVisibility() == View.VISIBLE || mustacheScaleWBar.getVisibility() == View.VISIBLE || mustacheScaleHBar.getVisibility() == View.VISIBLE || mustacheRotateBar.getVisibility() == View.VISIBLE)
						{
							mustacheMoveHBar.setVisibility(View.GONE);
							mustacheScaleWBar.setVisibility(View.GONE);
							mustacheScaleHBar.setVisibility(View.GONE);
							mustacheRotateBar.setVisibility(View.GONE);
						}

						if (mustacheMoveVBar.getVisibility() == View.VISIBLE)
						{
							mustacheMoveVBar.setVisibility(View.GONE);
						}
						else
						{
							mustacheMoveVBtn.setBackgroundResource(R.drawable.img_btn_1);
							mustacheMoveVBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == mustacheScaleWBtn)
					{
						if (mustacheMoveHBar.getVisibility() == View.VISIBLE || mustacheMoveVBar.getVisibility() == View.VISIBLE || mustacheScaleHBar.getVisibility() == View.VISIBLE || mustacheRotateBar.getVisibility() == View.VISIBLE)
						{
							mustacheMoveHBar.setVisibility(View.GONE);
							mustacheMoveVBar.setVisibility(View.GONE);
							mustacheScaleHBar.setVisibility(View.GONE);
							mustacheRotateBar.setVisibility(View.GONE);
						}

						if (mustacheScaleWBar.getVisibility() == View.VISIBLE)
						{
							mustacheScaleWBar.setVisibility(View.GONE);
						}
						else
						{
							mustacheScaleWBtn.setBackgroundResource(R.drawable.img_btn_1);
							mustacheScaleWBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == mustacheScaleHBtn)
					{
						if (mustacheMoveHBar.getVisibility() == View.VISIBLE || mustacheMoveVBar.getVisibility() == View.VISIBLE || mustacheScaleWBar.getVisibility() == View.VISIBLE || mustacheRotateBar.getVisibility() == View.VISIBLE)
						{
							mustacheMoveHBar.setVisibility(View.GONE);
							mustacheMoveVBar.setVisibility(View.GONE);
							mustacheScaleWBar.setVisibility(View.GONE);
							mustacheRotateBar.setVisibility(View.GONE);
						}

						if (mustacheScaleHBar.getVisibility() == View.VISIBLE)
						{
							mustacheScaleHBar.setVisibility(View.GONE);
						}
						else
						{
							mustacheScaleHBtn.setBackgroundResource(R.drawable.img_btn_1);
							mustacheScaleHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == mustacheRotateBtn)
					{
						// Hides every mustache bar except the rotate slider.
						if (mustacheMoveHBar.getVisibility() == View.VISIBLE || mustacheMoveVBar.getVisibility() == View.VISIBLE || mustacheScaleWBar.getVisibility() == View.VISIBLE || mustacheScaleHBar.getVisibility() == View.VISIBLE)
						{
							mustacheMoveHBar.setVisibility(View.GONE);
							mustacheMoveVBar.setVisibility(View.GONE);
							mustacheScaleWBar.setVisibility(View.GONE);
							mustacheScaleHBar.setVisibility(View.GONE);
						}

						if (mustacheRotateBar.getVisibility() == View.VISIBLE)
						{
							mustacheRotateBar.setVisibility(View.GONE);
						}
						else
						{
							mustacheRotateBtn.setBackgroundResource(R.drawable.img_btn_1);
							mustacheRotateBar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
	}

    /**
     * Builds the listener shared by hairFrame and its five slider buttons, with the same toggle
     * rules as the beard listener.
     */
    private View.OnClickListener hairClickListener()
	{
        return new View.OnClickListener()
		{
            @Override
            public void onClick(View view)
			{
                if(view == hairFrame)
				{
                    // Flips the hair's selected marker.
                    if (hairSelectBtn.getVisibility() == View.VISIBLE)
					{
                        hairSelectBtn.setVisibility(View.GONE);
                    }
					else
					{
                        hairSelectBtn.setVisibility(View.VISIBLE);
                    }

                    if (hairSelectBtn.getVisibility() == View.VISIBLE)
					{
                        // hairPanel is not in this check, so only other open lists or panels
                        // close.
                        if (gogglesList.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
						{
                            onBackPressed();
                        }

                        // The hair panel replaces the bottom bar.
                        hairPanel.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.GONE);
                    }
					else
					{
                        hairPanel.setVisibility(View.GONE);
						bottomBar.setVisibility(View.VISIBLE);
                    }
                }
				else
				{
                    // Clears the highlight on every hair button before choosing which one to
                    // highlight.
                    hairMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
                    hairMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
                    hairScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
                    hairScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
                    hairRotateBtn.setBackgroundResource(R.drawable.img_btn_2);

                    if(view == hairMoveHBtn)
					{
                        // At most one hair slider stays visible.
                        if (hairMoveVBar.getVisibility() == View.VISIBLE || hairRotateBar.getVisibility() == View.VISIBLE || hairScaleWBar.getVisibility() == View.VISIBLE || hairScaleHBar.getVisibility() == View.VISIBLE)
						{
                            hairMoveVBar.setVisibility(View.GONE);
                            hairRotateBar.setVisibility(View.GONE);
                            hairScaleWBar.setVisibility(View.GONE);
                            hairScaleHBar.setVisibility(View.GONE);
                        }

                        if (hairMoveHBar.getVisibility() == View.VISIBLE)
						{
                            hairMoveHBar.setVisibility(View.GONE);
                        }
						else
						{
                            hairMoveHBtn.setBackgroundResource(R.drawable.img_btn_1);
                            hairMoveHBar.setVisibility(View.VISIBLE);
                        }
                    }
					else if(view == hairMoveVBtn)
					{
                        if (hairMoveHBar.getVisibility() == View.VISIBLE || hairRotateBar.getVisibility() == View.VISIBLE || hairScaleWBar.getVisibility() == View.VISIBLE || hairScaleHBar.getVisibility() == View.VISIBLE)
						{
                            hairMoveHBar.setVisibility(View.GONE);
                            hairRotateBar.setVisibility(View.GONE);
                            hairScaleWBar.setVisibility(View.GONE);
                            hairScaleHBar.setVisibility(View.GONE);
                        }

                        if (hairMoveVBar.getVisibility() == View.VISIBLE)
						{
                            hairMoveVBar.setVisibility(View.GONE);
                        }
						else
						{
                            hairMoveVBtn.setBackgroundResource(R.drawable.img_btn_1);
                            hairMoveVBar.setVisibility(View.VISIBLE);
                        }
                    }
					else if(view == hairScaleWBtn)
					{
                        if (hairMoveHBar.getVisibility() == View.VISIBLE || hairMoveVBar.getVisibility() == View.VISIBLE || hairRotateBar.getVisibility() == View.VISIBLE || hairScaleHBar.getVisibility() == View.VISIBLE)
						{
                            hairMoveHBar.setVisibility(View.GONE);
                            hairMoveVBar.setVisibility(View.GONE);
                            hairRotateBar.setVisibility(View.GONE);
                            hairScaleHBar.setVisibility(View.GONE);
                        }

                        if (hairScaleWBar.getVisibility() == View.VISIBLE)
						{
                            hairScaleWBar.setVisibility(View.GONE);
                        }
						else
						{
                            hairScaleWBtn.setBackgroundResource(R.drawable.img_btn_1);
                            hairScaleWBar.setVisibility(View.VISIBLE);
                        }
                    }
					else if(view == hairScaleHBtn)
					{
                        if (hairMoveHBar.getVisibility() == View.VISIBLE || hairMoveVBar.getVisibility() == View.VISIBLE || hairRotateBar.getVisibility() == View.VISIBLE || hairScaleWBar.getVisibility() == View.VISIBLE)
						{
                            hairMoveHBar.setVisibility(View.GONE);
                            hairMoveVBar.setVisibility(View.GONE);
                            hairRotateBar.setVisibility(View.GONE);
                            hairScaleWBar.setVisibility(View.GONE);
                        }

                        if (hairScaleHBar.getVisibility() == View.VISIBLE)
						{
                            hairScaleHBar.setVisibility(View.GONE);
                        }
						else
						{
                            hairScaleHBtn.setBackgroundResource(R.drawable.img_btn_1);
                            hairScaleHBar.setVisibility(View.VISIBLE);
                        }
                    }
					else if(view == hairRotateBtn)
					{
                        if (hairMoveHBar.getVisibility() == View.VISIBLE || hairMoveVBar.getVisibility() == View.VISIBLE || hairScaleWBar.getVisibility() == View.VISIBLE || hairScaleHBar.getVisibility() == View.VISIBLE)
						{
                            hairMoveHBar.setVisibility(View.GONE);
                            hairMoveVBar.setVisibility(View.GONE);
                            hairScaleWBar.setVisibility(View.GONE);
                            hairScaleHBar.setVisibility(View.GONE);
                        }

                        if (hairRotateBar.getVisibility() == View.VISIBLE)
						{
                            hairRotateBar.setVisibility(View.GONE);
                        }
						else
						{
                            hairRotateBtn.setBackgroundResource(R.drawable.img_btn_1);
                            hairRotateBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
    }

	/**
	 * Builds the listener shared by gogglesFrame and its five slider buttons, with the same toggle
	 * rules as the beard listener.
	 */
	private View.OnClickListener gogglesClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(view == gogglesFrame)
				{
					// Flips the goggles' selected marker.
					if (gogglesSelectBtn.getVisibility() == View.VISIBLE)
					{
						gogglesSelectBtn.setVisibility(View.GONE);
					}
					else
					{
						gogglesSelectBtn.setVisibility(View.VISIBLE);
					}

					if (gogglesSelectBtn.getVisibility() == View.VISIBLE)
					{
						// gogglesPanel is left out of this check; other open lists or panels are
						// closed first.
						if (gogglesList.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
						{
							onBackPressed();
						}

						// The goggles panel replaces the bottom bar.
						gogglesPanel.setVisibility(View.VISIBLE);
						bottomBar.setVisibility(View.GONE);
					}
					else
					{
						gogglesPanel.setVisibility(View.GONE);
						bottomBar.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// All goggles buttons go back to their plain background first.
					gogglesMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
					gogglesMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
					gogglesScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
					gogglesScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
					gogglesRotateBtn.setBackgroundResource(R.drawable.img_btn_2);

					if (view == gogglesMoveHBtn)
					{
						// At most one goggles slider is visible after a tap.
						if (gogglesMoveVBar.getVisibility() == View.VISIBLE || gogglesRotateBar.getVisibility() == View.VISIBLE || gogglesScaleWBar.getVisibility() == View.VISIBLE || gogglesScaleHBar.getVisibility() == View.VISIBLE)
						{
							gogglesMoveVBar.setVisibility(View.GONE);
							gogglesRotateBar.setVisibility(View.GONE);
							gogglesScaleWBar.setVisibility(View.GONE);
							gogglesScaleHBar.setVisibility(View.GONE);
						}

						if (gogglesMoveHBar.getVisibility() == View.VISIBLE)
						{
							gogglesMoveHBar.setVisibility(View.GONE);
						}
						else
						{
							gogglesMoveHBtn.setBackgroundResource(R.drawable.img_btn_1);
							gogglesMoveHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == gogglesMoveVBtn)
					{
						if (gogglesMoveHBar.getVisibility() == View.VISIBLE || gogglesRotateBar.getVisibility() == View.VISIBLE || gogglesScaleWBar.getVisibility() == View.VISIBLE || gogglesScaleHBar.getVisibility() == View.VISIBLE)
						{
							gogglesMoveHBar.setVisibility(View.GONE);
							gogglesRotateBar.setVisibility(View.GONE);
							gogglesScaleWBar.setVisibility(View.GONE);
							gogglesScaleHBar.setVisibility(View.GONE);
						}

						if (gogglesMoveVBar.getVisibility() == View.VISIBLE)
						{
							gogglesMoveVBar.setVisibility(View.GONE);
						}
						else
						{
							gogglesMoveVBtn.setBackgroundResource(R.drawable.img_btn_1);
							gogglesMoveVBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == gogglesScaleWBtn)
					{
						if (gogglesMoveHBar.getVisibility() == View.VISIBLE || gogglesMoveVBar.getVisibility() == View.VISIBLE || gogglesRotateBar.getVisibility() == View.VISIBLE || gogglesScaleHBar.getVisibility() == View.VISIBLE)
						{
							gogglesMoveHBar.setVisibility(View.GONE);
							gogglesMoveVBar.setVisibility(View.GONE);
							gogglesRotateBar.setVisibility(View.GONE);
							gogglesScaleHBar.setVisibility(View.GONE);
						}

						if (gogglesScaleWBar.getVisibility() == View.VISIBLE)
						{
							gogglesScaleWBar.setVisibility(View.GONE);
						}
						else
						{
							gogglesScaleWBtn.setBackgroundResource(R.drawable.img_btn_1);
							gogglesScaleWBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == gogglesScaleHBtn)
					{
						if (gogglesMoveHBar.getVisibility() == View.VISIBLE || gogglesMoveVBar.getVisibility() == View.VISIBLE || gogglesRotateBar.getVisibility() == View.VISIBLE || gogglesScaleWBar.getVisibility() == View.VISIBLE)
						{
							gogglesMoveHBar.setVisibility(View.GONE);
							gogglesMoveVBar.setVisibility(View.GONE);
							gogglesRotateBar.setVisibility(View.GONE);
							gogglesScaleWBar.setVisibility(View.GONE);
						}

						if (gogglesScaleHBar.getVisibility() == View.VISIBLE)
						{
							gogglesScaleHBar.setVisibility(View.GONE);
						}
						else
						{
							gogglesScaleHBtn.setBackgroundResource(R.drawable.img_btn_1);
							gogglesScaleHBar.setVisibility(View.VISIBLE);
						}
					}
					else if (view == gogglesRotateBtn)
					{
						if (gogglesMoveHBar.getVisibility() == View.VISIBLE || gogglesMoveVBar.getVisibility() == View.VISIBLE || gogglesScaleWBar.getVisibility() == View.VISIBLE || gogglesScaleHBar.getVisibility() == View.VISIBLE)
						{
							gogglesMoveHBar.setVisibility(View.GONE);
							gogglesMoveVBar.setVisibility(View.GONE);
							gogglesScaleWBar.setVisibility(View.GONE);
							gogglesScaleHBar.setVisibility(View.GONE);
						}

						if (gogglesRotateBar.getVisibility() == View.VISIBLE)
						{
							gogglesRotateBar.setVisibility(View.GONE);
						}
						else
						{
							gogglesRotateBtn.setBackgroundResource(R.drawable.img_btn_1);
							gogglesRotateBar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
	}

    /**
     * Builds the listener for the toolbar, the change-photo choices and the five sticker-kind
     * buttons, branching on the view that was clicked. Since onBackPressed closes only the first
     * open item in its order, the open-or-close logic relies on opening one list or panel at a
     * time.
     */
    private View.OnClickListener toolbarClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Back goes through onBackPressed, so it closes one open item or, when nothing
				// is open, asks to leave.
				if(view == backBtn)
				{
					onBackPressed();
				}
				else if(view == undoBtn)
				{
					// An open list or panel is closed first, one step only, before the history
					// moves back.
					if (gogglesList.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

                    undo();
                }
				else if(view == redoBtn)
				{
					// An open list or panel is closed first, one step only, before the history
					// moves forward.
					if (gogglesList.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

                    redo();
                }
				else if(view == resetBtn)
				{
					// "Nothing to reset" is shown only when no history entry is applied and the
					// frame's scale and translation still match their recorded values; rotation is
					// not compared.
					if(historyIndex == -1 && editorFrame.getScaleX() == originScaleX && editorFrame.getScaleY() == originScaleY && editorFrame.getTranslationX() == originTransX && editorFrame.getTranslationY() == originTransY)
					{
						Toast.makeText(BuildPage.this, "Nothing to reset", Toast.LENGTH_SHORT).show();
					}
					else
					{
						resetEditor();
					}
				}
				else if(view == doneBtn)
				{
					if(changePhotoPanel.getVisibility() == View.VISIBLE || gogglesPanel.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
					{
						// Closes one open panel before rendering.
						onBackPressed();
					}

                    // The frame's current look is rendered into EffectPage's static field before
                    // EffectPage starts, which is how the image travels to it.
                    EffectPage.bitmap = AppUtils.viewToBitmap(editorFrame);

                    startActivity(new Intent(BuildPage.this, EffectPage.class));
					
                    // The interstitial is shown over the new page only if it has finished loading;
                    // otherwise the miss is only logged.
                    if (interstitialAd.isLoaded())
					{
						interstitialAd.show();
					}
					else
					{
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                }
				else if(view == changePhotoBtn)
				{
					// An open sticker list is closed before the change-photo panel toggles.
					if(gogglesList.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

                    if(changePhotoPanel.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}
					else
					{
                        // The _1 icon marks the open state, and onBackPressed sets it back to _2
                        // when the panel closes.
                        changePhotoBtn.setImageResource(R.drawable.img_build_m1_1);
                        changePhotoPanel.setVisibility(View.VISIBLE);
                    }
				}
				else if(view == galleryText)
				{
					Intent intent;

					// Picks an image; request code 101 sends the returned URI to CropPhotoPage.
					intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");

					startActivityForResult(intent, 101);
				}
				else if(view == cameraText)
				{
					Intent intent;
					ContentValues contentValues;

					// The camera writes into a new MediaStore image entry titled temp_manface.jpg.
					// Request code 102 then crops from photoUri, and the file is deleted after
					// cropping.
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					contentValues = new ContentValues();
					contentValues.put(MediaStore.Images.Media.TITLE, "temp_manface.jpg");

					photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

					startActivityForResult(intent, 102);
				}
				else if(view == gogglesBtn)
				{
					// The change-photo panel or another kind's list is closed first, so only the
					// goggles list opens.
					if(changePhotoPanel.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

                    // A second tap on the goggles button closes its list through onBackPressed.
                    if(gogglesList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}
					else
					{
                        // The _1 icon marks the goggles list as open.
                        gogglesBtn.setImageResource(R.drawable.img_build_m2_1);

						gogglesList.setVisibility(View.VISIBLE);
                    }
                }
				else if(view == mustacheBtn)
				{
					// Other open lists or the change-photo panel close before the mustache list
					// toggles.
					if(changePhotoPanel.getVisibility() == View.VISIBLE || gogglesList.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

                    if(mustacheList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}
					else
					{
                        mustacheBtn.setImageResource(R.drawable.img_build_m3_1);

						mustacheList.setVisibility(View.VISIBLE);
                    }
                }
				else if(view == beardBtn)
				{
					// Other open lists or the change-photo panel close before the beard list
					// toggles.
					if(changePhotoPanel.getVisibility() == View.VISIBLE || gogglesList.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

					if(beardList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}
					else
					{
						beardBtn.setImageResource(R.drawable.img_build_m4_1);

						beardList.setVisibility(View.VISIBLE);
					}
				}
				else if(view == hairBtn)
				{
                    // Other open lists or the change-photo panel close before the hair list
                    // toggles.
                    if(changePhotoPanel.getVisibility() == View.VISIBLE || gogglesList.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || capList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

                    if(hairList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}
					else
					{
                        hairBtn.setImageResource(R.drawable.img_build_m5_1);

						hairList.setVisibility(View.VISIBLE);
                    }
                }
				else if(view == capBtn)
				{
					// Other open lists or the change-photo panel close before the cap list
					// toggles.
					if(changePhotoPanel.getVisibility() == View.VISIBLE || gogglesList.getVisibility() == View.VISIBLE || mustacheList.getVisibility() == View.VISIBLE || beardList.getVisibility() == View.VISIBLE || hairList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}

					if(capList.getVisibility() == View.VISIBLE)
					{
						onBackPressed();
					}
					else
					{
						capBtn.setImageResource(R.drawable.img_build_m6_1);

						capList.setVisibility(View.VISIBLE);
					}
				}
			}
		};
    }

	/**
	 * Builds the listener that closes an open sticker settings panel when the photo is pressed.
	 */
	private View.OnTouchListener backgroundTouchListener()
	{
		return new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Only the press starts this; moves and releases are ignored.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(view == backgroundImage)
					{
						if(gogglesPanel.getVisibility() == View.VISIBLE || mustachePanel.getVisibility() == View.VISIBLE || beardPanel.getVisibility() == View.VISIBLE || hairPanel.getVisibility() == View.VISIBLE || capPanel.getVisibility() == View.VISIBLE)
						{
							// Closes one open panel, the first in onBackPressed's order.
							onBackPressed();
						}
					}
				}

				// Returning false leaves the touch unconsumed, so this listener does not claim it.
				return false;
			}
		};
	}

	/**
	 * Builds the listener for the five goggles sliders. Rotation changes only the frame's
	 * rotation, while the other four rebuild its size and margins from the current values of all
	 * four. It also fires for setProgress calls made in layoutGoggles.
	 */
	private SeekBar.OnSeekBarChangeListener gogglesSeekListener()
	{
		return new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(seekBar == gogglesRotateBar)
				{
					// Rotation is relative to the face: progress 35 gives faceAngle + 10 degrees,
					// which setRotation turns clockwise.
					gogglesFrame.setRotation(faceAngle + (gogglesRotateBar.getProgress() - 25));
				}
				else if(seekBar == gogglesScaleWBar || seekBar == gogglesScaleHBar || seekBar == gogglesMoveHBar || seekBar == gogglesMoveVBar)
				{
					// The same formula as layoutGoggles, using the live slider values. For
					// example, moving MoveH to 30 gives (28 / 20 - 1) = 0.4, which is 12 px along
					// a 30 px delta.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((gogglesScale * ((gogglesScaleWBar.getProgress() + 10) / 10.0f)) * 2.3f), (int) ((gogglesScale * ((gogglesScaleHBar.getProgress() + 10) / 10.0f)) * 2.3f));

					layoutParams.leftMargin = (int) ((gogglesCenterX + ((gogglesMoveHBar.getProgress() - 2) / 20.0f - 1) * gogglesDeltaX + (gogglesMoveVBar.getProgress() / 20.0f - 1) * gogglesOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
					layoutParams.topMargin = (int) ((gogglesCenterY + ((gogglesMoveHBar.getProgress() - 2) / 20.0f - 1) * gogglesDeltaY + (gogglesMoveVBar.getProgress() / 20.0f - 1) * gogglesOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

					gogglesFrame.setLayoutParams(layoutParams);
				}
			}

			// Touch start and stop do nothing, so slider changes never enter the undo history.
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};
	}

	/**
	 * Builds the listener for the five mustache sliders, with the same handling as the goggles one
	 * but using the mustache anchor, vectors and factor of 1.9.
	 */
	private SeekBar.OnSeekBarChangeListener mustacheSeekListener()
	{
		return new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(seekBar == mustacheRotateBar)
				{
					// Rotation is faceAngle plus progress minus 25.
					mustacheFrame.setRotation(faceAngle + (mustacheRotateBar.getProgress() - 25));
				}
				else if(seekBar == mustacheScaleWBar || seekBar == mustacheScaleHBar || seekBar == mustacheMoveHBar || seekBar == mustacheMoveVBar)
				{
					// Recomputed from all four size and move bars, so changing one keeps the
					// others' effect.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((mustacheScale * ((mustacheScaleWBar.getProgress() + 10) / 10.0f)) * 1.9f), (int) ((mustacheScale * ((mustacheScaleHBar.getProgress() + 10) / 10.0f)) * 1.9f));

					layoutParams.leftMargin = (int) ((mustacheX + ((mustacheMoveHBar.getProgress() - 2) / 20.0f - 1) * mustacheDeltaX + (mustacheMoveVBar.getProgress() / 20.0f - 1) * mustacheOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
					layoutParams.topMargin = (int) ((mustacheY + ((mustacheMoveHBar.getProgress() - 2) / 20.0f - 1) * mustacheDeltaY + (mustacheMoveVBar.getProgress() / 20.0f - 1) * mustacheOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

					mustacheFrame.setLayoutParams(layoutParams);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		}; 
	}

	/**
	 * Builds the listener for the five beard sliders, with the same handling as the goggles one
	 * but using the beard anchor, vectors and factor of 4.2.
	 */
	private SeekBar.OnSeekBarChangeListener beardSeekListener()
	{
		return new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(seekBar == beardRotateBar)
				{
					beardFrame.setRotation(faceAngle + (beardRotateBar.getProgress() - 25));
				}
				else if(seekBar == beardScaleWBar || seekBar == beardScaleHBar || seekBar == beardMoveHBar || seekBar == beardMoveVBar)
				{
					// Width and height use their own bars, so the beard can be stretched out of
					// square.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((beardScale * ((beardScaleWBar.getProgress() + 10) / 10.0f)) * 4.2f), (int) ((beardScale * ((beardScaleHBar.getProgress() + 10) / 10.0f)) * 4.2f));

					layoutParams.leftMargin = (int) ((beardX + ((beardMoveHBar.getProgress() - 2) / 20.0f - 1) * beardDeltaX + (beardMoveVBar.getProgress() / 20.0f - 1) * beardOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
					layoutParams.topMargin = (int) ((beardY + ((beardMoveHBar.getProgress() - 2) / 20.0f - 1) * beardDeltaY + (beardMoveVBar.getProgress() / 20.0f - 1) * beardOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

					beardFrame.setLayoutParams(layoutParams);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};
	}

	/**
	 * Builds the listener for the five hair sliders, sizing from capHairScale with a factor of
	 * 4.3.
	 */
	private SeekBar.OnSeekBarChangeListener hairSeekListener()
	{
		return new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(seekBar == hairRotateBar)
				{
					hairFrame.setRotation(faceAngle + (hairRotateBar.getProgress() - 25));
				}
				else if(seekBar == hairScaleWBar || seekBar == hairScaleHBar || seekBar == hairMoveHBar || seekBar == hairMoveVBar)
				{
					// Hair shares capHairScale with the cap; only the factors differ.
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((capHairScale * ((hairScaleWBar.getProgress() + 10) / 10.0f)) * 4.3f), (int) ((capHairScale * ((hairScaleHBar.getProgress() + 10) / 10.0f)) * 4.3f));

					layoutParams.leftMargin = (int) ((hairX + ((hairMoveHBar.getProgress() - 2) / 20.0f - 1) * hairDeltaX + (hairMoveVBar.getProgress() / 20.0f - 1) * hairOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
					layoutParams.topMargin = (int) ((hairY + ((hairMoveHBar.getProgress() - 2) / 20.0f - 1) * hairDeltaY + (hairMoveVBar.getProgress() / 20.0f - 1) * hairOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

					hairFrame.setLayoutParams(layoutParams);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};
	}

	/**
	 * Builds the listener for the five cap sliders, sizing from capHairScale with a factor of 5.
	 */
	private SeekBar.OnSeekBarChangeListener capSeekListener()
	{
		return new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if(seekBar == capRotateBar)
				{
					capFrame.setRotation(faceAngle + (capRotateBar.getProgress() - 25));
				}
				else if(seekBar == capScaleWBar || seekBar == capScaleHBar || seekBar == capMoveHBar || seekBar == capMoveVBar)
				{
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((capHairScale * ((capScaleWBar.getProgress() + 10) / 10.0f)) * 5f), (int) ((capHairScale * ((capScaleHBar.getProgress() + 10) / 10.0f)) * 5f));

					// The MoveV term uses capOffsetX/Y, which move the cap across the eye line.
					layoutParams.leftMargin = (int) ((capX + ((capMoveHBar.getProgress() - 2) / 20.0f - 1) * capDeltaX + (capMoveVBar.getProgress() / 20.0f - 1) * capOffsetX) * screenWidth / photoBitmap.getWidth()) - layoutParams.width / 2;
					layoutParams.topMargin = (int) ((capY + ((capMoveHBar.getProgress() - 2) / 20.0f - 1) * capDeltaY + (capMoveVBar.getProgress() / 20.0f - 1) * capOffsetY) * screenHeight / photoBitmap.getHeight()) - layoutParams.height / 2;

					capFrame.setLayoutParams(layoutParams);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		};
	}

	/**
	 * Chains photo selection: a gallery pick (101) or camera shot (102) goes to CropPhotoPage
	 * under request 103. A returned crop becomes photoBitmap and detection runs again. Results
	 * that are not RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int  requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK)
		{
			if (requestCode == 101 || requestCode == 102)
			{
				if (requestCode == 101)
				{
					// A gallery pick returns its image URI in the result intent.
					CropPhotoPage.sourceUri = data.getData();
				}
				else if (requestCode == 102)
				{
					// The camera wrote to photoUri, so that URI is what gets cropped.
					CropPhotoPage.sourceUri = photoUri;
				}

				startActivityForResult(new Intent(this, CropPhotoPage.class), 103);
			}
			else if (requestCode == 103)
			{
                try
				{
                    // photoUri is set only after a camera shot. Its file path comes from
                    // AppUtils.getPath, and any exception is printed and ignored.
                    if(photoUri != null)
					{
                        File file = new File(AppUtils.getPath(this, photoUri));

						file.delete();
                    }
                }
				catch(Exception e)
				{
					e.printStackTrace();
				}

				// The change-photo panel closes once a photo comes back.
				if(changePhotoPanel.getVisibility() == View.VISIBLE)
				{
					onBackPressed();
				}

				photoBitmap = CropPhotoPage.croppedBitmap;

				// Detection resizes the new photo, resets the editor and recomputes every anchor.
				new FaceDetectTask().execute();
			}
		}
	}

	/**
	 * Closes the first open item in this order: change-photo panel, then for goggles, mustache,
	 * beard, hair and cap in turn, the list and then the panel. Each call closes only one item.
	 * With nothing open, it asks before leaving.
	 */
	@Override
	public void onBackPressed()
	{
		if(changePhotoPanel.getVisibility() == View.VISIBLE)
		{
			// Restores the closed icon.
			changePhotoBtn.setImageResource(R.drawable.img_build_m1_2);

			changePhotoPanel.setVisibility(View.GONE);
		}
		else if(gogglesList.getVisibility() == View.VISIBLE)
		{
			gogglesBtn.setImageResource(R.drawable.img_build_m2_2);

			gogglesList.setVisibility(View.GONE);
		}
		else if(gogglesPanel.getVisibility() == View.VISIBLE)
		{
			// Closing a panel also clears the selected marker, brings back the bottom bar, hides
			// all five bars and unhighlights their buttons, so the panel reopens in a clean state.
			gogglesSelectBtn.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);

			gogglesPanel.setVisibility(View.GONE);
			gogglesMoveHBar.setVisibility(View.GONE);
			gogglesMoveVBar.setVisibility(View.GONE);
			gogglesScaleWBar.setVisibility(View.GONE);
			gogglesScaleHBar.setVisibility(View.GONE);
			gogglesRotateBar.setVisibility(View.GONE);

			gogglesMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
			gogglesMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
			gogglesScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
			gogglesScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
			gogglesRotateBtn.setBackgroundResource(R.drawable.img_btn_2);
		}
		else if(mustacheList.getVisibility() == View.VISIBLE)
		{
			mustacheBtn.setImageResource(R.drawable.img_build_m3_2);

			mustacheList.setVisibility(View.GONE);
		}
		else if(mustachePanel.getVisibility() == View.VISIBLE)
		{
			mustacheSelectBtn.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);

			mustachePanel.setVisibility(View.GONE);
			mustacheMoveHBar.setVisibility(View.GONE);
			mustacheMoveVBar.setVisibility(View.GONE);
			mustacheScaleWBar.setVisibility(View.GONE);
			mustacheScaleHBar.setVisibility(View.GONE);
			mustacheRotateBar.setVisibility(View.GONE);

			mustacheMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
			mustacheMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
			mustacheScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
			mustacheScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
			mustacheRotateBtn.setBackgroundResource(R.drawable.img_btn_2);
		}
		else if(beardList.getVisibility() == View.VISIBLE)
		{
			beardBtn.setImageResource(R.drawable.img_build_m4_2);

			beardList.setVisibility(View.GONE);
		}
		else if(beardPanel.getVisibility() == View.VISIBLE)
		{
			beardSelectBtn.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);

			beardPanel.setVisibility(View.GONE);
			beardMoveHBar.setVisibility(View.GONE);
			beardMoveVBar.setVisibility(View.GONE);
			beardScaleWBar.setVisibility(View.GONE);
			beardScaleHBar.setVisibility(View.GONE);
			beardRotateBar.setVisibility(View.GONE);

			beardMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
			beardMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
			beardScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
			beardScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
			beardRotateBtn.setBackgroundResource(R.drawable.img_btn_2);
		}
		else if(hairList.getVisibility() == View.VISIBLE)
		{
			hairBtn.setImageResource(R.drawable.img_build_m5_2);

			hairList.setVisibility(View.GONE);
		}
		else if(hairPanel.getVisibility() == View.VISIBLE)
		{
			hairSelectBtn.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);

			hairPanel.setVisibility(View.GONE);
			hairMoveHBar.setVisibility(View.GONE);
			hairMoveVBar.setVisibility(View.GONE);
			hairScaleWBar.setVisibility(View.GONE);
			hairScaleHBar.setVisibility(View.GONE);
			hairRotateBar.setVisibility(View.GONE);

			hairMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
			hairMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
			hairScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
			hairScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
			hairRotateBtn.setBackgroundResource(R.drawable.img_btn_2);
		}
		else if(capList.getVisibility() == View.VISIBLE)
		{
			capBtn.setImageResource(R.drawable.img_build_m6_2);

			capList.setVisibility(View.GONE);
		}
		else if(capPanel.getVisibility() == View.VISIBLE)
		{
			capSelectBtn.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);

			capPanel.setVisibility(View.GONE);
			capMoveHBar.setVisibility(View.GONE);
			capMoveVBar.setVisibility(View.GONE);
			capScaleWBar.setVisibility(View.GONE);
			capScaleHBar.setVisibility(View.GONE);
			capRotateBar.setVisibility(View.GONE);

			capMoveHBtn.setBackgroundResource(R.drawable.img_btn_2);
			capMoveVBtn.setBackgroundResource(R.drawable.img_btn_2);
			capScaleWBtn.setBackgroundResource(R.drawable.img_btn_2);
			capScaleHBtn.setBackgroundResource(R.drawable.img_btn_2);
			capRotateBtn.setBackgroundResource(R.drawable.img_btn_2);
		}
		else
		{
            // Nothing is open, so the user confirms leaving; "Stay" just dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Do you want to leave without saving?");
            builder.setPositiveButton("Leave", new DialogInterface.OnClickListener()
			{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Calls the platform back action directly, skipping this override and so
						// skipping the dialog.
						BuildPage.super.onBackPressed();
					}
                });

            builder.setNegativeButton("Stay", null);

            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        // Sets up ads, screen size, views and listeners, records editorFrame's starting transform
        // and loads the sticker lists. If a photo is waiting, it shows the photo and starts
        // detection.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.page_build);

        // Initialises the ads library with the app id from resources before the interstitial is
        // built.
        MobileAds.initialize(this, getString(R.string.app_id));

        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(getString(R.string.full_id));

        interstitialAd.loadAd(new AdRequest.Builder().build());

		// After each close, a new ad loads, so isLoaded can be true again on the next Done.
		interstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();

        // The display size in pixels; it is kept only until a photo's size replaces it.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Publishes this instance through the static field.
        activity = this;

		backBtn = findViewById(R.id.imgPrv);
		undoBtn = findViewById(R.id.imgUndo);
		redoBtn = findViewById(R.id.imgRedo);
		resetBtn = findViewById(R.id.imgReset);
		doneBtn = findViewById(R.id.imgDone);

        editorFrame = findViewById(R.id.flBuild);

        backgroundImage = findViewById(R.id.imgBg);

		bottomBar = findViewById(R.id.hsBottom);

		changePhotoBtn = findViewById(R.id.imgChangePhoto);

		changePhotoPanel = findViewById(R.id.llChangePhoto);
		cameraText = findViewById(R.id.txtCamera);
		galleryText = findViewById(R.id.txtGallery);

		gogglesBtn = findViewById(R.id.imgMGoggles);

		gogglesFrame = findViewById(R.id.flGoggles);
		gogglesSelectBtn = findViewById(R.id.imgSelectGoggles);
		gogglesImage = findViewById(R.id.imgGoggles);

		gogglesList = findViewById(R.id.rcGoggles);

		gogglesPanel = findViewById(R.id.llGogglesSetting);
		gogglesMoveHBar = findViewById(R.id.sbMoveHorizontalGoggles);
		gogglesMoveVBar = findViewById(R.id.sbMoveVerticalGoggles);
		gogglesScaleWBar = findViewById(R.id.sbScaleWidthGoggles);
		gogglesScaleHBar = findViewById(R.id.sbScaleHeightGoggles);
		gogglesRotateBar = findViewById(R.id.sbRotateGoggles);
		gogglesMoveHBtn = findViewById(R.id.btnMoveHorizontalGoggles);
		gogglesMoveVBtn = findViewById(R.id.btnMoveVerticalGoggles);
		gogglesScaleWBtn = findViewById(R.id.btnScaleWidthGoggles);
		gogglesScaleHBtn = findViewById(R.id.btnScaleHeightGoggles);
		gogglesRotateBtn = findViewById(R.id.btnRotateGoggles);

		mustacheBtn = findViewById(R.id.imgMMustache);

		mustacheFrame = findViewById(R.id.flMustache);
		mustacheSelectBtn = findViewById(R.id.imgSelectMustache);
		mustacheImage = findViewById(R.id.imgMustache);

		mustacheList = findViewById(R.id.rcMustache);

		mustachePanel = findViewById(R.id.llMustacheSetting);
		mustacheMoveHBar = findViewById(R.id.sbMoveHorizontalMustache);
		mustacheMoveVBar = findViewById(R.id.sbMoveVerticalMustache);
		mustacheScaleWBar = findViewById(R.id.sbScaleWidthMustache);
		mustacheScaleHBar = findViewById(R.id.sbScaleHeightMustache);
		mustacheRotateBar = findViewById(R.id.sbRotateMustache);
		mustacheMoveHBtn = findViewById(R.id.btnMoveHorizontalMustache);
		mustacheMoveVBtn = findViewById(R.id.btnMoveVerticalMustache);
		mustacheScaleWBtn = findViewById(R.id.btnScaleWidthMustache);
		mustacheScaleHBtn = findViewById(R.id.btnScaleHeightMustache);
		mustacheRotateBtn = findViewById(R.id.btnRotateMustache);

		beardBtn = findViewById(R.id.imgMBeard);

		beardFrame = findViewById(R.id.flBeard);
		beardSelectBtn = findViewById(R.id.imgSelectBeard);
		beardImage = findViewById(R.id.imgBeard);

		beardList = findViewById(R.id.rcBeard);

		beardPanel = findViewById(R.id.llBeardSetting);
		beardMoveHBar = findViewById(R.id.sbMoveHorizontalBeard);
		beardMoveVBar = findViewById(R.id.sbMoveVerticalBeard);
		beardScaleWBar = findViewById(R.id.sbScaleWidthBeard);
		beardScaleHBar = findViewById(R.id.sbScaleHeightBeard);
		beardRotateBar = findViewById(R.id.sbRotateBeard);
		beardMoveHBtn = findViewById(R.id.btnMoveHorizontalBeard);
		beardMoveVBtn = findViewById(R.id.btnMoveVerticalBeard);
		beardScaleWBtn = findViewById(R.id.btnScaleWidthBeard);
		beardScaleHBtn = findViewById(R.id.btnScaleHeightBeard);
		beardRotateBtn = findViewById(R.id.btnRotateBeard);

        hairBtn = findViewById(R.id.imgMHair);

        hairFrame = findViewById(R.id.flHair);
        hairSelectBtn = findViewById(R.id.imgSelectHair);
        hairImage = findViewById(R.id.imgHair);

        hairList = findViewById(R.id.rcHair);

        hairPanel = findViewById(R.id.llHairSetting);
        hairMoveHBar = findViewById(R.id.sbMoveHorizontalHair);
        hairMoveVBar = findViewById(R.id.sbMoveVerticalHair);
        hairScaleWBar = findViewById(R.id.sbScaleWidthHair);
        hairScaleHBar = findViewById(R.id.sbScaleHeightHair);
        hairRotateBar = findViewById(R.id.sbRotateHair);
        hairMoveHBtn = findViewById(R.id.btnMoveHorizontalHair);
        hairMoveVBtn = findViewById(R.id.btnMoveVerticalHair);
        hairScaleWBtn = findViewById(R.id.btnScaleWidthHair);
        hairScaleHBtn = findViewById(R.id.btnScaleHeightHair);
        hairRotateBtn = findViewById(R.id.btnRotateHair);

		capBtn = findViewById(R.id.imgMCap);

		capFrame = findViewById(R.id.flCap);
		capSelectBtn = findViewById(R.id.imgSelectCap);
		capImage = findViewById(R.id.imgCap);

		capList = findViewById(R.id.rcCap);

		capPanel = findViewById(R.id.llCapSetting);
		capMoveHBar = findViewById(R.id.sbMoveHorizontalCap);
		capMoveVBar = findViewById(R.id.sbMoveVerticalCap);
		capScaleWBar = findViewById(R.id.sbScaleWidthCap);
		capScaleHBar = findViewById(R.id.sbScaleHeightCap);
		capRotateBar = findViewById(R.id.sbRotateCap);
		capMoveHBtn = findViewById(R.id.btnMoveHorizontalCap);
		capMoveVBtn = findViewById(R.id.btnMoveVerticalCap);
		capScaleWBtn = findViewById(R.id.btnScaleWidthCap);
		capScaleHBtn = findViewById(R.id.btnScaleHeightCap);
		capRotateBtn = findViewById(R.id.btnRotateCap);

        backgroundImage.setOnTouchListener(backgroundTouchListener());
		// The photo gets the panel-closing touch listener, and the whole frame gets
		// MultiTouchListener.
		editorFrame.setOnTouchListener(new MultiTouchListener());

        // Each call builds a new listener object; they hold no fields, so every view behaves the
        // same either way.
        backBtn.setOnClickListener(toolbarClickListener());
		undoBtn.setOnClickListener(toolbarClickListener());
		redoBtn.setOnClickListener(toolbarClickListener());
		resetBtn.setOnClickListener(toolbarClickListener());
		doneBtn.setOnClickListener(toolbarClickListener());
		changePhotoBtn.setOnClickListener(toolbarClickListener());
		cameraText.setOnClickListener(toolbarClickListener());
		galleryText.setOnClickListener(toolbarClickListener());
		gogglesBtn.setOnClickListener(toolbarClickListener());
		mustacheBtn.setOnClickListener(toolbarClickListener());
		beardBtn.setOnClickListener(toolbarClickListener());
        hairBtn.setOnClickListener(toolbarClickListener());
		capBtn.setOnClickListener(toolbarClickListener());

		gogglesFrame.setOnClickListener(gogglesClickListener());
		gogglesMoveHBtn.setOnClickListener(gogglesClickListener());
		gogglesMoveVBtn.setOnClickListener(gogglesClickListener());
		gogglesScaleWBtn.setOnClickListener(gogglesClickListener());
		gogglesScaleHBtn.setOnClickListener(gogglesClickListener());
		gogglesRotateBtn.setOnClickListener(gogglesClickListener());

		mustacheFrame.setOnClickListener(mustacheClickListener());
		mustacheMoveHBtn.setOnClickListener(mustacheClickListener());
		mustacheMoveVBtn.setOnClickListener(mustacheClickListener());
		mustacheScaleWBtn.setOnClickListener(mustacheClickListener());
		mustacheScaleHBtn.setOnClickListener(mustacheClickListener());
		mustacheRotateBtn.setOnClickListener(mustacheClickListener());

		beardFrame.setOnClickListener(beardClickListener());
		beardMoveHBtn.setOnClickListener(beardClickListener());
		beardMoveVBtn.setOnClickListener(beardClickListener());
		beardScaleWBtn.setOnClickListener(beardClickListener());
		beardScaleHBtn.setOnClickListener(beardClickListener());
		beardRotateBtn.setOnClickListener(beardClickListener());

        hairFrame.setOnClickListener(hairClickListener());
        hairMoveHBtn.setOnClickListener(hairClickListener());
        hairMoveVBtn.setOnClickListener(hairClickListener());
        hairScaleWBtn.setOnClickListener(hairClickListener());
        hairScaleHBtn.setOnClickListener(hairClickListener());
        hairRotateBtn.setOnClickListener(hairClickListener());

		capFrame.setOnClickListener(capClickListener());
		capMoveHBtn.setOnClickListener(capClickListener());
		capMoveVBtn.setOnClickListener(capClickListener());
		capScaleWBtn.setOnClickListener(capClickListener());
		capScaleHBtn.setOnClickListener(capClickListener());
		capRotateBtn.setOnClickListener(capClickListener());

		gogglesMoveHBar.setOnSeekBarChangeListener(gogglesSeekListener());
		gogglesMoveVBar.setOnSeekBarChangeListener(gogglesSeekListener());
		gogglesScaleWBar.setOnSeekBarChangeListener(gogglesSeekListener());
		gogglesScaleHBar.setOnSeekBarChangeListener(gogglesSeekListener());
		gogglesRotateBar.setOnSeekBarChangeListener(gogglesSeekListener());

		mustacheMoveHBar.setOnSeekBarChangeListener(mustacheSeekListener());
		mustacheMoveVBar.setOnSeekBarChangeListener(mustacheSeekListener());
		mustacheScaleWBar.setOnSeekBarChangeListener(mustacheSeekListener());
		mustacheScaleHBar.setOnSeekBarChangeListener(mustacheSeekListener());
		mustacheRotateBar.setOnSeekBarChangeListener(mustacheSeekListener());

		beardMoveHBar.setOnSeekBarChangeListener(beardSeekListener());
		beardMoveVBar.setOnSeekBarChangeListener(beardSeekListener());
		beardScaleWBar.setOnSeekBarChangeListener(beardSeekListener());
		beardScaleHBar.setOnSeekBarChangeListener(beardSeekListener());
		beardRotateBar.setOnSeekBarChangeListener(beardSeekListener());

        hairMoveHBar.setOnSeekBarChangeListener(hairSeekListener());
        hairMoveVBar.setOnSeekBarChangeListener(hairSeekListener());
        hairScaleWBar.setOnSeekBarChangeListener(hairSeekListener());
        hairScaleHBar.setOnSeekBarChangeListener(hairSeekListener());
        hairRotateBar.setOnSeekBarChangeListener(hairSeekListener());

		capMoveHBar.setOnSeekBarChangeListener(capSeekListener());
		capMoveVBar.setOnSeekBarChangeListener(capSeekListener());
		capScaleWBar.setOnSeekBarChangeListener(capSeekListener());
		capScaleHBar.setOnSeekBarChangeListener(capSeekListener());
		capRotateBar.setOnSeekBarChangeListener(capSeekListener());

		// Read before any touch or reset, so these are the values resetEditor restores and the
		// reset check compares against.
		pivotX = editorFrame.getPivotX();
		pivotY = editorFrame.getPivotY();

		originScaleX = editorFrame.getScaleX();
		originScaleY = editorFrame.getScaleY();

		originTransX = editorFrame.getTranslationX();
		originTransY = editorFrame.getTranslationY();

		originRotation = editorFrame.getRotation();
		originRotX = editorFrame.getRotationX();
		originRotY = editorFrame.getRotationY();

        // Must run before FaceDetectTask, because its onPreExecute calls resetEditor, which uses
        // the adapters created here.
        loadStickers();

        if (photoBitmap != null)
		{
            // The frame is first sized to the photo as given; FaceDetectTask then resizes the
            // photo and sizes the frame again.
            screenWidth = photoBitmap.getWidth();
            screenHeight = photoBitmap.getHeight();

            editorFrame.getLayoutParams().width = screenWidth;
            editorFrame.getLayoutParams().height = screenHeight;

            backgroundImage.setImageBitmap(photoBitmap);

            new FaceDetectTask().execute();
        }
    }

	/**
	 * Runs face detection on photoBitmap. onPreExecute resizes the photo and resets the editor on
	 * the UI thread, doInBackground detects, and onPostExecute turns the first face's landmarks
	 * into every anchor field. A photo with no face ends the page.
	 */
	private class FaceDetectTask extends AsyncTask<Void, Void, Void>
	{
        ProgressDialog progressDialog;

        /**
         * Result of detect, read in onPostExecute.
         */
        SparseArray<Face> faces;

        FaceDetector detector;

        Face face;

        protected void onPreExecute()
		{
            super.onPreExecute();

            // The dialog cannot be cancelled, so it blocks the page until onPostExecute dismisses
            // it.
            progressDialog = new ProgressDialog(BuildPage.this);
            progressDialog.setMessage("Face detect, please wait");
            progressDialog.setCancelable(false);
            progressDialog.show();

            DisplayMetrics displayMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            // 500 px of display height are left out of the space the photo may take.
            int screenHeight = displayMetrics.heightPixels - 500;

            // The detector and all layout math use this resized bitmap, so landmark coordinates
            // are in its pixels.
            photoBitmap = AppUtils.resizeBitmap(photoBitmap, screenWidth, screenHeight);

            // From here on the frame and the photo share one size, which makes the screen-to-photo
            // ratio in every layout formula 1.
            BuildPage.this.screenWidth = photoBitmap.getWidth();
            BuildPage.this.screenHeight = photoBitmap.getHeight();

            BuildPage.this.editorFrame.getLayoutParams().width = BuildPage.this.screenWidth;
            BuildPage.this.editorFrame.getLayoutParams().height = BuildPage.this.screenHeight;

            backgroundImage.setImageBitmap(photoBitmap);

            // Clears stickers and history, since they were placed for the previous photo's
            // anchors.
            resetEditor();

            FaceDetector.Builder builder;

            builder = new FaceDetector.Builder(getApplicationContext());

            // One still image needs no tracking. All landmarks are requested because eyes, nose
            // base and bottom mouth are read, and no classification is needed.
            builder.setTrackingEnabled(false);
            builder.setLandmarkType(FaceDetector.ALL_LANDMARKS);
            builder.setClassificationType(FaceDetector.NO_CLASSIFICATIONS);
            builder.setMode(FaceDetector.ACCURATE_MODE);

            detector = builder.build();

            // Logs whether the detector reports itself operational.
            Log.i("_test", "isOperational = " + detector.isOperational());
        }

        @Override
        protected Void doInBackground(Void... voids)
		{
            Frame.Builder builder = new Frame.Builder();

            builder.setBitmap(photoBitmap);

            // Detection runs off the UI thread, and the detector is released at once because each
            // task builds its own.
            faces = detector.detect(builder.build());
            detector.release();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
		{
            super.onPostExecute(aVoid);

            progressDialog.dismiss();

            // Without a face there are no anchors, so the else branch offers only a dialog that
            // finishes the page.
            if (faces.size() > 0)
			{
                // An eye that is not reported keeps 0, 0 here. A missing nose base or mouth bottom
                // leaves mustacheX/Y or beardX/Y at their previous values.
                float[] eyeX = {0, 0};
                float[] eyeY = {0, 0};

                // Only the first entry of the SparseArray is used, even when more faces are found.
                face = faces.valueAt(0);

                // the two eyes, and the points that anchor the mustache and the beard
                for (Landmark landmark : face.getLandmarks())
				{
                    // Other landmark types are ignored.
                    switch (landmark.getType())
					{
                        case Landmark.LEFT_EYE:

							eyeX[0] = landmark.getPosition().x;
							eyeY[0] = landmark.getPosition().y;

                            break;

                        case Landmark.RIGHT_EYE:

                            eyeX[1] = landmark.getPosition().x;
                            eyeY[1] = landmark.getPosition().y;

                            break;

                        case Landmark.NOSE_BASE:

                            mustacheX = landmark.getPosition().x;
                            mustacheY = landmark.getPosition().y;

                            break;

                        case Landmark.BOTTOM_MOUTH:

                            beardX = landmark.getPosition().x;
                            beardY = landmark.getPosition().y;

                            break;
                    }
                }

                // For example, a right eye 100 px right of and 10 px below the left gives about
                // 5.7 degrees; a result of 350 becomes -10 below.
                faceAngle = angleBetween(eyeX[0], eyeY[0], eyeX[1], eyeY[1]);

                if(faceAngle > 180)
				{
                    faceAngle -= 360;
                }
				
                // For eyes 100 px apart, capHairScale is 28.5.
                capHairScale = distance(eyeX[0], eyeY[0], eyeX[1], eyeY[1]) * 0.285f;

                deltaX = eyeX[1] - eyeX[0];
                deltaY = eyeY[1] - eyeY[0];

                // The double product is narrowed back to float by the compound assignment.
                deltaX *= 0.3d;
                deltaY *= 0.3d;

                // Both eyes are pushed capHairScale up the face; the right-eye result is stored in
                // rightEyeX/Y.
                HashMap<String, Float> offsetPoint = offsetPoint(eyeX[0], eyeY[0], faceAngle + 270, capHairScale);
                HashMap<String, Float> offset = offsetPoint(eyeX[1], eyeY[1], faceAngle + 270, capHairScale);

				leftEyeX = offsetPoint.get("x");
				leftEyeY = offsetPoint.get("y");

				rightEyeX = offset.get("x");
				rightEyeY = offset.get("y");

                // The push vector is kept as offsetX/Y, the unit the cross sliders scale.
                offsetX = leftEyeX - eyeX[0];
                offsetY = leftEyeY - eyeY[0];

                // Plain midpoint of the eyes, before it is shifted.
                gogglesCenterX = (eyeX[1] + eyeX[0]) / 2;
                gogglesCenterY = (eyeY[1] + eyeY[0]) / 2;

                // For eyes 100 px apart, gogglesScale is 40.
                gogglesScale = distance(eyeX[0], eyeY[0], eyeX[1], eyeY[1]) * 0.4f;

                // The negative distance moves the centre toward the chin, 8 px for eyes 100 px
                // apart.
                offsetPoint = offsetPoint(gogglesCenterX, gogglesCenterY, faceAngle + 270, -gogglesScale * 0.2f);

                gogglesCenterX = offsetPoint.get("x");
                gogglesCenterY = offsetPoint.get("y");

                // starts again from the unscaled distance between the eyes
                gogglesDeltaX = eyeX[1] - eyeX[0];
                gogglesDeltaY = eyeY[1] - eyeY[0];

                gogglesDeltaX *= 0.3d;
                gogglesDeltaY *= 0.3d;

                // Cross vector for the goggles: 0.9 of the push vector.
                gogglesOffsetX = offsetX;
                gogglesOffsetY = offsetY;

                gogglesOffsetX *= 0.9f;
                gogglesOffsetY *= 0.9f;

                // The mustache reuses the cap and hair base size, and only its frame factor of 1.9
                // differs.
                mustacheScale = capHairScale;

                // The nose base point moves toward the chin by 0.8 of the scale, 22.8 px for eyes
                // 100 px apart. mustacheX and mustacheY are rewritten in place.
                offsetPoint = offsetPoint(mustacheX, mustacheY, faceAngle + 270, -mustacheScale * 0.8f);

                mustacheX = offsetPoint.get("x");
                mustacheY = offsetPoint.get("y");

                // Smaller along-eye and cross steps than the goggles, so the mustache sliders move
                // it less per step.
                mustacheDeltaX = gogglesDeltaX * 0.7f;
                mustacheDeltaY = gogglesDeltaY * 0.7f;

                mustacheOffsetX = gogglesOffsetX * 0.5f;
                mustacheOffsetY = gogglesOffsetY * 0.5f;

                // The beard also reuses capHairScale, with a frame factor of 4.2.
                beardScale = capHairScale;

                // The positive distance moves the mouth's bottom point toward the forehead by 0.9
                // of the scale, 25.65 px for eyes 100 px apart.
                offsetPoint = offsetPoint(beardX, beardY, faceAngle + 270, beardScale * 0.9f);

                beardX = offsetPoint.get("x");
                beardY = offsetPoint.get("y");

                // The beard moves 1.5 times as far along the eye line per step as the goggles.
                beardDeltaX = gogglesDeltaX * 1.5f;
                beardDeltaY = gogglesDeltaY * 1.5f;

                beardOffsetX = gogglesOffsetX * 0.9f;
                beardOffsetY = gogglesOffsetY * 0.9f;

                // Starts 0.4 × deltaX along the eye line and 0.1 of the push vector up from the
                // goggles centre: 12 px right and 2.85 px up for level eyes 100 px apart.
                hairX = deltaX * 0.4f + offsetX * 0.1f + gogglesCenterX;
                hairY = deltaY * 0.4f + offsetY * 0.1f + gogglesCenterY;

                // Then moves 3.6 × capHairScale further up the face, 102.6 px for eyes 100 px
                // apart.
                offsetPoint = offsetPoint(hairX, hairY, faceAngle + 270, capHairScale * 3.6f);

                hairX = offsetPoint.get("x");
                hairY = offsetPoint.get("y");

                // Hair steps are 2.5 times the goggles' along the eye line and 4.5 times the
                // mustache's across it.
                hairDeltaX = gogglesDeltaX * 2.5f;
                hairDeltaY = gogglesDeltaY * 2.5f;

                hairOffsetX = mustacheOffsetX * 4.5f;
                hairOffsetY = mustacheOffsetY * 4.5f;

                // The cap sits 5 × capHairScale above the goggles centre, 142.5 px for eyes 100 px
                // apart.
                offsetPoint = offsetPoint(gogglesCenterX, gogglesCenterY, faceAngle + 270, capHairScale * 5);

                capX = offsetPoint.get("x");
                capY = offsetPoint.get("y");

                // Cap steps are 1.5 times the goggles' along the eye line and 4.5 times the
                // mustache's across it.
                capDeltaX = gogglesDeltaX * 1.5f;
                capDeltaY = gogglesDeltaY * 1.5f;

                capOffsetX = mustacheOffsetX * 4.5f;
                capOffsetY = mustacheOffsetY * 4.5f;
            }
			else
			{
                AlertDialog.Builder builder = new AlertDialog.Builder(BuildPage.this);

                // The dialog cannot be dismissed without its button, so the only way out is
                // closing the page.
                builder.setCancelable(false);
                builder.setMessage("Try again face not detected");
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Finishes the page, since no sticker can be placed without a face.
						finish();
					}
                });

                builder.show();
            }
        }
    }
}
