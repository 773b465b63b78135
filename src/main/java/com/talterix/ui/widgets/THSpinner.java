/*
 * Spinner that also notifies its OnItemSelectedListener when the already selected position is
 * selected again, which a plain Spinner does not report. Both setSelection overloads follow the
 * same steps: compare before delegating, then call the listener by hand only for a repeat
 * selection.
 */
package com.talterix.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class THSpinner extends Spinner {

    public THSpinner(Context context) {
        super(context);
    }

    public THSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public THSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // The comparison has to happen before super.setSelection, because afterwards the position
        // always equals the selection.
        boolean isSameView = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // A changed selection is left to the Spinner's own notification, so the listener is called
        // here only for a repeat and never twice for one change.
        if (isSameView && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(
                    this,
                    getSelectedView(),
                    position,
                    getSelectedItemId()
            );
    }

    @Override
    public void setSelection(int position) {
        // Same check as the animated overload: the comparison is taken before the selection is
        // applied, and the listener is only called by hand for a repeat.
        boolean isSameView = position == getSelectedItemPosition();
        super.setSelection(position);
        if (isSameView && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(
                    this,
                    getSelectedView(),
                    position,
                    getSelectedItemId()
            );
    }
}
