/*
 * Shows a captured image in a dialog, read from the file path given in the
 * "IMG_WORKOUT_COMPLETE_CAPTURE_ID" argument. onCreate picks a light theme with no title.
 * onCreateView makes the window background transparent, sets a fade animation and decodes the
 * image at reduced size. Tapping either the close button or the image dismisses the dialog.
 */
package com.talterix.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talterix.R;
import com.talterix.ui.widgets.TouchImageView;

public class ImageDialogFragment  extends DialogFragment {
	TouchImageView m_imgViewer;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE removes the dialog's title area, and Theme_Holo_Light then supplies the
        // rest of the look.
        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
 
        theme = android.R.style.Theme_Holo_Light;
        setStyle(style, theme);
    }
	
	  @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		  	String imagePath = getArguments().getString("IMG_WORKOUT_COMPLETE_CAPTURE_ID");
		  	
		    View rootView = inflater.inflate(R.layout.item_image_capture_fragment, container, false);
		    
		    // A transparent window background means only the layout's own views are visible,
		    // without the default dialog frame colour.
		    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade); 
		    
		    Button btnCloseImageProduct  = (Button)rootView.findViewById(R.id.btnCloseImageProduct);
		    
		    m_imgViewer	 = (TouchImageView)rootView.findViewById(R.id.imgProductReport);
		    
		    btnCloseImageProduct.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
		    
		    m_imgViewer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
		    
		    // Load the image downsampled to a quarter of its size
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    // A sample size of 4 keeps one pixel in four along each axis. A 4000x3000 photo
		    // decodes as 1000x750, about one sixteenth of the memory.
		    options.inSampleSize = 4;
		    // decodeFile returns null when the path cannot be decoded, and setImageBitmap(null)
		    // then shows no image.
		    Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);
		    
		    m_imgViewer.setImageBitmap(bmp);
	        return rootView;
	    }
}
