package com.talterix.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talterix.FlashApp;
import com.talterix.R;
import com.talterix.common.CommonUtils;
import com.talterix.common.DataController;
import com.talterix.common.InAppBillingController;
import com.talterix.common.UserEnv;
import com.talterix.common.UserSharedPreferences;
import com.talterix.common.WorkOutController;
import com.talterix.common.WorkoutCSVParser;
import com.talterix.entity.FriendEntity;
import com.talterix.entity.ItemGenre;
import com.talterix.entity.WorkoutSentHistory;
import com.talterix.gcm.RegistrationIntentService;
import com.talterix.volley.RequestCallback;
import com.talterix.volley.RequestManager;
import com.talterix.volley.VolleyRequest;
import com.talterix.volley.request.GetListFriendRequest;
import com.talterix.volley.request.GetWorkoutCsvRequest;
import com.talterix.volley.request.GetWorkoutCustomRequest;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {

	public static final String TAG = SplashScreenActivity.class.getSimpleName();
	private static final int SPLASH_SHOW_TIME = 5000;
	private ImageView m_imgLoading;

	public static int mCountAction;
	public static int mTotalWorkout;

	private int mServiceAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash_screen);
		FlashApp application = (FlashApp) getApplication();

		InAppBillingController.getInstace().init(getApplicationContext());

		m_imgLoading = (ImageView) findViewById(R.id.imgLoading);

		// show splash screen
		new BackgroundSplashTask().execute();

		// get list workout from server
		requestWorkouts();

		// get list friend from server
		requestFriends();

		requestCustomWorkouts();

		String member_hash = UserEnv.getMemberHash(SplashScreenActivity.this);
		String appVersionName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
			        getPackageName(), 0);
			appVersionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersionName = "";
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(member_hash)) {
			String old_device_token = UserSharedPreferences.getValue(
			        SplashScreenActivity.this, "EXTRA_DEVICE_TOKEN",
			        null);

			if (TextUtils.isEmpty(old_device_token)
			        && CommonUtils.hasGooglePlayService(SplashScreenActivity.this)) {
				Intent intent = new Intent(SplashScreenActivity.this,
				        RegistrationIntentService.class);
				intent.putExtra("member_hash", member_hash);
				intent.putExtra("ACTION_REGISTER", "add_device_token");
				startService(intent);
			}
		}

	}

	private void requestCustomWorkouts() {
		RequestManager.queue().useBackgroundQueue()
		        .addRequest(new GetWorkoutCustomRequest(FlashApp.getContext()),
		                mRequestCallbackGetWorkoutCustom)
		        .start();
	}

	private void requestFriends() {
		RequestManager.queue()
		        .useBackgroundQueue()
		        .addRequest(new GetListFriendRequest(FlashApp.getContext()),
		                mListenerGetListFriend, mErrorListenerGetListFriend)
		        .start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Listener<String> mListenerGetListFriend = new Listener<String>() {
		@Override
		public void onResponse(String response) {

			try {
				JSONObject jsonObj = new JSONObject(response);

				String status = jsonObj.get("status").toString();
				// if status == error -> return without handling anything
				if (status.equals("error")) {
					return;
				}

				// status == success -> handling response
				if (status.equals("success")) {
					List<FriendEntity> listFriend = new ArrayList<FriendEntity>();
					// get 'friends' object

					JSONArray jsonArrFriend = jsonObj.getJSONArray("friends");

					for (int i = 0; i < jsonArrFriend.length(); i++) {

						JSONObject jsonObjFriend = jsonArrFriend
						        .getJSONObject(i);

						String id = jsonObjFriend.getString("id");
						String name = jsonObjFriend.getString("name");
						String email = jsonObjFriend.getString("email");
						String country = jsonObjFriend.getString("country");

						JSONArray jsonArrSentWorkout = jsonObjFriend
						        .getJSONArray("sent_workouts");
						List<WorkoutSentHistory> listWorkoutSent = new ArrayList<WorkoutSentHistory>();
						for (int j = 0; j < jsonArrSentWorkout.length(); j++) {
							JSONObject jsonObjSentWorkout = jsonArrSentWorkout
							        .getJSONObject(j);

							String uuid = jsonObjSentWorkout.getString("uuid");
							String sent_date = jsonObjSentWorkout
							        .getString("sent_date");
							WorkoutSentHistory workoutSent = new WorkoutSentHistory(
							        id, uuid, sent_date);
							listWorkoutSent.add(workoutSent);
						}
						FriendEntity friendEntity = new FriendEntity();
						friendEntity.setId(id);
						friendEntity.setName(name);
						friendEntity.setEmail(email);
						friendEntity.setCountry(country);
						friendEntity.setListWorkoutSentHistory(listWorkoutSent);
						listFriend.add(friendEntity);
					}

					List<FriendEntity> old_list_friend = DataController
					        .getInstance().getListFriends();

					int count = listFriend.size() - old_list_friend.size();
					UserEnv.setNotifyCountFriend(FlashApp.getContext(), count);
					DataController.getInstance().saveListFriends(listFriend);
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}
		}
	};

	private ErrorListener mErrorListenerGetListFriend = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	};

	private RequestCallback<String, Void> mRequestCallbackGetWorkoutCustom = new RequestCallback<String, Void>() {

		@Override
		public Void doInBackground(String input) {

			try {
				JSONObject jsonObj = new JSONObject(input);

				String status = jsonObj.get("status").toString();
				// if status == error -> return without handling anything
				if (status.equals("error")) {
					return null;
				}

				// status == success -> handling response
				if (status.equals("success")) {
					// get 'workouts' object

					JSONObject arrWorkout = jsonObj.getJSONObject("workouts");
					String email = UserEnv
					        .getUserEmail(FlashApp.getContext());
					if (email != null) {
						JSONArray arrCreated = arrWorkout
						        .getJSONArray("created");
						for (int i = 0; i < arrCreated.length(); i++) {
							JSONObject objCreated = arrCreated.getJSONObject(i);
							String csv = objCreated.getString("csv");
							String updated_at = objCreated
							        .getString("updated_at");
							String member_name = objCreated
							        .getString("member_name");
							try {
								// 1: created workout
								WorkoutCSVParser.parserCSVAndSaveToDatabase(
								        FlashApp.getContext(), member_name,
								        email, csv, updated_at, i + 1,
								        1);
							} catch (Exception e) {
							}

						}

						JSONArray arrAssigned = arrWorkout
						        .getJSONArray("assigned");
						for (int i = 0; i < arrAssigned.length(); i++) {
							JSONObject objAssigned = arrAssigned
							        .getJSONObject(i);
							String csv = objAssigned.getString("csv");
							String updated_at = objAssigned
							        .getString("updated_at");
							String member_name = objAssigned
							        .getString("member_name");
							try {
								// 2: assigned workout
								WorkoutCSVParser.parserCSVAndSaveToDatabase(
								        FlashApp.getContext(), member_name,
								        email, csv, updated_at, i + 1,
								        2);
							} catch (Exception e) {

							}

						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

		}

		@Override
		public void onError(VolleyError result) {

		}
	};

	private class BackgroundSplashTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String result) {

			if (m_imgLoading.getAnimation() != null
			        && m_imgLoading.getAnimation().hasEnded()) {
				m_imgLoading.getAnimation().cancel();
			}

			Intent intent = null;

			String strCurrentWorkoutJSON = UserSharedPreferences.getValue(
			        SplashScreenActivity.this, "current_workout",
			        null);

			if (strCurrentWorkoutJSON == null) {
				intent = new Intent(SplashScreenActivity.this,
				        MainActivity.class);
			} else {
				intent = new Intent(SplashScreenActivity.this,
				        WorkOutCompleteActivity.class);
			}
			// A tapped push message names the screen to open (TalterixGcmListener).
			String launchClass = getIntent().getStringExtra("EXTRA_CLASS_lAUNCH");
			if (launchClass != null) {
				intent = new Intent(getIntent()).setClassName(SplashScreenActivity.this, MainActivity.class.getPackage().getName() + "." + launchClass);
			}
			startActivity(intent);
			SplashScreenActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
			if (m_imgLoading.getAnimation() != null
			        && m_imgLoading.getAnimation().hasEnded()) {
				m_imgLoading.getAnimation().startNow();
			} else {
				// start animation
				Animation a = AnimationUtils.loadAnimation(SplashScreenActivity.this.getBaseContext(),
						R.anim.workout_downloading_rotation);
				m_imgLoading.startAnimation(a);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				Thread.sleep(SPLASH_SHOW_TIME);
			} catch (InterruptedException e) {
				Thread.interrupted();
			}
			return "Executed";
		}
	}

	private void requestWorkouts() {
		// 3: listing workouts
		mServiceAction = 3;

		RequestQueue requestQueue = VolleyRequest.getRequestQueue();

		String masterJSONPathUrl = "https://content.example/flash_workouts".concat("/master.json");

		// Request a string response from asked url
		StringRequest strRequest = new StringRequest(Method.GET,
				masterJSONPathUrl, createReqSuccessListener(),
				createReqErrorListener()) {
		};

		// Adding request to a request queue
		strRequest.setTag(TAG + "requestGetWorkoutList");
		requestQueue.add(strRequest);
	}

	private Listener<String> createReqSuccessListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (mServiceAction == 3) {
					responseSuccessListingWorkout(response);
				}
			}

			private void responseSuccessListingWorkout(String response) {
				try {
					JSONObject jsonObj = new JSONObject(response);

					final JSONArray jsonArrWorkout = jsonObj
							.getJSONArray("workouts");

					JSONArray jsonArrGenre = jsonObj.getJSONArray("genres");

					String quickstart = jsonObj.getString("quickStart");

					UserEnv.setQuickStartId(FlashApp.getContext(), quickstart);

					// Create List Genre
					List<ItemGenre> listGenre = new ArrayList<ItemGenre>();

					for (int i = 0; i < jsonArrGenre.length(); i++) {

						JSONObject objGenre = jsonArrGenre.getJSONObject(i);
						Log.d("TAG", objGenre.toString());

						ItemGenre genre = new ItemGenre();
						String genreid = objGenre.getString("genreid");
						String icon = objGenre.getString("icon");
						String subtitle = objGenre.getString("subtitle");
						String background = objGenre.getString("background");
						String title = objGenre.getString("title");
						title = title.toUpperCase();

						genre.setBackground(background);
						genre.setIcon(icon);
						genre.setSubtitle(subtitle);
						genre.setTitle(title);
						genre.setGenreid(genreid);
						genre.setHidden(0);
						if (objGenre.has("hidden")) {
							String hidden = objGenre.getString("hidden");
							if ("yes".equalsIgnoreCase(hidden)) {
								genre.setHidden(1);
							}
						}

						listGenre.add(genre);
						String backgroundUrl = "https://content.example/flash_workouts"
								.concat(genre.getBackground());

						ImageLoader.getInstance().loadImage(backgroundUrl,
								null);

						String iconUrl = "https://content.example/flash_workouts"
								.concat(genre.getIcon());

						ImageLoader.getInstance().loadImage(iconUrl, null);

					}
					// save list Genre into db
					DataController.getInstance().deleteAllGenres();
					DataController.getInstance().saveListGenres(listGenre);

					mTotalWorkout = jsonArrWorkout.length();

					for (int i = 0; i < jsonArrWorkout.length(); i++) {

						WorkoutCsvRequestListener listener = new WorkoutCsvRequestListener(i + 1);

						final String csvPathRelative = jsonArrWorkout
						        .getString(i);

						RequestManager
						        .queue()
						        .useBackgroundQueue()
						        .addRequest(
						                new GetWorkoutCsvRequest(csvPathRelative),
						                listener, listener).start();
					}
					Log.w("PurchaseFail", "Requests queued");
				} catch (JSONException e) {
				}

			}
		};
	}

	private Response.ErrorListener createReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mServiceAction == 3) {

				}
			}
		};
	}
	
	@Override
	public void onBackPressed() {
		return;
	}

	private static class WorkoutCsvRequestListener implements Response.Listener<String>, Response.ErrorListener {

        private int mOrderNo;

		public WorkoutCsvRequestListener(int orderNo) {
            mOrderNo = orderNo;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.w("PurchaseFail", "Request Fail Response");
            mCountAction++;

            if (mCountAction == mTotalWorkout) {
                // update Workout to DB
                WorkOutController.getInstance().updateDataWorkout();

                mCountAction = 0;
            }
        }

        @Override
        public void onResponse(String response) {
            mCountAction++;
            String asciiResponse = response.replaceAll("[^\\u0000-\\u007f]+", "");
            // 0: master workout
            WorkoutCSVParser
                    .parserCSVAndSaveToDatabase(FlashApp.getContext(),
                            null, null, asciiResponse, null, mOrderNo,
                            0);

            Log.w("PurchaseFail", "Request Success Response: " + mCountAction + ", " + mTotalWorkout);
            if (mCountAction == mTotalWorkout) {
                Log.w("PurchaseFail", "Updating data workout");
                // update Workout to DB
                WorkOutController.getInstance().updateDataWorkout();

                mCountAction = 0;
            }
        }
    }
}
