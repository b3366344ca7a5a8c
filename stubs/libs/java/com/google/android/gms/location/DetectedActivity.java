// Stand-in for Play services' DetectedActivity.
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int UNKNOWN = 4;
    public static final int TILTING = 5;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int tipo;
    private final int confianca;

    public DetectedActivity(int tipo, int confianca) {
        this.tipo = tipo;
        this.confianca = confianca;
    }

    public int getType() {
        return tipo;
    }

    public int getConfidence() {
        return confianca;
    }
}
