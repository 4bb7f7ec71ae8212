/*
 * Helpers for the screen tests. api() starts the Python API server once per JVM and publishes its
 * URL in system properties, which the app reads when its settings load, so it must run first;
 * start calls it before building MainActivity. await drives the main looper until a condition
 * holds. The remaining helpers walk the view tree and pick views by visible text, exact label or
 * hint.
 */
package br.com.midador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helpers: the stand-in of stubs/ (one per test JVM) and the views MainActivity builds. */
final class TestSupport {
    /** Starts stubs/api_server.py once and points the app's settings at it, before BuildConfig is read. */
    static synchronized String api() throws Exception {
        // The property is also the once-only guard; synchronized keeps two callers from starting
        // two servers.
        if (System.getProperty("midador.api") == null) {
            // Port 0 lets the server choose a free port; its stderr goes to the test output.
            Process process = new ProcessBuilder("python3", "stubs/api_server.py", "--port", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Blocks until the server prints its first line, which is taken as the base URL.
            String url = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (url == null) fail("stand-in did not start");
            // The process is destroyed when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            System.setProperty("midador.api", url);
            System.setProperty("midador.releaseUrl", url + "/downloads/latest.json");
        }
        return System.getProperty("midador.api");
    }

    static MainActivity start(String link) throws Exception {
        api();
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup runs the activity through create, start and resume; window focus is then given, as
        // on a device.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /** Runs the main looper (its clock too, for delayed polls) until the condition holds, giving the worker time. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 s. Each pass advances the main looper, and its clock, by 100 ms,
        // checks the condition, then sleeps 20 ms of real time so worker threads progress. Even an
        // already true condition costs one pass.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    static View find(View root, Predicate<View> test) {
        // Depth-first, parent before children; the first match wins and null means none.
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    static String screen(View root) {
        StringBuilder text = new StringBuilder();
        // The predicate only collects text and always returns false, so the whole tree is visited.
        // Buttons and EditTexts are TextViews, so their labels and typed text are included. Only
        // the view's own visibility is checked.
        find(root, view -> { if (view instanceof TextView && view.getVisibility() == View.VISIBLE) text.append(((TextView) view).getText()).append('\n'); return false; });
        return text.toString();
    }

    static String screen(Activity activity) { return screen(activity.getWindow().getDecorView()); }

    static Button button(View root, String label) {
        // Needs an exact label on a visible Button; tests use null to assert that a button is
        // absent.
        return (Button) find(root, view -> view instanceof Button && view.getVisibility() == View.VISIBLE && label.contentEquals(((Button) view).getText()));
    }

    static void click(Activity activity, String label) throws InterruptedException {
        // Waits until the button appears, then looks it up again to click it.
        await(() -> button(activity.getWindow().getDecorView(), label) != null);
        button(activity.getWindow().getDecorView(), label).performClick();
    }

    /**
     * Matches the field by exact hint; if no field has that hint, the call fails with a
     * NullPointerException.
     */
    static void type(Activity activity, String hint, String value) {
        ((EditText) find(activity.getWindow().getDecorView(), view -> view instanceof EditText && hint.contentEquals(((EditText) view).getHint()))).setText(value);
    }

    /** A device GET straight to the stand-in, to see the state the app left there. */
    static Object get(String path, String token) throws Exception {
        // Sends the device token as a Bearer header and returns only the body's "data" value,
        // which the caller casts. A non-2xx status makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(api() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get("data");
    }

    /** Signs in from the login screen and waits for the event list. */
    static MainActivity signIn(String email, String password) throws Exception {
        // Waits for "Escolha um evento.", so a sign-in that ends in an error times out here.
        MainActivity activity = start(null);
        type(activity, "E-mail", email); type(activity, "Senha", password);
        click(activity, "Entrar");
        await(() -> screen(activity).contains("Escolha um evento."));
        return activity;
    }
}
