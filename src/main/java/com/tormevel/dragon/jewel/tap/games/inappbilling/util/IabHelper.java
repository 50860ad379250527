/*
 * Binds the Play billing service and wraps four of its v3 calls for one activity. startSetup must
 * run first: until onServiceConnected stores mService, each billing call hits a null service,
 * which its try block turns into IABHELPER_REMOTE_EXCEPTION. Inventory queries and consumes run on
 * new threads and post their listeners back through mHandler to the main thread. A purchase starts
 * on the caller's thread and finishes when the activity forwards its result to
 * handleActivityResult, matched by mRequestCode. Data from Play, owned or just bought, becomes a
 * Purchase here only after verify checks its signature against mSignatureBase64.
 */
package com.tormevel.dragon.jewel.tap.games.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play In-app Billing v3 for the activity: binds Play's billing service, reads owned items,
// buys and consumes them. Every purchase must verify against the app's licence key.
public class IabHelper {
    /**
     * Response codes Play returns; 0 is the only one IabResult.isSuccess accepts.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * The helper's own codes are negative, so they never equal the Play codes above; -1001 covers
     * any exception from a billing call, including a null mService before setup connects.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Given in handleActivityResult when a bought item's signature fails or its JSON can't be
     * parsed.
     */
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    static final String TAG = "IabHelper";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so the listeners of background work are called on the main thread
     * rather than on the worker thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // The purchase waiting for its activity result
    int mRequestCode = -1;
    /**
     * Set together with mRequestCode only once the buy screen has launched; after dispose clears
     * it, a matching result is still claimed but reported to no one.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than ctx itself; bindService in startSetup and
        // unbindService in dispose go through this same context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // With no service answering the intent, setup fails at once with code 3 on the caller's
        // thread and nothing is bound, so mServiceConn stays null and dispose skips unbinding.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // The listener hears of a bound service only from here; the support check's
                    // code becomes the result as is, e.g. 0 from PlayBillingStandIn for version 3
                    // and "inapp".
                    response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response, "In-app billing v3 setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail through the null service until onServiceConnected runs
                // again.
                mService = null;
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    // Reads the owned items on a background thread and keeps those whose signature verifies
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        runInBackground(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                // A null continuation token asks for the first page of owned items, and only that
                // page is read.
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
                result = new IabResult(owned.getInt(RESPONSE_CODE), "Inventory refresh");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A failing response code stops the loop before any item is read. The lists are
                // paired by index, item i with signature i; a missing list or a shorter signature
                // list throws, and the catch reports -1001.
                for (int i = 0; result.isSuccess() && i < data.size(); i++) {
                    // An item whose signature fails is only logged, so the result stays a success
                    // with that item absent from the inventory.
                    if (verify(data.get(i), signatures.get(i))) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                    else Log.w(TAG, "Purchase signature verification failed: " + data.get(i));
                }
            } catch (Exception e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
            }
            // The lambda needs an effectively final copy; the inventory is posted even on failure,
            // possibly partly filled.
            IabResult finalResult = result;
            mHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inv));
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            // A non-zero code, such as 1 from PlayBillingStandIn, skips the launch and reports
            // that code with a null purchase below.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            result = new IabResult(buyIntentBundle.getInt(RESPONSE_CODE), "Buy intent for " + sku);
            if (result.isSuccess()) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Stored only after the launch returns normally; if it throws, the catch reports
                // -1001 and no result is awaited.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                return;
            }
        } catch (Exception e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start purchase flow: " + e);
        }
        listener.onIabPurchaseFinished(result, null);
    }

    // Handles the pending purchase's activity result, and no other
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending code is cleared first, so a second delivery of the same result returns
        // false.
        if (requestCode != mRequestCode) return false;
        mRequestCode = -1;
        // Example: RESULT_OK with data lacking RESPONSE_CODE reads as 0 and goes on to
        // verification; RESULT_CANCELED with null data gives 6; RESULT_CANCELED with code 0
        // becomes 1 on the next line.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        IabResult result = new IabResult(response, "Purchase");
        Purchase purchase = null;
        if (result.isSuccess()) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A failed signature and purchase JSON that Purchase can't parse both end as -1003
                // with a null purchase.
                if (!verify(purchaseData, signature)) throw new SecurityException("Signature verification failed");
                purchase = new Purchase(purchaseData, signature);
            } catch (Exception e) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, e.toString());
            }
        }
        Log.d(TAG, result.toString());
        // The request code matched, so true is returned even when no listener is left.
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // Consumes the purchase on a background thread
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runInBackground(() -> {
            int response;
            try {
                // The token is the purchase data's purchaseToken, empty when that field is absent;
                // Play's code, such as 8 from PlayBillingStandIn for an item not owned, becomes
                // the result as is.
                response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            } catch (Exception e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            IabResult result = new IabResult(response, "Consume " + purchase.getSku());
            mHandler.post(() -> listener.onConsumeFinished(purchase, result));
        });
    }

    // Whether Play signed the purchase data with the app's licence key (SHA1withRSA)
    boolean verify(String purchaseData, String signature) {
        // An empty key, data or signature fails without attempting verification or logging.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is the Base64 of an X.509 encoded RSA public key; bad Base64 or a bad key
            // lands in the catch and counts as unverified.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }

    // Background work runs on threads named "IabHelper" and reports on the main thread
    void runInBackground(Runnable work) {
        // Each call starts its own thread; GameRun.settle waits on threads with this name, so the
        // name must stay as is.
        new Thread(work, "IabHelper").start();
    }
}
