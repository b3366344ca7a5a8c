// Stand-in for Play services' LocationServices: fused location and the settings check go to Android's
// LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    private static LocationManager gerente(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> ouvintes = new HashMap<>();

        private FusedLocationProviderApi() {
        }

        /**
         * Works whether or not the client is connected, unlike Play services, which throws
         * IllegalStateException for a client that is not connected yet.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener l = listener::onLocationChanged;
            gerente(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalo, 0, l, Looper.getMainLooper());
            ouvintes.put(listener, l);
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener l = ouvintes.remove(listener);
            if (l != null) gerente(client).removeUpdates(l);
        }

        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = gerente(client);
            Location melhor = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (melhor == null || l.getTime() > melhor.getTime())) melhor = l;
            }
            return melhor;
        }
    }

    public static final class SettingsApi {
        private SettingsApi() {
        }

        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            boolean gps = gerente(client).isProviderEnabled(LocationManager.GPS_PROVIDER);
            return new PendingResult<>(new LocationSettingsResult(
                    new Status(gps ? 0 : LocationSettingsStatusCodes.RESOLUTION_REQUIRED)));
        }
    }
}
