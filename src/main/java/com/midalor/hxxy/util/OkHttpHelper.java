/*
 * Sends HTTP GET and POST requests through one shared OkHttp client and hands the outcome back on
 * the main thread. get, post, getImage and getDownloadApk build a request and enqueue it. The body
 * is read on OkHttp's worker thread as a string, raw bytes or a decoded Bitmap, then passed
 * through callbackResponse or callbackFailure, which post to the main-thread Handler. Requests and
 * callbacks share only the client and the Handler made in the constructor.
 */
package com.midalor.hxxy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * http 辅助类
 */
public class OkHttpHelper {

    public static final String TAG = "OkHttpHelper";

    public static final int TOKEN_MISSING = 401;// Token 丢失
    public static final int TOKEN_ERROR   = 402;// Token 错误
    public static final int TOKEN_EXPIRE  = 403;// Token 过期

    /**
     * Timeouts are in seconds: 10 for connect and read, 30 for write.
     */
    public static final int READ_TIMEOUT = 10;
    public static final int CONNECT_TIMEOUT = 10;
    public static final int WRITE_TIMEOUT = 30;


    private static OkHttpHelper mInstance;

    /**
     * 主线程 Handler，网络请求依然是异步的，但回调在主线程执行，不能在回调中进行耗时操作
     */
    private Handler mHandler;

    private OkHttpClient mHttpClient;



    public OkHttpHelper() {
        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        mHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        mHttpClient.setWriteTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);

        // The Handler is bound to the main Looper, so it can be created from any thread and still
        // delivers callbacks on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls still get one
     * instance. The constructor is public too, so other instances with their own client can exist.
     */
    public static synchronized OkHttpHelper getInstance() {
        if (mInstance == null) {
            mInstance = new OkHttpHelper();
        }
        return mInstance;
    }

    /**
     * The callback's T should be Bitmap; the value passed is null when BitmapFactory can't decode
     * the bytes.
     */
    public void getImage(String url,Map<String, Object> params,OkHttpCallback callback){

        Request httpRequest = buildGetRequest(url, params);
        imageRequest(httpRequest,callback);
    }
    /**
     * The callback's T should be byte[], and the whole body is held in memory before the callback
     * runs.
     */
    public void getDownloadApk(String url,Map<String,Object> params,OkHttpCallback callback){
        Request httpRequest = buildGetRequest(url,params);
        apkRequest(httpRequest,callback);
    }
    /**
     * The callback's T should be String. Because T is erased, a callback declared with another
     * type fails with a ClassCastException on the main thread when onResponse is called.
     */
    public void get(String url, Map<String, Object> params, OkHttpCallback callback) {
        Request request = buildGetRequest(url, params);
        request(request, callback);
    }

    public void get(String url, OkHttpCallback callback) {
        get(url, null, callback);
    }

    public void post(String url, Map<String, Object> params, OkHttpCallback callback) {
        Request request = buildPostRequest(url, params);
        request(request, callback);
    }

    /**
     * Base class for callers; both methods run on the main thread, and mContext is only stored
     * here for subclasses.
     */
    public abstract static class OkHttpCallback<T> {

        public Context mContext;

        public OkHttpCallback(Context ctx) {
            mContext = ctx;
        }

        public abstract void onFailure(final Request request, final Exception e);

        public abstract void onResponse(final Response response, final T responseData);

    }


    public void request(final Request request, final OkHttpCallback callback) {
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callbackFailure(callback, request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read fully on OkHttp's background thread, before the status check in
                // callbackResponse, so onResponse never blocks the main thread on I/O.
                String result = response.body().string();
                callbackResponse(callback, response, result);
            }
        });
    }
    private void apkRequest(final Request request,final OkHttpCallback callback){
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callbackFailure(callback, request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                byte[] data = response.body().bytes();
                callbackResponse(callback, response, data);
            }
        });
    }

    private void imageRequest(final Request request, final OkHttpCallback callback){
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callbackFailure(callback, request, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                byte[] data = response.body().bytes();
                Bitmap bmp = BitmapFactory.
                        decodeByteArray(data, 0, data.length);
                callbackResponse(callback, response, bmp);
            }
        });
    }

    /**
     * Runs for transport errors from OkHttp and for non-2xx statuses passed in from
     * callbackResponse.
     */
    private void callbackFailure(final OkHttpCallback callback, final Request request, final IOException e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(request, e);
            }
        });
    }

    /**
     * Response and data are posted to the main thread; the body is closed right away, so the
     * callback can use only the already-read data, not the body. An HTTP error status goes to
     * onFailure instead, as a network error does.
     */
    private void callbackResponse(final OkHttpCallback callback, final Response response, final Object responseData) {
        if (!response.isSuccessful()) {
            callbackFailure(callback, response.request(), new IOException("HTTP " + response.code()));
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response, responseData);
            }
        });
        try {
            response.body().close();
        } catch (IOException e) {
        }
    }

    enum HttpMethodType {
        GET, POST
    }


    private Request buildPostRequest(String url, Map<String, Object> params) {
        return buildRequest(url, HttpMethodType.POST, params);
    }

    private Request buildGetRequest(String url, Map<String, Object> params) {
        return buildRequest(url, HttpMethodType.GET, params);
    }


    /**
     * 创建请求
     *
     * @param url
     * @param methodType 可配置POST 或者GET
     * @param params
     * @return
     */
    private Request buildRequest(String url, HttpMethodType methodType, Map<String, Object> params) {
        // For GET, the url set here is replaced by the version with a query string.
        Request.Builder builder = new Request.Builder().url(url);

        if (methodType == HttpMethodType.POST) {
            RequestBody body = builderFormData(params);
            Log.d(OkHttpHelper.class.getSimpleName(), "postUrl:" + url);
            builder.post(body);
        } else if (methodType == HttpMethodType.GET) {
            String urlWithParam = buildUrlParams(url, params);
            Log.d(OkHttpHelper.class.getSimpleName(), "getUrl:" + urlWithParam);
            builder.url(urlWithParam);
            builder.get();
        }
        return builder.build();
    }


    private String buildUrlParams(String url, Map<String, Object> params) {
        if (params == null) params = new HashMap<>(1);
        StringBuffer param = new StringBuffer();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Keys and values are URL-encoded, so spaces, '&', '=' or '#' inside a value stay in it.
            param.append(Uri.encode(entry.getKey())).append("=").append(entry.getValue() == null ? "" : Uri.encode(entry.getValue().toString()));
            param.append("&");
        }
        String restultParams = param.toString();
        if (restultParams.endsWith("&")) {
            restultParams = restultParams.substring(0, param.length() - 1);
        }
        if (url.indexOf("?") > 0) {
            url += "&" + restultParams;
        } else {
            url += "?" + restultParams;
        }
        return url;
    }


    /**
     * Builds a form-encoded body in which a null map gives an empty form and null values are sent
     * as empty strings. FormEncodingBuilder does the encoding of keys and values.
     */
    private RequestBody builderFormData(Map<String, Object> params) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
            }
        }
        return builder.build();
    }
}
