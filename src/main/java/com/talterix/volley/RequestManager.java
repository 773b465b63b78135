/*
 * Builds the app's Volley queues once and hands out controllers that collect requests and send
 * them to a chosen queue. initializeWith must run before queue() or loader() is used, because the
 * builders read the static fields it fills. The two request queues share one disk cache and differ
 * only in their delivery thread. The image loader has its own disk cache and queue, plus an
 * in-memory LRU of bitmaps.
 */
package com.talterix.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Entry point of the request library: queue() picks a queue and adds RequestInterfaces to it,
 * loader() gives the image loader. The default queue delivers replies on the main thread, the
 * background queue on a worker thread of its own.
 */
public class RequestManager {

    /**
     * Keyed by RequestOptions queue names; initializeWith puts exactly the default and background
     * queues here.
     */
    private static final Map<String, RequestQueue> sQueues = new HashMap<>();
    private static ImageLoader sImageLoader;

    public static void initializeWith(Context context) {
        Cache requestCache = new DiskBasedCache(new File(context.getCacheDir(), RequestOptions.REQUEST_CACHE_PATH),
                RequestOptions.DEFAULT_DISK_USAGE_BYTES);
        // Also used for the image queue, so image replies arrive on the main thread too.
        ResponseDelivery mainDelivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        sQueues.put(RequestOptions.DEFAULT_QUEUE, newQueue(requestCache, mainDelivery));
        // A single-thread executor delivers background replies one at a time, in order, and off
        // the main thread.
        sQueues.put(RequestOptions.BACKGROUND_QUEUE,
                newQueue(requestCache, new ExecutorDelivery(Executors.newSingleThreadExecutor())));
        Cache imageCache = new DiskBasedCache(new File(context.getCacheDir(), RequestOptions.IMAGE_CACHE_PATH),
                RequestOptions.DEFAULT_DISK_USAGE_BYTES);
        // The image queue is not stored in sQueues, so it is reachable only through the loader.
        sImageLoader = new ImageLoader(newQueue(imageCache, mainDelivery), new BitmapCache());
    }

    private static RequestQueue newQueue(Cache cache, ResponseDelivery delivery) {
        // Each queue runs DEFAULT_POOL_SIZE network threads. It is started here, so requests added
        // later run at once.
        RequestQueue queue = new RequestQueue(cache, new BasicNetwork(new HurlStack()),
                RequestOptions.DEFAULT_POOL_SIZE, delivery);
        queue.start();
        return queue;
    }

    /**
     * Returns a new builder on each call. The builder holds no state and only chooses the queue.
     */
    public static QueueBuilder queue() {
        return new QueueBuilder();
    }

    public static ImageQueueBuilder loader() {
        return new ImageQueueBuilder();
    }

    public static class QueueBuilder {
        public RequestController useDefaultQueue() {
            return new RequestController(sQueues.get(RequestOptions.DEFAULT_QUEUE));
        }

        public RequestController useBackgroundQueue() {
            return new RequestController(sQueues.get(RequestOptions.BACKGROUND_QUEUE));
        }
    }

    public static class ImageQueueBuilder {
        private ImageLoader mLoader;

        /**
         * Without this call obtain() returns null, since mLoader is never set elsewhere.
         */
        public ImageQueueBuilder useDefaultLoader() {
            mLoader = sImageLoader;
            return this;
        }

        public ImageLoader obtain() {
            return mLoader;
        }
    }

    /**
     * Collects requests for one queue; start() sends them.
     */
    public static class RequestController {
        private final RequestQueue mQueue;
        /**
         * Requests are only collected here; nothing reaches the queue before start().
         */
        private final List<RequestInterface<?, ?>> mRequests = new ArrayList<>();

        RequestController(RequestQueue queue) {
            mQueue = queue;
        }

        public <R, T> RequestController addRequest(RequestInterface<R, T> request, RequestCallback<R, T> callback) {
            // Sets only the callback, so this request's replies go through RequestInterface's
            // callback route.
            request.setRequestCallback(callback);
            mRequests.add(request);
            return this;
        }

        public <R> RequestController addRequest(RequestInterface<R, ?> request, Response.Listener<R> listener,
                Response.ErrorListener errorListener) {
            request.setResponseListener(listener);
            request.setErrorListener(errorListener);
            mRequests.add(request);
            return this;
        }

        /**
         * Adds each collected request in order, building a fresh Volley request with create(). A
         * second call sends all of them again.
         */
        public void start() {
            for (RequestInterface<?, ?> request : mRequests) {
                mQueue.add(request.create());
            }
        }
    }

    /**
     * In-memory bitmap cache of the image loader, an eighth of the heap at most.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapCache() {
            // Example: with a 256 MB heap limit the cache holds at most 32 MB of bitmaps. The
            // limit is in bytes because sizeOf returns bytes.
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            // The key is the one ImageLoader builds for a request, so a hit returns the bitmap it
            // stored under that key.
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
