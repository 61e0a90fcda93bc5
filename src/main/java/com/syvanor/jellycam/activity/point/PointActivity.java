/*
 * Sells point packs through Google Play Billing and shows the user's point balance. On creation it
 * fetches six offers from the app server, fills six point and price rows, and wires each row to
 * InAppBuyItem with that offer's inapp id. The id is kept in mProductId, its SKU details are
 * queried, and the billing flow is launched. Play reports back through onPurchasesUpdated, which
 * hands matching purchases to handlePurchases. Each completed purchase is acknowledged if needed
 * and logged to the server by savePurchaseLog, and only after a success reply is it consumed and
 * the balance refreshed.
 */
package com.syvanor.jellycam.activity.point;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;
import com.syvanor.jellycam.commonlib.HttpService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends Activity implements View.OnClickListener, PurchasesUpdatedListener {

    Context mContext;
    /**
     * The Play billing connection. onCreate builds it but never calls startConnection, so it
     * becomes ready only through the reconnect branch in InAppBuyItem, which may replace this
     * reference.
     */
    private BillingClient billingClient;

    /**
     * Id of the offer the user last tapped. initiatePurchase queries it, and handlePurchases acts
     * only on purchases whose SKU equals it, so until a row is tapped in this instance no purchase
     * matches and none is logged or consumed.
     */
    private String mProductId = "";

    /**
     * Groups thousands and drops decimals, so 12500 shows as "12,500".
     */
    DecimalFormat df = new DecimalFormat("#,##0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);

        mContext = this;
        findViewById(R.id.bt_Back).setOnClickListener(this);
        findViewById(R.id.tv_PointHistory).setOnClickListener(this);

        // Pending purchases are enabled so Play can report PENDING states, which handlePurchases
        // turns into a toast instead of crediting points; the listener set here is this activity's
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Offer rows get their purchase listeners only inside this request's callback.
        getInAppItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends whichever client is current at that moment, including one created by InAppBuyItem's
        // reconnect branch.
        if (billingClient != null)
            billingClient.endConnection();
    }

    /**
     * Entry point for the offer rows. It records the product id first because both the SKU query
     * and the later purchase callback read mProductId. It then either queries right away or, when
     * the client is not connected, builds a new client and starts the query once setup finishes
     * with OK; any other setup result is shown as a toast with the debug message. Because onCreate
     * never connects, the first tap always takes the second path.
     */
    public void InAppBuyItem(String nProductId) {
        mProductId = nProductId;
        if (billingClient.isReady()) {
            initiatePurchase();
        }
        //else reconnect service
        else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            // Asynchronous: initiatePurchase runs from onBillingSetupFinished, not from this call.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {

                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Looks up the single SKU in mProductId as an in-app one-time product. If Play returns
     * details, it launches the purchase sheet for the first entry. The outcome arrives later in
     * onPurchasesUpdated, not here.
     */
    private void initiatePurchase() {
        List<String> skuList = new ArrayList<>();
        skuList.add(mProductId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // A null or empty list means Play returned no product for that id.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                                billingClient.launchBillingFlow(PointActivity.this, flowParams);
                            } else {
                                Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    @Override
    public void onResume() {
        // Reloads the balance each time the activity comes to the front, so returning from the
        // history screen shows the current server value.
        userPointUpdate();
        super.onResume();
    }

    /**
     * Fetches the offer list from the server. A true first argument in the callback means a
     * response arrived to parse. A false one shows the connection-failure string and closes the
     * screen, and so does a body that is not JSON. A "result" other than "success" returns without
     * filling any row.
     */
    private void getInAppItems() {

        HttpService httpService = new HttpService(mContext, getResources().getString(R.string.waitingloagding));
        httpService.getInappItem(new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean bError, String sResult) {
                if (bError) {
                    JSONObject jo = null;
                    try {
                        // Parsing the fetched Json String to JSON Object
                        jo = new JSONObject(sResult);
                        String sStatus = jo.getString("result");
                        if (!"success".equals(sStatus))
                            return;

                    } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    try {
                        JSONArray ja = new JSONArray(jo.getString("items"));

                        // Only the first six entries fill the six rows. With fewer than six,
                        // getJSONObject throws before any text is set, and the catch leaves all
                        // rows and listeners as they were. Each row shows point plus bonus, and
                        // the price as whole dollars: point "1000", bonus "100", price "9" gives
                        // "1,100P" and "$9".
                        final JSONObject offer1 = ja.getJSONObject(0);
                        final JSONObject offer2 = ja.getJSONObject(1);
                        final JSONObject offer3 = ja.getJSONObject(2);
                        final JSONObject offer4 = ja.getJSONObject(3);
                        final JSONObject offer5 = ja.getJSONObject(4);
                        final JSONObject offer6 = ja.getJSONObject(5);

                        ((TextView) findViewById(R.id.tv_Point_1)).setText(df.format(Long.parseLong(offer1.getString("point")) + Long.parseLong(offer1.getString("bonus"))) + "P");
                        ((TextView) findViewById(R.id.tv_Point_2)).setText(df.format(Long.parseLong(offer2.getString("point")) + Long.parseLong(offer2.getString("bonus"))) + "P");
                        ((TextView) findViewById(R.id.tv_Point_3)).setText(df.format(Long.parseLong(offer3.getString("point")) + Long.parseLong(offer3.getString("bonus"))) + "P");
                        ((TextView) findViewById(R.id.tv_Point_4)).setText(df.format(Long.parseLong(offer4.getString("point")) + Long.parseLong(offer4.getString("bonus"))) + "P");
                        ((TextView) findViewById(R.id.tv_Point_5)).setText(df.format(Long.parseLong(offer5.getString("point")) + Long.parseLong(offer5.getString("bonus"))) + "P");
                        ((TextView) findViewById(R.id.tv_Point_6)).setText(df.format(Long.parseLong(offer6.getString("point")) + Long.parseLong(offer6.getString("bonus"))) + "P");

                        ((TextView) findViewById(R.id.tv_Price_1)).setText("$" + df.format(Long.parseLong(offer1.getString("price"))));
                        ((TextView) findViewById(R.id.tv_Price_2)).setText("$" + df.format(Long.parseLong(offer2.getString("price"))));
                        ((TextView) findViewById(R.id.tv_Price_3)).setText("$" + df.format(Long.parseLong(offer3.getString("price"))));
                        ((TextView) findViewById(R.id.tv_Price_4)).setText("$" + df.format(Long.parseLong(offer4.getString("price"))));
                        ((TextView) findViewById(R.id.tv_Price_5)).setText("$" + df.format(Long.parseLong(offer5.getString("price"))));
                        ((TextView) findViewById(R.id.tv_Price_6)).setText("$" + df.format(Long.parseLong(offer6.getString("price"))));

                        // Each row's listener captures its own offer object and reads "inappId"
                        // only when tapped; if that key is missing, the exception is swallowed and
                        // the tap does nothing.
                        findViewById(R.id.ll_Item1).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InAppBuyItem(offer1.getString("inappId"));
                                } catch (JSONException e) {
                                }
                            }
                        });
                        findViewById(R.id.ll_Item2).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InAppBuyItem(offer2.getString("inappId"));
                                } catch (JSONException e) {
                                }
                            }
                        });
                        findViewById(R.id.ll_Item3).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InAppBuyItem(offer3.getString("inappId"));
                                } catch (JSONException e) {
                                }
                            }
                        });
                        findViewById(R.id.ll_Item4).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InAppBuyItem(offer4.getString("inappId"));
                                } catch (JSONException e) {
                                }
                            }
                        });
                        findViewById(R.id.ll_Item5).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InAppBuyItem(offer5.getString("inappId"));
                                } catch (JSONException e) {
                                }
                            }
                        });
                        findViewById(R.id.ll_Item6).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    InAppBuyItem(offer6.getString("inappId"));
                                } catch (JSONException e) {
                                }
                            }
                        });

                    } catch (JSONException e) {
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

    }

    /**
     * Asks the server for the current user's balance, stores it in MainApplication and shows it
     * with a "P" suffix, e.g. "12,500P". A non-success result leaves the display unchanged. A JSON
     * error or failed request shows a toast but, unlike getInAppItems, keeps the screen open.
     */
    private void userPointUpdate() {
        HttpService httpService = new HttpService(this, getResources().getString(R.string.waitingloagding));
        httpService.getPointInfo(MainApplication.GetUserID(), new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean bError, String sResult) {
                if (bError) {
                    JSONObject jo = null;
                    try {
                        // Parsing the fetched Json String to JSON Object
                        jo = new JSONObject(sResult);
                        String sStatus = jo.getString("result");
                        if ("success".equals(sStatus)) {
                            String sPoint = jo.getString("point");
                            MainApplication.SetUserPoint(sPoint);

                            ((TextView) findViewById(R.id.tv_Point)).setText(df.format(Long.parseLong(sPoint)) + "P");
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the Play signature as the receipt and the purchase's original JSON as the data. Only
     * after a "success" reply is the purchase consumed, so a failed or unreadable reply leaves it
     * owned. Play then answers a later purchase of the same product with ITEM_ALREADY_OWNED, and
     * onPurchasesUpdated routes the owned purchase back here, already acknowledged. When the first
     * callback argument is false, nothing is shown.
     */
    private void savePurchaseLog(Purchase purchase, String sPurchaseData, String sPurchaseReceipt) {

        HttpService httpService = new HttpService(this, getResources().getString(R.string.waitingloagding));
        httpService.savePurchaseLog(sPurchaseReceipt, sPurchaseData, new HttpService.ResponseListener() {
            @Override
            public void onResponseResult(Boolean bError, String sResult) {
                if (bError) {
                    JSONObject jo = null;
                    try {
                        // Parsing the fetched Json String to JSON Object
                        jo = new JSONObject(sResult);
                        String sStatus = jo.getString("result");
                        if ("success".equals(sStatus)) {
                            Toast.makeText(mContext, getResources().getString(R.string.purchase_complete), Toast.LENGTH_SHORT).show();
                            userPointUpdate();
                            // The balance request is issued before consumption completes;
                            // consuming is what makes the same offer purchasable again.
                            consumePurchase(purchase);
                        } else if ("succees".equals(jo.getString("result")) && "eee".equals(jo.getString("msg"))) {
                            consumePurchase(purchase);
                        } else {
                            Toast.makeText(mContext, getResources().getString(R.string.purchase_fail), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        new AlertDialog.Builder(PointActivity.this)
                                .setTitle(getResources().getString(R.string.alarm))
                                .setMessage(getResources().getString(R.string.fail_point_charge))
                                .setPositiveButton(getResources().getString(R.string.ok), null)
                                .show();
                    }
                }
            }
        });
    }

    /**
     * Consumes by purchase token, which clears ownership of this one-time product; it is called
     * only from savePurchaseLog's reply handling.
     */
    private void consumePurchase(final Purchase purchase) {
        // Consume the purchase
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                billingResult.getResponseCode();
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    @Override
    public void onClick(View v) {
        // Handles only the back button and the history link; offer rows use their own listeners
        // set in getInAppItems.
        switch (v.getId()) {
            case R.id.bt_Back:
                finish();
                break;

            case R.id.tv_PointHistory:
                startActivity(new Intent(mContext, PointHistoryActivity.class));
                break;
        }
    }

    /**
     * Called by Play after launchBillingFlow. OK with a list goes straight to handlePurchases.
     * ITEM_ALREADY_OWNED means an earlier purchase was never consumed, so the cached in-app
     * purchases are read synchronously with queryPurchases and processed the same way.
     * Cancellation and other codes only show a toast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
            if (alreadyPurchases != null) {
                handlePurchases(alreadyPurchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Skips any purchase whose SKU differs from mProductId. A PURCHASED item is acknowledged first
     * when needed and logged only if acknowledgement returns OK. An already acknowledged one, such
     * as a leftover found through ITEM_ALREADY_OWNED, is logged at once. PENDING and unknown
     * states only show a toast and are neither logged nor consumed.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {

            if (mProductId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Grant entitlement to the user.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        savePurchaseLog(purchase, purchase.getOriginalJson(), purchase.getSignature());
                                    }
                                }
                            });
                } else
                    savePurchaseLog(purchase, purchase.getOriginalJson(), purchase.getSignature());
            } else if (mProductId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
            } else if (mProductId.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
