// Stand-in for the Amazon Appstore in-app purchasing SDK (not on Maven Central): the kinds of product.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
