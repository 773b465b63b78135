/*
 * Collects name, email, postcode, country and a password pair, validates them, and sends a
 * SignUpRequest through RequestManager's default queue while a full-screen loading dialog is shown
 * and the button is hidden. The country comes from a CountryPicker dialog, which fills the text
 * field and stores the code that validation and the request rely on. On a "success" status the
 * same email and password go to the inherited requestLogin, which receives the still-open dialog
 * and hidden button. Error replies, parse failures and transport failures instead close the dialog
 * and restore the button here.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talterix.R;
import com.talterix.ble.util.Log;
import com.talterix.common.CommonUtils;
import com.talterix.ui.fragments.LoginLogoutBaseFragment;
import com.talterix.volley.RequestManager;
import com.talterix.volley.request.SignUpRequest;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends LoginLogoutBaseFragment implements
		View.OnClickListener {
	private static String TAG = "SignUpFragment";
	private Button mBtnSignUp;

	private EditText mEditTextUserName;
	private EditText mEditTextEmail;
	private EditText mEditTextPostCode;
	private TextView mTextViewCountry;
	private EditText mEditTextPassword;
	private EditText mEditTextConfirmPassword;
	
	/**
	 * Starts empty so validation rejects the form until a country has been picked; it holds the
	 * picker's code, while the text view shows only the upper-cased name.
	 */
	private String mCountryCode = "";
	private ImageButton mIbBack = null;

	private Dialog mProgress;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSignUp) {
			if (validateData()) {
				// As on the login form, connectivity is checked only once the fields pass
				// validation.
				if (CommonUtils.hasConnection(getActivity()
						.getBaseContext()))
					requestSignUp();
				else
					CommonUtils.showMessage(getActivity(), "",
							getResources().getString(
									R.string.connection_not_avaiable));
			}

		} 
		else if (v.getId() == R.id.txtSignUpCountry) {
		    // A new picker is created on each tap; its listener closes it after storing the
		    // choice.
		    final CountryPicker picker = CountryPicker.newInstance("Select Country");  // dialog title
		    picker.setListener(new CountryPickerListener() {
		      @Override
		      public void onSelectCountry(String name, String code) {
		    	  mTextViewCountry.setText(name.toUpperCase());	
		    	  mCountryCode = code;
		    	  picker.dismiss();
		      }
		    });
		    // Shown through the activity's fragment manager under a fixed tag.
		    picker.show(getActivity().getFragmentManager(), "COUNTRY_PICKER");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_sign_up, container,
				false);

		mBtnSignUp = (Button) root.findViewById(R.id.btnSignUp);
		mEditTextUserName = (EditText) root.findViewById(R.id.etSignUpUserName);
		mEditTextEmail = (EditText) root.findViewById(R.id.etSignUpEmail);
		mEditTextPostCode = (EditText) root.findViewById(R.id.etSignUpPostCode);
		mTextViewCountry = (TextView) root.findViewById(R.id.txtSignUpCountry);
		mEditTextPassword = (EditText) root.findViewById(R.id.etSignUpPassword);
		mEditTextConfirmPassword = (EditText) root.findViewById(R.id.etSignUpConfirmPassword);
		
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),"fonts/" + "futura-condensed-extrabold.ttf");
		mBtnSignUp.setTypeface(font, Typeface.BOLD);

		showSupportActionBar(true);
		setIcon(getResources().getDrawable(R.drawable.ic_left_menu_avatar));
		setTitle(getResources().getString(R.string.btn_sign_up));
		mBtnSignUp.setOnClickListener(this);
		mTextViewCountry.setOnClickListener(this);
		
		// The back button belongs to the activity layout and is rebound to activity back handling
		// on every view creation.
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

	private Response.Listener<String> mListenerSignUp = new Response.Listener<String>() {
		public void onResponse(String response) {
			try {
				JSONObject responseJsonObj = new JSONObject(response);
				String status = responseJsonObj.get("status").toString();
				if (status.equals("error")) {
					JSONObject errors = responseJsonObj.getJSONObject("errors");
					String errMsg = "";
					// When both fields have errors only the email message is shown; if neither is
					// present errMsg stays empty and an empty message is shown.
					if (errors.has("email")) {
						errMsg = errors.getString("email").toString();
					} else if (errors.has("password")) {
						errMsg = errors.getString("password").toString();
					}
					CommonUtils.showMessage(getActivity(), "", errMsg);
					CommonUtils.dismissLoading(mProgress);
					mBtnSignUp.setVisibility(View.VISIBLE);
				} else if (status.equals("success")) {
					// The fields are read again at reply time, so the login uses whatever they
					// contain then; the dialog is not dismissed here because requestLogin is
					// handed it along with the button.
					requestLogin(mBtnSignUp, mProgress,
							mEditTextEmail.getText().toString(),
							mEditTextPassword.getText().toString());
				}
			} catch (JSONException e) {
				// Logged under TAG and the form restored, but no message is shown to the user.
				Log.e(TAG, "Error parsing server response.", e);
				CommonUtils.dismissLoading(mProgress);
				mBtnSignUp.setVisibility(View.VISIBLE);
			}

		}
	};

	private Response.ErrorListener mErrorListenerSignUp = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Transport failures restore the form silently, without any message.
			CommonUtils.dismissLoading(mProgress);
			mBtnSignUp.setVisibility(View.VISIBLE);
		}
	};

	private void requestSignUp() {
		String userName = mEditTextUserName.getText().toString();
		String email = mEditTextEmail.getText().toString();
		String postcode = mEditTextPostCode.getText().toString();
		String password = mEditTextPassword.getText().toString();
		String confirmPassword = mEditTextConfirmPassword.getText().toString();
		
		// The country is sent as the picker code, not the displayed name; the postcode goes
		// through unchecked and may be empty, and the confirm password is sent alongside the
		// password.
		RequestManager.queue().useDefaultQueue()
				.addRequest(new SignUpRequest(getActivity(), userName, email, postcode, mCountryCode, password, confirmPassword), mListenerSignUp, mErrorListenerSignUp)
				.start();

		// The button is hidden right after the request is started, so the user cannot send a
		// second sign-up while one is pending; every failure path shows it again.
		CommonUtils.showLoading(getActivity().getBaseContext(), mProgress);
		mBtnSignUp.setVisibility(View.INVISIBLE);
	}

	private boolean validateData() {
		String userName = mEditTextUserName.getText().toString();
		String email = mEditTextEmail.getText().toString();
		String password = mEditTextPassword.getText().toString();
		String confirmPassword = mEditTextConfirmPassword.getText().toString();
		
		// Checks run name, empty email, email format, country, password, confirm password, then
		// match, and the first failure toasts and returns. For example, a filled form with
		// passwords "abc" and "abd" passes every earlier check and stops at the mismatch, focusing
		// the password field.
		if (userName.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					"please check your name", Toast.LENGTH_LONG)
					.show();
			mEditTextUserName.requestFocus();
			return false;
		} else if (email.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					"please check email", Toast.LENGTH_LONG)
					.show();
			mEditTextEmail.requestFocus();
			return false;
		} else if (!CommonUtils.isMailValid(email)) {
			Toast.makeText(getActivity().getApplicationContext(),
					"please check email", Toast.LENGTH_LONG)
					.show();
			mEditTextEmail.requestFocus();
			return false;
		} else if (mCountryCode == null || mCountryCode.isEmpty()) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.please_check_your_country,
					Toast.LENGTH_LONG).show();
			return false;
		} else if (password.equals("")) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					R.string.please_check_your_password, Toast.LENGTH_LONG)
					.show();
			mEditTextPassword.requestFocus();
			return false;
		} else if (confirmPassword.equals("")) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					R.string.please_check_your_confirm_password, Toast.LENGTH_LONG)
					.show();
			mEditTextConfirmPassword.requestFocus();
			return false;
		}
		else if (!password.equals("")&&!confirmPassword.equals("")&&!password.equals(confirmPassword)) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					R.string.your_passwords_dont_match, Toast.LENGTH_LONG)
					.show();
			mEditTextPassword.requestFocus();
			return false;
		}
		return true;
	}
	
}
