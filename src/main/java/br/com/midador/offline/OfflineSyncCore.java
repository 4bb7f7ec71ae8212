/*
 * Checks and normalizes the API base URL and performs the device calls: pairing, session check and
 * the list of assigned events. Each call goes through one request helper, which sends JSON with an
 * optional bearer token, refuses redirects, limits the response size and turns a non-2xx status
 * into ApiException. Missing or mistyped JSON fields surface as IOException with a generic
 * message. The static eventGeneration field is shared state that other classes assign and read.
 */
package br.com.midador.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device side of the app's API: base URL rules, device pairing, device session and the events
 * assigned to this phone.
 */
public final class OfflineSyncCore {
    /**
     * Only static members and nested classes; no instances.
     */
    private OfflineSyncCore() {}

    /**
     * Returns the stored generation of the event a device request path belongs to, sent as
     * X-VibeStar-Event-Generation. MainActivity points it at EventCleanupSync.generation.
     */
    public static volatile Function<String, String> eventGeneration = path -> "";

    /**
     * Trims and strips trailing slashes. Accepts https, or http only for a loopback or
     * private-network address, so a plain-text API never leaves the local network.
     */
    public static String normalizePrivateHttpBaseUrl(String value) {
        // A null value becomes "", which then fails the host check. Every trailing slash is
        // removed, so a base ending in "//" loses both and paths can be appended directly.
        String url = value == null ? "" : value.trim().replaceAll("/+$", "");
        URI uri;
        // A URISyntaxException becomes IllegalArgumentException, the same type as the other
        // rejections.
        try { uri = new URI(url); } catch (Exception invalid) { throw new IllegalArgumentException("URL invalida", invalid); }
        String host = uri.getHost();
        // A URL without a host, for example one missing its scheme, is rejected. So is one
        // carrying user info, a query or a fragment, because paths are later appended to it as
        // text.
        if (host == null || host.isEmpty() || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new IllegalArgumentException("URL invalida");
        if ("https".equalsIgnoreCase(uri.getScheme())) return url;
        // Plain http passes only when privateHost accepts the host.
        if ("http".equalsIgnoreCase(uri.getScheme()) && privateHost(host)) return url;
        throw new IllegalArgumentException("Use https ou um endereco da rede local");
    }

    private static boolean privateHost(String host) {
        if ("localhost".equalsIgnoreCase(host)) return true;
        // Bracketed IPv6 hosts lose their brackets before parsing.
        String literal = host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
        // Only literal addresses are checked, so no name is ever resolved here.
        if (!literal.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") && !literal.contains(":")) return false;
        try {
            InetAddress address = InetAddress.getByName(literal);
            // Loopback and site-local cover 127/8, 10/8, 172.16/12 and 192.168/16 for IPv4. The
            // mask on the first byte adds IPv6 fc00::/7; for example, a first byte of 0xfd gives
            // 0xfd & 0xfe = 0xfc.
            return address.isLoopbackAddress() || address.isSiteLocalAddress()
                    || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc);
        } catch (IOException invalid) {
            return false;
        }
    }

    /** An API error: the HTTP status and the server's error message. */
    public static final class ApiException extends IOException {
        /**
         * The HTTP status, for example 401, so callers can react to it apart from the message.
         */
        private final int statusCode;
        public ApiException(int statusCode, String message) { super(message); this.statusCode = statusCode; }
        public int statusCode() { return statusCode; }
    }

    public static final class DevicePairingDevice {
        public final String id, accountId;
        /**
         * getString throws JSONException on a missing id or accountId; callers turn that into
         * IOException.
         */
        DevicePairingDevice(JSONObject device) throws JSONException { id = device.getString("id"); accountId = device.getString("accountId"); }
    }

    public static final class DevicePairingResult {
        public final String token;
        public final DevicePairingDevice device;
        DevicePairingResult(String token, DevicePairingDevice device) { this.token = token; this.device = device; }
    }

    public static final class DeviceSession {
        public final DevicePairingDevice device;
        DeviceSession(DevicePairingDevice device) { this.device = device; }
    }

    public static final class AssignedEvent {
        public final String id;
        AssignedEvent(String id) { this.id = id; }
    }

    public static final class HttpDeviceEventsApi {
        private final String base;

        /**
         * Validated again here, so an instance always holds a normalized base.
         */
        public HttpDeviceEventsApi(String base) { this.base = normalizePrivateHttpBaseUrl(base); }

        /**
         * POST with no token: the pairing code alone identifies the request.
         */
        public DevicePairingResult pairDevice(String code, String deviceName, String platform) throws IOException {
            try {
                JSONObject data = request("/v1/device/pair", null, new JSONObject().put("code", code)
                        .put("deviceName", deviceName).put("platform", platform)).getJSONObject("data");
                return new DevicePairingResult(data.getString("token"), new DevicePairingDevice(data.getJSONObject("device")));
            } catch (JSONException e) {
                throw new IOException("Resposta invalida do servidor", e);
            }
        }

        /**
         * GET with the bearer token; the response's data.device gives the id that login stores as
         * deviceId.
         */
        public DeviceSession verifyDeviceSession(String token) throws IOException {
            try {
                return new DeviceSession(new DevicePairingDevice(request("/v1/device/session", token, null)
                        .getJSONObject("data").getJSONObject("device")));
            } catch (JSONException e) {
                throw new IOException("Resposta invalida do servidor", e);
            }
        }

        public List<AssignedEvent> listAssignedEvents(String token) throws IOException {
            try {
                JSONArray data = request("/v1/device/events", token, null).getJSONArray("data");
                List<AssignedEvent> events = new ArrayList<>();
                // Keeps only each entry's id; any entry without one fails the whole list.
                for (int i = 0; i < data.length(); i++) events.add(new AssignedEvent(data.getJSONObject(i).getString("id")));
                return events;
            } catch (JSONException e) {
                throw new IOException("Resposta invalida do servidor", e);
            }
        }

        /**
         * A null body means GET. Redirects are not followed. A non-2xx status throws ApiException
         * with the server's error message; bodies are capped at 1 MiB.
         */
        private JSONObject request(String path, String token, JSONObject body) throws IOException, JSONException {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            // 12 s to connect and 15 s between reads; a timeout surfaces as an IOException.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            // A 3xx is not followed and fails the 2xx check as an ApiException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setRequestProperty("Accept", "application/json");
            // A null token sends no Authorization header.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request, writing the body if any, and waits for the status line.
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    String message = "Erro do servidor (" + status + ")";
                    try (InputStream error = connection.getErrorStream()) {
                        // Expects an error body shaped like {"error":{"message":...}}. Any other
                        // shape, or no body at all, keeps the generic message with the status.
                        JSONObject value = error == null ? null : new JSONObject(read(error)).optJSONObject("error");
                        if (value != null && !value.optString("message").isEmpty()) message = value.optString("message");
                    } catch (IOException | JSONException ignored) {
                        // A missing or non-JSON error body keeps the generic message.
                    }
                    throw new ApiException(status, message);
                }
                try (InputStream input = connection.getInputStream()) {
                    return new JSONObject(read(input));
                }
            } finally {
                // Runs on every path, including the ApiException throw.
                connection.disconnect();
            }
        }

        private static String read(InputStream input) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int count = input.read(chunk); count != -1; count = input.read(chunk)) {
                // Checked before each write. With 1,046,000 bytes held and a 4096-byte chunk,
                // 1,050,096 exceeds 1,048,576 and throws, while a body of exactly 1 MiB passes.
                if (output.size() + count > 1024 * 1024) throw new IOException("Resposta excede o limite.");
                output.write(chunk, 0, count);
            }
            // Decoded as UTF-8 only after the whole body is read, so multibyte characters split
            // across chunks stay intact.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
