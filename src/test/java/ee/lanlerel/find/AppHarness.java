/*
 * Base class for the app tests. Before each test it starts FinderServer on the port of the app's
 * web service URL, registers ContactsStandIn for the contacts authority and clears the WebService
 * singleton. After each test it tears down the activity and stops the server. Subclasses call
 * startApp or startToMap, drive the app with waitUntil, until and advance, which all run the main
 * looper, and read what is shown through screen. restartServer swaps the server data in the middle
 * of a test.
 */
package ee.lanlerel.find;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.MapView;

import device.ContactsStandIn;
import ee.lanlerel.find.activity.MainActivity;
import ee.lanlerel.find.service.WebService;
import server.FinderServer;

/**
 * Runs the app as Android would under Robolectric, against the web service replacement and the
 * contacts stand-in: the App from the manifest, then MainActivity.
 */
public abstract class AppHarness {

    /**
     * Replaced by restartServer, so tests must read this field again after a restart.
     */
    protected FinderServer server;
    /**
     * Null until startApp runs; stopServices only tears down an activity that was built.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Whether the network knows this device's subscriber, so call authentication needs no call. */
    protected boolean deviceKnown() {
        return true;
    }

    @Before
    public void startServices() throws Exception {
        server = FinderServer.start(Uri.parse(App.getResourceString(R.string.web_service_url)).getPort(), deviceKnown());
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        // The web service client is a process-wide singleton; each run starts with a new one.
        Field instance = WebService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // set(null, null) works because the field is static: the first null is the absent
        // instance, the second is the new value.
        instance.set(null, null);
    }

    @After
    public void stopServices() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    protected interface Change {
        void apply(JSONObject data) throws Exception;
    }

    /** Starts a new server on the same port from a changed copy of the data file. */
    protected void restartServer(Change change) throws Exception {
        // The base data file is read relative to the working directory, then changed in memory by
        // the test's Change before being written out.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        change.apply(data);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The old socket may take a moment to let the port go.
        for (int attempt = 0; ; attempt++) {
            try {
                server = FinderServer.start(Uri.parse(App.getResourceString(R.string.web_service_url)).getPort(), file.getPath());
                return;
            } catch (IllegalStateException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper, letting background loaders finish, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 10 s deadline; the condition is checked before each round, so a condition that already
        // holds returns without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their results between rounds.
            Thread.sleep(10);
        }
    }

    /** Starts the app and waits until sign-in has added the map and it has drawn the located friends. */
    protected void startToMap() throws Exception {
        startApp();
        waitUntil(() -> activity.findViewById(R.id.map_map_view) != null
                && !((MapView) activity.findViewById(R.id.map_map_view)).getMap().getMarkers().isEmpty());
    }

    /** Like waitUntil, moving the app's clock on as it waits. */
    protected void until(Callable<Boolean> condition) throws Exception {
        waitUntil(() -> {
            // Each check moves the clock 20 ms first, so delayed work such as timeouts or
            // animation frames also runs.
            advance(20);
            return condition.call();
        });
    }

    /** Moves the app's clock on, running what falls due. */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts a user sees: the activity's visible views, then a showing dialog and the last toast. */
    protected String screen() {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is read.
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        // The latest toast stays reported until ShadowToast.reset, so an older toast can still
        // appear here.
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view hides its whole subtree, so none of its children are read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
