/*
 * Reports an action on a plain text view, using its displayed text; edit fields and buttons, also
 * text views, get their own readers.
 */
package com.sysabex.sdk.factory;

import android.widget.TextView;

import com.sysabex.sdk.model.ApiFields;

public class TextViewReader extends AbstractViewReader<TextView> {
    public TextViewReader(TextView view) {
        super(view);
        mElementTag = ApiFields.TEXT_VIEW;
    }

    public void performAction(String action) {
        EventTrackInfo ti = getTrackInfo();
        ti.mAction = action;
        ti.mText = mView.getText().toString();

        trackAction(ti.serialize());
    }
}
