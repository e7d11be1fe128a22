package com.pelvodex.activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Starts stubs/server.py once per test JVM on a free port and points the app at it (pelvodex.server). */
public final class StandInServer {
    private StandInServer() {}

    public static synchronized String start() throws Exception {
        String server = System.getProperty("pelvodex.server");
        if (server != null) return server;
        Process process = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        if (line == null || !line.startsWith("PORT ")) throw new IllegalStateException("stand-in server: " + line);
        new Thread(() -> out.lines().forEach(l -> {})).start();
        server = "http://127.0.0.1:" + line.substring(5).trim() + "/";
        System.setProperty("pelvodex.server", server);
        return server;
    }
}
