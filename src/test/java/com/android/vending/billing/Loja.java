package com.android.vending.billing;

/** Test code only: the Play Store stand-in completes a buy while {@code pago} is set. */
public final class Loja {
    private Loja() {}

    public static void pago(boolean pago) {
        IInAppBillingService.Stub.pago = pago;
    }
}
