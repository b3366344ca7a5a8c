// Stand-in for Play services' LocationSettingsStates (never filled in).
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private LocationSettingsStates() {
    }
}
