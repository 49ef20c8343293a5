/*
 * Stand-in for the licence server at https://licensing.example/, which can't be reached from here:
 * an HTTPS server on this machine (port 443) that refuses every request with 403. Settings, not
 * code, send the app here: jdk.net.hosts.file maps licensing.example to 127.0.0.1, and the trust
 * store holds this server's self-signed certificate (both made by the build, see pom.xml). The key
 * store is named by the system properties licence.server.keystore and licence.server.password.
 */
package com.cyderia.archive.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServer {
    private static HttpsServer server;

    /** Starts the server once; a copy already serving the port is taken as this one. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("licence.server.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(System.getProperty("licence.server.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServing) {
            // On this path server stays null, so each later start() loads the key store again and
            // retries the bind.
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }
}
