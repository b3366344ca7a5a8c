// Stand-in for Play services' PendingResult: an already known result, delivered on the main thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
    private final R resultado;

    public PendingResult(R resultado) {
        this.resultado = resultado;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(resultado));
    }
}
