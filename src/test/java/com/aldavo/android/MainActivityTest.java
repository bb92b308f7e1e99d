/*
 * Robolectric tests for the phone MainActivity. Each test starts the activity through start() and
 * drives it through the JavaScriptInterface registered as JSInterface, its WebView and chrome
 * clients, or key events. It then checks which URLs the WebView was asked to load, which intents
 * were started and what changed in the window. Messages to the page are read back from
 * RecordingWebView, which records every loaded URL. Billing runs against PlayStore, which
 * fillStore resets and stocks with two products before every test.
 */
package com.aldavo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldavo.RecordedPermissionRequest;
import com.aldavo.RecordingWebView;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
	/**
	 * Address of the bundled error page; the tests expect the WebView client to answer it from the
	 * app's assets and to load it after a failed page load.
	 */
	private static final String ERROR_PAGE = "https://appassets.androidplatform.net/assets/error.html";
	private MainActivity activity;

	@Before
	public void fillStore() {
		// PlayStore is driven through static calls, so it is reset first; otherwise products or
		// purchases from an earlier test would be left.
		PlayStore.reset();
		// 1990000 micros is 1.99 USD; the page is expected to get price "1" and formattedPrice
		// "$1.99".
		PlayStore.addProduct(new ProductDetails("coins", new ProductDetails.OneTimePurchaseOfferDetails(1990000, "USD")));
		// A free first phase (0) and a paid phase of 4990000 micros; product queries are expected
		// to report "4" and "$4.99" from the paid phase, while an owned subscription reports
		// amount "0".
		PlayStore.addProduct(new ProductDetails("premium", Collections.singletonList(new ProductDetails.SubscriptionOfferDetails("offer-1",
			new ProductDetails.PricingPhase(0, "USD"), new ProductDetails.PricingPhase(4990000, "USD")))));
	}

	private void start() {
		// Builds the activity with no intent and runs it through create, start and resume, so the
		// start page is loaded and billing has connected before the test goes on.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private MainActivity.JavaScriptInterface page() {
		// Calling this object's methods is the same as the page calling them from JavaScript.
		return (MainActivity.JavaScriptInterface) shadowOf(activity.mWebview).getJavascriptInterface("JSInterface");
	}

	private RecordingWebView web() {
		// Works because RecordingWebView is listed in @Config(shadows); each new WebView gets its
		// own shadow with an empty list.
		return Shadow.extract(activity.mWebview);
	}

	private static String post(String message) {
		// The exact URL used to post a single-quoted message, e.g. post("a:{}") gives
		// javascript:postMessage('a:{}', '*').
		return "javascript:postMessage('" + message + "', '*')";
	}

	private static String postQuoted(String message) {
		// Product lists arrive JSON-quoted, which RecordingWebView.messages does not parse, so
		// those tests compare whole URLs built here.
		return "javascript:postMessage(" + JSONObject.quote(message) + ", '*')";
	}

	private void buy(int purchaseState, String productId, String type) {
		// A flow with no endNextFlow ends USER_CANCELED (see unpaidPurchaseIsCanceled), so the
		// wanted state is set before the page starts the purchase.
		PlayStore.endNextFlow(purchaseState);
		page().playstore_purchase(productId, type);
	}

	@Test
	public void startLoadsTheStartPageAndConnectsBilling() {
		start();
		assertEquals(Collections.singletonList("https://localhost/?utm_source=android"), web().loadedUrls());
		assertTrue(ShadowLog.getLogsForTag("Billing Service").stream().anyMatch(log -> log.msg.equals("Response code: OK")));

		// A saved-state Bundle makes onCreate see a restore, and nothing is expected to load; the
		// new WebView starts with a fresh recording.
		activity = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
		assertTrue(web().loadedUrls().isEmpty());

		PlayStore.setBillingAvailable(false);
		start();
		assertTrue(web().loadedUrls().contains(post("playstore:{\"billingResult\" : \"BILLING_SETUP_FAILED\"}")));
	}

	@Test
	public void keepsOtherSitesOutServesAssetsAndShowsTheErrorPage() throws Exception {
		start();
		WebViewClient client = shadowOf(activity.mWebview).getWebViewClient();
		// https pages on the start host stay in the WebView (false); another host, and the start
		// host over plain http, go out through a VIEW intent.
		assertFalse(client.shouldOverrideUrlLoading(activity.mWebview, "https://localhost/watch/1"));
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebview, "https://elsewhere.test/"));
		assertEquals("https://elsewhere.test/", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebview, "http://localhost/watch/1"));
		WebResourceResponse response = client.shouldInterceptRequest(activity.mWebview, ERROR_PAGE);
		assertTrue(new String(response.getData().readAllBytes(), "UTF-8").contains("could not be loaded"));

		client.onReceivedError(activity.mWebview, -10, "unsupported scheme", "intent://x");
		assertEquals("https://localhost/?utm_source=android", shadowOf(activity.mWebview).getLastLoadedUrl());
		client.onReceivedError(activity.mWebview, -2, "host lookup", "https://localhost/");
		assertEquals(ERROR_PAGE, shadowOf(activity.mWebview).getLastLoadedUrl());
	}

	@Test
	public void backKeyGoesBackInHistoryElseFinishes() {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history, Back calls goBack once and keeps the activity; without it the same key
		// finishes the activity. Both report the key handled.
		shadowOf(activity.mWebview).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(activity.mWebview).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(activity.mWebview).setCanGoBack(false);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageLocksTheOrientation() {
		start();
		// "landscape" maps to SENSOR_LANDSCAPE, so either landscape side is allowed, while
		// "portrait" maps to the fixed PORTRAIT.
		page().setScreenOrientationLock("landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		page().setScreenOrientationLock("portrait");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void postsProductPrices() {
		start();
		// m1 gets back only the known id; m3 sends a bare word instead of a JSON array and is
		// expected to log a JSONException under tfctv yet still receive an empty list.
		page().getPlayStoreProducts("m1", "[\"coins\",\"unknown\"]", "item");
		page().getPlayStoreProducts("m2", "[\"premium\"]", "subscription");
		page().getPlayStoreProducts("m3", "coins", "item");
		List<String> sent = web().loadedUrls();
		assertTrue(sent.contains(postQuoted("m1:[{\"id\": \"coins\", \"price\": \"1\", \"region\": \"USD\", \"formattedPrice\": \"$1.99\"}]")));
		assertTrue(sent.contains(postQuoted("m2:[{\"id\": \"premium\", \"price\": \"4\", \"region\": \"USD\", \"formattedPrice\": \"$4.99\"}]")));
		assertTrue(sent.contains(postQuoted("m3:[]")));
		assertTrue(ShadowLog.getLogsForTag("tfctv").stream().anyMatch(log -> log.msg.startsWith("getPlayStoreProducts JSONException")));

		// With billing off after startup the query fails and m4 still gets an empty list.
		PlayStore.setBillingAvailable(false);
		page().getPlayStoreProducts("m4", "[\"coins\"]", "item");
		assertTrue(web().loadedUrls().contains(postQuoted("m4:[]")));
	}

	@Test
	public void unpaidPurchaseIsCanceled() {
		start();
		// Each canceled flow posts USER_CANCELED once and a trace with purchaseUpdateCode 1,
		// BillingResponseCode.USER_CANCELED, so two purchases give two of each.
		page().playstore_purchase("coins", "product");
		page().playstore_purchase("premium", "subscription");
		List<String> sent = web().loadedUrls();
		assertEquals(2, Collections.frequency(sent, post("playstore:{\"billingResult\" : \"USER_CANCELED\"}")));
		assertEquals(2, Collections.frequency(sent, post("playstore__purchase-trace:{\"purchaseUpdateCode\":1}")));
	}

	@Test
	public void purchaseResultsReachThePage() throws Exception {
		start();
		// A pending purchase posts no playstore result, only a trace with purchaseCode 2.
		buy(Purchase.PurchaseState.PENDING, "coins", "product");
		assertTrue(web().messages("playstore").isEmpty());
		assertEquals(2, web().messages("playstore__purchase-trace").get(0).getInt("purchaseCode"));

		buy(Purchase.PurchaseState.PURCHASED, "coins", "product");
		// The result must repeat the purchaseToken and purchaseTime of the last trace's
		// purchaseJson, purchaseTime compared as the string of its long value.
		JSONObject paid = web().messages("playstore").get(0);
		List<JSONObject> traces = web().messages("playstore__purchase-trace");
		JSONObject purchaseJson = traces.get(traces.size() - 1).getJSONObject("purchaseJson");
		assertEquals("OK", paid.getString("billingResult"));
		assertEquals("USD", paid.getString("currency"));
		assertEquals("1", paid.getString("amount"));
		assertEquals(purchaseJson.getString("purchaseToken"), paid.getString("purchaseToken"));
		assertEquals(String.valueOf(purchaseJson.getLong("purchaseTime")), paid.getString("purchaseTime"));
		assertEquals(1, traces.get(traces.size() - 1).getInt("purchaseCode"));
		// The trace before the one with purchaseCode 1 holds purchaseUpdateCode 0,
		// BillingResponseCode.OK.
		assertEquals(0, traces.get(traces.size() - 2).getInt("purchaseUpdateCode"));

		// Coins stay owned after the first purchase, so buying again gives ITEM_ALREADY_OWNED,
		// code 7.
		buy(Purchase.PurchaseState.PURCHASED, "coins", "product");
		assertEquals("ITEM_ALREADY_OWNED", web().messages("playstore").get(1).getString("billingResult"));
		traces = web().messages("playstore__purchase-trace");
		assertEquals(7, traces.get(traces.size() - 1).getInt("purchaseUpdateCode"));

		buy(Purchase.PurchaseState.PURCHASED, "premium", "subscription");
		assertEquals("4", web().messages("playstore").get(2).getString("amount"));
	}

	@Test
	public void ownedPurchasesAreReported() throws Exception {
		start();
		// With nothing owned, neither query may post a message at all.
		page().getItemsDataAvailable();
		page().getSubscriptionsDataAvailable();
		assertTrue(web().messages("playstore-async-item-purchase").isEmpty());
		assertTrue(web().messages("playstore-async-purchase").isEmpty());

		buy(Purchase.PurchaseState.PURCHASED, "coins", "product");
		buy(Purchase.PurchaseState.PURCHASED, "premium", "subscription");
		page().getItemsDataAvailable();
		page().getSubscriptionsDataAvailable();
		// Each owned purchase is its own message with the purchase JSON under data.
		List<JSONObject> items = web().messages("playstore-async-item-purchase");
		List<JSONObject> subscriptions = web().messages("playstore-async-purchase");
		assertEquals(1, items.size());
		assertEquals("coins", items.get(0).getJSONObject("data").getString("productId"));
		assertEquals("1", items.get(0).getString("amount"));
		assertEquals(String.valueOf(items.get(0).getJSONObject("data").getLong("purchaseTime")), items.get(0).getString("purchaseTime"));
		assertEquals(1, subscriptions.size());
		assertEquals("premium", subscriptions.get(0).getJSONObject("data").getString("productId"));
		assertEquals("0", subscriptions.get(0).getString("amount"));
	}

	@Test
	public void shareOpensAChooserUntilItsResultComesBack() {
		start();
		// A chooser for result wraps a text/plain SEND intent; getAndroidShareIntentOpen stays
		// true until that result comes back to the activity.
		page().share("https://localhost/watch/1", "Watch this");
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://localhost/watch/1", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(page().getAndroidShareIntentOpen());

		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertFalse(page().getAndroidShareIntentOpen());
	}

	@Test
	public void openUrlStartsAViewIntent() {
		start();
		page().openUrl("https://localhost/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://localhost/help", view.getDataString());
	}

	/**
	 * Every getInstance call returns a new RoboCookieManager, and each one counts its flush()
	 * calls in the shared static flushes.
	 */
	@Implements(CookieManager.class)
	public static class CountingCookieManager {
		static int flushes;

		@Implementation
		protected static CookieManager getInstance() {
			return new RoboCookieManager() {
				@Override
				public void flush() {
					flushes++;
				}
			};
		}
	}

	@Test
	@Config(shadows = CountingCookieManager.class)
	public void flushesCookies() {
		start();
		// Reset after start so that a flush during startup is not counted.
		CountingCookieManager.flushes = 0;
		page().flushCookiesManager();
		assertEquals(1, CountingCookieManager.flushes);
	}

	@Test
	public void fullScreenVideoCoversTheContent() {
		start();
		WebChromeClient chrome = shadowOf(activity.mWebview).getWebChromeClient();
		ViewGroup content = activity.findViewById(android.R.id.content);
		View video = new View(activity);
		// Whether each custom-view callback was told to hide: first view at 0, second at 1.
		boolean[] hidden = new boolean[2];
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertSame(content, video.getParent());
		assertEquals(View.GONE, activity.mWebview.getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// A second view while one is shown is refused at once: its callback fires and content
		// still holds just the WebView and the first view.
		chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
		assertTrue(hidden[1]);
		assertEquals(2, content.getChildCount());

		// Hiding calls the first callback, removes that view, shows the WebView and clears
		// FLAG_KEEP_SCREEN_ON.
		chrome.onHideCustomView();
		assertTrue(hidden[0]);
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, activity.mWebview.getVisibility());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void grantsProtectedMedia() {
		start();
		RecordedPermissionRequest request = new RecordedPermissionRequest();
		shadowOf(activity.mWebview).getWebChromeClient().onPermissionRequest(request);
		assertArrayEquals(new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}, request.granted);
	}

	@Test
	public void popUpWindowsOpenOutsideAndServeAssets() {
		start();
		// onCreateWindow gets the transport inside a Message; returning true with a WebView placed
		// in the transport is how the pop-up opens.
		WebView.WebViewTransport transport = activity.mWebview.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowOf(activity.mWebview).getWebChromeClient().onCreateWindow(activity.mWebview, false, true, message));
		WebView child = transport.getWebView();
		assertNotNull(child);
		WebViewClient client = shadowOf(child).getWebViewClient();

		// Every link in the pop-up, even an https page on the start host, goes out through a VIEW
		// intent, yet the error page still serves and loads.
		assertTrue(client.shouldOverrideUrlLoading(child, "https://localhost/offer"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://localhost/offer", view.getDataString());

		assertNotNull(client.shouldInterceptRequest(child, ERROR_PAGE));
		client.onReceivedError(child, -2, "host lookup", "https://localhost/offer");
		assertEquals(ERROR_PAGE, shadowOf(child).getLastLoadedUrl());
	}
}
