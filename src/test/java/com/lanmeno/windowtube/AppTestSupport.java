package com.lanmeno.windowtube;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.player.WindowActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** Starts the app as a launcher and the system would, and clears the app's singletons between tests. */
public final class AppTestSupport {

    private static final String ROUTE = "test.route.";
    private static final String LOOPBACK = "test.loopback";

    private AppTestSupport() {
    }

    /**
     * Sends the app's http and https requests for this host to a server on this machine (plain
     * http). Requests to hosts without a route are refused: tests reach no other machine.
     */
    public static void route(String host, int port) {
        System.setProperty(ROUTE + host, String.valueOf(port));
        installRouting();
    }

    private static synchronized void installRouting() {
        if (System.getProperties().get(LOOPBACK) != null) return;
        try {
            // made before the factory: URLs made against it keep the JDK's own http handler
            System.getProperties().put(LOOPBACK, new URL("http://127.0.0.1/"));
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol)
                    ? new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            boolean local = "127.0.0.1".equals(u.getHost()) || "localhost".equals(u.getHost());
                            String port = local ? String.valueOf(u.getPort()) : System.getProperty(ROUTE + u.getHost(), "9");
                            URL loopback = (URL) System.getProperties().get(LOOPBACK);
                            return new URL(loopback, "http://127.0.0.1:" + port + u.getFile()).openConnection();
                        }
                    } : null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server on this machine answering each path (without query) with its text, 404 otherwise. */
    public static HttpServer serve(Map<String, String> pages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Process-wide state the app keeps in statics; a new process starts without it. */
    public static void resetProcess() throws Exception {
        String[][] singletons = {
                {"com.lanmeno.windowtube.utils.AppSettings", "instance"},
                {"com.lanmeno.windowtube.home.PlaylistManager", "instance"},
                {"com.lanmeno.windowtube.bookmark.BookmarkBank", "instance"},
                {"com.lanmeno.windowtube.newplayer.DisplayData", "instance"},
                {"com.lanmeno.windowtube.message.AutoTimerController", "instance"},
                {"com.lanmeno.windowtube.message.AutoTimer", "instance"},
        };
        for (String[] s : singletons) setStatic(Class.forName(s[0]), s[1], null);
        setStatic(WindowViewService.class, "windowRegistry", new com.lanmeno.windowtube.newplayer.WindowRegistry());
        setStatic(WindowActivity.class, "overlayGranted", false);
        setStatic(WindowActivity.class, "networkChecked", false);
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(ROUTE)) System.clearProperty(key);
        }
        installRouting();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Every installed app is signed; the app's own check of that signature stays as it is. */
    public static void signInstalledPackage() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        byte[] cert = new byte[64];
        Arrays.fill(cert, (byte) 0x5a);
        info.signatures = new Signature[]{new Signature(cert)};
    }

    /** AsyncTasks run one after another: once this one reports, the app's fetches before it have reported too. */
    @SuppressWarnings("deprecation")
    public static void awaitAsyncTasks() throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done.set(true);
            }
        }.execute();
        for (int i = 0; i < 1000 && !done.get(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.get());
    }

    /** A WebView request for the url, as the WebView hands to shouldOverrideUrlLoading. */
    public static WebResourceRequest webRequest(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches WindowActivity with the intent (overlay permission granted as the settings screen
     * would), then delivers the service start it asked for to WindowViewService.
     */
    public static ServiceController<WindowViewService> launch(Intent intent) {
        ShadowSettings.setCanDrawOverlays(true);
        signInstalledPackage();
        intent.setClass(RuntimeEnvironment.getApplication(), WindowActivity.class);
        Robolectric.buildActivity(WindowActivity.class, intent).setup();
        ServiceController<WindowViewService> controller = null;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (controller == null) controller = Robolectric.buildService(WindowViewService.class, started).create();
            controller.withIntent(started).startCommand(0, 1);
            idle();
        }
        return controller;
    }

    /** Delivers a further start command, as another startService call would. */
    public static void deliver(ServiceController<WindowViewService> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }
}
