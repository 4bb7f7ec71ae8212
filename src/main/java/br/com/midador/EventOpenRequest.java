/*
 * Turns an event-open deep link into account id, event id and query, or returns null for anything
 * that does not match the expected shape exactly.
 */
package br.com.midador;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class EventOpenRequest {
    final String accountId, eventId, query;

    private EventOpenRequest(String accountId, String eventId, String query) {
        this.accountId = accountId; this.eventId = eventId; this.query = query;
    }

    /**
     * Any exception, including a malformed URI or a decoding error, yields null; inputs over 2048
     * characters are rejected before parsing.
     */
    static EventOpenRequest parse(String uri) {
        try {
            if (uri == null || uri.length() > 2048) return null;
            URI value = new URI(uri);
            if (!"midador".equals(value.getScheme()) || !"event".equals(value.getHost())
                    || !"/open".equals(value.getPath()) || value.getPort() != -1
                    || value.getUserInfo() != null || value.getFragment() != null || value.getRawQuery() == null) return null;
            Map<String, String> fields = new HashMap<>();
            for (String field : value.getRawQuery().split("&")) {
                String[] parts = field.split("=", 2);
                // Every field needs "=": "a&b=c" is rejected, while "a=" gives an empty value.
                if (parts.length != 2) return null;
                String name = URLDecoder.decode(parts[0], "UTF-8");
                if (!name.equals("accountId") && !name.equals("eventId") && !name.equals("query")) return null;
                // A name given twice rejects the whole link.
                if (fields.put(name, URLDecoder.decode(parts[1], "UTF-8")) != null) return null;
            }
            String account = fields.get("accountId"), event = fields.get("eventId"), query = fields.get("query");
            // Ids must be 1 to 128 letters, digits, underscores or hyphens. The decoded query must
            // be non-blank, at most 200 characters, and free of control characters.
            if (account == null || !account.matches("[A-Za-z0-9_-]{1,128}")
                    || event == null || !event.matches("[A-Za-z0-9_-]{1,128}")
                    || query == null || query.trim().isEmpty() || query.length() > 200
                    || query.matches("(?s).*[\\p{Cntrl}].*")) return null;
            return new EventOpenRequest(account, event, query);
        } catch (Exception error) {
            return null;
        }
    }
}
