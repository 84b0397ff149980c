package com.dx.mobile.risk.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Privacy bit 0x800: follows the device's location passively and saves each fix with the engine.
 * The listener is registered through a Proxy, so a failure in it goes through
 * RiskManager.handleProxyException.
 */
public final class RiskPolicy {

    /**
     * Key under which the latest location's JSON is saved with the engine.
     */
    public static final String LOCATION_KEY = "location";

    /**
     * The context the listener was registered with, so each context registers it only once.
     */
    private static Context registeredContext;

    /**
     * Throws SecurityException without location permission; nothing is registered then.
     */
    public static synchronized void enable(final RiskManager engine) {
        // Compared by identity: a second enable for the same context returns here, so each fix is
        // not saved twice.
        if (registeredContext == engine.context) {
            return;
        }
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                NativeBridge.eda9fef(engine.nativeHandle, LOCATION_KEY, DeviceInfo.locationToJson(location).toString());
            }
        };
        // The proxy forwards each call to the real listener; InvocationTargetException wraps what
        // the listener threw, and handleProxyException decides whether it is raised.
        final Object proxy = Proxy.newProxyInstance(LocationListener.class.getClassLoader(), new Class<?>[] { LocationListener.class }, (p, method, args) -> {
            try {
                return method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                return engine.handleProxyException(e, p, listener, method, args);
            }
        });
        LocationManager locationManager = (LocationManager) engine.context.getSystemService(Context.LOCATION_SERVICE);
        // The passive provider with 0 ms and 0 m only receives fixes that others request;
        // callbacks arrive on the main looper.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, (LocationListener) proxy, Looper.getMainLooper());
        // Set only after the request succeeds, so after a SecurityException the next enable tries
        // again.
        registeredContext = engine.context;
    }
}
