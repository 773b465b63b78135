package com.talterix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talterix.AppStart;
import com.talterix.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;
import stubserver.TwitterApi;

/** Sharing to Twitter (stand-in twitter.example of stubs/server): sign in through the web page, then post the photo, or the message alone. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSharingTest {

	@ClassRule
	public static final ExternalResource SERVER = AppStart.server();

	private static Activity share(File photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwitterSharingActivity.class);
		if (photo != null) {
			intent.putExtra(TwitterSharingActivity.TWITTER_PHOTO_PATH, photo.getPath());
		}
		intent.putExtra(TwitterSharingActivity.TWITTER_MESSAGE, "I did a workout");
		// Robolectric's part: appcompat's TintResources look framework drawable classes up through the JVM's
		// class loader, outside the Android sandbox; a ProgressBar made on the application's own resources first
		// leaves the progress drawable's class known, so the posting dialog's ProgressBar finds it.
		new ProgressBar(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(TwitterSharingActivity.class, intent).setup().get();
	}

	private static File photo() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_1.jpg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		return photo;
	}

	@Test
	public void signsInAndPostsTheMessageWithThePhoto() throws Exception {
		File photo = photo();
		Activity screen = share(photo);
		WebView webView = screen.findViewById(R.id.webView);

		// The user signs in on the page the WebView loaded; the page sends the browser back to the app's callback.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		try (OutputStream out = page.getOutputStream()) {
			out.write("screen_name=rider".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, page.getResponseCode());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location")));
		assertEquals("Hello rider", ((TextView) screen.findViewById(R.id.tv_userName)).getText().toString());

		screen.findViewById(R.id.btn_share).performClick();
		AppStart.runUntil(screen::isFinishing, 10000);
		List<TwitterApi.Tweet> statuses = StubServer.twitter().statuses();
		TwitterApi.Tweet tweet = statuses.get(statuses.size() - 1);
		assertEquals("rider: I did a workout", tweet.screenName + ": " + tweet.text);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), tweet.media);
		assertEquals(screen.getString(R.string.posted_to_twitter), ShadowToast.getTextOfLatestToast());

		// Still signed in, a share without a photo: the message goes alone.
		Activity again = share(null);
		again.findViewById(R.id.btn_share).performClick();
		AppStart.runUntil(again::isFinishing, 10000);
		tweet = statuses.get(statuses.size() - 1);
		assertEquals("rider: I did a workout", tweet.screenName + ": " + tweet.text);
		assertNull(tweet.media);
	}

	@Test
	public void aRefusedPostClosesTheScreenAsTheCodeDoes() throws Exception {
		// A sign-in kept from before, whose token this server never issued.
		RuntimeEnvironment.getApplication().getSharedPreferences("sample_twitter_pref", 0).edit()
				.putBoolean("is_twitter_loggedin", true).putString("twitter_user_name", "rider")
				.putString("oauth_token", "unknown").putString("oauth_token_secret", "unknown").commit();
		int posted = StubServer.twitter().statuses().size();
		Activity screen = share(photo());
		screen.findViewById(R.id.btn_share).performClick();
		AppStart.runUntil(screen::isFinishing, 10000);
		assertEquals(posted, StubServer.twitter().statuses().size());
		// The code only logs the failure, so its toast still says posted.
		assertEquals(screen.getString(R.string.posted_to_twitter), ShadowToast.getTextOfLatestToast());
	}
}
