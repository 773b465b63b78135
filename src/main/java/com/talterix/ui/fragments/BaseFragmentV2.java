/*
 * Adds shared plumbing for newer screens on top of BaseFragment. onCreate hides the keyboard and
 * loads a condensed extra-bold typeface from assets for the applyFont overloads, and onDestroy
 * hides the keyboard again. replaceFragment swaps in a fragment with slide animations and adds it
 * to the back stack. applyFont depends on onCreate having run, since tf is null until then.
 */
package com.talterix.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talterix.R;
import com.talterix.common.CommonUtils;

public class BaseFragmentV2 extends BaseFragment {

	public final static String BUNDLE_IS_EDIT_MODE = "is_edit_mode";
	public final static String BUNDLE_IS_EDIT_CUSTOM_WORKOUT = "is_custom_workout";
	public final static String BUNDLE_WORKOUT_ID = "workout_id";

	private Typeface tf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.hideKeyBoard(getActivity());
		// The font is loaded from assets on each onCreate, once per fragment instance.
		tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futura-condensed-extrabold.ttf");
	}

	public void replaceFragment(Fragment fragment, String fragmentTag, String backStack) {
		// getFragmentManager() is the manager holding this fragment, so the new fragment replaces
		// this one in the same R.id.fragment_container.
		BaseFragmentV2.replaceFragment(getFragmentManager(), fragment, fragmentTag, backStack);
	}

	public int getColorFromResource(int id) {
		return BaseFragmentV2.getColorFromResource(getActivity(), id);
	}

	protected void applyFont(TextView textView) {
		textView.setTypeface(tf, Typeface.BOLD);
	}

	protected void applyFont(Button btn) {
		btn.setTypeface(tf, Typeface.BOLD);
	}

	protected void applyFont(EditText txtEdit) {
		txtEdit.setTypeface(tf, Typeface.BOLD);
	}

	@Override
	public void onDestroy() {
		CommonUtils.hideKeyBoard(getActivity());
		super.onDestroy();
	}

	public static void replaceFragment(FragmentManager fm, Fragment fragment, String fragmentTag, String backstagename) {
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		// The first two animations play for the forward replace (enter, exit). The last two play
		// when this back stack entry is popped, so going back slides the other way.
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
				R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.fragment_container, fragment, fragmentTag);
		// Adding to the back stack lets back or popBackStack restore the previous fragment. A null
		// name is allowed and is what GenreFragment passes.
		fragmentTransaction.addToBackStack(backstagename);
		fragmentTransaction.commit();
	}

	public static int getColorFromResource(Context context, int id) {
		return context.getResources().getColor(id);
	}

	public boolean onBackPressedV2() {
		return false;
	}
}
