package com.peltavik.songs.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: each service that the app starts is created from its
 * intent, once per class as Android does, started with it, and its worker left to finish.
 */
final class Host {

    /**
     * Keyed by class name so that each service class has one instance, as on a device.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Every intent that started a service, in order. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    /** Creates the service, or gets the running one, and makes it the one that binding returns. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        T service = (T) services.get(type.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create().get();
            services.put(type.getName(), service);
        }
        // Done on every call, with a new onBind, so that a bind always returns the instance kept
        // here.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
        return service;
    }

    /** Starts the service with the intent, and returns without waiting for its worker. */
    Service start(Intent intent) {
        started.add(intent);
        Service service;
        try {
            // The intent must name its component. The class is found from that name.
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Start ids begin at 1 and rise with each start, shared across all services here.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Lets the service's worker finish, then the main looper. */
    static void settle(Service service) {
        if (service instanceof IntentService) {
            // An IntentService handles intents on its own looper, so idling that looper runs the
            // queued work. The main looper then delivers what the work posted.
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops every service, as Android does when the app's process ends. */
    void destroy() {
        // HashMap order, so services are destroyed in no set order.
        for (Service service : services.values())
            service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services started so far, and those that they start, until none is left. Robolectric
     * records a bind among the starts: a bind intent (no action) is left to binding.
     */
    void run() {
        // Idles the main looper first so that starts posted by already-running code are recorded
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The cache service is bound through service(), so its recorded bind must not also run
            // as a start.
            if (intent.getAction() == null
                    && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                continue;
            settle(start(intent));
        }
    }
}
