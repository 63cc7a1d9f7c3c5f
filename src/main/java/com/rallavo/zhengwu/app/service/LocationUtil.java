/*
 * Process-wide singleton around the system LocationManager. listen and removeListen subscribe a
 * listener to network and GPS updates for whichever of them are enabled, as LocationService uses
 * them. getLocation separately reads a cached fix without subscribing, choosing GPS when enabled
 * and fine permission is granted, else network, else passive, and returns it as string extras in a
 * Bundle, or an "opengps" flag when no provider is enabled. Permission is checked only in
 * getLocation; listen relies on the caller holding it.
 */
package com.rallavo.zhengwu.app.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.rallavo.zhengwu.app.Main2Activity;

public class LocationUtil {

    /**
     * Application context, so the shared instance holds no activity.
     */
    private Context context;
    private LocationManager locationManager;
    /**
     * Fix last read by getLocation.
     */
    private Location location;

    private static LocationUtil locationUtil;

    /**
     * Leaves context and manager null; listen and removeListen then return without doing anything.
     */
    public LocationUtil() {}

    private LocationUtil(Context context) {
        this.context = context.getApplicationContext();
        init();
    }

    /**
     * Double-checked creation; the first caller's context is used and later contexts are ignored.
     */
    public static LocationUtil from(Context context) {
        if (locationUtil == null) {
            synchronized (LocationUtil.class) {
                if (locationUtil == null) {
                    locationUtil = new LocationUtil(context);
                }
            }
        }

        return locationUtil;
    }


    public void init() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public void listen(LocationListener locationListener) {
        Log.d("unit","start_location-3");
        if (locationManager == null) {
            return;
        }
        // Each enabled provider is registered with the same listener at 10*1000 = 10 000 ms
        // minimum interval and 0 m minimum distance, so it gets fixes from both when both are on,
        // and none when both are off.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,10 * 1000, 0, locationListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10 * 1000, 0, locationListener);
        }
    }

    @SuppressLint("MissingPermission")
    public void removeListen(LocationListener locationListener) {
        Log.d("unit","stop_location-3");
        if (locationManager != null){
            // Removes the listener from every provider it was registered with.
            locationManager.removeUpdates(locationListener);
        }
    }

    public boolean isGPSEnable(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Replaces the stored manager with one from the given activity and only reads cached fixes.
     * Example: GPS on but only coarse permission granted picks the network provider.
     */
    public Bundle getLocation(Main2Activity context) {
        Log.d("unit","getLocation1");
        String provider;
        //获取定位服务
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //获取当前可用的位置控制器
        // Before Android 12 the GPS provider needs fine location
        boolean fine = ActivityCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && fine) {
            provider = LocationManager.GPS_PROVIDER;
        } else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        } else {
            provider = null;
        }

        Log.d("unit","getLocation2"+provider);

        Intent netIntent = new Intent();
        Bundle b = new Bundle();
        if (provider == null) {
            // No provider enabled: only the opengps flag is returned.
            b.putString("opengps", "true");
        }else {
            // Without fine or coarse permission the bundle comes back empty.
            if(fine ||
                    ActivityCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                // 获得位置
                location = locationManager.getLastKnownLocation(provider);

                if(location != null){
                    Log.d("unit","获取上次的位置-经纬度：" + location.getLatitude());
                    b.putString("latitude", String.valueOf(location.getLatitude()));
                    b.putString("longitude", String.valueOf(location.getLongitude()));
                }else {
                    // 网络
                    if (provider == LocationManager.GPS_PROVIDER) {
                        // No cached GPS fix: try the network provider's cached one.
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    // GPS
                    if (provider == LocationManager.NETWORK_PROVIDER && fine) {
                        // No cached network fix: try GPS, only with fine permission; == holds
                        // because provider was assigned this same constant. A passive provider
                        // gets no fallback.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if(location != null){
                        Log.d("unit","获取上次的位置-经纬度：" + location.getLatitude());
                        b.putString("latitude", String.valueOf(location.getLatitude()));
                        b.putString("longitude", String.valueOf(location.getLongitude()));
                    }
                }
                if (location != null) {
                    Log.d("unit","getLocation3"+ location.getLatitude());
                    Log.d("unit","getLocation4"+ location.getLongitude());
                }

            }}

        // Holds latitude and longitude as strings, the opengps flag, or nothing.
        return b;
    }

}
