/*
 * Stands in for the Android runtime so tests can drive the app's services and local broadcasts.
 * Tests register actions with listen, start services through app, then call await, which keeps
 * running step until a probe yields a result or ten seconds pass. step delivers every queued
 * service start to a cached instance and then idles the main looper, and that is when local
 * broadcasts reach heard. The first serve call starts one loopback HTTP server that every later
 * path shares, so close must run after each test to stop it.
 */
package com.prinelin.alan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does Android's part for the tests: runs the services that were asked for (one instance a class,
 * as Android keeps a running service), delivers the main thread's work, records local broadcasts,
 * sets the network and serves files from 127.0.0.1.
 */
final class Harness {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives every intent from the receivers that listen registers, in arrival order.
     * await(String) removes the intent it returns, so waiting twice for one action needs two
     * broadcasts.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * Keyed by class name so that repeated starts reach the same instance, which lets a test read
     * state left by earlier commands; instances are created and never destroyed here.
     */
    private final Map<String, Service> services = new HashMap<>();
    private HttpServer server;
    /**
     * Incremented before each delivery, so the first start id handed to onStartCommand is 1.
     */
    private int startId;

    Harness() {
        // The support library keeps one LocalBroadcastManager a process; each test has its own app.
        try {
            // Clearing the private static field makes the next getInstance build a manager bound
            // to this test's application. If the field is absent the constructor fails with an
            // AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");

            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Harness listen(String... actions) {
        IntentFilter filter = new IntentFilter();

        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry that category still match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        // Each call registers its own receiver, so listing an action in two calls records each of
        // its broadcasts twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());

        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs the started services' intents and the main thread's work once.
     */
    void step() {
        // The queue is polled again after every delivery, so a service started from inside
        // onStartCommand is also run in this same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs the main-thread tasks that are due, including local broadcast delivery, so heard is
        // up to date when a probe reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Steps until a broadcast of this action is heard, and takes it.
     */
    Intent await(String action) {
        return await(() -> {
            for (Intent intent : heard) {
                if (action.equals(intent.getAction())) {
                    // Returning straight after the remove means the loop never resumes iterating
                    // the changed list.
                    heard.remove(intent);
                    return intent;
                }
            }
            return null;
        }, action);
    }

    /**
     * Counts as not ready while it returns null or Boolean.FALSE; any other value, such as TRUE or
     * an intent, ends the wait.
     */
    interface Probe<T> {
        T get();
    }

    <T> T await(Probe<T> probe, String what) {
        // Wall-clock deadline of 10 s. step runs before each probe, so work queued before the call
        // is seen on the first check.
        long end = System.currentTimeMillis() + 10000;

        while (System.currentTimeMillis() < end) {
            step();
            T found = probe.get();

            if (found != null && !Boolean.FALSE.equals(found)) {
                return found;
            }
            // The short pause gives background threads, such as the HTTP server's handlers, time
            // to move between steps.
            sleep(5);
        }
        throw new AssertionError("waited in vain for " + what);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void wifi(boolean on) {
        // Marks the active network as connected, as Wi-Fi when on is true and as mobile otherwise.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Serves a body at a path of 127.0.0.1; with a gate, only its first 8 KiB until the gate opens.
     */
    String serve(String path, int code, String type, byte[] body, CountDownLatch gate) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared first. For example, with a 20000-byte body and a gate,
            // the client gets 8192 bytes, then waits until the gate opens or 10 s pass, then gets
            // the other 11808.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int first = (gate != null ? Math.min(8192, body.length) : body.length);

                out.write(body, 0, first);
                out.flush();
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                // HttpHandler.handle may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
    }

    String serve(String path, HttpHandler handler) {
        try {
            if (server == null) {
                // Port 0 takes any free port. The cached pool lets a handler blocked on its gate
                // leave other requests free to run.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
                server.start();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void close() {
        if (server != null) {
            // A delay of 0 stops without waiting for exchanges that are still open.
            server.stop(0);
        }
    }
}
