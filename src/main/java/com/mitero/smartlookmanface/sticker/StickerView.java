/*
 * Frame layout that draws a list of stickers over its children and lets the user move, scale and
 * rotate the selected one. A touch down picks either an icon on the selected sticker or the
 * topmost sticker under the finger, and snapshots that sticker's matrix into downMatrix. Each
 * later move rebuilds the matrix from that snapshot plus the gesture's total change, so steps do
 * not compound. A second finger switches to zoom and rotate about the fingers' midpoint, while
 * icon drags go to the icon's listener; midPoint, initialDistance and initialAngle are set on down
 * and pointer-down and read on each move.
 */
package com.mitero.smartlookmanface.sticker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.mitero.smartlookmanface.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerView extends FrameLayout {

    /**
     * Draw order: later entries are drawn on top and are hit-tested first by findStickerAt.
     */
    private final List<Sticker> stickers = new ArrayList<>();

    /**
     * Control icons drawn on the selected sticker; initIcons fills it with one resize icon and
     * hideControls empties it.
     */
    private final List<StickerIcon> icons = new ArrayList<>(4);

    private final Paint borderPaint = new Paint();

    private final RectF viewBounds = new RectF();

    private final Matrix fitMatrix = new Matrix();

    /**
     * Sticker matrix captured at touch down; every drag, zoom and rotate starts again from it.
     */
    private final Matrix downMatrix = new Matrix();

    private final Matrix tempMatrix = new Matrix();

    /**
     * The selected sticker's four corners as x,y pairs in view coordinates, refreshed on each
     * draw.
     */
    private final float[] stickerCorners = new float[8];

    private final float[] boundPoints = new float[8];

    private final float[] centerBuffer = new float[2];

    private final PointF stickerCenter = new PointF();

    /**
     * Scratch point reused by isPointInSticker and getCenterPoint calls, so its content is only
     * valid right after the call that wrote it.
     */
    private final float[] mapBuffer = new float[2];

    private OnStickerOperationListener operationListener;

    /**
     * Shared result object: getStickerCenter and getMidPoint both write into it and return it.
     * After a single-finger down it holds the sticker center, after a second finger the two-finger
     * midpoint (except during an icon drag, which keeps the center).
     */
    private PointF midPoint = new PointF();

    private StickerIcon currentIcon;//当前触摸到的图标

    private float initialDistance = 0;//和贴纸中心点的原始距离

    private float initialAngle = 0;//旋转角度初始值,相对坐标x轴正半轴的夹角

    private Sticker currentSticker;//当前贴纸

    private boolean bringToFront;//是否需要将当前贴纸显示到最前面

    private boolean constrained;//上下左右拖动是否包含与画面中,默认否

    private float downX;
    private float downY;
    /**
     * Movement under this many pixels between down and up counts as a tap rather than a drag.
     */
    private final int touchSlop;
    private boolean showIcons;
    private boolean showBorder;
    /**
     * When true, touches go to the default FrameLayout handling and no border or icons are drawn.
     */
    private boolean locked;

    /**
     * Values stored in touchMode: DRAG after a down on a sticker, ICON after a down on an icon,
     * ZOOM_WITH_TWO_FINGER after a second finger lands on the selected sticker, NONE after any
     * finger lifts.
     */
    final static int ACTION_MODE_NONE = 0;

    final static int ACTION_MODE_DRAG = 1;

    final static int ACTION_MODE_CLICK = 4;

    final static int ACTION_MODE_ZOOM_WITH_TWO_FINGER = 2;

    final static int ACTION_MODE_ICON = 3;

    private int touchMode = ACTION_MODE_NONE;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // System touch slop in pixels for this display, used by handleTouchUp.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = null;
        try {
            // XML attributes default to hidden icons and border, no bring-to-front and a white
            // border at alpha 128; the finally block recycles the TypedArray even if reading
            // throws.
            a=context.obtainStyledAttributes(attrs,R.styleable.StickerView);
            showIcons=a.getBoolean(R.styleable.StickerView_showIcons,false);
            showBorder=a.getBoolean(R.styleable.StickerView_showBorder,false);
            bringToFront=a.getBoolean(R.styleable.StickerView_bringToFrontCurrentSticker,false);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(a.getColor(R.styleable.StickerView_borderColor,Color.WHITE));
            borderPaint.setAlpha(a.getInteger(R.styleable.StickerView_borderAlpha,128));
            initIcons();
        }finally {
            if (a!=null){
                a.recycle();
            }
        }
    }


    /**
     * Runs after the child views are drawn, so stickers appear above them; border and icons are
     * drawn only for the selected sticker, only when unlocked, and only if at least one of them is
     * enabled.
     */
    protected void drawStickers(Canvas canvas) {
        // draw stickers first
        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            if (sticker != null) {
                sticker.draw(canvas);
            }
        }
        // if current sticker isn't null ,then draw border and icons
        if (currentSticker != null && !locked && (showBorder || showIcons)) {
            // draw borders
            mapStickerPoints(currentSticker, stickerCorners);

            //矩形的四个顶点
            float x1 = stickerCorners[0];
            // The border joins corners 1–2, 1–3, 2–4 and 3–4, so 1 and 4 are diagonal, as are 2
            // and 3.
            float y1 = stickerCorners[1];
            float x2 = stickerCorners[2];
            float y2 = stickerCorners[3];
            float x3 = stickerCorners[4];
            float y3 = stickerCorners[5];
            float x4 = stickerCorners[6];
            float y4 = stickerCorners[7];

            //绘制矩形的四个边框线
            if (showBorder) {
                // draw borders
                canvas.drawLine(x1, y1, x2, y2, borderPaint);
                canvas.drawLine(x1, y1, x3, y3, borderPaint);
                canvas.drawLine(x2, y2, x4, y4, borderPaint);
                canvas.drawLine(x4, y4, x3, y3, borderPaint);
            }
            //绘制图标
            if (showIcons) {
                // draw icons
                float rotation = calculateAngle(x4, y4, x3, y3);
                // Icons are turned by the angle of the edge from corner 3 to corner 4, so they
                // follow the sticker's rotation.
                for (int i = 0; i < icons.size(); i++) {
                    StickerIcon icon = icons.get(i);
                    // the icon mode selects the corner it is placed on
                    switch (icon.getMode()) {
                        case 0:
                            configureIcon(icon, x1, y1, rotation);
                            break;
                        // Mode 3, used by the resize icon from initIcons, sits on corner 4,
                        // diagonal to corner 1.
                        case 3:
                            configureIcon(icon, x4, y4, rotation);
                            break;
                        case 2:
                            configureIcon(icon, x3, y3, rotation);
                            break;
                        case 1:
                            configureIcon(icon, x2, y2, rotation);
                            break;
                        default:
                            break;
                    }

                    icon.draw(canvas);
                }
            }
        }
    }

    /**
     * configure icon position
     */
    protected void configureIcon(StickerIcon icon, float x, float y, float rotation) {
        // Rotates the icon about its own centre, then shifts it so that centre lands on (x, y); a
        // 40×40 icon placed at (100, 200) is translated by (80, 180). The stored centre is what
        // findIconAt tests against.
        icon.setCenterX(x);
        icon.setCenterY(y);
        icon.getMatrix().reset();
        icon.getMatrix().postRotate(rotation, icon.getWidth() / 2, icon.getHeight() / 2);
        icon.getMatrix().postTranslate(x - icon.getWidth() / 2, y - icon.getHeight() / 2);
    }

    /**
     * map the corner points of the sticker into view coordinates
     */
    public void mapStickerPoints(Sticker sticker, float[] dst) {
        // A null sticker yields all-zero points, so callers need no null check.
        if (sticker == null) {
            Arrays.fill(dst, 0);
            return;
        }
        // Local corner points go into the shared boundPoints buffer and are mapped through the
        // sticker into dst.
        sticker.getBoundPoints(boundPoints);
        sticker.mapPoints(dst, boundPoints);
    }

    /**
     * scale
     *
     * @param sticker the sticker need to be scaled
     * @param event   touch event
     */
    public void scaleSticker(Sticker sticker, MotionEvent event) {

        if (sticker == null) {
            return;
        }
        //计算缩放距离
        float currentDistance = calculateDistance(midPoint.x, midPoint.y, event.getX(), event.getY()); // 移动时候相对中点距离
        tempMatrix.set(downMatrix); // 矩阵从刚按下的矩阵还原，随后同比例缩放
        float scale = currentDistance / initialDistance ;// 移动时候相对中点距离/初始距离，等于当前的缩放的数值
        // Example: a touch that began 100 px from midPoint and is now 150 px away gives scale 1.5,
        // applied to downMatrix about midPoint.
        tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
        currentSticker.setMatrix(tempMatrix);
    }

    /**
     * rotate the current sticker around the mid point following the touch point
     */
    public void rotateCurrentSticker(MotionEvent event) {
        if (currentSticker != null) {
            calculateDistance(midPoint.x, midPoint.y, event.getX(), event.getY());
            // The difference between the touch direction now and at touch down, both measured from
            // midPoint, is added to downMatrix: 0° at down and 90° now rotates the sticker 90°
            // about midPoint.
            float rotation = calculateAngle(midPoint.x, midPoint.y, event.getX(), event.getY());
            tempMatrix.set(downMatrix);
            tempMatrix.postRotate(rotation - initialAngle, midPoint.x, midPoint.y);
            currentSticker.setMatrix(tempMatrix);
        }
    }

    public void zoomCurrentSticker(MotionEvent event) {
        scaleSticker(currentSticker, event);
    }

    /**
     * find sticker icon when the sticker was selected then be touch down
     *
     * @return the selected StickerIcon, or null while no sticker is selected and no icon shows
     */
    protected StickerIcon findIconAt() {
        // The hit test uses downX/downY, so callers set them first; icon centres come from the
        // last draw.
        if (currentSticker == null) {
            return null;
        }
        //遍历图标集合
        for (StickerIcon icon : icons) {
            //用简单的向量计算，判断touch点与当前图标的中心点距离是否在图标范围内
            float x = icon.getCenterX() - downX;
            float y = icon.getCenterY() - downY;
            float len = x * x + y * y;
            // Squared distance is compared with (2 × size)², a circle of radius 60 px for the
            // default size 30, so no square root is needed.
            if (len <= Math.pow(icon.getSize() + icon.getSize(), 2)) {// 随便扩大一点
                return icon;
            }
        }
        return null;
    }

    /**
     * find topmost sticker
     *
     * @return sticker
     */
    protected Sticker findStickerAt() {
        // Scans from the end of the list, so the sticker drawn last, on top, wins when several
        // overlap.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            //判断当前贴纸是否包含位于touch点
            if (isPointInSticker(stickers.get(i), downX, downY)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    /**
     * check sticker contains the touch point(x,y) or not
     *
     * @param sticker sticker
     * @param x       touch point x
     * @param y       touch point y
     */
    protected boolean isPointInSticker(Sticker sticker, float x, float y) {
        float[] point = mapBuffer;//最初的触摸点
        point[0] = x;
        point[1] = y;
        return sticker.containsPoint(point);
    }

    /**
     * calculate distance from two points（x1,y1） and （x2,y2）
     */
    protected float calculateDistance(float x1, float y1, float x2, float y2) {
        double x = x1 - x2;
        double y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * calculate rotation angle from two points （x1,y1） and （x2,y2）
     */
    protected float calculateAngle(float x1, float y1, float x2, float y2) {
        // Angle in degrees of the vector from (x2, y2) to (x1, y1), between -180 and 180; with the
        // screen y axis pointing down, (0, 10) seen from (0, 0) gives 90, straight below.
        return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
    }

    /**
     * 计算两个触摸点之间距离
     */
    protected float getPointerDistance(MotionEvent event) {
        // Uses only pointers 0 and 1 and returns 0 with fewer than two; fingers at (0, 0) and (30,
        // 40) give 50.
        if (event != null && event.getPointerCount() >= 2) {
            //初始距离，两个触摸点的距离
            return calculateDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        }
        return 0;
    }

    /**
     * 计算两个触摸点的中点坐标
     */
    protected PointF getMidPoint(MotionEvent event) {
        // Writes into the shared midPoint object rather than a new one, so the result is the same
        // instance the gesture reads later; fewer than two pointers give (0, 0).
        if (event != null && event.getPointerCount() >= 2) {
            float x = (event.getX(0) + event.getX(1)) / 2;
            float y = (event.getY(0) + event.getY(1)) / 2;
            midPoint.set(x, y);
        }else{
            midPoint.set(0, 0);
        }

        return midPoint;
    }

    /**
     * 计算当前贴纸中心点位置（转换后）
     * calculate the center of current sticker
     */
    protected PointF getStickerCenter() {
        // Also writes into midPoint; with nothing selected the centre is (0, 0).
        if (currentSticker == null) {
            midPoint.set(0, 0);
        } else {
            currentSticker.getCenterPoint(midPoint, centerBuffer, mapBuffer);
        }
        return midPoint;
    }

    /**
     * 计算两个触摸点连线的角度,相对坐标x轴正半轴的夹角
     * calculate the rotation angel from two pointers
     */
    protected float getPointerAngle(MotionEvent event) {
        if (event != null && event.getPointerCount() >= 2) {
            return calculateAngle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
        }
        return 0;
    }

    /**
     * 单指有效区域, only action down available
     *
     * @return true if has touch something
     */
    protected boolean handleTouchDown(MotionEvent event) {
        //单指触摸事件
        touchMode = ACTION_MODE_DRAG;
        // Centre, distance and angle are measured from the sticker selected before this touch,
        // which is the sticker any hit icon belongs to.
        downX = event.getX();
        downY = event.getY();
        //当前贴纸中心点位置（转换后）
        midPoint = getStickerCenter();
        initialDistance = calculateDistance(midPoint.x, midPoint.y, downX, downY); //开始的距离（相对中点）
        initialAngle = calculateAngle(midPoint.x, midPoint.y, downX, downY); //开始的角度（相对中点）
        //遍历图标集合
        currentIcon = findIconAt();
        //判断手指是否在图标上
        if (currentIcon != null) {
            touchMode = ACTION_MODE_ICON; //单指状态,触摸到图标上
            currentIcon.onTouchDown(this, event);
        } else {
            // The selection is replaced only when no icon is hit; a down on empty space sets
            // currentSticker to null, clearing the selection.
            currentSticker = findStickerAt();
        }

        if (currentSticker != null) {
            // Snapshot taken after selection so it belongs to the sticker about to be transformed.
            downMatrix.set(currentSticker.getMatrix());
            if (bringToFront) {
                // Remove then add moves the sticker to the end of the list, so it is drawn last
                // and hit-tested first.
                stickers.remove(currentSticker);
                stickers.add(currentSticker);
            }

            if (operationListener != null) {
                operationListener.onStickerSelected(currentSticker);
            }
        }
        //判断是否touch到元素上
        if (currentIcon == null && currentSticker == null) {
            // Returning false makes onTouchEvent reject this down, so the rest of the touch is not
            // delivered to this view.
            return false;
        }
        invalidate();
        return true;
    }

    /**
     * finish the current touch gesture and reset the touch mode
     */
    protected void handleTouchUp(MotionEvent event) {
        long currentTime = SystemClock.uptimeMillis();
        // The icon gets its up event only if a sticker is still selected; the mode is reset to
        // NONE at the end in every case, so moves do nothing until a new down.
        if (touchMode == ACTION_MODE_ICON && currentIcon != null && currentSticker != null) {
            currentIcon.onTouchUp(this, event);
        }
        if (touchMode == ACTION_MODE_DRAG) {
            if (Math.abs(event.getX() - downX) < touchSlop
                    && Math.abs(event.getY() - downY) < touchSlop
                    && currentSticker != null) {
                touchMode = ACTION_MODE_CLICK;
            }
        }
        touchMode = ACTION_MODE_NONE;
    }

    protected void transformSticker(MotionEvent event) {
        switch (touchMode) {
            case ACTION_MODE_DRAG: { // 单指拖动图片-平移
                if (currentSticker != null) {
                    // The translation is the total offset since down, applied to downMatrix: down
                    // at (50, 50) and now at (80, 70) moves the sticker (30, 20) from where it
                    // started.
                    tempMatrix.set(downMatrix);
                    tempMatrix.postTranslate(event.getX() - downX, event.getY() - downY); // 增加移动的距离
                    currentSticker.setMatrix(tempMatrix);//设置矩阵给当前贴纸
                    // Runs after setMatrix and shifts the sticker's own matrix so its centre stays
                    // within 0..width and 0..height.
                    if (constrained) {
                        constrainSticker(currentSticker);
                    }
                }
                break;
            }
            case ACTION_MODE_ZOOM_WITH_TWO_FINGER: { //双指触摸-缩放
                if (currentSticker != null) {
                    //计算两个触摸点之间的距离，对比最初的距离，获得初始距离，并将其修正
                    float newDistance = getPointerDistance(event);
                    float newRotation = getPointerAngle(event);
                    tempMatrix.set(downMatrix);
                    // Scale and angle are both relative to the pointer-down values and act about
                    // the midpoint fixed at pointer-down: fingers 100 px apart at start and 200 px
                    // now double the size, and the angle change is added as rotation.
                    float scale = newDistance / initialDistance;// 当前两个贴纸点之间距离/初始距离
                    tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);//根据两个拐点中点坐标进行缩放
                    //计算两个拐点（相对中点）的角度，对比最初的角度，获得初始角度，并将其修正
                    tempMatrix.postRotate(newRotation - initialAngle, midPoint.x, midPoint.y);
                    currentSticker.setMatrix(tempMatrix);//设置矩阵给当前贴纸
                }

                break;
            }
            case ACTION_MODE_ICON: //点击到图标上
                //touch到某个图标上，图标将回调此
                if (currentSticker != null && currentIcon != null) {
                    currentIcon.onTouchMove(this, event);
                }
                break;
        }
    }

    protected void constrainSticker(Sticker sticker) {
        float moveX = 0;
        float moveY = 0;
        int width = getWidth();
        int height = getHeight();
        //重定位贴纸中心点（转换后）
        sticker.getCenterPoint(stickerCenter, centerBuffer, mapBuffer);
        // Each axis is corrected on its own: a centre x of -20 shifts by +20, one at width + 15
        // shifts by -15, and a centre already inside leaves the offset at 0.
        if (stickerCenter.x < 0) {
            moveX = -stickerCenter.x;
        }

        if (stickerCenter.x > width) {
            moveX = width - stickerCenter.x;
        }

        if (stickerCenter.y < 0) {
            moveY = -stickerCenter.y;
        }

        if (stickerCenter.y > height) {
            moveY = height - stickerCenter.y;
        }
        sticker.getMatrix().postTranslate(moveX, moveY);//重新设置矩阵
    }

    /**
     * 重定位图像
     */
    protected void fitSticker(Sticker sticker) {

        if (sticker == null) {
            return;
        }
        fitMatrix.reset();
        float width = getWidth();
        float height = getHeight();
        float stickerWidth = sticker.getWidth();
        float stickerHeight = sticker.getHeight();
        //固定宽高
        //将贴纸移动到画面中心点
        fitMatrix.postTranslate((width - stickerWidth) / 2, (height - stickerHeight) / 2);

        // Scale uses the view's shorter side against the matching sticker side, then halves it
        // about the view centre: a 1000×2000 view and a 250-wide sticker give factor 4, applied as
        // 2, so the sticker spans half the view width.
        float scaleFactor;
        //缩放比例
        if (width < height) {
            scaleFactor = width / stickerWidth;
        } else {
            scaleFactor = height / stickerHeight;
        }
        fitMatrix.postScale(scaleFactor / 2f, scaleFactor / 2f, width / 2f, height / 2f);
        sticker.getMatrix().reset();
        sticker.setMatrix(fitMatrix);
        invalidate();
    }

    protected void placeSticker(Sticker sticker, int higherLower) {
        //按照够高比缩放
        centerSticker(sticker, higherLower);//重定位贴纸位置
        // These are the int fields that addSticker resets to 0, not the locals in centerSticker,
        // so stickers added through addSticker get the default scale.
        if(offsetX==0 || offsetY==0){
            float height = getHeight();
            float width = getWidth();
            float widthScaleFactor  =   width/sticker.getDrawable().getIntrinsicWidth();
            float heightScaleFactor =   height/sticker.getDrawable().getIntrinsicHeight();
            // Example: a 1000×2000 view and a 500×500 drawable give factors 2 and 4; the smaller,
            // 2, is halved here and again in postScale, so the sticker is drawn at 0.5, 250 px
            // wide.
            float defaultScale=widthScaleFactor > heightScaleFactor ? heightScaleFactor : widthScaleFactor;
            defaultScale=defaultScale/2;
            //单位矩阵放大
            sticker.getMatrix().postScale(defaultScale/2f, defaultScale/2f, getWidth() / 2, getHeight() / 2);
        }
        currentSticker = sticker;
        // The new sticker becomes the selection and is appended, so it is drawn on top.
        stickers.add(sticker);//增加贴纸，重绘
        invalidate();
    }

    /**
     * 重新定位贴纸位置
     */
    protected void centerSticker(Sticker sticker, int higherLower) {
        float width = getWidth();
        float height = getHeight();
        float offsetX ;
        float offsetY ;
        //将贴纸移动到画面中心
        offsetX = width / 2f - sticker.getWidth() / 2;
        offsetY = height / 2f - sticker.getHeight() / 2;
        sticker.getMatrix().postTranslate(offsetX, offsetY);


    }

    public boolean removeSticker(Sticker sticker) {
        if (stickers.contains(sticker)) {
            stickers.remove(sticker);
            // Clearing the selection here stops drawStickers from drawing a border and icons for a
            // sticker that is gone.
            if (currentSticker == sticker) {
                currentSticker = null;
            }
            invalidate();
            return true;
        } else {
            return false;
        }
    }

    public boolean removeCurrentSticker() {
        return removeSticker(currentSticker);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // super draws the child views first, so stickers and controls appear above them.
        super.dispatchDraw(canvas);
        drawStickers(canvas);
    }

    public void hideControls() {
        // Empties the icon list and makes the border fully transparent; showControls does not add
        // icons back, so initIcons or setIcons is needed to show them again.
        icons.clear();
        borderPaint.setAlpha(0);
        invalidate();
    }

    public void showControls() {
        showBorder = true;
        showIcons = true;
        // Border alpha returns to 100, not to the borderAlpha value read from XML.
        borderPaint.setAlpha(100);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture from child views only on a down that hits an icon or a sticker; other
        // downs and all other actions get the default FrameLayout result. It stores downX/downY,
        // which handleTouchDown sets again.
        if (locked) {
            return super.onInterceptTouchEvent(ev);
        }

        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onInterceptTouchEvent(ev);
        } else {
            //计算touch点
            downX = ev.getX();
            downY = ev.getY();
            //touch的图标
            if (findIconAt() != null) {
                return true;
            } else {
                return findStickerAt() != null;
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // viewBounds holds the layout position in parent coordinates and is updated only when the
        // bounds change.
        if (changed) { // 改变尺寸的时候发生
            viewBounds.left = left;
            viewBounds.top = top;
            viewBounds.right = right;
            viewBounds.bottom = bottom;
        }
    }

    int offsetX=0;
    int offsetY=0;


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //恢复图片原始比例, 移动到画布中点
        for (int i = 0; i < stickers.size(); i++) {
            Sticker sticker = stickers.get(i);
            if (sticker != null) {
                fitSticker(sticker);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }

        // The masked action drops the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // from any finger match their cases.
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!handleTouchDown(event)) {//点中贴纸
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger during an icon drag keeps the icon's centre, distance and angle.
                if (touchMode == ACTION_MODE_ICON) {
                    break;
                }
                //计算两个触摸点之间的距离
                initialDistance = getPointerDistance(event);
                initialAngle = getPointerAngle(event);
                midPoint = getMidPoint(event);
                // Zoom starts only when the finger at index 1 is on the selected sticker and the
                // first down was not on an icon; otherwise the mode stays DRAG, though distance,
                // angle and midPoint above are replaced anyway.
                if (currentSticker != null && isPointInSticker(currentSticker, event.getX(1), event.getY(1)) && findIconAt() == null) {//两点触屏
                    touchMode = ACTION_MODE_ZOOM_WITH_TWO_FINGER; //双指触摸-缩放
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The view is redrawn on each move, even when the mode applies no transform.
                transformSticker(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                handleTouchUp(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any one finger ends the gesture; the remaining finger does nothing until
                // a new down.
                touchMode = ACTION_MODE_NONE;//设置无动作值
                break;
        }

        // Every event after an accepted down returns true while unlocked, so the view keeps
        // receiving the rest of this touch.
        return true;
    }

    public OnStickerOperationListener getOnStickerOperationListener() {
        return operationListener;
    }

    public StickerView setOnStickerOperationListener(
            @Nullable OnStickerOperationListener onStickerOperationListener) {
        this.operationListener = onStickerOperationListener;
        return this;
    }


    /**
     * Resets the offset fields so placeSticker applies its default scale, then adds the sticker
     * above the existing ones.
     */
    public StickerView addSticker(Sticker sticker) {
        offsetX=0;
        offsetY=0;
        return addStickerAt(sticker, 1);
    }

    public StickerView addStickerAt(@NonNull final Sticker sticker, @NonNull final int higherLower) {
        // Width and height are zero before layout, so placement is deferred with post rather than
        // run with zero sizes.
        if (ViewCompat.isLaidOut(this)) {
            placeSticker(sticker,higherLower);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    placeSticker(sticker,higherLower);
                }
            });
        }
        return this;
    }

    public interface OnStickerOperationListener {

        void onStickerSelected(@NonNull Sticker sticker);//选中拖动的图片元素的回调
    }

    /**
     * Replaces all icons with a single resize icon in mode 3, which drawStickers places on corner
     * 4; the constructor calls it.
     */
    public void initIcons() {

        //1 初始化图标,只有一个缩放图标
        StickerIcon resizeIcon = new StickerIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_sticker_resize), 3);
        resizeIcon.setListener(new ResizeListener());

        //2 重置图标集合
        icons.clear();
        icons.add(resizeIcon);

    }

    /**
     * Copies the given icons into the view's own list, so later changes to the caller's list do
     * not affect it; each icon's mode picks its corner.
     */
    public void setIcons(List<StickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        invalidate();
    }
}
