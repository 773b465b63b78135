/*
 * Reports an action on a button, using the caption it shows at the moment of the call as the event
 * text.
 */
package com.sysabex.sdk.factory;

import android.widget.Button;

import com.sysabex.sdk.model.ApiFields;

public class ButtonViewReader extends AbstractViewReader<Button> {

    public ButtonViewReader(Button view) {
        super(view);
        mElementTag = ApiFields.BUTTON;
    }

    public void performAction(String action) {
        EventTrackInfo ti = getTrackInfo();
        ti.mAction = action;
        ti.mText = mView.getText().toString();

        trackAction(ti.serialize());
    }
}
