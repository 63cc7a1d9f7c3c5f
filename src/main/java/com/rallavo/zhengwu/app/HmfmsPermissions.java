/*
 * A single shared helper checks and requests Android runtime permissions for whichever activity
 * last called with, then reports the outcome through an OnPermissionResult callback.
 * requestPermission first runs checkPermissions; if everything is granted it calls back at once,
 * otherwise it asks the system. The activity must forward its own onRequestPermissionsResult here,
 * which turns the grant array into one granted or denied callback. Because the instance and
 * callback are shared, calling with again switches the activity that later requests and checks
 * use.
 */
package com.rallavo.zhengwu.app;

import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class HmfmsPermissions {

    private OnPermissionResult onPermissionResult;

    private AppCompatActivity activity;

    private static HmfmsPermissions ourInstance;

    /**
     * There is one shared instance. Each call stores its activity, and replaces the callback
     * when the activity implements OnPermissionResult.
     */
    public static HmfmsPermissions with(Main2Activity activity){
        // Double-checked locking, so concurrent first calls create only one instance; later calls
        // skip the lock.
        if(ourInstance == null){
            synchronized (HmfmsPermissions.class){
                if(ourInstance == null){
                    ourInstance = new HmfmsPermissions(activity);
                }
            }
        }
        ourInstance.activity = activity;

        // If the activity does not implement the callback, the callback set by an earlier caller
        // stays in place.
        if(activity instanceof OnPermissionResult){
            ourInstance.setOnPermissionResult((OnPermissionResult)activity);
        }
        return ourInstance;
    }

    private HmfmsPermissions(){

    }

    private HmfmsPermissions(AppCompatActivity activity){
        this.activity = activity;
    }

    public void setOnPermissionResult(OnPermissionResult onPermissionResult){
        this.onPermissionResult = onPermissionResult;
    }

    /**
     * Grants are reported at once only when a callback is set; otherwise the system dialog runs,
     * and its answer arrives only if the activity forwards onRequestPermissionsResult.
     */
    public void requestPermission(String[] permissions, int requestCode){
        System.out.println("A==============checkPermissions: ");
        if(checkPermissions(permissions)){
            if(onPermissionResult != null)
                onPermissionResult.onPermissionGranted(requestCode);
        }else{
            ActivityCompat.requestPermissions(activity,permissions, requestCode);
        }
    }

    /*
     * 判断权限是否全部都拥有了
     * */
    public boolean checkPermissions(String[] permissions){

        //6.0才用动态权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6.0 permissions are granted at install time, so every check passes.
            return true;
        }
        if (activity == null) {
            return false;
        }
        //这个循环要么是遇到没有的权限直接返回,如果全都遍历完了,说明都有了,后面return true
        for (String permission : permissions) {
            // A permission that is granted but still flagged for showing a rationale also counts
            // as missing, so a request is made anyway.
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }
        return true;
    }
    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (onPermissionResult != null) {
    
            // An empty grant array, such as from a cancelled dialog, starts false and gives a
            // denied callback.
            boolean result = grantResults.length > 0;
            // Any one non-granted entry stops the loop with false; for example {GRANTED, DENIED}
            // reports denied.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                } else {
                    result = true;
                }
            }
    
    
            if (result) {
                onPermissionResult.onPermissionGranted(requestCode);
            } else {
                onPermissionResult.onPermissionDenied(requestCode);
            }
    
        }
    }
    /*
     * 权限申请结果回调
     * */
    public interface OnPermissionResult{
        /*
         * 通过
         * */
        void onPermissionGranted(int requestCode);
        /*
         * 拒绝
         * */
        void onPermissionDenied(int requestCode);
    }
}
