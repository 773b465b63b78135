/*
 * Downloads a workout file with a plain GET from a fixed base URL. The constructor argument is
 * appended as the last path segment. No parameters or headers are added. parseNetworkResponse
 * decodes the body as UTF-8 and keeps Volley's cache metadata. The anonymous StringRequest made in
 * create does not call that override.
 */
package com.talterix.volley.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.talterix.volley.RequestInterface;

import java.io.UnsupportedEncodingException;

public class GetWorkoutCsvRequest extends RequestInterface<String, Void> {

    private String mCsvContent;

    public GetWorkoutCsvRequest(String csvContent){
        mCsvContent = csvContent;
        Log.w("PurchaseFail","Request constructor");
    }
    @Override
    public Request<String> create() {
        Log.w("PurchaseFail","Request Creation");

        // The argument is concatenated without URL encoding, so a name containing spaces or
        // reserved characters ends up in the URL as it is.
        final String urlWS ="https://assets.example/flash_workouts".concat("/").concat(mCsvContent);
        return new StringRequest(Request.Method.GET,urlWS, useInterfaceListener(),
                useInterfaceErrorListener()){
        };
    }

    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    @Override
    public com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
        Log.w("PurchaseFail","Request Action");

        try {
            // UTF-8 is decoded whatever charset the response headers declare. Java always supports
            // UTF-8, so the catch exists only because the constructor declares a checked
            // exception.
            String utf8String = new String(response.data, "UTF-8");
            // parseCacheHeaders builds the cache entry from the response headers, so Volley's
            // caching follows the server's cache directives.
            return com.android.volley.Response.success(utf8String,HttpHeaderParser.parseCacheHeaders(response));
        }catch (UnsupportedEncodingException e) {
            return com.android.volley.Response.error(new com.android.volley.ParseError(e));
        }

    }
}
