/*
 * Uploads a JPEG file to the server as a shareable photo of an event and returns the public link
 * the server issues for it. The call checks its inputs, then builds the endpoint from the base
 * URL, the event id and a photo id taken from the file name. It streams the file as a fixed-length
 * POST and accepts only status 200 or 201. It then reads a response of at most 16 KiB, takes
 * `data.url` from its JSON and returns that link only if it passes a strict shape check. JSON and
 * URI parse errors become `IOException`, and the connection is disconnected on every path.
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
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class PhotoShareApi {
    static String share(String baseUrl, String token, String eventId, File source) throws IOException {
        if (token.isEmpty() || eventId == null || eventId.isEmpty()) {
            throw new IOException("Entre no evento para compartilhar a foto.");
        }
        // The upper limit is 24 MiB, which is 25,165,824 bytes. An empty file is rejected because
        // its length becomes the fixed Content-Length below.
        if (!source.isFile() || source.length() == 0 || source.length() > 24L * 1024 * 1024) {
            throw new IOException("Foto indisponivel ou muito grande para envio.");
        }
        // Only a trailing ".jpg" or ".pending" is removed, and only once. For example,
        // "a1.pending" gives "a1" and "a1.jpg.pending" gives "a1.jpg".
        String photoId = source.getName().replaceFirst("\\.(jpg|pending)$", "");
        URL url = new URL(baseUrl.replaceAll("/+$", "") + "/v1/device/events/" + URLEncoder.encode(eventId, "UTF-8") +
                "/photos/" + URLEncoder.encode(photoId, "UTF-8") + "/share");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A redirect is not followed, so a 3xx answer fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "image/jpeg");
        // The header value is derived from the path of the already built URL, so it has to be
        // computed after the URL exists.
        connection.setRequestProperty("X-VibeStar-Event-Generation",
                OfflineSyncCore.eventGeneration.apply(url.getPath()));
        connection.setDoOutput(true);
        // The body is streamed with the file's length as Content-Length, so the copy loop has to
        // write exactly that many bytes.
        connection.setFixedLengthStreamingMode(source.length());
        try {
            try (InputStream input = new FileInputStream(source); OutputStream output = connection.getOutputStream()) {
                byte[] buffer = new byte[32768];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    output.write(buffer, 0, count);
                }
            }
            // The response code is read only after the output stream has been closed by the
            // try-with-resources, which completes the request body.
            int status = connection.getResponseCode();
            if (status != 200 && status != 201) {
                throw new IOException(status == 404 ? "O servidor ainda nao oferece compartilhamento de fotos." :
                        "Nao foi possivel compartilhar. Verifique a conexao e o acesso ao evento.");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    // The response is capped at 16 KiB (16,384 bytes). For example, with 14,000
                    // bytes already held, a 4,096-byte read pushes the total past the cap and
                    // aborts.
                    if (body.size() + count > 16 * 1024) throw new IOException("Resposta invalida");
                    body.write(buffer, 0, count);
                }
            }
            String shareUrl = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8))
                    .getJSONObject("data").getString("url");
            URI shareUri = URI.create(shareUrl);
            // The link must use https, have a host and no user info, and its path must be
            // "/v1/photo-shares/" followed by exactly 43 characters from A–Z, a–z, 0–9, "_" or
            // "-".
            if (!"https".equals(shareUri.getScheme()) || shareUri.getHost() == null ||
                    shareUri.getUserInfo() != null || !shareUri.getPath().matches("/v1/photo-shares/[A-Za-z0-9_-]{43}")) {
                throw new IOException("Link de foto invalido");
            }
            return shareUrl;
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException("Resposta invalida do servidor", exception);
        } finally {
            connection.disconnect();
        }
    }
}
