/*
 * Lets tests start AudioCacheService and bind to it. The constructor registers a local receiver
 * for every public BROADCAST_ constant, starts the service and binds to that same instance. start
 * keeps one controller per service class. run, until and await idle the main looper and deliver
 * any services started along the way. Received broadcasts go into a shared list: await consumes
 * its match and statuses only reads it. close must come last.
 */
package com.peldador.mp3surahpendekalquranlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start example: starts AudioCacheService with
 * ACTION_START and binds it, hands each intent that a service starts to one instance of its class,
 * idles the main looper, and records every broadcast that AudioCacheService sends.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Arrival order is kept, and entries taken by await are gone, so statuses only sees what was
     * not awaited.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every delivered class name, repeats included.
     */
    final List<String> started = new ArrayList<>();
    /**
     * Keyed by class name; after stop, the next start of that class builds a fresh instance.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioCacheService service;
    boolean print;
    /**
     * Shared by all services and incremented before use, so the first start id is 1.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) System.out.println(intent.getAction() + " " + intent.getExtras());
        }
    };

    Host() throws Exception {
        // Set before the service is created, so it finds external storage mounted from onCreate
        // on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // A filter rejects any intent with a category it lacks, so without this, broadcasts
        // carrying the default category would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Public static String constants whose names start with BROADCAST_ are picked up
        // automatically; field.get(null) only works because they are static.
        for (Field field : AudioCacheService.class.getFields()) {
            if (field.getName().startsWith("BROADCAST_")) filter.addAction((String) field.get(null));
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Starting first creates the instance, so the onBind below reaches that same object
        // instead of a second one.
        start(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_START));
        ServiceBinder<?> binder = (ServiceBinder<?>) services.get(AudioCacheService.class.getName())
                .get().onBind(new Intent(app, AudioCacheService.class));
        service = (AudioCacheService) binder.getService();
    }

    /**
     * Delivers the intent to the instance of the service it names, created on first use
     */
    void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        started.add(name);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // The first intent builds and creates the service; later intents for the same class
            // reuse that instance.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    void stop(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
    }

    /**
     * Idles the main looper and starts each service asked for, until none is left
     */
    void run() throws Exception {
        do {
            // Idling runs posted main-thread work, which may call startService; each recorded
            // intent is then taken and delivered, until none is left.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            start(intent);
        } while (true);
    }

    /**
     * Runs until the condition holds, for ten seconds at most
     */
    void until(BooleanSupplier condition) throws Exception {
        // The condition is tested before any work, so it may hold at once. Each failing pass
        // sleeps 10 ms so background threads can progress.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            run();
        }
    }

    /**
     * Runs until AudioCacheService has broadcast the action, and takes that broadcast
     */
    Intent await(final String action) throws Exception {
        final Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // Returning right after removing avoids iterating a changed list; only the
                    // first match is taken, and later ones wait for the next await.
                    return broadcasts.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The statuses that AudioCacheService broadcast for the key, in order
     */
    List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Broadcasts without that extra never match, since key.equals(null) is false.
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction()) &&
                    key.equals(intent.getStringExtra("com.peldador.mp3surahpendekalquranlengkap.extra.FILE"))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }

    void close() {
        // Destroys every service still held, then unregisters; the broadcasts list is left as it
        // is.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
