/*
 * Draws an intensity chart as a row of rounded vertical bars. drawBars stores per-minute values,
 * zone thresholds and zone color resources, then invalidates; onDraw first fills the width with
 * dark background slots, counting them into barsCount, and then draws one colored bar per value in
 * those slots, up to barsCount. Each bar's height is scaled against the last zone threshold and
 * its color comes from the first zone whose maximum is at least the value. The view's height is
 * forced to one sixth of the screen height.
 */
package com.talterix.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.AbstractList;

public class IntensityWaveBarView extends View {
    private final String TAG = IntensityWaveBarView.class.getSimpleName();

    private AbstractList<Float> hrOrFtpByMinute;
    private int maxValue;
    private int[] zoneMaxes;
    private int[] zoneColors;

    private int padding = 10;
    private int barWidth = 10;
    private int cornerRadius = 5;

    private int barsCount = 0;
    private int viewWidth;
    private int viewHeight;

    private String backgroundColor = "#1f2427";

    public IntensityWaveBarView(Context context) {
        super(context);
    }

    public IntensityWaveBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntensityWaveBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * zoneMaxes must be non-empty; its last entry becomes the full-height value. zoneColors holds
     * color resource ids matched to zoneMaxes by index.
     */
    public void drawBars(AbstractList<Float> hrOrFtpByMinute, int[] zoneMaxes, int[] zoneColors) {
        this.hrOrFtpByMinute = hrOrFtpByMinute;
        this.zoneMaxes = zoneMaxes;
        this.maxValue = zoneMaxes[zoneMaxes.length - 1];
        this.zoneColors = zoneColors;
        barsCount = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        super.onDraw(canvas);
        canvas.drawColor(0x00000000);

        drawBackgroundBars(canvas);
        drawContentBars(canvas);
    }

    private void drawContentBars(Canvas canvas) {
        int currentPosX = padding + barWidth; //right edge of the first bar

        if (this.hrOrFtpByMinute != null) {
            int hrOrFTPMinuteSize = this.hrOrFtpByMinute.size();
            // Only as many values as background slots fit are drawn. The loop runs from the
            // highest used index down, so with values [a, b, c] and ten slots, c is drawn
            // leftmost, then b, then a.
            int hrOrFTPMinuteUseSize = hrOrFTPMinuteSize > barsCount ? barsCount : hrOrFTPMinuteSize;

            for (int i = hrOrFTPMinuteUseSize - 1; i >= 0; i--) {
                int value = (int) this.hrOrFtpByMinute.get(i).floatValue();
                // After this cap the last zone always matches in the loop below, so every bar gets
                // a color.
                if (value > this.maxValue) {
                    value = this.maxValue;
                }
                Paint paint = new Paint();

                for (int j = 0; j < this.zoneMaxes.length; j++) {
                    if (value <= this.zoneMaxes[j]) {
                        paint.setColor(getResources().getColor(this.zoneColors[j]));
                        break;
                    }
                }

                // Multiplying before dividing keeps the integer result accurate: a height of 300,
                // a value of 120 and a maximum of 200 give 300 * 120 / 200 = 180 px, anchored at
                // the bottom.
                int heightOffset = viewHeight * value / this.maxValue;
                // The colored bar spans barWidth + 2 px, ending at the same right edge as its
                // background slot.
                Rect rect = new Rect(currentPosX - barWidth - 2, viewHeight - heightOffset, currentPosX, viewHeight);
                RectF rectf = new RectF(rect);
                canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, paint);

                //update pos
                currentPosX += barWidth * 2;
            }
        }
    }

    private void drawBackgroundBars(Canvas canvas) {
        int currentPosX = padding + barWidth; //right edge of the first bar
        barsCount = 0;

        // Slots are barWidth wide with an equal gap, so each step moves 2 * barWidth. Example with
        // width 100, padding 10 and barWidth 10: right edges 20, 40 and 60 pass (70, 50, 30 > 10),
        // while 80 gives 10 and stops, so barsCount is 3.
        while (viewWidth - currentPosX - barWidth > padding) {
            Paint paint = new Paint();
            paint.setColor(Color.parseColor(backgroundColor));
            Rect r = new Rect(currentPosX - barWidth, 0, currentPosX, viewHeight);
            RectF rectf = new RectF(r);
            canvas.drawRoundRect(rectf, cornerRadius, cornerRadius, paint);

            barsCount++;
            currentPosX += barWidth * 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed regardless of the parent's spec, for example 1920 px of screen
        // height gives 320 px; the width still comes from the parent.
        int myHeight = getResources().getDisplayMetrics().heightPixels / 6;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
