/*
 * Shows a list of DeviceTest items, each row holding a bold name and a progress bar that appears
 * only on the row the user last tapped. A tap passes the row's item to the registered
 * OnItemClickListener, makes that item the only entry in the clicked set and redraws the list so
 * the previous row hides its bar. The adapter keeps the caller's list, so addList changes that
 * same list. Rows are reused through a HoldView kept as the view tag, and the typeface loaded in
 * the constructor is applied once per new holder.
 */
package com.talterix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.ble.util.DeviceTest;

import java.util.ArrayList;

public class DeviceListTestAdapter extends ArrayAdapter<DeviceTest> {

    private OnItemClickListener onItemClickListener;
    /**
     * Holds at most one item after any tap (the last tapped one); getView shows the progress bar
     * only for items in it, matched with equals.
     */
    private ArrayList<DeviceTest> clicks;
    private ArrayList<DeviceTest> list;

    Typeface tf;

    public DeviceListTestAdapter(Context context, int resource,
                                 ArrayList<DeviceTest> objects) {
        super(context, resource, objects);
        clicks = new ArrayList<>();
        // The same list object given to super, so items added through addList are what getItem and
        // getCount see.
        list = objects;
        tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/futura-condensed-extrabold.ttf");

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HoldView holdView = null;
        DeviceTest item = getItem(position);
        if (convertView == null) {
            // Inflated without a parent, and a holder is built only for new rows; recycled rows
            // reuse the holder found in their tag.
            convertView = View.inflate(getContext(),
                    R.layout.item_device_list, null);
            holdView = new HoldView(convertView, tf);
            convertView.setTag(holdView);

        } else {
            holdView = (HoldView) convertView.getTag();
        }

        // The item is stored on the clickable layout so the listener reads the item bound now, not
        // the one the row held when the listener was first attached.
        holdView.rlHold.setTag(item);
        holdView.tvName.setText(item.getName());

        if (clicks.contains(item)) {
            holdView.progressBar.setVisibility(View.VISIBLE);
        } else {
            holdView.progressBar.setVisibility(View.GONE);
        }

        holdView.rlHold.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is re-created on each bind and reads the item from the view's tag
                // at click time.
                DeviceTest tag = (DeviceTest) v.getTag();
                if (DeviceListTestAdapter.this.onItemClickListener != null && tag != null) {

                    DeviceListTestAdapter.this.onItemClickListener.OnItemClick(tag);
                }
                // Clearing before adding keeps a single selection, and the selection changes even
                // when no listener is set; the redraw hides the bar on the row tapped before.
                clicks.clear();
                clicks.add(tag);
                DeviceListTestAdapter.this.notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private void setProgress(DeviceTest deviceTest) {
    }

    public void addList(DeviceTest test){
        // Duplicates are found with equals, so an equal item is not added twice, but the list is
        // redrawn either way.
        if(!list.contains(test))
            list.add(test);
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    private class HoldView {

        protected RelativeLayout rlHold;
        protected TextView tvName;
        protected TextView tvStatus;
        protected ProgressBar progressBar;

        public HoldView(View view, Typeface tf) {
            rlHold = (RelativeLayout) view.findViewById(R.id.rlHold);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            // Bold style is applied on top of the asset font, once per new row.
            tvName.setTypeface(tf, Typeface.BOLD);

        }

    }

    /**
     * Callback that receives the item of the tapped row.
     */
    public interface OnItemClickListener {
        public void OnItemClick(DeviceTest item);
    }

}
