// Stand-in for the Amazon Appstore in-app purchasing SDK (not on Maven Central): the answer to a purchase.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
    }

    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
