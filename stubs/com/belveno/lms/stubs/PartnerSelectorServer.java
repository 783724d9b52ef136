/*
 * Stand-in for the vendor's partner selector server, which can't be had here. It serves a plain
 * partner home page, answers each partner's push notification registration URL with a path of its
 * own, and records and prints every device registration posted there.
 *
 * Run: java stubs/com/belveno/lms/stubs/PartnerSelectorServer.java [port]   (8080 when none is given)
 * Then point the app's partnerSelectorServer setting at http://127.0.0.1:<port>.
 */
package com.belveno.lms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PartnerSelectorServer {

    private static final String REGISTRATION_URLS_PATH = "/push-notification-registration-urls/";
    private static final String REGISTRATIONS_PATH = "/registrations/";

    private final HttpServer server;
    private final BlockingQueue<String> registrations = new LinkedBlockingQueue<>();

    public PartnerSelectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/partner-home-page",
                exchange -> answer(exchange, 200, "<html><body><h1>Partner home page</h1></body></html>"));
        server.createContext(REGISTRATION_URLS_PATH, exchange -> answer(exchange, 200,
                getUrl() + REGISTRATIONS_PATH + partnerCode(exchange, REGISTRATION_URLS_PATH)));
        server.createContext(REGISTRATIONS_PATH, this::register);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The registrations posted so far, one line each, oldest first.
     */
    public BlockingQueue<String> getRegistrations() {
        return registrations;
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                    nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        String registration = "partnerCode=" + partnerCode(exchange, REGISTRATIONS_PATH)
                + " deviceToken=" + form.get("deviceToken")
                + " deviceType=" + form.get("deviceType")
                + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println("Registered " + registration);
        registrations.add(registration);
        answer(exchange, 200, "");
    }

    private static String partnerCode(HttpExchange exchange, String path) {
        return exchange.getRequestURI().getPath().substring(path.length());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PartnerSelectorServer server = new PartnerSelectorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Partner selector stand-in at " + server.getUrl());
    }
}
