/*
 * Builds the screen in code and ties each button to a task on the single worker thread. Results
 * come back through post(), which drops them once the activity is finishing or destroyed. The
 * shared state is the "midador" preferences. login stores deviceToken, loginAccountId and
 * deviceId, open stores the current event, and every later action reads those keys again. Photos
 * live in a folder derived from the account and event ids. takePhoto goes through the camera
 * callbacks to savePhoto, which writes the file, shows a thumbnail and then updates the downloads
 * package.
 */
package br.com.midador;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.midador.offline.OfflineSyncCore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start: sign-in, the account's events, event links, server cleanups, the events kept on
 * this phone, the open event's actions and the update notice. Views are built in code. Network and
 * file work runs on one worker thread; results are posted to the main thread and dropped once the
 * activity is finishing.
 */
public final class MainActivity extends Activity {
    /**
     * A Runnable that may throw; work() turns any thrown Exception into the status text.
     */
    private interface Task { void run() throws Exception; }

    /**
     * One thread, so queued tasks run strictly in order. For example, login's sync runs only after
     * the session check and event list are done.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private EventCleanupSync cleanup;
    private UpdateNotice update;
    private String base;
    private LinearLayout events, actions, local;
    private TextView status;
    private ImageView photo;
    /** True from opening the camera until the capture ends, so no update dialog covers it. */
    private volatile boolean capturing;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("midador", MODE_PRIVATE);
        cleanup = new EventCleanupSync(this, prefs);
        // Assigned before any task is queued, so readers of the field after onCreate get cleanup's
        // stored generations instead of the default empty string.
        OfflineSyncCore.eventGeneration = cleanup::generation;
        // Throws IllegalArgumentException when the build's base URL is neither https nor http to a
        // private address, which stops onCreate.
        base = OfflineSyncCore.normalizePrivateHttpBaseUrl(BuildConfig.MIDADOR_API_BASE_URL);
        update = new UpdateNotice(this, () -> !capturing);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(18), dp(12), dp(18), dp(12));
        status = text(layout, "Entre com o e-mail e a senha da sua conta.");
        EditText email = new EditText(this); email.setHint("E-mail"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); layout.addView(email);
        EditText password = new EditText(this); password.setHint("Senha"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); layout.addView(password);
        button(layout, "Entrar", value -> login(email.getText().toString().trim(), password.getText().toString()));
        events = section(layout); actions = section(layout);
        text(layout, "Eventos neste celular"); local = section(layout);
        button(layout, "Verificar atualizacao", value -> update.checkNow());
        ScrollView scroll = new ScrollView(this); scroll.addView(layout); setContentView(scroll);
        // A stored device token means an earlier sign-in, so cleanups are fetched at once.
        if (!token().isEmpty()) work(this::sync);
        refreshLocal();
        // Restores the last opened event's buttons only while signed in and with an event stored.
        if (!token().isEmpty() && !eventId().isEmpty()) showActions();
        // Runs after the views exist, because link() writes into status.
        link(getIntent());
    }

    /**
     * setIntent makes later getIntent() calls see this newest link rather than the one that
     * started the activity.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); link(intent); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) update.onAvailable(); }
    /**
     * shutdownNow interrupts a running task and drops queued ones. Anything they had already
     * posted is dropped by post()'s finishing check.
     */
    @Override protected void onDestroy() { update.close(); worker.shutdownNow(); super.onDestroy(); }

    /**
     * All three return "" when the key is missing, and callers test isEmpty rather than null.
     */
    private String token() { return prefs.getString("deviceToken", ""); }
    private String account() { return prefs.getString("loginAccountId", ""); }
    private String eventId() { return prefs.getString("eventId", ""); }

    /**
     * A failure message from the task is shown as is; a null message falls back to the generic
     * text.
     */
    private void work(Task task) { worker.execute(() -> { try { task.run(); } catch (Exception error) { post(() -> status.setText(error.getMessage() == null ? "Falha inesperada. Tente novamente." : error.getMessage())); } }); }
    /**
     * The check runs when the result is dequeued, not when it is posted, so a result that arrives
     * after the user leaves never touches the views.
     */
    private void post(Runnable result) { main.post(() -> { if (!isFinishing() && !isDestroyed()) result.run(); }); }

    /**
     * The callback commits the new deviceToken synchronously. The token() read that follows
     * therefore verifies the new session, while the token() argument on the same call was read
     * before the login and passes the old one.
     */
    private void login(String email, String password) {
        status.setText("Entrando...");
        work(() -> {
            List<CustomerLoginApi.Event> list = new CustomerLoginApi(base).login(email, password, Build.MODEL, token(),
                    (deviceToken, accountId) -> prefs.edit().putString("deviceToken", deviceToken).putString("loginAccountId", accountId).commit());
            prefs.edit().putString("deviceId", new OfflineSyncCore.HttpDeviceEventsApi(base).verifyDeviceSession(token()).device.id).commit();
            // Each login replaces the event buttons rather than appending to them.
            post(() -> { status.setText(list.isEmpty() ? "Nenhum evento liberado para este celular." : "Escolha um evento."); events.removeAllViews(); for (CustomerLoginApi.Event event : list) button(events, event.name, value -> open(event.id, event.name, event.query)); });
            // Runs after the post is queued; if cleanups change anything, refreshLocal queues one
            // more task behind this one.
            sync();
        });
    }

    /** Applies the server's cleanups of this account's events; runs on the worker. */
    private void sync() throws Exception { if (cleanup.sync(base, token(), account())) refreshLocal(); }

    /** Checks the device's access first; only then the event is stored as the open one. */
    private void open(String id, String name, String slug) {
        // Read on the main thread at click time, so a sign-in finishing later cannot change which
        // account the event is stored under.
        String token = token(), account = account();
        work(() -> {
            // The thrown exception's message reaches status through work(); nothing is stored.
            if (new CustomerLoginApi(base).renewalRequired(token)) throw new CustomerLoginApi.RenewalRequiredException();
            // commit() finishes before the post, so showActions reads the new eventName from
            // prefs.
            prefs.edit().putString("accountId", account).putString("eventId", id).putString("eventName", name).putString("eventSlug", slug).commit();
            post(() -> { status.setText("Evento aberto: " + name); showActions(); });
        });
    }

    /**
     * Ignores launches without data. An unparseable link, no sign-in, or a link for another
     * account only changes the status text.
     */
    private void link(Intent intent) {
        if (intent == null || intent.getData() == null) return;
        EventOpenRequest request = EventOpenRequest.parse(intent.getDataString());
        if (request == null) status.setText("Link de evento invalido.");
        else if (token().isEmpty() || !request.accountId.equals(account())) status.setText("Entre na conta deste evento para abrir o link.");
        else open(request.eventId, request.query, request.query);
    }

    /**
     * The account is captured once, so the rows and their Limpar buttons all act on the account
     * current when the refresh started.
     */
    private void refreshLocal() {
        String account = account();
        work(() -> {
            // Read on the worker; the list is rebuilt on the main thread from the result.
            List<JSONObject> list = cleanup.localEvents(account);
            post(() -> { local.removeAllViews(); for (JSONObject item : list) {
                LinearLayout row = new LinearLayout(this); local.addView(row);
                // Rows without eventName fall back to the eventId.
                TextView name = new TextView(this); name.setText(item.optString("eventName").isEmpty() ? item.optString("eventId") : item.optString("eventName")); row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                Button clean = new Button(this); clean.setText("Limpar"); clean.setAllCaps(false); row.addView(clean);
                // The Limpar task reports, then calls refreshLocal again from the worker, which
                // queues a fresh read so the removed event disappears.
                clean.setOnClickListener(value -> work(() -> { cleanup.cleanLocal(account, item); post(() -> status.setText("Arquivos do evento removidos deste celular.")); refreshLocal(); })); } });
        });
    }

    /**
     * Clearing first keeps repeated opens from stacking buttons, and creates a fresh ImageView, so
     * the previous event's thumbnail is gone.
     */
    private void showActions() {
        actions.removeAllViews();
        text(actions, "Evento: " + prefs.getString("eventName", ""));
        button(actions, "Tirar foto", value -> takePhoto());
        button(actions, "Compartilhar foto", value -> sharePhoto());
        button(actions, "Compartilhar video", value -> shareVideo());
        button(actions, "Downloads", value -> downloads().show());
        photo = new ImageView(this); photo.setAdjustViewBounds(true); actions.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * nameUUIDFromBytes is a deterministic MD5-based UUID. The same "account:event" string, for
     * example "acc_estudio:evt_casamento_ana", always gives the same folder, and different pairs
     * give different folders.
     */
    private File photos() { return new File(getFilesDir(), "photos/" + UUID.nameUUIDFromBytes((account() + ":" + eventId()).getBytes(StandardCharsets.UTF_8))); }

    /**
     * listFiles returns null when the directory is missing. Both that case and no match give null,
     * and callers turn null into a message.
     */
    private static File newest(File directory, String suffix) {
        File[] files = directory.listFiles((folder, name) -> name.endsWith(suffix));
        // Newest by modification time; equal times are broken by the larger name, so the choice
        // does not depend on listing order.
        return files == null || files.length == 0 ? null : Collections.max(Arrays.asList(files), Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
    }

    private void takePhoto() {
        // Request code 1 is matched in onRequestPermissionsResult, which calls takePhoto again
        // after a grant.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[] { Manifest.permission.CAMERA }, 1); return; }
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) throw new IOException("Nenhuma camera");
            String id = ids[0];
            // Picks the first back-facing camera; if none, the first listed id stays chosen.
            for (String candidate : ids) if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING))) { id = candidate; break; }
            CameraCharacteristics info = manager.getCameraCharacteristics(id);
            Size size = PhotoFiles.chooseSize(info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG));
            // getRotation() returns 0 to 3, so multiplying by 90 gives degrees. For example,
            // ROTATION_270 (3) becomes 270.
            int rotation = PhotoGeometry.jpegRotation(info.get(CameraCharacteristics.SENSOR_ORIENTATION), 90 * getWindowManager().getDefaultDisplay().getRotation(),
                    Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(info.get(CameraCharacteristics.LENS_FACING)));
            // Room for one image, since one still is captured per call.
            ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            // Set before openCamera so no update dialog appears while the camera opens. Every
            // failure path and the image listener clear it again.
            capturing = true;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) {
                    // The finally closes camera and reader and clears capturing even if reading
                    // the buffer fails. savePhoto only queues work, so closing right away does not
                    // cut off the save.
                    reader.setOnImageAvailableListener(source -> { try (Image image = source.acquireNextImage()) { ByteBuffer buffer = image.getPlanes()[0].getBuffer(); byte[] jpeg = new byte[buffer.remaining()]; buffer.get(jpeg); savePhoto(jpeg); } finally { camera.close(); reader.close(); capturing = false; } }, main);
                    try {
                        camera.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override public void onConfigured(CameraCaptureSession session) {
                                // JPEG_ORIENTATION carries the rotation computed above, so the
                                // camera writes the turn into the file.
                                try { CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE); request.addTarget(reader.getSurface()); request.set(CaptureRequest.JPEG_ORIENTATION, rotation); session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                                    @Override public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) { cameraFailed(camera, reader); } }, main); }
                                catch (Exception error) { cameraFailed(camera, reader); }
                            }
                            @Override public void onConfigureFailed(CameraCaptureSession session) { cameraFailed(camera, reader); }
                        }, main);
                    } catch (Exception error) { cameraFailed(camera, reader); }
                }
                @Override public void onDisconnected(CameraDevice camera) { cameraFailed(camera, reader); }
                @Override public void onError(CameraDevice camera, int error) { cameraFailed(camera, reader); }
            }, main);
        } catch (Exception error) { capturing = false; status.setText("Nao foi possivel abrir a camera."); }
    }

    /**
     * A denial, or an empty result from a cancelled request, does nothing.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { if (code == 1 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) takePhoto(); }

    /**
     * Closes both camera objects and ends the capture flag, so the next takePhoto starts fresh.
     */
    private void cameraFailed(CameraDevice camera, ImageReader reader) { camera.close(); reader.close(); capturing = false; status.setText("Nao foi possivel tirar a foto. Tente novamente."); }

    /** The camera's JPEG: saved in the event's folder with its overlay, shown, then the download package is updated. */
    void savePhoto(byte[] jpeg) {
        // Captured before queuing, so switching events while the save waits does not redirect it.
        File folder = photos(); String account = account(), event = eventId();
        work(() -> {
            // Overlays sit in a cache folder keyed by the sha of account and event. Sorting by
            // path makes the first overlay by name the one applied, and a missing folder means no
            // overlay.
            File[] overlays = new File(getCacheDir(), "event-overlays/" + EventCleanupSync.sha(account) + "/" + EventCleanupSync.sha(event)).listFiles(File::isFile);
            if (overlays != null) Arrays.sort(overlays);
            // The isDirectory check avoids treating an existing folder as a failure, since mkdirs
            // returns false when nothing is created.
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Nao foi possivel salvar a foto.");
            Bitmap thumbnail = PhotoFiles.thumbnail(PhotoFiles.write(folder, jpeg, overlays == null || overlays.length == 0 ? null : overlays[0]));
            post(() -> { photo.setImageBitmap(thumbnail); status.setText("Foto salva."); });
            // Runs after the thumbnail post, on the same worker, so the package update follows the
            // new file.
            downloads().syncAutomatic();
        });
    }

    private void sharePhoto() {
        File folder = photos(); String token = token(), event = eventId();
        work(() -> {
            // Only .jpg files count, so photos still in .pending are never shared.
            File newest = newest(folder, ".jpg");
            if (newest == null) throw new IOException("Tire uma foto antes de compartilhar.");
            // The server returns a link, which is shared as plain text rather than the image
            // itself.
            String link = PhotoShareApi.share(base, token, event, newest);
            post(() -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "Compartilhar foto")));
        });
    }

    private void shareVideo() {
        String account = account(), event = eventId();
        work(() -> {
            // Picks the newest .mp4 in the account and event's final-mp4 folder.
            File video = newest(new File(getFilesDir(), "final-mp4/" + account + "/" + event), ".mp4");
            if (video == null) throw new IOException("Nenhum video final deste evento neste celular.");
            // A same-named earlier copy is replaced (REPLACE_EXISTING), so the provider serves the
            // current bytes.
            File copy = new File(getFilesDir(), FinalMp4FileProvider.ROOT_SEGMENT + "/" + video.getName());
            if (!copy.getParentFile().isDirectory() && !copy.getParentFile().mkdirs()) throw new IOException("Nao foi possivel preparar o video.");
            Files.copy(video.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Uri uri = FinalMp4FileProvider.contentUriFor(this, copy);
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the content URI.
            post(() -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(FinalMp4FileProvider.MIME_TYPE).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Compartilhar video")));
        });
    }

    /**
     * Built fresh on each call, so it reflects the prefs and event current at that moment; collect
     * and qr are passed in as callbacks.
     */
    private EventDownloadsDialog downloads() {
        return new EventDownloadsDialog(this, prefs, base, account(), prefs.getString("deviceId", ""), eventId(), prefs.getString("eventName", ""), token(), this::collect, MainActivity::qr);
    }

    /** Photos of the event's folder (pending ones confirmed first) and the media queue's items of this event. */
    private EventDownloadsDialog.Selection collect() throws Exception {
        File folder = photos(); String account = account(), event = eventId();
        // Runs before the .jpg listing. The test with photo_1.jpg and photo_2.pending expects both
        // counted as photos.
        File[] pending = folder.listFiles((directory, name) -> name.endsWith(".pending"));
        if (pending != null) for (File file : pending) PhotoFiles.confirm(file);
        List<File> photos = new ArrayList<>(); long bytes = 0;
        File[] jpegs = folder.listFiles((directory, name) -> name.endsWith(".jpg"));
        // Sorted by name for a stable order; bytes sums the photo sizes.
        if (jpegs != null) { Arrays.sort(jpegs); for (File file : jpegs) { photos.add(file); bytes += file.length(); } }
        List<String> ids = new ArrayList<>(); int waiting = 0;
        // A missing items array leaves ids empty and waiting at 0.
        JSONArray items = EventCleanupSync.read(new File(getFilesDir(), "android-gallery-send-offline-queue.json")).optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!account.equals(item.optString("accountId")) || !event.equals(item.optString("eventId"))) continue;
            // An item without mediaItemId is counted as waiting and adds no bytes. For example,
            // one item with an id and byteSize 2097152 plus one without gives ids of size 1,
            // waiting 1 and 2097152 bytes.
            if (item.optString("mediaItemId").isEmpty()) waiting++; else { ids.add(item.getString("mediaItemId")); bytes += item.optLong("byteSize"); }
        }
        return new EventDownloadsDialog.Selection(ids, bytes, waiting, photos);
    }

    private static Bitmap qr(String link, int size) {
        try {
            // Asks for a size by size matrix; the bitmap takes the matrix's actual width and
            // height.
            BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth(), height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Row-major fill. With width 200, the module at x 3, y 2 lands at index 403.
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException error) {
            // WriterException is checked, so it is rethrown unchecked.
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Converts dp to pixels with rounding. At density 2.0, 18 becomes 36.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Returns the view so callers such as onCreate can keep it for later text changes.
     */
    private TextView text(LinearLayout parent, String value) { TextView view = new TextView(this); view.setText(value); view.setPadding(0, dp(8), 0, dp(8)); parent.addView(view); return view; }
    private LinearLayout section(LinearLayout parent) { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); parent.addView(view); return view; }
    private void button(LinearLayout parent, String label, View.OnClickListener click) {
        Button view = new Button(this); view.setText(label); view.setAllCaps(false); view.setOnClickListener(click);
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
