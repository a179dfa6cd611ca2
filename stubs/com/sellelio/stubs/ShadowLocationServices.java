/*
 * STAND-IN for Google Play services' fused location provider, which does not run under
 * Robolectric. It is not part of the app: a Robolectric shadow of LocationServices whose client
 * answers from Android's LocationManager (GPS provider), which a run feeds with
 * shadowOf(locationManager).simulateLocation(...). Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.sellelio.stubs;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Replaces both LocationServices factories with a proxy client that sends update requests to
 * LocationManager's GPS provider and passes each fix to the callback as a one-location
 * LocationResult.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(context);
    }

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(activity);
    }

    private static FusedLocationProviderClient client(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
            FusedLocationProviderClient.class.getClassLoader(),
            new Class<?>[] {FusedLocationProviderClient.class},
            (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("requestLocationUpdates") && args.length == 3
                        && args[1] instanceof LocationCallback && args[2] instanceof Looper) {
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener = location ->
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    listeners.put(callback, listener);
                    // The LocationRequest in args[0] is ignored, so its interval and priority have
                    // no effect here, unlike the real client, which honours them.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, (Looper) args[2]);
                    return Tasks.forResult(null);
                }
                if (name.equals("removeLocationUpdates") && args.length == 1 && args[0] instanceof LocationCallback) {
                    LocationListener listener = listeners.remove(args[0]);
                    if (listener != null) lm.removeUpdates(listener);
                    return Tasks.forResult(null);
                }
                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                if (name.equals("equals")) return proxy == args[0];
                if (name.equals("toString")) return "FusedLocationProviderClient stand-in";
                // Any other client method, such as getLastLocation, throws here, where the real
                // client answers.
                throw new UnsupportedOperationException(name);
            });
    }
}
