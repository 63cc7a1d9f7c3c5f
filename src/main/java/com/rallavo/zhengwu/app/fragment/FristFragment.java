/*
 * Hosts a WebView that shows a bundled HTML app and lets its scripts call into Android. After each
 * page reaches full progress, the bridge.js asset is injected, and the fragment is exposed to
 * scripts as NativeBridge. JsBridge takes an action name, a callback id and URI-encoded data; it
 * reads or writes the "shwydata" SharedPreferences, opens other activities, shows dialogs and a
 * loading spinner, or starts a photo capture. Answers go back by running
 * BKBridge.ResultCallBack(id, value) on the UI thread. A capture runs from take_picture through
 * the popup and startCamera to onActivityResult, which records the file path and uploads it with
 * OkHttp.
 */
package com.rallavo.zhengwu.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rallavo.zhengwu.app.ImageGalleryActivity;
import com.rallavo.zhengwu.app.LineViewActivity;
import com.rallavo.zhengwu.app.LoginActivity;
import com.rallavo.zhengwu.app.LookActivity;
import com.rallavo.zhengwu.app.Main2Activity;
import com.rallavo.zhengwu.app.R;
import com.rallavo.zhengwu.app.ShowPdfActivity;
import com.rallavo.zhengwu.app.adapter.GridAdapter;
import com.rallavo.zhengwu.app.javabean.UpdataBean;
import com.rallavo.zhengwu.app.utils.APPConfig;
import com.rallavo.zhengwu.app.utils.FragClick;
import com.rallavo.zhengwu.app.view.PhotoWindowPoup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FristFragment extends BaseFragment implements View.OnClickListener , GridAdapter.Onclick {

    /**
     * Request code that onActivityResult matches to recognise a returning camera capture.
     */
    private static final int REQUEST_CODE_CAMERA = 23;
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    private WebView webView;
    String path = "file:///android_asset/web/views/index.html";
    String loginPath = "file:///android_asset/web/views/login.html";
    /**
     * Contents of the bridge.js asset, read once in initData and injected after every page load;
     * it stays null if the asset cannot be read.
     */
    String wholeJS;
    /**
     * The host activity, cast in onAttach, so any host must implement FragClick or attaching
     * throws ClassCastException.
     */
    FragClick fragClick;
    PopupWindow mPopWindow;
    PhotoWindowPoup popup;
    /**
     * Id of the most recent bridge call, or null when that call passed "0"; loadDialog answers to
     * whatever id this holds when OK is tapped.
     */
    String callBackID;
    File photoFile = null;
    Uri mCameraUri;
    String mCurrentPhotoPath;
    /**
     * Local paths of captured photos in capture order, passed to LookActivity and
     * ImageGalleryActivity; nothing in this class removes entries.
     */
    ArrayList<String> selectedPicture = new ArrayList<>();
    String photo = "http://www.quanjing.com/image/2017index/lx1.png" ;
    /**
     * Upload endpoint for captured photos, resolved once through APPConfig.url.
     */
    String savePhotoUrl = APPConfig.url("http://files.example/serviceTest/uploadImge.php") ;
    /**
     * One client shared by every upload.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Fetched on the first JsBridge call and reused after that.
     */
    SharedPreferences pref = null ;
    /**
     * At most one spinner exists at a time: show_loading replaces it and remove_loading dismisses
     * it.
     */
    private KProgressHUD hud = null ;  // 加载的框


    public FristFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_item;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // getActivity is already set at this point, so the host can be cast right away.
        fragClick = (FragClick) getActivity();
    }

    @Override
    protected void initWidget(View view) {
        super.initWidget(view);
        this.webView = view.findViewById(R.id.webview);
    }

    @Override
    protected void initData() {
        super.initData();
        //加载本地文件
        webView.loadUrl(this.path);
        // Initial scale of 100 means 100 percent, with no zoom at start.
        webView.setInitialScale(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus();
        //获取屏幕宽度
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        //可任意比例缩放
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setHorizontalScrollBarEnabled(false);

        // Scripts see this fragment as window.NativeBridge, and of its methods only those marked
        // @JavascriptInterface (here JsBridge) can be called.
        webView.addJavascriptInterface(this, "NativeBridge");
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadsImagesAutomatically(true); // 支持自动加载图片
        webView.getSettings().setDefaultTextEncodingName("utf-8");//设置编码格式
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);// 启用DOM缓存，默认是不启用的。
        // 8 * 1024 * 1024 = 8,388,608 bytes.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 最大缓存空间为8M
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath); // 设置缓存路径
        webView.getSettings().setAllowFileAccess(true); // 支持文件读取

        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowContentAccess(true); // 内容 URL 访问
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setNeedInitialFocus(false);          //减少webveiw刷新次数
        // Mixed-content mode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Android L 5.0+
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Copies bridge.js in 1024-byte chunks until read returns -1, then decodes it with the
        // platform default charset; on failure the trace is printed and wholeJS stays unset.
        try {
            InputStream jsInput = getActivity().getAssets().open("bridge.js");
            int size = 0;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            while ((size = jsInput.read(buffer)) > 0) {
                bao.write(buffer, 0, size);
            }
            jsInput.close();
            wholeJS = bao.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 marks a finished load, so the bridge is injected again into every
                // page, including the login page and the reload after login_complete.
                if (newProgress == 100) {
                    webView.loadUrl("javascript:" + wholeJS);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error aborts the load, so pages with certificate errors do not display.
                handler.cancel();
            }
        });

    }

    /**
     * Scripts call this on a WebView background thread, which is why every WebView and dialog
     * action below is wrapped in webView.post. callbackId must be a decimal integer string, or
     * parseInt throws NumberFormatException. For most actions, data is URI-encoded JSON.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @JavascriptInterface
    public void JsBridge(String action, String callbackId, String data) {
        if (pref == null) {
            pref = this.getActivity().getSharedPreferences("shwydata", Context.MODE_PRIVATE);
        }
        // Every write below uses commit, so it reaches storage before the script gets its answer.
        SharedPreferences.Editor editor = pref.edit();    // 动态写入
        // An id of "0" means the caller expects no answer.
        if (Integer.parseInt(callbackId) == 0) {
            callBackID = null;
        } else {
            callBackID = callbackId;
        }
        String text;
        switch (action) {
            case "callback_test":
                // Answers use the form ResultCallBack(id, value); this test action always answers
                // with a fixed string.
                final String script = "BKBridge.ResultCallBack('" + callbackId + "','sssssaaaa')";
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + script);
                    }
                });
                break;
            case "callback_test1":
                //  自定义的函数   跳转到查看图片的页面  这个函数
                Intent intent = new Intent(getActivity(), LookActivity.class);
                intent.putStringArrayListExtra("look", selectedPicture);
                startActivity(intent);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + callbackId + "('1334')");
                    }
                });
                break;
            case "show_login" :  // 跳转登录页
                startActivity( new Intent(getActivity(), LoginActivity.class));
                break;
            case "clear_token" :
                editor.remove("token");
                editor.commit();
                break;
            // Expects JSON holding token; a non-empty token is stored, then on the UI thread the
            // host is told to show its bottom bar and the index page reloads.
            case "login_complete" :  // 登录返回
                 text = Uri.decode(data);
                JSONObject jsonObject = (JSONObject) JSONObject.parse(text);
                String token = jsonObject.getString("token");
                if (token.length() > 0) {
                    editor.putString("token", token);
                    editor.commit();
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        fragClick.sendmess("showBottom"); //  showBottom
                        webView.loadUrl(path);
                    }
                });

                break;
            // The key is read from the data field, falling back to key when data is absent; a key
            // with no stored value yields an empty string.
            case "get_shared_data" :  // 取
                text = Uri.decode(data);
                JSONObject jsonObject1 = (JSONObject) JSONObject.parse(text);
                String string_key = jsonObject1.getString("data");
                if (string_key == null) {
                    string_key = jsonObject1.getString("key");
                }
                pref = this.getActivity().getSharedPreferences("shwydata", Context.MODE_PRIVATE);// 动态读取
                String pre_key = pref.getString(string_key, "");
                // 转义后放入 JS 单引号字符串
                pre_key = pre_key.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // The value was escaped above so it fits inside a single-quoted JS literal, for
                // example a'b becomes a\'b, and a newline becomes backslash-n.
                final String getSharedDataScript = "BKBridge.ResultCallBack('" + callbackId + "','" + pre_key + "')";
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + getSharedDataScript);
                    }
                });
                break;
            // Stores value under key and answers with an empty string so the script knows the
            // write has finished.
            case "set_shared_data" :  //  存
                text = Uri.decode(data);
                JSONObject jsonObject2 = (JSONObject) JSONObject.parse(text);
                String key = jsonObject2.getString("key");
                String value = jsonObject2.getString("value");
                editor.putString(key, value);
                editor.commit();
                final String setSharedDataScript = "BKBridge.ResultCallBack('" + callbackId + "','')";
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + setSharedDataScript);
                    }
                });
                break;
            // Opens Main2Activity with the page's url and title as extras.
            case "new_page" :  // 开启新页面跳转
                text = Uri.decode(data);
                JSONObject jsonObject3 = (JSONObject) JSONObject.parse(text);
                String url = jsonObject3.getString("url");
                String title = jsonObject3.getString("title");
                Intent new_page_Intent = new Intent(getActivity(), Main2Activity.class);
                new_page_Intent.putExtra("data", url);
                new_page_Intent.putExtra("title", title);
                startActivity(new_page_Intent);
                break;
            case "show_loading" :
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // An existing spinner is dismissed first, so repeated show_loading calls
                        // never stack spinners.
                        if (hud != null) {
                            hud.dismiss();
                            hud = null;
                        }
                        hud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
                        hud.show();
                    }
                });
                break;
            case "remove_loading" :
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
            case "show_pdf" :
                // For this action, data is a URI-encoded plain URL, not JSON.
                text = Uri.decode(data);
                Intent show_pdf_intent = new Intent(getActivity(), ShowPdfActivity.class);
                show_pdf_intent.putExtra("url", text);
                startActivity(show_pdf_intent);
                break;
            case "show_alert" :
                String dialogString = Uri.decode(data);
                JSONObject dialogJson = (JSONObject) JSONObject.parse(dialogString);
                // Only the msg field is shown; the title is fixed.
                final String msg = dialogJson.getString("msg");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadDialog("提示",msg);
                    }
                });
                break;
            case "writing_sign":
                // Starts LineViewActivity for request code 11, which onActivityResult does not
                // handle.
                writing_sign();
                break;
            case "take_picture":
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        take_picture();
                    }
                });
                break;
        }
    }
    /**
     * Shows the photo-source popup at the bottom centre of R.id.relativeLayout, so the host layout
     * must contain that view; choices go to myOnClick.
     */
    public void take_picture(){
        popup = new PhotoWindowPoup(getActivity(),myOnClick);
        //设置layout在PopupWindow中显示的位置
        popup.showAtLocation(getActivity().findViewById(R.id.relativeLayout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    private void lookPhoto(String json) {
        // Opens the gallery at index 0 with every captured photo and slides it in from above.
        UpdataBean b = JSONObject.parseObject(json, UpdataBean.class);

        Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
        intent.putExtra("BigImgUrlID", 0);
        intent.putExtra("from", 0);
        intent.putStringArrayListExtra("BigImgUrlList", selectedPicture);
        startActivity(intent);
        //增加启动动画
        getActivity().overridePendingTransition(R.anim.slide_down_in, R.anim.slide_none);
    }
    private void writing_sign() {
        Intent intent = new Intent(getActivity(), LineViewActivity.class);
        startActivityForResult(intent, 11);
    }
    /**
     * The popup is closed first for every choice, and only the camera item starts an action.
     */
    private View.OnClickListener myOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup.dismiss();  //  点完消失
            switch (v.getId()) {
                case R.id.item_popupwindows_camera:
                   startCamera();
                    break ;

            }
        }
    };
    private void startCamera() {
        // getUri creates an empty timestamp-named file for the camera to fill.
        mCameraUri = getUri();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uriForFile = FileProvider.getUriForFile(getActivity(), "com.shwuye.android.app2.provider", new File(mCameraUri.getPath()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT,uriForFile);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }
    /**
     * 保存图片
     * @return 返回file对象，用于传递和解析URI
     */
    public File getFile() {
        // Same file creation as getUri, but returns the File itself; an existing file with that
        // name is deleted first, and on IOException the file is still returned.
        String photoName = getPhotoName();
        File file = new File(photoName);
        if(file.exists()){
            file.delete();
        }
        try {
            //创建新文件
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
    public Uri getUri(){
        String photoName = getPhotoName();
        File file = new File(photoName);
        if(file.exists()){
            file.delete();
        }
        try {
            //创建新文件
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }
    /**
     * @return 生成一个以当前时间命名的文件名
     */
    public String getPhotoName() {
        // A photo taken at 14:05:09 gets a name ending in 140509.jpg, so two calls within one
        // second share a name and the second deletes the first's file. The fixed locale keeps the
        // digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CANADA);
        Date date = new Date(System.currentTimeMillis());
        return getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                File.separator + format.format(date) + ".jpg";
    }

    /**
     * Acts only on a successful camera return; any other request code or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();
        // 相机返回后上传照片
        if (resultCode == activity.RESULT_OK && requestCode == REQUEST_CODE_CAMERA) {
            // The path is recorded before the upload starts, so the gallery lists it whatever the
            // upload's outcome.
            selectedPicture.add(mCameraUri.getPath());
            uploadPhoto(new File(mCameraUri.getPath()));
        }
    }
    private void uploadPhoto(File photoFile) {
        // Sends the photo as a multipart form field named image with its filename and a JPEG type;
        // the call is queued on OkHttp's threads and nothing is reported back to the page.
        MultipartBody.Builder mBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // MediaType.parse() 里面是上传的文件类型。
        RequestBody body = RequestBody.create(MEDIA_TYPE_JPEG, photoFile);
        String filename = photoFile.getName();
        // 参数分别为， 请求key ，文件名称 ， RequestBody
        mBuilder.addFormDataPart("image", filename, body);
        RequestBody requestBody = mBuilder.build();
        Request request = new Request.Builder()
                .url(savePhotoUrl)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.out.println("上传失败:e.getLocalizedMessage() = " + e.getLocalizedMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply is closed unread, which releases the connection.
                response.close();
            }
        });
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        // The WebView is hidden, emptied and destroyed before super.onDestroy.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + "ttt" + "_";
        // createTempFile adds random characters between the prefix and the .png suffix, so each
        // call gives a new file; its path is kept as a file: URI string.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    public void loadDialog(String title, String msg) {
        // Modal dialog; if a callback id is pending when OK is tapped, the page gets "yes" through
        // the bridge on the UI thread.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
                }).show();

    }

    /**
     * Shows the list in a four-column grid inside a focusable, full-screen popup, and registers
     * this fragment for grid taps.
     */
    private void showPopupWindow(ArrayList<String> list) {

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popuplayout, null);
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopWindow.setContentView(contentView);

        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        GridAdapter adapter = new GridAdapter(getActivity(), list);
        recyclerView.setAdapter(adapter);
        adapter.setOnclick(this);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        View rootview = LayoutInflater.from(getActivity()).inflate(R.layout.activity_main, null);
        mPopWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);


    }





    /**
     * The tapped position indexes selectedPicture, so it points at the right image only when the
     * grid was built from that same list.
     */
    @Override
    public void setOnclick(View view , int position) {
        Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
        intent.putExtra("BigImgUrlID", position);
        intent.putExtra("from", 0);
        intent.putStringArrayListExtra("BigImgUrlList", selectedPicture);
        startActivity(intent);
        //增加启动动画
        getActivity().overridePendingTransition(R.anim.slide_down_in, R.anim.slide_none);

    }
    /**
     * The login page also gets bridge.js once it finishes loading.
     */
    public void showLogin() {
        this.webView.loadUrl(this.loginPath);
    }

    /**
     * Calls the page's global getUserToken on the UI thread; before initWidget sets webView it
     * does nothing.
     */
    public void   webGettoken() {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:getUserToken()");
                }
            });
        }

    }

}
