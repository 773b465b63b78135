package com.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Locale;
import java.util.TreeMap;

/**
 * Stand-in for CountryPicker (com.countrypicker, not served): a dialog listing the ISO countries
 * by name, in alphabetical order; a tap hands the name and code to the listener.
 */
public class CountryPicker extends DialogFragment {

	private CountryPickerListener mListener;

	public static CountryPicker newInstance(String title) {
		CountryPicker picker = new CountryPicker();
		Bundle args = new Bundle();
		args.putString("title", title);
		picker.setArguments(args);
		return picker;
	}

	public void setListener(CountryPickerListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final TreeMap<String, String> countries = new TreeMap<String, String>();
		for (String code : Locale.getISOCountries()) {
			countries.put(new Locale("", code).getDisplayCountry(), code);
		}
		final String[] names = countries.keySet().toArray(new String[0]);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onSelectCountry(names[which], countries.get(names[which]));
					}
				})
				.create();
	}
}
