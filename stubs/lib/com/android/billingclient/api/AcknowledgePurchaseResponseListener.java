// Stand-in for Play Billing's AcknowledgePurchaseResponseListener, the acknowledge callback.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
