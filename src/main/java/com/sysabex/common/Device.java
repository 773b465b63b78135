/*
 * Collects a snapshot of Android device properties into four maps: general, hardware, sensors, and
 * a main map with identifier, OS version, system name and encoded build fingerprint. getInstance
 * builds one Device from the first Context it is given, and the constructor's call to init fills
 * every map at that moment. Later calls only read the maps, apart from getUdId and getDeviceToken,
 * which work out the identifier again. serialize turns the main map into JSON, optionally nests
 * the three property maps, and adds a checksum of the properties JSON made by MD5Converter.
 * getPropertiesCheckSumm makes the same kind of checksum on its own.
 */
package com.sysabex.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sysabex.common.utils.DeviceInfo;
import com.sysabex.common.utils.MD5Converter;
import com.sysabex.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
	
	private static final String TAG = "Device";
	
	/**
	 * Marked volatile so the double-checked locking in getInstance never hands another thread a
	 * reference to a Device whose maps are not yet filled.
	 */
	private static volatile Device _instance = null;
	private Context _context;
	
	/**
	 * Holds DeviceInfoKeys entries; init stores only String values here, which getDeviceInfo
	 * relies on when it casts.
	 */
	private Map<String, Object> _deviceInfo = new HashMap<String, Object>();
	private Map<String, Object> _generalInfo = new HashMap<String, Object>();
	private Map<String, Object> _sensorsInfo = new HashMap<String, Object>();
	private Map<String, Object> _hardwareInfo = new HashMap<String, Object>();
	
	private Device() {	
	}
	
	private Device(Context context){
		_context = context;
		// init runs inside the constructor, so every map is filled before getInstance publishes
		// the instance.
		init(context);
	}
	
	/**
	 * Gives whole seconds since the epoch; the time zone does not change the millisecond value,
	 * and integer division truncates, e.g. 1,700,000,000,999 ms gives 1,700,000,000.
	 */
	public static long currentGMTTime() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		return calendar.getTimeInMillis() / 1000;
	} 

	
	/**
	 * Only the Context from the first call is stored and used; the argument of later calls is
	 * ignored once the instance exists.
	 */
	public static Device getInstance(Context context){
		if(_instance == null){
			synchronized (Device.class) {
				if(_instance == null){
					_instance = new Device(context);
				}
			}
		}
		
		return _instance;
	}
	
	/**
	 * Gives null both for a missing key and for a value that is not a String, instead of throwing
	 * ClassCastException.
	 */
	public String getDeviceInfo(String key){
		String value = null;
		
		try{
			 value = (String)_deviceInfo.get(key);
		}catch(ClassCastException e){
			value = null;
		}
		
		return value;
	}
	
	public static String getUdid(Context context){
		return DeviceInfo.getUdid(context);
	}
	
	/**
	 * Delegates to the static form with the Context kept from construction, so each call asks
	 * DeviceInfo again rather than reading the stored map.
	 */
	public String getUdId(){
		return Device.getUdid(_context);
	}
	
	/**
	 * Hands out the live map rather than a copy, so a caller's changes alter later serialize
	 * output and checksums.
	 */
	public Map<String, Object> getGeneralInfo(){
		return _generalInfo;
	}
	
	public Map<String, Object> getHardwareInfo(){
		return _hardwareInfo;
	}
	
	public Map<String, Object> getSensorsInfo(){
		return _sensorsInfo;
	}
	
	public Map<String, Object> getMainInfo() {
		return _deviceInfo;
	}
	
	
	/**
	 * Joins the identifier and the padding-stripped Base64 fingerprint with an underscore, e.g.
	 * "abc123_QW5kcm9pZA".
	 */
	public String getDeviceToken(){
		return String.format("%s_%s", getUdId(), fingerprint());
	}
	
	/**
	 * Key names for the main map; serialize also uses PROPERTIES and PROPERTIES_CHECKSUM as keys
	 * of its output.
	 */
	public class DeviceInfoKeys {

		public static final String UDID = "udid";
		public static final String SYSTEM_VERSION = "system_version";
		public static final String SYSTEM_NAME = "system_name";
		public static final String SYSTEM_FINGERPRINT = "system_fingerprint";
		public static final String PROPERTIES = "properties";
		public static final String PROPERTIES_CHECKSUM = "properties_checksum";
	
	}
	
	/**
	 * Names of the three groups nested under the properties key in serialize and
	 * getPropertiesCheckSumm.
	 */
	public class PropertyTypeKeys {

		public static final String GENERAL = "general";
		public static final String SENSORS = "sensors";
		public static final String HARDWARE = "hardware";
	}

	
	public class PropertyKeys {
		
//		-- general
		public static final String NAME = "name";
		public static final String OS_VERSION = "os_version";
		public static final String LOCALE = "locale";
		public static final String COUNTRY_CODE = "country_code";
		public static final String TIME_ZONE = "time_zone";
		public static final String API_LEVEL = "sdk_level";
		public static final String MCC = "mcc";
		public static final String MNC = "mnc";
		public static final String KERNEL_VERSION = "kernel_version";
		public static final String DEVICE_NAME = "device_name";
		public static final String MANUFACTURER = "manufacturer";
		public static final String TELEPHONY_CDMA = "telephony_cdma";
		public static final String TELEPHONY_GSM = "telephony_gsm";
		public static final String USB_HOST = "usb_host";
		public static final String DEVICE_MODEL = "device_model";
//		-- end general
		
//		-- Sensors
		public static final String ACCELEROMETER = "accelerometer";
		public static final String GYROSCOPE = "gyroscope";
		public static final String MAGNETIC_FIELD = "magnetic_field";
		public static final String LIGHT = "light"; 	
		public static final String BAROMETER = "barometer";
		public static final String PROXIMITY = "proximity";
		public static final String TEMPERATURE = "temperature";
		public static final String COMPASS = "compass";
//		-- End sensors
		
//		-- Hardware
		public static final String HARDWARE_VERSION = "hardware_version";
		public static final String SERIAL_NUMBER = "serial_number";
		public static final String DISPLAY_SIZE = "display_size";
		public static final String RAM = "ram";
		public static final String ROM = "rom";
		public static final String SDCARD_TOTAL = "sdcard_total";
		public static final String WIFI = "wifi";
		public static final String BLUETOOTH = "bluetooth";
		public static final String GPS = "gps";
		public static final String MICROPHONE = "microphone";
		public static final String CAMERA = "camera";
		public static final String TELEVISION = "television";
		public static final String CAMERA_FRONT = "camera_front";
//		-- End Hardware
	}

	/**
	 * Hardware values are mixed types: strings for version, display size and serial number, longs
	 * for memory and storage, and 0/1 ints for feature flags.
	 */
	private void setHardwareInfo(Context context, TelephonyManager telephonyManager) {
		_hardwareInfo.put(PropertyKeys.HARDWARE_VERSION, hardwareVersion());
		_hardwareInfo.put(PropertyKeys.DISPLAY_SIZE, displaySize(context));
		_hardwareInfo.put(PropertyKeys.RAM, ram(context));
		_hardwareInfo.put(PropertyKeys.ROM, phoneStorageSize());
		_hardwareInfo.put(PropertyKeys.SDCARD_TOTAL, sdCardSize());
		_hardwareInfo.put(PropertyKeys.WIFI, hardwareSupport(context, PackageManager.FEATURE_WIFI));
		_hardwareInfo.put(PropertyKeys.BLUETOOTH, hardwareSupport(context, PackageManager.FEATURE_BLUETOOTH));
		_hardwareInfo.put(PropertyKeys.GPS, hardwareSupport(context, PackageManager.FEATURE_LOCATION_GPS));
		_hardwareInfo.put(PropertyKeys.MICROPHONE, hardwareSupport(context, PackageManager.FEATURE_MICROPHONE));
		_hardwareInfo.put(PropertyKeys.CAMERA, hardwareSupport(context, PackageManager.FEATURE_CAMERA));
		// Concatenates the colon-free MAC address with the telephony device id; Java turns a null
		// id into the text "null", e.g. "a1b2c3d4e5f6null".
		_hardwareInfo.put(PropertyKeys.SERIAL_NUMBER, String.valueOf(macAddress(context) + udid(telephonyManager)));
		
		// These checks run only on API levels new enough for the feature; on older levels the key
		// is simply absent. The USB host flag goes into the general map, not the hardware map.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
			_generalInfo.put(PropertyKeys.USB_HOST, hardwareSupport(context, "android.hardware.usb.host"));
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			_hardwareInfo.put(PropertyKeys.TELEVISION, hardwareSupport(context, PackageManager.FEATURE_TELEVISION));
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			_hardwareInfo.put(PropertyKeys.CAMERA_FRONT, hardwareSupport(context, PackageManager.FEATURE_CAMERA_FRONT));
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private void setSensorsInfo(Context context) {
		_sensorsInfo.put(PropertyKeys.ACCELEROMETER, hardwareSupport(context, PackageManager.FEATURE_SENSOR_ACCELEROMETER));
		_sensorsInfo.put(PropertyKeys.GYROSCOPE, hardwareSupport(context, PackageManager.FEATURE_SENSOR_GYROSCOPE));
		_sensorsInfo.put(PropertyKeys.LIGHT, hardwareSupport(context, PackageManager.FEATURE_SENSOR_LIGHT));
		_sensorsInfo.put(PropertyKeys.BAROMETER, hardwareSupport(context, PackageManager.FEATURE_SENSOR_BAROMETER));
		_sensorsInfo.put(PropertyKeys.PROXIMITY, hardwareSupport(context, PackageManager.FEATURE_SENSOR_PROXIMITY));
		// Temperature is tested by asking SensorManager for a default sensor instead of a feature
		// flag, using the older sensor type before Ice Cream Sandwich and the ambient type from
		// then on.
		_sensorsInfo.put(PropertyKeys.TEMPERATURE, Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? hardwareSupport(context, Sensor.TYPE_TEMPERATURE) : hardwareSupport(context, Sensor.TYPE_AMBIENT_TEMPERATURE));
		_sensorsInfo.put(PropertyKeys.COMPASS, hardwareSupport(context, PackageManager.FEATURE_SENSOR_COMPASS));
	}
	
    private void setGeneralInfo(Context context, TelephonyManager telephonyManager) {
		_generalInfo.put(PropertyKeys.MCC, mcc(telephonyManager));
		_generalInfo.put(PropertyKeys.MNC, mnc(telephonyManager));
		_generalInfo.put(PropertyKeys.KERNEL_VERSION, kernelVersion());
		_generalInfo.put(PropertyKeys.DEVICE_NAME, deviceName());
		_generalInfo.put(PropertyKeys.MANUFACTURER, manufacturer());		
		_generalInfo.put(PropertyKeys.API_LEVEL, apiLevel());
		_generalInfo.put(PropertyKeys.TELEPHONY_CDMA, hardwareSupport(context, PackageManager.FEATURE_TELEPHONY_CDMA));		
		_generalInfo.put(PropertyKeys.TELEPHONY_GSM, hardwareSupport(context, PackageManager.FEATURE_TELEPHONY_GSM));
		_generalInfo.put(PropertyKeys.DEVICE_MODEL, deviceModel());
		// Stores the country part of the configured locale, e.g. "US" for en_US, not the language.
		_generalInfo.put(PropertyKeys.LOCALE, context.getResources().getConfiguration().locale.getCountry());
		_generalInfo.put(PropertyKeys.COUNTRY_CODE, countryCode(telephonyManager));
		_generalInfo.put(PropertyKeys.TIME_ZONE, systemTimeZone());
	}

	/**
	 * One TelephonyManager is shared by the operator, country-code and device-id lookups; the main
	 * map is filled last.
	 */
	private void init(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		setGeneralInfo(context, telephonyManager);
		setHardwareInfo(context, telephonyManager);
		setSensorsInfo(context);
		
	    _deviceInfo.put(DeviceInfoKeys.UDID, getUdId());
	    _deviceInfo.put(DeviceInfoKeys.SYSTEM_VERSION, systemVersion());
	    _deviceInfo.put(DeviceInfoKeys.SYSTEM_NAME, systemName());
	    _deviceInfo.put(DeviceInfoKeys.SYSTEM_FINGERPRINT, fingerprint());
	}
	
	
	
	/**
	 * Gives 1 or 0 rather than a boolean, so the JSON output carries numeric flags.
	 */
	private int hardwareSupport(Context context, String key) {
		return context.getPackageManager().hasSystemFeature(key)  ? 1 : 0;
	}
	
	/**
	 * Overload for sensor types: 1 when SensorManager has a default sensor of that type, else 0.
	 */
	private int hardwareSupport(Context context, int typeKey) {
		SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		return sensorManager.getDefaultSensor(typeKey) == null ? 0 : 1;
	}
	
	private String countryCode(TelephonyManager telephonyManager) {
	    return telephonyManager.getNetworkCountryIso();	
	}
	
	@SuppressWarnings("unused")
	private String networks(TelephonyManager telephonyManager) {
		
		switch (telephonyManager.getNetworkType()) {
	        case TelephonyManager.NETWORK_TYPE_GPRS:
	            return "GSM - GPRS";
	        case TelephonyManager.NETWORK_TYPE_EDGE:
	            return "GSM - EDGE";
	        case TelephonyManager.NETWORK_TYPE_UMTS:
	            return "UMTS";
	        case TelephonyManager.NETWORK_TYPE_CDMA:
	            return "CDMA";
	        case TelephonyManager.NETWORK_TYPE_EVDO_0:
	            return "CDMA - EVDO A";
	        case TelephonyManager.NETWORK_TYPE_EVDO_A:
	            return "CDMA - EVDO A";
	        case TelephonyManager.NETWORK_TYPE_HSDPA:
	            return "UMTS - HSDPA ";
	        case TelephonyManager.NETWORK_TYPE_HSUPA:
	            return "UMTS - HSUPA ";
	        case TelephonyManager.NETWORK_TYPE_1xRTT:
	            return "CDMA - 2000";
	        case TelephonyManager.NETWORK_TYPE_HSPA:
	            return "UMTS - HSPA ";
	    }
		
		return "Unknown";
}

	/**
	 * Any exception, such as a null WifiManager, WifiInfo or MAC string, yields an empty string,
	 * so the serial number then holds only the device id.
	 */
	private String macAddress(Context context) {
		String macAddress = "";
		
		try {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress().replace(":", "");
		}
		catch (Exception e) {
			macAddress = "";
		}

		return macAddress;
	}
	
	private String displaySize(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		int width;
		int height;
		
		// Below Honeycomb MR2 the older width and height getters are used; both paths give a
		// result like "1080x1920".
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			width = display.getWidth();
			height = display.getHeight();
		}else{
			Point size = new Point(); 
			display.getSize(size);
			width = size.x;
			height = size.y;
		}

		return new String(String.valueOf(width) + "x" + String.valueOf(height));
	}
	

	/**
	 * A short name that already holds "GMT" is returned as is, e.g. "GMT+05:30". Otherwise the
	 * zone ID is appended, and if "GMT" is still missing the raw offset is added. For example,
	 * -28,800,000 ms divided by 3,600,000 is -8.0, giving "PST America/Los_Angeles GMT-08:00". The
	 * raw offset leaves out daylight saving.
	 */
	private String systemTimeZone() {
		TimeZone timeZone = TimeZone.getDefault();
		String displayName = timeZone.getDisplayName(false, TimeZone.SHORT, Locale.US);
		
		if(displayName.contains("GMT")) return displayName;
		else displayName += " " + timeZone.getID();
		
		if(displayName.contains("GMT")) return displayName;
		
		// Float division keeps fractional offsets; intValue then truncates toward zero, so 5.5
		// becomes 5 and -3.5 becomes -3, and the fraction check below adds ":30".
		Float floatOffset = (float)timeZone.getRawOffset()/ (1000 * 60 * 60); 
		int offset = floatOffset.intValue();
		
		String returnedValue;
		
		// Offsets 1 to 9 are zero-padded ("+05"); zero and 10 or more fall to the last branch,
		// e.g. "GMT+0:00" or "GMT+10:00".
		if(offset > 0 && offset < 10) {
			returnedValue = displayName  + " GMT+0" + offset;
		}
		else if(offset < 0 && offset > -10) {
			returnedValue = displayName + " GMT-0" + Math.abs(offset);
		}
		else if(offset < -9) {
			returnedValue = displayName + " GMT" + offset;
		}
		else {
			returnedValue = displayName + " GMT+" + offset;
		}
		
		// a fractional hour offset is shown as half an hour
		if(floatOffset % 1 != 0) returnedValue += ":30";
		else returnedValue += ":00";
		
		return returnedValue;
	}
	
	private String apiLevel(){
		return String.valueOf(android.os.Build.VERSION.SDK_INT);
	}
	
	/**
	 * Base64-encodes Build.FINGERPRINT ("null" if it is null), then strips trailing '=' padding
	 * and any line breaks the encoder inserted, so the value fits in one token.
	 */
	private String fingerprint(){
		String fingerprint = Build.FINGERPRINT;
		
		fingerprint = StringUtils.toBase64(String.valueOf(fingerprint)).replaceAll("=+$", "");
		fingerprint = fingerprint.replaceAll("(\r\n|\n)", "");
		
		return fingerprint;
	}

	private String manufacturer(){
		return Build.MANUFACTURER; 
	}
	
	private String deviceModel() {
		// Brand and model joined by one space, e.g. "google Pixel".
		return Build.BRAND + " " + Build.MODEL;
	}
	
	private String deviceName() {
		return "";
	}
	
	
	/**
	 * From Jelly Bean on, total memory in bytes comes from ActivityManager; before that, the first
	 * line of /proc/meminfo is split on whitespace and its second field is read.
	 */
	@SuppressLint("NewApi")
	private long ram(Context context) {
		
	   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		      ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		      activityManager.getMemoryInfo(memoryInfo);
		      return memoryInfo.totalMem;
	   }else{	   
		   String memInfoPath = "/proc/meminfo";
		   String firstLine;
		   String[] fields;
		   
		   try {
			 int ramKb = 0;
		     FileReader fileReader = new FileReader(memInfoPath);
		     BufferedReader reader = new BufferedReader(fileReader, 8192);
		     // The first line usually reads "MemTotal: 2048000 kB", so fields[1] is "2048000",
		     // which gives 2,097,152,000 bytes. Only IOException is turned into 0; parsing errors
		     // are not caught here.
		     firstLine = reader.readLine();
		     reader.close();
		     
		     fields = firstLine.split("\\s+");
		     ramKb = Integer.valueOf(fields[1]).intValue();
		   
		     // /proc/meminfo reports kB
		     return ramKb * 1024L;
		   } catch (IOException e) {
			    return 0;
		   }
	   }
	}
	
	private String hardwareVersion(){
		String value = Build.HARDWARE;
		Log.i(TAG, "hardwareVersion= " + value);
		return value;
	}
	
	private String kernelVersion(){
		String value = System.getProperty("os.version");
		Log.i(TAG, "kernelVersion= " + value);
		return value;
	}
	
	private String systemVersion(){
		String value = Build.VERSION.RELEASE;
		Log.i(TAG, "systemVersion= " + value);
		return value;
	}
	
	private String systemName(){
		// Prefixes the release string, e.g. "4.4.2" gives "droid_4.4.2".
		String value = String.format("droid_%s", Build.VERSION.RELEASE);
		Log.i(TAG, "systemName= " + value);
		
		return value;
	}
	
	private String udid(TelephonyManager telephonyManager){
		String value = telephonyManager.getDeviceId();
		Log.i(TAG, "udid= " + value);
		
		return value;
	}
	
	@SuppressWarnings("unused")
	private String typeWWAN(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "Network is not available";
		}
		
		String returnType = info.getTypeName();
		Log.i(TAG, "typeWWAN= " + returnType);
		
		return returnType;
	}

	/**
	 * The operator string is the MCC followed by the MNC, so "310260" gives MCC "310" and MNC
	 * "260"; an empty or null string yields "".
	 */
	private String mcc(TelephonyManager telephonyManager){
		String mcc = new String();
		String networkOperator = telephonyManager.getNetworkOperator();
		Log.i(TAG, "networkOperator= " + networkOperator);
		
		if (!TextUtils.isEmpty(networkOperator)) {
		    mcc = networkOperator.substring(0, 3);
		    Log.i(TAG, "mcc= " + mcc);
		}

		return mcc;
	}
	
	private String mnc(TelephonyManager telephonyManager){
		String mnc = new String();
		String networkOperator = telephonyManager.getNetworkOperator();
		Log.i(TAG, "networkOperator= " + networkOperator);

		if (!TextUtils.isEmpty(networkOperator)) {
		    mnc = networkOperator.substring(3);
		    Log.i(TAG, "mnc= " + mnc);
		}
		
		return mnc;
	}

	/**
	 * Both factors are cast to long before multiplying, so a large partition does not overflow int
	 * arithmetic.
	 */
	public static long phoneStorageSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		long totalSize = (long)stat.getBlockCount() * (long)stat.getBlockSize();	
		return totalSize;
	}

/// Get SDCard Info    
	public static long sdCardSize() { 
		// Returns 0 unless external storage is mounted; otherwise the total size is block count
		// times block size, in bytes.
		String state = Environment.getExternalStorageState();     
		if (!state.equals(Environment.MEDIA_MOUNTED)) {         
			return 0;
		}     
		File path = Environment.getExternalStorageDirectory();     
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();     
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;	    
	} 	
	
	/**
	 * The checksum is always added, even when the properties themselves are left out, so a
	 * receiver can compare it with a stored copy without the full data. A JSONException adds an
	 * "error" entry instead.
	 */
	public JSONObject serialize(boolean serializeProperties) {
		
		JSONObject deviceObject = new JSONObject(_deviceInfo);
		
		JSONObject propertiesObject = new JSONObject();
		
		try {
		
			propertiesObject.put(Device.PropertyTypeKeys.GENERAL, new JSONObject(_generalInfo));
			propertiesObject.put(Device.PropertyTypeKeys.SENSORS, new JSONObject(_sensorsInfo));
			propertiesObject.put(Device.PropertyTypeKeys.HARDWARE, new JSONObject(_hardwareInfo));
			
			if(serializeProperties)	deviceObject.put(DeviceInfoKeys.PROPERTIES, propertiesObject);
			deviceObject.put(DeviceInfoKeys.PROPERTIES_CHECKSUM, MD5Converter.toMD5(propertiesObject.toString()));
			
		} catch (JSONException e) {
			e.printStackTrace();
			try {
				deviceObject.put("error", e.toString());
			} catch (JSONException ee) {	
				ee.printStackTrace();
			}
		}
		
		return deviceObject;
	}
	
	/**
	 * Builds the properties JSON the same way serialize does and returns MD5Converter's result for
	 * its text, or "" on a JSONException.
	 */
	public String getPropertiesCheckSumm()  {
		JSONObject propertiesObject = new JSONObject();
		
		String result = "";
		
		try {
		
			propertiesObject.put(PropertyTypeKeys.GENERAL, new JSONObject(_generalInfo));
			propertiesObject.put(PropertyTypeKeys.SENSORS, new JSONObject(_sensorsInfo));
			propertiesObject.put(PropertyTypeKeys.HARDWARE, new JSONObject(_hardwareInfo));
			
			result = MD5Converter.toMD5(propertiesObject.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Default form that includes the full properties object.
	 */
	public JSONObject serialize(){
		return serialize(true);
	}
	
	/**
	 * Ignores its argument and returns the current singleton, which is null if getInstance has not
	 * yet been called.
	 */
	public static Device desiarialize(JSONObject jsonObject){
		
		return _instance;
	}

    public String getDevicePlatform() {
        return "android";
    }
}
