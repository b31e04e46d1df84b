/*
 * Exercises push messages, geofence transitions and user registration end to end under
 * Robolectric, against a local HTTP server bound to the port of the configured events server URL.
 * The server records every request in mRequests as "path body" and the last Authorization header
 * in mAuthorization, so tests assert on what the code under test posted. Setup stops any player
 * left running and clears the static notification manager; teardown stops the server and the
 * player. The static helpers stopRunningPlayer and runUntil are shared with
 * RightsPurchaseSeekbarTest.
 */
package com.braderel.playerlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.location.Geofence;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push messages, geofence transitions and the terms form's registration, with the events server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PushGeofenceRegistrationTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** The events server's requests, each as "path body". */
    private final BlockingQueue<String> mRequests = new LinkedBlockingQueue<>();
    private HttpServer mServer;
    private String mServerUrl;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String mAuthorization;

    @Before
    public void startEventsServer() throws Exception {
        // PlayerService keeps the running instance statically, so a player left by an earlier test
        // would otherwise carry over.
        stopRunningPlayer(mApp);
        // One application per process on Android; here each test has its own.
        PushNotificationService.vogoNotificationManager = null;
        // Binding to the port taken from R.string.events_server_url lets code that uses the
        // default URL, as push init does, reach this server; a backlog of 0 leaves it to the
        // system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(mApp.getString(R.string.events_server_url)).getPort()), 0);
        mServer.createContext("/", exchange -> {
            String request = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] answer = "{\"data\":{}}".getBytes(UTF_8);
            // The answer is written and the exchange closed before the request is queued, so
            // seeing a request only proves it was answered, not that the client has handled the
            // answer yet.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            // The header is stored before the request is queued, so a test that has polled the
            // request reads the header of that request.
            mAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            mRequests.add(request);
        });
        mServer.start();
        // Built from the port actually bound, which is the configured port.
        mServerUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void stopEventsServerAndPlayer() {
        mServer.stop(0);
        stopRunningPlayer(mApp);
    }

    @Test
    public void aMarkerNotificationOpensThePlayerOnItsChannel() throws Exception {
        // The marker push carries event 7, time code 1000 and channel 3, and its server_url points
        // at the local server.
        Robolectric.buildService(PushNotificationService.class).create().get().onMessageReceived(push("marker",
                "{\"type\":\"1\",\"server_url\":\"" + mServerUrl + "\",\"eventId\":7,\"inStadiumTimeCode\":1000,\"inStadiumChannel\":3}"));
        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("A new highlight is available. Tap to watch it.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent stands for the user's tap.
        notification.contentIntent.send();
        Intent tap = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), tap.getComponent().getClassName());
        // The push's inStadiumTimeCode arrives as the startPosition extra.
        assertEquals(1000, tap.getLongExtra("startPosition", 0));
        Robolectric.buildActivity(MainPlayer.class, tap).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Robolectric only records the startService call made during setup, so the test builds
        // PlayerService from that intent and delivers startCommand itself.
        Intent playerStart = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(PlayerService.class, playerStart).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The event's configuration reaches the core, which starts on the marker's channel.
        PlayerService.getPlayer().core().setConfiguration(new String(Files.readAllBytes(new File("stubs/sample-event.json").toPath()), UTF_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, PlayerService.getPlayer().core().getCurrentChannel().getId());
    }

    @Test
    public void pushInitRegistersItsTokenThenPushedEventsGeofencesEnterRegistersWithItExitUnregistersDwellNotifies() throws Exception {
        // The events server is the default one, this machine's.
        PushNotificationService.init(mApp, "1:1:android:1", "project", "api-key", false);
        // Waits up to about five seconds, 50 steps of a tenth, for the device registration that
        // init posts.
        runUntil(() -> !mRequests.isEmpty(), 50);
        String token = LocalStorageManager.getPreference(mApp, Preferences.DEVICE_TOKEN_KEY);
        assertFalse(token.isEmpty());
        String registration = mRequests.poll();
        assertTrue(registration, registration.startsWith("/notification/registerDevice ") && registration.contains("\"token\":\"" + token + "\""));

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Robolectric.buildService(PushNotificationService.class).create().get()
                .onMessageReceived(push("events", "[" + event(7, 0) + "," + event(8, 30) + "]"));
        GeofenceBroadcastReceiver receiver = new GeofenceBroadcastReceiver();

        // Event 8 starts in 30 days, out of its window: its enter registers nothing.
        receiver.onReceive(mApp, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "8"));
        receiver.onReceive(mApp, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7"));
        // Because event 8's enter posted nothing, the first request to arrive must be event 7's
        // registration.
        String request = mRequests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("/notification/registerDeviceForEvent ") && request.contains("\"eventId\":7")
                && request.contains("\"token\":\"" + token + "\""));
        receiver.onReceive(mApp, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "7"));
        request = mRequests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("/notification/unregisterDeviceForEvent ") && request.contains("\"eventId\":7"));

        // Dwell posts a local notification and no request.
        receiver.onReceive(mApp, transition(Geofence.GEOFENCE_TRANSITION_DWELL, "7"));
        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The expected title is the exact text the receiver produces, spelling included.
        assertEquals("notificaton GEOFENCE_TRANSITION_DWELL", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void termsFormChecksItsFieldsThenThePlayerReplacesItAndTheValuesArePostedOnce() throws Exception {
        // vogoEventsBaseUrl sends the form's post to the local server.
        MainPlayer activity = Launcher.start(new File("stubs/sample-event.json"),
                Collections.singletonMap("vogoEventsBaseUrl", mServerUrl)).get();
        EditText email = activity.findViewById(R.id.email);
        // The terms box is ticked first, so the dialogs that follow come from the field checks
        // alone.
        activity.findViewById(R.id.acceptCGU).performClick();

        // "fan@" fails the email check; with a valid email, the still-empty zip code, age and sex
        // give "Missing information".
        email.setText("fan@");
        activity.findViewById(R.id.submitinfo).performClick();
        assertDialog("Invalid email");
        email.setText("fan@example.com");
        activity.findViewById(R.id.submitinfo).performClick();
        assertDialog("Missing information");

        ((EditText) activity.findViewById(R.id.zipcode)).setText("75001");
        ((Spinner) activity.findViewById(R.id.age)).setSelection(2);
        // Spinner position 2 is posted as "18-24", as asserted below.
        activity.findViewById(R.id.man).performClick();
        activity.findViewById(R.id.submitinfo).performClick();
        // Lets the post run and the player replace the form.
        Launcher.run(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.submitinfo));
        assertTrue(Launcher.describe(activity.getWindow().getDecorView()).contains("[thumbnail]"));

        String request = mRequests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("/user/createOrUpdateUser ") && request.contains("\"email\":\"fan@example.com\"")
                && request.contains("\"zipcode\":\"75001\"") && request.contains("\"birthday\":\"18-24\"") && request.contains("\"sex\":\"M\""));
        // The datasuccess flag is written once the answer is handled, which can be after the
        // request is already queued.
        runUntil(() -> mApp.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE).contains("datasuccess"), 50);
        // The answer was recorded: the next start neither shows the form nor posts again.
        activity = Launcher.start(new File("stubs/sample-event.json"), Collections.singletonMap("vogoEventsBaseUrl", mServerUrl)).get();
        assertNull(activity.findViewById(R.id.submitinfo));
        // Drains what arrives with a one-second wait each; none may be a second user post.
        for (String other; (other = mRequests.poll(1, TimeUnit.SECONDS)) != null; ) {
            assertFalse(other, other.startsWith("/user/createOrUpdateUser "));
        }
    }

    @Test
    public void withCredentialsTheFormValuesArePostedWithBasicAuthentication() throws Exception {
        // Posts directly with a user name and password, bypassing the form.
        APICallMethods.createOrUpdateUser(mApp, mServerUrl, "fan", "secret");
        String request = mRequests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request != null && request.startsWith("/user/createOrUpdateUser "));
        // The header must equal this fixed Basic value built from the two credentials.
        assertEquals("Basic ZmFuOnNlY3JldA==", mAuthorization);
    }

    /** Ends a running player, as PlayerService.stop does, so that no test starts on another's. */
    static void stopRunningPlayer(Application app) {
        PlayerService running = PlayerService.getPlayerService();
        if (running != null) {
            // Cleared so that the next started service is the stop intent that PlayerService.stop
            // issues.
            shadowOf(app).clearStartedServices();
            PlayerService.stop(app);
            // Robolectric does not run started services, so the stop intent is handed to the
            // running instance by hand.
            running.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        }
    }

    /** Lets the main looper and the background threads run until the condition holds, at most steps tenths of a second. */
    static void runUntil(BooleanSupplier condition, int steps) throws Exception {
        // Each step sleeps 100 ms of real time for background threads, then advances the main
        // looper by 100 ms; when the steps run out it returns quietly and the caller's assertion
        // reports the failure.
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private RemoteMessage push(String key, String value) {
        Bundle data = new Bundle();
        // Every push carries this category and the server URL; key and value add the payload.
        data.putString("category", "vogoSDKNotification");
        data.putString("server_url", mServerUrl);
        data.putString(key, value);
        return new RemoteMessage(data);
    }

    /** An event starting startInDays days from now, an hour ago for 0, for three hours. */
    private static String event(int id, int startInDays) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Long arithmetic avoids int overflow. With 0 days, the start is an hour ago and the end
        // two hours ahead, so now lies inside the event; with 30 days, the start lands 30 days
        // minus an hour ahead. Times are formatted in the default time zone.
        long start = System.currentTimeMillis() + startInDays * 86400000L - 3600000L;
        return "{\"id\":" + id + ",\"radius\":100,\"start_time\":\"" + format.format(new Date(start)) + "\",\"end_time\":\""
                + format.format(new Date(start + 3 * 3600000L)) + "\",\"latitude\":48.8,\"longitude\":2.3,\"name\":\"Match " + id + "\"}";
    }

    /** The intent Play services sends GeofenceBroadcastReceiver for a transition of one geofence. */
    private static Intent transition(int transition, String id) {
        // The geofence is marshalled into bytes, the form the geofence list extra carries; its
        // request id is the event id.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId(id).setCircularRegion(48.8, 2.3, 100)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>(Collections.singletonList(parcel.marshall()));
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
    }

    private static void assertDialog(String title) {
        // Dismissing after the check lets the next call see a newly shown dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
    }
}
