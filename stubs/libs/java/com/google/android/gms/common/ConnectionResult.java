// Stand-in for Play services' ConnectionResult: the codes the app compares.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private final int codigo;

    public ConnectionResult(int codigo) {
        this.codigo = codigo;
    }

    public int getErrorCode() {
        return codigo;
    }
}
