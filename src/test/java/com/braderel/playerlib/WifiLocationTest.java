/*
 * Runs MainPlayer against a local HTTP server and Robolectric's Wi-Fi, connectivity and location
 * services. It checks what the core learns about networks and positions, and which networks the
 * app asks Wi-Fi to join. Each test starts with no player and a fresh server, and passes the
 * server's URL to the launch through extras(). Background HTTP and timer threads answer in real
 * time, so waitFor and blocking polls pace the main looper. The core's jni shadow is read by
 * reflection for the coordinates it received.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.braderel.coreplayer.Player;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Jobs 15 (Wi-Fi) and 16 (location), from MainPlayer. Locations are the ones Android's
 * LocationManager reports; Play services' stand-in hands them to LocationService.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiLocationTest {
    /**
     * The system services come from the Robolectric application, so their shadows can be set
     * before a launch.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * The server thread adds each request URI here, and tests wait on it with poll and a timeout.
     */
    private final BlockingQueue<String> serverRequests = new LinkedBlockingQueue<>();
    private HttpServer eventsServer;

    @Before
    public void startEventsServer() throws Exception {
        // Any player left from an earlier test is stopped first. Port 0 lets the system pick a
        // free port, which extras() reads back.
        Launcher.stopPlayer();
        eventsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to this path is recorded and answered with one entry. The join test below
        // expects that entry to yield SSID Venue with key secret.
        eventsServer.createContext("/event/activessids", exchange -> {
            serverRequests.add(exchange.getRequestURI().toString());
            byte[] body = "[{\"ssid\":\"Venue//secret\"}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        eventsServer.start();
    }

    @After
    public void stopEventsServer() throws Exception {
        // stop(0) closes the server at once, without waiting for open exchanges.
        eventsServer.stop(0);
        Launcher.stopPlayer();
    }

    private Map<String, String> extras(String... keysAndValues) {
        Map<String, String> extras = new HashMap<>();
        // Each launch hides CguHidden and points vogoEventsBaseUrl at the local server. Later
        // pairs replace these because put overwrites, and an odd count of arguments throws on the
        // missing value.
        extras.put("CguHidden", "true");
        extras.put("vogoEventsBaseUrl", "http://127.0.0.1:" + eventsServer.getAddress().getPort());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /** The sample event with these settings first, or one whose streams have not come yet. */
    private static File event(String settings, boolean withChannels) throws Exception {
        String sample = new String(Files.readAllBytes(new File("stubs/sample-event.json").toPath()), StandardCharsets.UTF_8);
        File file = File.createTempFile("event", ".json");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            // With channels, the settings go right after the sample's first brace, so they must
            // end with a comma. Without channels, the event holds only the settings and an empty
            // channel list.
            out.write(withChannels ? sample.replaceFirst("\\{", "{" + settings) : "{" + settings + "\"channels\": []}");
        }
        return file;
    }

    private void connectTo(String ssid, String bssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        // This becomes the connection WifiManager reports: SSID, access point and signal level in
        // dBm.
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Background threads (HTTP, timers) answer in real time; the main looper runs meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The check runs up to 100 times, 50 ms apart, which is about five seconds, idling the
        // main looper each time. The final assert fails if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Object coreStandIn() throws Exception {
        Object core = PlayerService.getPlayer().core();
        // The core's private jni field is opened by reflection and its Robolectric shadow is
        // returned.
        Field jni = core.getClass().getDeclaredField("jni");
        jni.setAccessible(true);
        return Shadow.extract(jni.get(core));
    }

    private static Object standInValue(String name) throws Exception {
        Object standIn = coreStandIn();
        // getDeclaredField sees only fields declared on the shadow's own class, not inherited
        // ones.
        Field field = standIn.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(standIn);
    }

    @Test
    public void onThePreferredSsidTheCoreIsToldItIsConnected() throws Exception {
        connectTo("Stadium", "aa:bb:cc:dd:ee:01", -60);
        // The connected SSID equals preferredSSID, so the core should report a network even though
        // the event has no channels yet.
        Launcher.start(event("", false), extras("preferredSSID", "Stadium"));

        assertTrue(PlayerService.getPlayer().core().isConnectedToNetwork());
        String request = serverRequests.poll(5, TimeUnit.SECONDS);
        assertNotNull(request);
        // The request path carries a numeric id and an api_token query parameter.
        assertTrue(request.matches("/event/activessids/\\d+\\?api_token=.*"));
    }

    @Test
    public void theSameNetworkFoundAgainLeavesAPlayerWithoutConfigurationRunning() throws Exception {
        connectTo("Stadium", "aa:bb:cc:dd:ee:01", -60);
        // The configuration file does not exist, so the player runs without one. A connectivity
        // broadcast on the same network must not stop it.
        Launcher.start(new File("no-configuration-yet.json"), extras("preferredSSID", "Stadium"));
        List<Player.State> states = new ArrayList<>();
        PlayerService.getPlayer().core().addEventListener((player, type, event) -> {
            if (type == Player.EventType.StateChanged) {
                states.add(Player.State.fromInt(event.optInt(Player.EVENT_STATE)));
            }
        });
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Launcher.run(Duration.ofMillis(200));
        assertFalse(states.toString(), states.contains(Player.State.Stopped));
    }

    @Test
    public void anActiveSsidFromTheEventsServerIsJoinedWithItsPassword() throws Exception {
        // No active network and one scan result named Venue, so the only way to connect is the
        // SSID from the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Venue", "aa:bb:cc:dd:ee:09", "", -50, 2412)));
        Launcher.start(event("", false), extras());
        assertNotNull(serverRequests.poll(5, TimeUnit.SECONDS));
        // The main looper gets 100 ms to handle the server's answer before the scan broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Coarse location is granted before scan results are announced. The join happens off the
        // main thread, so waitFor is needed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork() != null);

        // The last enabled network is a pair whose first value is the network id the app added.
        int attempt = shadowOf(wifi).getLastEnabledNetwork().first;
        WifiConfiguration venue = shadowOf(wifi).getWifiConfiguration(attempt);
        // SSID and key are stored in double quotes, as WifiConfiguration expects for text values.
        assertEquals("\"Venue\"", venue.SSID);
        assertEquals("\"secret\"", venue.preSharedKey);

        // The attempt fails: the connectivity change still shows no network, and a new attempt goes out.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A different id shows a new configuration was added for the retry.
        waitFor(() -> shadowOf(wifi).getLastEnabledNetwork().first != attempt);
    }

    @Test
    public void withSoftwareRoamingRoamingServiceMovesToAStrongerAccessPoint() throws Exception {
        // The current access point is at -80 dBm and the other at -71. With RoamingMinLevel -70
        // and RoamingThreshold 10, the first scan must not cause a move.
        connectTo("Stadium", "aa:bb:cc:dd:ee:01", -80);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Stadium", "aa:bb:cc:dd:ee:01", "", -80, 2412),
                ShadowScanResult.newInstance("Stadium", "aa:bb:cc:dd:ee:02", "", -71, 2437)));
        Launcher.start(event("\"WithRoaming\": true, \"RoamingMinLevel\": -70, \"RoamingThreshold\": 10,", true),
                extras("preferredSSID", "Stadium"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        Launcher.run(Duration.ofSeconds(11)); // 1 dB short of the threshold: no roaming
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Stadium", "aa:bb:cc:dd:ee:01", "", -80, 2412),
                ShadowScanResult.newInstance("Stadium", "aa:bb:cc:dd:ee:02", "", -70, 2437)));
        // At -70 dBm the second access point meets the minimum level and is 10 dB above the
        // current one, so after ten more seconds the app joins its BSSID.
        Launcher.run(Duration.ofSeconds(10));
        WifiConfiguration roamed = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("aa:bb:cc:dd:ee:02", roamed.BSSID);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time so it counts as recent.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void withLocationAlreadyAllowedThePlayerStartsFromTheLastKnownLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location is granted and a last known GPS fix is set before launch, so the player
        // can use it at once.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(43.6045, 1.4440));
        MainPlayer activity = Launcher.start(new File("stubs/sample-event.json"), extras()).get();
        Launcher.run(Duration.ofSeconds(2));

        assertEquals(Player.State.Rendering, PlayerService.getPlayer().core().getState());
        // The view tree description is split on "[thumbnail]". The -1 limit keeps trailing
        // empties, so the length minus one counts three thumbnails.
        assertEquals(3, Launcher.describe(activity.getWindow().getDecorView()).split("\\[thumbnail]", -1).length - 1);
        // The core receives the last known coordinates exactly.
        assertEquals(43.6045, (double) standInValue("mLatitude"), 0);
        assertEquals(1.4440, (double) standInValue("mLongitude"), 0);
    }

    @Test
    public void aGeoblockedEventAsksForPreciseLocationAndItsCoordinatesReachTheCore() throws Exception {
        ActivityController<MainPlayer> controller = Launcher.start(new File("stubs/sample-event.json"),
                extras("isEventGeoblocked", "true"));
        MainPlayer activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A geoblocked event asks for fine location alone.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));

        // The permission dialog pauses the player; the user grants precise location.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling onRequestPermissionsResult directly, with the
        // request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        Launcher.run(Duration.ofMillis(100));

        shadowOf(locationManager).simulateLocation(location(48.8414, 2.2530));
        // The simulated fix reaches the listener only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(48.8414, (double) standInValue("mLatitude"), 0);
        assertEquals(2.2530, (double) standInValue("mLongitude"), 0);
        // mGpsIsEventPosition is expected true once the fix arrives.
        assertTrue((boolean) standInValue("mGpsIsEventPosition"));
    }

    @Test
    public void refusingPreciseLocationOpensTheSettingsDialogAndGeoBlockingKeepsItsMessage() throws Exception {
        ActivityController<MainPlayer> controller = Launcher.start(event("", false), extras("isEventGeoblocked", "true"));
        MainPlayer activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Refusal opens a dialog titled refused_location_title once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.refused_location_title),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // Core event 22 with an empty body is sent. A second later, the waiting text must still be
        // the geoblocked message.
        DebugDocumentsBackgroundTest.coreSends(22, new JSONObject());
        Launcher.run(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.geo_blocked_waiting_msg),
                ((TextView) activity.findViewById(R.id.waitingMessageTextView)).getText().toString());
    }
}
