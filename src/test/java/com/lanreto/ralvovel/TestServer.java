package com.lanreto.ralvovel;

import com.lanreto.ralvovel.api.RetrofitClient;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubserver.Server;

/**
 * Starts the stand-in backend of stubs/server once per test JVM on free loopback ports and points
 * the app's base-URL setting at it.
 */
public final class TestServer {
    private static Server server;
    private static String url;

    public static synchronized Server start() throws Exception {
        if (server == null) {
            int port;
            int ossPort;
            try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
                port = a.getLocalPort();
                ossPort = b.getLocalPort();
            }
            System.setProperty("stub.home", "stubs/server");
            String state = Files.createTempDirectory("stub-state").toString();
            server = Server.start(new String[] {String.valueOf(port), state, String.valueOf(ossPort)});
            url = "http://127.0.0.1:" + port + "/api/";
        }
        // Another test may have pointed the setting elsewhere; the client is built once, so rebuild it.
        System.setProperty(RetrofitClient.BASE_URL_SETTING, url);
        Field retrofit = RetrofitClient.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(null, null);
        return server;
    }
}
