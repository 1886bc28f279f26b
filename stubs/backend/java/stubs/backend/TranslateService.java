/*
 * Stand-in for the translate-service HTTP API (https://api.voice-service.example/service): the
 * language catalog (GET /v2/languages) and the app version check (POST /v2/clientVersionCheck),
 * both from data/client-languages.json.
 */
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

final class TranslateService implements HttpHandler, StandInBackend.Api {

    private final JsonNode catalog;

    TranslateService(JsonNode catalog) {
        this.catalog = catalog;
    }

    public void handle(HttpExchange exchange) throws IOException {
        StandInBackend.serve(exchange, this);
    }

    public JsonNode call(String method, String path, JsonNode body, HttpExchange exchange) {
        String version = catalog.path("version").asText();
        if (path.equals("/v2/languages")) {
            if (!method.equals("GET")) throw new StandInBackend.HttpError(405, "use GET");
            String query = exchange.getRequestURI().getQuery();
            String known = query != null && query.startsWith("version=") ? query.substring(8) : null;
            ObjectNode reply = StandInBackend.obj().put("version", version);
            // A client that already holds this version gets no languages, which tells it to keep its cache.
            if (!version.equals(known)) reply.set("languages", catalog.path("languages"));
            return reply;
        }
        if (path.equals("/v2/clientVersionCheck")) {
            if (!method.equals("POST")) throw new StandInBackend.HttpError(405, "use POST");
            String appVersion = body.path("appVersion").asText(null);
            boolean deprecated = appVersion != null && compare(appVersion, catalog.path("minimumAppVersion").asText()) < 0;
            ObjectNode reply = StandInBackend.obj()
                    .put("clientIPAddress", exchange.getRemoteAddress().getAddress().getHostAddress())
                    .put("isUpdateAvailable", appVersion != null && compare(appVersion, catalog.path("latestAppVersion").asText()) < 0)
                    .put("isDeprecated", deprecated)
                    .put("languageVersion", version);
            if (deprecated) reply.put("deprecationDate", System.currentTimeMillis());
            if (!version.equals(body.path("languageVersion").asText(null))) reply.set("languages", catalog.path("languages"));
            return reply;
        }
        throw new StandInBackend.HttpError(404, "no such path: " + path);
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); a part that is not a number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }
}
