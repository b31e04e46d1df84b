/*
 * Acts as Android's host for the player: start builds MainPlayer from a VIEW intent, and run
 * advances the main looper in 100 ms steps while it creates and feeds the services the app
 * started. Tests and the command-line launch therefore share the same start-up path. Services are
 * kept by class name in a static map that stopPlayer clears, so each start gets new ones. main
 * passes its arguments to the launch test through a system property and exits with the test's
 * outcome.
 */
package com.braderel.playerlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the player as Android would, with Robolectric as Android's host: MainPlayer gets a VIEW
 * intent on the configuration file given on the command line (and extras given as key=value),
 * the services the app asks Android to start are started, the main looper runs, then what the
 * screen shows is printed and drawn to target/screen.png.
 *
 * mvn -q test-compile exec:exec@launch -Dlaunch="stubs/sample-event.json CguHidden=true"
 *
 * Tests use its steps too (start, run); it is kept out of the test suite by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launcher {

    /** The command line, handed on as a property: Robolectric loads this class again in its sandbox. */
    private static final String ARGS_PROPERTY = "launcher.args";

    /**
     * Services already created, by class name; a later start of the same class only sends another
     * start command to the existing controller.
     */
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

    public static void main(String[] args) {
        // launch splits this value on newlines to get the arguments back.
        System.setProperty(ARGS_PROPERTY, String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the launch test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // With no property set, the default is empty and split gives one empty string, so args[0]
        // is empty and the test returns.
        String[] args = System.getProperty(ARGS_PROPERTY, "").split("\n");
        if (args[0].isEmpty()) {
            return; // run from the test suite: nothing to launch
        }
        Map<String, String> extras = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            // A split limit of 2 keeps any further '=' in the value: "a=b=c" gives key a and value
            // "b=c"; a bare key gets "true", which start turns into a boolean.
            String[] pair = args[i].split("=", 2);
            extras.put(pair[0], pair.length > 1 ? pair[1] : "true");
        }
        MainPlayer activity = start(new File(args[0]), extras).get();
        run(Duration.ofSeconds(5));
        // describe prints only views that are shown.
        System.out.println(describe(activity.getWindow().getDecorView()));
        if (PlayerService.getPlayer() != null) {
            System.out.println("Player state: " + PlayerService.getPlayer().core().getState());
        }
        File png = new File("target/screen.png");
        screenshot(activity, png);
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }

    /**
     * Starts MainPlayer with a VIEW intent on the configuration file; "true"/"false" values become
     * booleans and whole numbers ints, as the app's extras are.
     */
    public static ActivityController<MainPlayer> start(File configuration, Map<String, String> extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(configuration.getAbsoluteFile()));
        intent.setClass(app, MainPlayer.class);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            String value = extra.getValue();
            // The checks run in order: "true" and "false" become booleans, "-12" matches the
            // pattern and becomes an int, and "1.5" or "12x" stay strings; a number beyond int
            // range also matches, and parseInt then throws NumberFormatException.
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(extra.getKey(), Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(extra.getKey(), Integer.parseInt(value));
            } else {
                intent.putExtra(extra.getKey(), value);
            }
        }
        // A start is a new process: a player that an earlier start in this JVM left is stopped.
        stopPlayer();
        // setup takes the activity through create, start and resume; the half-second run after it
        // lets the services the activity asked for be created.
        ActivityController<MainPlayer> controller = Robolectric.buildActivity(MainPlayer.class, intent).setup();
        run(Duration.ofMillis(500));
        return controller;
    }

    /** Stops the player as the app does, through PlayerService; the next start gets new services. */
    public static void stopPlayer() throws Exception {
        // run(Duration.ZERO) makes a single pass: it delivers any pending service starts and idles
        // 100 ms, so the stop takes effect before the map is cleared.
        PlayerService.stop(RuntimeEnvironment.getApplication());
        run(Duration.ZERO);
        sServices.clear();
    }

    /**
     * Lets the main looper run for that long, in steps, doing the host's part between them: the
     * services the app asked to start get created and their start commands delivered.
     */
    @SuppressWarnings("unchecked")
    public static void run(Duration duration) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Steps of 100 ms from 0 up to and including the duration: one second gives 11 steps, so
        // the looper runs for 1.1 s, and any duration under 100 ms still gets one step.
        for (long ms = 0; ms <= duration.toMillis(); ms += 100) {
            Intent intent;
            // Pending starts are drained at the top of each step, so a service that work in the
            // previous step started is created in this one.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = sServices.get(name);
                if (service == null) {
                    // Built with the first intent and created once; startCommand always passes
                    // flags 0 and start id 1.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    sServices.put(name, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The visible texts of a view tree, one a line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown()) {
            // A thumbnail prints as one "[thumbnail]" line with its channel's title, or with no
            // title when it has no channel, and its children are not visited; MainPlayerTest
            // counts these lines.
            if (view instanceof ThumbnailView) {
                ThumbnailView thumbnail = (ThumbnailView) view;
                out.append("[thumbnail] ").append(thumbnail.getChannel() != null ? thumbnail.getChannel().getTitle() : "").append('\n');
                return out.toString();
            }
            // Empty texts are skipped, and a view that is not shown skips its whole subtree.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    out.append(describe(group.getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps the bitmap at least 1 by 1 when the window has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the target directory when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
