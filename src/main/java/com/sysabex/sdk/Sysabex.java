/*
 * Connects a host Android app to a separate companion app's service over a Binder and keeps that
 * link for the life of the process. initialize checks permissions, an attached debugger and
 * emulator builds, then init creates the single instance, hooks lifecycle, crash and timer
 * utilities, gathers app and library details, and binds to the companion service. On connect,
 * UtServiceConnection sends a serialized configuration, then forwards logs, crashes, screenshot
 * paths and UI commands as transact calls keyed by TransactCode. The service answers through a
 * broadcast that asks for a screenshot or supplies a time offset. If the companion package is
 * missing or binding fails, a full-screen overlay asks for the install, and both its button and a
 * back press end the host process.
 */
package com.sysabex.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.sysabex.common.models.ActivationMode;
import com.sysabex.common.models.AppInfo;
import com.sysabex.common.models.LibraryInfo;
import com.sysabex.common.models.LockingMode;
import com.sysabex.common.utils.TransactCode;
import com.sysabex.common.utils.UtServiceFilters;
import com.sysabex.sdk.tools.Log;
import com.sysabex.sdk.tools.MetadataReader;
import com.sysabex.sdk.utility.ActivityTracker;
import com.sysabex.sdk.utility.CrashLogger;
import com.sysabex.sdk.utility.LockScreen;
import com.sysabex.sdk.utility.Logger;
import com.sysabex.sdk.utility.ScreenshotProvider;
import com.sysabex.sdk.utility.StringProvider;
import com.sysabex.sdk.utility.UberTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sysabex implements CrashLogger.IListener, ScreenshotProvider.IListener, Logger.OnLogUpdated {

    /**
     * The middle part holds caret-separated key:value pairs read by getLibKeyValue; values must
     * not contain a caret, since each match stops at the next one.
     */
    public static final String LIB_VERSION = "_SRETSETREBUKDSREVB" + "^version:2.0.1^build:2.0.1^api:1.0^name:Beta" + "^SRETSETREBUKDSREVE_";
    /**
     * Leading field of the string that setupAppInfo encodes into the app id.
     */
    private static final String PLATFORM_TYPE = "2";
    private static final String SYSABEX_APP = "com.sysabex.identity";
    private static final String SYSABEX_SERVICE = "com.sysabex.identity.services.SysabexService";
    private static final String SYSABEX_INSTALL = "https://sdk-install.example/m";
    
    /**
     * Default mode, replaced by each initialize call that passes the checks, then sent to the
     * service in PackageInfo or through init.
     */
    private static ActivationMode mActivationMode = ActivationMode.Slider;
    private static LockingMode mLockingMode =  LockingMode.LockingModeDisableSysabexIfBuildNotExist;

    /**
     * Set in start to the external cache directory path; stays empty when that directory is
     * unavailable or the lookup throws.
     */
    private static String mAppDir = "";
    
    private static Application mApp;
    private static Sysabex mInstance;
    
    /**
     * Goes to the service inside PackageInfo on connect, and again on each setOfflineModeEnabled
     * call while bound.
     */
    private static boolean mOfflineModeEnabled = true;

    private static LibraryInfo mLibInfo;
    private static AppInfo mAppInfo;
    
    /**
     * Set when start finishes; later initialize calls then only re-send the modes instead of
     * building a new instance.
     */
    private static boolean mIsStarted;
    
    private static boolean mIsIgnore = false;
    
    /**
     * Holds the last value the service broadcast; 0 until one arrives.
     */
    private static long sTimeOffset = 0;
    
    /**
     * Set by saveScreenshot and cleared only after onScreenshotSaved, so a second request during a
     * capture is dropped.
     */
    private boolean mIsScreenshotInProgress = false;
    
    /**
     * Created on the thread that loads the class, so posted work runs on that thread's looper; the
     * no-argument Handler constructor needs a Looper there.
     */
    private static Handler mHandler = new Handler();
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; every transact helper
     * returns early while it is null.
     */
    private IBinder mBinder;
    private LockScreen mLockScreen;
    
    protected UtServiceConnection mConnection = new UtServiceConnection();
    private ScreenshotProvider mScreenshotProvider = new ScreenshotProvider();
    
	/**
	 * Only reacts to the service action; registered in startUtService and unregistered in
	 * closeUtService.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override   
		public void onReceive(Context context, Intent intent) {
			if (UtServiceFilters.UT_SERVICE_ACTION.equals(intent.getAction())) {
				if (intent.hasExtra(UtServiceFilters.SCREENSHOT)) {
					// The screenshot extra wins, so a time extra in the same intent is ignored.
					saveScreenshot();
				} else if (intent.hasExtra(UtServiceFilters.TIME_CHANGED)) {
					// getLongExtra yields 0 when the extra is absent or not a long, which resets
					// the offset.
					sTimeOffset = intent.getLongExtra(UtServiceFilters.TIME_CHANGED, 0);
				}
			}
		}
	};
    
	private Sysabex() {
		
		if (mScreenshotProvider != null) {
			mScreenshotProvider.setListener(this);
		}
		
		// Logs from Logger and ActivityTracker both arrive in onNewLogsGot, which forwards them
		// once bound.
		Logger.setOnLogUpdatedListener(this);
        ActivityTracker.setOnLogUpdatedListener(this);
	}

    public static String getAppDir() {
		return mAppDir;
	}
    
    public static void setOfflineModeEnabled(boolean enable) {
    	// Before any connection the value is only stored and goes out later inside PackageInfo.
    	mOfflineModeEnabled = enable;
    	
    	if (mInstance != null && mInstance.mConnection != null) {
    		mInstance.mConnection.sendOfflineModeEnabled();
    	}
    }
    
    public static boolean isIgnored() {
    	return mIsIgnore;
    }
    
    public static synchronized Logger logger() {
        return Logger.getInstance();
    }

    /**
     * Each helper writes its arguments into a new Parcel and calls transact with flags 0, a
     * two-way call that blocks until the service replies; the reply is never read. Exceptions are
     * printed and swallowed, so a dead service never reaches the caller.
     */
    private class UtServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBinder = iBinder;
            // The first message on each connection carries the full configuration, so the service
            // has modes, ignore flag, directory and app and library info before any other call.
            sendPackageInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBinder = null;
            // mBinder is cleared first, so closeUtService only unregisters the receiver and skips
            // TERMINATE; the host process is then ended.
            closeUtService();

            terminate();
        }
        
        public void sendPackageInfo() {
        	if (mBinder == null) {
        		return;
        	}
        	
        	try {
        		com.sysabex.common.models.PackageInfo info = new com.sysabex.common.models.PackageInfo();
        		info.setOfflineModeEnabled(mOfflineModeEnabled);
        		info.setActivationMode(mActivationMode);
        		info.setLockingMode(mLockingMode);
        		
        		info.setIsIgnored(mIsIgnore);
        		
        		info.setAppDir(mAppDir);
        		info.setAppInfo(mAppInfo);
        		info.setLibInfo(mLibInfo);
        		
        		Parcel data = Parcel.obtain();
                // writeSerializable needs PackageInfo and every object it holds to be
                // Serializable; otherwise it throws and the exception is printed below.
                data.writeSerializable(info);
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.PACKAGE_INFO.getValue(), data, reply, 0);
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        public void sendOfflineModeEnabled() {
        	if (mBinder == null) {
        		return;
        	}
        	try {
        		Parcel data = Parcel.obtain();
                // The flag travels as int 1 or 0.
                data.writeInt(mOfflineModeEnabled ? 1 : 0);
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.OFFLINE_MODE.getValue(), data, reply, 0);
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }

        public void screenSaved(String path) {
        	if (mBinder == null) {
        		return;
        	}
        	
        	try {
                Parcel data = Parcel.obtain();
                data.writeString(path);
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.SCREENSHOT_SAVED.getValue(), data, reply, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void sendCrash(Throwable ex, String path) {
        	if (mBinder == null) {
        		return;
        	}
        	// A null throwable sends nothing.
        	if (ex == null) {
        		return;
        	}
        	
        	try {
                Parcel data = Parcel.obtain();
                // writeValue stores the Throwable as a Serializable and the path follows it, so
                // the service must read them in this order.
                data.writeValue(ex);
                data.writeString(path);
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.CRASH.getValue(), data, reply, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        private void terminateConnection() {
        	if (mBinder == null) {
        		return;
        	}
        	
        	try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.TERMINATE.getValue(), data, reply, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        private void takeScreenshot() {
        	if (mBinder == null) {
        		return;
        	}
        	
        	try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.TAKE_SCREENSHOT.getValue(), data, reply, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public void sendLogs(String log) {
        	if (mBinder == null) {
        		return;
        	}
        	
        	Parcel data = Parcel.obtain();
	    	data.writeString(log);
	    	Parcel reply = Parcel.obtain();
	    	try {
	    		mBinder.transact(TransactCode.LOGS.getValue(), data, reply, 0);
	    	}
	    	catch (Exception e) {
	    		e.printStackTrace();
	    	}
        }

        /**
         * Used when initialize runs again on a started instance, so new modes reach the service
         * without re-binding.
         */
        public void init(LockingMode lockingMode, ActivationMode activationMode) {
            if (mBinder == null) {
                return;
            }

            Parcel data = Parcel.obtain();
            // Locking mode is written before activation mode; the service has to read them in that
            // order.
            data.writeSerializable(lockingMode);
            data.writeSerializable(activationMode);
            Parcel reply = Parcel.obtain();
            try {
                mBinder.transact(TransactCode.INIT_CHANGED.getValue(), data, reply, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        private void openUtPage() {
        	if (mBinder == null) {
        		return;
        	}
        	
        	try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.OPEN_UT_PAGE.getValue(), data, reply, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

		private void hideUtPage() {
			if (mBinder == null) {
        		return;
        	}
        	
        	try {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                mBinder.transact(TransactCode.HIDE_UT_PAGE.getValue(), data, reply, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
		}
		
		public void sendIsIgnored() {
			if (mBinder == null) {
				return;
			}
			
			try {
				Parcel data = Parcel.obtain();
				data.writeInt(mIsIgnore ? 1 : 0);
				Parcel reply = Parcel.obtain();

				mBinder.transact(TransactCode.SET_IGNORED.getValue(), data, reply, 0);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    public static void initialize(Application application) {
    	initialize(application, LockingMode.LockingModeDisableSysabexIfBuildNotExist);
    }
    
    public static void initialize(Application application, LockingMode lockingMode) {
    	initialize(application, lockingMode, ActivationMode.Slider);
    }
    
    public static void initialize(Application application, LockingMode lockingMode, ActivationMode activationMode) {
    	Log.setEnable(false);
    	Log.w("initialize", "");
    	// A missing permission, an attached debugger or an emulator build leaves the SDK inactive:
    	// nothing is stored and nothing is bound. The && chain short-circuits, so only the first
    	// missing permission shows a toast.
    	if (!checkAllPermissions(application) || Debug.isDebuggerConnected() || isEmulator()) {
    		return;
    	}
    	// Stored before the started check so both the re-send path and init use the new modes.
    	mLockingMode = lockingMode;
        mActivationMode = activationMode;
        if (mIsStarted && mInstance != null) {
        	mInstance.mConnection.init(mLockingMode, mActivationMode);
            return;
        }
        
        init(application);
    }
    
    public static void showUtPage() {
    	if (mInstance != null && mInstance.mConnection != null) {
    		mInstance.mConnection.openUtPage();
    	}
    }
    
    public static void hideUtPage() {
    	if (mInstance != null && mInstance.mConnection != null) {
    		mInstance.mConnection.hideUtPage();
    	}
    }

    public static void takeScreenshot() {
        if (mInstance != null && mInstance.mBinder != null) {
        	mInstance.mConnection.takeScreenshot();
        }
    }
    
    /**
     * Reports a named non-fatal event through the same CrashLogger path as a real crash; a null or
     * empty name is ignored.
     */
    public static void sendCrash(String name) {
    	if (TextUtils.isEmpty(name)) {
    		return;
    	}
    	try {
	    	Throwable throwable = new Throwable(name);
	    	
	    	StackTraceElement[] elements = throwable.getStackTrace();
	    	List<StackTraceElement> frames = new ArrayList<StackTraceElement>();
	    	// Frames whose text contains this method's name are dropped so the trace starts at the
	    	// caller, e.g. [sendCrash, Foo.onClick, ...] becomes [Foo.onClick, ...].
	    	for (StackTraceElement element : elements) {
	    		if (!element.toString().contains("com.sysabex.sdk.Sysabex.sendCrash")) {
	    			frames.add(element);
	    		}
	    	}
	    	elements = new StackTraceElement[frames.size()];
	    	throwable.setStackTrace(frames.toArray(elements));
	    	
	    	// No thread is passed, since nothing actually crashed; errors here are printed and
	    	// never reach the caller.
	    	CrashLogger.getInstance().uncaughtException(null, throwable);
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
    }
    
    private void saveScreenshot() {
        // Captures only while the host package owns the top task and no capture is running; the
        // millisecond timestamp keeps file names distinct.
        if (isAppOnTop() && !mInstance.mIsScreenshotInProgress) {
            mInstance.mIsScreenshotInProgress = true;
            mInstance.mScreenshotProvider.takeScreenshot("screenshot" + System.currentTimeMillis(), 55);
        }
    }

    private boolean isAppOnTop() {
        if (mApp == null || mAppInfo == null || TextUtils.isEmpty(mAppInfo.getPackageName())) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the one on top; this needs GET_TASKS, which initialize
        // requires.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        if (taskInfo != null && !taskInfo.isEmpty() && taskInfo.get(0) != null) {
            return taskInfo.get(0).baseActivity.getPackageName().equals(mAppInfo.getPackageName());
        }

        return false;
    }
    
    private static boolean isEmulator() {
    	boolean result = false;
    	try {
    		// Only these three build markers count; if reading them throws, result stays false and
    		// the device is treated as real.
    		if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || Build.BRAND.equalsIgnoreCase("generic")) {
    			result = true;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    public static long getTimeOffset() {
        return sTimeOffset;
    }
	
	@Override
	public void onScreenshotSaved(final String path) {
		// Posted to mHandler so the reply and the flag reset run on the handler's thread, whatever
		// thread the provider calls back on.
		mHandler.post(new Runnable() {
            @Override
            public void run() {
            	mConnection.screenSaved(path);
            	mIsScreenshotInProgress = false;
            }
        });
	}
     
	@Override
	public void onCrash(Thread.UncaughtExceptionHandler h, Thread thread, Throwable e,String path) {
		// The crash goes to the service first, then to the previous handler h so the platform's
		// normal crash handling still runs; if h or thread is null the chain stops here.
		mConnection.sendCrash(e, path);
		if (h != null && thread != null) {
			h.uncaughtException(thread, e);
		}
	}
	
	@Override
	public void onNewLogsGot(String logs) {
		if (mConnection != null) {
			mConnection.sendLogs(logs);
		}
	}
	
	public void onResuming() {
		// A missing companion package and a failed bind both lead to the install lock screen.
		if (!isSysabexInstalled()) {
        	installRequired();
        } else {
        	if (!startUtService()) {
        		installRequired();
        	}
        }
	}
	
	/**
	 * Order matters: start needs mApp, setupAppInfo fills mAppInfo used by isAppOnTop and
	 * terminate, and parseLibInfo runs before binding so the connect message can carry library
	 * info.
	 */
	private static void init(Application application) {
        mApp = application;

        mInstance = new Sysabex();
        mInstance.start();
        setupAppInfo(application);
        
        try {
        	mLibInfo = parseLibInfo();
        	
        	mInstance.onResuming();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	private static LibraryInfo parseLibInfo() {
        String api = getLibKeyValue("api");
        String build = getLibKeyValue("build");
        String name = getLibKeyValue("name");
        String version = getLibKeyValue("version");

        LibraryInfo info = LibraryInfo.getInstance();
        info.setVersion(version);
        info.setType(name);
        info.setBuild(build);
        info.setApi(api);

        return info;
    }
	
	private static String getLibKeyValue(String key) {
        try {
            // Example: key "api" matches "api:1.0" because the class stops at the next caret, and
            // the text after the first colon gives "1.0"; a missing key returns "".
            Pattern p = Pattern.compile(key + ":[^\\^]+");
            Matcher m = p.matcher(LIB_VERSION);
            if (m.find()) {
                String apiAndValue = m.group();
                return apiAndValue.substring(apiAndValue.indexOf(":") + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
	
	private static void setupAppInfo(Application application) {
        try {
            String apiKey = MetadataReader.readProjectId(application);
            String packageName = application.getPackageName();
            String versionName = "";
            String versionCode = "";

            try {
                // If the package lookup fails, versionName and versionCode stay empty and the id
                // is still built.
                PackageInfo pInfo = application.getPackageManager().getPackageInfo(packageName, 0);
                versionName = pInfo.versionName;
                versionCode = String.valueOf(pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Example: package "com.a", versionName "1.0" and versionCode 3 give
            // "2_com.a__1.0__3".
            String appHash = "" + PLATFORM_TYPE + "_" + packageName + "__" + versionName + "__" + versionCode;
            // Base64.DEFAULT breaks long output into lines and ends with a newline, which
            // trimAppID removes together with any '=' padding at the end.
            String appID = Base64.encodeToString(appHash.getBytes(), Base64.DEFAULT);
            appID = trimAppID(appID);

            mAppInfo = AppInfo.getInstance();
            mAppInfo.setApiKey(apiKey);
            mAppInfo.setAppId(appID);
            mAppInfo.setPackageName(packageName);
            mAppInfo.setVersionCode(versionCode);
            mAppInfo.setVersionName(versionName);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    // Strips trailing Base64 padding and line breaks
    private static String trimAppID(String id) {
        // Example: the 15-byte "2_com.a__1.0__3" encodes to 20 characters without padding plus a
        // newline, so only the newline goes; a 16-byte input ends in "==\n" and loses three
        // characters. The input always holds at least the platform prefix, so it is never empty.
        char lastChar = id.charAt(id.length() - 1);
        while (lastChar == '=' || lastChar == '\n') {
            id = id.substring(0, id.length() - 1);
            lastChar = id.charAt(id.length() - 1);
        }
        return id;
    }
    
    private static boolean checkAllPermissions(Context context) {
    	// Checked in order: storage, overlay window, running tasks.
    	return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context)
    			&& checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, context)
    			&& checkPermission(Manifest.permission.GET_TASKS, context);
    }

	private static boolean checkPermission(String permission, Context context) {
    	boolean result = true;
		int perm = context.checkCallingOrSelfPermission(permission);
		if (perm != PackageManager.PERMISSION_GRANTED) {
			// A centered long toast names the missing permission and the check then fails.
			String message = StringProvider.addPermission() + permission;
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			result = false;
		}
    	return result;
    }
    
    private void start() {
        // Keeps lifecycle callbacks, crash logging and the timer from being registered twice.
        if (mIsStarted) {
            return;
        }

        mAppDir = "";
        try {
            File cacheDir = mApp.getExternalCacheDir();
            if (cacheDir != null) {
            	mAppDir = cacheDir.getAbsolutePath();
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }

        try {
	        // registerActivityLifecycleCallbacks exists only from API 14.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            mApp.registerActivityLifecycleCallbacks(UTActivityLifecycle.instance());
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        mIsStarted = true;

        CrashLogger.enableCrashLogging(this, false);
        
        // First tick after 4000 ms, then every 4000 ms.
        UberTimer.instance().startTimer(4000L, 4000L);
    }
    
    private boolean isSysabexInstalled() {
    	PackageManager packageManager = mApp.getPackageManager();
    	boolean installed = true;
        try {
            // Throws NameNotFoundException when the companion package is absent; any other outcome
            // counts as installed.
            packageManager.getPackageInfo(SYSABEX_APP, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        
        return installed;
    }
    
    private void installRequired() {
    	// The overlay's action is posted to mHandler; it removes the overlay, opens the install
    	// page, closes the service link and ends the process.
    	showLockScreen(StringProvider.installLatestVersion(), StringProvider.install(), new Runnable() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
	                        WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
	                        wm.removeViewImmediate(mLockScreen);
	                        
	                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SYSABEX_INSTALL));
							// NEW_TASK is required because an Application context, not an
							// Activity, starts the activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mApp.startActivity(intent);
	                        closeUtService();
	                        terminate();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
    }

    private void terminate() {
        // Finds the process whose name equals the host package name and kills it; any exception
        // leaves the process running.
        int pid = 0;
        if (mApp != null) {
			try {
				ActivityManager manager = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
		        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		        for (int i = 0; i < processes.size(); ++i) {
		            ActivityManager.RunningAppProcessInfo processInfo = processes.get(i);
		            if (processInfo.processName.equalsIgnoreCase(mAppInfo.getPackageName())) {
		                pid = processInfo.pid;
		                break;
		            }
		        }
		        android.os.Process.killProcess(pid);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    
    private boolean startUtService() {
        try {
        	// A failed receiver registration is only printed; the service is still started and
        	// bound.
        	registerReceiver();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
    	Intent intent = getServiceIntent();
        intent.putExtra("started", true);
        // Starting before binding lets the service outlive the binding; only bindService's result
        // decides success, and BIND_IMPORTANT raises the service's priority.
        mApp.startService(intent);
        
        return mApp.bindService(intent, mConnection, Context.BIND_IMPORTANT);
    }
    
    private void closeUtService() {
    	try {
    		// unregisterReceiver throws when the receiver is not registered; catching it lets
    		// close run twice or before registration.
    		mApp.unregisterReceiver(mReceiver);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
        if (mBinder != null) {
        	// TERMINATE is sent while the binder is still held.
        	mConnection.terminateConnection();
        }
    }
    
    private Intent getServiceIntent() {
        Intent intent = new Intent();
        // The explicit component targets the companion's service class directly.
        intent.setComponent(new ComponentName(SYSABEX_APP, SYSABEX_SERVICE));

        return intent;
    }
    
    private void showLockScreen(String message, String message2, Runnable runnable) {
    	try {
	    	WindowManager windowManager = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
			// -1 for width and height means MATCH_PARENT; the window type is
			// TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE before it, and both need
			// SYSTEM_ALERT_WINDOW.
			WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
					-1, -1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			mLockScreen = new LockScreen(mApp, message, message2, runnable);
			// Backing out of the overlay closes the service link and ends the process, so the app
			// cannot continue without the companion.
			mLockScreen.setListener(new LockScreen.OnBackPressed() {
				@Override
				public void onBackPressed() {
					closeUtService();
					terminate();
				}
			});
			windowManager.addView(mLockScreen, localLayoutParams);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    private void registerReceiver() {
    	if (mApp != null) {
			IntentFilter filter = new IntentFilter(UtServiceFilters.UT_SERVICE_ACTION);
			// With SYSTEM_ALERT_WINDOW as the broadcast permission, only senders holding it reach
			// mReceiver; the null scheduler runs onReceive on the main thread.
			mApp.registerReceiver(mReceiver, filter, Manifest.permission.SYSTEM_ALERT_WINDOW, null);
    	}
	}
}
