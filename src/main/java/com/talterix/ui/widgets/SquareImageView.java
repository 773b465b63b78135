/*
 * ImageView that always measures square, taking its height from its measured width.
 */
package com.talterix.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The normal measurement runs first, then the height is overwritten with the width, so a
        // layout height is ignored: a view measured 240 px wide becomes 240 x 240.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
