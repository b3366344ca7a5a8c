package net.telvovel.jimi;

// Produto disponível para compra (CompraActivity).
public class AvailablePurchase {

    private final String sku;

    public AvailablePurchase(String sku, String price) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
