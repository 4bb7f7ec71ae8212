/*
 * Uploads one saved photo file to the server for an event and checks that the server's JSON reply
 * echoes the same photo id and byte size. The single static method validates the inputs, builds
 * the endpoint from the base URL, the event id and a photo id taken from the file name, and
 * streams the file as a fixed-length POST body. It then reads a bounded reply. Every failure
 * reaches the caller as an IOException.
 */
package br.com.midador;

import br.com.midador.offline.OfflineSyncCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class EventPhotoUploadApi {
    static void upload(String baseUrl, String token, String eventId,
                       File file) throws IOException {
        // The token must be non-null, because it is dereferenced before any check, while a null
        // eventId is rejected here with the login message.
        if (token.isEmpty() || eventId == null || eventId.isEmpty()) {
            throw new IOException("Entre no evento para enviar as fotos.");
        }
        // The limit is 24 MiB (25,165,824 bytes). Empty files are refused too, so the later
        // byteSize comparison always checks a positive length.
        if (!file.isFile() || file.length() == 0
                || file.length() > 24L * 1024 * 1024) {
            throw new IOException("Foto indisponivel ou muito grande para envio.");
        }
        // Only one trailing ".jpg" or ".pending" is removed, so "photo_1_ab.jpg" becomes
        // "photo_1_ab". Any other name is used whole as the id.
        String photoId = file.getName().replaceFirst("\\.(jpg|pending)$", "");
        // Trailing slashes are trimmed from the base so the path does not gain a double slash.
        // Both ids are form-encoded, so a "/" inside them cannot add path segments.
        URL url = new URL(baseUrl.replaceAll("/+$", "")
                + "/v1/device/events/" + URLEncoder.encode(eventId, "UTF-8")
                + "/downloads/photos/" + URLEncoder.encode(photoId, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // A 3xx reply is not followed; it fails the 200/201 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(45_000);
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "image/jpeg");
        // The header value comes from OfflineSyncCore.eventGeneration applied to the request path.
        // Like every header, it has to be set before the output stream is opened.
        c.setRequestProperty("X-VibeStar-Event-Generation",
                OfflineSyncCore.eventGeneration.apply(url.getPath()));
        c.setDoOutput(true);
        // Content-Length is sent up front and the body is streamed without being buffered in
        // memory, so the bytes written must match file.length().
        c.setFixedLengthStreamingMode(file.length());
        try {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = c.getOutputStream()) {
                byte[] buffer = new byte[32 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // Reading the status only after the body stream is closed completes the request.
            int status = c.getResponseCode();
            if (status != 200 && status != 201) {
                throw new IOException(status == 404
                        ? "O servidor ainda nao oferece fotos no ZIP. Atualize o servidor antes de usar este app."
                        : "Nao foi possivel enviar a foto. Verifique a conexao e tente novamente.");
            }
            // Response body is capped at 16 KiB.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The size is checked before each write, so the body never exceeds 16,384
                    // bytes. For example, 14,000 bytes held plus a 4,096-byte chunk fails.
                    if (body.size() + n > 16 * 1024) throw new IOException("Resposta invalida");
                    body.write(buffer, 0, n);
                }
            }
            JSONObject uploaded = new JSONObject(
                    new String(body.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONObject("data");
            // optString gives "" and optLong gives 0 when a field is missing, so a reply without
            // either field fails this comparison.
            if (!photoId.equals(uploaded.optString("photoId"))
                    || uploaded.optLong("byteSize") != file.length()) {
                throw new IOException("Resposta de foto invalida");
            }
        } catch (JSONException | IllegalArgumentException malformed) {
            // The parse error is kept as the cause.
            throw new IOException("Resposta invalida do servidor", malformed);
        } finally {
            // Runs on success and on every failure path.
            c.disconnect();
        }
    }
}
