/*
 * A started service that downloads the APK from the apkUlr extra to update.apk in its upzip
 * external folder, then opens the package installer on it and stops itself. When the download
 * fails, it logs the error and stops as well.
 */
package com.rallavo.zhengwu.app.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the new APK at "apkUlr" into the external files folder upzip, hands it to the
 * installer and stops.
 */
public class UpDataService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding to it is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String apkUrl = intent.getStringExtra("apkUlr");
        File apk = new File(getExternalFilesDir("upzip"), "update.apk");
        FileDownload.download(apkUrl, apk, new FileDownload.Result() {
            @Override
            public void onDone(File file) {
                Intent install = FileDownload.viewIntent(UpDataService.this, file, "application/vnd.android.package-archive");
                // A service has no task of its own, so the installer activity needs a new one.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(install);
                stopSelf();
            }

            @Override
            public void onFailed(IOException e) {
                Log.e("UpDataService", "下载失败：" + apkUrl + " " + e.getLocalizedMessage());
                stopSelf();
            }
        });
        // If the process is killed, the system does not restart the service to try again.
        return START_NOT_STICKY;
    }
}
