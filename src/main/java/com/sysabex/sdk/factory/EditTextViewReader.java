/*
 * Reports an action on an edit field, using the field's current contents, whatever the user has
 * typed, as the event text.
 */
package com.sysabex.sdk.factory;

import android.widget.EditText;

import com.sysabex.sdk.model.ApiFields;

public class EditTextViewReader extends AbstractViewReader<EditText> {

    public EditTextViewReader(EditText view) {
        super(view);
        mElementTag = ApiFields.EDIT_TEXT;
    }

    public void performAction(String action) {
        EventTrackInfo ti = getTrackInfo();
        ti.mAction = action;
        ti.mText = mView.getText().toString();

        trackAction(ti.serialize());
    }
}
