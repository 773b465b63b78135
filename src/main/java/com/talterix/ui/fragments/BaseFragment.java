/*
 * Each helper looks up the host activity and forwards the call to it only when the fragment is
 * attached and the host is a BaseActivity. The forwarded calls cover the action bar title, icons
 * and visibility, transition animations and back handling. When the fragment is detached or hosted
 * elsewhere, the call is dropped without error and has no effect.
 */
package com.talterix.ui.fragments;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.talterix.ui.BaseActivity;

/**
 * @brief The base fragment will be extended to all of the fragments in this
 *        application. It provides the common methods to access into the main
 *        activity
 * 
 * 
 */
public abstract class BaseFragment extends Fragment {

	public BaseFragment() {
		super();
	}

	protected void setTitle(String title) {
		FragmentActivity act = getActivity();

		// getActivity() is null before attach and after detach. This check guards this helper and
		// each helper below.
		if (act != null) {
			if (act instanceof BaseActivity) {
				((BaseActivity) act).setActionbarTitle(title);
			}
		}
	}

	/**
	 * getString needs an attached fragment, so the resource is resolved only inside the null
	 * check.
	 */
	protected void setTitle(int resourceId) {
		FragmentActivity act = getActivity();

		if (act != null) {
			if (act instanceof BaseActivity) {
				String title = getString(resourceId);
				((BaseActivity) act).setActionbarTitle(title);
			}
		}
	}

	protected void setIcon(Drawable icon) {
		FragmentActivity act = getActivity();

		if (act != null) {
			if (act instanceof BaseActivity) {
				((BaseActivity) act).setActionbarIcon(icon);
			}
		}
	}
	
	protected void setActionbarConnectedBikeIcon(Drawable icon) {
		FragmentActivity act = getActivity();

		if (act != null) {
			if (act instanceof BaseActivity) {
				((BaseActivity) act).setActionbarConnectedBikeIcon(icon);
			}
		}
	}
	
	protected void setActionbarRecordingPowerTestPlayIcon(Drawable icon) {
		FragmentActivity act = getActivity();

		if (act != null) {
			if (act instanceof BaseActivity) {
				((BaseActivity) act).setActionbarRecordingPowerTestPlayIcon(icon);
			}
		}
	}	
		
	protected void showSupportActionBar(boolean hasShow){
		FragmentActivity act = getActivity();
		
		if(act != null) {
			if (act instanceof BaseActivity){
				((BaseActivity) act).setShowActionbar(hasShow);
			}
		}	
	}

	/**
	 * The base version gives null. The method is public and not final, so subclasses can override
	 * it.
	 */
	public String getTitle() {
		return null;
	}

	public void pendingTransitionRight2Left() {
		FragmentActivity act = getActivity();
		if (act != null) {
			if (act instanceof BaseActivity) {
				((BaseActivity) act).pendingTransitionRight2Left();
			}
		}
	}

	public void pendingTransitionLeft2Right() {
		FragmentActivity act = getActivity();
		if (act != null) {
			if (act instanceof BaseActivity) {
				((BaseActivity) act).pendingTransitionLeft2Right();
			}
		}
	}

	/**
	 * finishTask is passed to BaseActivity's own onBackPressed(boolean), which is separate from
	 * the framework's no-argument onBackPressed.
	 */
	public void onBackPressed(boolean finishTask) {
		FragmentActivity act = getActivity();
		if (act != null) {
			if (act instanceof BaseActivity) {
				((BaseActivity) act).onBackPressed(finishTask);
			}
		}
	}
}
