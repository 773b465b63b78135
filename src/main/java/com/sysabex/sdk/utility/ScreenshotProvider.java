/*
 * Captures the newest window's decor view to a JPEG under dirPath() and reports the result through
 * an IListener. If the view tree holds a SurfaceView, takeScreenshot first runs the system
 * screencap tool through a root shell, because SurfaceView content does not appear in a view's
 * drawing cache. If that fails it shows a toast and falls back to drawing the view. The fallback
 * posts a ScreenshotRunnable to mHandler, which draws the view or WebView, lays GL snapshots under
 * it and passes the bitmap to ScreenShotSaver, a Handler on its own HandlerThread that writes the
 * file. mSavedFileName is written on that saver thread.
 */
package com.sysabex.sdk.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.sysabex.sdk.Sysabex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScreenshotProvider {

	private final String LOG_TAG = "UT";
	private HandlerThread mScreenShotSaverThread = null;
	private ScreenShotSaver mScreenShotSaver = null;

	private final ViewHelper mViewFetcher = new ViewHelper();
	private IListener mListener;
	/**
	 * Bound to the Looper of the thread that creates the provider, so ScreenshotRunnable runs
	 * there; creating the provider on a thread without a Looper throws.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Holds the path of the last save attempt; it is reset to null when writing fails.
	 */
	private String mSavedFileName = null;
	
	public void setListener(IListener listener) {
		mListener = listener;
	}

	/**
	 * Reports "" when no window exists, otherwise a path, or null when the capture or the save fails.
	 */
	public void takeScreenshot(String fileName, int quality) {
		GLRenderWrapper.initSnapshots();
		
		View decorView = this.getScreenshotView();		
		if(decorView == null) {
			if(mListener != null) {
				mListener.onScreenshotSaved("");
			}
			return;
		}

		// The saver thread starts on the first capture that finds a window and is reused by later
		// calls.
		this.initScreenShotSaver();

		if (this.hasSurfaceViews( decorView )) {
			String filePath = ScreenshotProvider.dirPath() + fileName +".jpg";
			
			try {
				String tempFilePath = ScreenshotProvider.dirPath() + fileName + "temp.jpg";
				
				// The screencap command is written to the shell's standard input, and closing the
				// stream lets the shell reach end of input and exit, so waitFor returns once the
				// capture file is written.
				Process sh = Runtime.getRuntime().exec("su",null,null);
				OutputStream os = sh.getOutputStream();
				// the path is quoted so the root shell treats it as a single argument
				String cmd = "/system/bin/screencap -p '" + tempFilePath.replace("'", "'\\''") + "'";
				os.write(cmd.getBytes("ASCII"));
				
			    os.flush();
			    os.close();
			    sh.waitFor();
			    
			    // If root is refused, no temp file exists and decodeFile returns null, so compress
			    // throws, and the catch falls back to drawing the view.
			    Bitmap bitmap = BitmapFactory.decodeFile( tempFilePath );
			    
			    ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
			    
			    // This path always encodes at quality 100; the quality argument is used only by
			    // the view-drawing path.
			    bitmap.compress(format, 100, outstr);
			    
			    // Unlike saveFile, this name has no timestamp prefix, so a repeated fileName
			    // overwrites the earlier file.
			    File newFile = new File( filePath );
			    newFile.createNewFile();
			    
			    FileOutputStream fo = new FileOutputStream( newFile );
			    fo.write( outstr.toByteArray() );
			    fo.close();
			    
			    mListener.onScreenshotSaved( filePath );
			    
			    new File(tempFilePath).delete();
			    
			} catch (Exception e) {
				e.printStackTrace();
				
			    Toast toast = Toast.makeText(decorView.getContext(), "Sysabex requires root permissions to invoke this action.", Toast.LENGTH_LONG);  
			    toast.setGravity(Gravity.CENTER, 0, 0);  
			    toast.show();
			    
			    // After the toast the same view-drawing route as the non-surface case runs.
			    ScreenshotRunnable runnable = new ScreenshotRunnable(decorView, fileName, quality, mListener);
			    mHandler.post(runnable);
			}
			
		} else {
			ScreenshotRunnable runnable = new ScreenshotRunnable(decorView, fileName, quality, mListener);
			mHandler.post(runnable);
		}
	}
	
	/**
	 * Swaps the red and blue channels of each pixel and drops alpha, so 0x80112233 becomes
	 * 0xFF332211.
	 */
	private int[] invertColors(Bitmap bitmap) {
		
		int length = bitmap.getWidth() * bitmap.getHeight();
		
	    int[] pixels = new int[length];
	    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
	    
	    int[] newPixels = new int[length];
	    
	    for(int i = 0; i < newPixels.length; i++) {
	    	int red = Color.red( pixels[i] );
	    	int green = Color.green( pixels[i] );
	    	int blue = Color.blue( pixels[i] );
	    	
	    	newPixels[i] = Color.rgb(blue, green, red);
	    }
	  
		return newPixels;
	}

	private boolean hasSurfaceViews(View view) {

		ArrayList<? extends View> surfaceViews = mViewFetcher.getCurrentViews(SurfaceView.class, view, false);
		// A null result counts as no SurfaceView found.
		return surfaceViews != null && surfaceViews.size() > 0;
	}
	
	private View getScreenshotView() {
		return mViewFetcher.getRecentDecorView(mViewFetcher.getWindowDecorViews());
	}
	
	private Bitmap getBitmapOfWebView(WebView webView) {
	    // The picture records the page's whole content, so the bitmap can be larger than the
	    // visible WebView; a zero-sized picture makes createBitmap throw, and run then reports
	    // null.
	    Picture picture = webView.capturePicture();
	    Bitmap bitmap = Bitmap.createBitmap( picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888 );
	    Canvas canvas = new Canvas( bitmap );
	    picture.draw(canvas);
	    
	    return bitmap;
	}
	
	private Bitmap getBitmapOfView(View view) {
		
		// Destroying first forces a fresh cache from the current view state; if getDrawingCache
		// returns null, getConfig throws and run reports null.
		view.destroyDrawingCache();
		view.buildDrawingCache( false );
		Bitmap drawingCache = view.getDrawingCache();
		
		Bitmap.Config config = drawingCache.getConfig();
		if(config == null) {
		    config = Bitmap.Config.ARGB_8888;
		}
		
		// The copy is needed because destroyDrawingCache below frees the cache bitmap the view
		// owns.
		Bitmap bitmap = drawingCache.copy(config, false);
		
		view.destroyDrawingCache();
		Log.e( LOG_TAG, "0");
		
 		return drawGlBitmaps( bitmap );
	}

	/**
	 * Draws each GL snapshot at its rectangle's top-left corner and then the view bitmap over
	 * them, so GL content shows only where the view bitmap is transparent. The input bitmap is
	 * recycled on success; if an exception is thrown, the input bitmap is returned instead.
	 */
	private Bitmap drawGlBitmaps(Bitmap bitmap) {
		
		if(bitmap == null || !GLRenderWrapper.hasSnapshots()) {
			return bitmap;
		}
		
		try
		{
		    Bitmap result = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
		    Canvas resultCanvas = new Canvas( result );
		    
		    for(Snapshot snapshot: GLRenderWrapper.getSnapshots()) {
		    	resultCanvas.drawBitmap(snapshot.getBitmap(), snapshot.getRect().left, snapshot.getRect().top, null);
		    }
		    
		    resultCanvas.drawBitmap( bitmap, 0, 0, null );
		    
		    bitmap.recycle();
		    
		    Log.e( LOG_TAG, "3");
		    
		    return result;
		}
		catch (Exception e) {
			Log.e( LOG_TAG, e.getMessage());
		}
		
		return bitmap;
	}
	
	private String getFileName(String picName) {
		SimpleDateFormat df = new SimpleDateFormat("ddMMyy-hhmmss");

		String filename = picName == null ? (df.format(new Date()).toString() + ".jpg")
				: (picName + ".jpg");
		
		// Prefixes the current Unix seconds, so picName "home" at second 1234 gives
		// "1234_home.jpg"; a null picName uses the "ddMMyy-hhmmss" date instead.
		filename = String.format("%d_%s", System.currentTimeMillis() / 1000, filename);
		return filename;
	}

	private void initScreenShotSaver() {

		// Recreated if either the thread or its handler is missing.
		if (mScreenShotSaverThread == null || mScreenShotSaver == null) {
			
			mScreenShotSaverThread = new HandlerThread("ScreenShotSaver");
			mScreenShotSaverThread.start();
					
			mScreenShotSaver = new ScreenShotSaver(mScreenShotSaverThread);
		}
	}
	
	/**
	 * rect.top of the visible frame is taken as the status bar height. For a 1080x1920 bitmap with
	 * top 72, the output is 1080x1848, and source region 0,72,1080,1920 is drawn into
	 * 0,0,1080,1848 over the shifted-down first copy.
	 */
	public Bitmap cutStatusBar(View window, Bitmap bmp) {

		Rect rect = new Rect();
		window.getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;

		if (statusBarHeight == 0) {
			return bmp;
		}
		
	    Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() - statusBarHeight, Bitmap.Config.ARGB_8888 );
	    Canvas canvas = new Canvas( bitmap );
	    canvas.drawBitmap( bmp, 0, 0, null );
	    
	    Rect rectTarget = new Rect(0, 0, rect.right, rect.bottom - statusBarHeight);
	    
	    canvas.drawBitmap( bmp, rect, rectTarget, null);

	    return bitmap;
	}
	
	public static String dirPath() {
		return Sysabex.getAppDir() + "/UT-Screenshots/";
	}

	private class ScreenShotSaver extends Handler {

		public ScreenShotSaver(HandlerThread handlerThread) {
			super(handlerThread.getLooper());
		}

		public void saveBitmap(Bitmap bitmap, String picName, int quality) {
			
			// Quality travels in arg1, the bitmap in obj and the name in the data bundle, and
			// handleMessage reads them back on the saver thread.
			Message message = this.obtainMessage();
			message.arg1 = quality;
			message.obj = bitmap;
			message.getData().putString("name", picName);
			
			this.sendMessage(message);
		}

		@Override
		public void handleMessage(Message msg) {

			String picName = msg.getData().getString("name");
			int quality = msg.arg1;
			Bitmap bitmap = (Bitmap) msg.obj;

			// The bitmap is recycled after saving, so a caller must not touch it after passing it
			// to saveBitmap.
			if (bitmap != null) {
				this.saveFile( picName, bitmap, quality );
				bitmap.recycle();
			} else {
				Log.d( LOG_TAG, "NULL BITMAP!!");
			}
		}
		
		private void saveFile(String picName, Bitmap bitmap, int quality) {
			FileOutputStream fos = null;
			try {
				String filename = getFileName( picName );
				String folderPath = ScreenshotProvider.dirPath();
				
				File dir = new File( folderPath );
				// mkdir creates only the last directory level; if the parent is missing, opening
				// the stream throws and the path reported is null.
				dir.mkdir();
				
				File jpgFile = new File( dir, filename );
				// Set before writing so the catch can reset it to null if anything after this
				// point throws.
				mSavedFileName = jpgFile.getAbsolutePath();

				fos = new FileOutputStream( jpgFile );

				// A failed compress is only logged; the listener still gets the path.
				if ( !bitmap.compress( Bitmap.CompressFormat.JPEG, quality, fos ) ) {
					Log.d( LOG_TAG,  "Compress/Write failed");
				}
				fos.flush();
				fos.close();

			} catch (Exception ex) {
				mSavedFileName = null;
				Log.d(LOG_TAG,
								"Can't save the screenshot! Requires write permission (android.permission.WRITE_EXTERNAL_STORAGE) "
										+ "in AndroidManifest.xml of the application under test.");
				
				ex.printStackTrace();
				
			} finally {
				// This report runs on the saver thread, while the "" report, the root-path report
				// and the runnable's null report run on the calling or handler thread.
				if(mListener != null) {
					mListener.onScreenshotSaved( mSavedFileName );
				}
			}	
		}
	}
	
	private class ScreenshotRunnable implements Runnable {

		private String _name;
		private int _quality;
		private View _view;
		private IListener _listener;

		public ScreenshotRunnable(View view, String name, int quality, IListener listener) {
			
			_view = view;
			_name = name;
			_quality = quality;
			_listener = listener;
		}

		@Override
		public void run() {
			try {
				// A null view skips the capture and falls through to a null report.
				if(_view != null) {
					Bitmap bitmap = null;
					
					if(_view instanceof WebView) {
						bitmap = getBitmapOfWebView( (WebView)_view);
					} else {
						bitmap = getBitmapOfView( _view );
					}
					
					if(bitmap != null) {
						mScreenShotSaver.saveBitmap(bitmap, _name, _quality);
						return;
					} else {
						Log.d( LOG_TAG, "NULL BITMAP!!");
					}
				}
			}
			catch(Exception ex){}
			// A failed capture is reported as a null path, as the saver does.
			if(_listener != null) {
				_listener.onScreenshotSaved(null);
			}
		}
	}
	
	/**
	 * Pairs a captured bitmap with its screen rectangle; drawGlBitmaps uses only the rectangle's
	 * left and top. destroy recycles the bitmap, after which it can't be drawn.
	 */
	public static class Snapshot {
		private Rect _rect;
		private Bitmap _bitmap;

		public Snapshot(Bitmap bitmap, Rect rect) {
			_bitmap = bitmap;
			_rect = rect;
		}

		public Bitmap getBitmap() {
			return _bitmap;
		}

		public Rect getRect() {
			return _rect;
		}

		public void destroy() {
			if (_bitmap != null) {
				_bitmap.recycle();
			}
		}
	}
	
	public static interface IListener {
		void onScreenshotSaved(String filePath);
	}

}
