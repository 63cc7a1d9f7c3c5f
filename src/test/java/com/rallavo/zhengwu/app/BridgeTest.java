/*
 * Drives each native bridge the way its web page would, by calling JsBridge with URI-encoded JSON,
 * then checks the page callback, stored preferences, started activities and dialogs. The home and
 * mine fragments of MainActivity share a set of actions checked by commonActions, and each also
 * has an action of its own. ShowPdfActivity is checked against the stub server and LoginActivity
 * against its login page. Answers are read as the last URL loaded into the WebView, after the main
 * looper has run.
 */
package com.rallavo.zhengwu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.rallavo.zhengwu.app.fragment.FristFragment;
import com.rallavo.zhengwu.app.fragment.UserFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The page side of each bridge: calls JsBridge as the page would and reads what the native side did.
 */
public class BridgeTest extends AppTest {

    /**
     * Lets commonActions call either fragment's JsBridge through a method reference.
     */
    interface Bridge {
        void JsBridge(String action, String callbackId, String data);
    }

    @Test
    public void homePageBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activities started during setup, so assertStarted sees only the ones the
        // bridge starts.
        shadowOf(app()).clearNextStartedActivities();
        FristFragment home = (FristFragment) activity.fragmentlist.get(0);
        // The fragment's root view is its WebView, where answers appear as loaded javascript:
        // URLs.
        WebView webView = (WebView) home.getView();
        commonActions(webView, home::JsBridge);

        home.JsBridge("callback_test", "5", "");
        assertEquals("javascript:BKBridge.ResultCallBack('5','sssssaaaa')", lastUrl(webView));
    }

    @Test
    public void minePageBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app()).clearNextStartedActivities();
        UserFragment mine = (UserFragment) activity.fragmentlist.get(1);
        WebView webView = (WebView) mine.getView();
        // Tapping the second tab makes the mine page reload its data.
        activity.findViewById(R.id.two_rl).performClick();
        assertEquals("javascript:getUpdatePageData()", lastUrl(webView));
        commonActions(webView, mine::JsBridge);

        prefs().edit().putString("token", "t").commit();
        mine.JsBridge("logout", "0", "");
        assertNull(prefs().getString("token", null));
        assertStarted(LoginActivity.class);
    }

    @Test
    public void showPdfHandsTheDownloadToTheViewer() throws Exception {
        // Files in the temporary folder are what the stub server serves.
        dataFile("doc.pdf", "%PDF-1.4");
        Activity pdf = Robolectric.buildActivity(ShowPdfActivity.class,
                new Intent().putExtra("url", server + "/doc.pdf")).setup().get();
        await(pdf::isFinishing);
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The file sits in the app's cache folder, which the provider exposes under the cache
        // path.
        assertEquals("content://com.shwuye.android.app2.provider/cache/show.pdf", viewer.getData().toString());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The stub server has no such file, so the download fails.
        Activity missing = Robolectric.buildActivity(ShowPdfActivity.class,
                new Intent().putExtra("url", server + "/none.pdf")).setup().get();
        await(missing::isFinishing);
        assertEquals("PDF下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginPageStoresTheTokenAndCloses() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = (WebView) login.fristFragment.getView();
        // By now onStart has had the fragment load the local login page.
        assertEquals("file:///android_asset/web/views/login.html", shadowOf(webView).getLastLoadedUrl());
        login.fristFragment.JsBridge("login_complete", "0", json("{\"token\":\"t1\"}"));
        // Lets the main looper run what the bridge posted before the results are read.
        ShadowLooper.idleMainLooper();
        assertEquals("t1", prefs().getString("token", null));
        assertTrue(login.isFinishing());
    }

    /** The actions both pages share. */
    private void commonActions(WebView webView, Bridge bridge) throws InterruptedException {
        bridge.JsBridge("set_shared_data", "2", json("{\"key\":\"name\",\"value\":\"张三\"}"));
        // set_shared_data answers with an empty string once the value is stored.
        assertEquals("javascript:BKBridge.ResultCallBack('2','')", lastUrl(webView));
        assertEquals("张三", prefs().getString("name", null));
        bridge.JsBridge("get_shared_data", "3", json("{\"key\":\"name\"}"));
        assertEquals("javascript:BKBridge.ResultCallBack('3','张三')", lastUrl(webView));
        bridge.JsBridge("set_shared_data", "0", json("{\"key\":\"quote\",\"value\":\"it's\"}"));
        bridge.JsBridge("get_shared_data", "4", json("{\"key\":\"quote\"}"));
        // The apostrophe comes back escaped, so it cannot close the single-quoted JavaScript
        // string early.
        assertEquals("javascript:BKBridge.ResultCallBack('4','it\\'s')", lastUrl(webView));

        prefs().edit().putString("token", "t").commit();
        bridge.JsBridge("clear_token", "0", "");
        assertNull(prefs().getString("token", null));

        bridge.JsBridge("show_login", "0", "");
        assertStarted(LoginActivity.class);
        bridge.JsBridge("new_page", "0", json("{\"url\":\"http://page/a.html\",\"title\":\"新页面\"}"));
        Intent page = assertStarted(Main2Activity.class);
        assertEquals("http://page/a.html", page.getStringExtra("data"));
        assertEquals("新页面", page.getStringExtra("title"));
        bridge.JsBridge("show_pdf", "0", Uri.encode("http://files/a b.pdf"));
        assertEquals("http://files/a b.pdf", assertStarted(ShowPdfActivity.class).getStringExtra("url"));

        // show_loading and remove_loading are called off the main thread, on a thread with no
        // looper, the way the WebView calls them.
        onBridgeThread(() -> bridge.JsBridge("show_loading", "0", ""));
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        onBridgeThread(() -> bridge.JsBridge("remove_loading", "0", ""));
        assertFalse(hud.isShowing());

        onBridgeThread(() -> bridge.JsBridge("show_alert", "6", json("{\"msg\":\"注意\"}")));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button answers callback id 6 with yes.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:BKBridge.ResultCallBack('6','yes')", lastUrl(webView));
    }

    private static Intent assertStarted(Class<? extends Activity> activity) {
        // Takes the next started activity off the queue, so the checks must follow the order in
        // which the activities were started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String lastUrl(WebView webView) {
        // Answers are posted to the main thread, so the looper runs before the URL is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String json(String text) {
        // The pages send their data URI-encoded.
        return Uri.encode(text);
    }
}
