package com.ralmenex.driver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the parts of a phone that Robolectric leaves to its caller: the permissions a
 * pre-M install grants, an IMEI, the system starting and stopping the services the app asks for,
 * and time passing while answers arrive.
 */
public final class Device {
    public static final String IMEI = "356938035643809";
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Device() {
    }

    public static Application setUp() {
        Application application = RuntimeEnvironment.getApplication();
        // Grants this fixed list whatever the manifest asks for, where a pre-M install grants the
        // manifest's permissions.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK);
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        services.clear();
        return application;
    }

    /** Lets the main thread run until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due on the main thread and on the services' worker threads. */
    public static void idle() {
        for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
            try {
                shadowOf(looper).idle();
            } catch (IllegalStateException quitting) {
                // a stopped service's worker thread
            }
        }
    }

    /** Starts, and stops, the services the app asked for, as the system would, until none is asked for. */
    public static void runServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean changed = true;
        while (changed) {
            idle();
            changed = false;
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) {
                changed = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // A stopped service is destroyed at once even if clients are bound to it, unlike
            // Android, which keeps a bound service running until its clients unbind.
            while ((intent = application.getNextStoppedService()) != null) {
                changed |= destroy(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    changed |= destroy(name);
                }
            }
        }
    }

    /** The running service of that class, or null. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private static boolean destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
        return controller != null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
