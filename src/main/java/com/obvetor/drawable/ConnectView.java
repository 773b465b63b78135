/*
 * Draws a circular progress wheel with a zone number and a percentage label, painted either as arc
 * paths or as a sprite animation. onLayout derives every size from the shorter side of the view,
 * and onDraw shifts the canvas into that centered square before painting the darkened full
 * background ring, the progress arc and the labels. render either snaps the drawn progress to its
 * target or starts an ObjectAnimator that drives setProgress from 0 to 1, blending from the
 * previously shown value toward the target. setBikeItems first asks the IConnectSpriteProvider for
 * a sprite, then animates. Arc paths for small radii go into a cache shared by every instance.
 */
package com.obvetor.drawable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.talterix.R;
import com.talterix.ble.common.UserData;
import com.obvetor.util.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectView extends View {
    /**
     * The size factors are multiplied by the arc diameter in onLayout, except ROUND_CORNER_FACTOR,
     * which scales the stroke width instead.
     */
    public static final float GAP_FACTOR = 0.09154929f;
    /**
     * Pixels kept free on each side, so the diameter is the shorter view side minus 4.
     */
    public static final float CONNECT_VIEW_PADDING = 2.0f;
    public static final float STROKE_WIDTH_FACTOR = 0.09154929f;
    public static final float ROUND_CORNER_FACTOR = 0.20000000f;
    /**
     * Fraction of the stroke used for the background ring; at 1.0 the ring has the same radius and
     * thickness as the progress arc.
     */
    public static final float INNER_CYCLE = 1.0f;
    public static final float ZONE_TEXT_FACTOR = 0.28169015f;
    public static final float PERC_TEXT_FACTOR = 0.061971832f;
    private static final long ANIMATION_DURATION = 500;
    /**
     * The sprite square's side as a multiple of the arc diameter, so the sprite reaches past the
     * wheel's edge.
     */
    private static final float SPRITE_FACTOR = 1.3f;

    /**
     * Static, so arc paths built by one view are reused by other instances; drawCycle builds the
     * key from the truncated radius and the arc range.
     */
    private static Map<Integer, Path> mPathCache = new HashMap<>();

    private boolean mPaintWheel = true;

    private Typeface mTypeFace;

    private float mZoneTextSize = 0f;
    private float mPercTextSize = 0f;
    private float mZoneTextOffset = 0f;
    private float mPercTextOffset = 0f;
    private boolean mDrawZone = true, mDrawPercentage = true, mDrawZoneInColor = false;
    /**
     * While these flags are true, onLayout recomputes the text sizes from the diameter; the
     * explicit size setters clear them.
     */
    private boolean mCalcZoneTextSize = true, mCalcPercTextSize = true;

    private IConnectSpriteProvider mSpriteProvider;
    private UserData.TrainingMode mTrainingMode = UserData.TrainingMode.POWER_TRAINING;


    private float mArcRadius;
    private float mArcDiameter;
    private float mTranslationOffsetX, mTranslationOffsetY;

    private Paint mPaint;
    private Path mBackgroundPath;


    private int mConnectColor;

    private float mStrokeWidth = 0f;
    private float mOpenSpace = 0f;
    private float mCornerRadius = 0f;
    private PointF mCenter;

    private int mConnectZone = 1;
    /**
     * The arc fraction currently drawn, which moves toward mConnectComplete; mConnectOldComplete
     * holds where the running animation started, and mProgress holds the animator's last value.
     */
    private float mConnectProgress = 0.6f;
    private float mConnectComplete = 0.6f;
    private float mConnectOldComplete = 0f;
    private float mProgress = 0f;
    private int mConnectPerc = 0;

    private ObjectAnimator mObjectAnimator;
    private boolean isDoingAnimate;

    private Sprite mSprite = null;

    /**
     * Placeholder sprite geometry; onLayout replaces it with values scaled to the view.
     */
    private int mSpriteWidth = 204;
    private int mSpriteHeight = 204;
    private int mSpriteX = 0;
    private int mSpriteY = 0;
    private boolean mUseSprites = true;

    public ConnectView(Context context) {
        super(context);
        setup(context);
    }

    public ConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public ConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * Only the HSV value channel is scaled, so hue and saturation stay the same; a value of 0.8
     * with fraction 0.25 becomes 0.2.
     */
    private static int darkerColor(int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= fraction;
        return Color.HSVToColor(hsv);
    }

    public void setSpriteProvider(IConnectSpriteProvider spriteProvider) {
        mSpriteProvider = spriteProvider;
    }

    public int getLevel() {
        return mConnectZone;
    }

    public int getPercentage() {
        return mConnectPerc;
    }

    public void setTrainingMode(UserData.TrainingMode trainingMode)
    {
        this.mTrainingMode = trainingMode;
    }

    public void setDrawZone(boolean drawZone) {
        mDrawZone = drawZone;
    }

    public void setDrawPercentage(boolean drawPercentage) {
        mDrawPercentage = drawPercentage;
    }

    public void setDrawZoneInColor(boolean drawZoneInColor) {
        mDrawZoneInColor = drawZoneInColor;
    }

    public void setUseSpriteAnimations(boolean useSpriteAnimations) {
        mUseSprites = useSpriteAnimations;

        // Dropping the sprite makes onDraw fall back to the drawn background and arc.
        if (!mUseSprites)
            mSprite = null;
    }

    public void setZoneTextSize(float textSize) {
        mZoneTextSize = textSize;
        // Keeps onLayout from overwriting the size set here.
        mCalcZoneTextSize = false;
    }

    public void setPercTextSize(float textSize) {
        mPercTextSize = textSize;
        mCalcPercTextSize = false;
    }

    public void setZoneTextOffset(float offset) {
        mZoneTextOffset = offset;
    }

    public void setPercTextOffset(float offset) {
        mPercTextOffset = offset;
    }


    public void render() {
        render(false);
    }

    /**
     * Without force, any running animation stops and the arc jumps straight to the target; with
     * force, the arc animates toward it.
     */
    public void render(boolean force) {
        isDoingAnimate = force;
        if (!isDoingAnimate) {
            if (mObjectAnimator != null) {
                mObjectAnimator.cancel();
            }
            mConnectProgress = mConnectComplete;
            invalidate();
        } else {
            if (mObjectAnimator != null)
                mObjectAnimator.cancel();
            // Starting from the value shown now lets an interrupted animation carry on without a
            // jump.
            mConnectOldComplete = mConnectProgress;

            // The animator reaches setProgress through the "progress" property name and feeds it
            // values from 0 to 1.
            mObjectAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f);
            // Animations run for 1000 ms while a sprite is loaded and for 500 ms otherwise.
            mObjectAnimator.setDuration(mSprite != null ? 1000 : ANIMATION_DURATION);
            mObjectAnimator.setRepeatCount(0);
            mObjectAnimator.setAutoCancel(true);
            mObjectAnimator.start();
        }
    }


    public void updateItemComplete(float fraction) {
        // Linear blend: old 0.2, target 0.6 and fraction 0.5 give 0.4.
        mConnectProgress = mConnectOldComplete + ((mConnectComplete - mConnectOldComplete) * fraction);
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        updateItemComplete(progress);
    }

    float progress() {
        return mProgress;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Moves the origin to the corner of the centered square, so mCenter and the text positions
        // are relative to it.
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);

        Paint paint = getPaint();

        // Draw wheel
        if (mPaintWheel) {
            // A sprite replaces both the background ring and the progress arc.
            if (mUseSprites && mSprite != null) {
                mSprite.paint(canvas, paint, mSpriteX, mSpriteY, mSpriteWidth, mSpriteHeight);
            } else {
                drawBackground(canvas);
                drawItem(canvas, paint, mCenter, mArcRadius);
            }
        }


        Paint textPaint = new Paint();
        textPaint.setTypeface(mTypeFace);

        // Draw zone label
        String zoneLabel = "" + getLevel();
        Rect bounds = new Rect();

        textPaint.setTextSize(mZoneTextSize);
        textPaint.getTextBounds(zoneLabel, 0, zoneLabel.length(), bounds);

        // Centers the label in the square: with a diameter of 96 and bounds of 20 by 20, x is 38
        // and the baseline y is 38 + 20 = 58.
        float textX = (mArcDiameter - bounds.width()) / 2;
        float textY = (mArcDiameter - bounds.height()) / 2 + bounds.height();

        if (mDrawZone) {
            if (mDrawZoneInColor)
                textPaint.setColor(mConnectColor);
            else
                textPaint.setColor(getResources().getColor(R.color.text_white));

            canvas.drawText(zoneLabel, textX, textY + mZoneTextOffset, textPaint);
        }


        // Draw connect perc
        if (mDrawPercentage) {
            String percentage = getPercentage() + "%";
            Rect percBounds = new Rect();

            textPaint.setTextSize(mPercTextSize);
            textPaint.getTextBounds(percentage, 0, percentage.length(), percBounds);

            // The percentage is centered horizontally and placed one zone-label height above the
            // zone baseline, then raised by half its own height.
            canvas.drawText(percentage, (mArcDiameter - percBounds.width()) / 2, textY - bounds.height() + mPercTextOffset - (percBounds.height() / 2), textPaint);
        }
    }


    private void drawBackground(Canvas canvas) {
        // Built once and kept until onLayout resets it to null.
        if (mBackgroundPath == null) {
            mBackgroundPath = PathUtils.createArcPath(
                    mCenter,
                    mArcRadius - (mStrokeWidth - mStrokeWidth * INNER_CYCLE),
                    1f,
                    mStrokeWidth * INNER_CYCLE,
                    mOpenSpace,
                    mCornerRadius
            );
        }

        Paint paint = getPaint();
        // The background is the same hue at a quarter of its brightness.
        paint.setColor(darkerColor(mConnectColor, 0.25f));
        canvas.drawPath(mBackgroundPath, paint);
    }

    private void drawItem(Canvas canvas, Paint paint, PointF center, float radius) {
        drawCycle(canvas, paint, center, radius, mConnectProgress, mConnectColor, this.mStrokeWidth, this.mOpenSpace, this.mCornerRadius);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        float widthF = getMeasuredWidth();
        float heightF = getMeasuredHeight();

        // Padding on both sides
        mArcDiameter = (Math.min(widthF, heightF)) - 2 * CONNECT_VIEW_PADDING;
        mArcRadius = mArcDiameter * 0.5f;

        // For a 100 by 120 view the diameter is 96, the radius 48, and the offsets are 2
        // horizontally and 12 vertically.
        mTranslationOffsetX = (widthF - mArcDiameter) * 0.5f;
        mTranslationOffsetY = (heightF - mArcDiameter) * 0.5f;
        mCenter = new PointF(mArcRadius, mArcRadius);


        // Calculate text sizes according to the arc diameter
        if (mCalcZoneTextSize)
            mZoneTextSize = Math.max(6, mArcDiameter * ZONE_TEXT_FACTOR);

        // Text sizes never drop below 6; at a diameter of 96 the zone size is about 27.0 and the
        // percentage size clamps to 6.
        if (mCalcPercTextSize)
            mPercTextSize = Math.max(6, mArcDiameter * PERC_TEXT_FACTOR);


        // Calculate sprite animations positions and size
        mSpriteWidth = (int) (mArcDiameter * SPRITE_FACTOR);
        mSpriteHeight = mSpriteWidth;
        // The sprite is centered on the wheel: a diameter of 96 gives a side of 124 and a corner
        // at -14, outside the square.
        mSpriteX = (int) (mArcRadius - (mSpriteWidth * 0.5f));
        mSpriteY = (int) (mArcRadius - (mSpriteHeight * 0.5f));

        // Cache calculated values
        mStrokeWidth = mArcDiameter * STROKE_WIDTH_FACTOR;
        // A diameter of 96 gives a stroke and gap of about 8.79 each and a corner radius of about
        // 1.76.
        mOpenSpace = mArcDiameter * GAP_FACTOR;
        mCornerRadius = mStrokeWidth * ROUND_CORNER_FACTOR;

        // Forces drawBackground to rebuild its path at the new size.
        mBackgroundPath = null;
    }

    private void drawCycle(Canvas canvas, Paint paint, PointF center, float radius, float arcRange, int color, float strokeWidth, float openSpace, float cornerRadius) {
        // A range of zero draws nothing.
        if (arcRange != 0) {
            // Compute a key for the path cache based on the radius and the arc range
            int key = (int) (radius);
            // The radius goes in the upper bits and the range, scaled to 0–255, in the lower 16;
            // radius 100 and range 0.6 give (100 << 16) | 153 = 6553753.
            key = (key << 16) | ((int) (255f * arcRange) & 0xffff);
            Path path = null;

            // The cache is only read and filled for radii under 150.
            if (radius < 150f)
                if (mPathCache.containsKey(key))
                    path = mPathCache.get(key);


            if (path == null) {
                path = PathUtils.createArcPath(
                        center,
                        radius,
                        arcRange,
                        strokeWidth,
                        openSpace,
                        cornerRadius
                );

                if (radius < 150f)
                    mPathCache.put(key, path);
            }

            paint.setColor(color);
            // The shared paint comes from getPaint, so the color set here stays on it after the
            // draw.
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);
        }
    }

    private void setup(Context context) {
        // Prepare the paint object used to draw
        getPaint();

        // The typeface is loaded once per view here and applied to each label paint in onDraw.
        mTypeFace = ResourceUtil.getConnectTypeFace(context);
    }

    /**
     * Creates the shared fill-and-stroke paint on first use; setup calls it so the paint exists
     * before the first draw.
     */
    private Paint getPaint() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStrokeWidth(1.0f);

            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setAntiAlias(true);
        }

        return mPaint;
    }

    public void setPaintWheel(boolean show) {
        mPaintWheel = show;
        invalidate();
    }

    /**
     * The sprite has to be chosen before render(true), because the animation duration depends on
     * whether a sprite is present.
     */
    public void setBikeItems(List<Map<String, String>> data) {
        applySpriteAnimations();

        // Animate the connect progress
        render(true);
    }

    void applySpriteAnimations() {
        if (mUseSprites && mSpriteProvider != null) {
            // The provider gets the training mode and the percentage as a fraction, so 60 becomes
            // 0.6.
            int resId = mSpriteProvider.connectSpriteForTraining(mTrainingMode, true, ((float) mConnectPerc) / 100f);

            // A loaded sprite showing a different resource is discarded, so the new one is loaded
            // below.
            if (mSprite != null && mSprite.getDrawable() != resId)
                mSprite = null;

            // A non-positive resource id means no sprite; otherwise a sprite is created only when
            // none is kept.
            if (resId <= 0)
                mSprite = null;
            else if (mSprite == null)
                mSprite = new Sprite(getContext(), resId);
        }
    }

    /**
     * Wraps the single map in a one-element list and delegates.
     */
    public void setBikeItem(Map<String, String> data) {
        List<Map<String, String>> list = new ArrayList<>();
        list.add(data);

        setBikeItems(list);
    }
}
