/*
 * Wraps an activity's original window callback, forwarding every call to it and returning its
 * results unchanged, with logging and touch tracking added. Key presses are logged on key down,
 * and focus changes are logged after forwarding. Each touch is delivered to the original callback
 * first and then analysed. On a finger-down, the analysis finds the first touchable view under the
 * point, counts its position among earlier touchables of the same class, and hands it to the
 * reader from UTViewFactory as a "touch" action.
 */
package com.sysabex.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.ActionMode;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.sysabex.sdk.factory.AbstractViewReader;
import com.sysabex.sdk.factory.UTViewFactory;

import java.util.ArrayList;

class UTCallBack implements Window.Callback {

  /**
   * Captured once in the constructor; each touch lookup searches its touchable descendants.
   */
  private View decorView;
  /**
   * The callback the window had before this wrapper was installed; every override forwards to it.
   */
  private Window.Callback oldCallback;
  private Activity mActivity;
  private static final String TAG = "SYSABEX";

  public UTCallBack(Activity activity, Window.Callback callback) {
    oldCallback = callback;
    mActivity = activity;
    decorView = mActivity.getWindow().getDecorView();
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    return oldCallback.dispatchGenericMotionEvent(event);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      Log.i(TAG, "Key pressed with code - " + event.getKeyCode());
    }
    return oldCallback.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchKeyShortcutEvent(KeyEvent event) {
    return oldCallback.dispatchKeyShortcutEvent(event);
  }

  @Override
  public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
    return oldCallback.dispatchPopulateAccessibilityEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // The original callback runs first, so the app handles the touch before the analysis, and its
    // result is returned whether or not a view is found.
    boolean eventResult = oldCallback.dispatchTouchEvent(event);
    processEvent(event);
    return eventResult;
  }

  @Override
  public boolean dispatchTrackballEvent(MotionEvent event) {
    return oldCallback.dispatchTrackballEvent(event);
  }

  @Override
  public View onCreatePanelView(int featureId) {

    return oldCallback.onCreatePanelView(featureId);
  }

  @Override
  public boolean onCreatePanelMenu(int featureId, Menu menu) {

    return oldCallback.onCreatePanelMenu(featureId, menu);
  }

  @Override
  public boolean onPreparePanel(int featureId, View view, Menu menu) {

    return oldCallback.onPreparePanel(featureId, view, menu);
  }

  @Override
  public boolean onMenuOpened(int featureId, Menu menu) {

    return oldCallback.onMenuOpened(featureId, menu);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {

    return oldCallback.onMenuItemSelected(featureId, item);
  }

  @Override
  public void onWindowAttributesChanged(WindowManager.LayoutParams params) {

    oldCallback.onWindowAttributesChanged(params);
  }

  @Override
  public void onContentChanged() {

    oldCallback.onContentChanged();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    oldCallback.onWindowFocusChanged(hasFocus);
    Log.i(TAG, mActivity.getLocalClassName() + (hasFocus ? " gain a focus" : " lost a focus"));
  }

  @Override
  public void onAttachedToWindow() {

    oldCallback.onAttachedToWindow();
  }

  @Override
  public void onDetachedFromWindow() {

    oldCallback.onDetachedFromWindow();
  }

  @Override
  public void onPanelClosed(int featureId, Menu menu) {

    oldCallback.onPanelClosed(featureId, menu);
  }

  @Override
  public boolean onSearchRequested() {
    return oldCallback.onSearchRequested();
  }

  @Override
  public boolean onSearchRequested(SearchEvent searchEvent) {
    return oldCallback.onSearchRequested(searchEvent);
  }

  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {

    return oldCallback.onWindowStartingActionMode(callback);
  }

  @Override
  public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
    return oldCallback.onWindowStartingActionMode(callback, type);
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {

    oldCallback.onActionModeStarted(mode);
  }

  @Override
  public void onActionModeFinished(ActionMode mode) {
    oldCallback.onActionModeFinished(mode);
  }

  private void processEvent(InputEvent event) {
    if (event instanceof MotionEvent) {
      processMotionEvent((MotionEvent) event);
    }
  }

  private void processMotionEvent(MotionEvent event) {
    // Only the initial finger-down is analysed; moves, ups and additional pointers are ignored.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      ArrayList<View> views = decorView.getTouchables();
      // Event coordinates at the window callback are in the root view's frame, the same frame
      // getGlobalVisibleRect reports in, so they can be compared directly.
      int x = (int) event.getX();
      int y = (int) event.getY();

      Rect rect = new Rect();
      // Find touched view
      View touchedView = null;
      for (View view : views) {
        // Skips views that reject this event through their touch filter, such as views set to
        // ignore touches while obscured.
        if (!view.onFilterTouchEventForSecurity(event)) {
          continue;
        }
        view.getGlobalVisibleRect(rect);
        if (rect.contains(x, y)) {
          touchedView = view;
          // The first match in getTouchables order wins, so when views overlap, the earlier one in
          // that order is taken.
          break;
        }
      }
      if (touchedView == null) {
        return;
      }
      try {
        // Index of the touched view among touchables of the same class
        int itemNumber = 0;
        // Counts same-class touchables before the touched one by simple class name: with
        // touchables [Button A, TextView, Button B], a touch on Button B gives itemNumber 1.
        for (View view : views) {
          if (view.equals(touchedView)) {
            break;
          }
          if (view.getClass().getSimpleName().equals(touchedView.getClass().getSimpleName())) {
            itemNumber++;
          }
        }
        // When no reader exists for the view's type, the touch is not reported; exceptions from
        // the lookup or the action are printed and do not reach the app's event handling.
        AbstractViewReader viewReader = UTViewFactory.getViewReader(touchedView);
        if (viewReader != null) {
	      viewReader.setParent(mActivity);
	      viewReader.setItemNumber(itemNumber);
          viewReader.performAction("touch");
        }

      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }
}
