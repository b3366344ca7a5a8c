// Stand-in for Play services' Task: an already completed task, with a result or a failure.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult resultado;
    private final Exception erro;

    public Task(TResult resultado, Exception erro) {
        this.resultado = resultado;
        this.erro = erro;
    }

    public boolean isSuccessful() {
        return erro == null;
    }

    public <X extends Throwable> TResult getResult(Class<X> tipo) throws X {
        if (erro == null) return resultado;
        if (tipo.isInstance(erro)) throw tipo.cast(erro);
        throw new RuntimeException(erro);
    }
}
