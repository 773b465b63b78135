/*
 * Compound view that inflates item_image_workout_history into itself and exposes its single
 * ImageView as a public field for callers to load an image into. Both constructors inflate the
 * layout, so the field is ready after code or XML construction.
 */
package com.talterix.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talterix.R;

public class ImageWorkoutHistoryView extends RelativeLayout {
    public ImageView ivImageWorkoutHistory;

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.item_image_workout_history, this);
        ivImageWorkoutHistory = (ImageView) v.findViewById(R.id.ivImageWorkoutHistory);
    }

    public ImageWorkoutHistoryView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public ImageWorkoutHistoryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout(context);
    }
}
