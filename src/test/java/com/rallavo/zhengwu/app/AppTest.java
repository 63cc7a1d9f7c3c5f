package com.rallavo.zhengwu.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.rallavo.zhengwu.app.service.LocationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stub.StubServer;

/**
 * Runs each test against the stub server on loopback, with the server setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    protected String server;
    private StubServer stubServer;

    /** Each test has a new app: the statics that hold the last one's folders and context go. */
    @Before
    public void forgetLastApp() throws Exception {
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        for (Class<?> type : new Class<?>[]{HmfmsPermissions.class, LocationUtil.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @Before
    public void startServer() throws IOException {
        stubServer = new StubServer(0, data.getRoot());
        server = "http://127.0.0.1:" + stubServer.start();
        System.setProperty("zhengwu.server", server);
    }

    @After
    public void stopServer() {
        System.clearProperty("zhengwu.server");
        stubServer.stop();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Calls the bridge as the WebView does: on a thread of its own, with no looper. */
    protected static void onBridgeThread(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected File dataFile(String name, String text) throws IOException {
        File file = new File(data.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Runs the main looper for a second, time for an answer from the stub server to arrive. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("shwydata", Context.MODE_PRIVATE);
    }

    /** A POST to the stub server, as a page would send it. */
    protected String post(String path, String form) throws IOException {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server + path)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form)).build()).execute()) {
            return response.body().string();
        }
    }
}
