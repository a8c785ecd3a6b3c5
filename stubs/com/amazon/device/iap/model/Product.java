// Stand-in for the Amazon Appstore in-app purchasing SDK (not on Maven Central): a product of the catalogue.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;
    private final Price price;

    public Product(String sku, Price price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public Price getPrice() {
        return price;
    }
}
