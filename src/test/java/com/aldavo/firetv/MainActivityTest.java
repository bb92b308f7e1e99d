/*
 * Robolectric tests for the TV MainActivity, which, unlike the phone one, takes its first page
 * from the launching intent and reacts to new intents, key presses, screensaver broadcasts and
 * ad-id requests. Each test starts the activity through start(intent) and keeps the
 * ActivityController so it can deliver new intents or destroy the activity. It then checks the
 * URLs recorded by RecordingWebView. PlayStore is reset and stocked before each test, and the
 * static ad-tracking limit is cleared after each.
 */
package com.aldavo.firetv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.aldavo.RecordedPermissionRequest;
import com.aldavo.RecordingWebView;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    /**
     * Loaded with no query parameters, and the page any refused launch URL falls back to.
     */
    private static final String START_URL = "https://localhost/";
    /**
     * Kept from the last start() so newIntent or destroy reach the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void fillStore() {
        PlayStore.reset();
        // 1990000 micros is 1.99 USD, posted as price "1" and "$1.99".
        PlayStore.addProduct(new ProductDetails("coins", new ProductDetails.OneTimePurchaseOfferDetails(1990000, "USD")));
        PlayStore.addProduct(new ProductDetails("premium", Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("offer-1",
                new ProductDetails.PricingPhase(0, "USD"), new ProductDetails.PricingPhase(4990000, "USD")))));
    }

    @After
    public void unlimitAdTracking() {
        // The limit is switched on through a static call and would outlive the test, so it is
        // turned off after each one.
        AdvertisingIdClient.setLimitAdTrackingEnabled(false);
    }

    private void start(Intent intent) {
        // Tests that need only the start page pass a null intent.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private MainActivity.JavaScriptInterface page() {
        return (MainActivity.JavaScriptInterface) shadowOf(activity.mWebview).getJavascriptInterface("JSInterface");
    }

    private RecordingWebView web() {
        return Shadow.extract(activity.mWebview);
    }

    private String lastUrl() {
        List<String> urls = web().loadedUrls();
        // Throws if nothing was loaded.
        return urls.get(urls.size() - 1);
    }

    private static String post(String message) {
        return "javascript:postMessage('" + message + "', '*')";
    }

    private void buy(int purchaseState, String productId, String type) {
        PlayStore.endNextFlow(purchaseState);
        page().playstorePurchase(productId, type);
    }

    @Test
    public void startLoadsTheStartPageAndConnectsBilling() {
        start(null);
        assertEquals(Collections.singletonList(START_URL), web().loadedUrls());
        assertEquals(Color.parseColor("#111111"), shadowOf(activity.mWebview).getBackgroundColor());
        assertTrue(ShadowLog.getLogsForTag("Billing Service").stream().anyMatch(log -> log.msg.equals("Response code: OK")));

        WebChromeClient chrome = shadowOf(activity.mWebview).getWebChromeClient();
        RecordedPermissionRequest request = new RecordedPermissionRequest();
        chrome.onPermissionRequest(request);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}, request.granted);
        // The default poster is expected to be a 10 by 10 bitmap, not null.
        Bitmap poster = chrome.getDefaultVideoPoster();
        assertEquals(10, poster.getWidth());
        assertEquals(10, poster.getHeight());

        PlayStore.setBillingAvailable(false);
        start(null);
        // When billing cannot connect, BILLING_SETUP_FAILED is the last URL, after the start page.
        assertEquals(post("playstore:{\"billingResult\" : \"BILLING_SETUP_FAILED\"}"), lastUrl());
    }

    @Test
    public void httpsLinksOnTheStartHostOpenTheirPage() {
        // Only https on the start host opens the linked page; an http link or another host falls
        // back to START_URL, and the WebView client likewise keeps the start host's https pages
        // (false) and sends another host out (true).
        start(view("https://localhost/watch/1"));
        assertEquals("https://localhost/watch/1", lastUrl());
        start(view("http://localhost/watch/1"));
        assertEquals(START_URL, lastUrl());
        WebViewClient client = shadowOf(activity.mWebview).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.mWebview, "https://localhost/watch/1"));
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebview, "https://elsewhere.test/watch/1"));
        start(view("https://elsewhere.test/watch/1"));
        assertEquals(START_URL, lastUrl());

        // newIntent reaches the running activity: an https link on the start host loads, an ftp
        // link is ignored and watch/2 stays last.
        controller.newIntent(view("https://localhost/watch/2"));
        assertEquals("https://localhost/watch/2", lastUrl());
        controller.newIntent(view("ftp://localhost/watch/3"));
        assertEquals("https://localhost/watch/2", lastUrl());
    }

    @Test
    public void menuAndBackKeysGoToThePage() {
        start(null);
        // 82 is KEYCODE_MENU and 4 is KEYCODE_BACK; each is handled and sent to the page as a
        // bubbling keydown with its keyCode, Back adding key "Escape" and not finishing. Other
        // keys such as A return false.
        assertTrue(activity.onKeyDown(82, new KeyEvent(KeyEvent.ACTION_DOWN, 82)));
        assertEquals("javascript:  document.dispatchEvent(new KeyboardEvent(\"keydown\", {bubbles: true, keyCode: 82}));", lastUrl());
        assertTrue(activity.onKeyDown(4, new KeyEvent(KeyEvent.ACTION_DOWN, 4)));
        assertEquals("javascript:  document.dispatchEvent(new KeyboardEvent(\"keydown\", {bubbles: true, key: \"Escape\", keyCode: 4}));", lastUrl());
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void screensaverEndIsSentUntilDestroyed() throws Exception {
        start(null);
        // Ending the screensaver posts isScreenSaverModeActive false; after destroy no receiver is
        // left for that action.
        Intent dreamingStopped = new Intent(Intent.ACTION_DREAMING_STOPPED);
        RuntimeEnvironment.getApplication().sendBroadcast(dreamingStopped);
        assertFalse(web().messages("webview-fire-tv__screen-saver-mode").get(0).getBoolean("isScreenSaverModeActive"));

        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(dreamingStopped).isEmpty());
    }

    @Test
    public void closeActivityFinishes() {
        start(null);
        page().closeActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void postsTheFireTvAdId() throws Exception {
        // The Fire TV id comes from the advertising_id secure setting, stored before the activity
        // starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "advertising_id", "fire-ad-id");
        start(null);
        page().getFireTvAdId();
        assertEquals("fire-ad-id", web().messages("webview-fire-tv__ads-id").get(0).getString("id"));
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), since the id may not be posted before
     * getAndroidTvAdId returns; each poll idles the main looper through messages(). The recording
     * is cleared once an id arrives so the next call sees only its own post.
     */
    private JSONObject awaitAndroidTvAdId() throws Exception {
        page().getAndroidTvAdId();
        for (int tries = 0; tries < 500; tries++) {
            List<JSONObject> ids = web().messages("webview-android-tv__ads-id");
            if (!ids.isEmpty()) {
                web().loadedUrls().clear();
                return ids.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no ad id was posted");
    }

    @Test
    public void postsTheAndroidTvAdIdUnlessTrackingIsLimited() throws Exception {
        start(null);
        // With tracking limited, an empty string is expected in place of this id.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(adId, awaitAndroidTvAdId().getString("id"));
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        assertEquals("", awaitAndroidTvAdId().getString("id"));
    }

    @Test
    public void postsTheAppSetId() throws Exception {
        start(null);
        page().getAndroidTvPvId();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject pvid = web().messages("webview-android-tv__pvid").get(0);
        assertFalse(pvid.getString("pvid").isEmpty());
        // pvid must be non-empty and pvid_s must be 1.
        assertEquals(1, pvid.getInt("pvid_s"));
    }

    @Test
    public void webViewIsReadyLeavesThePageAsItIs() {
        start(null);
        // webViewIsReady is expected to load nothing.
        page().webViewIsReady();
        assertEquals(Collections.singletonList(START_URL), web().loadedUrls());
    }

    @Test
    public void postsProductPrices() {
        start(null);
        page().getPlayStoreProducts("m1", "[\"coins\",\"unknown\"]", "item");
        page().getPlayStoreProducts("m2", "[\"premium\"]", "subscription");
        page().getPlayStoreProducts("m3", "coins", "item");
        List<String> sent = web().loadedUrls();
        // TV messages are raw JSON in single quotes, not the phone's JSONObject.quote form, so
        // post() matches them.
        assertTrue(sent.contains(post("m1:[{\"id\": \"coins\", \"price\": \"1\", \"region\": \"USD\", \"formattedPrice\": \"$1.99\"}]")));
        assertTrue(sent.contains(post("m2:[{\"id\": \"premium\", \"price\": \"4\", \"region\": \"USD\", \"formattedPrice\": \"$4.99\"}]")));
        assertTrue(sent.contains(post("m3:[]")));
        assertTrue(ShadowLog.getLogsForTag("tfctv").stream().anyMatch(log -> log.msg.startsWith("getPlayStoreProducts JSONException")));
    }

    @Test
    public void unpaidPurchaseIsCanceled() {
        start(null);
        page().set_obfuscatedExternalAccountId("account-7");
        page().playstorePurchase("coins", "product");
        page().playstorePurchase("premium", "subscription");
        List<String> sent = web().loadedUrls();
        assertEquals(2, Collections.frequency(sent, post("playstore:{\"billingResult\" : \"USER_CANCELED\"}")));
        assertEquals(2, Collections.frequency(sent, post("playstore__purchase-trace:{\"purchaseUpdateCode\":1}")));
    }

    @Test
    public void purchaseResultsReachThePage() throws Exception {
        start(null);
        page().set_obfuscatedExternalAccountId("account-7");
        buy(Purchase.PurchaseState.PENDING, "coins", "product");
        assertTrue(web().messages("playstore").isEmpty());
        assertEquals(2, web().messages("playstore__purchase-trace").get(0).getInt("purchaseCode"));

        buy(Purchase.PurchaseState.PURCHASED, "coins", "product");
        JSONObject paid = web().messages("playstore").get(0);
        List<JSONObject> traces = web().messages("playstore__purchase-trace");
        JSONObject purchaseJson = traces.get(traces.size() - 1).getJSONObject("purchaseJson");
        assertEquals("OK", paid.getString("billingResult"));
        assertEquals("USD", paid.getString("currency"));
        assertEquals("1", paid.getString("amount"));
        assertEquals(purchaseJson.getString("purchaseToken"), paid.getString("purchaseToken"));
        assertEquals("account-7", purchaseJson.getString("obfuscatedAccountId"));

        buy(Purchase.PurchaseState.PURCHASED, "coins", "product");
        // Coins stay owned, so a second purchase gives ITEM_ALREADY_OWNED.
        assertEquals("ITEM_ALREADY_OWNED", web().messages("playstore").get(1).getString("billingResult"));

        buy(Purchase.PurchaseState.PURCHASED, "premium", "subscription");
        assertEquals("4", web().messages("playstore").get(2).getString("amount"));
    }

    @Test
    public void ownedPurchasesAreReported() throws Exception {
        start(null);
        buy(Purchase.PurchaseState.PURCHASED, "coins", "product");
        buy(Purchase.PurchaseState.PURCHASED, "premium", "subscription");
        page().getItemsDataAvailable();
        page().getSubscriptionsDataAvailable();
        // TV owned-purchase messages carry the webview-android-tv__ prefix, one message for each
        // owned purchase.
        List<JSONObject> items = web().messages("webview-android-tv__playstore-async-item-purchase");
        List<JSONObject> subscriptions = web().messages("webview-android-tv__playstore-async-purchase");
        assertEquals(1, items.size());
        assertEquals("coins", items.get(0).getJSONObject("data").getString("productId"));
        assertEquals("1", items.get(0).getString("amount"));
        assertEquals(1, subscriptions.size());
        assertEquals("premium", subscriptions.get(0).getJSONObject("data").getString("productId"));
        assertEquals("0", subscriptions.get(0).getString("amount"));
    }

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        start(null);
        assertTrue(activity.isOnline(activity));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, isOnline must be false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.isOnline(activity));
    }
}
