package com.minevel.myapp;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: plays Android's part for the app's services (one instance of each, created on its
 * first start, AudioCacheService bound) and serves files over HTTP on 127.0.0.1.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;
    private HttpServer server;

    AppRunner() {
        cacheService = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands each started service its intent and lets every looper and task run, until done holds
     */
    void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                 intent = shadowOf(app).getNextStartedService()) {
                // Robolectric lists the player's bindService intent too, with no action
                if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                    continue;
                try {
                    service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // a service's worker that has quit
                }
            }
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("The app did not get there in time");
    }

    /**
     * Runs until the started services and loopers have nothing left to do
     */
    void runAll() {
        runUntil(() -> shadowOf(app).peekNextStartedService() == null
          && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * @return The URL at which the server on 127.0.0.1 answers with the body
     */
    String serve(String path, final String contentType, final byte[] body) throws IOException {
        return serve(path, contentType, body, new CountDownLatch(0));
    }

    /**
     * As serve, holding back the body's last byte until the tail is counted down (10 s at most)
     */
    String serve(String path, final String contentType, final byte[] body, final CountDownLatch tail)
      throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length - 1);
                out.flush();
                tail.await(10, TimeUnit.SECONDS);
                out.write(body, body.length - 1, 1);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Hands the app's local broadcasts of those actions to the action, until stop
     */
    void listen(final Consumer<Intent> action, List<String> actions) {
        IntentFilter filter = new IntentFilter();
        for (String name : actions)
            filter.addAction(name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.accept(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * Ends the listening, the services, so their receivers leave the process-wide broadcast
     * manager, and the server
     */
    void stop() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        if (server != null)
            server.stop(0);
    }
}
