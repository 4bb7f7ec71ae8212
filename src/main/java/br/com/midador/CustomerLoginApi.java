/*
 * Signs a customer in with e-mail and password to get a short-lived session, refuses to go on when
 * the account has no active plan, demo or credit, and then either reuses the stored device token
 * or pairs this phone through a one-time code. The device token goes to the caller's TokenSaver
 * before any event work. The account's ready or live events are then assigned to the device, and
 * the device's assigned events are returned. Every HTTP call goes through request, and the session
 * is logged out in a finally block however login ends.
 */
package br.com.midador;

import br.com.midador.offline.OfflineSyncCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer sign-in: exchanges the account password for a temporary session,
 * pairs this phone as a device of the account, then logs the session out.
 */
final class CustomerLoginApi {
    private final String base;

    /**
     * Returning false makes login fail before any event is assigned, so a device token that was
     * not persisted is never put to use.
     */
    interface TokenSaver { boolean save(String deviceToken, String accountId); }

    static final class RenewalRequiredException extends IOException {
        RenewalRequiredException() { super("Seu plano ou periodo DEMO expirou. Renove para continuar."); }
    }

    /**
     * Returns true only when nothing grants access and some demo or credit has expired. Example:
     * no master or active flag, demo expired, credits [{expired}] gives true; adding {available}
     * returns false at that entry. An account with no demo and no expired credit gives false. A
     * missing "credits" array throws JSONException.
     */
    static boolean renewalRequired(JSONObject account) throws JSONException {
        if (account.optBoolean("master") || account.optBoolean("active")) return false;
        JSONObject demo = account.optJSONObject("demo");
        if (demo != null && "active".equals(demo.optString("status"))) return false;
        boolean demoExpired = demo != null && "expired".equals(demo.optString("status"));
        JSONArray credits = account.getJSONArray("credits");
        for (int i = 0; i < credits.length(); i++) {
            String s = credits.getJSONObject(i).optString("status");
            if ("active".equals(s) || "available".equals(s)) return false;
            if ("expired".equals(s)) demoExpired = true;
        }
        return demoExpired;
    }

    /**
     * Asks the server with the device token instead of a session. A missing "allowed" flag counts
     * as allowed. DeviceLimitException is not a JSONException, so it reaches the caller unchanged,
     * while malformed data becomes a generic IOException.
     */
    boolean renewalRequired(String deviceToken) throws IOException {
        try {
            JSONObject data = request("/v1/device/subscription", deviceToken, null).getJSONObject("data");
            if (data.getBoolean("renewalRequired")) return true;
            JSONObject access = data.optJSONObject("deviceAccess");
            if (access != null && !access.optBoolean("allowed", true))
                throw new DeviceLimitException("Este celular esta fora do limite atual da sua conta. Contrate mais um plano ou desvincule um aparelho.");
            return false;
        } catch (JSONException e) {
            throw new IOException("Nao foi possivel verificar a validade.");
        }
    }

    static final class Event {
        final String id;
        final String name;
        /**
         * Holds the event slug, or the event name when the slug is absent.
         */
        final String query;

        Event(String id, String name, String query) {
            this.id = id;
            this.name = name;
            this.query = query;
        }
    }

    static final class DeviceLimitException extends IOException {
        DeviceLimitException(String message) { super(message); }
    }

    CustomerLoginApi(String base) {
        // Every request path is appended to this normalized base, and the device-events client
        // gets the same value.
        this.base = OfflineSyncCore.normalizePrivateHttpBaseUrl(base);
    }

    /**
     * storedToken must not be null; an empty string means no device token is stored.
     * RenewalRequiredException, DeviceLimitException and HTTP errors from request pass through the
     * outer catch. ApiException and JSONException, including those rethrown by the inner catches,
     * become one generic message.
     */
    List<Event> login(String email, String password, String deviceName, String storedToken,
                      TokenSaver saver) throws IOException {
        String sessionToken = null;
        try {
            // 1. Sign in to get a temporary session token.
            JSONObject loginData = request("/v1/auth/login", null, new JSONObject()
                    .put("email", email)
                    .put("password", password)).getJSONObject("data");
            // sessionToken is set only once the login response parses, so the finally block logs
            // out only a session that exists.
            sessionToken = loginData.getJSONObject("session").getString("token");
            String accountId = loginData.getJSONObject("account").getString("id");
            if (renewalRequired(request("/v1/customer/subscription", sessionToken, null)
                    .getJSONObject("data"))) throw new RenewalRequiredException();
            String accountBase = "/v1/accounts/" + accountId;
            OfflineSyncCore.HttpDeviceEventsApi api = new OfflineSyncCore.HttpDeviceEventsApi(base);
            String deviceToken = storedToken;
            OfflineSyncCore.DevicePairingDevice selectedDevice = null;
            // Reuse the stored token only when it belongs to this exact account; otherwise pair again.
            if (!storedToken.isEmpty()) {
                try {
                    OfflineSyncCore.DevicePairingDevice current = api.verifyDeviceSession(storedToken).device;
                    // A token from another account leaves selectedDevice null, which forces a
                    // fresh pairing that also replaces deviceToken.
                    if (accountId.equals(current.accountId)) selectedDevice = current;
                } catch (OfflineSyncCore.ApiException e) {
                    // Server messages that mention the device limit are turned into
                    // DeviceLimitException so the caller can tell them apart.
                    if (e.getMessage() != null && (e.getMessage().contains("limite foi atingido") || e.getMessage().contains("vagas de celulares"))) {
                        throw new DeviceLimitException(e.getMessage());
                    }
                    // A 401 or 403 means the stored token is no longer accepted, so pairing takes
                    // over. Any other status is rethrown and ends as the generic error.
                    if (e.statusCode() != 401 && e.statusCode() != 403) throw e;
                }
            }
            if (selectedDevice == null) {
                // 2. Request a pairing code with the session token.
                JSONObject pairingData = request(accountBase + "/device-pairing-codes", sessionToken,
                        new JSONObject()).getJSONObject("data");
                String code = pairingData.getString("code");
                // 3. Exchange the code for a device token.
                try {
                    OfflineSyncCore.DevicePairingResult paired = api.pairDevice(code, deviceName, "android");
                    deviceToken = paired.token;
                    selectedDevice = paired.device;
                } catch (OfflineSyncCore.ApiException e) {
                    if (e.getMessage() != null && (e.getMessage().contains("limite foi atingido") || e.getMessage().contains("vagas de celulares"))) {
                        throw new DeviceLimitException(e.getMessage());
                    } else {
                        throw e;
                    }
                }
            }
            if (!saver.save(deviceToken, accountId))
                throw new IOException("Nao foi possivel salvar o acesso do aparelho.");
            // 4. Assign every ready or live event of the account to this device.
            JSONArray accountEvents = request(accountBase + "/events", sessionToken, null).getJSONArray("data");
            for (int i = 0; i < accountEvents.length(); i++) {
                JSONObject candidate = accountEvents.getJSONObject(i);
                String status = candidate.optString("status");
                // Each assignment is a POST whose response is discarded. Events in other states
                // are not assigned here, but they are still returned if they were assigned
                // earlier.
                if ("ready".equals(status) || "live".equals(status)) {
                    request(accountBase + "/devices/" + selectedDevice.id + "/events", sessionToken,
                            new JSONObject().put("eventId", candidate.getString("id")));
                }
            }
            // Return only the events assigned to this device.
            Set<String> assignedIds = new HashSet<>();
            for (OfflineSyncCore.AssignedEvent assigned : api.listAssignedEvents(deviceToken))
                assignedIds.add(assigned.id);
            List<Event> result = new ArrayList<>();
            // The result keeps the order of the account's event list. Assigned events missing from
            // that list are left out.
            for (int i = 0; i < accountEvents.length(); i++) {
                JSONObject event = accountEvents.getJSONObject(i);
                if (!assignedIds.contains(event.getString("id"))) continue;
                String name = event.getString("name");
                result.add(new Event(event.getString("id"), name, event.optString("slug", name)));
            }
            return result;
        } catch (JSONException | OfflineSyncCore.ApiException e) {
            throw new IOException("Nao foi possivel vincular a conta e carregar os eventos. Verifique o acesso do aparelho.");
        } finally {
            if (sessionToken != null) {
                // Logout failures are swallowed so they cannot hide the result or the exception of
                // the sign-in.
                try { request("/v1/auth/logout", sessionToken, new JSONObject()); }
                catch (Exception ignored) { }
            }
        }
    }

    /**
     * A null body sends a GET and a non-null body sends a POST with that JSON. Redirects are not
     * followed, and the connection is always disconnected.
     */
    private JSONObject request(String path, String bearer, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(body == null ? "GET" : "POST");
        connection.setRequestProperty("Accept", "application/json");
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // The same 401 text appears whether a password or a session or device token was
            // rejected.
            if (status == 401) throw new IOException("E-mail ou senha invalidos, ou acesso expirado.");
            if (status == 429) throw new IOException("Muitas tentativas. Aguarde um minuto e tente novamente.");
            if (status < 200 || status >= 300) {
                // If the error body carries a device_limit_reached code, throw a
                // DeviceLimitException so the UI can show a specific message.
                try (InputStream errStream = connection.getErrorStream()) {
                    if (errStream != null) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] chunk = new byte[2048];
                        int count;
                        while ((count = errStream.read(chunk)) != -1) {
                            // This caps the error body at 16384 bytes. With 2048-byte chunks,
                            // eight full reads fill the buffer and the next read stops the loop. A
                            // truncated body then usually fails to parse and falls through to the
                            // generic error.
                            if (buf.size() + count > 16384) break;
                            buf.write(chunk, 0, count);
                        }
                        JSONObject errBody = new JSONObject(buf.toString("UTF-8"));
                        JSONObject err = errBody.optJSONObject("error");
                        if (err != null && "device_limit_reached".equals(err.optString("code"))) {
                            // This is thrown inside the try but is not a JSONException, so it
                            // escapes the catch below and reaches the caller.
                            throw new DeviceLimitException(err.optString("message", "Limite de celulares atingido."));
                        }
                    }
                } catch (JSONException ignored) {
                    // non-JSON error body
                }
                throw new IOException("Nao foi possivel consultar sua conta. Tente novamente.");
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int count;
                while ((count = input.read(chunk)) != -1) {
                    // Unlike the error body, a success body over 2 MiB (2097152 bytes) raises an
                    // error instead of being truncated.
                    if (output.size() + count > 2 * 1024 * 1024) throw new IOException("Resposta excede o limite.");
                    output.write(chunk, 0, count);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
