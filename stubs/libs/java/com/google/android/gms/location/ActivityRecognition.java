// Stand-in for Play services' activity recognition, which runs in the Play services app: here the activity is judged from
// the speed of the GPS fixes that Android's LocationManager reports, and each judgement is sent through the caller's PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

public class ActivityRecognition {

    public static Client getClient(Context context) {
        return new Client(context.getApplicationContext());
    }

    public static class Client {
        private static android.location.LocationListener anterior;
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        @SuppressWarnings("MissingPermission")
        public void requestActivityUpdates(long intervalo, final PendingIntent destino) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (anterior != null) lm.removeUpdates(anterior);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalo, 0, anterior = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location local) {
                    float v = local.getSpeed();
                    // Speed in metres per second picks the type, so 3 m/s gives ON_BICYCLE;
                    // confidence is a fixed 75 or 25 here, while Play services gives its own
                    // estimate.
                    int tipo = v < 0.5f ? DetectedActivity.STILL : v < 2.5f ? DetectedActivity.WALKING
                            : v < 7f ? DetectedActivity.ON_BICYCLE : DetectedActivity.IN_VEHICLE;
                    try {
                        destino.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_TYPE, tipo)
                                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, local.hasSpeed() ? 75 : 25));
                    } catch (PendingIntent.CanceledException e) {
                        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
                    }
                }
            }, Looper.getMainLooper());
        }
    }
}
