/*
 * Runs a power test screen and lets the user save its score. While the test runs, a Handler loop
 * asks the bike session aggregate to recompute workout seconds every 100 ms. The test ends when
 * the user taps End or the bike calls sendPowerTestDataFromBikeToApp. Either way the loop stops,
 * the power from BikeData's power test data is shown, and the End button is replaced by Ignore and
 * Save. Save posts the account profile, with that score as ftw_result, to the web service's
 * update_member endpoint through Volley. On success it also stores the score in the local account
 * and leaves the screen, and back presses are confirmed by a dialog until confirmedQuit is set.
 */
package com.talterix.ui.fragments.workout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.ble.BluetoothController;
import com.talterix.ble.common.BikeData;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.Account;
import com.talterix.ui.fragments.BaseFragmentV2;
import com.talterix.volley.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Both Bluetooth handler interfaces are registered on the BluetoothController singleton in
 * onCreateView, so bike events arrive through the two send callbacks at the end of the class.
 */
public class WorkOutRecordingPowerTestFragment extends BaseFragmentV2 implements View.OnClickListener , BluetoothController.IPowerTestDataHandler ,BluetoothController.IPowerTestStreamDataHandler{
	private final String TAG = WorkOutRecordingFragment.class.getSimpleName();
	private ImageButton imgExit;
	/**
	 * Set only by showTestScore and never cleared, so once the score is shown the update loop
	 * stays dead even when onResume calls run again.
	 */
	private boolean isStopped = false;
	
	private TextView tvPowerTestScore;
    private TextView tvTooltip;
    private Button btnEndOpenGoal;
    private Button btnIgnoreResult;
    private Button btnSaveResultToAccount;
    
	BluetoothController mBluetoothController = BluetoothController.getInstance();
	private long				mInitTime;
	
	private Handler mHandler;
	private Runnable mUpdateRunnable;
	/**
	 * False until onBackConfirmed runs; while false, onBackPressedV2 asks for confirmation instead
	 * of leaving.
	 */
	private boolean confirmedQuit = false;
	private Dialog mProgress;
	
	private BikeData mBikeData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View view = inflater.inflate(R.layout.fragment_workout_recording_power_test, container, false);
		initNavigationbar();
		initialView(view);
        showSupportActionBar(true);
		ImageButton btnBack = (ImageButton) getActivity().findViewById(R.id.ibBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressedV2();
			}
		});
		
		mBikeData  = BikeData.getInstance();
		
		mHandler =  new Handler();
		// Reposts itself in finally, so a throw from the calculation still keeps the 100 ms loop
		// scheduled even though the exception propagates; onResume starts it and onPause removes
		// the pending post.
		mUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				if(isStopped){
					return;
				}
				try {
					mBikeData.getSession().getSessionAggregate().calculateWorkoutSeconds();
				}  finally {
					mHandler.postDelayed(mUpdateRunnable, 100);
				}
			}
		};

		btnEndOpenGoal.setOnClickListener(this);
		btnIgnoreResult.setOnClickListener(this);
		btnSaveResultToAccount.setOnClickListener(this);
		
		// Lets the bike end the test: the data callback is routed to the same path as tapping End.
		mBluetoothController.setPowerTestDataHandler(this);
		
		mBluetoothController.setPowerTestStreamDataHandler(this);
		
		mInitTime = System.currentTimeMillis();
		
		return view;
	}
	
	private void initNavigationbar() {
        setTitle(getResources().getString(R.string.title_activity_recording));
        setIcon(null);
    }
	/**
	 * ibExit comes from the activity, not the inflated fragment view, so the host activity layout
	 * must contain it; it is hidden here but still wired to onClick.
	 */
	private void initialView(View parentView) {
        imgExit = (ImageButton) getActivity().findViewById(R.id.ibExit);
        imgExit.setImageDrawable(getResources().getDrawable(R.drawable.workout_launch_play));
        imgExit.setVisibility(View.INVISIBLE);
        imgExit.setOnClickListener(this);
        
        tvPowerTestScore = (TextView) parentView.findViewById(R.id.tvPowerTestScore);
        tvTooltip = (TextView) parentView.findViewById(R.id.tvTooltip);
        
        btnEndOpenGoal = (Button) parentView.findViewById(R.id.btnEndOpenGoal);
        btnIgnoreResult = (Button) parentView.findViewById(R.id.btnIgnoreResult);
        btnSaveResultToAccount = (Button) parentView.findViewById(R.id.btnSaveResultToAccount);
        
        // Full-screen, transparent, non-cancelable loading dialog shown while the save request
        // runs; the response listeners dismiss it, or the save itself when no account matches.
        mProgress = new Dialog(getActivity());
		mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgress.setContentView(R.layout.loading_dialog);
		mProgress.setCancelable(false);
		mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mProgress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		setActionbarRecordingPowerTestPlayIcon(getResources().getDrawable(R.drawable.playbutton));
		
        setFont(parentView);
		
		// Runs on every view creation, before onResume starts the update loop, so each visit
		// starts from a reset session.
		BikeData.getInstance().resetSession();
    }
	
	private void setFont(View parentView) {
        // Preparing font
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futura-condensed-extrabold.ttf");
        // Applying font
        tvPowerTestScore.setTypeface(font, Typeface.BOLD);
        tvTooltip.setTypeface(font, Typeface.BOLD);
        btnEndOpenGoal.setTypeface(font, Typeface.BOLD);
        btnIgnoreResult.setTypeface(font, Typeface.BOLD);
        btnSaveResultToAccount.setTypeface(font, Typeface.BOLD);
        
        ((TextView)parentView.findViewById(R.id.tvColon1)).setTypeface(font, Typeface.BOLD);
        ((TextView)parentView.findViewById(R.id.tvColon2)).setTypeface(font, Typeface.BOLD);
        
	}
	
	/**
	 * Removing the pending callback stops the next tick, and isStopped keeps a later onResume from
	 * restarting the loop; the shown text is what the save later sends as ftw.
	 */
	private void showTestScore() {
		mHandler.removeCallbacks(mUpdateRunnable);
		isStopped = true;
		
		tvPowerTestScore.setTextColor(Color.GREEN);
		Integer power = BikeData.getInstance().getPowerTestData().getPower();
		tvPowerTestScore.setText(power.toString());
		
		tvTooltip.setText(getString(R.string.workout_recording_finish_description_text));
		
		btnEndOpenGoal.setVisibility(View.GONE);
		btnIgnoreResult.setVisibility(View.VISIBLE);
		btnSaveResultToAccount.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Sends nothing if no stored account matches the saved email; the loading dialog opened by the
	 * caller is then dismissed and the save-failed message shown.
	 */
	private void requestSaveFTPPowerToAccount() {
		String email = UserEnv.getUserEmail(FlashApp.getContext());
        final Account acc = DataController.getInstance().getAccountByEmail(email);
        if(acc == null) {
        	CommonUtils.dismissLoading(mProgress);
        	CommonUtils.showMessage(getActivity(), "", getString(R.string.workout_recording_save_ftp_power_unsuccessfully));
        	return;
        }
        
        // The score is read back from the displayed text, and Save is only visible after
        // showTestScore has filled it, e.g. a shown "250" is sent as ftw_result "250".
        acc.setFtw(tvPowerTestScore.getText().toString());
        
		RequestQueue requestQueue = VolleyRequest.getRequestQueue();
		
		// Read now because getParams runs later, when Volley builds the request body.
		final String apiKey =  getResources().getString(R.string.api_key_webservice);
		
		// Form-encoded POST to the configured base URL plus "update_member", carrying the whole
		// profile rather than just the score.
		StringRequest strRequest = new StringRequest(Request.Method.POST, getResources()
				.getString(R.string.url_webservice)
				+ "update_member", createReqSuccessListener(), createReqErrorListener()) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("api_key", apiKey);
				params.put("member_hash", UserEnv.getMemberHash(FlashApp.getContext()));
				
				params.put("name",acc.getName());
				params.put("date_of_birth", acc.getDobForApi());
				params.put("email", acc.getEmail());
				params.put("postcode", acc.getPostcode());
				params.put("country", acc.getCountry());
				params.put("gender", acc.getGender());
				params.put("user_type", acc.getFitnessLevel());
				// Strips a "KG" suffix and reformats to two decimals, e.g. "72.5 KG" becomes
				// "72.50"; an empty weight (a new member's) is sent as it is, and a non-numeric
				// weight throws NumberFormatException.
				String weight = acc.getWeight().replace("KG", "").trim();
				params.put("weight", weight.isEmpty() ? weight : String.format("%.2f",Float.parseFloat(weight)));
				params.put("ftw_result", acc.getFtw());
				params.put("heart_rate_max", acc.getRateMax());

                // The boolean is sent as "1" or "0".
                params.put("color_mode", String.valueOf(acc.getColorMode() ? 1 : 0));
				
				return params;
			}
		};
		requestQueue.add(strRequest);
	}
	
	/**
	 * Parses the body as JSON: status "error" shows the message under errors.ftw_result, "success"
	 * saves the score locally and leaves, and any other status only closes the loading dialog.
	 * Parse failures show the generic save-failed message, and the dialog is dismissed in every
	 * case.
	 */
	private Response.Listener<String> createReqSuccessListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				
				try {
					JSONObject jsonResult = new JSONObject(response);
					String status = jsonResult.get("status").toString();
					
					if (status.equals("error")) {
						String strError = jsonResult.getJSONObject("errors")
								.get("ftw_result").toString();
						CommonUtils.showMessage(getActivity(), "", strError);
					} else if (status.equals("success")) {
						// Update ftw to DB
						String email = UserEnv.getUserEmail(FlashApp.getContext());
				        // The account is looked up again here instead of reusing the one captured
				        // when sending, and the update is skipped if it has since disappeared.
				        Account acc = DataController.getInstance().getAccountByEmail(email);
				        if(acc != null) {
				        	acc.setFtw(tvPowerTestScore.getText().toString());
				        	DataController.getInstance().saveAccount(acc);
				        }
						onBackConfirmed();
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					CommonUtils.showMessage(getActivity(), "", getString(R.string.workout_recording_save_ftp_power_unsuccessfully));
				}
				CommonUtils.dismissLoading(mProgress);
			}
		};
	}
	
	/**
	 * Called for network or HTTP failures; it closes the dialog and shows the same failure message
	 * used for a bad response.
	 */
	private Response.ErrorListener createReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CommonUtils.dismissLoading(mProgress);
				CommonUtils.showMessage(getActivity(), "", getString(R.string.workout_recording_save_ftp_power_unsuccessfully));
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Called directly, so the first tick happens at once and later ticks are posted every 100
		// ms.
		mUpdateRunnable.run();
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(mUpdateRunnable);
		super.onPause();
	}
	
	@Override
	public boolean onBackPressedV2(){
		// Both dialog buttons share one listener, but only the positive button acts; the negative
		// button just closes the dialog. Returning true marks the back press as handled.
		if(!confirmedQuit){
			Log.i(TAG, "Pressed back while recording workout");
			
			DialogInterface.OnClickListener confirmClicked = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					if(which == DialogInterface.BUTTON_POSITIVE){
						onBackConfirmed();
					}
				}
			};
			
			//Built dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
			builder.setCancelable(false)
					.setMessage(getActivity().getResources().getString(R.string.workout_launch_back_message))
					.setPositiveButton(R.string.recording_quit_message_yes, confirmClicked)
					.setNegativeButton(R.string.recording_quit_message_no, confirmClicked).show();
			return true;
		}else{
			// Reached only after onBackConfirmed set the flag, so the second back press goes to
			// the base class.
			return super.onBackPressedV2();
		}	
	}
		
	/**
	 * The flag is set before the activity back press, so if that press is routed back to
	 * onBackPressedV2 it falls through instead of asking again. Any exception, such as a null
	 * activity after detach, is swallowed.
	 */
	private void onBackConfirmed(){
		try{
			confirmedQuit = true;
			getActivity().onBackPressed();
		}catch(Exception e){
			// Ignored
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnEndOpenGoal:
			showTestScore();
			break;

		case R.id.btnIgnoreResult:
			onBackConfirmed();
			break;
		case R.id.btnSaveResultToAccount:
			// The loading dialog is shown only when online. It is dismissed by the response
			// listeners, or by requestSaveFTPPowerToAccount when no account matches.
			if(CommonUtils.hasConnection(getActivity().getBaseContext())){
				CommonUtils.showLoading(getActivity(), mProgress);
				requestSaveFTPPowerToAccount();
			}else{
				CommonUtils.showMessage(getActivity(), "", getResources().getString(R.string.connection_not_avaiable));
			}
			
			break;
			
		default:
			break;
		}
	}

	@Override
	public void sendPowerTestDataFromBikeToApp() {
		// Simulates the End tap, so the bike and the user end the test the same way.
		onClick(btnEndOpenGoal);
	}

	/**
	 * Stream data is accepted but ignored.
	 */
	@Override
	public void sendPowerTestStreamDataFromBikeToApp() {
	}
	
}
