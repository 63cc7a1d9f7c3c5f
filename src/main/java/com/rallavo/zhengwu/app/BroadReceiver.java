/*
 * Broadcast receiver whose onReceive only fetches the incoming intent's extras and keeps nothing.
 */
package com.rallavo.zhengwu.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BroadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getExtras();
    }
}
