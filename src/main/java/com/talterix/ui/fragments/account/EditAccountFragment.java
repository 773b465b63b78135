/*
 * Shows the signed-in user's stored account on an edit screen and saves the edits when the user
 * navigates back. onCreateView finds the views and sets up the adapters in initView, then
 * loadAccountInfo looks up the Account by the saved email and fills the fields. Spinners, number
 * picker dialogs, a country picker and a date picker write each choice into a text view and into
 * the fields gender, fitnessLevel, colorMode and mCountryCode. onBackPressedV2 runs
 * updateAccountInfo, which validates the input, copies those values into the shared mAccount,
 * saves it locally and, when a connection exists, posts it to the update_member web service with
 * Volley.
 */
package com.talterix.ui.fragments.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.DatePickerFragment;
import com.talterix.common.UserEnv;
import com.talterix.entity.Account;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.util.Utils;
import com.talterix.volley.VolleyRequest;
import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAccountFragment extends BaseFragmentV2 implements View.OnClickListener {

    private String TAG = EditAccountFragment.class.getSimpleName();

    private EditText mEditTextUserName;
    private EditText mEditTextPostCode;
    private TextView mTextViewLocation;
    private TextView mTextViewDateOfBirth;
    private TextView mTextViewWeight;
    private TextView mTextViewFtw;
    private TextView mTextViewHeartRateMax;
    private TextView mTextViewGender;

    private Spinner mSpinnerGender;
    private Spinner mSpinnerFitnessLevel;
    private Spinner mSpinnerColorMode;

    /**
     * Country code that is saved and sent to the server. It stays null until loadAccountInfo or
     * the country picker sets it, and validateData blocks saving while it is null or empty.
     */
    private String mCountryCode = null;
    /**
     * Holds the selected gender as the spinner item text. Its starting value is also the text
     * loadAccountInfo compares against to choose spinner position 0.
     */
    private String gender = "Male";
    /**
     * Fitness value that is saved to the account. It is taken from valueFitnessLevels at the
     * selected spinner position, not from the text shown in the spinner.
     */
    private String fitnessLevel = "Beginner";
    /**
     * Parallel arrays: the spinner shows displayFitnessLevels, and position pos maps to
     * valueFitnessLevels[pos], so both arrays need the same order and length.
     */
    private String[] displayFitnessLevels;
    private String[] valueFitnessLevels;
    /**
     * True when the color mode spinner's selected item equals "On", ignoring case.
     */
    private boolean colorMode = false;
    
    private Account mAccount;
    /**
     * Read from resources in initView and sent as the api_key parameter of each update request.
     */
    private String apiKey = "";
    
    private enum SelectType{GENDER, FITNESS_LEVEL, FAVORITE_STAT, COLOR_MODE};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initView must run before loadAccountInfo, because loading writes into the views that
        // initView finds and selects positions in the spinners whose adapters it sets.
        View rootView = inflater.inflate(R.layout.fragment_edit_account, container, false);
        showSupportActionBar(true);
        setTitle(getResources().getString(R.string.btn_edit_personal_details));
        initView(rootView);
        loadAccountInfo();

        return rootView;
    }

    private void initView (View rootView){
        apiKey = getResources().getString(R.string.api_key_webservice);
        mEditTextUserName = (EditText) rootView.findViewById(R.id.editTextUserName);
        mEditTextPostCode = (EditText) rootView.findViewById(R.id.editTextPostCode);
        mTextViewLocation = (TextView) rootView.findViewById(R.id.textViewLocation);
        mTextViewDateOfBirth = (TextView) rootView.findViewById(R.id.textViewDateOfBirth);
        mTextViewWeight = (TextView) rootView.findViewById(R.id.textViewWeight);
        mTextViewFtw = (TextView) rootView.findViewById(R.id.textViewFtw);
        mTextViewHeartRateMax = (TextView) rootView.findViewById(R.id.textViewHeartRateMax);
        mTextViewGender = (TextView) rootView.findViewById(R.id.textViewGender);

        mSpinnerGender = (Spinner) rootView.findViewById(R.id.spinnerGender);
        TextView labelFitnessLevel = (TextView) rootView.findViewById(R.id.textViewFitnessLevel);
        mSpinnerFitnessLevel = (Spinner) rootView.findViewById(R.id.spinnerFitnessLevel);
        TextView labelColorMode = (TextView) rootView.findViewById(R.id.textViewColorMode);
        mSpinnerColorMode = (Spinner) rootView.findViewById(R.id.spinnerColorMode);
        
        RelativeLayout layoutLocation = (RelativeLayout) rootView.findViewById(R.id.layoutLocation);
        RelativeLayout layoutDateOfBirth = (RelativeLayout) rootView.findViewById(R.id.layoutDateOfBirth);
        RelativeLayout layoutWeight = (RelativeLayout) rootView.findViewById(R.id.layoutWeight);
        RelativeLayout layoutGender = (RelativeLayout) rootView.findViewById(R.id.layoutGender);
        RelativeLayout layoutFtw = (RelativeLayout) rootView.findViewById(R.id.layoutFtw);
        RelativeLayout layoutHeartRateMax = (RelativeLayout) rootView.findViewById(R.id.layoutHeartRateMax);
        RelativeLayout layoutFitnessLevel = (RelativeLayout) rootView.findViewById(R.id.layoutFitnessLevel);
        RelativeLayout layoutColorMode = (RelativeLayout) rootView.findViewById(R.id.layoutColorMode);

        TextView labelFtw = (TextView) rootView.findViewById(R.id.textViewFtw);
        TextView labelHeartRateMax = (TextView) rootView.findViewById(R.id.textViewHeartRateMax);

        TextView labelFitnessLevelValue = (TextView) rootView.findViewById(R.id.textViewFitnessLevel);
        TextView labelColorModeValue = (TextView) rootView.findViewById(R.id.textViewColorMode);

        ImageView imgFitnessInfo = (ImageView) rootView.findViewById(R.id.imgFitnessInfo);
        ImageView imgFtpInfo = (ImageView) rootView.findViewById(R.id.imgFtpInfo);
        ImageView imgHrInfo = (ImageView) rootView.findViewById(R.id.imgHeartRateMaxInfo);
        ImageView imgColorInfo = (ImageView) rootView.findViewById(R.id.imgColorModeInfo);

        // Rows, value labels and info icons all report to onClick, which picks an action by the
        // clicked view's id.
        layoutLocation.setOnClickListener(this);
        layoutDateOfBirth.setOnClickListener(this);
        layoutWeight.setOnClickListener(this);
        layoutGender.setOnClickListener(this);
        layoutFtw.setOnClickListener(this);
        layoutHeartRateMax.setOnClickListener(this);
        layoutFitnessLevel.setOnClickListener(this);
        layoutColorMode.setOnClickListener(this);

        labelFtw.setOnClickListener(this);
        labelHeartRateMax.setOnClickListener(this);
        labelFitnessLevelValue.setOnClickListener(this);
        labelColorModeValue.setOnClickListener(this);

        imgFitnessInfo.setOnClickListener(this);
        imgFtpInfo.setOnClickListener(this);
        imgHrInfo.setOnClickListener(this);
        imgColorInfo.setOnClickListener(this);

        // The back button belongs to the activity's layout rather than this fragment's view, so it
        // is looked up through getActivity().
        ImageButton imgBtnBack = (ImageButton)getActivity().findViewById(R.id.ibBack);
        imgBtnBack.setVisibility(View.VISIBLE);
        imgBtnBack.setOnClickListener(this);

        /*
			populate data into spinner to choose gender
		 */
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.arrayGender));
        // loadAccountInfo selects position 0 of this adapter for an account whose gender matches
        // the gender field, and position 1 otherwise.
        mSpinnerGender.setAdapter(adapter);
        mSpinnerGender.setOnItemSelectedListener(new CustomOnItemSelectedListener(mTextViewGender, SelectType.GENDER));

          /*
			populate data into spinner to choose fitness level
		 */

        displayFitnessLevels = Account.fitnessLevelFull;
        valueFitnessLevels = Account.fitnessLevelShort;
        ArrayAdapter<String> adapterFitness = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, displayFitnessLevels);
        // The spinner shows the long labels, while the listener saves the matching short value at
        // the same position.
        mSpinnerFitnessLevel.setAdapter(adapterFitness);
        mSpinnerFitnessLevel.setOnItemSelectedListener(new CustomOnItemSelectedListener(labelFitnessLevel, SelectType.FITNESS_LEVEL));

         /*
			populate data into spinner to choose color mode
		 */
        ArrayAdapter<String> adapterColorMode = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.arrayColorMode));
        // loadAccountInfo selects position 0 when color mode is on and 1 when it is off, while the
        // listener decides on or off by whether the item text equals "On".
        mSpinnerColorMode.setAdapter(adapterColorMode);
        mSpinnerColorMode.setOnItemSelectedListener(new CustomOnItemSelectedListener(labelColorMode, SelectType.COLOR_MODE));


        //Custom dialog show loading

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loading_dialog);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        Window window = dialog.getWindow();
        window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onClick(View v) {
        // Several ids lead to one action, so a tap on a row, its value text or its label all
        // behave alike.
        switch (v.getId()) {

            case R.id.labelFitnessLevel:
            case R.id.textViewFitnessLevel:
            case R.id.layoutFitnessLevel:
                showFitnessLevel();
                break;

            case R.id.labelColorMode:
            case R.id.textViewColorMode:
            case R.id.layoutColorMode:
                showColorMode();
                break;
                
            case R.id.ibBack:
                getActivity().onBackPressed();
                break;
                
            case R.id.textViewWeight:
            case R.id.layoutWeight:
            case R.id.labelWeight:
                // The weight picker ranges from 5 to 300 and starts at the account's weight as an
                // int or its default. showPickerNumber then prefers the number in the text view
                // when there is one.
                showPickerNumber(mTextViewWeight, 5, 300, mAccount.getKilogramsAsIntOrDefault());
                break;
                
            case R.id.layoutLocation:
                // The chosen country name is shown uppercased, but the code is kept exactly as
                // received. It replaces the code derived in loadAccountInfo and is the value that
                // gets saved and sent.
                final CountryPicker picker = CountryPicker.newInstance(getString(R.string.select_country));
                picker.setListener(new CountryPickerListener() {
                    @Override public void onSelectCountry(String name, String code) {
                        mTextViewLocation.setText(name.toUpperCase());
                        mCountryCode = code;
                        picker.dismiss();
                    }
                });
                picker.show(getActivity().getFragmentManager(), "COUNTRY_PICKER");
                break;

            case R.id.layoutDateOfBirth:
                showDatePickerDialog();
                break;
                
            case R.id.textViewFtw:
            case R.id.layoutFtw:
            case R.id.labelFtw:
                // FTP ranges from 0 to 900 and heart rate max from 0 to 220. Both keep the picked
                // number as plain text with no unit.
                showPickerNumber(mTextViewFtw, 0, 900, mAccount.getFtwIntOrDefault());
                break;
            
            case R.id.textViewHeartRateMax:
            case R.id.layoutHeartRateMax:
            case R.id.labelHeartRateMax:
                showPickerNumber(mTextViewHeartRateMax, 0, 220, mAccount.getHeartRateMaxAsIntOrDefault());
                break;
            
            case R.id.layoutGender:
                showPickerGender();
                break;

            case R.id.imgFtpInfo:
            case R.id.imgFitnessInfo:
            case R.id.imgHeartRateMaxInfo:
            case R.id.imgColorModeInfo:
                showInfoPopup(v.getId());
                break;

            default:
                break;
        }
    }

    private void showInfoPopup(final  int viewId){
        // The message starts as the generic text and is replaced when viewId is one of the four
        // info icons.
        AlertDialog.Builder infoDialog = new AlertDialog.Builder(getView().getContext());
        infoDialog.setCancelable(true);

        String message = getActivity().getResources().getString(R.string.generic_info_popup);
        switch (viewId){
            case R.id.imgColorModeInfo:
                message = getActivity().getResources().getString(R.string.account_color_info_popup);
                break;

            case R.id.imgFitnessInfo:
                message = getActivity().getResources().getString(R.string.account_fitness_info_popup);
                break;

            case R.id.imgFtpInfo:
                message = getActivity().getResources().getString(R.string.account_ftp_info_popup);
                break;

            case R.id.imgHeartRateMaxInfo:
                message = getActivity().getResources().getString(R.string.account_hr_info_popup);
                break;
        }

        infoDialog.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    private void showPickerGender() {
        // performClick opens the spinner's own dropdown, so a tap on the row and a tap on the
        // spinner end in the same CustomOnItemSelectedListener callback.
        mSpinnerGender.performClick();
    }
    
    private void showFitnessLevel() {
        mSpinnerFitnessLevel.performClick();
    }
    
    private void showColorMode() {
        mSpinnerColorMode.performClick();
    }

    public void showDatePickerDialog(){
    	// The date text view is handed to the picker, and updateAccountInfo later reads its text
    	// back through setDobFromPicker.
    	DatePickerFragment newFragment = new DatePickerFragment(mTextViewDateOfBirth);
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }
    
    //load info from model
    private void loadAccountInfo() {
    	String userEmail = UserEnv.getUserEmail(FlashApp.getContext());
    	// The account is found by the email stored in UserEnv. When none matches, mAccount stays
    	// null, the fields keep their layout text, and updateAccountInfo later saves nothing.
    	mAccount = DataController.getInstance().getAccountByEmail(userEmail);
    	if (mAccount != null) {
			mEditTextUserName.setText(CommonUtils.nulltoEmptyString(mAccount.getName()).toUpperCase());
			mEditTextPostCode.setText(CommonUtils.nulltoEmptyString(mAccount.getPostcode()).toUpperCase());
			// A locale with only a country part turns the stored code into a localized country
			// name. Its getCountry returns the code, which is uppercased for mCountryCode.
			Locale locale = new Locale("", mAccount.getCountry());
			String country = locale.getDisplayCountry().toUpperCase();
			mCountryCode = locale.getCountry().toUpperCase();
			mTextViewLocation.setText(CommonUtils.nulltoEmptyString(country).toUpperCase());
			mTextViewDateOfBirth.setText(CommonUtils.nulltoEmptyString(mAccount.getDobForDisplay()).toUpperCase());
			
			String weight = "";
			// Weight gets a " KG" unit unless it already has "KG" or "kg". For example, "72" shows
			// as "72 KG", while "72kg" is kept and shows as "72KG" after uppercasing.
			if (!TextUtils.isEmpty(mAccount.getWeight())) {
				if (mAccount.getWeight().contains("KG") || mAccount.getWeight().contains("kg")) {
			    	weight = mAccount.getWeight();
			    } else {
			    	weight = mAccount.getWeight() + " KG";
			    }
			}
			mTextViewWeight.setText(CommonUtils.nulltoEmptyString(weight).toUpperCase());
			mTextViewFtw.setText(CommonUtils.nulltoEmptyString(mAccount.getFtw()).toUpperCase());
			mTextViewHeartRateMax.setText(CommonUtils.nulltoEmptyString(mAccount.getRateMax()).toUpperCase());
			mTextViewGender.setText(CommonUtils.nulltoEmptyString(mAccount.getGender()).toUpperCase());
			if (!TextUtils.isEmpty(mAccount.getGender())) {
                // This compares against the gender field, which is "Male" unless a spinner
                // selection has changed it; a match selects position 0 and anything else selects
                // position 1.
                if (mAccount.getGender().equalsIgnoreCase(gender)) {
                    mSpinnerGender.setSelection(0);
                } else {
                    mSpinnerGender.setSelection(1);
                }
            }

            // getFitnessLevelInt is used directly as a spinner position, so it must be a valid
            // index into displayFitnessLevels.
            mSpinnerFitnessLevel.setSelection(mAccount.getFitnessLevelInt());

            if (mAccount.getColorMode()) {
                mSpinnerColorMode.setSelection(0);
            } else {
                mSpinnerColorMode.setSelection(1);
            }
    	}
    }

    private void requestEditAccount() {
        RequestQueue queue = VolleyRequest.getRequestQueue();

        // Name and postcode are read now. The other values are read from mAccount later, when
        // Volley calls getParams to build the request body.
        final String userName = mEditTextUserName.getText().toString();
        final String postCode = mEditTextPostCode.getText().toString();

        String url = getResources().getString(R.string.url_webservice)+"update_member";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                createReqSuccessListener(), createReqErrorListener()) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api_key", apiKey);
                params.put("member_hash", UserEnv.getMemberHash(FlashApp.getContext()));
                params.put("name", userName);
                params.put("date_of_birth", mAccount.getDobForApi());
                params.put("email", mAccount.getEmail());
                params.put("postcode", postCode);
                params.put("country", mCountryCode);
                params.put("gender", mAccount.getGender());
                params.put("user_type", mAccount.getFitnessLevel());

                // Weight is stripped of "KG", and any remaining number is sent with two decimals.
                // String.format uses the default locale, so a comma decimal is turned into a dot:
                // in a comma locale "72" formats as "72,00" and is sent as "72.00". An empty
                // weight leaves the key out.
                String weight = mAccount.getWeight().replace("KG", "").trim();

                if (weight.length() > 0) {
                    params.put("weight", String.format("%.2f", Float.valueOf(weight)).replace(',', '.'));
                }
                params.put("ftw_result", mAccount.getFtw());
                params.put("heart_rate_max", mAccount.getRateMax());
                // The boolean is sent as 1 or 0.
                params.put("color_mode", String.valueOf(mAccount.getColorMode() ? 1 : 0));
                return params;
            }
        };
        queue.add(postRequest);
    }

    private Response.Listener<String> createReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response without a status key makes get throw JSONException, which is
                    // caught and skips the UserEnv update below. Any status value, including a
                    // failure value, still leads to the update.
                    String status = jsonObject.get("status").toString();
                    UserEnv.setUserLoginAndEmail(FlashApp.getContext(), mAccount.getName(), mAccount.getEmail());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener createReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged. updateAccountInfo has already saved the account
                // locally, so the local copy keeps the edits whatever the server answered.
                Log.w(TAG, "Error from API: " + error.toString());
            }
        };
    }
    
    private void updateAccountInfo () {
    	// Invalid input leaves mAccount unchanged. onBackPressedV2 still goes on with its base
    	// handling afterwards.
    	if (!validateData()) {
    		return;
    	}
        
    	final String userName = mEditTextUserName.getText().toString();
    	final String postCode = mEditTextPostCode.getText().toString();
    	
    	if (mAccount != null) {
    		
    		mAccount.setName(userName);
    		mAccount.setPostcode(postCode);
    		mAccount.setCountry(mCountryCode);
    		mAccount.setDobFromPicker(mTextViewDateOfBirth.getText().toString());
    		// The unit is removed before storing, so "80 KG" is saved as "80". requestEditAccount
    		// strips "KG" again before formatting the number.
    		mAccount.setWeight(mTextViewWeight.getText().toString().replace("KG", "").trim());
    		mAccount.setFtw(mTextViewFtw.getText().toString());
    		mAccount.setRateMax(mTextViewHeartRateMax.getText().toString());
    		// gender, fitnessLevel and colorMode come from the spinner listener, not from the text
    		// views.
    		mAccount.setGender(gender);
    		mAccount.setFitnessLevel(fitnessLevel);
            mAccount.setColorMode(colorMode);
    		// The account is saved locally and UserEnv is updated before the connection check, so
    		// the edits are kept even when offline.
    		DataController.getInstance().saveAccount(mAccount);
    		UserEnv.setUserLoginAndEmail(FlashApp.getContext(), mAccount.getName(), mAccount.getEmail());
            //New login information should update at server.
            if(CommonUtils.hasConnection(getActivity().getBaseContext())) {
                requestEditAccount();
            }else{
                CommonUtils.showMessage(getActivity(), "", getResources().getString(R.string.connection_not_avaiable));
            }
        }
    }

    /**
     * To verify the name is not empty and
     * a country has been selected
     *
     */
    private boolean validateData() {
        // Only an exactly empty name fails; a name made of spaces passes. Only the name check
        // moves focus to its field; the country check just shows a toast.
        if (mEditTextUserName.getText().toString().equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.please_check_your_name,
                    Toast.LENGTH_LONG).show();
            mEditTextUserName.requestFocus();
            return false;
        }

        if (TextUtils.isEmpty(mCountryCode)) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.please_check_your_country, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }
    
    /**
     * Custom spinner select
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * mode decides which fragment field a selection updates, and textView shows the chosen
         * item uppercased.
         */
        private SelectType mode;
        private TextView textView;

        public CustomOnItemSelectedListener(TextView textView, SelectType mode) {
            this.textView = textView;
            this.mode = mode;    
        }
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String item = parent.getItemAtPosition(pos).toString();
            textView.setText(item.toUpperCase());

            // One listener class serves all three spinners. A mode with no case here, such as
            // FAVORITE_STAT, only updates the text view.
            switch (mode) {
            case GENDER:
            	gender = item;
                break;
                
            case FITNESS_LEVEL:
            	// The position indexes the short-value array, so displayed labels never reach the
            	// saved account.
            	fitnessLevel = valueFitnessLevels[pos];
                break;

                case COLOR_MODE:
                    colorMode = item.equalsIgnoreCase("On");
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }
    
    public void showPickerNumber(final TextView tv, int minvalue, int maxvalue, int defaultvalue) {
    	final Dialog dialog = new Dialog(getActivity());
    	dialog.setTitle("");
    	
    	// The current text is the preferred starting value. For weight the " KG" suffix is removed
    	// first so it can be parsed; for example, "72 KG" gives 72.
    	String value = tv.getText().toString();
    	if (tv.getId() == R.id.textViewWeight) {
    		value = value.replaceAll(" KG", "");
    		dialog.setTitle(R.string.set_kilograms);
    	} else if (tv.getId() == R.id.textViewFtw) {
    		dialog.setTitle(R.string.set_ftp);
    	} else if (tv.getId() == R.id.textViewHeartRateMax) {
    		dialog.setTitle(R.string.set_heart_rate_max);
    	}
    	
        dialog.setContentView(R.layout.dialog_number_picker);
        Button set = (Button) dialog.findViewById(R.id.btnSetNumberPicker);
        Button cancel = (Button) dialog.findViewById(R.id.btnCancelNumberPicker);
 
        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        numberPicker.setMaxValue(maxvalue);
        numberPicker.setMinValue(minvalue);
        // The default is set first and replaced by the parsed text when there is any.
        // Utils.parseInt receives the default as its fallback.
        numberPicker.setValue(defaultvalue);
        if (!value.equals("")) {
        	numberPicker.setValue(Utils.parseInt(value, defaultvalue));
        }
        // Wrapping is off, so scrolling stops at the range ends instead of cycling from the
        // maximum back to the minimum.
        numberPicker.setWrapSelectorWheel(false);
        
        set.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		String text = String.valueOf(numberPicker.getValue());
        		// For weight, the unit string is appended for display and mAccount's weight is set
        		// right away to the bare number. The other pickers only change their text view.
        		if (tv.getId() == R.id.textViewWeight) {
        			text = text.concat(getString(R.string._kg));
        			if (mAccount != null) {
        				mAccount.setWeight(String.valueOf(numberPicker.getValue()));
        			}
        		}
        		tv.setText(text.toUpperCase());
        		dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
                
            }
        });
        dialog.show();
    }
    
    @Override
    public boolean onBackPressedV2() {
        // Saving runs on every back press, before the base handling. A failed validation shows a
        // toast and skips saving, but super.onBackPressedV2 is still called.
        updateAccountInfo();
    	return super.onBackPressedV2();
    }
}
