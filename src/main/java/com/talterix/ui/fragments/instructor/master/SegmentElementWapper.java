/*
 * Drives one value control: a HorizontalPicker flanked by left and right arrows, with currentValue
 * kept as the picker's selected index. Arrow taps, picker selection changes and setValue all
 * report the new index to a single OnValueChangeListener. Arrow taps and setValue keep to an
 * inclusive limit range, while picker selections do not. Holding an arrow starts a Handler loop
 * that repeats that arrow's click until the touch ends. No step repeats while no listener is
 * registered.
 */
package com.talterix.ui.fragments.instructor.master;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterix.R;
import com.obvetor.ui.HorizontalPicker;

import java.util.List;

public class SegmentElementWapper implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener,HorizontalPicker.OnSelectionChangedListener {

	private static final long LONG_DURATION = 200;
	private static final long SHORT_DURATION = 66;

	public ImageView imageTarget;
	public TextView textViewVaule;
	private View viewLeftArrow;
	private View viewRightArrow;
	public HorizontalPicker picker;

	/**
	 * -1 means no value has been set yet; limit holds an inclusive minimum and maximum and
	 * defaults to 0 to 0.
	 */
	private int currentValue = -1;
	private int[] limit = new int[]{0,0};

	private Context context;
	private OnValueChangeListener listener;
	private View root;
	private View viewActived;
	private boolean isLongPressed = false;
	private int count = 0;

	// repeats the arrow click while held, speeding up after a few steps
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Each message makes one step and then reschedules itself; onTouch ends the loop by
			// clearing isLongPressed. The long press posts the first message at 200 ms and count
			// reaches 5 after the fifth step, so the first five steps come 200 ms apart and later
			// ones 66 ms apart.
			if(isLongPressed && listener != null ){

				onClick(viewActived);

				count++;
				if(count < 5){
				handler.sendEmptyMessageDelayed(0, LONG_DURATION);		
				}else{
				handler.sendEmptyMessageDelayed(0, SHORT_DURATION);							
				}
			}
			return false;
		}
	});
	
	public SegmentElementWapper(Context context,View root) {
		super();
		this.context = context;
		this.root = root;
		findViews();
		// Arrows repeat while held unless setFastValueChange(false) is called.
		setFastValueChange(true);
	}

	public void setValues(List<String> datas){
     picker.setData(datas);
    }
	
	private void findViews() {
		imageTarget = (ImageView)root.findViewById(R.id.image_target);
		textViewVaule = (TextView)root.findViewById(R.id.textView_vaule);
		viewLeftArrow = root.findViewById(R.id.view_left_arrow);
		viewRightArrow = root.findViewById(R.id.view_right_arrow);
		picker = (HorizontalPicker)root.findViewById(R.id.picker);

		viewLeftArrow.setOnClickListener(this);
		viewRightArrow.setOnClickListener(this);
		picker.setOnSelectionChangedListener(this);
	}
	
	public void setFastValueChange(boolean isFast){
		if(isFast){
			viewLeftArrow.setOnLongClickListener(this);
			viewRightArrow.setOnLongClickListener(this);	
	
			viewLeftArrow.setOnTouchListener(this);
			viewRightArrow.setOnTouchListener(this);	
		}else{
			// Clearing both listeners leaves the arrows stepping only on a tap.
			viewLeftArrow.setOnLongClickListener(null);
			viewRightArrow.setOnLongClickListener(null);	
		
			viewLeftArrow.setOnTouchListener(null);
			viewRightArrow.setOnTouchListener(null);	
		}
	}

	public int getValue() {
		return currentValue;
	}


	public void setValue(int value) {
		// Ignores equal or out-of-range values, so with a limit of 0 to 10 a call with 11 does
		// nothing; it stores the value and notifies but does not move the picker.
		if(this.currentValue != value && value >= limit[0] && value <= limit[1]){
			this.currentValue = value;
		
			if(listener != null)
				listener.onValueChange(this,currentValue);
		}
	}

	public void setLimit(int[] limit) {
		// Keeps the caller's array, so later changes to it change the bounds.
		this.limit = limit;
	}

	public void applyColor(int color){
		imageTarget.setColorFilter(color);
		textViewVaule.setTextColor(color);
		picker.setColor(color);
	}

	public void registerOnValueChangeListener(OnValueChangeListener listener){
		this.listener = listener;
	}
	
	public interface OnValueChangeListener{
		public void onValueChange(SegmentElementWapper wrapper,int value);
	}

	@Override
	public void onClick(View v) {
		// Reads the picker first so a step starts from the index on screen; at a bound, such as
		// index 0 with a minimum of 0, the left arrow changes nothing.
		currentValue = picker.getSelectedIndex();
		if(v == viewLeftArrow ){
			
			if(currentValue-1 >= limit[0]){
				currentValue -- ;
				picker.setSelectedIndex(currentValue);
				if(listener != null)
					listener.onValueChange(this,currentValue);
			}
			
		}else if(v == viewRightArrow){
			
			if(currentValue+1 <= limit[1]){
				currentValue ++ ;
				picker.setSelectedIndex(currentValue);
				if(listener != null)
					listener.onValueChange(this,currentValue);
				
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if(v == viewLeftArrow ){
			
			viewActived = viewLeftArrow;
		}else if(v == viewRightArrow){
			
			viewActived = viewRightArrow;
		}
		
		isLongPressed = true;
		// Resetting count makes each new hold start again at the slow rate.
		count = 0;
		handler.sendEmptyMessageDelayed(0, LONG_DURATION);
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_UP, or a cancelled gesture, stops the repeat.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			isLongPressed = false;
		}
		// Returning false lets the views' own click and long-click handling still receive the
		// events.
		return false;
	}

	@Override
	public void selectionChanged(View pickerView, int newIndex) {
		// Picker selections are passed on without checking limit.
		currentValue = picker.getSelectedIndex();
		if(listener != null)
			listener.onValueChange(SegmentElementWapper.this,picker.getSelectedIndex());
	}

	
}
