/*
 * Draws a camera framing overlay: it shades the area outside a crop frame taken from the host
 * activity's normalized crop and outlines that frame. When the overlay is enabled, it also
 * highlights a quadrilateral given by four public corner points, which this class only reads. The
 * corners count as a hit only when each lies on or beyond its side of an inner rectangle and every
 * corner angle is between 85 and 95 degrees. A hit is copied into separate stable points and held
 * for one second so the highlight does not flicker. In mode 0 a hit schedules a focusOnTouch call
 * one second later, and in mode 1 a short tap inside the frame makes that call; setCameraMode
 * switches between these modes.
 */
package com.alvetec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalretia.MainActivity;
import com.alvetec.activities.CameraActivity;
import com.alvetec.model.DepositModel;

import org.sacu.mobile.R;

/**
 * The view is its own touch listener, and the context passed in must be a CameraActivity because
 * initialize casts it.
 */
public class CameraOverlay extends View implements View.OnTouchListener {
    
    private CameraActivity activity;
    private DepositModel depositModel;

    private Typeface typeface;
    private int textSize;
    private int textY;
    private int iconMargin;
    /**
     * Pixel edges of the crop frame, filled in on the first onDraw; overlayBottom is the frame's
     * bottom edge. Until then all four are 0, so a tap before the first draw can never fall
     * strictly inside the frame.
     */
    private int frameLeft;
    private int frameRight;
    private int frameTop;
    private int overlayBottom;
    private int viewWidth;
    private int viewHeight;

    private float borderWidth;
    private float cornerStrokeWidth;

    /**
     * The frame shrunk by 20% of its width on the left and right and by 30% of its height at the
     * top and bottom. A detected corner must lie on or outside the matching corner of this
     * rectangle to count.
     */
    private Rect innerRect;

    private int primaryColor;
    private int textColor;
    private int borderColor;
    private int cornerFillColor;
    private int cornerStrokeColor;
    private int shadowColor;

    /**
     * In mode 0 a hit schedules a capture and touch is off, in mode 1 touch is on, and mode 2 only
     * switches things off (see setCameraMode). The initial value 1 does not enable the overlay by
     * itself.
     */
    private int cameraMode;
    private String message;
    private boolean overlayEnabled;
    private boolean touchEnabled;
    private Point touchDownPoint;
    /**
     * Time until which the last good quadrilateral stays drawn; -1 means nothing is held.
     */
    private long stableUntilMillis;
    /**
     * In mode 0, the time after which onDraw calls focusOnTouch; -1 means no call is scheduled.
     */
    private long autoCaptureTime;

    /**
     * Latest corner points in view pixels. In onDraw a corner with a coordinate of 0 or less never
     * counts as a hit.
     */
    public Point topLeft;
    public Point topRight;
    public Point bottomLeft;
    public Point bottomRight;
    /**
     * Snapshot of the last corners that passed every check. All zeros means there is nothing to
     * highlight.
     */
    private Point stableTopLeft;
    private Point stableTopRight;
    private Point stableBottomLeft;
    private Point stableBottomRight;

    /**
     * cornerPath is reused for the quadrilateral clip, its outline and the frame border; cropPath
     * is the frame rectangle.
     */
    private Path cornerPath;
    private Path cropPath;

    private Bitmap iconBitmap;

    /**
     * Shaded bands outside the frame. Each stays null when the frame touches that edge of the
     * view.
     */
    private Rect dimTopRect;
    private Rect dimBottomRect;
    private Rect dimLeftRect;
    private Rect dimRightRect;

    private Paint paint;

    /**
     * Each corner of the quadrilateral must be within 5 degrees of a right angle.
     */
    private final float minAngle = 85;
    private final float maxAngle = 95;

    public CameraOverlay(Context context) {
        super(context);

        initialize(context);
    }

    /**
     * Must run before any measure or draw, since viewWidth and viewHeight are taken from
     * activity.viewBounds here and never updated. The overlay stays disabled until setCameraMode
     * is called.
     */
    private void initialize(Context context) {
        this.activity = (CameraActivity)context;
        this.depositModel = DepositModel.getInstance();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);

        this.message = "";
        this.overlayEnabled = false;
        this.cameraMode = 1;
        this.touchDownPoint = new Point(0, 0);
        this.touchEnabled = true;
        this.stableUntilMillis = -1;
        this.autoCaptureTime = -1;

        this.textSize = (int)context.getResources().getDimension(R.dimen.fontAction);

        // Widths scale with screen density, so at density 3 the border is 6 px and the corner
        // stroke 18 px.
        this.borderWidth = 2 * MainActivity.screenDensity;
        this.cornerStrokeWidth = 6 * MainActivity.screenDensity;

        viewWidth = activity.viewBounds.width();
        viewHeight = activity.viewBounds.height();

        topLeft = new Point();
        topRight = new Point();
        bottomLeft = new Point();
        bottomRight = new Point();
        stableTopLeft = new Point();
        stableTopRight = new Point();
        stableBottomLeft = new Point();
        stableBottomRight = new Point();

        textColor = ContextCompat.getColor(activity, R.color.overlaytext);
        primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary);
        borderColor = ContextCompat.getColor(activity, R.color.overlayborder);
        cornerFillColor = ContextCompat.getColor(activity, R.color.overlaycornerfill);
        cornerStrokeColor = ContextCompat.getColor(activity, R.color.overlaycornerstroke);
        shadowColor = ContextCompat.getColor(activity, R.color.overlayshadow);
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The first draw computes the layout once from the crop fractions. For example, a width of
        // 1000 with crop left 0.1 and right 0.9 gives frame edges at 100 and 900. Later changes to
        // normalizedCrop are not picked up.
        if (paint == null) {
            paint = new Paint();

            frameLeft = (int)(viewWidth * activity.normalizedCrop.left);
            frameRight = (int)(viewWidth * activity.normalizedCrop.right);
            frameTop = (int)(viewHeight * activity.normalizedCrop.top);
            overlayBottom = (int)(viewHeight * activity.normalizedCrop.bottom);

            innerRect = new Rect();
            // With a frame from 100 to 900 (800 wide), the inner rectangle runs from 260 to 740.
            innerRect.left = (int)((frameRight - frameLeft) * 0.2) + frameLeft;
            innerRect.top = (int)((overlayBottom - frameTop) * 0.3) + frameTop;
            innerRect.bottom = overlayBottom - (int)((overlayBottom - frameTop) * 0.3);
            innerRect.right = frameRight - (int)((frameRight - frameLeft) * 0.2);

            cornerPath = new Path();
            cropPath = new Path();
            cropPath.addRect(new RectF(frameLeft, frameTop, frameRight, overlayBottom), Path.Direction.CW);

            typeface = Typeface.create("Helvetica", Typeface.NORMAL);

            if (frameTop > 0) {
                dimTopRect = new Rect(0, 0, viewWidth, frameTop);
            }

            if (overlayBottom < viewHeight) {
                dimBottomRect = new Rect(0, overlayBottom, viewWidth, viewHeight);
            }

            if (frameLeft > 0) {
                dimLeftRect = new Rect(0, frameTop, frameLeft, overlayBottom);
            }

            if (frameRight < viewWidth) {
                dimRightRect = new Rect(frameRight, frameTop, viewWidth, overlayBottom);
            }

            iconMargin = (int)(8 * MainActivity.screenDensity);
            // The text baseline sits below the vertical centre by the text size plus the margin,
            // and the icon is drawn above the centre, so the two flank the middle of the view.
            textY = (viewHeight / 2) + textSize + iconMargin;
        }

        // The bands outside the frame are filled in primaryColor on every draw, whatever the
        // overlay state.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primaryColor);
        if (dimTopRect != null) {
            canvas.drawRect(dimTopRect, paint);
        }

        if (dimBottomRect != null) {
            canvas.drawRect(dimBottomRect, paint);
        }

        if (dimLeftRect != null) {
            canvas.drawRect(dimLeftRect, paint);
        }

        if (dimRightRect != null) {
            canvas.drawRect(dimRightRect, paint);
        }

        long nowMillis = System.currentTimeMillis();

        if (overlayEnabled) {
            // Counts the corners lying in their expected outer zone. For example, topLeft at (150,
            // 200) counts against an inner rectangle with left 260 and top 300.
            int cornerHitCount = 0;
            if ((topLeft.x > 0) && (topLeft.y > 0) && (topLeft.x <= innerRect.left) && (topLeft.y <= innerRect.top)) {
                cornerHitCount++;
            }

            if ((bottomLeft.x > 0) && (bottomLeft.y > 0) && (bottomLeft.x <= innerRect.left) && (bottomLeft.y >= innerRect.bottom)) {
                cornerHitCount++;
            }

            if ((topRight.x > 0) && (topRight.y > 0) && (topRight.x >= innerRect.right) && (topRight.y <= innerRect.top)) {
                cornerHitCount++;
            }

            if ((bottomRight.x > 0) && (bottomRight.y > 0) && (bottomRight.x >= innerRect.right) && (bottomRight.y >= innerRect.bottom)) {
                cornerHitCount++;
            }

            // Each angle is measured from one corner toward its two neighbouring corners; a
            // rectangle gives 90 at every corner.
            double topLeftAngle = angleAt(topLeft, topRight, bottomLeft);
            double topRightAngle = angleAt(topRight, topLeft, bottomRight);
            double bottomLeftAngle = angleAt(bottomLeft, topLeft, bottomRight);
            double bottomRightAngle = angleAt(bottomRight, topRight, bottomLeft);

            // A full hit extends the hold to now plus 1000 ms and takes a snapshot of the corners.
            if ((cornerHitCount == 4) && (topLeftAngle >= minAngle) && (topLeftAngle <= maxAngle) && (topRightAngle >= minAngle) && (topRightAngle <= maxAngle) && (bottomRightAngle >= minAngle) && (bottomRightAngle <= maxAngle) && (bottomLeftAngle >= minAngle) && (bottomLeftAngle <= maxAngle)) {
                stableUntilMillis = nowMillis + 1000;

                // Only the first hit after a reset schedules the capture, so later hits do not
                // push the capture time back.
                if ((cameraMode == 0) && (autoCaptureTime == -1)) {
                    autoCaptureTime = stableUntilMillis;
                }

                stableTopLeft.x = topLeft.x;
                stableTopLeft.y = topLeft.y;

                stableTopRight.x = topRight.x;
                stableTopRight.y = topRight.y;

                stableBottomLeft.x = bottomLeft.x;
                stableBottomLeft.y = bottomLeft.y;

                stableBottomRight.x = bottomRight.x;
                stableBottomRight.y = bottomRight.y;
            }

            // The snapshot is cleared only once the hold has run out and the current corners fail
            // the position test. When all four positions pass but an angle fails, the old snapshot
            // is still drawn. Returning here skips the frame border at the end.
            if ((nowMillis >= stableUntilMillis) && (cornerHitCount < 4)) {
                stableTopLeft.x = 0;
                stableTopLeft.y = 0;
                stableTopRight.x = 0;
                stableTopRight.y = 0;
                stableBottomLeft.x = 0;
                stableBottomLeft.y = 0;
                stableBottomRight.x = 0;
                stableBottomRight.y = 0;
                stableUntilMillis = -1;
                autoCaptureTime = -1;
                return;
            } else if ((stableTopLeft.x != 0) && (stableTopLeft.y != 0)) {
                // The message and icon are drawn only while a quadrilateral is being highlighted.
                if (message.length() > 0) {
                    paint.setAlpha(224);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(textColor);
                    paint.setAntiAlias(true);
                    paint.setTypeface(typeface);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(textSize);
                    paint.setShadowLayer(4 * MainActivity.screenDensity, 1, -1, shadowColor);
                    canvas.drawText(message, viewWidth / 2.0f, textY, paint);

                    if (iconBitmap != null) {
                        canvas.drawBitmap(iconBitmap, (viewWidth / 2.0f) - (iconBitmap.getWidth() / 2.0f), (viewHeight / 2.0f) - iconBitmap.getHeight() - iconMargin, paint);
                    }
                }

                // Clipping away the quadrilateral and then filling the whole frame colours only
                // the part of the frame around it. The clip is never restored, so everything drawn
                // after it in this pass is also limited to the area outside the quadrilateral.
                paint.setColor(cornerFillColor);
                paint.setStyle(Paint.Style.FILL);
                cornerPath.reset();
                cornerPath.moveTo(stableTopLeft.x, stableTopLeft.y);
                cornerPath.lineTo(stableTopRight.x, stableTopRight.y);
                cornerPath.lineTo(stableBottomRight.x, stableBottomRight.y);
                cornerPath.lineTo(stableBottomLeft.x, stableBottomLeft.y);
                cornerPath.lineTo(stableTopLeft.x, stableTopLeft.y);
                cornerPath.close();

                canvas.clipPath(cornerPath, Region.Op.DIFFERENCE);
                canvas.drawPath(cropPath, paint);

                paint.setColor(cornerStrokeColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(cornerStrokeWidth);

                // Each outline vertex is pushed outward by half the stroke width; for example, an
                // 18 px stroke gives a 9 px offset. This places the stroke around the clipped-out
                // area rather than over it.
                float halfStroke = cornerStrokeWidth / 2;

                cornerPath.reset();
                cornerPath.moveTo(stableTopLeft.x - halfStroke, stableTopLeft.y - halfStroke);
                cornerPath.lineTo(stableTopRight.x + halfStroke, stableTopRight.y - halfStroke);
                cornerPath.lineTo(stableBottomRight.x + halfStroke, stableBottomRight.y + halfStroke);
                cornerPath.lineTo(stableBottomLeft.x - halfStroke, stableBottomLeft.y + halfStroke);
                cornerPath.lineTo(stableTopLeft.x - halfStroke, stableTopLeft.y - halfStroke);
                cornerPath.close();

                canvas.drawPath(cornerPath, paint);
            }

            // The scheduled capture fires only after its time has passed and while all four
            // corners are still in position. It passes a null event to focusOnTouch.
            if ((autoCaptureTime > 0) && (nowMillis > autoCaptureTime) && (cornerHitCount == 4)) {
                if (cameraMode == 0) {
                    activity.focusOnTouch(null, cameraMode);
                }
            }
        }

        // The shadow layer set for the text is cleared so the frame border is drawn without it.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        paint.setStrokeWidth(borderWidth);
        paint.clearShadowLayer();

        cornerPath.reset();
        cornerPath.moveTo(frameLeft, frameTop);
        cornerPath.lineTo(frameRight, frameTop);
        cornerPath.lineTo(frameRight, overlayBottom);
        cornerPath.lineTo(frameLeft, overlayBottom);
        cornerPath.lineTo(frameLeft, frameTop);
        cornerPath.close();
        canvas.drawPath(cornerPath, paint);

        super.onDraw(canvas);
    }

    /**
     * The measure specs are ignored, and the size always comes from the activity's view bounds.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!touchEnabled) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownPoint.x = (int)event.getX();
                touchDownPoint.y = (int)event.getY();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancel resets the start point to the origin.
                touchDownPoint.x = 0;
                touchDownPoint.y = 0;
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (((touchDownPoint.x > frameLeft) && (touchDownPoint.x < frameRight)) && ((touchDownPoint.y > frameTop) && (touchDownPoint.y < overlayBottom))) {
                    if ((Math.abs(touchDownPoint.x - (int) event.getX()) <= (MainActivity.screenDensity * 12)) && (Math.abs(touchDownPoint.y - (int) event.getY()) <= (MainActivity.screenDensity * 12))) {
                        // Touch stays disabled after a tap until enableTouch is called, so each
                        // tap leads to one focusOnTouch call.
                        touchEnabled = false;
                        activity.focusOnTouch(event, cameraMode);
                    }
                }
                break;
            }
        }

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Modes 0 and 1 enable the overlay and load a message and an icon. Mode 2 disables touch, and
     * it also clears the overlay unless the previous mode was 0. Other values change only the
     * stored mode. Every call cancels any scheduled capture and requests a redraw.
     */
    public void setCameraMode(int cameraMode) {
        switch (cameraMode) {
            case 0: {
                overlayEnabled = true;
                message = activity.getResources().getString(R.string.camera_auto_messagev8);
                iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.deposit_camera_auto_icon);
                touchEnabled = false;
                break;
            }
            case 1: {
                overlayEnabled = true;
                message = activity.getResources().getString(R.string.camera_manual_messagev8);
                iconBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.deposit_camera_manual_icon);
                touchEnabled = true;
                break;
            }
            case 2: {
                if (this.cameraMode != 0) {
                    overlayEnabled = false;
                    message = "";
                }

                touchEnabled = false;
                break;
            }
        }

        this.cameraMode = cameraMode;
        autoCaptureTime = -1;
        invalidate();
    }

    // Angle in degrees at centerPt between the rays towards p1 and p2.
    private static double angleAt(Point centerPt, Point p1, Point p2) {
        // Uses the dot product divided by the product of the ray lengths, then takes acos. For
        // example, a centre at (0,0) with points at (10,0) and (0,10) gives 0 / 100, and acos of
        // that is 90 degrees.
        int va_x = p1.x - centerPt.x;
        int va_y = p1.y - centerPt.y;

        int vb_x = p2.x - centerPt.x;
        int vb_y = p2.y - centerPt.y;

        int numerator = va_x * vb_x + va_y * vb_y;

        // If either point equals the centre, the divisor is 0 and the result is NaN. Every
        // comparison in onDraw is then false, so the angle check fails.
        double divisor = Math.hypot(p1.x - centerPt.x, p1.y - centerPt.y) * Math.hypot(p2.x - centerPt.x, p2.y - centerPt.y);

        double result = Math.acos(numerator / divisor);

        return result * (180 / Math.PI);
    }
}
