/*
 * Draws concentric progress rings, or a single sprite in their place, centered in the view's
 * square area. Items live in a list, and each draw derives missing stroke widths and gaps from the
 * diameter measured in onLayout, so layout must run before the rings are drawn. Each ring is a
 * background ring plus a filled, rounded band that starts beside a gap at the bottom and sweeps
 * clockwise by its fraction. render(true) runs an ObjectAnimator on the "progress" property, whose
 * setter scales each item's progress from zero up to its complete value and redraws.
 */
package com.talterix.ui.widgets.circularview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import com.obvetor.drawable.Sprite;

import java.util.ArrayList;
import java.util.List;

public class CircularView extends View {

    private static final String TAG = "CircularView";
    /**
     * Default ring thickness as a fraction of the diameter, used when an item's strokeWidth is
     * zero; a 192 px diameter gives 15.552.
     */
    private static final float R_STROKE_PER_DIAMETER = 0.081f;
    /**
     * Default width of the bottom gap as a fraction of the diameter, used when openSpace is zero;
     * 192 px gives about 12.44.
     */
    private static final float R_OPENSPACE_PER_DIAMETER = 0.0648f;
    /**
     * Scale of the background ring against the item; at 1 the background has the item's radius and
     * width and is drawn at full fraction.
     */
    private static final float R_SUB_CYCLE_WITH_MAIN_CYCLE = 1f;
    private static final float R_CORNER_RADIUS_PER_STROKE_WIDTH = 1f/4f;
    /**
     * Share of the stroke left empty by each band: the band is 0.75 of the stroke while rings step
     * inward by the full stroke, leaving a thin space between rings.
     */
    private static final float ADJUST_STROKE_WIDTH = 0.25f;
    /**
     * Animation length in milliseconds; render doubles it when a sprite is set.
     */
    private static final long ANIMATION_DURATION = 500;
    private static final long ANIMATION_INTERVAL = 1;
    /**
     * Inset in pixels from the shorter side; it is taken twice off the radius and once as the
     * translation.
     */
    private static final float VIEW_PADDING = 2f;

    private PointF mCenter;
    private float mAtlasRadius;
    private float mAtlasDiameter;
    /**
     * Canvas shift applied in onDraw that centers the square drawing area inside the view.
     */
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;

    private ObjectAnimator mObjectAnimator;
    private List<CycleItem> mCycleItems;
    /**
     * Chooses whether drawItem uses each item's animated progress or its final complete value.
     */
    private boolean isDoingAnimate;

    /**
     * Connection fraction, interpolated from mConnectOldComplete toward mConnectComplete in
     * updateItemComplete.
     */
    private float mConnectProgress = 0.6f;
	private float mConnectComplete = 0.6f;
	private float mConnectOldComplete = 0f;
    private float mProgress = 0f;

    private Paint mPaint;

    private Sprite mSprite = null;
    /**
     * Sprite bounds in translated pixels, recomputed in onLayout from the diameter.
     */
    private int mSpriteWidth = 204;
    private int mSpriteHeight = 204;
    private int mSpriteX = 0;
    private int mSpriteY = 0;
    private static final float SPRITE_FACTOR = 1.3f;
    private boolean mUseSprites = true;

    public CircularView(Context context) {
        super(context);
        setupIfNeed();
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupIfNeed();
    }

    public CircularView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupIfNeed();
    }

    /**
     * Adding does not invalidate; the ring appears at the next render or other redraw.
     */
    public void addItem(CycleItem item) {
        setupIfNeed();
        mCycleItems.add(item);
    }

    public void removeItem(CycleItem item) {
        setupIfNeed();
        mCycleItems.remove(item);
    }

    public void removeAllItem() {
        setupIfNeed();
        mCycleItems.clear();
    }

    /**
     * A non-positive resource id removes the sprite; a new Sprite is built only when the id
     * differs from the current one, so repeated calls reuse it.
     */
    public void setSprite(int drawable) {
        if (drawable <= 0) {
            mSprite = null;
        } else {
            if (mSprite == null || mSprite.getDrawable() != drawable) {
                mSprite = new Sprite(getContext(), drawable);
            }
        }
        invalidate();
    }

    public void setSprite(Sprite sprite) {
        mSprite = sprite;
        invalidate();
    }

    public Sprite getSprite() {
        return mSprite;
    }

    public void render() {
        render(false);
    }

    /**
     * A CountDownTimer ticking about every millisecond turns elapsed time into a 0..1 fraction,
     * e.g. 250 ms left of 500 gives 0.5, and onFinish forces the final state.
     */
    public void renderOld(boolean isDoingAnimate) {
        this.isDoingAnimate = isDoingAnimate;

        if (!this.isDoingAnimate) {
            invalidate();
            return;
        }
        new CountDownTimer(ANIMATION_DURATION, ANIMATION_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                float progress = (ANIMATION_DURATION - (float) millisUntilFinished) / ANIMATION_DURATION;
                updateItemComplete(progress);
                CircularView.this.invalidate();
            }

            @Override
            public void onFinish() {
                CircularView.this.isDoingAnimate = false;
                updateItemComplete(1f);
                CircularView.this.invalidate();
            }
        }.start();
    }

    /**
     * Without animation, any running animator is stopped and final values are drawn at once. With
     * animation, a new animator calls setProgress from 0 to 1 through the "progress" property
     * name, so renaming setProgress breaks it.
     */
    public void render(boolean isDoingAnimate) {
        this.isDoingAnimate = isDoingAnimate;
        if (!this.isDoingAnimate) {
        	if (mObjectAnimator != null) {
        		mObjectAnimator.cancel();
			}
        	mConnectProgress = mConnectComplete;
            invalidate();
        } else {
        	if (mObjectAnimator != null) {
        		mObjectAnimator.cancel();
			}
        	mObjectAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
        	// With a sprite the animation takes 1000 ms instead of 500.
        	mObjectAnimator.setDuration(mSprite != null ? ANIMATION_DURATION*2 : ANIMATION_DURATION);
        	mObjectAnimator.setRepeatCount(0);
        	// Starting this animator cancels any other animator on the same target and property.
        	mObjectAnimator.setAutoCancel(true);
        	mObjectAnimator.start();
		}
    }

    /**
     * per is the animation fraction in 0..1; with mConnectOldComplete 0 and mConnectComplete 0.6,
     * per 0.5 gives 0.3, and an item with complete 0.8 gets progress 0.4.
     */
    public void updateItemComplete(float per) {
    	mConnectProgress = mConnectOldComplete + ((mConnectComplete - mConnectOldComplete) * per);
        for (CycleItem cycleItem : mCycleItems) {
            cycleItem.progress = cycleItem.complete * per;
        }
        invalidate();
    }
    
    public void setProgress(float progress) {
    	mProgress = progress;
    	updateItemComplete(mProgress);
    }
    
    float getProgress() {
    	return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts the origin so the circle's bounding square, which starts at 0,0, sits centered
        // along the longer side.
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
        Paint paint = mPaint ;

        // A set sprite replaces all rings while mUseSprites is on.
        if (mUseSprites && mSprite != null) {
            mSprite.paint(canvas, paint, mSpriteX, mSpriteY, mSpriteWidth, mSpriteHeight);
        } else {
            drawItems(canvas);
        }
    }

    private void drawItems(Canvas canvas) {
        for (int i = 0; i < mCycleItems.size(); i++) {
            float padding = getPaddingItem(i);
            CycleItem cycle = mCycleItems.get(i);

            // Zero means unset; defaults are written back into the item, so getPaddingItem sees
            // real widths for the rings drawn after it.
            if (cycle.strokeWidth == 0) {
                cycle.strokeWidth = mAtlasDiameter *R_STROKE_PER_DIAMETER;
            }

            if (cycle.openSpace == 0) {
                cycle.openSpace = mAtlasDiameter *R_OPENSPACE_PER_DIAMETER;
            }

            // Corner radius is a quarter of the stroke, shrunk by one eighth per ring index; with
            // stroke 15.552, ring 0 gets 3.888 and ring 2 gets 2.916.
            cycle.cornerRadius = cycle.strokeWidth * R_CORNER_RADIUS_PER_STROKE_WIDTH;
            cycle.cornerRadius = cycle.cornerRadius - ((cycle.cornerRadius/8f) * i);

            // The shared paint both fills and strokes, so this outline width adds slightly to the
            // background shape.
            mPaint.setStrokeWidth(1);

            // The radius term subtracts strokeWidth times (1 minus the ratio), zero at ratio 1,
            // and the fraction equals the ratio, so a nearly full ring is drawn in
            // backGroundcolor.
            drawCycle(canvas,
                    mPaint,
                    mCenter,
                    mAtlasRadius - padding - (cycle.strokeWidth - (cycle.strokeWidth *R_SUB_CYCLE_WITH_MAIN_CYCLE)),
                    R_SUB_CYCLE_WITH_MAIN_CYCLE,
                    cycle.backGroundcolor,
                    cycle.strokeWidth*R_SUB_CYCLE_WITH_MAIN_CYCLE,
                    cycle.openSpace,
                    cycle.cornerRadius);

            mPaint.setStrokeWidth(2);

            drawItem(canvas,
                    mPaint,
                    mCenter,
                    mAtlasRadius - padding,
                    cycle);
        }
    }

    /**
     * Sums the stroke widths of all earlier items, so each ring sits just inside the previous one;
     * index 0 gets 0.
     */
    private float getPaddingItem(int index) {
        float padding = 0f;
        for (int i = 0; i < index; i++) {
            padding += mCycleItems.get(i).strokeWidth;
        }
        return padding;
    }

    /**
     * Fits the circle to the shorter side and centers it along the longer one; with 300 by 200 the
     * radius is 96, offsets are 52 and 2, and the center is 96,96 in translated coordinates.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float w = getMeasuredWidth();
        float h = getMeasuredHeight();
        if (w > h) {
            float radius = (h / 2f) - (VIEW_PADDING * 2);
            // The offsets follow the longer side too, so they are set even when the radius stays.
            mTranslationOffsetX = (((w-h)/2f)+VIEW_PADDING);
            mTranslationOffsetY = VIEW_PADDING;
            // The center is rebuilt only when the radius changes.
            if (mAtlasRadius != radius) {
                mAtlasRadius = radius;
                mAtlasDiameter = mAtlasRadius * 2;
                mCenter = new PointF(mAtlasRadius, mAtlasRadius);
            }
        } else {
            float radius = (w / 2f) - (VIEW_PADDING * 2);
            mTranslationOffsetX = VIEW_PADDING;
            mTranslationOffsetY = (((h-w)/2f)+VIEW_PADDING);
            if (mAtlasRadius != radius) {
                mAtlasRadius = radius;
                mAtlasDiameter = mAtlasRadius * 2;
                mCenter = new PointF(mAtlasRadius, mAtlasRadius);
            }
        }
        // The sprite is 1.3 times the diameter and centered on the circle, so it overhangs it;
        // diameter 192 gives 249 px placed at -28, -28 after int truncation.
        mSpriteWidth  = (int)(mAtlasDiameter * SPRITE_FACTOR);
        mSpriteHeight = mSpriteWidth;
        mSpriteX = (int)(mAtlasRadius - mSpriteWidth * 0.5f);
        mSpriteY = (int)(mAtlasRadius - mSpriteHeight * 0.5f);
    }

    /**
     * Draws the colored band, using the animated progress while animating and the final complete
     * value otherwise.
     */
    private void drawItem(Canvas canvas, Paint paint, PointF center, float radius, CycleItem cycleItem) {
        drawCycle(canvas, paint, center, radius,
                isDoingAnimate ? cycleItem.progress : cycleItem.complete,
                cycleItem.color,
                cycleItem.strokeWidth,
                cycleItem.openSpace,
                cycleItem.cornerRadius);
    }

    private void drawCycle(Canvas canvas,
            Paint paint,
            PointF center,
            float radius,
            float progress,
            int color,
            float strokeWidth,
            float openSpace,
            float cornerRadius) {

        // An empty fraction draws nothing.
        if (progress == 0) {
            return;
        }

        // Fractions of 1 or more are clamped just below 1.
        if (progress >= 1) {
            progress = 0.99999f;
        }

        // Band thickness, 0.75 of the stroke width; the inner edge lies this far inside radius.
        float innerRadius = strokeWidth - (strokeWidth * ADJUST_STROKE_WIDTH);

        paint.setColor(color);

        //filled first point
        float halfOpenSpace = (openSpace / 2f);
        float fitCornerRadius = halfOpenSpace + cornerRadius;
        // Half-angle of the gap at the outer edge from the half-width fitCornerRadius; with radius
        // 96, openSpace 12.44 and corner 3.888, fit is 10.11 and the angle about 6.04 degrees,
        // leaving about 347.9 degrees to sweep.
        float outerGapDegrees = (float) Math.toDegrees(Math.asin(fitCornerRadius / radius));
        float outerProgressDegrees = ((360f - (outerGapDegrees * 2)) * progress);
        float innerGapDegrees = (float) Math.toDegrees(Math.asin(fitCornerRadius / (radius - innerRadius)));
        // Below 1 the inner sweep is chosen so both edges end at the same angle, offsetting the
        // wider gap angle on the smaller inner circle.
        float innerProgressDegrees = ((progress == 1f)
                ? ((360f - (innerGapDegrees * 2)) * progress)
                : (outerProgressDegrees + outerGapDegrees - innerGapDegrees));

        // The start corner lies left of the gap's center line on the outer circle; canvas y grows
        // downward, so adding to y places it below the center.
        PointF outerStartPointLocal = new PointF(
                (center.x - halfOpenSpace),
                (center.y + ((float) (Math.cos(Math.toRadians(outerGapDegrees)) * radius))));

        PointF outerStartLeft = new PointF((outerStartPointLocal.x - cornerRadius), outerStartPointLocal.y);
        PointF outerStartInner = new PointF(outerStartPointLocal.x, (outerStartPointLocal.y - cornerRadius));

        PointF innerStartPointLocal = new PointF(
                (center.x - halfOpenSpace),
                (center.y + ((float) (Math.cos(Math.toRadians(innerGapDegrees)) * (radius - innerRadius)))));

        PointF innerStartRight = new PointF(innerStartPointLocal.x, (innerStartPointLocal.y + cornerRadius));
        PointF innerStartLeft = new PointF((innerStartPointLocal.x - cornerRadius), innerStartPointLocal.y);

        RectF outSide = new RectF();
        RectF inSide = new RectF();

        // Bounds of the outer and inner circles, used by arcTo.
        outSide.set(
                (center.x - radius),
                (center.y - radius),
                (center.x + radius),
                (center.y + radius));

        inSide.set(
                (outSide.left + innerRadius),
                (outSide.top + innerRadius),
                (outSide.right - innerRadius),
                (outSide.bottom - innerRadius));

        PointF outerGapArc = null;
        PointF innerGapArc = null;
        PointF outerGapRight = null;
        PointF outerGapLeft = null;
        PointF innerGapRight = null;
        PointF innerGapLeft = null;
        float tentDegrees = 0;
        float moveDegrees = 0;

        if (progress == 1f) {
            // mirror the start points across the vertical center line
            innerGapLeft = new PointF(
                    (center.x + (center.x - innerStartLeft.x)),
                    innerStartLeft.y);
            innerGapRight = new PointF(
                    (center.x + (center.x - innerStartRight.x)),
                    innerStartRight.y);
            outerGapLeft = new PointF(
                    (center.x + (center.x - outerStartInner.x)),
                    outerStartInner.y);
            outerGapRight = new PointF(
                    (center.x + (center.x - outerStartLeft.x)),
                    outerStartLeft.y);
        } else {

            // Angles count clockwise from the positive x axis, so 90 points straight down and the
            // band ends at 90 plus gap plus sweep.
            float innerGapIndistinct = 90f + innerProgressDegrees;
            float endDegrees = innerGapIndistinct + innerGapDegrees;

            innerGapArc = pointArc(center, (radius - innerRadius), endDegrees);

            float outerGapIndistinct = (90f + outerProgressDegrees);
            endDegrees = outerGapIndistinct + outerGapDegrees;

            outerGapArc = pointArc(center, radius, endDegrees);

            // Angle in degrees spanned by the corner radius along each edge; asin(sin(x)) returns
            // x here, so 3.888 on radius 96 gives about 2.32. The outer arc stops this far short,
            // leaving room for the rounded end.
            tentDegrees = (float) Math.toDegrees(Math.asin(Math.sin(cornerRadius / radius)));
            moveDegrees = (float) Math.toDegrees(Math.asin(Math.sin(cornerRadius / (radius - innerRadius))));

            outerGapRight = pointArc(center, radius, (endDegrees - tentDegrees));
            outerGapLeft = pointArc(center, radius - cornerRadius, endDegrees);
            innerGapRight = pointArc(center, ((radius - innerRadius) + cornerRadius), (innerGapIndistinct + innerGapDegrees));
            innerGapLeft = pointArc(center, (radius - innerRadius), ((innerGapIndistinct + innerGapDegrees) - moveDegrees));
        }

        // Outline order: round the start corners, run along the outer edge, round the end, then
        // return along the inner edge with a negative sweep and close.
        Path path = new Path();

        path.moveTo(innerStartLeft.x, innerStartLeft.y);

        path.quadTo(innerStartRight.x, innerStartLeft.y, innerStartRight.x, innerStartRight.y);
        path.lineTo(outerStartInner.x, outerStartInner.y);
        path.quadTo(outerStartInner.x, outerStartLeft.y, outerStartLeft.x, outerStartLeft.y);

        path.arcTo(outSide, (outerGapDegrees + 90f), (outerProgressDegrees - tentDegrees));

        path.lineTo(outerGapRight.x, outerGapRight.y);

        if (progress == 1f) {
            path.quadTo(outerGapLeft.x, outerGapRight.y, outerGapLeft.x, outerGapLeft.y);
        } else {
            path.quadTo(outerGapArc.x, outerGapArc.y, outerGapLeft.x, outerGapLeft.y);
        }

        path.lineTo(innerGapRight.x, innerGapRight.y);

        if (progress == 1f) {
            path.quadTo(innerGapRight.x, innerGapLeft.y, innerGapLeft.x, innerGapLeft.y);
            path.arcTo(inSide, ((90f + innerGapDegrees) + innerProgressDegrees), -innerProgressDegrees);
        } else {
            path.quadTo(innerGapArc.x, innerGapArc.y, innerGapLeft.x, innerGapLeft.y);
            path.arcTo(inSide, (((90f + innerGapDegrees) + innerProgressDegrees) - moveDegrees), (-innerProgressDegrees + moveDegrees));
        }

        path.lineTo(innerStartLeft.x, innerStartLeft.y);

        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Called from every constructor and every item method, so the paint and list exist before use.
     */
    private void setupIfNeed() {
        setupPaintIfNeed();

        if (mCycleItems == null) {
            mCycleItems = new ArrayList<CycleItem>();
        }
    }

    private void setupPaintIfNeed() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.BLUE);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(1);
            // Rounds remaining sharp joins of the path by 10 px on top of the quadratic corners.
            mPaint.setPathEffect(new CornerPathEffect(10));
            // Fill plus outline, so the stroke width set in drawItems thickens the band slightly.
            mPaint.setStyle(Style.FILL_AND_STROKE);
            mPaint.setStrokeJoin(Join.ROUND);
            mPaint.setStrokeCap(Cap.ROUND);
        }
    }

    private void test() {
    }

    /**
     * Point on a circle at an angle in degrees, using the canvas convention where 90 points down.
     */
    public static PointF pointArc(PointF center, float radius, float degrees) {
        double x = center.x + (radius * Math.cos(Math.toRadians(degrees)));
        double y = center.y + (radius * Math.sin(Math.toRadians(degrees)));

        return new PointF((float) x, (float) y);
    }

    /**
     * Angle at inCenter between the other two points in degrees, by the law of cosines; if
     * inCenter coincides with either point the result is NaN.
     */
    public static double degreeA(PointF inCenter, PointF firstPoint, PointF secondPoint) {
        double a = distanceBetweenTwoPoint(firstPoint, secondPoint);
        double b = distanceBetweenTwoPoint(inCenter, secondPoint);
        double c = distanceBetweenTwoPoint(firstPoint, inCenter);

        return Math.toDegrees(Math.acos(((b * b) + (c * c) - (a * a)) / ((2 * b) * c)));
    }

    public static double distanceBetweenTwoPoint(PointF firstPoint, PointF secondPoint) {
        return Math.sqrt(((firstPoint.x - secondPoint.x) * (firstPoint.x - secondPoint.x)) + ((firstPoint.y - secondPoint.y) * (firstPoint.y - secondPoint.y)));
    }

    /**
     * Zero stroke width and gap are replaced by diameter-based defaults on the first draw.
     */
    public static CycleItem createDefaultCycleItem(int color, int backGroundColor, float complete) {
        return new CycleItem(color, backGroundColor, 0, 0, complete);
    }
}
