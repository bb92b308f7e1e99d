/*
 * Hosts a web page in a WebView and connects it to Google Play Billing, so the page can list
 * products, buy them and learn what the user already owns. Page scripts call methods on the object
 * registered as "JSInterface". Those methods start asynchronous product or purchase queries, and
 * the results go back to the page as window.postMessage calls that runJS loads as javascript:
 * URLs. Each message string starts with a tag such as "playstore:" or with a message id the caller
 * supplied. Completed purchases reach the listener given to the BillingClient in onCreate and are
 * priced by a second details query before being reported. The WebView, asset loader and billing
 * client are all built in onCreate and shared by every later call. A chrome client shows
 * full-screen video over the page and opens pop-up windows in child WebViews whose links go to
 * outside apps.
 */
package com.aldavo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.webkit.WebViewAssetLoader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.aldavo.firetv.ProductDetailsCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements PurchasesUpdatedListener  {
	/**
	 * The one WebView set as the content view; every runJS call and every posted reply targets it.
	 */
	WebView mWebview;
	JavaScriptInterface jsInterface;
	private FirebaseAnalytics mFirebaseAnalytics;
	private String mPriceCurrencyCode;
	private long mPriceAmountMicros;
	private BillingClient billingClient;
	/**
	 * Request code for the share chooser; onActivityResult matches it to clear the share-open flag
	 * in the bridge.
	 */
	private final static int ShareRequestCode = 1;


	/**
	 * WebView methods must run on the thread that created the view, so callers inside bridge and
	 * billing callbacks wrap this call in mWebview.post.
	 */
	private void runJS(String code) {
		mWebview.loadUrl("javascript:" + code);
	}

	// Quotes a value as a JavaScript string literal for use inside a javascript: URL
	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	// This method is for in-app products and subscriptions
	private void getProductDetailsByProductIds(List<String> productIds, String type, ProductDetailsCallback callback) {

		// Every id gets the same product type, so finding a product whose type is unknown takes
		// one call per type, as handlePurchase does.
		List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();

		for (int i = 0; i < productIds.size(); i++) {
			String id = productIds.get(i);

			productList.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(id)
				.setProductType(type)
				.build());
		}

		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
			.setProductList(Collections.unmodifiableList(productList))
			.build();

		// The callback gets the response and only the details list, so each caller must check the
		// response code itself.
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
				callback.onProductDetailsResponse(billingResult, queryProductDetailsResult.getProductDetailsList());
			}
		});
	}

	// Reports an already owned purchase with its price to the page
	private void handleQueryPurchaseResponse(Purchase purchase, String type) {
		// The try covers only the synchronous part. The details callback runs later, outside it. A
		// failure here is shown as a toast and posted as playstore-async-purchase, with the
		// exception message as billingResult.
		try {
			// Only purchases in the PURCHASED state are reported; purchases in any other state are
			// passed over without a message.
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

				List<String> skuList = new ArrayList<>();
				List<String> products = purchase.getProducts();

				ProductDetailsCallback productDetailsCallback = (billingResult, details) -> {

					int responseCode = billingResult.getResponseCode();
					if (responseCode == BillingClient.BillingResponseCode.OK) {
						// Only one id is queried (see below), so the first entry is the only one
						// read.
						ProductDetails productDetails = details.get(0);
						if (productDetails != null) {
							if (type.equals(BillingClient.ProductType.INAPP)) {

								ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
								// Integer division drops the fractional part: 4,990,000 micros
								// gives "4".
								String amount = String.valueOf(oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000L);
								String currencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();

								mWebview.post(new Runnable() {
									@Override
									public void run() {

										// The original purchase JSON is spliced in unquoted, so
										// "data" arrives as a JSON object, and the purchase time
										// is included.
										runJS("postMessage('playstore-async-item-purchase:{\"billingResult\" : \"OK\", \"currency\" : \"" + currencyCode + "\", \"amount\" : \"" + amount + "\", \"data\" : " + purchase.getOriginalJson() + ", \"purchaseTime\" : \"" + purchase.getPurchaseTime() + "\" }', '*')");

									}
								});

							} else if (type.equals(BillingClient.ProductType.SUBS)) {

								List<SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
								if(subscriptionOfferDetails == null)
									return;

								// The first phase of the first offer is reported. If that phase is
								// a free trial, the amount here is "0". handlePurchase reports the
								// last phase instead.
								List<PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
								PricingPhase priceDetails = pricingPhaseList.get(0);
								String amount = String.valueOf(priceDetails.getPriceAmountMicros() / 1000000L);
								String currencyCode = priceDetails.getPriceCurrencyCode();

								mWebview.post(new Runnable() {
									@Override
									public void run() {
										runJS("postMessage('playstore-async-purchase:{\"billingResult\" : \"OK\", \"currency\" : \"" + currencyCode + "\", \"amount\" : \"" + amount + "\", \"data\" : " + purchase.getOriginalJson() + " }', '*')");
									}
								});
							}
						}
					}
				};

				// A purchase can list several products, but only the first is looked up.
				skuList.add(products.get(0));
				getProductDetailsByProductIds(skuList, type, productDetailsCallback);
			}
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			mWebview.post(new Runnable() {
				@Override
				public void run() {

					runJS("postMessage('playstore-async-purchase:{\"billingResult\" : \"" + e.getMessage() + "\"}', '*')");
				}
			});
		}
	}

	/**
	 * For a PURCHASED purchase, this looks up its price and posts a "playstore:" message followed
	 * by a "playstore__purchase-trace:" message. For any other state, only the trace with the
	 * state code and the purchase JSON is posted.
	 */
	private void handlePurchase(Purchase purchase) {
		try {

			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

				List<String> products = purchase.getProducts();

				ProductDetailsCallback productDetailsCallback = (billingResult, details) -> {
					// A null or empty list ends the callback without any message to the page.
					if (details != null && details.size() > 0) {
						int responseCode = billingResult.getResponseCode();
						if (responseCode == BillingClient.BillingResponseCode.OK) {
							ProductDetails productDetails = details.get(0);
							ProductDetails.OneTimePurchaseOfferDetails priceDetails = productDetails.getOneTimePurchaseOfferDetails();
							// Without a one-time offer, nothing is posted.
							if(priceDetails == null)
								return;

							String amount = String.valueOf(priceDetails.getPriceAmountMicros() / 1000000L);
							mWebview.post(new Runnable() {
								@SuppressLint("LogNotTimber")
								@Override
								public void run() {
									// Carries the purchase token, currency, whole-unit amount and
									// purchase time. The trace that follows wraps the state code
									// and the parsed purchase JSON.
									runJS("postMessage('playstore:{\"billingResult\" : \"OK\", \"purchaseToken\" : \"" + purchase.getPurchaseToken() + "\", \"currency\" : \"" + priceDetails.getPriceCurrencyCode() + "\", \"amount\" : \"" + amount + "\", \"purchaseTime\" : \"" + purchase.getPurchaseTime() + "\" }', '*')");
									try {
										// Parsing the original JSON embeds it as an object, not a
										// string. A parse failure only logs, because the
										// "playstore:" message was already sent.
										JSONObject purchaseJsonObject = new JSONObject(purchase.getOriginalJson());
										JSONObject jsonobject = new JSONObject().put("purchaseCode", purchase.getPurchaseState()).put("purchaseJson", purchaseJsonObject);
										String purchaseTraceJson = jsonobject.toString();
										runJS("postMessage('playstore__purchase-trace:" + purchaseTraceJson + "', '*')");
									} catch (JSONException e) {
										Log.e("Purchase log", "unexpected JSON exception", e);
									}

								}
							});
						}
					}
				};

				ProductDetailsCallback productSubscriptionDetailsCallback = (billingResult, details) -> {
					if (details != null && details.size() > 0) {
						int responseCode = billingResult.getResponseCode();
						if (responseCode == BillingClient.BillingResponseCode.OK) {
							ProductDetails productDetails = details.get(0);
							List<SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
							if(subscriptionOfferDetails == null)
								return;

							List<PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
							int pricingPhasesCount = pricingPhaseList.size();
							PricingPhase priceDetails;
							// With several phases, the last is taken as the regular price. For a
							// free trial phase followed by a monthly phase of 9,990,000 micros,
							// the amount is "9".
							if (pricingPhasesCount > 1) {
								//get last item as the normal price
								priceDetails = pricingPhaseList.get(pricingPhasesCount - 1);
							} else {
								priceDetails = pricingPhaseList.get(0);
							}

							String amount = String.valueOf(priceDetails.getPriceAmountMicros() / 1000000L);
							mWebview.post(new Runnable() {
								@SuppressLint("LogNotTimber")
								@Override
								public void run() {
									runJS("postMessage('playstore:{\"billingResult\" : \"OK\", \"purchaseToken\" : \"" + purchase.getPurchaseToken() + "\", \"currency\" : \"" + priceDetails.getPriceCurrencyCode() + "\", \"amount\" : \"" + amount + "\", \"purchaseTime\" : \"" + purchase.getPurchaseTime() + "\" }', '*')");
									try {
										JSONObject purchaseJsonObject = new JSONObject(purchase.getOriginalJson());
										JSONObject jsonobject = new JSONObject().put("purchaseCode", purchase.getPurchaseState()).put("purchaseJson", purchaseJsonObject);
										String purchaseTraceJson = jsonobject.toString();
										runJS("postMessage('playstore__purchase-trace:" + purchaseTraceJson + "', '*')");
									} catch (JSONException e) {
										Log.e("Purchase log", "unexpected JSON exception", e);
									}

								}
							});
						}
					}
				};

				// The purchase does not say its product type, so the same ids are queried as both
				// types. Each callback stops on an empty list or a missing offer of its kind, so
				// the query of the other type posts nothing.
				getProductDetailsByProductIds(products, BillingClient.ProductType.INAPP, productDetailsCallback);
				getProductDetailsByProductIds(products, BillingClient.ProductType.SUBS, productSubscriptionDetailsCallback);

			} else {
				try {
					// Non-purchased states, such as pending purchases allowed by
					// enablePendingPurchases, reach the page only as this trace.
					JSONObject purchaseJsonObject = new JSONObject(purchase.getOriginalJson());
					runJS("postMessage('playstore__purchase-trace:" + new JSONObject().put("purchaseCode", purchase.getPurchaseState()).put("purchaseJson", purchaseJsonObject).toString() + "', '*')");
				} catch (JSONException e) {
					Log.e("Purchase log", "unexpected JSON exception", e);
				}
			}

		} catch (Exception e) {
			// The exception message is sent as both the billing result and the trace code, inside
			// hand-built JSON strings.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			runJS("postMessage('playstore:{\"billingResult\" : \"" + e.getMessage() + "\"}', '*')");
			runJS("postMessage('playstore__purchase-trace:{\"purchaseCode\" : \"" + e.getMessage() + "\" }', '*')");
		}
	}


	/**
	 * Steps run in this order: asset loader, WebView and its settings, bridge, clients, start
	 * page, then the billing client and its connection.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {



		// Serves app assets under /assets/ on the loader's default host
		// appassets.androidplatform.net, the same host the error page URLs below use.
		final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
				.addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
				.build();

		super.onCreate(savedInstanceState);
		WebView.setWebContentsDebuggingEnabled(true);


		mWebview = new WebView(this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		setContentView(mWebview);

		jsInterface = new JavaScriptInterface(this);
		mWebview.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		mWebview.getSettings().setJavaScriptEnabled(true);
		// Page scripts see this object as window.JSInterface; only methods marked
		// @JavascriptInterface can be called.
		mWebview.addJavascriptInterface(jsInterface, "JSInterface");
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Needed for window.open and target links to reach onCreateWindow in the chrome client.
		mWebview.getSettings().setSupportMultipleWindows(true);
		mWebview.setWebChromeClient(new VideoWebChromeClient(this, mWebview, assetLoader));
		mWebview.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// URLs outside the loader's host and path get null, and the WebView then loads
				// them from the network as usual.
				return assetLoader.shouldInterceptRequest(request.getUrl());
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return assetLoader.shouldInterceptRequest(Uri.parse(url));
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("tfctv", "shouldOverrideUrlLoading");
				Uri uri = Uri.parse(url);
				if (!url.startsWith("http") || "https".equalsIgnoreCase(uri.getScheme()) && Uri.parse(getString(R.string.app_start_url)).getHost().equalsIgnoreCase(uri.getHost())) {
					return false;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any error except an unsupported scheme replaces the page with the bundled error
				// page served by the asset loader.
				if(errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
					view.loadUrl("https://appassets.androidplatform.net/assets/error.html");
				}
			}
		});

		// Only load the start page on a fresh start, not when state is restored
		if (savedInstanceState == null) {
			mWebview.loadUrl(getString(R.string.app_start_url) + "?utm_source=android");
		}

		PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

				// A success with a list handles each purchase. Cancel and already-owned get plain
				// messages. Other codes, or OK with a null list, get only the trace below.
				if (purchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
					runJS("postMessage('playstore:{\"billingResult\" : \"USER_CANCELED\"}', '*')");
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
					runJS("postMessage('playstore:{\"billingResult\" : \"ITEM_ALREADY_OWNED\"}', '*')");
				}

				// The trace with the raw response code is posted in every branch, after any
				// message above.
				try {
					String purchaseTraceJson = new JSONObject().put("purchaseUpdateCode", billingResult.getResponseCode()).toString();
					runJS("postMessage('playstore__purchase-trace:" + purchaseTraceJson + "', '*')");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Purchase updates go to the listener above, which is set here as the client's listener.
		billingClient = BillingClient.newBuilder(this)
			.setListener(purchasesUpdatedListener)
			.enablePendingPurchases()
			.build();

		// Connecting is asynchronous. A setup failure tells the page BILLING_SETUP_FAILED, and a
		// later disconnect is only logged.
		billingClient.startConnection(new BillingClientStateListener() {
			@SuppressLint("LogNotTimber")
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Log.d("Billing Service", "Response code: OK");
				} else {
					runJS("postMessage('playstore:{\"billingResult\" : \"BILLING_SETUP_FAILED\"}', '*')");
				}
			}

			@SuppressLint("LogNotTimber")
			@Override
			public void onBillingServiceDisconnected() {
				Log.d("Billing Service", "Disconnected");
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls return it instead of the launch intent.
		setIntent(intent);
	}

	// The back key goes back in the WebView history, or closes the activity when there is none
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back, and key-up events, go to the default handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:

					if(mWebview.canGoBack())
						mWebview.goBack();
					else
						finish();
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		Toast.makeText(this, "onPurchases Updated", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Bridge called from page scripts. WebView runs these methods on a background thread, so
	 * replies to the page are posted back through mWebview.post.
	 */
	public class JavaScriptInterface {
		private Activity activity;
		/**
		 * True from share() until onActivityResult sees ShareRequestCode; the page reads it
		 * through getAndroidShareIntentOpen.
		 */
		private boolean isShareIntentOpen = false;

		public JavaScriptInterface(Activity activity) {
			this.activity = activity;
		}

		public void setShareIntentOpen(boolean open) {
			isShareIntentOpen = open;
		}

		@JavascriptInterface
		public void setScreenOrientationLock(final String orientation) {
			// "landscape" locks sensor landscape; any other value locks portrait.
			setRequestedOrientation(orientation.equals("landscape") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		@JavascriptInterface
		public void fbLogin() { }

		@JavascriptInterface
		public void playstore_purchase(String SKU, String type) {
			Log.d("tfctv", "playstore_purchase " + SKU + "," + "type " + type);
			ProductDetailsCallback productDetailCallback = (billingResult, details) -> {

				// A null list or a non-OK response ends the callback without telling the page.
				if(details == null) return;

				int responseCode = billingResult.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK) {

					for (ProductDetails productDetails : details) {

						String offerToken = null;
						if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS) && productDetails.getSubscriptionOfferDetails() != null) {
							// Subscriptions use the first offer; its token is what the purchase
							// screen charges against.
							offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
						}

						ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(productDetails);
						if (offerToken != null) {
							productDetailsParamsBuilder.setOfferToken(offerToken);
						}
						BillingFlowParams.ProductDetailsParams productDetailsParams = productDetailsParamsBuilder.build();

						List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
						productDetailsParamsList.add(productDetailsParams);

						BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(Collections.unmodifiableList(productDetailsParamsList))
							.build();

						if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
							productDetails.getOneTimePurchaseOfferDetails();
						} else {
							PricingPhase priceDetails = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
						}

						// The outcome reaches the page only through the purchases listener set in
						// onCreate.
						billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
					}
				}
			};

			String billingType = BillingClient.ProductType.INAPP;
			List<String> productIds = new ArrayList<>();

			if (!type.equals("product")) {
				billingType = BillingClient.ProductType.SUBS;
			}

			productIds.add(SKU);

			getProductDetailsByProductIds(productIds, billingType, productDetailCallback);
		}

		@JavascriptInterface
		public void getPlayStoreProducts(String messageId, String idArray, String productType) {

			ProductDetailsCallback productDetailCallback = (billingResult, details) -> {

				int responseCode = billingResult.getResponseCode();

				// Any non-OK response is answered with an empty array under the same message id.
				if (responseCode != BillingClient.BillingResponseCode.OK) {

					mWebview.post(new Runnable() {
						@Override
						public void run() {
							runJS("postMessage(" + jsString(messageId + ":[]") + ", '*')");
						}
					});

					Log.d("tfctv", "getPlayStoreProducts onSkuDetailsResponse null");
					return;
				}

				// Each product appends an object and a trailing comma, and the last comma is cut
				// below. Two products give "[{…},{…}," and then "[{…},{…}]". No products leave
				// "[", which becomes "[]".
				String result = "[";

				for (ProductDetails productDetails : details) {
					if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {

						ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = productDetails.getOneTimePurchaseOfferDetails();

						// Price is whole units with the fraction dropped; formattedPrice is the
						// store's display string, passed through as is.
						String price = String.valueOf(oneTimeDetails.getPriceAmountMicros() / 1000000L);
						String addToResult = ("{\"id\": \"" + productDetails.getProductId() + "\", \"price\": \"" + price + "\", \"region\": \"" + oneTimeDetails.getPriceCurrencyCode() + "\", \"formattedPrice\": \"" + oneTimeDetails.getFormattedPrice() + "\"},");
						result += addToResult;

					} else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {

						List<SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
						List<PricingPhase> pricingPhaseList = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList();
						int pricingPhasesCount = pricingPhaseList.size();
						PricingPhase priceDetails;

						// As in handlePurchase, the last phase counts as the regular price when
						// there are several.
						if (pricingPhasesCount > 1) {
							//get last item as the normal price
							priceDetails = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(pricingPhasesCount - 1);
						} else {
							priceDetails = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
						}
						String price = String.valueOf(priceDetails.getPriceAmountMicros() / 1000000L);
						String addToResult = ("{\"id\": \"" + productDetails.getProductId() + "\", \"price\": \"" + price + "\", \"region\": \"" + priceDetails.getPriceCurrencyCode() + "\", \"formattedPrice\": \"" + priceDetails.getFormattedPrice() + "\"},");
						result += addToResult;

					}
				}

				if (result.length() > 1) {
					result = result.substring(0, result.length() - 1);
				}

				result = (result + "]");
				String finalResult = result;
				mWebview.post(new Runnable() {
					@Override
					public void run() {
						// The whole reply is quoted by jsString, so quotes in product data or in
						// the message id stay inside the string literal.
						runJS("postMessage(" + jsString(messageId + ":" + finalResult) + ", '*')");
					}
				});

			};

			ArrayList<String> productIds = new ArrayList<>();
			String type = BillingClient.ProductType.INAPP;

			if (!productType.equals("item")) {
				type = BillingClient.ProductType.SUBS;
			}

			try {
				// On a parse error, the ids gathered so far are kept and the query still runs with
				// them. If the array itself cannot be parsed, no ids are kept.
				JSONArray array = new JSONArray(idArray);
				for (int i = 0; i < array.length(); i++) {
					String sku = array.getString(i);
					productIds.add(sku);
				}

			} catch (JSONException e) {
				Log.d("tfctv", "getPlayStoreProducts JSONException " + e.getMessage());
			}

			getProductDetailsByProductIds(productIds, type, productDetailCallback);
		}

		@JavascriptInterface
		public void share(String message, String subject) {
			// Uses startActivityForResult so onActivityResult fires when the chooser returns,
			// which clears the share-open flag.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			MainActivity.this.startActivityForResult(Intent.createChooser(sendIntent, "Share URL"), ShareRequestCode);
			setShareIntentOpen(true);
		}

		@JavascriptInterface
		public boolean getAndroidShareIntentOpen() {
			return isShareIntentOpen;
		}

		@JavascriptInterface
		public void openUrl(String url) {
			// Whatever URL the page passes is opened by the app that handles ACTION_VIEW for it.
			Intent externalBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			MainActivity.this.startActivity(externalBrowserIntent);
		}

		/**
		 * Flush cookies manually
		 */
		@JavascriptInterface
		public void flushCookiesManager() {
			// Writes cookies held in memory to persistent storage.
			CookieManager.getInstance().flush();
		}

		@JavascriptInterface
		public void getSubscriptionsDataAvailable() {

			// Each owned subscription goes through handleQueryPurchaseResponse. The response code
			// is not checked, and an empty list sends the page nothing.
			billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list) {
					for (Purchase purchase : list) {
                        handleQueryPurchaseResponse(purchase, BillingClient.ProductType.SUBS);
					}
				}

			});
		}

		@JavascriptInterface
		public void getItemsDataAvailable() {

			// Same as the subscription query, but for owned in-app items, which are reported with
			// the playstore-async-item-purchase tag.
			billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
				@Override
				public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list) {
					for (Purchase purchase : list) {
						handleQueryPurchaseResponse(purchase, BillingClient.ProductType.INAPP);
					}
				}

			});
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other request codes are left to the base class.
		if (requestCode == ShareRequestCode) {
			jsInterface.setShareIntentOpen(false);
		}
	}

	/**
	 * Shows the page's full-screen video view on top of the activity's content frame and restores
	 * the page when it ends. A non-null mVideoView means a custom view is showing.
	 */
	private class VideoWebChromeClient extends WebChromeClient {

		private final FrameLayout.LayoutParams FULLSCREEN_LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		private View mVideoView;
		private View mWebView;
		private Activity mActivity;
		private WebViewAssetLoader mAssetLoader;

		private CustomViewCallback mCustomViewCallback;

		public VideoWebChromeClient(@NonNull final Activity activity, WebView webView, WebViewAssetLoader assetLoader) {
			mWebView = webView;
			mActivity = activity;
			mAssetLoader = assetLoader;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// if a view already exists then immediately terminate the new one
			if (mVideoView != null) {
				// Only one custom view is shown at a time; a second one is dismissed at once.
				callback.onCustomViewHidden();
				return;
			}

			mVideoView = view;
			mCustomViewCallback = callback;
			mVideoView.setBackgroundColor(android.graphics.Color.BLACK);
			// The video is added beside the WebView, not in its place. The WebView is only hidden,
			// so its page and state are kept.
			getRootView().addView(mVideoView, FULLSCREEN_LAYOUT_PARAMS);
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mWebView.setVisibility(View.GONE);
		}

		@Override
		public void onHideCustomView() {
			if (mVideoView == null) {
				return;
			}

			mVideoView.setVisibility(View.GONE);
			getRootView().removeView(mVideoView);
			mVideoView = null;
			// The page is told the custom view is gone only after the view has been removed and
			// cleared.
			mCustomViewCallback.onCustomViewHidden();
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			// Grants only the protected media id resource, whatever the request asked for.
			request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
		}

		/**
		 * Opens pop-ups in a new WebView that is attached to no layout. Every URL it is asked to
		 * navigate to is handed to an outside app, and asset and error handling match the main
		 * WebView.
		 */
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

			Log.d("tfctv","onCreateWindow" + resultMsg);
			WebView childView = new WebView(MainActivity.this);

			childView.setWebViewClient(new WebViewClient() {
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
					return mAssetLoader.shouldInterceptRequest(request.getUrl());
				}

				// Deprecated but is required for below Android 5.0
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					return mAssetLoader.shouldInterceptRequest(Uri.parse(url));
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d("tfctv", "url: " + url);

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					view.getContext().startActivity(intent);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					if(errorCode != WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
						view.loadUrl("https://appassets.androidplatform.net/assets/error.html");
					}
				}
			});

			// resultMsg.obj holds the transport. Setting the child and sending the message lets
			// WebView finish the new window, and returning true reports that a window was created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childView);
			resultMsg.sendToTarget();
			return true;
		}

		private ViewGroup getRootView() {
			// android.R.id.content is the activity's content frame, which holds the WebView set by
			// setContentView.
			return mActivity.findViewById(android.R.id.content);
		}
	}
}
