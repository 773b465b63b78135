/*
 * Shows a date picker bound to a TextView that holds dates as dd.MM.yyyy. The dialog opens on the
 * date already in the view, or on a default date, and writes the chosen date back in the same
 * format. The view's id is kept in the arguments so that a recreated fragment can find the view
 * again in its activity.
 */
package com.talterix.common;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {
    private TextView mEditTextDate;
    private int mYear;
    /**
     * Zero-based, like Calendar.MONTH and the picker's month.
     */
    private int mMonth;
    private int mDay;

    // The framework recreates the fragment through this constructor; the TextView is then found
    // again by the id kept in the arguments.
    public DatePickerFragment() {
    }

    public DatePickerFragment(TextView editTextDate) {
        mEditTextDate = editTextDate;
        Bundle arguments = new Bundle();
        arguments.putInt("text_view_id", editTextDate.getId());
        setArguments(arguments);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The view field is null after recreation, so the view is found again by the id kept in the
      // arguments.
      if (mEditTextDate == null) {
          mEditTextDate = (TextView) getActivity().findViewById(getArguments().getInt("text_view_id"));
      }
      Calendar calendar = Calendar.getInstance();
      String date = mEditTextDate.getText().toString();
      
      // An empty field opens the picker on today's day and month, 35 years back.
      if(date.equals("")){
          mYear  = calendar.get(Calendar.YEAR) - 35;
          mMonth = calendar.get(Calendar.MONTH);
          mDay   = calendar.get(Calendar.DAY_OF_MONTH);        
      } else {
          // The text is split on a literal dot: "05.03.1990" gives day 5, month index 2 and year
          // 1990. A non-numeric part or fewer than three parts falls into the catch and opens on
          // today.
          String[] d = date.split("\\" + "." );
          
          try{              
              mYear  = Integer.parseInt(d[2]);
              mMonth = Integer.parseInt(d[1]) - 1;
              mDay   = Integer.parseInt(d[0]);
              
          } catch (Exception ex) {
              mYear  = calendar.get(Calendar.YEAR);
              mMonth = calendar.get(Calendar.MONTH);
              mDay   = calendar.get(Calendar.DAY_OF_MONTH);          
          }
      }
     
      DatePickerDialog picker = new DatePickerDialog(getActivity(), this, mYear, mMonth, mDay);
      // Dates after today cannot be picked.
      picker.getDatePicker().setMaxDate(new Date().getTime());
      return picker;
    }
    
    @SuppressLint("SimpleDateFormat")
	@Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.YEAR, year);
      // The picker's zero-based month is used as is, so month 2 is formatted as "03".
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DAY_OF_MONTH, day);
      
      SimpleDateFormat format = new SimpleDateFormat();
      format.applyPattern("dd.MM.yyyy");
      String date = format.format(calendar.getTime());
     
      mEditTextDate.setText(date);
    }
}
