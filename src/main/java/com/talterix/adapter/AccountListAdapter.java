/*
 * Lists strings in the item_list_friends layout, reusing recycled row views. Each row's text is
 * set from the item at its position, using the bold condensed font.
 */
package com.talterix.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talterix.R;

import java.util.ArrayList;

/**
 * Rows of the account screen (name, email), one text each in the bold condensed font.
 */
public class AccountListAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	private Typeface tf;

	public AccountListAdapter(Context context, ArrayList<String> list) {
		super(context, 0, list);
		mInflater = LayoutInflater.from(context);
		// The font is loaded once per adapter from the assets, not once per row.
		tf = Typeface.createFromAsset(context.getAssets(), "fonts/futura-condensed-extrabold.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused as it is; only a missing row is inflated.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.item_list_friends, parent, false);
		}
		TextView tvText = (TextView) rowView.findViewById(R.id.tvFriendName);
		tvText.setText(getItem(position));
		// Set on every call because a recycled row may not have the font applied yet.
		tvText.setTypeface(tf, Typeface.BOLD);
		return rowView;
	}
}
