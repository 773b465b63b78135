/*
 * Renders one workout history as a new 800 by 800 pixel bitmap on each call. The total time is the
 * sum of the seconds spent in the five colour zones. Seven label and value rows sit below a bold
 * name line and a date line. The colours come from app resources through the stored context.
 */
package com.obvetor.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.entity.WorkoutHistory;

/**
 * Draws the share image of a workout history: its name and date above the ride's figures, white
 * on a plain dark square.
 */
public class SocialHelper {
    private static final int SIZE = 800;
    private static final int MARGIN = 48;

    private Context mContext;
    private WorkoutHistory mHistory;

    public SocialHelper(Context context, WorkoutHistory history) {
        mContext = context;
        mHistory = history;
    }

    public Bitmap createSocialImage() {
        WorkoutHistory h = mHistory;
        // The total is the sum of the five zone counters. For example, 1200 + 900 + 600 + 300 + 0
        // seconds gives 3000 seconds, and getHMS formats that total.
        int seconds = h.getSecondsInWhite() + h.getSecondsInBlue() + h.getSecondsInGreen()
                + h.getSecondsInYellow() + h.getSecondsInRed();
        // Each row pairs a label, drawn at the left, with a value, drawn at the right.
        // String.format without a locale uses the device's default locale, so the decimal
        // separator can be a comma.
        String[][] rows = {
                {"Time", CommonUtils.getHMS(seconds)},
                {"Calories", h.getCalories() + " kcal"},
                {"Distance", String.format("%.1f km", h.getKilometers())},
                {"Power avg / max", String.format("%d / %d W", h.getPowerAverage(), h.getPowerMax())},
                {"Power per kg", String.format("%.1f W/kg", h.getPowerAvgPerKg())},
                {"Heart rate avg / max", String.format("%d / %d bpm", h.getBpmAvg(), h.getBpmMax())},
                {"Power per heart rate", String.format("%.1f W/bpm", h.getPowerAvgPerBPM())},
        };
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ContextCompat.getColor(mContext, R.color.black_1));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(mContext, R.color.text_white));
        paint.setFakeBoldText(true);
        paint.setTextSize(56);
        canvas.drawText(h.getName(), MARGIN, 110, paint);
        paint.setFakeBoldText(false);
        paint.setTextSize(32);
        canvas.drawText(h.getDate(), MARGIN, 160, paint);
        // Rows start at baseline 260 and step down 72 pixels each. The seventh row lands at 260 +
        // 6 * 72 = 692, inside the 800 pixel square.
        int y = 260;
        for (String[] row : rows) {
            // The alignment is set again for every row because the RIGHT alignment used for the
            // previous value would otherwise still apply to this label.
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(row[0], MARGIN, y, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            // With RIGHT alignment the x coordinate is the text's right end, so every value ends
            // at 800 - 48 = 752.
            canvas.drawText(row[1], SIZE - MARGIN, y, paint);
            y += 72;
        }
        return bitmap;
    }
}
