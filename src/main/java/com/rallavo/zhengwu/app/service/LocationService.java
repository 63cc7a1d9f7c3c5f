/*
 * Foreground service that subscribes to location updates through LocationUtil, keeps the latest
 * fix, and uploads it as a form together with person, tel, theme and sect taken from a command's
 * extras. Commands arrive as the "action" extra through the three static helpers, which start the
 * service in the foreground on Android O and later. "start_soap" sends an upload marked type "1"
 * and then repeats every 10 seconds with type "3"; "end_soap" sends one type "2" upload and ends
 * the repeat. The service is itself the Runnable the handler reschedules, and while no fix has
 * arrived postSoap retries every 10 seconds instead of sending.
 */
package com.rallavo.zhengwu.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.rallavo.zhengwu.app.R;
import com.rallavo.zhengwu.app.utils.APPConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LocationService extends Service implements LocationListener, Runnable {
    /**
     * Channel name shown to the user; the channel id is the package name.
     */
    private final static String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    private NotificationManager notificationManager = null;
    /**
     * The channel is registered at most once per service instance.
     */
    private boolean isCreateChannel = false;
    /**
     * Extras of the last start_soap or end_soap intent, action included; postSoap reads person,
     * tel, theme and sect from it and writes "type" into it.
     */
    private Bundle extraData;
    private boolean isStartLocation = false;
    /**
     * Latest fix from onLocationChanged; null until the first one arrives, which postSoap waits
     * for.
     */
    private Location currentLocation;


    private OkHttpClient okHttpClient;
    /**
     * True while an upload cycle is active; requestNext reschedules only while it is set, and the
     * closing upload and onDestroy clear it.
     */
    private boolean isRequest = false;
    /**
     * "1" marks the first upload of a cycle, "2" the closing upload and "3" the periodic ones
     * between; it returns to "3" after a "1" or "2" is sent.
     */
    private String soapType = "3";
    /**
     * Bound to the main looper, since the system constructs services on the main thread; this
     * service is the Runnable it schedules.
     */
    private Handler mHandler = new Handler(Looper.myLooper());


    /**
     * On Android O and later startForegroundService obliges the service to call startForeground
     * soon after, which onCreate does.
     */
    public static void startLocationService(Context context) {
        Log.d("unit","start_location-2");
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("action", "start_location");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sent as a command to the service rather than stopping it directly, so the listener is
     * removed before stopSelf.
     */
    public static void stopLocationService(Context context) {
        Log.d("unit","stop_location-2");
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("action", "stop_location");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * type should be "start_soap" or "end_soap"; the bundle is copied in after the action, so an
     * "action" key inside it would replace type.
     */
    public static void uploadLocation(Context context, Bundle bundle, String type) {
        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra("action", type).putExtras(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Manager and channel are only needed for the channel-based builder on Android O and
            // later.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = this.getPackageName();

            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }

            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在后台运行")
                .setWhen(System.currentTimeMillis());

        // build() exists from API 16; older versions use getNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        return notification;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any command, so every start path puts the service
        // in the foreground in time.
        startForeground(96212101, buildNotification());
    }

    public LocationService(){
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, is ignored.
        if (intent != null) {
            String action = intent.getStringExtra("action");
            switch (action) {
                case "start_location":
                    Log.d("unit","start_location-1");
                    isStartLocation = true;
                    LocationUtil.from(this).listen(this);
                    break;
                case "stop_location":
                    isStartLocation = false;
                    LocationUtil.from(this).removeListen(this);
                    stopSelf();
                    break;
                case "start_soap":
                    // Cancels any pending retry or periodic upload so only one cycle runs; the new
                    // extras then replace the old ones.
                    mHandler.removeCallbacks(this);
                    soapType = "1";
                    Bundle target = intent.getExtras();
                    if (target != null) {
                        extraData = target;
                        postSoap();
                    }
                    break;
                case "end_soap":
                    // Same cancel for the closing upload; if no fix exists yet, postSoap keeps
                    // retrying with type "2".
                    mHandler.removeCallbacks(this);
                    soapType = "2";
                    Bundle target2 = intent.getExtras();
                    if (target2 != null) {
                        extraData = target2;
                        postSoap();
                    }
                    break;
                default:
                    break;
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cleared first so a response still in flight does not reschedule through requestNext.
        isRequest = false;
        mHandler.removeCallbacks(this);
        LocationUtil.from(this).removeListen(this);

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("unit","onLocationChanged" + location.toString());
        // Only the latest fix is kept; uploads read it at send time.
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("LocationService", "onStatusChanged" + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("LocationService", "onProviderEnabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.e("LocationService", "onProviderDisabled");
    }


    private void postSoap() {

        // Without a fix nothing is sent; run() calls back here in 10 000 ms with soapType
        // unchanged, so the pending start or end type goes out once a fix exists.
        if (currentLocation == null) {
            mHandler.postDelayed(this, 10000);
            return;
        }
        isRequest = true;
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }

        // A start is sent as "1" once, then soapType becomes "3" so the following periodic uploads
        // are marked "3"; "2" and "3" are sent unchanged.
        if ("1".equals(soapType)) {// 开始
            extraData.putString("type", soapType);
            soapType = "3";
        } else {
            extraData.putString("type", soapType);
        }

        // person, tel, theme and sect are expected in the extras. time is the moment of sending in
        // epoch milliseconds, not the fix time. The three accuracy getters exist only from Android
        // O, so older versions send "0.0".
        RequestBody requestBody = new FormBody.Builder()
                .add("person", extraData.getString("person"))
                .add("tel", extraData.getString("tel"))
                .add("theme", extraData.getString("theme"))
                .add("sect", extraData.getString("sect"))
                .add("type",extraData.getString("type"))

                .add("provider",currentLocation.getProvider())
                .add("time",String.valueOf(System.currentTimeMillis()))
                .add("latitude",String.valueOf(currentLocation.getLatitude()))
                .add("longitude",String.valueOf(currentLocation.getLongitude()))
                .add("accuracy",String.valueOf(currentLocation.getAccuracy()))
                .add("altitude",String.valueOf(currentLocation.getAltitude()))
                .add("verticalAccuracy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? String.valueOf(currentLocation.getVerticalAccuracyMeters()) : "0.0")
                .add("bearing",String.valueOf(currentLocation.getBearing()))
                .add("bearingAccuracy",Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? String.valueOf(currentLocation.getBearingAccuracyDegrees()) : "0.0")
                .add("speed",String.valueOf(currentLocation.getSpeed()))
                .add("speedAccuracy",Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? String.valueOf(currentLocation.getSpeedAccuracyMetersPerSecond()) : "0.0")
                .build();
        Request request = new Request.Builder()
                .url(APPConfig.url("https://962121.fgj.sh.gov.cn/rallavo/shanghaiwuye/gis/api/v1/uploadInspectLocation"))
                .post(requestBody)
                .build();
        // Sent asynchronously; callbacks run on an OkHttp worker thread, and both failure and
        // success continue the cycle through requestNext.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                requestNext();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.d("onResponse", "response: " + result);
                requestNext();
            }

            // After a closing "2" upload the cycle ends: type back to "3", flag cleared, pending
            // runs cancelled; otherwise, while active, the next upload runs in 10 s. Example:
            // start sends "1", then "3" roughly every 10 s plus request time, until end sends "2".
            private void requestNext() {
                if ("2".equals(soapType)) {
                    soapType = "3";
                    isRequest = false;
                    mHandler.removeCallbacks(LocationService.this);
                } else if (isRequest) {
                    mHandler.postDelayed(LocationService.this, 10000);
                }
            }
        });

    }

    @Override
    public void run() {
        postSoap();
    }
}
