package com.sysabex.sdk.utility;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the process's window views and the views of a given class in a view tree.
 */
public class ViewHelper {

	/**
	 * The root views of every window of this process, oldest first, read from the window manager.
	 */
	@SuppressWarnings("unchecked")
	public View[] getWindowDecorViews() {
		try {
			// WindowManagerGlobal is found by name and its mViews field read by reflection. Any
			// failure gives an empty array, not an exception.
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			List<View> list = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
			// The result is a copy, so windows added or removed later don't change it.
			return list.toArray(new View[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return new View[0];
		}
	}

	/**
	 * The newest shown activity window, or null.
	 */
	public View getRecentDecorView(View[] views) {
		for (int i = views.length - 1; i >= 0; i--) {
			// The view's class is matched by name suffix, and only a shown one counts.
			if (views[i].isShown() && views[i].getClass().getName().endsWith("DecorView")) {
				return views[i];
			}
		}
		return null;
	}

	/**
	 * The views in parent's tree of exactly that class, or also of its subclasses.
	 */
	public <T extends View> ArrayList<T> getCurrentViews(Class<T> classToFilterBy, View parent, boolean includeSubclasses) {
		ArrayList<T> result = new ArrayList<T>();
		addViews(result, classToFilterBy, parent, includeSubclasses);
		return result;
	}

	private <T extends View> void addViews(ArrayList<T> result, Class<T> classToFilterBy, View view, boolean includeSubclasses) {
		// Without subclasses, the class must match exactly.
		if (includeSubclasses ? classToFilterBy.isInstance(view) : view.getClass() == classToFilterBy) {
			result.add(classToFilterBy.cast(view));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// The tree is walked depth-first, so a parent comes before its children in the result.
			for (int i = 0; i < group.getChildCount(); i++) {
				addViews(result, classToFilterBy, group.getChildAt(i), includeSubclasses);
			}
		}
	}
}
