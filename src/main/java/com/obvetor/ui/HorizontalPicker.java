/*
 * Draws a list of strings side by side, one every 64 dp, centred on the selected index and shifted
 * by the drag offset. A GestureDetector turns drags into offset changes and index steps, and turns
 * taps into direct picks. Touch changes the index only through select, which also notifies the
 * listener. When the finger lifts or the gesture is cancelled, the offset is cleared so the strip
 * returns to the selected value.
 */
package com.obvetor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of values with the selected one in the middle. Dragging moves the selection
 * one value per item width; tapping a value selects it. Each change is reported to the listener.
 */
public class HorizontalPicker extends View {

	public interface OnSelectionChangedListener {
		void selectionChanged(View pickerView, int newIndex);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	/**
	 * The distance between neighbouring values in pixels, converted from 64 dp. Both drawing and
	 * touch handling use it.
	 */
	private final float mItemWidth;
	private List<String> mData = new ArrayList<String>();
	private int mSelectedIndex;
	/** How far the strip is dragged from the selected value, in pixels (positive: to the left). */
	private float mOffset;
	private OnSelectionChangedListener mListener;

	public HorizontalPicker(Context context) {
		this(context, null);
	}

	public HorizontalPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
		mItemWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to deliver the scroll and tap
				// events.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, so moving the finger left
				// increases the offset and moves toward higher indices.
				mOffset += distanceX;
				// Example with a 128 px item width: an offset of 200 gives round(1.5625) = 2
				// steps. From index 3 this moves to 5 if the list has one, and the offset becomes
				// 200 - 256 = -56. At either end of the list the clamp leaves the index unchanged,
				// so the offset keeps growing.
				int steps = Math.round(mOffset / mItemWidth);
				int index = Math.max(0, Math.min(mData.size() - 1, mSelectedIndex + steps));
				mOffset -= (index - mSelectedIndex) * mItemWidth;
				select(index);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// The tap position relative to the centre is measured in item widths. A tap 150 px
				// right of centre with a 128 px width gives +1.
				int index = mSelectedIndex + Math.round((e.getX() - getWidth() / 2f) / mItemWidth);
				// A tap beyond the first or last value is ignored.
				if (index >= 0 && index < mData.size()) {
					select(index);
				}
				return true;
			}
		});
	}

	public void setData(List<String> data) {
		mData = data;
		// Keeps the index within the new list. For an empty list it becomes 0 when it was 0 or
		// more.
		mSelectedIndex = Math.min(mSelectedIndex, Math.max(0, data.size() - 1));
		invalidate();
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	/**
	 * Does not call the listener; only touch selections do.
	 */
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		invalidate();
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		mListener = listener;
	}

	private void select(int index) {
		if (index != mSelectedIndex) {
			mSelectedIndex = index;
			invalidate();
			if (mListener != null) {
				mListener.selectionChanged(this, index);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// The strip settles on the selected value when the finger lifts.
			mOffset = 0;
			invalidate();
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred height is two lines of font spacing, which resolveSize reconciles with the
		// parent's constraint.
		int height = (int) (mPaint.getFontSpacing() * 2);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int alpha = mPaint.getAlpha();
		// ascent is negative, so this baseline centres the text vertically in the view.
		float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f;
		for (int i = 0; i < mData.size(); i++) {
			// Example: with a width of 720, a 128 px item width, index 3 selected and no offset,
			// value 4 is drawn at 360 + 128 = 488.
			float x = getWidth() / 2f + (i - mSelectedIndex) * mItemWidth - mOffset;
			// Only values within one item width of the view's edges are drawn.
			if (x > -mItemWidth && x < getWidth() + mItemWidth) {
				// Values beside the selected one are drawn faded.
				mPaint.setAlpha(i == mSelectedIndex ? alpha : alpha / 3);
				canvas.drawText(mData.get(i), x, y, mPaint);
			}
		}
		// Restores the alpha so a colour set through setColor keeps its own alpha on the next
		// draw.
		mPaint.setAlpha(alpha);
	}
}
