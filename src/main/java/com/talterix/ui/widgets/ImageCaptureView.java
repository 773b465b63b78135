/*
 * Compound view that inflates item_image_capture into itself and exposes its image view and delete
 * button as public fields for callers to fill in and wire up. Both constructors call
 * inflateLayout, so the fields are set whether the view is built in code or from XML.
 */
package com.talterix.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talterix.R;

public class ImageCaptureView extends RelativeLayout {
    public ImageView ivImageCapture;
    public ImageButton ibDelete;

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as root and attaching on, the layout's children are added directly under this
        // RelativeLayout, and v is this view itself.
        View v = inflater.inflate(R.layout.item_image_capture, this);
        ivImageCapture = (ImageView) v.findViewById(R.id.ivImageCapture);
        ibDelete = (ImageButton) v.findViewById(R.id.ibDelete);
    }

    public ImageCaptureView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public ImageCaptureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflateLayout(context);
    }
}
