package com.pelvodex.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import androidx.lifecycle.ViewModelProvider;
import norsanex.util.MyApp;
import norsanex.util.db.RepositoryFactory;
import norsanex.util.view.AppViewUtils;

/**
 * Starts stubs/server.py once per test JVM on a free port and points the app at it (pelvodex.server); names the
 * host's networks as a phone does (Robolectric's have no type name, which OldMyApp.isNetworkAvailable reads).
 */
public final class StandInServer {
    private StandInServer() {}

    public static synchronized String start() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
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

    /** Runs the main looper until the condition holds: the app's requests go out on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the server and leaves the Kotlin part as a fresh install: it keeps these per process, not per test. */
    public static String freshInstall() throws Exception {
        String server = start();
        MyApp.prefs.setAuthToken("");
        MyApp.prefs.setLangId(1);
        MyApp.prefs.setFavouritesMigrationDone(false);
        RepositoryFactory.INSTANCE.clearCache();
        AppViewUtils.INSTANCE.hideProgressDialog();
        // the view models' factory is a singleton that would keep the first test's Application (and its files)
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        return server;
    }

    /** Asks the stand-in server directly (to read or tidy what the app left there): path with its query, form body or null. */
    public static String http(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
