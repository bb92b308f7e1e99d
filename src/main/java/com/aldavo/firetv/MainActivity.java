/*
 * Hosts a full-screen web app in a WebView and bridges it to native services: the page calls
 * @JavascriptInterface methods on an object exposed as JSInterface, and native code answers by
 * running postMessage in the page with a "prefix:payload" string. Billing work goes through one
 * BillingClient built in onCreate, and every product lookup funnels through
 * getProductDetailsByProductIds, whose callbacks turn prices and purchases into messages.
 * Navigation and deep links are limited to HTTPS URLs on the start URL's host. Key presses,
 * screensaver wake-ups, ad IDs and purchase events reach the page as messages in the same way.
 */
package com.aldavo.firetv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although the class implements PurchasesUpdatedListener, the BillingClient built in onCreate is
 * given its own anonymous listener, so purchase results are handled there and not by this class's
 * onPurchasesUpdated.
 */
public class MainActivity extends Activity implements PurchasesUpdatedListener {

    /**
     * The only content view; every reply to the page is run as script through it, so it must exist
     * before any bridge or billing callback fires.
     */
    WebView mWebview;
    /**
     * Hidden, with the WebView shown, in checkIfShowContentReady once both readiness flags below
     * are true.
     */
    CustomVideoView mPreloaderView;
    private FireTVScreensaverReceiver screensaverReceiver;
    private MediaPlayer mediaPlayer;
    /**
     * Both this flag and webViewContentReady must be true before the preloader is swapped out;
     * either one alone does nothing.
     */
    private boolean preloaderFinished = false;
    private boolean webViewContentReady = false;
    private BillingClient billingClient;
    private String mObfuscatedExternalAccountId;

    /**
     * getActiveNetworkInfo returns null when there is no active network, which yields false; a
     * network that is still connecting already counts as online.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
    ///send to js callback

    private void  runJS(String js){
        // Loading a javascript: URL runs the text in the current page without navigating away.
        // WebView methods must run on the UI thread, so callers on bridge or background threads
        // wrap this in mWebview.post.
        mWebview.loadUrl("javascript:" + js );
    }

    /**
     * Only PURCHASED purchases are priced and reported. The product type is not known here, so
     * details are requested both as INAPP and as SUBS. Each callback needs a non-empty OK list, so
     * only a query that returns details posts a "playstore:" message. Any other state only sends a
     * trace.
     */
    private void handlePurchase(Purchase purchase) {
        try {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                List<String> skuList = purchase.getProducts();

                ProductDetailsCallback productDetailsCallback = (@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) ->
                {
                    // Only the first returned details entry is used, even when the purchase lists
                    // several products.
                    if(productDetailsList != null && productDetailsList.size() > 0 && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetailsList.get(0).getOneTimePurchaseOfferDetails();
                        if(oneTimePurchaseOfferDetails == null)
                            return;
                        long amountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                        // Integer division drops the fraction: 2990000 micros becomes "2", and
                        // 990000 micros becomes "0".
                        final String productPrice = String.valueOf((amountMicros / 1000000L));
                        mWebview.post(new Runnable() {
                            @Override
                            public void run() {
                                // The page tells this reply apart by its "playstore:" prefix and
                                // reads the JSON after it. Every value, amount and purchaseTime
                                // included, is sent as a string.
                                runJS("postMessage('playstore:{\"billingResult\" : \"OK\", \"purchaseToken\" : \"" + purchase.getPurchaseToken() + "\", \"currency\" : \"" + oneTimePurchaseOfferDetails.getPriceCurrencyCode() + "\", \"amount\" : \"" + productPrice + "\", \"purchaseTime\" : \"" + purchase.getPurchaseTime() + "\" }', '*')");

                                //JS logs
                                try {
                                    // A second message follows with the purchase state and the
                                    // purchase's original JSON, parsed so it nests as an object. A
                                    // parse failure is only logged, and by then the main message
                                    // has already been posted.
                                    JSONObject pJson = new JSONObject(purchase.getOriginalJson());
                                    String jsonRespToJS = new JSONObject().put("purchaseCode", purchase.getPurchaseState()).put("purchaseJson", pJson).toString();
                                    runJS("postMessage('playstore__purchase-trace:" + jsonRespToJS + "', '*')");
                                } catch (JSONException e) {
                                    Log.e("Purchase log", "unexpected JSON exception", e);
                                }
                            }
                        });
                    }
                };

                ProductDetailsCallback subDetailsCallback = (@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) ->
                {
                    if(productDetailsList != null && productDetailsList.size() > 0 && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetailsList.get(0).getSubscriptionOfferDetails();
                        if(subscriptionOfferDetails == null)
                            return;
                        // When a subscription offer has several pricing phases the last one is
                        // used: with 3 phases that is index 2. With one phase, both branches read
                        // index 0.
                        int pricingPhasesCount = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().size();
                        ProductDetails.PricingPhase priceDetails;
                        if(pricingPhasesCount > 1)
                            priceDetails = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(pricingPhasesCount-1);
                        else
                            priceDetails = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);

                        long amountMicros = priceDetails.getPriceAmountMicros();
                        final String productPrice = String.valueOf((amountMicros / 1000000L));
                        mWebview.post(new Runnable() {
                            @Override
                            public void run() {
                                runJS("postMessage('playstore:{\"billingResult\" : \"OK\", \"purchaseToken\" : \"" + purchase.getPurchaseToken() + "\", \"currency\" : \"" + priceDetails.getPriceCurrencyCode() + "\", \"amount\" : \"" + productPrice + "\", \"purchaseTime\" : \"" + purchase.getPurchaseTime() + "\" }', '*')");

                                //JS logs
                                try {
                                    JSONObject pJson = new JSONObject(purchase.getOriginalJson());
                                    String jsonRespToJS = new JSONObject().put("purchaseCode", purchase.getPurchaseState()).put("purchaseJson", pJson).toString();
                                    runJS("postMessage('playstore__purchase-trace:" + jsonRespToJS + "', '*')");
                                } catch (JSONException e) {
                                    Log.e("Purchase log", "unexpected JSON exception", e);
                                }
                            }
                        });
                    }
                };
                // Both queries run asynchronously and independently, so no order between their
                // callbacks can be assumed.
                getProductDetailsByProductIds(skuList, BillingClient.ProductType.INAPP, productDetailsCallback);
                getProductDetailsByProductIds(skuList, BillingClient.ProductType.SUBS, subDetailsCallback);

            } else {
                // Pending or unspecified state: only report the trace to JS
                try {
                    // Pending purchases, which the pending-purchase setting in onCreate allows,
                    // land here, and the page sees only their state code.
                    JSONObject pJson = new JSONObject(purchase.getOriginalJson());
                    String jsonRespToJS = new JSONObject().put("purchaseCode", purchase.getPurchaseState()).put("purchaseJson", pJson).toString();
                    runJS("postMessage('playstore__purchase-trace:" + jsonRespToJS + "', '*')");
                } catch (JSONException e) {
                    Log.e("Purchase log", "unexpected JSON exception", e);
                }
            }
        } catch (Exception e) {
            // Handle any other error codes.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            runJS("postMessage('playstore:{\"billingResult\" : \"" + e.getMessage() + "\"}', '*')");
            //JS logs
            runJS("postMessage('playstore__purchase-trace:{\"purchaseCode\" : \"" + e.getMessage() + "\" }', '*')");
        }
    }
    /**
     * This is not registered with the billing client built in onCreate; it only shows a toast.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Toast.makeText(this, "onPurchases Updated" , Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports purchases that are already owned, returned by the queries in
     * getSubscriptionsDataAvailable and getItemsDataAvailable. Purchases in any state other than
     * PURCHASED are skipped without a message. purchaseType picks both the price source and the
     * message prefix.
     */
    private void handleQueryPurchaseResponse(Purchase purchase, String purchaseType) {
        try {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                List<String> skuList = new ArrayList<>();
                List<String> productIds = purchase.getProducts();

                ProductDetailsCallback productDetailsCallback = (@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) ->
                {
                    // Unlike handlePurchase, this also rejects a null first entry, since
                    // everything below reads productDetailsList.get(0).
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null && !productDetailsList.isEmpty() && productDetailsList.get(0) != null) {
                        if(purchaseType.equals(BillingClient.ProductType.INAPP)) {
                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetailsList.get(0).getOneTimePurchaseOfferDetails();
                            long amountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
                            final String productPrice = String.valueOf((amountMicros / 1000000L));
                            final String currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
                            mWebview.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The purchase's original JSON is inserted unquoted, so "data"
                                    // arrives as a nested object. Item messages also carry
                                    // purchaseTime.
                                    runJS("postMessage('webview-android-tv__playstore-async-item-purchase:{\"billingResult\" : \"OK\", \"currency\" : \"" + currencyCode + "\", \"amount\" : \"" + productPrice + "\", \"data\" : " + purchase.getOriginalJson() + ", \"purchaseTime\" : \"" + purchase.getPurchaseTime() + "\" }', '*')");
                                }
                            });
                        } else if(purchaseType.equals(BillingClient.ProductType.SUBS)){
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetailsList.get(0).getSubscriptionOfferDetails();
                            if(subscriptionOfferDetails == null)
                                return;
                            // Here the first pricing phase is always used, while handlePurchase
                            // and getPlayStoreProducts take the last phase when there are several.
                            ProductDetails.PricingPhase priceDetails = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
                            long amountMicros = priceDetails.getPriceAmountMicros();
                            final String productPrice = String.valueOf((amountMicros / 1000000L));
                            final String currencyCode = priceDetails.getPriceCurrencyCode();
                            mWebview.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The subscription message carries currency, amount and the
                                    // raw purchase JSON, but no purchaseTime.
                                    runJS("postMessage('webview-android-tv__playstore-async-purchase:{\"billingResult\" : \"OK\", \"currency\" : \"" + currencyCode + "\", \"amount\" : \"" + productPrice + "\", \"data\" : " + purchase.getOriginalJson() + " }', '*')");
                                }
                            });
                        }
                    }
                };

                // Only the first product id is looked up. A purchase with no products throws here,
                // and the catch below reports that exception.
                skuList.add(productIds.get(0));
                getProductDetailsByProductIds(skuList, purchaseType, productDetailsCallback);

            }
        } catch (Exception e) {
            // Handle any other error codes.
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            // The error reply goes through post because this method runs from a
                            // billing callback, and the exception's message becomes the
                            // billingResult value.
                            mWebview.post(new Runnable() {
                                @Override
                                public void run() {
                                    runJS("postMessage('webview-android-tv__playstore-async-purchase:{\"billingResult\" : \"" + e.getMessage() + "\"}', '*')");
                                }
                            });
        }
    }

    /**
     * Order matters: the WebView is fully configured and the bridge attached before handleDeepLink
     * triggers the first load. After that, the billing client is built and its connection started
     * asynchronously.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a static switch: it makes every WebView in the process inspectable from a
        // connected debugger.
        WebView.setWebContentsDebuggingEnabled(true);
        mWebview = new WebView(this);
        // The dark fill shows until the page paints its first frame.
        mWebview.setBackgroundColor(Color.parseColor("#111111"));
        setContentView(mWebview);
        final JavaScriptInterface jsi = new JavaScriptInterface(this);

        mWebview.getSettings().setJavaScriptEnabled(true);
        // The page reaches this object as window.JSInterface, and only its @JavascriptInterface
        // methods can be called.
        mWebview.addJavascriptInterface(jsi, "JSInterface");
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);


        // Lets page media start without a user gesture, because remote-key input may not count as
        // one.
        mWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Whatever resources the page asks for, only the protected-media identifier is
                // granted, which encrypted playback in the page needs.
                request.grant(new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            }
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A blank 10x10 bitmap replaces WebView's default poster, so nothing is drawn
                // before a video's first frame.
                Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                return bitmap;
            }
        });

        mWebview.setWebViewClient(new WebViewClient() {
                                      public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                          // Returning true cancels the navigation, so links off
                                          // the app host go nowhere. App URLs return false and
                                          // load in place.
                                          return !isAppUrl(Uri.parse(url));
                                      }
                                  });

        screensaverReceiver = new FireTVScreensaverReceiver();
        // Registered with this activity and paired with the unregister call in onDestroy.
        screensaverReceiver.registerReceiver(this);

        // false means the start URL is loaded when the launch intent is not a matching deep link.
        handleDeepLink(getIntent(), false);
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        // Each purchase from a successful flow goes through handlePurchase. An OK
                        // result with a null list falls into the switch and matches no case.
                        if (purchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        } else {
                            // Only these three codes produce a "playstore:" reply. Any other code,
                            // for example ERROR, leaves the page with just the trace below.
                            switch (billingResult.getResponseCode()) {
                                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                    runJS("postMessage('playstore:{\"billingResult\" : \"ITEM_ALREADY_OWNED\"}', '*')");
                                    break;
                                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                    runJS("postMessage('playstore:{\"billingResult\" : \"BILLING_UNAVAILABLE\"}', '*')");
                                    break;
                                case BillingClient.BillingResponseCode.USER_CANCELED:
                                    runJS("postMessage('playstore:{\"billingResult\" : \"USER_CANCELED\"}', '*')");
                                    break;
                            }
                        }
                        //JS logs
                        try {
                            // The trace with the numeric response code is sent for every update,
                            // whether or not it succeeded.
                            String jsonResToJS = new JSONObject().put("purchaseUpdateCode", billingResult.getResponseCode()).toString();
                            runJS("postMessage('playstore__purchase-trace:" + jsonResToJS + "', '*')");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The connection is set up asynchronously, and only a failed setup is reported to the
        // page. A disconnect is only logged, and nothing in this class calls startConnection
        // again.
        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // The BillingClient is ready.
                                    Log.d("Billing Service", "Response code: OK");
                                } else {
                                    mWebview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            runJS("postMessage('playstore:{\"billingResult\" : \"BILLING_SETUP_FAILED\"}', '*')");
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onBillingServiceDisconnected() {
                                Log.d("Billing Service", "Disconnected");

                            }
                        });

    }
    /**
     * Menu and back are turned into synthetic keydown events dispatched on the document, carrying
     * the Android key code (82 for menu, 4 for back). Returning true consumes them, so back never
     * closes the activity by itself; the page has to call closeActivity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mWebview.loadUrl("javascript:  document.dispatchEvent(new KeyboardEvent(\"keydown\", {bubbles: true, keyCode: " + event.getKeyCode() + "}));");
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // key "Escape" is added so that page handlers keyed on Escape react to the back
            // button.
            mWebview.loadUrl("javascript:  document.dispatchEvent(new KeyboardEvent(\"keydown\", {bubbles: true, key: \"Escape\", keyCode: " + event.getKeyCode() + "}));");
            return true;
        }


        // Every other key gets the Activity's default handling.
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // true means an intent that is not a matching deep link leaves the current page as it is,
        // instead of reloading the start URL.
        handleDeepLink(intent, true);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so the two calls must stay matched.
        screensaverReceiver.unregisterReceiver(this);
    }

    /**
     * A VIEW intent whose data is an app URL loads that URL directly. Otherwise the start URL from
     * resources is loaded, but only on first launch (newIntent false).
     */
    private void handleDeepLink(Intent intent, boolean newIntent){
        String action = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action) && data != null && isAppUrl(data)) {
            String articleUrl = data.toString();
            mWebview.loadUrl(articleUrl);
        } else {
            if(!newIntent) {
                mWebview.loadUrl(getString(R.string.app_start_url));
            }
        }
    }

    /**
     * Accepts a URI only when its scheme is https and its host equals the start URL's host,
     * ignoring case. An http URL on the same host is rejected.
     */
    private boolean isAppUrl(Uri uri) {
        Uri startUri = Uri.parse(getString(R.string.app_start_url));
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // URIs without a host, such as about:blank, and a start URL without a host, all give false
        // instead of a NullPointerException.
        if (scheme == null || host == null || startUri.getHost() == null) {
            return false;
        }
        boolean webScheme = scheme.equalsIgnoreCase("https");
        return webScheme && host.equalsIgnoreCase(startUri.getHost());
    }

    /**
     * Listens only for the screensaver-stop broadcast and tells the page the screensaver is no
     * longer active. Screensaver start is not reported.
     */
    public class FireTVScreensaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())) {
                // onReceive for a receiver registered this way runs on the main thread. The reply
                // is still posted, so it runs after the current event completes.
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:  postMessage('webview-fire-tv__screen-saver-mode:{\"isScreenSaverModeActive\" : false}', '*')");
                    }
                });
            }
        }

        public void registerReceiver(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_DREAMING_STOPPED);
            context.registerReceiver(this, filter);
        }

        public void unregisterReceiver(Context context) {
            context.unregisterReceiver(this);
        }
    }

    /**
     * The page calls these methods on a WebView bridge thread, not the UI thread. That is why each
     * reply is posted to the WebView, and why view changes go through runOnUiThread.
     */
    public class JavaScriptInterface {
        private Activity activity;
        /**
         * The stored activity is only used to finish it from closeActivity.
         */
        public JavaScriptInterface(Activity a) { activity = a; }

        /**
         * View visibility may only change on the UI thread, so the swap is posted there once both
         * flags are true.
         */
        private void checkIfShowContentReady() {
            if (preloaderFinished && webViewContentReady) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPreloaderView.setVisibility(View.GONE);
                        mWebview.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @JavascriptInterface
        public void closeActivity() {
            // Gives the page a way to exit, since onKeyDown consumes the back key.
            activity.finish();
        }

        @JavascriptInterface
        public void getFireTvAdId() {
            // Settings.Secure.getString returns null when the setting is absent, and the reply
            // then carries the text null as the id.
            String advertisingID =
                    Settings.Secure.getString(
                            getContentResolver(), "advertising_id");
            mWebview.post(new Runnable() {
                @Override
                public void run() {
                    mWebview.loadUrl("javascript:  postMessage('webview-fire-tv__ads-id:{\"id\" : \""+advertisingID+"\"}', '*')");
                }
            });
        }

        // Google Advertising ID for Android TV
        @JavascriptInterface
        public void getAndroidTvAdId() {
            // getAdvertisingIdInfo blocks on a Play services call and throws if run on the main
            // thread, so it runs on AsyncTask's shared background executor.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                        // When the user has limited ad tracking, an empty id is sent instead of
                        // the real one.
                        if (!idInfo.isLimitAdTrackingEnabled()) {
                            final String id = idInfo.getId();
                            mWebview.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebview.loadUrl("javascript:  postMessage('webview-android-tv__ads-id:{\"id\" : \""+id+"\"}', '*')");
                                }
                            });
                        } else {
                            mWebview.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebview.loadUrl("javascript:  postMessage('webview-android-tv__ads-id:{\"id\" : \"\"}', '*')");
                                }
                            });
                        }
                    } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        // Unrecoverable error connecting to Google Play services (e.g.,
                        // the old version of the service doesn't support getting AdvertisingId).
                        e.printStackTrace();
                        // Sending the same empty id on failure means the page gets a reply on
                        // every path.
                        mWebview.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebview.loadUrl("javascript:  postMessage('webview-android-tv__ads-id:{\"id\" : \"\"}', '*')");
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void getAndroidTvPvId() {
            // Uses the app set ID from Play services through an asynchronous Task. Only a success
            // listener is attached, so a failed lookup sends no reply.
            AppSet.getClient(getApplicationContext())
                    .getAppSetIdInfo()
                    .addOnSuccessListener(
                            new OnSuccessListener<AppSetIdInfo>() {
                                @Override
                                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                                    int scope = appSetIdInfo.getScope();
                                    final String pvid = appSetIdInfo.getId();
                                    mWebview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // pvid is quoted as a string, while the integer scope
                                            // is sent unquoted as pvid_s.
                                            mWebview.loadUrl("javascript:  postMessage('webview-android-tv__pvid:{\"pvid\" : \""+pvid+"\",  \"pvid_s\" : "+scope+"}', '*')");
                                        }
                                    });
                                }
                            });
        }

        @JavascriptInterface
        public void webViewIsReady() {
            // The page calls this when its content is ready. The preloader is swapped out only if
            // preloaderFinished is already true as well.
            webViewContentReady = true;
            checkIfShowContentReady();
        }

        @JavascriptInterface
        public void playstorePurchase(final String productId, final String productTypeName) {
            Log.d("tfctv", "playstore_purchase " + productId + ",type " + productTypeName);
            // "product" selects a one-time product; any other value, for example "subscription",
            // selects SUBS.
            final String purchaseType = (productTypeName.equals("product")) ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
            final List<String> skuList = new ArrayList<>();
            skuList.add(productId);

            ProductDetailsCallback productDetailsCallback = (@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) ->
            {
                Log.d("tfctv", "billing result " + billingResult + ",product details " + productDetailsList);
                if(productDetailsList != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Each returned details entry launches its own billing flow. With the single
                    // requested id this is normally one flow, and its result arrives in the
                    // listener set in onCreate.
                    for (ProductDetails productDetails : productDetailsList) {
                        String offerToken = null;
                        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS) && productDetails.getSubscriptionOfferDetails() != null) {
                            // Subscriptions need an offer token, and the first offer is used.
                            // One-time products have none, so the builder gets no token.
                            offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                        }

                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;
                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails);
                        if (offerToken != null)
                            builder.setOfferToken(offerToken);

                        List<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>();
                        paramsList.add(builder.build());
                        productDetailsParamsList = Collections.unmodifiableList(paramsList);

                        BillingFlowParams billingFlowParams =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .setObfuscatedAccountId(mObfuscatedExternalAccountId)
                                        .build();

                        if(productDetails.getProductType().equals(BillingClient.ProductType.INAPP)){
                            productDetails.getOneTimePurchaseOfferDetails();
                        } else {
                            ProductDetails.PricingPhase priceDetails = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                        }
                        // Launch the billing flow
                        billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                    }
                }
            };
            // The product type chosen above is used for both the lookup and the flow.
            getProductDetailsByProductIds(skuList, purchaseType, productDetailsCallback);
        }

        @JavascriptInterface
        public void set_obfuscatedExternalAccountId(String obfuscatedExternalAccountId) {
            // The value is kept on the activity and used by every later playstorePurchase call.
            mObfuscatedExternalAccountId = obfuscatedExternalAccountId;
        }

        @JavascriptInterface
        public void getPlayStoreProducts(final String msgId, final String ids, final String type) {
            ProductDetailsCallback productDetailsCallback = (@NonNull BillingResult billingResult, @Nullable List<ProductDetails> productDetailsList) ->
            {
                // On a non-OK result an empty array is sent under msgId.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    mWebview.post(new Runnable() {
                        @Override
                        public void run() {
                            runJS("postMessage('" + msgId + ":[]', '*')");
                        }
                    });
                    Log.d("tfctv", "getPlayStoreProducts onSkuDetailsResponse null");
                    return;
                }

                // The array is built by string concatenation, one object per product with a comma
                // after each, and the last comma is trimmed below.
                String finalJson = "[";
                ProductDetails.PricingPhase priceDetails;
                String price;
                String currencyCode;
                String formattedPrice;
                ProductDetails.OneTimePurchaseOfferDetails iapPriceDetails;
                List<ProductDetails.SubscriptionOfferDetails> subsPriceDetails;
                // Entries are converted to whole units with the same integer division as
                // elsewhere. Subscriptions take the last pricing phase when there are several.
                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        iapPriceDetails = productDetails.getOneTimePurchaseOfferDetails();
                        //price conversion from micro units
                        long amountMicros = iapPriceDetails.getPriceAmountMicros();
                        price = String.valueOf((amountMicros / 1000000L));
                        currencyCode = iapPriceDetails.getPriceCurrencyCode();
                        formattedPrice = iapPriceDetails.getFormattedPrice();
                        finalJson += "{\"id\": \"" + productDetails.getProductId() + "\", \"price\": \"" + price + "\", \"region\": \"" + currencyCode + "\", \"formattedPrice\": \"" + formattedPrice + "\"},";
                    } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                        subsPriceDetails = productDetails.getSubscriptionOfferDetails();
                        int pricingPhasesCount = subsPriceDetails.get(0).getPricingPhases().getPricingPhaseList().size();
                        if(pricingPhasesCount > 1)
                            priceDetails = subsPriceDetails.get(0).getPricingPhases().getPricingPhaseList().get(pricingPhasesCount-1);
                        else
                            priceDetails = subsPriceDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
                        //price conversion from micro units
                        long amountMicros = priceDetails.getPriceAmountMicros();
                        price = String.valueOf((amountMicros / 1000000L));
                        currencyCode = priceDetails.getPriceCurrencyCode();
                        formattedPrice = priceDetails.getFormattedPrice();
                        finalJson += "{\"id\": \"" + productDetails.getProductId() + "\", \"price\": \"" + price + "\", \"region\": \"" + currencyCode + "\", \"formattedPrice\": \"" + formattedPrice + "\"},";
                    }
                }
                // With no products the text is just "[" (length 1), nothing is trimmed, and the
                // result is "[]". With one product, "[{...}," becomes "[{...}]".
                if (finalJson.length() > 1)
                    finalJson = finalJson.substring(0, finalJson.length() - 1);
                finalJson += "]";
                Log.d("finalJson", finalJson);
                String finalJson1 = finalJson;
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        runJS("postMessage('" + msgId + ":" + finalJson1 + "', '*')");
                    }
                });
            };

            List<String> productIds = new ArrayList<>();
            String queryType = (type.equals("item")) ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;

            JSONArray skuJsonArray;
            try {
                // If ids is not valid JSON the error is only logged. Ids added before the failure,
                // possibly none, are still queried.
                skuJsonArray = new JSONArray(ids);
                for (int i = 0; i < skuJsonArray.length(); i++) {
                    productIds.add(skuJsonArray.getString(i));
                }
            } catch (JSONException e) {
                Log.d("tfctv", "getPlayStoreProducts JSONException " + e.getMessage());
            }

            getProductDetailsByProductIds(productIds,queryType, productDetailsCallback);
        }

        @JavascriptInterface
        public void getSubscriptionsDataAvailable() {
            // Lists owned subscriptions and reports each PURCHASED one through
            // handleQueryPurchaseResponse. The billingResult is not checked, and an empty list
            // sends nothing to the page.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purList) {
                            for(Purchase purchase : purList){
                                handleQueryPurchaseResponse(purchase, BillingClient.ProductType.SUBS);
                            }
                        }
                    });
        }

        @JavascriptInterface
        public void getItemsDataAvailable() {
            // Same as the subscription query but for one-time products, whose replies use the
            // item-purchase prefix.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purList) {
                            for(Purchase purchase: purList){
                                handleQueryPurchaseResponse(purchase, BillingClient.ProductType.INAPP);
                            }

                        }
                    });
        }

    }

    /**
     * Every id is queried with the same product type, and the callback is invoked only for an OK
     * result. On any other result, callers get no callback at all. It relies on billingClient
     * having been built in onCreate.
     */
    private void getProductDetailsByProductIds(final List<String> ids, final String type, final ProductDetailsCallback productDetailsCallback) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            String productId = ids.get(i);
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(type)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.unmodifiableList(productList))
                        .build();

        Log.d("tfctv", "list " + productList + ",product details " + queryProductDetailsParams);

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                    // The list may still be empty when no requested id exists for this type, which
                    // is why each callback checks its size.
                    productDetailsCallback.onProductDetailsResponse(billingResult, productDetailsList);
                }

            }
        });
    }
}
