/*
 * Background drawable for buttons built from two flat-colour states. While the view is enabled and
 * not pressed it shows the enabled colour with an optional bottom border line, and while pressed
 * it shows the pressed colour. Colours are read at draw time, so calling setBottomBorder after
 * construction takes effect on the next draw.
 */
package com.sysabex.sdk.utility;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonDrawable extends StateListDrawable {
    private Integer _bottomBorder = null;

    public ButtonDrawable(int enabledColor, int pressedColor) {
        _enabledColor = enabledColor;
        _pressedColor = pressedColor;

        // The state drawables are field initializers, which run before this constructor body, so
        // both already exist here. A disabled view that is not pressed matches neither entry.
        addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed}, _normalState);
        addState(new int[] { android.R.attr.state_pressed}, _pressedState);
    }

    public void setBottomBorder(int color) {
        _bottomBorder = color;
    }

    private int _enabledColor;
    private Drawable _normalState = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(_enabledColor);

            Rect r = this.getBounds();
            Point a = new Point(0,0);
            Point b = new Point(r.right,a.y);
            Point c = new Point(r.right,r.bottom);
            Point d = new Point(0,r.bottom);

            if(_bottomBorder != null) {
                // The path is a single line along the bottom edge, from the left corner to the
                // right.
                Path path = new Path();
                path.moveTo(d.x, d.y);
                path.lineTo(c.x, c.y);
                path.close();

                Paint paint = new Paint();

                paint.setColor(_bottomBorder);
                paint.setAntiAlias(true);
                // A stroke paint with the default width draws a one-pixel hairline.
                paint.setStyle(Paint.Style.STROKE);

                canvas.drawPath(path, paint);
            }
        }

        // Alpha and colour filters have no effect, and the state reports itself as opaque.
        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    };

    private int _pressedColor;
    private Drawable _pressedState = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            canvas.drawColor(_pressedColor);

        }

        @Override
        public void setAlpha(int i) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    };


}
