/*
 * Robolectric tests that drive MainActivity through tab switching, the offline toast, the
 * double-back exit, the login check on the stored token, the update dialog and UpDataService's
 * download and install. Update cases are built as release rows in the shape the stub server reads
 * from releases.json, so each launch of MainActivity sees the row written just before it. Within
 * one test every buildActivity shares the same application, so the token and the
 * java_main_updateAlertTimeKey time written by one launch are what the next launch reads. Dialog
 * checks rely on ShadowAlertDialog's latest dialog, which is why some steps reset it first.
 */
package com.rallavo.zhengwu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.rallavo.zhengwu.app.utils.UpDataService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;

public class MainActivityTest extends AppTest {

    /**
     * setup() runs the activity through create, start, resume and visible, so the tabs are laid
     * out with the home tab already selected in blue.
     */
    @Test
    public void startsWithTwoTabsAndSwitchesThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView home = activity.findViewById(R.id.textView);
        TextView mine = activity.findViewById(R.id.textView1);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        int blue = ContextCompat.getColor(activity, R.color.color_blue_phone);
        int black = ContextCompat.getColor(activity, R.color.black);
        assertEquals("首页", home.getText().toString());
        assertEquals("我的", mine.getText().toString());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(blue, home.getCurrentTextColor());

        // Clicking the second tab's row moves the pager to page 1, and idling the main looper runs
        // any posted work before colors and icons are read.
        activity.findViewById(R.id.two_rl).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(blue, mine.getCurrentTextColor());
        assertEquals(black, home.getCurrentTextColor());
        // getCreatedFromResId reports which drawable resource a background came from, so icons are
        // compared by resource id rather than by pixels.
        assertEquals(R.drawable.index_mcenter_sel, shadowOf(((ImageView) activity.findViewById(R.id.imageView1)).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.index_home, shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getBackground()).getCreatedFromResId());

        activity.findViewById(R.id.frist_rl).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(blue, home.getCurrentTextColor());
        assertEquals(R.drawable.index_home_sel, shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getBackground()).getCreatedFromResId());
    }

    /**
     * Every network the shadow ConnectivityManager reports is replaced by a disconnected one of
     * the same type, so none is connected when the activity starts.
     */
    @Test
    public void withoutNetworkShowsToast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("当前没有可用网络！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first back press only shows the hint and leaves the activity running, while the second
     * ends in finish and then System.exit.
     */
    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // exit() ends with System.exit(0), which must not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // The empty checkPermission lets every other permission check pass, so installing this
            // manager blocks nothing except exit.
            @Override
            public void checkPermission(Permission perm) {
            }

            // Throwing here turns System.exit into an exception that returns control to the test
            // instead of stopping the JVM.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            // isFinishing is read in the catch because exit never returns, and its being true
            // shows finish ran before exit.
            assertTrue(activity.isFinishing());
        } finally {
            // Clearing the manager in finally restores normal exits even when an assertion above
            // fails.
            System.setSecurityManager(null);
        }
    }

    /**
     * With no token stored, the first launch starts LoginActivity with the title extra 登录.
     */
    @Test
    public void loginGateChecksTheStoredToken() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("登录", login.getStringExtra("title"));

        // The stub's login route issues a random UUID for any non-empty username and password and
        // remembers it, so userInfo later accepts this token.
        String token = new JSONObject(post("/rallavo/shanghaiwuye/users/api/v1/login", "username=a&password=b"))
                .getJSONObject("data").getString("token");
        prefs().edit().putString("token", token).commit();
        // With an issued token, userInfo answers code 200 and no activity is started.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A token the stub never issued gets code 911 from userInfo, and the activity falls back
        // to LoginActivity once that answer arrives.
        prefs().edit().putString("token", "not-issued").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still finds it.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // An answer that isn't JSON: the server setting points at a folder that serves a page.
        dataFile("html/rallavo/shanghaiwuye/users/api/v1/userInfo", "<html></html>");
        // The stub's switch matches exact paths only, so with the base moved to /html the userInfo
        // path falls through to the file handler and returns the HTML page.
        System.setProperty("zhengwu.server", server + "/html");
        prefs().edit().putString("token", token).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Version 1.0.1 with ISUPDATE 0 and an interval of 3600000 ms, one hour, is an optional
     * update, so the dialog keeps its 取消 button.
     */
    @Test
    public void optionalUpdateShowsAtMostOncePerInterval() throws Exception {
        release("1.0.1", "0", "3600000");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = awaitDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Without the storage permission 立即更新 only explains.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请至设置中打开存储权限", ShadowToast.getTextOfLatestToast());
        // Once WRITE_EXTERNAL_STORAGE is granted, the same button starts UpDataService with the
        // download URL in the apkUlr extra; the stub turned /app.apk into an absolute URL using
        // the request's host.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(UpDataService.class.getName(), service.getComponent().getClassName());
        assertEquals(server + "/app.apk", service.getStringExtra("apkUlr"));
        activity.finish();

        // The reset clears the latest dialog, so a null afterwards means the new launch showed
        // none.
        ShadowAlertDialog.reset();
        // This launch falls within the hour after the saved alert time, so no dialog appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An hour later: the last alert's time moves back by the interval.
        long shown = prefs().getLong("java_main_updateAlertTimeKey", 0);
        // Moving the saved time back by 3600001 puts it one millisecond past the interval, so the
        // next launch shows the dialog again with no reset needed, since the latest dialog is
        // still null.
        prefs().edit().putLong("java_main_updateAlertTimeKey", shown - 3600001).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitDialog();

        // An empty interval keeps the default one of a day.
        release("1.0.1", "0", "");
        // A saved time of 0 is far older than a day, and the reset clears the earlier dialog, so
        // awaitDialog can only return one shown by this launch.
        prefs().edit().putLong("java_main_updateAlertTimeKey", 0).commit();
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        awaitDialog();
    }

    /**
     * A row with version 1.0.0 shows no dialog even when ISUPDATE is 1, while 1.1 shows a forced
     * dialog that hides 取消 and cannot be cancelled.
     */
    @Test
    public void forcedUpdateCannotBeCancelledAndSameVersionShowsNone() throws Exception {
        release("1.0.0", "1", "0");
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        release("1.1", "1", "0");
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = awaitDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /**
     * startCommand(0, 1) passes flags 0 and start id 1; the service fetches apkUlr, saves it as
     * update.apk in the app's external upzip folder and starts an install view through a content
     * URI.
     */
    @Test
    public void upDataServiceDownloadsAndInstalls() throws Exception {
        dataFile("app.apk", "apk bytes");
        Intent start = new Intent().putExtra("apkUlr", server + "/app.apk");
        Robolectric.buildService(UpDataService.class, start).create().startCommand(0, 1);
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.shwuye.android.app2.provider/upzip/update.apk", install.getData().toString());
        assertEquals("apk bytes", Files.readString(new File(app().getExternalFilesDir("upzip"), "update.apk").toPath()));
    }

    /**
     * Writes a single release row with SYSTEM_TYPE 1 and APP_NAME 2, which StubServer.releases
     * returns only when the request's form carries the same values, and a DOWNLOAD_URLS starting
     * with / gets the request's host.
     */
    private void release(String version, String isUpdate, String interval) throws IOException {
        dataFile("releases.json", "[{\"SYSTEM_TYPE\":\"1\",\"APP_NAME\":\"2\",\"APP_VERSION\":\"" + version
                + "\",\"ISUPDATE\":\"" + isUpdate + "\",\"UPLOADEXPLAIN\":\"说明\",\"DOWNLOAD_URLS\":\"/app.apk\",\"UPDATE_INTERVAL\":\""
                + interval + "\"}]");
    }

    /**
     * Waits for ShadowAlertDialog's latest dialog, so callers reset it first whenever an earlier
     * dialog could still be the latest.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
