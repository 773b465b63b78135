/*
 * Reports an action on a list row with its adapter position as text, such as "position:4". The
 * direct parent is cast to AbsListView, and the factory checks that before creating this reader.
 */
package com.sysabex.sdk.factory;

import android.view.View;
import android.widget.AbsListView;

import com.sysabex.sdk.model.ApiFields;

public class ListViewItemReader extends AbstractViewReader {

    public ListViewItemReader(View view) {
        super(view);
        mElementTag = ApiFields.LIST_ITEM;
    }

    @Override
    public void performAction(String action) {
        AbsListView listView = (AbsListView)mView.getParent();
        int position = listView.getPositionForView(mView);

        EventTrackInfo ti = getTrackInfo();
        ti.mAction = action;
        ti.mText = "position:"+position;

        trackAction(ti.serialize());
    }
}
