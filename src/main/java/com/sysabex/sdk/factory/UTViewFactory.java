/*
 * Picks the reader for a view by testing the most specific cases first, and returns null for a
 * null view. Callers still set the item number and the parent on the result.
 */
package com.sysabex.sdk.factory;

import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class UTViewFactory {

    public static AbstractViewReader getViewReader(View view) {
        AbstractViewReader viewReader = null;
        if(view == null) {
            return null;
        }

        // A view inside a list counts as a list item whatever its own type. CompoundButton is
        // tested before Button, and EditText before TextView, because each is a subclass of the
        // later one.
        if (view.getParent() != null && view.getParent() instanceof AbsListView) {
            viewReader = new ListViewItemReader(view);
        } else if(view instanceof CompoundButton) {
            viewReader = new CompoundButtonViewReader((CompoundButton)view);
        } else if(view instanceof Button) {
            viewReader = new ButtonViewReader((Button)view);
        } else if(view instanceof EditText) {
            viewReader = new EditTextViewReader((EditText)view);
        } else if(view instanceof TextView) {
            viewReader = new TextViewReader((TextView)view);
        } else {
            viewReader = new CustomViewReader(view);
        }

        return viewReader;
    }
}
