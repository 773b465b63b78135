/*
 * Shared Volley settings: a disk cache limit of 50 × 1024 × 1024 = 52,428,800 bytes, the names of
 * the default and background queues and of the default loader, cache subpaths for requests and
 * images, and a pool size of 4.
 */
package com.talterix.volley;

public class RequestOptions {

    public static final int DEFAULT_DISK_USAGE_BYTES = 50 * 1024 * 1024;
    public static final String DEFAULT_QUEUE = "com.ym.volley.QUEUE_DEFAULT";
    public static final String BACKGROUND_QUEUE = "com.ym.volley.QUEUE_BACKGROUND";
    public static final String REQUEST_CACHE_PATH = "volley/request";
    public static final String IMAGE_CACHE_PATH = "volley/image";
    public static final String DEFAULT_LOADER = "com.ym.volley.LOADER_DEFAULT";
    public static final int DEFAULT_POOL_SIZE = 4;
}
