/*
 * Shows one list row per test device with its name, a connected or not-connected status and a
 * progress spinner on the last tapped row. The constructor reads the connected device's address
 * once from the application object, and getView compares each row's address with it. A tap first
 * goes to the optional OnTestItemClickListener, then marks that device as the only pending one and
 * redraws every row. The add and clear methods change the same list the base ArrayAdapter displays
 * and then ask it to redraw.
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

import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.util.TestDevice;

import java.util.ArrayList;

public class TestDeviceListAdapter extends ArrayAdapter<TestDevice> {

    private Typeface tf;
    private ArrayList<TestDevice> list;
    private ArrayList<TestDevice> clicks = new ArrayList<TestDevice>();
    private String connectedBluetoothDeviceAddress;
    private OnTestItemClickListener onItemClickListener;
    private String connectedDeviceAddrees;

    public static interface OnTestItemClickListener {
        public void OnTestItemClick(TestDevice testDevice);
    }

    public TestDeviceListAdapter(Context context, int textViewResourceId, ArrayList<TestDevice> objects) {
        super(context, textViewResourceId, objects);
        // This is the same list object handed to the ArrayAdapter constructor, so adding to it or
        // clearing it changes what the list shows.
        list = objects;
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/futura-condensed-extrabold.ttf");

        // The cast requires the application class to be FlashApp, otherwise construction throws
        // ClassCastException.
        FlashApp app = (FlashApp) getContext().getApplicationContext();
        TestDevice testDevice = app.getTestDevice();
        if (testDevice != null) {
            // The address is captured only here, so a device that connects later shows as
            // connected only in a newly built adapter; with no current device it stays null and
            // every row shows not connected.
            connectedDeviceAddrees = testDevice.getAddress();
        }
    }

    public void setOnTestItemClickListener(OnTestItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final TestDevice item = getItem(position);
        HoldView hold;

        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.item_device_list, null);
            hold = new HoldView(convertView, tf);
            convertView.setTag(hold);
        } else {
            hold = (HoldView) convertView.getTag();
        }

        // Recycled row views get bound to other positions, so the current item rides on the view's
        // tag and the click handler reads it back from there instead of from a captured position.
        hold.rlHold.setTag(item);
        hold.tvName.setText(item.getName());

        // Membership uses TestDevice equality, and after any tap the collection holds at most the
        // one tapped device.
        if (clicks.contains(item)) {
            hold.progressBar.setVisibility(View.VISIBLE);
        } else {
            hold.progressBar.setVisibility(View.GONE);
        }

        // The call is made on the item's address, so that address must be non-null; the connected
        // row hides the spinner even if it was the one tapped.
        if (item.getAddress().equals(connectedDeviceAddrees)) {
            hold.tvStatus.setText(R.string.device_connected);
            hold.progressBar.setVisibility(View.GONE);

        } else {
            hold.tvStatus.setText(R.string.device_not_connected);
        }

        hold.rlHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestDevice testDevice = (TestDevice) v.getTag();
                if (onItemClickListener != null && testDevice != null) {
                    onItemClickListener.OnTestItemClick(testDevice);
                }
                // Clearing before adding keeps a single pending device, and the full redraw hides
                // the spinner on whichever row was tapped before.
                clicks.clear();
                clicks.add(testDevice);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * A device already present is not added again, so repeated scan results do not duplicate rows.
     */
    public void addList(TestDevice device) {
        if (!list.contains(device)) {
            list.add(device);
        }
        connectedBluetoothDeviceAddress = "";
        notifyDataSetChanged();
    }

    public void addList(TestDevice device, String address) {
        if (!list.contains(device)) {
            list.add(device);
        }
        connectedBluetoothDeviceAddress = address;
        notifyDataSetChanged();
    }

    /**
     * Empties the shared backing list, so the view shows no rows after the redraw.
     */
    public void removeAll() {
        list.clear();
        connectedBluetoothDeviceAddress = "";
        notifyDataSetChanged();
    }

    public void refresh() {
        connectedBluetoothDeviceAddress = "";
        notifyDataSetChanged();
    }

    /**
     * Holds the row's child views so they are looked up once per inflated row; the bold typeface
     * is applied here only, since recycled rows keep it.
     */
    private class HoldView {

        protected TextView tvName, tvStatus;
        protected RelativeLayout rlHold;
        protected ProgressBar progressBar;

        public HoldView(View itemView, Typeface tf) {
            rlHold = (RelativeLayout) itemView.findViewById(R.id.rlHold);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

            tvName.setTypeface(tf, Typeface.BOLD);
        }
    }
}
