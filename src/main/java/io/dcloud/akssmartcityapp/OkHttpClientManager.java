/*
 * Runs asynchronous GET requests on one shared OkHttp client and delivers every outcome on the
 * main thread through a ResultCallback. A network failure or body read error goes to onError. A
 * successful read goes to onResponse, either as the raw string or parsed with fastjson into the
 * callback's type argument.
 */
package io.dcloud.akssmartcityapp;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 异步 GET 请求, 结果在主线程回调
 */
public class OkHttpClientManager {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void getAsyn(String url, final ResultCallback<?> callback) {
        final Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request failed, IOException e) {
                mainHandler.post(() -> callback.onError(failed, e));
            }

            @Override
            public void onResponse(Response response) {
                try {
                    // Any HTTP status takes this path. The body is read on OkHttp's callback
                    // thread before it is posted.
                    String body = response.body().string();
                    mainHandler.post(() -> callback.deliver(body));
                } catch (IOException e) {
                    mainHandler.post(() -> callback.onError(request, e));
                }
            }
        });
    }

    public abstract static class ResultCallback<T> {
        /**
         * The type argument comes from the direct superclass, so a subclass must name T, as in new
         * ResultCallback<ResponseVO>(){...}. A raw subclass fails this cast at construction.
         */
        private final Type type =
                ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);

        @SuppressWarnings("unchecked")
        void deliver(String body) {
            // A String callback gets the body untouched; any other type goes through
            // JSON.parseObject.
            onResponse(type == String.class ? (T) body : (T) JSON.parseObject(body, type));
        }
    }
}
