package com.countrypicker;

/**
 * Stand-in for CountryPicker's listener (com.countrypicker, not served): gets the picked
 * country's name and ISO code.
 */
public interface CountryPickerListener {
	void onSelectCountry(String name, String code);
}
