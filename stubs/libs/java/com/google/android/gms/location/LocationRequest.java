// Stand-in for Play services' LocationRequest: keeps the interval used as LocationManager's minTime.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long intervalo = 3600000;

    public LocationRequest setInterval(long millis) {
        intervalo = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
