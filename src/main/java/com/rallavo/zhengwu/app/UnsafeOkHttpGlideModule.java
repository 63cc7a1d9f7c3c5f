/*
 * Registers an OkHttp-based loader with Glide so that images addressed by GlideUrl are fetched
 * through an OkHttpClient, and leaves Glide's builder options unchanged.
 */
package com.rallavo.zhengwu.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

//Glide与okhttp3结合使用
public class UnsafeOkHttpGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // A new client with OkHttp's default settings is built each time Glide calls this method.
        OkHttpClient okClient = new OkHttpClient();
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okClient));
    }
}
