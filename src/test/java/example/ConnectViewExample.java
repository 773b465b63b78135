package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.obvetor.drawable.ConnectView;
import com.obvetor.drawable.IConnectSpriteProvider;
import com.talterix.R;
import com.talterix.ble.common.UserData;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Draws the com.obvetor ConnectView, a control no layout uses, with a sprite provider, and prints
 * what it drew: Robolectric's canvas records the drawing calls (there are no pixels here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectViewExample {

	/** The fire wheel sprite for power training; none, so the plain ring, for heart-rate training. */
	static class Sprites implements IConnectSpriteProvider {
		@Override
		public int connectSpriteForTraining(UserData.TrainingMode trainingMode, boolean forComplete, float zone) {
			// Returning 0 means no sprite, and the view then draws its plain ring.
			return trainingMode == UserData.TrainingMode.POWER_TRAINING ? R.drawable.icg0536_icgconnect_firewheel : 0;
		}
	}

	@Test
	public void drawsSpriteOrRing() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectView view = new ConnectView(app);
		view.setSpriteProvider(new Sprites());
		// Exactly 142 px square, the same size as the bitmap that is drawn into.
		view.measure(View.MeasureSpec.makeMeasureSpec(142, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(142, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 142, 142);

		// picks the sprite for the training mode and animates the ring; its data isn't read
		view.setBikeItem(new HashMap<String, String>());
		String sprite = draw(view);
		System.out.println("power training: " + sprite);
		// With a sprite, no paths are drawn; the sprite's bitmap shows in the canvas description.
		assertTrue(sprite.startsWith("0 paths, texts \"1\" \"0%\""));
		assertTrue(sprite.contains("resource:com.talterix:drawable/icg0536_icgconnect_firewheel"));

		view.setTrainingMode(UserData.TrainingMode.HR_TRAINING);
		view.setBikeItem(new HashMap<String, String>());
		String ring = draw(view);
		System.out.println("heart-rate training: " + ring);
		// With no sprite, the ring is drawn as two paths.
		assertTrue(ring.startsWith("2 paths, texts \"1\" \"0%\""));
	}

	/** Lets the view's animation end, draws it and tells what the canvas got (the sprite's frame follows the clock). */
	private static String draw(ConnectView view) {
		// Two seconds of looper time, so the animation has ended before the frame is captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Canvas canvas = new Canvas(Bitmap.createBitmap(142, 142, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.append(" \"").append(shadow.getDrawnTextEvent(i).text).append('"');
		}
		return shadow.getPathPaintHistoryCount() + " paths, texts" + texts + ", " + shadow.getDescription();
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(ConnectViewExample.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
