/*
 * Runs the Play Billing purchase of one in-app product, whose ID is given at construction, on
 * behalf of a Channel, and reports outcomes through InAppCoreListener. The constructor starts the
 * connection, and once setup succeeds the product's details are queried. onSkuDetailsResponse
 * stores price, currency and SkuDetails before calling onNewItem. buyItem launches the purchase
 * flow from those stored details, so it must follow onNewItem. Purchases reported to
 * onPurchasesUpdated are consumed, and each successful consume triggers the success callbacks.
 * mChannel is shared state that getChannelPriceAndInformations and buyItem replace, and every
 * listener callback passes its current value.
 */
package com.braderel.coreplayer;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InApp implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener, PurchaseHistoryResponseListener {
    private static final String LOG_TAG = "\u26aa\ufe0fInApp";
    private BillingClient billingClient;
    private String mCurrency;
    /**
     * Price in currency units, derived from the SKU's micro amount; it stays 0.0 until a details
     * response arrives.
     */
    private double mPrice;
    /**
     * Set only by onSkuDetailsResponse. buyItem passes it to the billing flow, so it is null until
     * the product has been found.
     */
    private SkuDetails mSkuDetail;
    private InAppCoreListener listener;
    private Channel mChannel;
    private String inAppID;
    private Activity mActivity = null;

    /**
     * Callbacks back to the caller. Each carries the current channel, and the not-found, failure,
     * success and new-item callbacks also pass this instance and the activity given to the
     * constructor.
     */
    public interface InAppCoreListener {
        void onItemNotFound(InApp inApp, Activity callerActivity, String message, Channel channel);

        void onItemPurchaseBoughtOk(String inAppID, Channel channel, String currency, double price);

        void onItemPurchaseFailure(InApp inApp, Activity callerActivity, Channel channel);

        void onItemPurchaseSuccess(InApp inApp, Activity callerActivity, Channel channel);

        void onNewItem(InApp inApp, Activity callerActivity, String itemName, String itemPrice, Channel channel);
    }

    @Override // com.android.billingclient.api.PurchaseHistoryResponseListener
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> yourPurchasesList) {
        // The history result is only logged; it changes no state and reaches no listener.
        Log.d(LOG_TAG, "onPurchaseHistoryResponse " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
    }

    InApp(Activity activity, String itemID, InAppCoreListener inAppCoreListener, Channel channel) {
        Log.d(LOG_TAG, "InApp init()");
        this.listener = inAppCoreListener;
        this.mChannel = channel;
        this.inAppID = itemID;
        this.mActivity = activity;
        // This instance is the purchases listener, so the flow started by buyItem reports back to
        // onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        // The connection is asynchronous, and its result arrives in onBillingSetupFinished.
        this.billingClient.startConnection(this);
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(LOG_TAG, "onBillingSetupFinished " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Response code 0 is OK. On any other code the method logs and returns without querying
        // details or notifying the listener, so onNewItem is not called.
        if (billingResult.getResponseCode() != 0) {
            Log.e(LOG_TAG, "onBillingSetupFinished with ERROR");
            Log.e(LOG_TAG, billingResult.getDebugMessage());
            return;
        }
        // Both queries are asynchronous and run independently; the details query is the one that
        // drives the purchase path.
        this.billingClient.queryPurchaseHistoryAsync("inapp", this);
        List<String> skuList = new ArrayList<>();
        skuList.add(this.inAppID);
        Log.w(LOG_TAG, skuList.toString());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        this.billingClient.querySkuDetailsAsync(params.build(), this);
    }

    @Override // com.android.billingclient.api.BillingClientStateListener
    public void onBillingServiceDisconnected() {
        // Only logs; the connection is not restarted here.
        Log.d(LOG_TAG, "onBillingServiceDisconnected");
    }

    @Override // com.android.billingclient.api.SkuDetailsResponseListener
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Every rejection path reports onItemNotFound with a message and returns, leaving
        // mSkuDetail, mPrice and mCurrency as they were.
        if (billingResult.getResponseCode() != 0) {
            Log.e(LOG_TAG, billingResult.getDebugMessage());
            this.listener.onItemNotFound(this, this.mActivity, billingResult.getDebugMessage(), this.mChannel);
            return;
        }
        if (skuDetailsList == null) {
            Log.e(LOG_TAG, "Item list is empty(NULL item list for " + this.inAppID);
            this.listener.onItemNotFound(this, this.mActivity, "Null cart list", this.mChannel);
            return;
        }
        // Exactly one result is expected for the single requested ID, so an empty list and a list
        // with several entries are both treated as not found.
        if (skuDetailsList.size() != 1) {
            Log.e(LOG_TAG, " Item not found in cart " + this.inAppID);
            this.listener.onItemNotFound(this, this.mActivity, "Purchase ID not found in Google play console", this.mChannel);
            return;
        }
        Log.d(LOG_TAG, "Listing items....");
        Iterator<SkuDetails> it = skuDetailsList.iterator();
        while (it.hasNext()) {
            SkuDetails skuDetails = it.next();
            Log.d(LOG_TAG, "item found on the playstore with id :  " + skuDetails.getSku() + " and price " + skuDetails.getPrice());
            // Converts micros to units; for example, 1990000 micros gives 1.99.
            this.mPrice = ((double) skuDetails.getPriceAmountMicros()) / 1000000.0d;
            this.mCurrency = skuDetails.getPriceCurrencyCode();
            this.mSkuDetail = skuDetails;
            // Passes the store's formatted price string to the listener, not the numeric mPrice.
            this.listener.onNewItem(this, this.mActivity, skuDetails.getTitle(), skuDetails.getPrice(), this.mChannel);
        }
    }

    @Override // com.android.billingclient.api.PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.d(LOG_TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // The numeric codes follow BillingClient.BillingResponseCode, as the log labels show.
        // Every listed code other than 0 and 7 reports onItemPurchaseFailure, and unlisted codes
        // are ignored.
        switch (billingResult.getResponseCode()) {
            case -3:
                Log.d(LOG_TAG, "        SERVICE_TIMEOUT");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case -2:
                Log.d(LOG_TAG, "        FEATURE_NOT_SUPPORTED");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case -1:
                Log.d(LOG_TAG, "        SERVICE_DISCONNECTED");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case 0:
                Log.d(LOG_TAG, "        OK");
                // A successful purchase is not reported here. Each purchase is consumed, success
                // comes later from onConsumeResponse, and consuming makes the product purchasable
                // again.
                for (Purchase purchase : list) {
                    Log.d(LOG_TAG, "        OK, consuming now");
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    this.billingClient.consumeAsync(consumeParams, this);
                }
                return;
            case 1:
                Log.d(LOG_TAG, "        USER_CANCELED");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case 2:
                Log.d(LOG_TAG, "        SERVICE_UNAVAILABLE");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case 3:
                Log.d(LOG_TAG, "        BILLING_UNAVAILABLE");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case 4:
                Log.d(LOG_TAG, "        ITEM_UNAVAILABLE");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case 5:
                Log.d(LOG_TAG, "        DEVELOPER_ERROR");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case 6:
                Log.d(LOG_TAG, "        ERROR");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            case 7:
                // Already-owned is reported as success at once and the purchases are still
                // consumed, so each successful consume reports success again through
                // onConsumeResponse.
                this.listener.onItemPurchaseSuccess(this, this.mActivity, this.mChannel);
                for (Purchase purchase2 : list) {
                    Log.d(LOG_TAG, "        ITEM_ALREADY_OWNED, consuming now");
                    ConsumeParams consumeParams2 = ConsumeParams.newBuilder().setPurchaseToken(purchase2.getPurchaseToken()).build();
                    this.billingClient.consumeAsync(consumeParams2, this);
                }
                return;
            case 8:
                Log.d(LOG_TAG, "        ITEM_NOT_OWNED");
                this.listener.onItemPurchaseFailure(this, this.mActivity, this.mChannel);
                return;
            default:
                return;
        }
    }

    @Override // com.android.billingclient.api.AcknowledgePurchaseResponseListener
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.d(LOG_TAG, "onAcknowledgePurchaseResponse:    " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        // Only logs the code; no acknowledgement result reaches the listener.
        switch (billingResult.getResponseCode()) {
            case -3:
                Log.d(LOG_TAG, "        SERVICE_TIMEOUT");
                return;
            case -2:
                Log.d(LOG_TAG, "        FEATURE_NOT_SUPPORTED");
                return;
            case 0:
                Log.d(LOG_TAG, "        OK");
                return;
            case 1:
                Log.d(LOG_TAG, "        USER_CANCELED");
                return;
            case 2:
                Log.d(LOG_TAG, "        SERVICE_UNAVAILABLE");
                return;
            case 3:
                Log.d(LOG_TAG, "        BILLING_UNAVAILABLE");
                return;
            case 4:
                Log.d(LOG_TAG, "        ITEM_UNAVAILABLE");
                return;
            case 5:
                Log.d(LOG_TAG, "        DEVELOPER_ERROR");
                return;
            case 6:
                Log.d(LOG_TAG, "        ERROR");
                return;
            case 7:
                Log.d(LOG_TAG, "        ITEM_ALREADY_OWNED");
                return;
            case 8:
                Log.d(LOG_TAG, "        ITEM_NOT_OWNED");
                return;
            default:
                return;
        }
    }

    @Override // com.android.billingclient.api.ConsumeResponseListener
    public void onConsumeResponse(BillingResult billingResult, String s) {
        Log.d(LOG_TAG, "onConsumeResponse");
        // On success it sends both callbacks, the second with the inAppID and with the currency
        // and price stored by the last details response. On failure it only logs, so the listener
        // hears nothing.
        if (billingResult.getResponseCode() == 0) {
            this.listener.onItemPurchaseSuccess(this, this.mActivity, this.mChannel);
            this.listener.onItemPurchaseBoughtOk(this.inAppID, this.mChannel, this.mCurrency, this.mPrice);
            return;
        }
        Log.e(LOG_TAG, "Consume failed");
    }

    /**
     * Repeats the details query from setup for a new channel. The answer arrives in
     * onSkuDetailsResponse, which calls onNewItem with this channel.
     */
    public void getChannelPriceAndInformations(Channel channel) {
        Log.d(LOG_TAG, "retreiveBuyableGoods");
        this.mChannel = channel;
        List<String> skuList = new ArrayList<>();
        skuList.add(this.inAppID);
        Log.w(LOG_TAG, skuList.toString());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        this.billingClient.querySkuDetailsAsync(params.build(), this);
    }

    /**
     * Requires mSkuDetail from an earlier successful details response. The result comes back
     * through onPurchasesUpdated, carrying the channel set here.
     */
    public void buyItem(Channel channel) {
        Log.d(LOG_TAG, "buyItem");
        this.mChannel = channel;
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(this.mSkuDetail).build();
        this.billingClient.launchBillingFlow(this.mActivity, billingFlowParams);
    }
}
