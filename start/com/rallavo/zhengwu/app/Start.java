/*
 * Starts the app as its host does here: the stub server (stubs/) on a free loopback port with the
 * data folder stubs/data, the server setting pointing at it, then App and MainActivity under
 * Robolectric. Prints what the screen holds. Run: mvn -q test-compile exec:exec@start
 */
package com.rallavo.zhengwu.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stub.StubServer;

public class Start {

    /**
     * Port 0 lets the OS choose a free port, and its number goes into zhengwu.server before JUnit
     * runs, so the app under Robolectric is pointed at this server.
     */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(0, new File("stubs/data"));
        System.setProperty("zhengwu.server", "http://127.0.0.1:" + server.start());
        // Screen runs through JUnitCore so that RobolectricTestRunner can set up the Android
        // environment, which a plain main method lacks.
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // The server is stopped first, and the exit code reports whether Screen passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        @Test
        public void show() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("title: '" + text(activity, R.id.title) + "'");
            System.out.println("tabs: " + text(activity, R.id.textView) + " | " + text(activity, R.id.textView1));
            System.out.println("home page: " + ((WebView) activity.fragmentlist.get(0).getView()).getUrl());
            System.out.println("mine page: " + ((WebView) activity.fragmentlist.get(1).getView()).getUrl());
            // Polls up to 100 times, 20 ms apart, which is about two seconds, idling the main
            // looper each time so the update check can post its dialog.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            if (update != null) {
                System.out.println("update dialog: " + shadowOf(update).getTitle() + " / " + shadowOf(update).getMessage());
            }
            // Reports the first activity MainActivity started, LoginActivity when no token is
            // stored, or nothing.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("went on to: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        }

        private static String text(MainActivity activity, int id) {
            return ((TextView) activity.findViewById(id)).getText().toString();
        }
    }
}
