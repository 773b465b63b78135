package com.sysabex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps each resumed activity's window callback so touches and keys can be observed, and puts the
 * original back when the activity stops.
 */
class UTActivityLifecycle implements Application.ActivityLifecycleCallbacks {

  /**
   * Lazily created without synchronization.
   */
  private static UTActivityLifecycle sInstance;
  private static final String LIBRARY_PACKAGE_NAME = "com.sysabex";
  private Window.Callback oldActivityCallBack;
  private Map<Activity, Window.Callback> callbacks = new HashMap<>();

  public static UTActivityLifecycle instance() {
    if (sInstance == null) {
      sInstance = new UTActivityLifecycle();
    }
    return sInstance;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Activities whose local class name contains the library package are left unwrapped, and a
    // window resumed again without a stop keeps its wrapper.
    if (!activity.getLocalClassName().contains(LIBRARY_PACKAGE_NAME)
        && !callbacks.containsKey(activity)) {
      oldActivityCallBack = activity.getWindow().getCallback();
      // Keyed by the activity, so each live instance of one activity class has its own entry.
      callbacks.put(activity, oldActivityCallBack);
      activity.getWindow().setCallback(new UTCallBack(activity, oldActivityCallBack));
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (!activity.getLocalClassName().contains(LIBRARY_PACKAGE_NAME)) {
      // Puts the original callback back so it can be captured again on the next resume without
      // wrapping a wrapper.
      Window.Callback callback = callbacks.remove(activity);
      if (callback != null) {
        activity.getWindow().setCallback(callback);
      }
    }
  }

}
