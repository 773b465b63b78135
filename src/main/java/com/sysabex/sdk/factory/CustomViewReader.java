/*
 * Fallback reader for views that match no other reader; it sets no text, so its events carry no
 * text key.
 */
package com.sysabex.sdk.factory;

import android.view.View;

import com.sysabex.sdk.model.ApiFields;

public class CustomViewReader extends AbstractViewReader {
    public CustomViewReader(View view) {
        super(view);
        mElementTag = ApiFields.CUSTOM_VIEW;
    }


    @Override
    public void performAction(String action) {
        EventTrackInfo ti = getTrackInfo();
        ti.mAction = action;

        trackAction(ti.serialize());
    }
}
