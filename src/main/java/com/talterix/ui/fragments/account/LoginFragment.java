/*
 * Shows the login form, checks the email and password locally, and passes them with the button and
 * loading dialog to the inherited requestLogin when a network connection exists. The sign-up and
 * reset-password buttons swap in their own fragments through replaceFragment. The activity's
 * shared back button is shown and wired to the activity's back handling. onCreateView must run
 * before any click, since it binds the views and builds the loading dialog that the login request
 * uses.
 */
package com.talterix.ui.fragments.account;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.ui.fragments.LoginLogoutBaseFragment;

public class LoginFragment extends LoginLogoutBaseFragment implements View.OnClickListener{
	
	private EditText mEditTextEmail;
	private EditText mEditTextPassword;
	private Button mBtnLogin;
	private Button mBtnSignUp;
	private Button mBtnForgotPassword;
	/**
	 * Static, so the last email typed here stays readable outside any instance; validateData sets
	 * it before checking it, so it holds the typed text even when validation fails.
	 */
	public static String mEmail;
	
	private ImageButton mIbBack = null;
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnLogin){

			if(validateData()){
				// Connectivity is only checked after local validation passes, so an invalid form
				// shows its own message rather than the no-connection one.
				if (CommonUtils.hasConnection(getActivity().getBaseContext())) 
					requestLogin(mBtnLogin, mProgress, mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString());

				else
					CommonUtils.showMessage(getActivity(), "", getResources().getString(R.string.connection_not_avaiable));
			}

		}
		else if(v.getId() == R.id.btnForgotPassword){
			// Both navigation cases tag the new fragment with its simple class name and pass null
			// as the last argument.
			replaceFragment(new ResetPasswordFragment(), ResetPasswordFragment.class.getSimpleName(), null);
		}
		else if(v.getId() == R.id.btnSignUp){
			replaceFragment(new SignUpFragment(), SignUpFragment.class.getSimpleName(), null);
		}

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.login_fragment, container,
				false);
		mBtnLogin = (Button) root.findViewById(R.id.btnLogin);
		mBtnSignUp = (Button) root.findViewById(R.id.btnSignUp);
		mBtnForgotPassword = (Button) root.findViewById(R.id.btnForgotPassword);
		mEditTextEmail = (EditText) root.findViewById(R.id.etEmailLogin);
		mEditTextPassword = (EditText) root.findViewById(R.id.etPasswordLogin);

		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/"+"futura-condensed-extrabold.ttf");
		mBtnLogin.setTypeface(font, Typeface.BOLD);
		mBtnSignUp.setTypeface(font, Typeface.BOLD);
		mBtnForgotPassword.setTypeface(font, Typeface.BOLD);
		showSupportActionBar(true);
		setTitle(getResources().getString(R.string.left_menu_login_menu));
		setIcon(getResources().getDrawable(R.drawable.ic_left_menu_avatar));
		mBtnLogin.setOnClickListener(this);
		mBtnSignUp.setOnClickListener(this);
		mBtnForgotPassword.setOnClickListener(this);

		// The back button lives in the activity's layout, not in this fragment's view, so it is
		// looked up through getActivity and rebound each time this view is created.
		mIbBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		mIbBack.setVisibility(View.VISIBLE);
		mIbBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// mProgress is not declared in this class; a fresh non-cancelable, title-less dialog is
		// built on every view creation so requestLogin gets one tied to the current activity.
		mProgress = new Dialog(getActivity());
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setContentView(R.layout.loading_dialog);
		mProgress.setCancelable(false);
		mProgress.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		// MATCH_PARENT both ways, so the transparent dialog covers the whole screen and blocks taps
		// behind it.
		mProgress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		return root;
	}

	private boolean validateData() {
		mEmail=mEditTextEmail.getText().toString();
		// Checks run in the order empty email, email format, empty password; the first failure
		// shows a long toast, moves focus to that field and stops, so only one message appears per
		// tap.
		if (mEmail.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.please_enter_your_email_address, Toast.LENGTH_LONG)
			.show();
			mEditTextEmail.requestFocus();
			return false;
		}
		if (!CommonUtils.isMailValid(mEmail)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.please_check_you_have_entered_a_valid_email_address,
					Toast.LENGTH_LONG).show();
			mEditTextEmail.requestFocus();
			return false;
		}

		if (mEditTextPassword.getText().toString().equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.please_enter_your_password, Toast.LENGTH_LONG)
			.show();
			mEditTextPassword.requestFocus();
			return false;
		}

		return true;
	}

	private Response.Listener<String> mListenerGetWorkoutCustom = new Response.Listener<String>() {
		public void onResponse(String response) {
			CommonUtils.dismissLoading(mProgress);
			mBtnLogin.setVisibility(View.VISIBLE);
		}
	};
	private Response.ErrorListener mErrorListenerGetWorkoutCustom = new Response.ErrorListener()
	{
		public void onErrorResponse(VolleyError error) {

		}
	};
	
}
