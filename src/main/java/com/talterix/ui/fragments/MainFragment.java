/*
 * Drives the home screen: it inflates the main layout, routes every button through one click
 * handler, and keeps the bike button, close icon and record button in step with the connection
 * state. That state is redrawn by setMenuForBTState on resume, after the device picker returns,
 * after a close tap and whenever a GATT broadcast arrives on the local broadcast manager. When a
 * member hash is stored, a background task posts it to the web service. A success reply fills the
 * shared static account and saves its name and email through UserEnv, while a network error loads
 * the account stored locally for the login. A static method lays out the instructor and PT buttons
 * and hands both flags to UserEnv.
 */
package com.talterix.ui.fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.ble.BluetoothController;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.UserEnv;
import com.talterix.entity.Account;
import com.talterix.ui.DeviceListActivity;
import com.talterix.ui.GenreActivity;
import com.talterix.ui.InstructorActivity;
import com.talterix.ui.LoginActivity;
import com.talterix.ui.MainActivity;
import com.talterix.ui.RecordingActivity;
import com.talterix.util.Utils;
import com.talterix.volley.VolleyRequest;
import com.obvetor.util.ResourceUtil;
import com.orm.SugarRecord;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragmentV2 implements View.OnClickListener {
	public static final String TAG = MainFragment.class.getSimpleName();

	/**
	 * Request codes matched in onActivityResult to tell the device picker's result from the
	 * Bluetooth-enable result.
	 */
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Static, so it is shared by every instance of this fragment; written by setAccountInfo on a
	 * success reply and by the error listener from local data.
	 */
	private static Account mAccount;
	private boolean isCheckedInstructor = false;
	private boolean isCheckedPtWorkout= false;

	private Button btnSelectBike;
	private Button btnStartOpenGoal;
	private View btnStartOpenGoalSeperator;
	private ImageButton imgClose;
	private ImageView imgIcon;
	/**
	 * Static so the static setupButonHome can reach it; it holds the view from whichever
	 * onCreateView ran last.
	 */
	private static ImageButton m_ibPtWorkout;
	private ToggleButton m_toggleInstructorLeftMenu;
	private ToggleButton m_togglePTWorkoutLeftMenu;
	/**
	 * Static for the same reason as m_ibPtWorkout; it and the two fields below are all rewired by
	 * setupButonHome.
	 */
	private static ImageButton m_ibInstructor;
	private static LinearLayout m_lnInstructorMode;
	private static View m_viewInstructorMode;
	/**
	 * Stays null on a device without a Bluetooth adapter, since getDefaultAdapter returns null
	 * there; the bike button checks this before opening the picker.
	 */
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Set only when the host is a MainActivity; toasts, the receiver and onCreateView all read it,
	 * so the fragment relies on that host.
	 */
	private MainActivity activity;
	private FlashApp application;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof MainActivity)
			this.activity = (MainActivity) activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ibInstructorMode:
				Intent intent = new Intent(getActivity(), InstructorActivity.class);
				startActivity(intent);
				pendingTransitionRight2Left();
				break;

			case R.id.btnSelectBike:
                // In simulation mode the login and adapter checks are skipped and the picker opens
                // with an overridden transition instead of an options bundle.
                if(Utils.shouldSimulateBikes()){
                    Intent i = new Intent(getActivity(), DeviceListActivity.class);
                    startActivityForResult(i, REQUEST_SELECT_DEVICE);
                    pendingTransitionRight2Left();
                    break;
                }
				// An empty stored login means not logged in; the alert's button runs
				// onLoginButtonClick, which opens LoginActivity.
				if (!checkUserHasLoggedin()) {
					CommonUtils.showAlertLogin(getActivity(), R.string.you_must_loggin, onLoginButtonClick);
					break;
				}

				// No adapter means no Bluetooth, so only the toast is shown and no picker opens.
				if (mBtAdapter == null) {
					Toast.makeText(
							activity, R.string.ble_not_supported,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The slide animation travels in the options bundle here, where the simulated path
				// calls pendingTransitionRight2Left after starting.
				ActivityOptions options = ActivityOptions
						.makeCustomAnimation(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
				Intent newIntent = new Intent(getActivity(), DeviceListActivity.class);
				startActivityForResult(newIntent, REQUEST_SELECT_DEVICE, options.toBundle());
				break;

            case R.id.imgClose:
                // Simulation clears the test device and hides the record button itself; a real
                // close asks the app to disconnect, and setMenuForBTState then redraws from
                // whatever state that leaves.
                if(Utils.shouldSimulateBikes()){
                    application.setTestDevice(null);
                    setVisibleRecordButton(false);
                }else{
                    application.disconnectFromDevice();
                }
                setMenuForBTState();

				break;

			case R.id.btnSelectWorkout:
				ActivityOptions optionTemp = ActivityOptions
						.makeCustomAnimation(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
				Intent intentGenre = new Intent(getActivity().getBaseContext(), GenreActivity.class);
				startActivity(intentGenre, optionTemp.toBundle());
				break;

			case R.id.btnStartOpenGoal:
				Intent intentOpenGoal = new Intent(getActivity()	.getBaseContext(), RecordingActivity.class);
				startActivity(intentOpenGoal);
				break;

			case R.id.toggleInstructorLeftMenu:
				// Both toggles are read on either click so setupButonHome always gets the full
				// pair, for example instructor on and PT off shows only the instructor button at
				// full width.
				isCheckedInstructor = m_toggleInstructorLeftMenu.isChecked();
				isCheckedPtWorkout = m_togglePTWorkoutLeftMenu.isChecked();
				setupButonHome(getActivity().getBaseContext(), isCheckedInstructor, isCheckedPtWorkout);
				break;

			case R.id.togglePTWorkoutLeftMenu:
				isCheckedInstructor = m_toggleInstructorLeftMenu.isChecked();
				isCheckedPtWorkout = m_togglePTWorkoutLeftMenu.isChecked();
				setupButonHome(getActivity().getBaseContext(), isCheckedInstructor, isCheckedPtWorkout);
				break;
			default:
				break;
		}
	}

	/**
	 * TextUtils.isEmpty treats both null and "" as empty, so either counts as logged out.
	 */
	private boolean checkUserHasLoggedin() {
		String userLogin = UserEnv.getUserLogin(getActivity());
		return !TextUtils.isEmpty(userLogin);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_fragment, container, false);
		// The drawer layout is inflated as its own view tree and is neither returned nor added
		// anywhere here; the two toggles are looked up in that tree.
		View menuView = inflater.inflate(R.layout.drawer, container, false);

        // Relies on onAttach having set activity, which happens before onCreateView.
        application = (FlashApp) activity.getApplication();

		m_toggleInstructorLeftMenu = (ToggleButton) menuView.findViewById(R.id.toggleInstructorLeftMenu);
		m_togglePTWorkoutLeftMenu = (ToggleButton) menuView.findViewById(R.id.togglePTWorkoutLeftMenu);
		m_toggleInstructorLeftMenu.setOnClickListener(this);
		m_togglePTWorkoutLeftMenu.setOnClickListener(this);
		imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		btnSelectBike = (Button) view.findViewById(R.id.btnSelectBike);
		btnStartOpenGoal = (Button) view.findViewById(R.id.btnStartOpenGoal);
		btnStartOpenGoalSeperator = view.findViewById(R.id.btnStartOpenGoalSeperator);
		imgClose = (ImageButton) view.findViewById(R.id.imgClose);

		m_ibInstructor = (ImageButton) view.findViewById(R.id.ibInstructorMode);
		m_ibPtWorkout = (ImageButton) view.findViewById(R.id.ibPtWorkout);
		m_lnInstructorMode = (LinearLayout) view.findViewById(R.id.lnInstructorMode);
		m_viewInstructorMode = view.findViewById(R.id.viewInstructorMode);

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futura-condensed-extrabold.ttf");
		btnSelectBike.setTypeface(tf, Typeface.BOLD);
		btnStartOpenGoal.setTypeface(tf, Typeface.BOLD);

		Button btnBottomSelectWorkout = (Button) view.findViewById(R.id.btnSelectWorkout);
		btnBottomSelectWorkout.setTypeface(tf, Typeface.BOLD);

		btnSelectBike.setOnClickListener(this);
		view.findViewById(R.id.imgClose).setOnClickListener(this);
		view.findViewById(R.id.btnSelectWorkout).setOnClickListener(this);
		m_ibInstructor.setOnClickListener(this);
		m_ibPtWorkout.setOnClickListener(this);

		btnSelectBike.setOnClickListener(this);
		btnStartOpenGoal.setOnClickListener(this);

		// The stored flags are only loaded here; the button layout changes when setupButonHome
		// runs from a toggle click.
		isCheckedInstructor = UserEnv.getInstructorModeData(getActivity().getBaseContext());
		isCheckedPtWorkout  = UserEnv.getPtWorkoutData(getActivity().getBaseContext());

		showSupportActionBar(true);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// The record button starts hidden; onResume calls setMenuForBTState, which shows it if a
		// device is connected or a test device is set.
		setVisibleRecordButton(false);

		final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");

        // The menu is redrawn on GATT connect, disconnect and no-UART events. The receiver is
        // registered on every view creation; onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				UARTStatusChangeReceiver, intentFilter);

		// call asynctask to get member data
		String memberHash = UserEnv.getMemberHash(getActivity().getBaseContext());

		// send request to backend to get member
		if (!memberHash.equals("") ) {
			// The member request is sent only when a hash has been stored; with no hash the
			// account fields stay as they were.
			new GetMemberFromWebservice().execute();
		}

		return view;
	}

    /**
     * doInBackground counts Account rows, discarding the count, then queues the Volley request and
     * returns at once; the reply arrives through the Volley listeners, not through onPostExecute.
     */
    private class GetMemberFromWebservice extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			SugarRecord.count(Account.class);
			requestGetMember();
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

    /**
     * The record button and its separator always change visibility together, so neither shows
     * without the other.
     */
    private void setVisibleRecordButton(boolean visible) {
        if (visible) {
            btnStartOpenGoal.setVisibility(View.VISIBLE);
            btnStartOpenGoalSeperator.setVisibility(View.VISIBLE);
        } else {
            btnStartOpenGoal.setVisibility(View.GONE);
            btnStartOpenGoalSeperator.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of four layouts: both flags give each button weight 0.5 with the divider shown;
     * one flag gives that button weight 1 and hides the other at weight 0; neither hides the whole
     * row. The static views must already be set by an onCreateView.
     */
    public static void setupButonHome(Context context, boolean isInstructor,  boolean isPTWorkout) {
		LinearLayout.LayoutParams paramFull = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramFull.weight = 1;
		LinearLayout.LayoutParams paramHalf = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramHalf.weight = 0.5f;
		LinearLayout.LayoutParams paramInvisible = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramInvisible.weight = 0;
		// The divider is reset first so only the both-flags branch shows it; the other branches
		// never touch it.
		m_viewInstructorMode.setVisibility(LinearLayout.INVISIBLE);
		if (isInstructor && isPTWorkout) {
			// show 2 selection
			m_lnInstructorMode.setVisibility(LinearLayout.VISIBLE);
			m_ibInstructor.setVisibility(LinearLayout.VISIBLE);
			m_ibPtWorkout.setVisibility(LinearLayout.VISIBLE);
			m_viewInstructorMode.setVisibility(LinearLayout.VISIBLE);

			m_ibInstructor.setLayoutParams(paramHalf);
			m_ibPtWorkout.setLayoutParams(paramHalf);
		} else if (isInstructor) {
			// show instructor
			m_lnInstructorMode.setVisibility(LinearLayout.VISIBLE);
			m_ibInstructor.setVisibility(LinearLayout.VISIBLE);
			m_ibPtWorkout.setVisibility(LinearLayout.GONE);

			m_ibInstructor.setLayoutParams(paramFull);
			m_ibPtWorkout.setLayoutParams(paramInvisible);
		} else if (isPTWorkout) {
			// show pt workout button
			m_lnInstructorMode.setVisibility(LinearLayout.VISIBLE);
			m_ibInstructor.setVisibility(LinearLayout.GONE);
			m_ibPtWorkout.setVisibility(LinearLayout.VISIBLE);

			m_ibPtWorkout.setLayoutParams(paramFull);
			m_ibInstructor.setLayoutParams(paramInvisible);
		} else {
			// hide 2 button
			m_lnInstructorMode.setVisibility(LinearLayout.GONE);
			m_ibInstructor.setVisibility(LinearLayout.GONE);
			m_ibPtWorkout.setVisibility(LinearLayout.GONE);

			m_ibInstructor.setLayoutParams(paramHalf);
			m_ibPtWorkout.setLayoutParams(paramHalf);
		}
		// Both flags are handed to UserEnv after every layout change, whichever branch ran.
		UserEnv.setInstructorModeData(context, isInstructor);
		UserEnv.setPtWorkoutData(context, isPTWorkout);
	}

	/**
	 * Posts form fields api_key and member_hash to the url_webservice string plus "get_member". An
	 * exception while building or queueing ends the method with no request sent.
	 */
	private void requestGetMember() {
		try {
            RequestQueue queue = VolleyRequest.getRequestQueue();

			// Read here and captured as final because Volley calls getParams later, when the
			// request is sent.
			final String memberHash = UserEnv.getMemberHash(getActivity().getBaseContext());

			String url = this.getResources().getString(R.string.url_webservice) + "get_member";
			StringRequest strReq = new StringRequest(Request.Method.POST, url, createReqSuccessListener(), createReqErrorListener()) {

				/**
				 * Passing the POST parameters
				 * */
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("api_key", getResources().getString(R.string.api_key_webservice));
					params.put("member_hash", memberHash);

					return params;
				}
            };
            queue.add(strReq);

		} catch (Exception e) {
		}
	}

    private Response.Listener<String> createReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // convert string into json object
                    final JSONObject jsonResponse = new JSONObject(response);

                    // Only "error" and "success" are acted on; any other status does nothing, and
                    // a missing key raises the JSONException logged below.
                    String status = jsonResponse.get("status").toString();
                    if (status.equals("error")) {
                        JSONObject message = jsonResponse.getJSONObject("errors");
                        Log.e(TAG, String.valueOf(message));
                    } else if (status.equals("success")) {
                    	JSONObject memberObject = jsonResponse.getJSONObject("member");
                    	setAccountInfo(memberObject);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Error during login process", e);
                }
            }
        };
    }

	private Response.ErrorListener createReqErrorListener() {
		return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
				// Uses the application context, not the fragment, to read the login; when it is
				// non-empty the account stored for that email replaces mAccount.
				String localMemberLogin = UserEnv.getUserLogin(FlashApp.getContext());
				if(!localMemberLogin.equals("")) {
					mAccount = DataController.getInstance().getAccountByEmail(localMemberLogin);
				}
            }
        };
	}

	/**
	 * Reuses the shared account or creates one, then only fills, saves and records name and email
	 * if the fragment still has an activity; otherwise it logs and leaves the new account empty.
	 */
	private void setAccountInfo(JSONObject memberObject) {

		if (mAccount == null) {
			mAccount = new Account();
		}

		Activity a = getActivity();
		if (a != null && a.getBaseContext() != null) {
			mAccount.setValuesFromApi(memberObject);
			DataController.getInstance().saveAccount(mAccount);
			// add data member hash to user information
			UserEnv.setUserLoginAndEmail(a.getBaseContext(), mAccount.getName(), mAccount.getEmail());
		} else {
			Log.e(TAG, "setAccountInfo called without activity.");
		}
	}

	private void setMenuForBTState() {

		// Three states: a simulated test device shows its name and the record button; no device or
		// no live connection shows the connect text and hides record; otherwise the real device's
		// name is shown with record.
		if(Utils.shouldSimulateBikes() && application.getTestDevice() != null) {

            btnSelectBike.setText(getString(R.string.btn_select_biked, application.getTestDevice().getName()));
            imgIcon.setVisibility(View.VISIBLE);
            imgClose.setVisibility(View.VISIBLE);
            setVisibleRecordButton(true);

        } else if( application.getDevice() == null 	|| !BluetoothController.getInstance().isBluetoothConnected() ) {

            imgIcon.setVisibility(View.VISIBLE);
            imgClose.setVisibility(View.GONE);
            btnSelectBike.setText(R.string.connect_bike);
            setVisibleRecordButton(false);

        } else {

            // The device name goes through ResourceUtil.maskOutRowerName before being formatted
            // into the label.
            btnSelectBike.setText(getString(R.string.btn_select_biked, ResourceUtil.maskOutRowerName(application.getDevice().getName())));
            imgIcon.setVisibility(View.VISIBLE);
            imgClose.setVisibility(View.VISIBLE);
            setVisibleRecordButton(true);

        }
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "UARTStatusChangeReceiver event: " + action);
			// Every registered action triggers the same redraw; it is posted to the UI thread
			// because it changes views.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setMenuForBTState();
				}
			});
		}
	};

	private DialogInterface.OnClickListener onLoginButtonClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
			startActivity(intentLogin);
			pendingTransitionRight2Left();
		}

	};

	@Override
	public void onResume() {
		super.onResume();

		// Redrawing on each resume shows any connection change made while another screen was in
		// front.
		setMenuForBTState();

	}

	@Override
	public void onDestroyView() {
		// Unregistered before super so the receiver cannot fire into a view that is being torn
		// down.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(UARTStatusChangeReceiver);
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

            case REQUEST_SELECT_DEVICE: {

                // Any picker result, OK or cancelled, stops the scan before the menu is redrawn
                // from the new device state.
                BluetoothController.getInstance().stopScan();

                setMenuForBTState();
                break;
            }

            case REQUEST_ENABLE_BT: {

                // On success the picker is opened under REQUEST_SELECT_DEVICE, so its result comes
                // back through the case above.
                if (resultCode == Activity.RESULT_OK) {

                    Toast.makeText(activity, R.string.ble_has_turned_on, Toast.LENGTH_SHORT).show();

                    Intent newIntent = new Intent(getActivity(), DeviceListActivity.class);

                    startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                    pendingTransitionRight2Left();

                } else {

                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(activity, R.string.problem_please_try_again, Toast.LENGTH_SHORT).show();

                }
                break;
            }

            default: {
                // Any other request code is only logged.
                Log.e(TAG, "wrong request code");
                break;
            }
		}
	}
}
