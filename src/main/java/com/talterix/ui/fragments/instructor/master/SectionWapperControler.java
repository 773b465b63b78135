/*
 * Lets the user reorder the child rows of a `LinearLayout` by long-press dragging. `reBuild`
 * records the children in order and attaches this object's touch, long-click and drag listeners to
 * each of them. `onTouch` remembers where a press began, and `onLongClick` starts a drag whose
 * shadow is anchored at that point and hides the real row. Each row the drag enters swaps its
 * on-screen Y position and list slot with the dragged row and reports the two indices to the swap
 * listener. The end event restores the dragged row and notifies the drop listener. `reBuild` has
 * to be called again whenever the layout's children change.
 */
package com.talterix.ui.fragments.instructor.master;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.talterix.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SectionWapperControler implements View.OnLongClickListener, View.OnDragListener,
		View.OnTouchListener {
	/**
	 * Draws the shadow from a bitmap snapshot of the dragged row taken when the drag starts, so
	 * later changes to the row do not appear in the shadow.
	 */
	private static class MyDragShadowBuilder extends View.DragShadowBuilder {

		private Bitmap bitmap;
		private Drawable drawable;
		private PointF pointTouch;

		public MyDragShadowBuilder(View v, PointF pointTouch) {
			super(v);
			this.pointTouch = pointTouch;
			bitmap = getBitmapFromView(v);
			drawable = new BitmapDrawable(v.getContext().getResources(), bitmap);
		}

		@Override
		public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
			// shadow is slightly larger than the dragged view
			int width = getView().getWidth() + getView().getWidth() / 15;
			int height = getView().getHeight() + getView().getHeight() / 15;
			drawable.setBounds(0, 0, width, height);

			// set value to Size
			outShadowSize.set(width, height);
			outShadowTouchPoint.set((int) pointTouch.x + getView().getWidth() / 30,
					(int) pointTouch.y + getView().getHeight() / 30);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			drawable.draw(canvas);
		}
	}

	public interface OnSegmentDropListener {

		void onSegmentDroped();
	}

	public interface OnSegmentSwapListener {
		void onSegmentSwaped(int firstIndex, int secondIndex);
	}

	/**
	 * Paints the background, or white when there is none, and then the view onto a bitmap of the
	 * view's size; the view must already be laid out, because `Bitmap.createBitmap` rejects a zero
	 * width or height.
	 */
	public static Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Drawable drawable = view.getBackground();
		if (drawable != null) {
			drawable.draw(canvas);
		} else {
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return bitmap;
	}

	private LinearLayout layoutListRoutine;

	private List<View> segmentViews;
	private OnSegmentSwapListener listener;
	private OnSegmentDropListener dropListener;

	public SectionWapperControler(LinearLayout layoutSegments) {
		this.layoutListRoutine = layoutSegments;
		segmentViews = new ArrayList<View>();
		reBuild();
	}

	/**
	 * `segmentViews` is cleared and refilled from the current children, so its order matches the
	 * child order only right after this call.
	 */
	public void reBuild() {
		// set touch listerner
		segmentViews.clear();

		for (int i = 0; i < layoutListRoutine.getChildCount(); i++) {
			View segmentView = layoutListRoutine.getChildAt(i);
			segmentViews.add(segmentView);
			segmentView.setOnLongClickListener(this);
			segmentView.setOnDragListener(this);
			segmentView.setOnTouchListener(this);
		}
		if (!segmentViews.isEmpty()) {
			segmentViews.get(0).setOnDragListener(this);
		}
	}

	public void registerOnSegmentSwapListener(OnSegmentSwapListener listener) {
		this.listener = listener;
	}

	public void registerOnSegmentDropListener(OnSegmentDropListener listener) {
		this.dropListener = listener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			PointF pointTouch = new PointF(x, y);
			// The touch-down point is stored under the `R.string.search` tag key for `onLongClick`
			// to read; returning false lets the view's normal long-click detection continue.
			view.setTag(R.string.search, pointTouch);
		}
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		PointF pointTouch = (PointF) v.getTag(R.string.search);
		// A long-click without a touch-down (keyboard, D-pad, accessibility) anchors the shadow
		// at the view's centre.
		if (pointTouch == null) {
			pointTouch = new PointF(v.getWidth() / 2f, v.getHeight() / 2f);
		}
		View.DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(v, pointTouch);
		// The row itself is passed as local state, which `onDrag` reads back to tell a drag of one
		// of these rows from any other. Alpha 0 hides the real row while its shadow moves.
		v.startDrag(null, shadowBuilder, v, 0);
		v.setAlpha(0.0f);
		return true;
	}

	@Override
	public boolean onDrag(View targetView, DragEvent event) {
		View movedView = (View) event.getLocalState();
		// Ignores drags that did not start from a row in this layout, such as another app's, which
		// carry no local state.
		if (movedView == null || movedView.getParent() != layoutListRoutine) {
			return false;
		}
		switch (event.getAction()) {
		// Accepting `ACTION_DRAG_STARTED` is what makes every row receive the later enter and end
		// events.
		case DragEvent.ACTION_DRAG_STARTED:
			return true;
		case DragEvent.ACTION_DRAG_ENTERED: {
			// Only the Y positions are swapped, not the child order, so `segmentViews` tracks the
			// visual order. Example: dragging the row in slot 0 onto the row in slot 2 swaps those
			// list entries and reports (0, 2).
			float tempY = movedView.getY();
			movedView.setY(targetView.getY());
			targetView.setY(tempY);

			// swap index
			int indexMovedView = segmentViews.indexOf(movedView);
			int indextargetView = segmentViews.indexOf(targetView);
			Collections.swap(segmentViews, indexMovedView, indextargetView);
			// notify to List Data
			if (listener != null) {
				listener.onSegmentSwaped(indexMovedView, indextargetView);
			}
		}
			return true;
		// The drop is accepted without doing anything, because the rows were already swapped while
		// entering them and the cleanup happens on `ACTION_DRAG_ENDED`.
		case DragEvent.ACTION_DROP:
			return true;
		case DragEvent.ACTION_DRAG_ENDED: {
			// However the drag ends (a drop on a row or elsewhere, or a cancel), the dragged row's own
			// end event makes it visible again (alpha 1.0) and notifies the drop listener.
			if (targetView == movedView) {
				targetView.setAlpha(1.0f);
				if (dropListener != null) {
					dropListener.onSegmentDroped();
				}
			}
		}
			return true;
		default:
			return false;
		}
	}

}
