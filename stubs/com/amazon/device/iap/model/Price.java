// Stand-in for the Amazon Appstore in-app purchasing SDK (not on Maven Central): a product's price.
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public class Price {
    private final Currency currency;
    private final BigDecimal value;

    public Price(Currency currency, BigDecimal value) {
        this.currency = currency;
        this.value = value;
    }

    public Currency getCurrency() {
        return currency;
    }

    public BigDecimal getValue() {
        return value;
    }
}
