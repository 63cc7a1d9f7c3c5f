/*
 * Application subclass whose onCreate gives OkGo the application instance once, at process start,
 * before any activity runs.
 */
package com.rallavo.zhengwu.app;

import android.app.Application;
import android.content.Context;

import com.lzy.okgo.OkGo;

public class App extends Application {

    private  Context context;
    private static App appInstance;
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        /*在Application中初始化即可*/
        OkGo.init(this);
    }
}
