package com.talterix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import stubserver.StubServer;
import stubserver.TwitterApi;

/** Sharing to Twitter (stand-in twitter.example of stubs/server): sign in through the web page, then post the photo, or the message alone. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSharingTest {

	/**
	 * One server serves every test in this class, so tweets pile up: tests read the newest one or
	 * compare counts.
	 */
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
		// An 8 x 8 RGB image has no alpha channel, which the JPEG writer would not accept.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		return photo;
	}

	/** The user signs in on the page the WebView loaded; returns the app's callback link, where the page sends the browser. */
	private static String signIn(WebView webView, String screenName) throws Exception {
		// The sign-in page link is known only once the WebView has been told to load it; this
		// waits up to 10 s.
		AppStart.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 10000);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302's Location, the app's callback link, can be read.
		page.setInstanceFollowRedirects(false);
		// With output on, the connection sends the form body as a POST.
		page.setDoOutput(true);
		try (OutputStream out = page.getOutputStream()) {
			out.write(("screen_name=" + screenName).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, page.getResponseCode());
		return page.getHeaderField("Location");
	}

	private static String hello(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tv_userName)).getText().toString();
	}

	@Test
	public void signsInAndPostsTheMessageWithThePhoto() throws Exception {
		File photo = photo();
		Activity screen = share(photo);
		WebView webView = screen.findViewById(R.id.webView);

		// The client must claim the callback link, returning true, instead of letting the WebView
		// load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signIn(webView, "rider")));
		AppStart.runUntil(() -> "Hello rider".equals(hello(screen)), 10000);

		screen.findViewById(R.id.btn_share).performClick();
		AppStart.runUntil(screen::isFinishing, 10000);
		List<TwitterApi.Tweet> statuses = StubServer.twitter().statuses();
		// The newest tweet is last in the list.
		TwitterApi.Tweet tweet = statuses.get(statuses.size() - 1);
		assertEquals("rider: I did a workout", tweet.screenName + ": " + tweet.text);
		assertArrayEquals(Files.readAllBytes(photo.toPath()), tweet.media);
		assertEquals(screen.getString(R.string.posted_to_twitter), ShadowToast.getTextOfLatestToast());

		// Still signed in, a share without a photo: the message goes alone.
		Activity again = share(null);
		again.findViewById(R.id.btn_share).performClick();
		AppStart.runUntil(again::isFinishing, 10000);
		// This reads the list fetched before the second post, so that list must show later posts.
		tweet = statuses.get(statuses.size() - 1);
		assertEquals("rider: I did a workout", tweet.screenName + ": " + tweet.text);
		assertNull(tweet.media);
	}

	@Test
	public void theCallbackLinkSignsInOffTheMainThreadAndShowsTheShareForm() throws Exception {
		// Who reaches Twitter: each connection asks the proxy selector on its own thread.
		List<Thread> callers = new CopyOnWriteArrayList<>();
		ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// The sign-in page is fetched by the test itself on this thread in signIn, so it
				// is left out. Only the app's own calls are counted.
				if (uri.getHost().equals("twitter.example") && !uri.getPath().startsWith("/oauth/auth")) {
					callers.add(Thread.currentThread());
				}
				return system.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			// Signed in in a browser, whose callback link opens the screen.
			String link = signIn(share(null).findViewById(R.id.webView), "walker");
			Activity screen = Robolectric.buildActivity(TwitterSharingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
					.setup().get();
			AppStart.runUntil(() -> screen.findViewById(R.id.layout_share).isShown(), 10000);
			assertEquals("Hello walker", hello(screen));
			// At least one call reached Twitter, and none was made on the test's main thread.
			assertFalse(callers.isEmpty() || callers.contains(Thread.currentThread()));
		} finally {
			// Restored even on failure, so later tests don't record into this list.
			ProxySelector.setDefault(system);
		}
	}

	@Test
	public void aRefusedPostSaysSoAndKeepsTheScreen() throws Exception {
		// A sign-in kept from before, whose token this server never issued.
		RuntimeEnvironment.getApplication().getSharedPreferences("sample_twitter_pref", 0).edit()
				.putBoolean("is_twitter_loggedin", true).putString("twitter_user_name", "rider")
				.putString("oauth_token", "unknown").putString("oauth_token_secret", "unknown").commit();
		// The count is taken before the share, because the server keeps tweets from earlier tests.
		int posted = StubServer.twitter().statuses().size();
		Activity screen = share(photo());
		screen.findViewById(R.id.btn_share).performClick();
		String failed = screen.getString(R.string.problem_please_try_again);
		AppStart.runUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(posted, StubServer.twitter().statuses().size());
		assertFalse(screen.isFinishing());
	}
}
