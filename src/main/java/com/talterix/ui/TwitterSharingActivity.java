package com.talterix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talterix.FlashApp;
import com.talterix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterSharingActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = TwitterSharingActivity.class.getSimpleName();

	public static final String TWITTER_PHOTO_PATH = "twitter_photo_path";
	public static final String TWITTER_MESSAGE = "twitter_message";

	/**
	 * Tokens live in their own preferences file, apart from the app's user settings.
	 */
	private static final String PREF_NAME = "sample_twitter_pref";
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
	private static final String PREF_USER_NAME = "twitter_user_name";

	private static SharedPreferences mSharedPreferences;

	/**
	 * Static, so the request token survives from loginToTwitter() until the callback is handled,
	 * including in a new activity instance opened by the callback intent.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;

	// Twitter oauth Code
	private String consumerKey = null;
	private String consumerSecret = null;
	private String callbackUrl = null;
	private String oAuthVerifier = null;
	private View layoutLogin;
	private View layoutShare;
	private TextView tvUserName;
	private ImageView imgShare;
	private Button btnShare;
	private EditText edtMessage;
	private ProgressDialog pDialog;
	private WebView webView;

	private Bitmap photo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_sharing);
		FlashApp application = (FlashApp) getApplication();

		setupActionBar();

		findViews();
		Intent intent = getIntent();
		edtMessage.setText(intent.getStringExtra(TWITTER_MESSAGE));
		edtMessage.setSelection(edtMessage.getText().toString().length());
		// Initializing Twitter config
		initTwitterConfigs();

		// Check for login

		mSharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

		refreshState();
		// Both talk to Twitter, so they run on a thread of their own. setupToLogin() runs before
		// loginToTwitter(), so a callback intent is used before a new request token replaces the
		// static one.
		if (!isLoggedIn()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					setupToLogin();
					loginToTwitter();
				}
			}).start();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	private void setupActionBar() {
		ImageButton ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setActionbarTitle(getString(R.string.twitter));
	}

	private boolean isLoggedIn() {
		boolean isLoggedIn = mSharedPreferences.getBoolean(
				PREF_KEY_TWITTER_LOGIN, false);
		return isLoggedIn;
	}

	private void refreshState() {

		if (isLoggedIn()) {
			layoutLogin.setVisibility(View.GONE);
			layoutShare.setVisibility(View.VISIBLE);
			String userName = mSharedPreferences.getString(PREF_USER_NAME, "");
			tvUserName.setText(getString(R.string.hello_twitter) +  userName);

			Intent intent = getIntent();
			// An intent without extras, such as the callback link's, shares no photo.
			if (intent.hasExtra(TWITTER_PHOTO_PATH)) {
				photo = BitmapFactory.decodeFile(intent.getStringExtra(TWITTER_PHOTO_PATH));
				imgShare.setImageBitmap(photo);
			} else {
				imgShare.setVisibility(View.GONE);
			}
		} else {
			layoutLogin.setVisibility(View.VISIBLE);
			layoutShare.setVisibility(View.GONE);
		}
	}

	private void findViews() {
		layoutLogin = findViewById(R.id.layout_login);
		layoutShare = findViewById(R.id.layout_share);
		tvUserName = (TextView) findViewById(R.id.tv_userName);
		edtMessage = (EditText) findViewById(R.id.edt_share_message);
		imgShare = (ImageView) findViewById(R.id.img_share);
		btnShare = (Button) findViewById(R.id.btn_share);
		btnShare.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new MyWebViewClient());
	}

	@Override
	public void onClick(View view) {
		if (view == btnShare) {
			new updateTwitterStatus().execute();
		}
	}

	private void initTwitterConfigs() {
		consumerKey = getString(R.string.twitter_consumer_key);
		consumerSecret = getString(R.string.twitter_consumer_secret);
		callbackUrl = getString(R.string.twitter_callback);
		oAuthVerifier = getString(R.string.twitter_oauth_verifier);

	}

	private void loginToTwitter() {
		// Check if already logged in
		if (!mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false)) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);

			Configuration configuration = builder.build();

			TwitterFactory factory = new TwitterFactory(configuration);
			twitter = factory.getInstance();

			try {
				requestToken = twitter.getOAuthRequestToken(callbackUrl);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(requestToken.getAuthenticationURL());
					}
				});

			} catch (TwitterException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Completes the login when the activity is opened from the Twitter
	 * callback URL, and saves the user information.
	 */
	private void setupToLogin() {
		Uri uri = getIntent().getData();
		// Only an intent whose data starts with the callback URL carries a verifier; any other
		// launch skips the token exchange.
		if (uri != null && uri.toString().startsWith(callbackUrl)) {

			String verifier = uri.getQueryParameter(oAuthVerifier);

			try {
				AccessToken accessToken = twitter.getOAuthAccessToken(
						requestToken, verifier);
				long userID = accessToken.getUserId();
				final User user = twitter.showUser(userID);
				String username = user.getName();

				saveTwitterInfo(accessToken);

			} catch (Exception e) {
				Log.e("Failed to login Twitter!!", e.getMessage());
			}
		}

	}

	/**
	 * The login flag is written only together with both token parts and the user name, so
	 * isLoggedIn() means the stored token can be used; the screen then shows the share layout. If
	 * showUser fails, nothing is stored.
	 */
	private void saveTwitterInfo(AccessToken accessToken) {

		long userID = accessToken.getUserId();

		User user;
		try {
			user = twitter.showUser(userID);

			String username = user.getName();

			/* Storing oAuth tokens to shared preferences */
			Editor e = mSharedPreferences.edit();
			e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
			e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
			e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
			e.putString(PREF_USER_NAME, username);
			// commit() writes synchronously, so refreshState(), run next on the main thread, sees
			// the new login flag.
			e.commit();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshState();
				}
			});
		} catch (TwitterException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Function to update status
	 * 
	 * */
	class updateTwitterStatus extends AsyncTask<String, String, Boolean> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(TwitterSharingActivity.this);
			pDialog.setMessage(getString(R.string.posting_to_twitter));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Posts the message, with the photo if there is one
		 * */
		protected Boolean doInBackground(String... args) {

			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(consumerKey);
				builder.setOAuthConsumerSecret(consumerSecret);

				// Access Token
				String access_token = mSharedPreferences.getString(
						PREF_KEY_OAUTH_TOKEN, "");
				// Access Token Secret
				String access_token_secret = mSharedPreferences.getString(
						PREF_KEY_OAUTH_SECRET, "");

				// Missing stored values fall back to empty strings, and Twitter then rejects the
				// post as a TwitterException.
				AccessToken accessToken = new AccessToken(access_token,
						access_token_secret);
				Twitter twitter = new TwitterFactory(builder.build())
						.getInstance(accessToken);

				StatusUpdate status = new StatusUpdate(edtMessage.getText().toString().trim());
				// photo is set only when the intent had a photo path, so a non-null photo means
				// the path extra exists. The file is read again from that path rather than
				// re-encoding the bitmap.
				if (photo != null) {
					status.setMedia("talterix_sharing.jpg", new FileInputStream(new File(getIntent().getStringExtra(TWITTER_PHOTO_PATH))));
				}
				twitter4j.Status response = twitter.updateStatus(status);

				Log.d("Status", response.getText());
				return true;
			} catch (TwitterException e) {
				// Error in updating status
				Log.d("Failed to post!", e.getMessage());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * After completing background task Dismiss the progress dialog,
		 * show a message and close the screen once posted
		 * **/
		protected void onPostExecute(Boolean posted) {
			// dismiss the dialog after posting
			pDialog.dismiss();
			if (!posted) {
				Toast.makeText(TwitterSharingActivity.this, R.string.problem_please_try_again, Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(TwitterSharingActivity.this, R.string.posted_to_twitter, Toast.LENGTH_SHORT).show();
			finish();
		}

	}
	
	class MyWebViewClient extends WebViewClient{
	   
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The WebView never loads the callback URL itself: once the redirect carries the
			// verifier, the request token from loginToTwitter() is swapped for an access token and
			// the share layout is shown. Returning true stops the WebView from navigating to the
			// callback.
			if (url.contains(getResources().getString(R.string.twitter_callback))) {
				Uri uri = Uri.parse(url);
				final String verifier = uri.getQueryParameter(getString(R.string.twitter_oauth_verifier));
				// The token exchange talks to Twitter, so it runs on a thread of its own.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// twitter and requestToken are static and set only by loginToTwitter(); if
							// that step failed, this throws and login is only logged.
							AccessToken accessToken = twitter.getOAuthAccessToken(
									requestToken, verifier);

							long userID = accessToken.getUserId();
							final User user = twitter.showUser(userID);
							String username = user.getName();
							saveTwitterInfo(accessToken);

						} catch (Exception e) {
							Log.e("Twitter Login Failed", e.getMessage());
						}
					}
				}).start();
				return true;
			}
			return false;
		}
		
		
	}

	

}
