/*
 * Checks location from both the web page's side and the service's side. Main2Activity must ask for
 * location each time it is created, start LocationService once location is allowed, and answer
 * get_location with a fix or with opengps. The service's reports are lines of JSON that end up in
 * locations.txt in the served folder: the start of a round (type 1), a report every ten seconds
 * (type 3) and the end of the round (type 2). Nothing more may arrive once the round ends or the
 * service stops. MainActivity must send stop_location when it comes up.
 */
package com.rallavo.zhengwu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.rallavo.zhengwu.app.service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class LocationTest extends AppTest {
    /**
     * The two permissions Main2Activity asks for, in the order it asks for them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private LocationManager locationManager;

    @Before
    public void locationManager() {
        locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void newPageAsksForLocationAndStartsReporting() {
        Intent page = new Intent().putExtra("data", server + "/page.html").putExtra("title", "巡查");
        Main2Activity denied = Robolectric.buildActivity(Main2Activity.class, page).setup().get();
        assertEquals("巡查", ((TextView) denied.findViewById(R.id.title)).getText().toString());
        assertEquals(server + "/page.html", shadowOf((WebView) denied.findViewById(R.id.webview)).getLastLoadedUrl());
        int requestCode = shadowOf(denied).getLastRequestedPermission().requestCode;
        // The request Main2Activity made is answered as if the user refused both permissions.
        denied.onRequestPermissionsResult(requestCode, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请至设置中打开定位权限", ShadowToast.getTextOfLatestToast());
        denied.findViewById(R.id.back_finish).performClick();
        assertTrue(denied.isFinishing());
        // A refusal is not remembered: the next page asks again with the same code.
        Main2Activity again = Robolectric.buildActivity(Main2Activity.class, page).setup().get();
        assertEquals(requestCode, shadowOf(again).getLastRequestedPermission().requestCode);

        shadowOf(app()).grantPermissions(LOCATION);
        // Clears earlier starts, so the next started service is the one this page starts.
        shadowOf(app()).clearStartedServices();
        Robolectric.buildActivity(Main2Activity.class, page).setup();
        assertEquals("start_location", shadowOf(app()).getNextStartedService().getStringExtra("action"));
    }

    @Test
    public void getLocationAnswersTheFixOrOpenGps() {
        shadowOf(app()).grantPermissions(LOCATION);
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class, new Intent().putExtra("data", server + "/p.html")).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on and a fix known, get_location answers with the fix's coordinates as strings.
        shadowOf(locationManager).simulateLocation(fix());
        activity.JsBridge("get_location", "7", "");
        ShadowLooper.idleMainLooper();
        String call = shadowOf(webView).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:BKBridge.ResultCallBack('7','{"));
        // The JSON is cut from the first { to the last } of the javascript: call.
        JSONObject answer = JSONObject.parseObject(call.substring(call.indexOf("{"), call.lastIndexOf("}") + 1));
        assertEquals("31.23", answer.getString("latitude"));
        assertEquals("121.47", answer.getString("longitude"));

        // With all three providers off, the answer asks the page to turn GPS on instead.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        activity.JsBridge("get_location", "8", "");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:BKBridge.ResultCallBack('8','{\"opengps\":\"true\"}')", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void serviceReportsTheRoundEveryTenSeconds() throws Exception {
        shadowOf(app()).grantPermissions(LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service is started by hand, and each intent the page later sends is delivered to
        // this same instance.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                new Intent().putExtra("action", "start_location")).create().startCommand(0, 1);
        Main2Activity page = Robolectric.buildActivity(Main2Activity.class, new Intent().putExtra("data", server + "/p.html")).setup().get();
        shadowOf(app()).clearStartedServices();
        String round = Uri.encode("{\"person\":\"张三\",\"tel\":\"123\",\"theme\":\"巡查\",\"sect\":\"一区\"}");
        page.JsBridge("start_soap", "0", round);
        // start_soap started the service with the round's fields, and that intent is delivered
        // here.
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        // The first fix comes after the start: the report waits for it.
        shadowOf(locationManager).simulateLocation(fix());
        // Once the fix has come and ten seconds have passed, the first record, type 1, holds the
        // round's fields and the fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<JSONObject> records = awaitRecords(1);
        assertEquals("1", records.get(0).getString("type"));
        assertEquals("张三", records.get(0).getString("person"));
        assertEquals("一区", records.get(0).getString("sect"));
        assertEquals("31.23", records.get(0).getString("latitude"));

        // Nine seconds later no report is due yet; the tenth second brings a type 3 report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        settle();
        assertEquals(1, records().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("3", awaitRecords(2).get(1).getString("type"));

        page.JsBridge("end_soap", "0", round);
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 3);
        // Ending the round gives a type 2 record, and the next 30 seconds add none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("2", awaitRecords(3).get(2).getString("type"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(3, records().size());

        // Stopped while a round is under way: the service reports no more.
        page.JsBridge("start_soap", "0", round);
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 4);
        // Waits until the new round's start record, the fourth, has arrived.
        awaitRecords(4);
        // stop_location makes the service stop itself; after it is destroyed, 30 more seconds
        // bring no record.
        service.withIntent(new Intent().putExtra("action", "stop_location")).startCommand(0, 5);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        assertEquals(4, records().size());
    }

    @Test
    public void mainActivityStopsReportingWhenResumed() {
        // Only fine location is granted, yet starting MainActivity still sends stop_location to
        // LocationService.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent stop = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop_location", stop.getStringExtra("action"));
    }

    /** Waits for the records and for the service to schedule its next report. */
    private List<JSONObject> awaitRecords(int count) throws Exception {
        await(() -> records().size() >= count);
        // The check for a scheduled task is skipped once more than two records exist; from then on
        // only the record count is awaited.
        await(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero() || records().size() > 2);
        return records();
    }

    private List<JSONObject> records() {
        File file = new File(data.getRoot(), "locations.txt");
        try {
            // One JSON object per line; a missing file means there are no records yet.
            return file.exists() ? Files.readAllLines(file.toPath()).stream().map(JSONObject::parseObject).toList() : List.of();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
