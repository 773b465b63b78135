/*
 * Reports an action on any compound button, tagged as a check box whatever its subclass, with the
 * text "checked=true" or "checked=false" read at call time.
 */
package com.sysabex.sdk.factory;

import android.widget.CompoundButton;

import com.sysabex.sdk.model.ApiFields;

class CompoundButtonViewReader extends AbstractViewReader<CompoundButton>{
    public CompoundButtonViewReader(CompoundButton view) {
        super(view);
        mElementTag = ApiFields.CHECK_BOX;
    }

    public void performAction(String action) {
        EventTrackInfo ti = getTrackInfo();
        ti.mAction = action;
        ti.mText = "checked="+mView.isChecked();

        trackAction(ti.serialize());
    }
}
