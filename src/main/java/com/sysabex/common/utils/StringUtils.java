/*
 * String helpers for human-readable byte sizes, build labels, UTC timestamp parsing, flattening
 * URLs into file names, Base64 round trips and appending query parameters. Several of them return
 * a neutral value such as "" or 0 on bad input instead of throwing.
 */
package com.sysabex.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class StringUtils {
	
	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	/**
	 * Scales by powers of 1024 to one decimal place: "1536" gives "1.5 kB" and "1048576" gives
	 * "1.0 MB", while values under 1024 keep the raw text, as in "512 B".
	 */
	public static String convertBytes(String byteStr){
		if(TextUtils.isEmpty(byteStr) ){
			return "";
		}
		
		Long bytes = 0L;
		try{
			bytes = Long.parseLong(byteStr);
		}catch(NumberFormatException formatException){
			return "";
		}
		
    int unit = 1024;
    if (bytes < unit) return byteStr + " B";
    // exp is the integer base-1024 logarithm, and prefix index exp-1 maps 1 to k, 2 to M, and so
    // on.
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String prefix = ("kMGTPE").charAt(exp-1) + "";
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
}

	public static String formatBuild(String version, int build) {
		return version + " " + "(" + String.valueOf(build) + ")";
	}
	
	/**
	 * Returns 0 for empty or unparseable input.
	 */
	public static long convertDateToMillis(String date) {
		if(TextUtils.isEmpty(date)){
			return 0L;
		}
    // The literal 'Z' is only matched, not read as a zone, so the time zone is set to UTC.
    SimpleDateFormat sdf = new SimpleDateFormat(PATTERN);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
        return sdf.parse(date).getTime();
    } catch (ParseException e) {
        e.printStackTrace();
        return 0L;
    }
	}
	
	public static String parseImgUrl(String url){
		int index = url.indexOf("//");
		if(index == -1){
			return url.replace('/', '_');
		}
		return url.substring(index + 2).replace('/', '_');
	}
	
	public static String toBase64(String string){
		return Base64.encodeToString(string.getBytes(), Base64.DEFAULT);
	}
	
	public static String fromBase64(String string){
		return new String(Base64.decode(string.getBytes(), Base64.DEFAULT));
	}
	
	/**
	 * Uses '?' for the first parameter and '&' after that; only the value is URL-encoded, in
	 * ISO-8859-1, and any exception leaves the url unchanged.
	 */
	public static String addGetParams(String url, String key, String value) {
		try {
			if (!url.contains("?")) {
				url += "?" + key + "=" + URLEncoder.encode(value, "ISO-8859-1");
			} else {
				url += "&" + key + "=" + URLEncoder.encode(value, "ISO-8859-1");
			}
		} catch (Exception e) {
		}
		return url;
	}
}
