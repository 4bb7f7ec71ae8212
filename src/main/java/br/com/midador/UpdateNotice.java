/*
 * Checks a JSON release descriptor on a single background thread and decides on the main thread
 * whether to offer an update dialog. `onAvailable` starts automatic checks, throttled by
 * `nextCheck`. `checkNow` marks the next completion as manual, so the user gets a result message
 * even when there is no update. `beginCheck` runs `fetch` on the worker and posts `completeCheck`
 * to the main looper. `completeCheck` updates `pending`, schedules the next check and may call
 * `showIfSafe`. `showIfSafe` stays silent for a version the user deferred within the last day, a
 * state kept in SharedPreferences. After `close`, every entry point returns early.
 */
package br.com.midador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Checks for a newer release in the background and lets the photographer choose
 * when to install it.
 */
final class UpdateNotice {
    /**
     * The JVM system property "midador.releaseUrl" can replace the default descriptor location.
     */
    static final String RELEASE_URL = System.getProperty("midador.releaseUrl", "https://app-site.example/downloads/latest.json");
    static final String DOWNLOAD_PAGE = "https://app-site.example/#app";
    private static final String PACKAGE = "br.com.midador";
    /**
     * Six hours is 21,600,000 ms. It is the wait after a verified check.
     */
    private static final long CHECK_EVERY_MS = 6L * 60L * 60L * 1000L;
    /**
     * Fifteen minutes is 900,000 ms. It is the shorter wait after a failed check.
     */
    private static final long RETRY_AFTER_FAILED_CHECK_MS = 15L * 60L * 1000L;
    static final long DAY_MS = 24L * 60L * 60L * 1000L;

    static final class Release {
        final long code;
        final String name;
        final String notes;
        Release(long code, String name, String notes) {
            this.code = code;
            this.name = name;
            this.notes = notes;
        }
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * This caller-supplied gate is combined with the activity-state checks in `safe()`.
     */
    private final BooleanSupplier safeToShow;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final long installedCode;
    private final String installedName;
    private Release pending;
    private AlertDialog dialog;
    /**
     * The value is on the `elapsedRealtime` clock and starts at 0, so the first `onAvailable` call
     * always starts a check.
     */
    private long nextCheck;
    private boolean manualRequested;
    private boolean checking;
    private boolean closed;

    UpdateNotice(Activity activity, BooleanSupplier safeToShow) {
        this.activity = activity;
        this.safeToShow = safeToShow;
        prefs = activity.getSharedPreferences("midador_update_notice", Activity.MODE_PRIVATE);
        // If the package lookup fails, the code stays `Long.MAX_VALUE`. No release can then
        // compare as newer, and a manual check reports a failure.
        long code = Long.MAX_VALUE;
        String name = "desconhecida";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the long version code is used; on older releases the int `versionCode`
            // is used.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            name = info.versionName;
        } catch (Exception ignored) {
        }
        installedCode = code;
        installedName = name;
    }

    void onAvailable() {
        if (closed || !safe()) return;
        showIfSafe();
        // Any release already known is offered first. No new check starts while a dialog is open,
        // a check is running or the throttle window is still active.
        if (dialog != null || checking || SystemClock.elapsedRealtime() < nextCheck) return;
        beginCheck();
    }

    /** Starts the same non-blocking network check after an explicit photographer request. */
    void checkNow() {
        if (closed || dialog != null || !safe()) return;
        manualRequested = true;
        Toast.makeText(activity, "Verificando atualização…", Toast.LENGTH_SHORT).show();
        // If a check is already running, setting `manualRequested` is enough, because that check's
        // completion will report the result.
        if (!checking) beginCheck();
    }

    private void beginCheck() {
        checking = true;
        worker.execute(() -> {
            Release release = null;
            boolean verified = false;
            try {
                release = fetch();
                verified = true;
            } catch (Exception ignored) {
                // A failed check is reported as unverified.
            }
            // These are final copies, because the lambda posted to the main thread cannot capture
            // the reassigned locals.
            Release latest = release;
            boolean ok = verified;
            main.post(() -> completeCheck(latest, ok));
        });
    }

    private void completeCheck(Release latest, boolean verified) {
        // A result that arrives after `close` is discarded.
        if (closed) return;
        checking = false;
        boolean manual = manualRequested;
        manualRequested = false;
        nextCheck = SystemClock.elapsedRealtime() +
                (verified ? CHECK_EVERY_MS : RETRY_AFTER_FAILED_CHECK_MS);
        // Only a verified result replaces `pending`, so a failed check keeps any earlier offer.
        // For example, installed 41 and fetched 42 set `pending`. A null result, meaning the
        // device is too old, clears it.
        if (verified) pending = latest != null && latest.code > installedCode ? latest : null;
        // Automatic checks show nothing except an actual update offer.
        if (!manual) {
            if (verified) showIfSafe();
            return;
        }
        if (!safe() || dialog != null) return;
        if (!verified || installedCode == Long.MAX_VALUE) {
            showMessage("Não foi possível verificar",
                    "Confira sua conexão com a internet e toque em Verificar atualização para tentar novamente.");
        } else if (pending != null) {
            showIfSafe(true);
        } else if (latest == null) {
            showMessage("Atualizações", "Não há uma atualização compatível com este Android.\n\n" +
                    "Versão instalada: " + installedName);
        } else {
            showMessage("Seu aplicativo está atualizado", "Versão instalada: " + installedName);
        }
    }

    private void showMessage(String title, String message) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create();
        // Clearing the field on dismissal lets later dialogs open, because every path that shows a
        // dialog checks `dialog != null` first.
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.show();
    }

    private boolean safe() {
        // The window must have focus, so a dialog does not appear while another window, such as a
        // system dialog, is in front.
        return !activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus() &&
                safeToShow.getAsBoolean();
    }

    private void showIfSafe() {
        showIfSafe(false);
    }

    private void showIfSafe(boolean force) {
        if (closed || dialog != null || pending == null || pending.code <= installedCode || !safe()) return;
        long now = System.currentTimeMillis();
        long deferredAt = prefs.getLong("deferredAt", 0);
        // A version deferred less than a day ago stays hidden. For example, deferred at T, the
        // dialog is suppressed at T+23h and shown at T+25h. The `now >= deferredAt` test ends the
        // suppression if the clock moves back. A manual check passes `force` and skips this rule.
        if (!force && prefs.getLong("deferredCode", 0) == pending.code &&
                now >= deferredAt && now - deferredAt < DAY_MS) return;
        Release release = pending;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Nova versão disponível")
                .setMessage("MidaDor " + release.name + "\n\n" + release.notes +
                        "\n\nVocê pode atualizar quando terminar seu trabalho. " +
                        "Não desinstale o aplicativo atual.")
                .setPositiveButton("Atualizar agora", (d, w) -> {
                    // "Atualizar agora" also records a deferral, so the same version is not
                    // offered again within a day after the download page opens.
                    defer(release);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_PAGE)));
                    } catch (Exception ignored) {
                        // If no app can open the view intent, `startActivity` throws and the user
                        // gets a text hint instead.
                        Toast.makeText(activity, "Acesse app-site.example para atualizar.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Depois", (d, w) -> defer(release))
                .setOnCancelListener(d -> defer(release))
                .create();
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
    }

    private void defer(Release release) {
        // `apply` saves the deferral asynchronously, without blocking the main thread.
        prefs.edit()
                .putLong("deferredCode", release.code)
                .putLong("deferredAt", System.currentTimeMillis())
                .apply();
    }

    void close() {
        closed = true;
        // `shutdownNow` interrupts a running fetch, and removing the callbacks drops any
        // `completeCheck` that was posted but has not run yet.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Throws on a wrong package id or an invalid descriptor, and returns null when the release
     * needs a newer SDK than `deviceSdk`. `minSdk` must be at least 26 (Android O). `name` must
     * have two to four numeric parts, so "1.4.2" passes and "1" fails. `notes` must not be blank
     * and may have at most 600 characters.
     */
    static Release parse(String body, int deviceSdk) throws Exception {
        JSONObject json = new JSONObject(body);
        if (!PACKAGE.equals(json.getString("applicationId"))) {
            throw new IllegalArgumentException("package");
        }
        long code = json.getLong("versionCode");
        int minSdk = json.getInt("minSdk");
        String name = json.getString("versionName");
        String notes = json.getString("notes");
        if (code <= 0 || minSdk < Build.VERSION_CODES.O ||
                !name.matches("[0-9]+(?:\\.[0-9]+){1,3}") || name.length() > 32 ||
                notes.length() > 600 || notes.trim().isEmpty()) {
            throw new IllegalArgumentException("release");
        }
        // For example, minSdk 29 on a device with SDK 28 returns null, which a manual check
        // reports as no compatible update.
        return minSdk > deviceSdk ? null : new Release(code, name, notes);
    }

    private static Release fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(RELEASE_URL).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Redirects and caches are disabled, so only a fresh, direct 200 response is accepted.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("HTTP");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    // The descriptor is capped at 8,192 bytes. A larger body aborts the check and
                    // counts as unverified.
                    if (body.size() + count > 8192) throw new IllegalStateException("size");
                    body.write(buffer, 0, count);
                }
                return parse(new String(body.toByteArray(), StandardCharsets.UTF_8), Build.VERSION.SDK_INT);
            }
        } finally {
            connection.disconnect();
        }
    }
}
