/*
 * Hosts a web page whose URL and title come from the data and title extras, with a back arrow that
 * finishes it. Once the page reports full progress, the bridge.js asset is run in it. The page
 * then calls JsBridge through the NativeBridge interface to read the current location or to start
 * or end location reporting, and answers go back through BKBridge.ResultCallBack. Each time the
 * screen is created it asks for both location permissions, and a grant starts LocationService.
 */
package com.rallavo.zhengwu.app;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.rallavo.zhengwu.app.service.LocationService;
import com.rallavo.zhengwu.app.service.LocationUtil;

import java.io.InputStream;
import java.util.Scanner;

/**
 * A web page opened by new_page: the "data" URL under the "title" extra. Its page can ask for the
 * location and start or end location reporting.
 */
public class Main2Activity extends AppCompatActivity implements HmfmsPermissions.OnPermissionResult {
    /**
     * Passed with the permission request and handed back to the result callbacks, which do not
     * read it.
     */
    private static final int REQUEST_CODE_LOCATION = 101;
    WebView webView;
    String wholeJS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        ImageView back_finish = findViewById(R.id.back_finish);
        back_finish.setVisibility(View.VISIBLE);
        back_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "NativeBridge");
        try (InputStream jsInput = getAssets().open("bridge.js")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // asset as one token.
            wholeJS = new Scanner(jsInput, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress can reach 100 more than once, for example after the page loads a new
                // URL, and the script is injected again each time.
                if (newProgress == 100) {
                    webView.loadUrl("javascript:" + wholeJS);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("data"));

        // The answer reaches onPermissionGranted or onPermissionDenied through
        // onRequestPermissionsResult below.
        HmfmsPermissions.with(this).requestPermission(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
    }

    /**
     * The WebView calls this on a background thread, not the main thread. An action not listed
     * here has no effect, and callbackId is sent back so the page can match the answer to its
     * call.
     */
    @JavascriptInterface
    public void JsBridge(String action, String callbackId, String data) {
        switch (action) {
            case "get_location":
                Bundle location = LocationUtil.from(this).getLocation(this);
                JSONObject json = new JSONObject();
                // Each Bundle entry is read as a string; with no location provider enabled, the
                // answer holds only opengps set to "true".
                for (String key : location.keySet()) {
                    json.put(key, location.getString(key));
                }
                // The id and the JSON go inside single-quoted JavaScript strings.
                final String script = "BKBridge.ResultCallBack('" + callbackId + "','" + json.toJSONString() + "')";
                // WebView calls must run on the main thread, so the callback is posted there.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + script);
                    }
                });
                break;
            case "start_soap":
            case "end_soap":
                // data is URI-encoded JSON. Only the four round fields are copied, and a missing
                // field is stored as null.
                JSONObject soap = JSONObject.parseObject(Uri.decode(data));
                Bundle bundle = new Bundle();
                for (String key : new String[]{"person", "tel", "theme", "sect"}) {
                    bundle.putString(key, soap.getString(key));
                }
                // The action name itself tells the service whether the round starts or ends.
                LocationService.uploadLocation(this, bundle, action);
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // This also runs when the permissions are already held, so every creation with location
        // allowed starts the service.
        LocationService.startLocationService(this);
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        Toast.makeText(this, "请至设置中打开定位权限", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HmfmsPermissions.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
