// Stand-in for the Amazon Appstore in-app purchasing SDK (not on Maven Central): one purchase of the user.
package com.amazon.device.iap.model;

public class Receipt {
    private final String sku;
    private final ProductType productType;
    private final boolean canceled;

    public Receipt(String sku, ProductType productType, boolean canceled) {
        this.sku = sku;
        this.productType = productType;
        this.canceled = canceled;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
