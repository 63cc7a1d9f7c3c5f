/*
 * Hosts a two-tab screen (home and user centre) in a pager and, on each resume, validates the
 * stored login token, asks the server for the latest app version and has both tab fragments
 * refresh their tokens. Tab taps and page changes swap the tab icons and text colours, while child
 * fragments report back through sendmess, which either shows the bottom bar or passes a title
 * string to mHandler. The version check runs on OkHttp's background thread: it stores the response
 * body in the shared json field, then updateResult decides whether to show a forced update dialog
 * or a time-throttled one. The SharedPreferences file "shwydata" holds the token and the time of
 * the last update alert. Views and fragments are only built when onCreate finds a connected
 * network.
 */
package com.rallavo.zhengwu.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.rallavo.zhengwu.app.fragment.FristFragment;
import com.rallavo.zhengwu.app.fragment.UserFragment;
import com.rallavo.zhengwu.app.service.LocationService;
import com.rallavo.zhengwu.app.utils.APPConfig;
import com.rallavo.zhengwu.app.utils.FragClick;
import com.rallavo.zhengwu.app.utils.PackManagerutils;
import com.rallavo.zhengwu.app.utils.StatusBarUtil;
import com.rallavo.zhengwu.app.utils.UpDataService;
import com.rallavo.zhengwu.app.utils.Utils;
import com.rallavo.zhengwu.app.view.NoScrollViewpager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, FragClick {
    @Override
    protected void onResume() {
        super.onResume();
        // onCreate opens the preferences only when a network is found, so they are opened here as
        // well before checkToken reads the token.
        if (pref == null) {
            pref = getSharedPreferences("shwydata",
                Context.MODE_PRIVATE);
        }
        checkToken();
        // The version check is skipped on a resume where isDismiss is set; the flag is then
        // cleared so the following resume checks again.
        if (!isDismiss) {
            update();
        }
        isDismiss = false;
        // The fragments exist only if onCreate found a network; with an empty list the get calls
        // below would throw, so the size check guards them.
        if (fragmentlist.size() > 1) {
            FristFragment fristFragment = (FristFragment) fragmentlist.get(0);
            fristFragment.webGettoken();
            UserFragment userFragment = (UserFragment) fragmentlist.get(1);
            userFragment.webGettoken();
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationService.stopLocationService(this);
        }
    }
    /**
     * Reads the shared fragmentlist, so the list must be filled before setAdapter is called, as
     * onCreate does; position 0 is FristFragment and position 1 is UserFragment.
     */
    public class pagerAdapter extends FragmentStatePagerAdapter{

        public pagerAdapter(FragmentManager fm){
            super(fm);
        }
        @Override
        public int getCount() {
            return fragmentlist.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentlist.get(position);
        }
    }
    /**
     * Order matters: onResume and onClick cast index 0 to FristFragment and index 1 to
     * UserFragment.
     */
    List<Fragment> fragmentlist=new ArrayList<>();
    NoScrollViewpager viewpager;
    RelativeLayout frist_rl,two_rl;
    TextView title;
    ImageView imageView,imageView1;
    AlertDialog.Builder builder;
    TextView textView,textView1;
    LinearLayout bottomView;
    SharedPreferences pref = null;
    private Uri mCameraUri;
    /**
     * Minimum gap in milliseconds between non-forced update dialogs: 24*60*60*1000 = 86,400,000
     * ms, one day, until a server UPDATE_INTERVAL replaces it.
     */
    private long updateInterval = 24*60*60*1000;
    /**
     * Preference key holding the time in milliseconds when the last non-forced update dialog was
     * shown.
     */
    private String updateAlertTimeKey = "java_main_updateAlertTimeKey";
    //写一个OkHttpClient
    private OkHttpClient client = null;
    //得到我们回调的json数据
    String json = "";
    public static String path = "/storage/emulated/0/Android/data/com.shwuye.android.app2/files/upzip/";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("unit---------main");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // update() returns early while client is null, so the client has to exist before onResume
        // first calls update; onCreate always runs first.
        client = new OkHttpClient.Builder()
                .build();

        StatusBarUtil.setColor(MainActivity.this, Color.BLACK);

        // Without a connected network nothing below is set up and only a toast appears;
        // fragmentlist stays empty and onResume's size check depends on that.
        boolean result = isNetworkAvailable(this);
        if(result){
            if (pref == null) {
                pref = getSharedPreferences("shwydata",
                        Context.MODE_PRIVATE);
            }

            bottomView=findViewById(R.id.linearLayout);
            viewpager=findViewById(R.id.viewpager);
            frist_rl = findViewById(R.id.frist_rl);
            two_rl = findViewById(R.id.two_rl);
            title = findViewById(R.id.title);
            imageView=findViewById(R.id.imageView);
            imageView1=findViewById(R.id.imageView1);
            textView=findViewById(R.id.textView);
            textView1=findViewById(R.id.textView1);

            frist_rl.setOnClickListener(this);
            two_rl.setOnClickListener(this);

            Fragment fristFragment=new FristFragment();
            fragmentlist.add(fristFragment);
            Fragment userFragment=new UserFragment();
            fragmentlist.add(userFragment);

            viewpager.setAdapter(new pagerAdapter(getSupportFragmentManager()));
            // The first tab is highlighted by hand here because the listener set below is not yet
            // attached when the pager starts at page 0.
            viewpager.setCurrentItem(0);
            imageView.setBackground(getResources().getDrawable(R.drawable.index_home_sel));
            textView.setTextColor(ContextCompat.getColor(this,R.color.color_blue_phone));

            viewpager.setNoScroll(true);

            builder=new AlertDialog.Builder(this);

            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Only two pages exist, so any position other than 0 is the user tab.
                    if (position==0){
                        imageView.setBackground(getResources().getDrawable(R.drawable.index_home_sel));
                        imageView1.setBackground(getResources().getDrawable(R.drawable.index_mcenter));

                        textView1.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.black));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_blue_phone));
                    }else{
                        imageView.setBackground(getResources().getDrawable(R.drawable.index_home));
                        imageView1.setBackground(getResources().getDrawable(R.drawable.index_mcenter_sel));

                        textView1.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.color_blue_phone));
                        textView.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.black));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        }else{
            Toast.makeText(getApplicationContext(), "当前没有可用网络！", Toast.LENGTH_LONG).show();
        }



    }
    /**
     * A missing or empty token goes straight to login; otherwise the token is checked with the
     * server, which can still send the user to login.
     */
    private void checkToken(){
        String oldToken = pref.getString("token", "");
        if(oldToken.length()>0){
            checkTokenAvailable();
        }else{
            showLogin();
        }


    }
    /**
     * Login is started on top of this activity without finishing it, so returning from login
     * triggers onResume and runs the token and version checks again.
     */
    private void showLogin(){
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        intent.putExtra("title","登录");
        startActivity(intent);
    }
    @Override
    //tab按钮点击事件
    public void onClick(View v) {
        // Each tab switches the pager page and asks its fragment to refresh its token; two_rl is
        // the last case, so it needs no break.
        switch (v.getId()) {
            case R.id.frist_rl:
                viewpager.setCurrentItem(0);
                FristFragment fristFragment = (FristFragment) fragmentlist.get(0);
                fristFragment.webGettoken();
                break;
            case R.id.two_rl:
                viewpager.setCurrentItem(1);
                UserFragment userFragment = (UserFragment) fragmentlist.get(1);
                userFragment.webGettoken();
        }
    }
 
    /**
     * Creates an empty file for a new photo; a file with the same name is deleted first, and if
     * createNewFile fails the error is only printed and the returned File may not exist on disk.
     */
    public File getFile() {
        String name = getPhotoName();
        File file = new File(name);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
 
    public String getPhotoName() {
        // Names have one-second resolution, so two calls within the same second produce the same
        // path and the second call replaces the first file.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CANADA);
        Date date = new Date(System.currentTimeMillis());
        String name = format.format(date);
        return getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + File.separator + name + ".jpg";
    }
    //在主界面接收子fragment传来的数据
    String updateMsg;
    /**
     * Created as an activity field, so it handles messages on the main thread; what 0 carries a
     * title string under the key "data".
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                String index = msg.getData().getString("data");
                title.setText(index);
            }
        }
    };

    boolean isDismiss = false;
    AlertDialog dialog;
    @Override
    public void sendmess(String mess) {
        // The checks use ==, so a message matches only when it is the same String object as the
        // literal; interned string literals passed from other classes qualify.
        if (mess=="showBottom"){
            bottomView.setVisibility(View.VISIBLE);
        }else if (mess=="logout"){
            // 退出登录时不做处理
        } else {
            // Any other message becomes the screen title, posted through mHandler so the title
            // view is changed on the main thread.
            Message msg = mHandler.obtainMessage();
            // mess 是需要传到主线程中的数据，在此是一个字符串
            Bundle b = new Bundle();
            b.putString("data", mess);
            msg.setData(b);
            // 通过Handler发送到主线程
            msg.sendToTarget();
            msg.what = 0;
        }
    }

    /**
     * Sends the stored token as the Authorization header with caching off; a network error, an
     * unparsable body or code 911 opens login, and any other code leaves the user here.
     */
    private void checkTokenAvailable() {
        String token = pref.getString("token", "");

            OkGo.get(APPConfig.url("https://962121.fgj.sh.gov.cn/rallavo/shanghaiwuye/users/api/v1/userInfo")).tag(this).cacheKey("cachKey")
                .headers("Authorization", token)
                .cacheMode(CacheMode.NO_CACHE)

                .execute(new StringCallback() {


                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        showLogin();
                    }

                    //请求成功回调
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        JSONObject jsonObject;
                        try {
                            //解析传来的json
                            jsonObject = new JSONObject(s);
                            // A missing or non-numeric code throws JSONException, which the catch
                            // below also turns into a login prompt.
                            int code = jsonObject.getInt("code");
                            if(code==911){
                                showLogin();
                            }
                        } catch (JSONException ex) {
                            showLogin();
                        }
                    }
                });

    }


    /**
     * Called from OkHttp's callback thread through updateResult, so the dialog is built inside
     * runOnUiThread; a null message becomes empty, and the literal backslash-n sequences in the
     * server text are turned into real line breaks.
     */
    private void showDialog(final String downloadUrl, final String msg, final String isMustUpdate) {
        updateMsg = msg;
        if(updateMsg == null){
            updateMsg = "";
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //更新数据,确定按钮
                if(isMustUpdate.equals("1")){//强制更新
                    APPConfig.getInstance().isMustUpdate = 1;
                    APPConfig.getInstance().isAlertUpdate = 1;
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("发现新版本，请立即更新")//设置标题
                            .setCancelable(false)
                            .setMessage(updateMsg.replace("\\n","\n"))//设置内容
                            .setPositiveButton("立即更新",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download starts only when write-storage permission is
                                    // granted; the APK address goes to UpDataService under the
                                    // extra key "apkUlr", which the service must read with that
                                    // exact spelling.
                                    if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                        Toast.makeText(MainActivity.this,"请至设置中打开存储权限",Toast.LENGTH_LONG).show();
                                    }else{
                                        Intent intent = new Intent(getApplication(), UpDataService.class);
                                        intent.putExtra("apkUlr", downloadUrl);
                                        getApplication().startService(intent);
                                        dialog.dismiss();
                                    }
                                }
                            }).show();
                }else{//非强制更新
                    // Non-forced update: same update button as above plus a cancel button, with
                    // isMustUpdate recorded as 0.
                    APPConfig.getInstance().isMustUpdate = 0;
                    APPConfig.getInstance().isAlertUpdate = 1;
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle("发现新版本，请立即更新")//设置标题
                            .setCancelable(false)
                            .setMessage(updateMsg.replace("\\n","\n"))//设置内容
                            .setPositiveButton("立即更新",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                                        Toast.makeText(MainActivity.this,"请至设置中打开存储权限",Toast.LENGTH_LONG).show();
                                    }else{
                                        Intent intent = new Intent(getApplication(), UpDataService.class);
                                        intent.putExtra("apkUlr", downloadUrl);
                                        getApplication().startService(intent);
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    //更新方法,用来判断是否更新
    private void update() {
        // With no client there is nothing to send, so the check is silently skipped.
        if(client == null){
            return;
        }
        //创建一个form表单
        FormBody.Builder encodedBuilder = new FormBody.Builder();//添加要提交的参数
        encodedBuilder.add("system_type", "1");
        encodedBuilder.add("app_name", "2");
        final
        //执行请求
        Request request = new Request.Builder()
                .url(APPConfig.url("https://962121.fgj.sh.gov.cn/rallavo/shanghaiwuye/extend/api/v1/getAppVersioninfo"))
                .post(encodedBuilder.build())
                .build();

        //回调
        client.newCall(request).enqueue(new okhttp3.Callback() {
            // A failed request is only logged; the next resume tries again.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("xs","失败i："+e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Runs on OkHttp's background thread; the body can be read only once, so it is
                // kept in the json field that updateResult reads next.
                json = response.body().string();
                Log.d("xs","json:"+json);
                updateResult();
            }
        });
    }
    //验证对象中的版本号信息是否与后台一致
    private void updateResult(){
        // An empty body ends the check without a dialog.
        if(TextUtils.isEmpty(json)){
            return;
        }
        com.alibaba.fastjson.JSONObject updateInfo = JSON.parseObject(json);

        // The code is compared as text, so a numeric 200 and a string "200" both pass; only the
        // first entry of data.content is used.
        if(updateInfo.containsKey("code")
            && updateInfo.get("code").toString().equals("200")){
            com.alibaba.fastjson.JSONObject data = updateInfo.getJSONObject("data");
            JSONArray contentArray = data.getJSONArray("content");
            if(contentArray.size() > 0){
                com.alibaba.fastjson.JSONObject updateObject = contentArray.getJSONObject(0);

                String downloadUrl = updateObject.getString("DOWNLOAD_URLS");
                String msg = updateObject.getString("UPLOADEXPLAIN");
                String isMustUpdate = updateObject.getString("ISUPDATE");
                String latestVersion = updateObject.getString("APP_VERSION");
                String appVersionNum = PackManagerutils.getVersionName(getApplication());
                // A true result from Utils.compareVersions for the server version against the
                // installed version name leads to a dialog: forced updates show on every check,
                // others only once per interval.
                boolean isCompared = Utils.compareVersions(latestVersion, appVersionNum);
                if(isCompared){
                    if("1".equals(isMustUpdate)){
                        showDialog(downloadUrl, msg, isMustUpdate);
                    }else{
                        // UPDATE_INTERVAL, in milliseconds, replaces the field when it parses as a
                        // long after trimming; a non-numeric value keeps the previous interval,
                        // and a parsed value stays in effect for later checks in this activity.
                        String interval = updateObject.getString("UPDATE_INTERVAL");
                        if(interval != null){
                            try {
                                this.updateInterval = Long.parseLong(interval.trim());
                            } catch (NumberFormatException e) {
                                // 间隔为空或不是数字时沿用原间隔
                            }

                        }
                        long now = System.currentTimeMillis();
                        // With no stored time the default 0 makes the first check always show the
                        // dialog; after a dialog at time T with the one-day interval, the next one
                        // appears only once now exceeds T + 86,400,000. The time is saved before
                        // the dialog is shown.
                        if(now > pref.getLong(updateAlertTimeKey, 0) + this.updateInterval){
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putLong(updateAlertTimeKey,now);
                            editor.apply();
                            showDialog(downloadUrl, msg, isMustUpdate);
                        }
                    }

                }
            }

        }



    }
 
    /**
     * Returns true as soon as any network reports CONNECTED, and false when there is no
     * connectivity manager or no network information.
     */
    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null && networkInfos.length > 0) {
                for (int i = 0; i < networkInfos.length; i++) {
                    // 判断当前网络状态是否为连接状态
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Time of the last back press that only showed the exit hint; 0 until the first press.
     */
    private long mExitTime;
    //重写onKeyDown，按返回键时执行退出操作。
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press counts (repeat count 0), so holding the key does
        // not exit; back is consumed here and never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0) {
            exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    public void exit() {
        // Double press to exit: mExitTime starts at 0, so the first press always shows the hint
        // and records the time; a second press within 2000 ms finishes the activity and ends the
        // process, while a later one shows the hint again and resets the timer.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(MainActivity.this, "再按一次退出",
                Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Only REQUEST_CODE_STORAGE is handled in onRequestPermissionsResult below.
     */
    private final static int REQUEST_CODE_CAMERA = 23;
    private final static int REQUEST_CODE_STORAGE =  24;
    private final static int REQUEST_CODE_ASK_CAMERA = 102;
    private boolean hasRequestPermissions = false;

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);

        switch (requestCode) {
            case REQUEST_CODE_STORAGE:
                for (int i = 0; i < grantResults.length; i++) {

                    int result = grantResults[i];
                }

                if(TextUtils.isEmpty(json)){
                    return;
                }

                break;
        }
    }
}
