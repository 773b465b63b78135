/*
 * Base of a single request whose reply goes either to plain Volley listeners or to a two-stage
 * callback. RequestManager's RequestController sets either the listener pair or the callback
 * before start() calls create(). Which route a reply takes is decided on each delivery by whether
 * a listener is set.
 */
package com.talterix.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * One web request. create() builds the Volley request with useInterfaceListener() and
 * useInterfaceErrorListener(); these hand the reply to the Listener/ErrorListener given to
 * RequestManager or, without one, to the RequestCallback: doInBackground on the delivery thread,
 * then onPostExecute (or onError) on the main thread.
 */
public abstract class RequestInterface<ResponseType, ResultType> {

    /**
     * Set only by the callback form of addRequest. A request must have either this or the
     * listeners set before its reply arrives.
     */
    private RequestCallback<ResponseType, ResultType> mCallback;
    private Response.Listener<ResponseType> mListener;
    private Response.ErrorListener mErrorListener;

    public abstract Request<ResponseType> create();

    public abstract Response<ResponseType> parseNetworkResponse(NetworkResponse response);

    void setRequestCallback(RequestCallback<ResponseType, ResultType> callback) {
        mCallback = callback;
    }

    void setResponseListener(Response.Listener<ResponseType> listener) {
        mListener = listener;
    }

    void setErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public final Response.Listener<ResponseType> useInterfaceListener() {
        return new Response.Listener<ResponseType>() {
            @Override
            public void onResponse(ResponseType response) {
                // A direct listener takes precedence, and the callback is then never consulted.
                if (mListener != null) {
                    mListener.onResponse(response);
                    return;
                }
                // Runs on the thread the queue delivers on: the main thread for the default queue,
                // a worker thread for the background queue.
                final ResultType result = mCallback.doInBackground(response);
                // Posting puts onPostExecute on the main thread, after doInBackground has produced
                // its result.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onPostExecute(result);
                    }
                });
            }
        };
    }

    public final Response.ErrorListener useInterfaceErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // Same rule as the response listener. Both listeners are set together by
                // RequestController's listener form of addRequest.
                if (mErrorListener != null) {
                    mErrorListener.onErrorResponse(error);
                    return;
                }
                // The error is posted even when delivery already runs on the main thread, so
                // onError runs after the current delivery finishes.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onError(error);
                    }
                });
            }
        };
    }
}
