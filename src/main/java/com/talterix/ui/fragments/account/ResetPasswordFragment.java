/*
 * Collects an email, validates it, and posts a password reset request through the shared Volley
 * queue, showing a full-screen loading dialog and hiding the button until a reply arrives. The
 * success listener reads the JSON status field: "success" shows a confirmation and pops this
 * fragment off the back stack, "error" with an email entry reports an unknown user, and a parse
 * failure falls back to a general retry message. Both listeners dismiss the dialog and show the
 * button again, undoing what requestResetPassword set up.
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.ui.fragments.BaseFragment;
import com.talterix.volley.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener{

	private EditText mEditTextEmail;
	private Button mBtnResetPassword;
	private Dialog mProgress;
	
	private ImageButton mIbBack = null;
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnResetPassword){
			if(validateData()){
				// No connectivity check is made here; a failed send reaches createReqErrorListener
				// instead.
				requestResetPassword();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_reset_password, container,
				false);
		mBtnResetPassword = (Button) root.findViewById(R.id.btnResetPassword);
		mEditTextEmail = (EditText) root.findViewById(R.id.etEmailResetPassword);
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/"+"futura-condensed-extrabold.ttf");
		mBtnResetPassword.setTypeface(font, Typeface.BOLD);
		showSupportActionBar(true);
		setTitle(getResources().getString(R.string.btn_reset_password));
		mBtnResetPassword.setOnClickListener(this);
		
		mIbBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		mIbBack.setVisibility(View.VISIBLE);
		mIbBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		mProgress = new Dialog(getActivity());
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setContentView(R.layout.loading_dialog);
		mProgress.setCancelable(false);
		mProgress.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		mProgress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return root;
	}

	private void requestResetPassword() {
		RequestQueue queue = VolleyRequest.getRequestQueue();

		// The email is copied into a final local before the request is queued, because getParams
		// runs later when Volley builds the body and must send the value from the time of the tap.
		final String email = mEditTextEmail.getText().toString();
		StringRequest post = new StringRequest(Request.Method.POST,  getResources().getString(R.string.url_webservice) + "password_reset", createReqSuccessListener(), createReqErrorListener()){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();				
				params.put("api_key", getResources().getString(R.string.api_key_webservice));
				params.put("email", email);
				return params;
			}
		};
		// The button is hidden while loading so a second tap cannot queue a duplicate request;
		// both listeners make it visible again.
		CommonUtils.showLoading(getActivity().getBaseContext(), mProgress);
		mBtnResetPassword.setVisibility(View.INVISIBLE);
		queue.add(post);
	}

	private boolean validateData() {
		String email=mEditTextEmail.getText().toString();
		// Empty and badly formed addresses share one message, and both return focus to the email
		// field.
		if (email.equals("")||!CommonUtils.isMailValid(email)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.please_check_email, Toast.LENGTH_LONG)
					.show();
			mEditTextEmail.requestFocus();
			return false;
		}
		return true;
	}
	

	private Response.Listener<String> createReqSuccessListener()
	{
		return new Response.Listener<String>()
		{
			public void onResponse(String response)
			{
				try
				{
					JSONObject responseJsonObj = new JSONObject(response);
					String status = responseJsonObj.get("status").toString();
					// A status other than "error" or "success" shows no message at all, but still
					// reaches the dismissal below.
					if (status.equals("error"))
					{
						// Throws if the response carries no email error
						JSONObject errors = responseJsonObj.getJSONObject("errors");
						// Only read so that a missing "email" entry throws JSONException, which shows
						// the general failure message instead of the "user does not exist" one.
						errors.get("email").toString();
						CommonUtils.showMessage(getActivity(), "", getResources().getString(R.string.user_does_not_exist_with_that_email));
					}
					else if (status.equals("success")) {			
						CommonUtils.showMessage(getActivity(), "", getResources().getString(R.string.reset_password_success));
						// Popping the back stack returns the user to the fragment beneath this
						// one.
						getFragmentManager().popBackStack();
					}
				}
				catch (JSONException je)
				{
					je.printStackTrace();
					CommonUtils.showMessage(getActivity(), "", getString(R.string.problem_please_try_again));
				}
				// These two lines sit outside the try block, so the dialog closes and the button
				// returns for every parsed status and for a JSONException alike.
				CommonUtils.dismissLoading(mProgress);
				mBtnResetPassword.setVisibility(View.VISIBLE);
			}
		};
	}

	private Response.ErrorListener createReqErrorListener()
	{
		return new Response.ErrorListener()
		{
			public void onErrorResponse(VolleyError error)
			{
				// Any Volley failure, such as a timeout or a non-2xx reply, gets the same retry
				// message as a parse error.
				CommonUtils.showMessage(getActivity(), "", getString(R.string.problem_please_try_again));
				CommonUtils.dismissLoading(mProgress);
				mBtnResetPassword.setVisibility(View.VISIBLE);
			}
		};
	}
}
