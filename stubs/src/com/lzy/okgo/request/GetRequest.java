/* Stand-in for OkGo's GetRequest (see com.lzy.okgo.OkGo): a real GET through OkHttp. */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds one OkHttp GET from the tag and header calls, then execute enqueues it on OkGo's shared
 * client and posts the outcome to the main thread; a failed body read also ends in onError.
 */
public class GetRequest {

    private final Request.Builder builder;

    public GetRequest(String url) {
        builder = new Request.Builder().url(url).get();
    }

    public GetRequest tag(Object tag) {
        builder.tag(tag);
        return this;
    }

    /** No cache is kept, so the key is not used. */
    public GetRequest cacheKey(String cacheKey) {
        return this;
    }

    public GetRequest headers(String name, String value) {
        builder.header(name, value);
        return this;
    }

    /** Only NO_CACHE is asked for. */
    public GetRequest cacheMode(CacheMode cacheMode) {
        return this;
    }

    public void execute(final StringCallback callback) {
        OkGo.getInstance().getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    final String body = response.body().string();
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            if (response.isSuccessful()) {
                                callback.onSuccess(body, call, response);
                            } else {
                                callback.onError(call, response, new IOException("HTTP " + response.code()));
                            }
                        }
                    });
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    private static void deliver(Runnable runnable) {
        OkGo.getInstance().getDelivery().post(runnable);
    }
}
