/*
 * Stand-in for the OAuth token endpoint that TokenManager and AccessTokenManager call at
 * https://openapi.baidu.com/oauth/2.0/token. It serves HTTPS on 127.0.0.1:443 with the key that
 * the build makes in target/ks.p12; the run's hosts file points the endpoint's name here. Each
 * request gets a new token.
 */
package com.baidu.voicerecognition.android.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TokenServer {
    private static TokenServer instance;

    private final HttpsServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** One server for the whole run, started on first use. */
    public static synchronized TokenServer start() throws Exception {
        if (instance == null) {
            instance = new TokenServer();
        }
        return instance;
    }

    private TokenServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/oauth/2.0/token", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            int n = requests.incrementAndGet();
            // Only the presence of client_id and client_secret is checked here, so any values get
            // a token, while the real endpoint grants one only for a registered key and secret.
            boolean granted = query != null && query.contains("grant_type=client_credentials")
                    && query.contains("client_id=") && query.contains("client_secret=");
            byte[] body = (granted
                    ? "{\"access_token\":\"token-" + n + "-" + System.nanoTime() + "\",\"expires_in\":2592000}"
                    : "{\"error\":\"invalid_client\"}").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(granted ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** How many token requests have arrived so far. */
    public int requests() {
        return requests.get();
    }
}
