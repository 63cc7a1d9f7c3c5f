/*
 * Hosts a local HTML page in a WebView and exposes this fragment to the page's script as
 * NativeBridge, whose JsBridge method carries out named actions: storing and reading key/value
 * pairs in a private SharedPreferences file, removing the "token" entry, opening other screens,
 * and showing a spinner or an alert. The script read from the asset bridge.js is injected when a
 * page starts loading and again when progress reaches 100. Replies go back by loading a
 * javascript: URL that calls BKBridge.ResultCallBack with the caller's id, posted to the WebView.
 * The callBackID field carries the last non-zero id from JsBridge to the alert's OK button.
 * Whenever the fragment becomes visible, the page's getUpdatePageData function is invoked.
 */
package com.rallavo.zhengwu.app.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallavo.zhengwu.app.LoginActivity;
import com.rallavo.zhengwu.app.Main2Activity;
import com.rallavo.zhengwu.app.R;
import com.rallavo.zhengwu.app.ShowPdfActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class UserFragment extends BaseFragment{

    WebView webView;
    /**
     * Page loaded once in initData; it is served from the APK's assets folder.
     */
    String path = "file:///android_asset/web/views/user.html";
    SharedPreferences pref = null;
    /**
     * Spinner currently on screen, or null; it is only read and replaced inside runnables posted
     * to the WebView, so all access happens on the UI thread.
     */
    private KProgressHUD hud = null;
    /**
     * Most recent non-zero callback id passed to JsBridge, or null when the last call passed "0";
     * loadDialog reads it when its button is pressed.
     */
    String callBackID;
    /**
     * Full text of assets/bridge.js; if reading fails it stays null and the injected URL becomes
     * "javascript:null".
     */
    String wholeJS;

    @Override
    protected int getLayoutId() {
        // initWidget expects this layout to contain a view with id webview.
        return R.layout.fragment_item1;
    }

    @Override
    protected void initWidget(View root) {
        super.initWidget(root);
        webView = root.findViewById(R.id.webview);
    }

    @Override
    protected void initData() {
        super.initData();

        webView.loadUrl(path);
        webView.setInitialScale(100);
        // Needed both by the page itself and by every javascript: URL this class loads to inject
        // bridge.js or call back into the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setHorizontalScrollBarEnabled(false);

        // Exposes this object to page script as the global NativeBridge; only methods marked
        // @JavascriptInterface, here JsBridge, are callable from it.
        webView.addJavascriptInterface(this, "NativeBridge");
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // App cache capped at 1024*1024*8 = 8 MiB, stored under the app's cache directory.
        webView.getSettings().setAppCacheMaxSize(1024*1024*8);
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setNeedInitialFocus(false);

        // The mixed content setter exists only from Lollipop (API 21) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(webView.getSettings().MIXED_CONTENT_ALWAYS_ALLOW);
        }

        try {
            InputStream inputStream = getActivity().getAssets().open("bridge.js");

            // Reads the asset in 1024-byte chunks; read returns -1 at end of stream, which the
            // length > 0 test treats as the end. toString decodes the bytes with the platform
            // default charset.
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while (true) {
                int length = inputStream.read(buffer);
                if (length > 0) {
                    outputStream.write(buffer, 0, length);
                } else {
                    wholeJS = outputStream.toString();
                    break;
                }
            }
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100){
                    // Injects bridge.js once loading reports 100 percent; together with
                    // onPageStarted the script can run more than once per page, so it has to
                    // tolerate being evaluated again.
                    webView.loadUrl("javascript:" + wholeJS);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Injects bridge.js as soon as a page starts loading, ahead of the progress-100
                // injection.
                webView.loadUrl("javascript:" + wholeJS);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时拒绝加载
                handler.cancel();
            }
        });



    }

    /**
     * Called by page script as NativeBridge.JsBridge; it runs on a WebView background thread, not
     * the UI thread, which is why every view change and reply below is posted to webView.
     * callBackID must parse as an integer, and unknown actions are ignored.
     */
    @JavascriptInterface
    public void JsBridge(String action, String callBackID, String data) {
        if (pref == null) {
            // The private preferences file "shwydata" is fetched on first use and kept;
            // get_shared_data fetches it again anyway.
            pref = getActivity().getSharedPreferences("shwydata", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = pref.edit();

        // A "0" id means loadDialog sends no reply; for example "7" is kept, and a later alert's
        // OK button sends ResultCallBack('7','yes').
        if (Integer.parseInt(callBackID) == 0) {
            this.callBackID = null;
        } else {
            this.callBackID = callBackID;
        }

        switch (action) {
            case "set_shared_data":
                // data is URI-encoded JSON with "key" and "value"; commit writes synchronously
                // before the empty reply is sent. Replies here use the parameter, so a "0" id is
                // still answered.
                JSONObject datum = (JSONObject) JSONObject.parse(Uri.decode(data));
                editor.putString(datum.getString("key"), datum.getString("value"));
                editor.commit();
                final String setSharedDataScript = "BKBridge.ResultCallBack('" + callBackID + "','')";
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + setSharedDataScript);
                    }
                });
                break;
            case "get_shared_data":
                JSONObject datum1 = (JSONObject) JSONObject.parse(Uri.decode(data));
                // The key is read from "data" first and falls back to "key" only when that is
                // absent; a missing preference comes back as an empty string.
                String key = datum1.getString("data");
                if (key == null) {
                    key = datum1.getString("key");
                }
                pref = getActivity().getSharedPreferences("shwydata", Context.MODE_PRIVATE);
                String get_data = pref.getString(key, "");
                // Escapes the value for a single-quoted JS literal; backslashes go first so the
                // backslashes added for quotes and line breaks are not doubled again. Example:
                // it's becomes it\'s.
                get_data = get_data.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                final String getSharedDataScript = "BKBridge.ResultCallBack('" + callBackID + "','" + get_data + "')";
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + getSharedDataScript);
                    }
                });
                break;
            // Only the token entry is removed and no reply is sent; logout does the same and then
            // opens the login screen.
            case "clear_token":
                editor.remove("token");
                editor.commit();
                break;
            case "logout":
                editor.remove("token");
                editor.commit();
                showLogin();
                break;
            case "new_page":
                // url and title are forwarded to Main2Activity as the extras "data" and "title".
                JSONObject datum3 = (JSONObject) JSONObject.parse(Uri.decode(data));
                String new_url = datum3.getString("url");
                String new_title = datum3.getString("title");
                Intent intent = new Intent(getActivity(),Main2Activity.class);
                intent.putExtra("data",new_url);
                intent.putExtra("title",new_title);
                startActivity(intent);
                break;
            case "show_loading":
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any spinner already shown is dismissed first, so repeated show_loading
                        // calls leave only one on screen.
                        if (hud != null) {
                            hud.dismiss();
                            hud = null;
                        }
                        hud = KProgressHUD.create(getActivity())
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .show();
                    }
                });
                break;
            case "remove_loading":
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hud != null) {
                            hud.dismiss();
                            hud = null;
                        }
                    }
                });
                break;
            case "show_login":
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case "show_alert":
                // Parsed on the bridge thread and captured as final so the posted runnable can
                // read its msg field.
                final JSONObject datum2 = (JSONObject) JSONObject.parse(Uri.decode(data));
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadDialog("提示",datum2.getString("msg"));
                    }
                });
                break;

            case "show_pdf":
                // Unlike the other actions, data here is just the URI-encoded URL, not JSON.
                String url = Uri.decode(data);
                Intent PDFintent = new Intent(getActivity(),ShowPdfActivity.class);
                PDFintent.putExtra("url",url);
                startActivity(PDFintent);

                break;

        }
    }


    private void showLogin(){

        // Same screen as show_login, but with a title extra.
        Intent intent = new Intent(getActivity(),LoginActivity.class);
        intent.putExtra("title","登录");
        startActivity(intent);

    }
    /**
     * Shows a title and message with a single OK button. The 'yes' reply uses the callBackID field
     * as it stands when the button is pressed, that is whatever the most recent JsBridge call left
     * there, and nothing is sent when it is null.
     */
    public void loadDialog(String title, String str) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(str)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callBackID != null) {
                            final String script = "BKBridge.ResultCallBack('" + callBackID + "','yes')";
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:" + script);
                                }
                            });
                        }

                    }
                })
                .show();

    }

    public void loadUserInfo() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Asks the page's own getUpdatePageData function to refresh; posted so it runs on
                // the UI thread after any pending WebView work.
                webView.loadUrl("javascript:" + "getUpdatePageData()");
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the page each time the fragment becomes visible to the user; this relies on
        // initWidget having already set webView.
        if (isVisibleToUser) {
            loadUserInfo();
        }
    }


    public void webGettoken(){
        // Same refresh as loadUserInfo, but skipped while webView has not been set.
        if (webView!= null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + "getUpdatePageData()");
                }
            });
        }
    }

}
