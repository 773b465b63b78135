package com.obvetor.drawable;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an animated sprite whose frames are cut out of a sprite sheet resource.
 * The frames of each resource are kept in a static cache.
 * <p>
 * The animation is based on the number of milliseconds elapsed since the last call to start.
 */
public class Sprite {

	/** Memory, in MB, that must stay free when checking whether bitmaps fit in memory */
	public static final long SAFETY_MEMORY_BUFFER = 10; // 10 MB
	/** The cache used to hold the animations, keyed by drawable resource id */
	private static Map<Integer, List<BitmapDrawable>> mAnimationCache = new HashMap<Integer, List<BitmapDrawable>>(); 
	/** The resource id for this sprite */
	private int mDrawable;
	/** The animation for this sprite, cached */
	private List<BitmapDrawable> mAnimation;
	/** The starting time for your timing animations. Resets when start is called */
	private long mStartTime;
	/** The paint created for this sprite */
	private Paint mPaint;

	/**
	 * The animation is loaded or fetched from the cache before the clock starts, so frame 0 is
	 * shown first.
	 */
	public Sprite(Context c, int drawable) {
		mDrawable = drawable;
		mPaint = new Paint();
		installBitmap(c,  drawable);
		start();
	}

	public int getDrawable() {
		return mDrawable;
	}

	/**
	 * Starts the animation
	 */
	public void start() {
		mStartTime = System.currentTimeMillis();
	}

	/**
	 * Gets a cached animation. If its the first time, it loads the bitmap resource in memory and breaks it into frames.
	 */
	private void installBitmap(Context context, int drawable) {
		synchronized (Sprite.class) {
			if (!mAnimationCache.containsKey(drawable)) {
				Log.d("Sprite", "installing animation from drawable " + drawable);

				Bitmap spriteChart = loadBitmap(context, drawable);

				// Smash it
				List<BitmapDrawable> animation = smashBitmap(context, spriteChart, 120, 185, 185);

				// Put it in the cache
				mAnimationCache.put(drawable, animation);

				// Clean up memory
				spriteChart.recycle();
			}

			mAnimation = mAnimationCache.get(drawable);
		}
	}

	/**
	 * Sprites built earlier still hold the same list objects, which are now emptied, so paint()
	 * draws nothing for them.
	 */
	public static synchronized void clearAnimationCache() {
		for (List<BitmapDrawable> list : mAnimationCache.values()) {
			list.clear();
		}
		mAnimationCache.clear();
	}

	/**
	 * Takes the full bitmap and breaks it up into the correct number of drawables
	 * @param fullSheet The sprite sheet
	 * @param count The number of frames total
	 * @param frameWidth The width of each frame, in pixels
	 * @param frameHeight The height of each frame, in pixels
	 * @return The frames
	 */
	private List<BitmapDrawable> smashBitmap(Context context, Bitmap fullSheet, int count, int frameWidth, int frameHeight) {
		List<BitmapDrawable> list = new ArrayList<BitmapDrawable>();
		for (int n=0; n<count; n++) {
			// The sheet holds 11 frames per row
			list.add(cropDrawableBitmap(context, fullSheet, (n % 11) * frameWidth, (n / 11) * frameHeight, frameWidth, frameHeight));
		}

		return list;
	}

	/**
	 * Crops one part of a bitmap and turns it into a bitmap drawable.
	 */
	private BitmapDrawable cropDrawableBitmap(Context c, Bitmap bitmap, int x, int y, int width, int height) {
		Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
		// A null Resources means no density scaling, so the bounds equal the 185 pixel frame size.
		BitmapDrawable drawable = new BitmapDrawable(null, cropped);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	/**
	 * Loads a bitmap into memory, but does not scale it
	 */
	private Bitmap loadBitmap(Context c, int resourceId) {
		// Load the bitmap
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without scaling off, a density-scaled decode would misplace the fixed pixel frame
		// offsets.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(c.getResources(), resourceId, options);
	}

	/**
	 * @return Returns the bitmap options, with only the bounds decoded
	 */
	public static BitmapFactory.Options getBitmapOptionsWithoutDecoding(Context c, int resourceId) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(c.getResources(), resourceId, o);
		return o;
	}

	/**
	 * Returns the size of the decoded bitmap at 32 bits per pixel
	 * @return The size in MB
	 */
	public static int getBitmapSizeWithoutDecoding(Context c, int resourceId) {
		BitmapFactory.Options o = getBitmapOptionsWithoutDecoding(c, resourceId);
		// Bits divided by 8 bits per byte and by bytes per MB, truncated, so a bitmap under 1 MB
		// counts as 0. The product is int and can overflow for very large images.
		int sizeMB = (o.outHeight * o.outWidth * 4 * 8)  / (8 * 1024 * 1024);
		return sizeMB;
	}

	/**
	 * @return The available memory, in MB (before a GC)
	 */
	public static long availableMemoryMB(Context c) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			activityManager.getMemoryInfo(mi);
		}
		// If the service is missing, availMem stays 0 and every fit check fails.
		return mi.availMem / (1024 * 1024);
	}

	/**
	 * @return True if the bitmap can fit in the memory available on the device without overloading it.
	 */
	public static boolean canBitmapFitInMemory(Context c, int resourceId) {
		int memoryRequiredMB = getBitmapSizeWithoutDecoding(c, resourceId);
		// Can go negative when less than the buffer is free, which makes the check fail.
		long memoryUsableMB = availableMemoryMB(c) - SAFETY_MEMORY_BUFFER;

		return (memoryRequiredMB <= memoryUsableMB);
	}

	/**
	 * @return True if the bitmaps can fit in the memory available on the device without overloading it.
	 */
	public static boolean canBitmapFitInMemory(Context c, int[] resourceIds) {
		long memoryAvailableMB = availableMemoryMB(c);
		long memoryRequired = 0;
		for (int n=0; n<resourceIds.length; n++) {
			memoryRequired += getBitmapSizeWithoutDecoding(c, resourceIds[n]);
		}

		// The buffer is subtracted once for the whole set, not once per bitmap.
		return (memoryRequired <= memoryAvailableMB - SAFETY_MEMORY_BUFFER);
	}

	/**
	 * Paints the current frame of the animation stretched into the given space.
	 * @param canvas The canvas that provides the painting matrix
	 * @param x The x of the upper left corner of the bounding area which you want to displace the sprite into.
	 * @param y The y of the upper left corner.
	 * @param width The width of the overall bounding box
	 * @param height The height of the overall bounding box.
	 */
	public void paint(Canvas canvas, Paint paint, int x, int y, int width, int height) {
		if (mAnimation == null || mAnimation.isEmpty()) {
			return;
		}
		
		// Played at 30 frames per second
		long millis = System.currentTimeMillis() - mStartTime;
		int fps = 30;
		// Frame index from wall-clock time, wrapping modulo the frame count; e.g. 2000 ms gives
		// frame 60.
		int frame = (int)(millis * fps / 1000) % mAnimation.size();
		
		BitmapDrawable drawable = mAnimation.get(frame);
		// Translate it
		RectF src = new RectF(0, 0, 185, 185);
		RectF dst = new RectF(x, y, x + width, y + height);
		
		Matrix m = new Matrix();
		m.setRectToRect(src,  dst,  Matrix.ScaleToFit.FILL);
		
		// Draw it
		int restoreCount = canvas.getSaveCount();
		// The save count is taken first so restoreToCount also undoes the concat.
		canvas.save();
		canvas.concat(m);
		drawable.draw(canvas);
		canvas.restoreToCount(restoreCount);
	}
}
