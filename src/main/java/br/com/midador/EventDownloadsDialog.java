/*
 * Shows a dialog that gathers an event's local videos and photos, asks the server to build a
 * downloadable ZIP of them, and then shows the returned link as a QR code with copy, share and
 * revoke actions. A single-thread worker runs collection, photo uploads and HTTP calls. A
 * main-looper handler applies each result to the views and schedules later polls, and dismissing
 * the dialog stops both. The request key and a fingerprint of the last submitted selection are
 * kept in SharedPreferences under a per-account, per-device, per-event scope, so reopening the
 * dialog resumes polling the same package. syncAutomatic re-submits changed files on the calling
 * thread without any views.
 */
package br.com.midador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.midador.offline.OfflineSyncCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventDownloadsDialog {
    /**
     * Called on the worker thread by show and refreshSelection, but on the caller's thread by
     * syncAutomatic.
     */
    interface Source { Selection collect() throws Exception; }
    /**
     * Renders the link into a square bitmap of the given pixel size; an IllegalArgumentException
     * from it only hides the image.
     */
    interface Qr { Bitmap render(String link, int size); }

    /**
     * Snapshot of what a package would contain: video ids, their total byte size, a count of files
     * left out as pending, and photo files. count() adds videos and photos and is checked against
     * the 500-file limit.
     */
    static final class Selection {
        final List<String> ids; final long bytes; final int pending; final List<File> photos;
        int count() { return ids.size() + photos.size(); }
        /**
         * Each id is the file name with one trailing ".jpg" removed, so "abc.jpg" becomes "abc";
         * any other name is kept whole.
         */
        JSONArray photoIds() { JSONArray value = new JSONArray(); for (File photo : photos) value.put(photo.getName().replaceFirst("\\.jpg$", "")); return value; }
        Selection(List<String> ids, long bytes, int pending) { this(ids, bytes, pending, Collections.emptyList()); }
        Selection(List<String> ids, long bytes, int pending, List<File> photos) { this.ids = ids; this.bytes = bytes; this.pending = pending; this.photos = photos; }
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * scope prefixes both preference entries, "-key" and "-items".
     */
    private final String base, eventId, eventName, token, scope;
    private final Source source;
    private final Qr qr;
    /**
     * Every view change runs on this handler; callbacks posted here also carry the polling and
     * refresh timers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread serializes collection and requests so two of them never run at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Empty when no package exists; otherwise it is the value persisted under scope + "-key".
     */
    private String key;
    private String link;
    private Selection selection;
    /**
     * Set by execute until its result is posted back; create, poll, revoke and refreshSelection
     * return early while it is true.
     */
    private boolean busy;
    /**
     * Volatile because the worker reads it between photo uploads.
     */
    private volatile boolean closed;

    private AlertDialog dialog;
    private ProgressBar progress;
    private TextView message;
    private ImageView image;
    private Button generate, copy, share, revoke;

    EventDownloadsDialog(Activity activity, SharedPreferences prefs, String base, String accountId, String deviceId, String eventId, String eventName, String token, Source source, Qr qr) {
        this.activity = activity; this.prefs = prefs; this.base = base; this.eventId = eventId; this.eventName = eventName; this.token = token; this.source = source; this.qr = qr;
        this.scope = "event-download-" + accountId + "-" + deviceId + "-" + eventId;
        // Restoring the stored key lets show() poll an existing package instead of offering a new
        // one.
        this.key = prefs.getString(scope + "-key", "");
    }

    /**
     * Converts dp to pixels, e.g. 230 at density 2.0 gives 460.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private Button button(LinearLayout parent, String label) {
        Button value = new Button(activity); value.setText(label); value.setAllCaps(false); value.setMinHeight(dp(44));
        parent.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return value;
    }

    /**
     * Every posted callback checks this first. It turns false after dismissal, when the activity
     * finishes or is destroyed, or when the stored deviceToken no longer equals the token this
     * dialog was built with.
     */
    private boolean current() { return !closed && !activity.isFinishing() && !activity.isDestroyed() && token.equals(prefs.getString("deviceToken", "")); }

    void show() {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(18), dp(8), dp(18), dp(12));
        TextView title = new TextView(activity); title.setText(eventName); title.setTextSize(16); layout.addView(title);
        message = new TextView(activity); message.setText("Conferindo fotos e videos deste celular..."); message.setPadding(0, dp(12), 0, dp(12)); layout.addView(message);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); layout.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(12)));
        image = new ImageView(activity); image.setContentDescription("QR Code para baixar as fotos e os videos do evento"); image.setVisibility(View.GONE); image.setAdjustViewBounds(true); layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(230)));
        generate = button(layout, "Gerar ZIP e QR Code"); generate.setEnabled(false); generate.setTextColor(Color.rgb(16, 84, 61));
        copy = button(layout, "Copiar link"); copy.setVisibility(View.GONE);
        share = button(layout, "Compartilhar link"); share.setVisibility(View.GONE);
        revoke = button(layout, "Revogar link"); revoke.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
        dialog = new AlertDialog.Builder(activity).setTitle("Downloads").setView(scroll).setNegativeButton("Fechar", null).create();
        // Dismissal drops pending timers and stops the worker from taking new tasks; closed also
        // makes a running upload loop throw before its next photo.
        dialog.setOnDismissListener(value -> { closed = true; handler.removeCallbacksAndMessages(null); worker.shutdown(); }); dialog.show();
        generate.setOnClickListener(value -> create()); copy.setOnClickListener(value -> { if (link != null) { ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE); clipboard.setPrimaryClip(ClipData.newPlainText("Download do evento", link)); message.setText("Link copiado. Quem receber podera baixar as fotos e os videos."); } });
        share.setOnClickListener(value -> { if (link != null) { Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain"); intent.putExtra(Intent.EXTRA_TEXT, "Fotos e videos do evento " + eventName + "\n" + link); try { activity.startActivity(Intent.createChooser(intent, "Compartilhar download")); } catch (ActivityNotFoundException error) { message.setText("Use Copiar link para compartilhar."); } } });
        revoke.setOnClickListener(value -> new AlertDialog.Builder(activity).setTitle("Revogar este link?").setMessage("O cliente nao podera mais baixar este pacote. As fotos e os videos originais permanecem salvos.").setNegativeButton("Cancelar", null).setPositiveButton("Revogar", (item, which) -> revoke()).show());
        // Collects off the main thread. When a key was restored, it polls at once so the package
        // state replaces the generate prompt.
        worker.execute(() -> { try { Selection value = source.collect(); handler.post(() -> { if (!current()) return; selection = value; progress.setVisibility(View.GONE); renderSelection(); if (!key.isEmpty()) poll(); }); } catch (Exception error) { handler.post(() -> { if (!current()) return; progress.setVisibility(View.GONE); message.setText("Nao foi possivel conferir as fotos e os videos. Feche e tente novamente."); }); } });
    }

    /**
     * Video ids as a JSON array, plus "|photos:" and the photo ids only when photos exist. For
     * example, video v1 with photo p1 gives ["v1"]|photos:["p1"]. Order matters, so the same items
     * in another order count as changed.
     */
    private String fingerprint() { return new JSONArray(selection.ids).toString() + (selection.photos.isEmpty() ? "" : "|photos:" + selection.photoIds().toString()); }

    private void renderSelection() {
        // Bytes are shown in MiB: 5242880 gives "5.0 MB".
        message.setText(selection.ids.size() + " videos e " + selection.photos.size() + " fotos - " + String.format(Locale.getDefault(), "%.1f MB", selection.bytes / 1048576D) + (selection.pending > 0 ? "\n" + selection.pending + " arquivos pendentes nao serao incluidos." : "") + "\nOriginais preservados. Link valido por 7 dias. Quem tiver o link podera baixar. Requer internet e servidor disponivel.");
        // Both limits are inclusive: 500 files and 10737418240 bytes (10 GiB). update and
        // syncAutomatic repeat the same check.
        boolean withinLimit = selection.count() <= 500 && selection.bytes <= 10737418240L;
        generate.setEnabled(selection.count() > 0 && withinLimit);
        if (!withinLimit) message.append("\nLimite: 500 arquivos ou 10 GB por pacote.");
    }

    private void create() {
        if (busy || selection == null || !current()) return;
        // A key is made only when none exists. The commit is synchronous, so a key that failed to
        // persist is dropped before any request can use it.
        if (key.isEmpty()) {
            // Two hyphen-free UUIDs give a 64-hex-character key.
            key = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            if (!prefs.edit().putString(scope + "-key", key).putString(scope + "-items", fingerprint()).commit()) { key = ""; message.setText("Nao foi possivel salvar o pedido. Tente novamente."); return; }
        }
        // Every POST sends the persisted key with recoverExisting, so a re-submit after reopening
        // uses the same key rather than a new one.
        try { execute("POST", "", new JSONObject().put("key", key).put("recoverExisting", true).put("itemIds", new JSONArray(selection.ids)).put("photoIds", selection.photoIds()), false); }
        catch (Exception error) { message.setText("Nao foi possivel preparar o pedido."); }
    }

    private void poll() { if (!busy && current()) execute("GET", "/" + key, null, false); }
    /**
     * removeAfter makes a successful DELETE wipe the local key and views.
     */
    private void revoke() { if (busy || !current()) return; execute("DELETE", "/" + key, null, true); }

    /**
     * The photos are uploaded one by one before a POST. The worker then sends the request and
     * posts the outcome. On success, a POST saves the fingerprint and hands the response to
     * update, and a DELETE clears state. A Missing error (404) also clears state so a new package
     * can be generated. Any other IOException shows its own message; other failures show a generic
     * one.
     */
    private void execute(String method, String suffix, JSONObject body, boolean removeAfter) {
        busy = true; generate.setEnabled(false); revoke.setEnabled(false); progress.setVisibility(View.VISIBLE); progress.setIndeterminate(true);
        worker.execute(() -> { try {
            if ("POST".equals(method) && selection != null) {
                for (int index = 0; index < selection.photos.size(); index++) {
                    if (closed || !token.equals(prefs.getString("deviceToken", ""))) throw new IOException("Envio interrompido. Reabra Downloads para tentar novamente.");
                    // sent is a per-iteration copy for the lambda; the second of three photos
                    // shows "Enviando foto 2 de 3".
                    int sent = index + 1; handler.post(() -> { if (current()) message.setText("Enviando foto " + sent + " de " + selection.photos.size() + ".\nMantenha Downloads aberto. As fotos originais permanecem no celular."); });
                    EventPhotoUploadApi.upload(base, token, eventId, selection.photos.get(index));
                }
                // Rechecked after the last upload so no request goes out for a closed dialog or
                // changed account.
                if (closed || !token.equals(prefs.getString("deviceToken", ""))) throw new IOException("Envio interrompido.");
            }
            JSONObject response = request(method, suffix, body); handler.post(() -> {
            // The fingerprint is stored only after the server accepted the POST, so a failed
            // submit still counts as a change later.
            if (!current()) return; busy = false; revoke.setEnabled(true); if (removeAfter) { clear(); renderSelection(); } else { if ("POST".equals(method)) prefs.edit().putString(scope + "-items", fingerprint()).apply(); update(response); } });
        } catch (Exception error) { handler.post(() -> { if (!current()) return; busy = false; progress.setVisibility(View.GONE); revoke.setEnabled(true); if (error instanceof Missing) { clear(); renderSelection(); message.append("\nLink anterior expirado ou indisponivel. Gere um novo pacote."); } else { generate.setEnabled(selection != null && selection.count() > 0); generate.setText("Tentar novamente"); message.setText(error instanceof IOException ? error.getMessage() : "Nao foi possivel preparar o pacote. Tente novamente."); } }); } });
    }

    /**
     * Cancels scheduled polls and refreshes, removes both preference entries asynchronously, and
     * resets the views to the state before a package existed.
     */
    private void clear() { handler.removeCallbacksAndMessages(null); prefs.edit().remove(scope + "-key").remove(scope + "-items").apply(); key = ""; link = null; image.setVisibility(View.GONE); copy.setVisibility(View.GONE); share.setVisibility(View.GONE); revoke.setVisibility(View.GONE); progress.setVisibility(View.GONE); generate.setVisibility(View.VISIBLE); generate.setText("Gerar ZIP e QR Code"); }

    /**
     * "ready" shows the link, "failed" offers a retry, and any other status counts as in progress
     * and is polled again after 2 s.
     */
    private void update(JSONObject response) {
        String status = response.optString("status"); revoke.setVisibility(View.VISIBLE);
        if ("ready".equals(status)) {
            String downloadLink = response.optString("url");
            // Only a URL under base + "/v1/event-downloads/" is accepted; otherwise link stays
            // unset and copy and share stay hidden.
            if (!downloadLink.startsWith(base + "/v1/event-downloads/")) { message.setText("Endereco de download invalido."); progress.setVisibility(View.GONE); return; }
            link = downloadLink; try { image.setImageBitmap(qr.render(downloadLink, dp(230))); image.setVisibility(View.VISIBLE); } catch (IllegalArgumentException ignored) { image.setVisibility(View.GONE); } progress.setVisibility(View.GONE);
            copy.setVisibility(View.VISIBLE); share.setVisibility(View.VISIBLE); generate.setVisibility(View.GONE);
            // If expiresAt does not parse as an ISO instant, the raw string is shown.
            String expiresAt = response.optString("expiresAt"); try { expiresAt = Instant.parse(expiresAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")); } catch (Exception ignored) {}
            // videoCount falls back to count when the response lacks it.
            message.setText(response.optInt("videoCount", response.optInt("count")) + " videos e " + response.optInt("photoCount") + " fotos - " + String.format(Locale.getDefault(), "%.1f MB", response.optLong("byteSize") / 1048576D) + "\nLink valido ate " + expiresAt + ".\nQuem tiver o link podera baixar as fotos e os videos.");
            // If local files differ from the last submitted fingerprint and fit the limits, the
            // package is re-submitted at once with the same key. Otherwise a re-collection runs
            // after 5 s and ends in a poll, so a ready package keeps being checked.
            if (!fingerprint().equals(prefs.getString(scope + "-items", "")) && selection.count() > 0 && selection.count() <= 500 && selection.bytes <= 10737418240L) {
                message.append("\nAtualizando arquivos automaticamente. O link e o QR Code continuam os mesmos.");
                create();
            } else {
                handler.postDelayed(this::refreshSelection, 5000);
                if (selection.pending > 0) message.append("\n" + selection.pending + " arquivos pendentes na Galeria ainda precisam terminar o processamento.");
            }
        } else if ("failed".equals(status)) { progress.setVisibility(View.GONE); message.setText("Falha ao montar o ZIP. Confira se as fotos e os videos estao prontos e tente novamente."); generate.setEnabled(true); generate.setText("Tentar novamente"); }
        else { progress.setIndeterminate(false); progress.setMax(Math.max(1, response.optInt("count"))); progress.setProgress(response.optInt("completed")); message.setText((response.optBoolean("updating") ? "Atualizando arquivos: " : "Preparando ZIP: ") + response.optInt("completed") + " de " + response.optInt("count") + " arquivos.\nVoce pode fechar e retornar a Downloads para acompanhar."); handler.postDelayed(this::poll, 2000); }
    }

    /**
     * Re-collects, then polls with the new selection; if collection throws, it retries after 15 s.
     */
    private void refreshSelection() { if (busy || !current()) return; worker.execute(() -> { try { Selection value = source.collect(); handler.post(() -> { if (!current()) return; selection = value; poll(); }); } catch (Exception error) { handler.postDelayed(this::refreshSelection, 15000); } }); }

    /**
     * Blocks the calling thread for all network work. It returns early with no key, an empty or
     * oversized selection, or an unchanged fingerprint. The first GET throws Missing on 404, which
     * ends the sync before any upload. The stored key is rechecked before each upload and before
     * the POST, so a clear elsewhere stops it. Errors are swallowed, and the worker is always shut
     * down.
     */
    void syncAutomatic() {
        try {
            if (key.isEmpty() || !current() || (selection = source.collect()).count() == 0 || selection.count() > 500 || selection.bytes > 10737418240L || fingerprint().equals(prefs.getString(scope + "-items", ""))) return;
            request("GET", "/" + key, null);
            for (File photo : selection.photos) {
                if (!current() || !key.equals(prefs.getString(scope + "-key", ""))) return;
                EventPhotoUploadApi.upload(base, token, eventId, photo);
            }
            if (current() && key.equals(prefs.getString(scope + "-key", ""))) {
                request("POST", "", new JSONObject().put("key", key).put("recoverExisting", true).put("itemIds", new JSONArray(selection.ids)).put("photoIds", selection.photoIds()));
                if (key.equals(prefs.getString(scope + "-key", ""))) prefs.edit().putString(scope + "-items", fingerprint()).apply();
            }
        } catch (Exception ignored) { } finally { worker.shutdown(); }
    }

    /**
     * Marks an HTTP 404 so callers can tell a vanished package from other failures.
     */
    private static final class Missing extends IOException {}

    /**
     * Calls base + "/v1/device/events/" + eventId + "/downloads" + suffix, where suffix is empty
     * for POST and "/" + key otherwise. The token is checked before connecting. It returns the
     * "data" object of the JSON reply.
     */
    private JSONObject request(String method, String suffix, JSONObject body) throws Exception {
        if (!token.equals(prefs.getString("deviceToken", ""))) throw new IOException("A conta mudou. Abra Downloads novamente.");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v1/device/events/" + eventId + "/downloads" + suffix).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so a 3xx lands in the non-2xx error branch.
        connection.setInstanceFollowRedirects(false);
        // The header value comes from OfflineSyncCore for this event's path.
        connection.setRequestProperty("X-VibeStar-Event-Generation", OfflineSyncCore.eventGeneration.apply("/v1/device/events/" + eventId));
        connection.setRequestMethod(method); connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
            connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // 404 is tested before the generic range so it becomes Missing.
        if (status == 404) throw new Missing();
        if (status == 401 || status == 403) throw new IOException("Entre na sua conta novamente e confira a validade do acesso.");
        if (status == 429) throw new IOException("Muitas tentativas. Aguarde um minuto e tente novamente.");
        if (status < 200 || status >= 300) {
            String error = "Não foi possível gerar o pacote. Confira a conexão e tente novamente.";
            // Reads at most 8192 bytes of the error body and stops at the first chunk that would
            // pass that size. Known error codes map to fixed texts; otherwise a non-empty server
            // message is used. Any read or parse failure keeps the generic text.
            try (InputStream input = connection.getErrorStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { if (input != null) { byte[] buffer = new byte[1024]; int count; while ((count = input.read(buffer)) != -1 && output.size() + count <= 8192) output.write(buffer, 0, count); JSONObject value = new JSONObject(output.toString("UTF-8")).optJSONObject("error"); if (value != null) { String code = value.optString("code"); if ("download_updating".equals(code)) error = "O pacote está sendo atualizado. Aguarde alguns instantes e tente novamente. Seus arquivos e o link anterior estão preservados."; else if ("download_limit".equals(code)) error = "Limite de pacotes ativos ou de armazenamento atingido. Seus arquivos estão preservados. Gerencie os links anteriores antes de criar outro pacote."; else if (!value.optString("message").isEmpty()) error = value.optString("message"); } } } catch (Exception ignored) { }
            throw new IOException(error);
        }
        // The success body is capped at 65536 bytes. A reply without "data" throws JSONException,
        // which callers show as a generic failure.
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > 65536) throw new IOException("Resposta invalida."); output.write(buffer, 0, count); } return new JSONObject(output.toString("UTF-8")).getJSONObject("data"); }
        } catch (SocketTimeoutException error) { throw new IOException("Tempo esgotado. Reabra Downloads para retomar o pedido."); } finally { connection.disconnect(); }
    }
}
