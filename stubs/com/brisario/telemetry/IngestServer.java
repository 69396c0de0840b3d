// Stand-in for the telemetry server, which can't be had here: it takes SDK event reports on
// 127.0.0.1, keeps them and prints each event's type. Run it on its own with
// `IngestServer <port> <api key>`, or start it in-process.
package com.brisario.telemetry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.brisario.mobileprotect.MobileProtectConstants.SDK_EVENTS_REPORTS_ENDPOINT;

public class IngestServer {
    private final HttpServer httpServer;
    private final String apiKey;
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    public IngestServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext(SDK_EVENTS_REPORTS_ENDPOINT, this::handle);
        httpServer.start();
    }

    public static void main(String[] args) throws IOException {
        new IngestServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Ingest stand-in listening on http://127.0.0.1:" + args[0] + SDK_EVENTS_REPORTS_ENDPOINT);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
        } else if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            try {
                JSONObject report = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray events = report.getJSONArray("events");
                reports.add(report);
                for (int i = 0; i < events.length(); i++) {
                    System.out.println("Ingest stand-in received " + events.getJSONObject(i).optString("event_type"));
                }
                status = 200;
            } catch (JSONException exception) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    // The reports answered with 200, oldest first.
    public List<JSONObject> getReports() {
        return reports;
    }

    public void stop() {
        httpServer.stop(0);
    }
}
