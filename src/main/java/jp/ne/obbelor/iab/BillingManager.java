/*
 * Connects a WebView-based app to Google Play Billing, sends completed purchases to a backend by
 * HTTP POST for checking, and reports checked purchases to AppsFlyer. One shared instance is set
 * up by initialize and given backend URLs and a progress bar. onResume then connects it, and once
 * connected it settles purchases left over from earlier sessions. Purchase flows fetch product
 * details first and cache them in productDetailsMap, which later decides whether a purchase goes
 * to the subscription URL or the in-app URL. Backend replies starting with "YES" or "NO" decide
 * whether to consume and which URL the WebView loads next, and each load is posted to the
 * WebView's thread.
 */
package jp.ne.obbelor.iab;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class BillingManager {
    public static final String SCHEME_KEYWORD_SUBS = "iab-subs:";
    public static final String SCHEME_KEYWORD_INAPP = "iab-inapp:";
    /**
     * Setup and support flags are distinct bits (1, 2, 4), so they can be combined in one byte;
     * for example setup done plus in-app support is 1 | 2 = 3.
     */
    public static final byte ENV_SETUP_DONE = 1;
    public static final byte ENV_SUPPORT_INAPP = 2;
    public static final byte ENV_SUPPORT_SUBS = 4;
    /**
     * Created eagerly when the class loads; the private constructor leaves this as the only
     * instance, reached through commonInstance.
     */
    private static BillingManager _instance = new BillingManager();

    // SDK setup processes all processes are done successfully
    private boolean _setupDone;
    // SDK resource is released
    private boolean _disposed;
    private AppCompatActivity _mainActivity;
    private WebView _webView;
    private ProgressBar _progressBar;
    /**
     * Built in initialize; every billing call below goes through it, so initialize must run before
     * any of them.
     */
    private BillingClient _billingClient;
    private PurchasesUpdatedListener _purchasesUpdatedListener;
    private ConsumeParams _consumeParam;
    private BillingClientStateListener _billingClientStateListener;
    /**
     * Product details keyed by product id, filled whenever a details query succeeds in the
     * purchase flows or while recovering unacknowledged purchases. consumeToPoint reads it to
     * choose the backend URL and to build the analytics list, so a purchase whose product was
     * never queried is sent as in-app.
     */
    private Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    private String _userAgent;
    /**
     * Holds a "P=..." form field taken by setSessionId; it is empty after initialize, and then
     * connectToBackend adds nothing.
     */
    private String _sessionId;
    private String _recodeId;
    private boolean _consumed;
    private String _developerPayload;
    private String _confUrl;
    private String _subsUrl;
    private String _createUrl;
    private String _deleteUrl;

    private BillingManager() {

    }

    /**
     * Returns the shared instance and clears the disposed flag, so fetching the instance after
     * onDestroy lets onResume connect again.
     */
    public static BillingManager commonInstance() {
        if (_instance.isDisposed()) {
            _instance._disposed = false;
        }
        return _instance;
    }

    public boolean isDisposed() {
        return _disposed;
    }

    public boolean isSetupDone() {
        return _setupDone;
    }

    /**
     * Starts the billing connection only while not disposed and not yet set up. After a successful
     * setup, later resumes do nothing; a failed setup leaves _setupDone false, so the next resume
     * tries again.
     */
    public void onResume() {
        if (_disposed) {
            return;
        }

        if (_setupDone) {
            return;
        }

        startService();
    }

    /**
     * Only marks the instance disposed; the billing client is left as it is, and a setup result
     * arriving afterward is ignored.
     */
    public void onDestroy() {
        _disposed = true;
    }

    /**
     * Must run first: it stores the activity, user agent and WebView used by every later step,
     * resets the session id and builds the billing client.
     */
    public void initialize(AppCompatActivity activity, String userAgent, WebView webView) {
        _mainActivity = activity;
        _webView = webView;
        _userAgent = userAgent;
        _disposed = false;
        _sessionId = "";

        // Receives the result of each launched purchase flow; purchases are handled only when the
        // response is OK and the list is present, so cancels and errors stop here.
        _purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {

                    // Touch input is blocked and the spinner shown while the backend verifies a
                    // PURCHASED purchase. A PENDING one is not verified, so the screen stays
                    // usable. setProgressBar must have been called before any purchase update
                    // arrives.
                    for (Purchase purchase : purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            _mainActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            _progressBar.setVisibility(View.VISIBLE);
                        }
                        // Called for every purchase in the update, but consumeToPoint returns at
                        // once for anything not PURCHASED, so a pending purchase waits until it
                        // arrives as purchased.
                        consumeToPoint(purchase);
                    }

                }
            }
        };

        // enablePendingPurchases lets PENDING purchases be delivered; the listener above receives
        // every flow result.
        _billingClient = BillingClient.newBuilder(_mainActivity.getApplicationContext())
                .setListener(_purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Settles in-app purchases from earlier sessions. Purchased and acknowledged ones are consumed
     * locally and reported to analytics without calling the backend. Unacknowledged ones go
     * through backend checking via consumeToPoint. An acknowledged purchase that is not in the
     * PURCHASED state is skipped.
     */
    public void consumeOldPurchases() {
        final QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
        final QueryPurchasesParams paramsInApp = paramsBuilder.setProductType(BillingClient.ProductType.INAPP).build();
        _billingClient.queryPurchasesAsync(paramsInApp,
                new PurchasesResponseListener() {

                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Failure only logs here; nothing is retried until the next successful
                        // setup.
                        Log.d("IAB", "response_code:" + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list.isEmpty()) {
                                return;
                            }
                            for (final Purchase purchase : list) {
                                // An acknowledged purchase needs no backend step here, so only the
                                // consume and the analytics report remain.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                                                    @Override
                                                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                            setAppsFlyerPurchaseEvent(list);
                                                        }
                                                    }
                                                };
                                                // Details are fetched only after the consume
                                                // succeeds, so a failed consume reports nothing.
                                                BillingManager.commonInstance().getProductDetails(purchase.getProducts(), BillingClient.ProductType.INAPP, listener);
                                            }

                                        }
                                    };

                                    _billingClient.consumeAsync(consumeParams, listener);
                                } else {
                                    if (!purchase.isAcknowledged()) {
                                        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                                            @Override
                                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    for (ProductDetails detail : list) {
                                                        // Caching comes first because consumeToPoint looks
                                                        // up the product type in productDetailsMap to pick
                                                        // the backend URL.
                                                        productDetailsMap.put(detail.getProductId(), detail);
                                                    }
                                                    // For an unacknowledged purchase that is still
                                                    // pending, consumeToPoint returns without calling
                                                    // the backend.
                                                    consumeToPoint(purchase);
                                                }
                                            }
                                        };
                                        BillingManager.commonInstance().getProductDetails(purchase.getProducts(), BillingClient.ProductType.INAPP, listener);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * consumeToPoint sends in-app purchases to confUrl and subscriptions to subsUrl, so these must
     * be set before any purchase reaches it.
     */
    public void setUrls(String confUrl, String subsUrl, String createUrl, String deleteUrl) {
        _confUrl = confUrl;
        _subsUrl = subsUrl;
        _createUrl = createUrl;
        _deleteUrl = deleteUrl;
    }

    public void setProgressBar(ProgressBar progressBar) {
        _progressBar = progressBar;
    }

    /**
     * Connects the billing client. On success it settles old purchases and marks setup done; on
     * disconnection it reconnects with the same listener, so it retries each time the service
     * drops.
     */
    private void startService() {
        _billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("IAB", "init: " + billingResult.getDebugMessage());
                // A setup result that arrives after onDestroy is ignored and leaves _setupDone
                // false.
                if (_disposed) {
                    return;
                }
                int code = billingResult.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) {
                    consumeOldPurchases();
                    // Set right after consumeOldPurchases starts its asynchronous query, so setup
                    // counts as done before the old purchases are settled.
                    _setupDone = true;
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                _billingClient.startConnection(_billingClientStateListener);
            }
        };

        _billingClient.startConnection(_billingClientStateListener);
    }

    /**
     * Keeps the first "P=" followed by letters or digits found in the text; for example "x P=Ab12
     * y" gives "P=Ab12". If nothing matches, the previous session id stays.
     */
    public void setSessionId(String desc) {
        Pattern p = Pattern.compile("P=[a-zA-Z0-9]+");
        Matcher m = p.matcher(desc);
        if (m.find()) {
            _sessionId = m.group();
        }
    }

    /**
     * Call URL with query string data (content-type: application/x-www-form-urlencoded via POST)
     */
    public int connectToBackend(String url, String query, ResponseHandler<Boolean> handler) {
        // The session id is appended as one more form field: "a=1" becomes "a=1&P=Ab12", and an
        // empty query becomes just "P=Ab12".
        if (!TextUtils.isEmpty(_sessionId)) {
            if (TextUtils.isEmpty(query)) query = _sessionId;
            else query += "&" + _sessionId;
        }
        List<NameValuePair> nvs = new ArrayList<NameValuePair>();
        // Each piece is split at its first "=", so "signature=ab=c" yields the name "signature"
        // and the value "ab=c".
        String[] qs = query.split("&");
        for (String s : qs) {
            int l = s.indexOf("=");
            String n = s.substring(0, l);
            String v = s.substring(l + 1);
            nvs.add(new BasicNameValuePair(n, v));
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        boolean result;
        try {
            HttpPost post = new HttpPost(url);
            post.addHeader("User-Agent", _userAgent);
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvs, "UTF-8");
            post.setEntity(entity);

            // Blocks until the reply has been handled, so callers must run this off the main
            // thread, as consumeToPoint does.
            result = httpClient.execute(post, handler);

        } catch (UnsupportedEncodingException e) {
            // Negative codes tell which step failed: -1 for encoding, -2 for the HTTP protocol, -3
            // for any other I/O error.
            return -1;
        } catch (ClientProtocolException e) {
            return -2;
        } catch (IOException e) {
            return -3;
        }

        httpClient.getConnectionManager().shutdown();

        // 1 or 0 carries the handler's own boolean answer.
        return (result ? 1 : 0);
    }

    /**
     * Fetches the in-app product's details, caches them and opens the purchase flow; its result
     * arrives later in the listener set in initialize. If the details query fails, no flow opens.
     */
    public void launchPurchaseFlow(String productId) {
        List<String> productDetailList = new ArrayList<String>();
        productDetailList.add(productId);
        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {

            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
                    for (ProductDetails detail : list) {
                        productDetailsMap.put(detail.getProductId(), detail);
                        BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                        productBuilder.setProductDetails(detail);
                        productList.add(productBuilder.build());
                    }

                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productList)
                            .build();
                    _billingClient.launchBillingFlow(_mainActivity, params);
                }
            }
        };
        commonInstance().getProductDetails(productDetailList, BillingClient.ProductType.INAPP, listener);
    }

    /**
     * Opens a subscription purchase only when the user holds no subscription yet. If one exists,
     * the page gets a popup call instead: one when the subscription is bound to an account id
     * other than ownId, another when it is the same. With several existing subscriptions, the last
     * one checked decides which popup runs.
     */
    public void launchSubPurchaseFlow(final String productId, final String ownId) {
        _billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, @NonNull List<Purchase> purchases) {
                        // A failed query only logs; no flow opens and the page is not told.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.d("IAB", String.valueOf(billingResult.getResponseCode()));
                            Log.d("IAB", billingResult.getDebugMessage());
                        } else {
                            if (purchases.size() > 0) {
                                String javascript = "";
                                for (Purchase purchase : purchases) {

                                    if (!Objects.equals(purchase.getAccountIdentifiers().getObfuscatedAccountId(), ownId)) {
                                        javascript = "javascript:toggleSubOnAnotherAccountPopup();";
                                    } else {
                                        javascript = "javascript:toggleAlreadyExistPopup();";
                                    }
                                }

                                String finalJavascript = javascript;
                                // The load is posted so it runs on the WebView's own thread.
                                _webView.post(new Runnable() {
                                    public void run() {
                                        _webView.loadUrl(finalJavascript);
                                    }
                                });
                            } else {
                                List<String> productDetailList = new ArrayList<>();
                                productDetailList.add(productId);
                                ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {

                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                        Log.d("IAB", String.valueOf(billingResult.getResponseCode()));
                                        Log.d("IAB", billingResult.getDebugMessage());
                                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                            List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
                                            for (ProductDetails detail : list) {
                                                productDetailsMap.put(detail.getProductId(), detail);
                                                BillingFlowParams.ProductDetailsParams.Builder productBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                                                productBuilder.setProductDetails(detail);
                                                // A subscription needs an offer token. The loop
                                                // keeps the first non-empty one; if every offer's
                                                // token is empty, the last offer's token is used.
                                                if (detail.getProductType().equals(BillingClient.ProductType.SUBS) && detail.getSubscriptionOfferDetails() != null) {
                                                    String offerToken = "";
                                                    for(int i = 0; i<detail.getSubscriptionOfferDetails().size();i++ ) {
                                                        offerToken = detail.getSubscriptionOfferDetails().get(i).getOfferToken();
                                                        if(!offerToken.isEmpty()) {
                                                            break;
                                                        }
                                                    }

                                                    productBuilder.setOfferToken(offerToken);
                                                }
                                                productList.add(productBuilder.build());

                                            }
                                            BillingFlowParams params = BillingFlowParams.newBuilder()
                                                    .setObfuscatedAccountId(ownId)
                                                    .setProductDetailsParamsList(productList)
                                                    .build();
                                            _billingClient.launchBillingFlow(_mainActivity, params);

                                        }
                                    }
                                };
                                commonInstance().getProductDetails(productDetailList, BillingClient.ProductType.SUBS, listener);

                            }
                        }
                    }
                });

    }


    /**
     * Sends a purchased item to the backend on a new thread, because connectToBackend blocks on
     * network I/O. The form carries the purchase JSON, its signature and _recodeId. For "YES", a
     * subscription is reported to analytics and the WebView loads the second "|" field, while an
     * in-app item hands the whole reply to consumePurchase. For "NO", the WebView loads the second
     * field; any other reply does nothing.
     */
    private void consumeToPoint(final Purchase purchase) {

        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                StringBuilder postBuilder = new StringBuilder();
                postBuilder.append("purchase=").append(purchase.getOriginalJson())
                        .append("&signature=").append(purchase.getSignature())
                        .append("&recode=").append(_recodeId);
                String url = _confUrl;
                boolean isSubscription = false;

                // Only the first product id decides the URL; when its details are not cached, the
                // in-app URL _confUrl is used.
                ProductDetails detail = productDetailsMap.get(purchase.getProducts().get(0));
                Log.d("IAB", "call onActivityResult:" + purchase.getProducts().get(0));
                if (detail != null && detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    url = _subsUrl;
                    isSubscription = true;
                }
                boolean finalIsSubscription = isSubscription;
                ResponseHandler<Boolean> handler = new ResponseHandler<Boolean>() {
                    @Override
                    public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                        Log.d("IAB", body);
                        // Example: the reply "YES|next" for a subscription loads "next" in the
                        // WebView; for an in-app item, consumePurchase later splits the same text.
                        if (body.startsWith("YES")) {
                            if (finalIsSubscription) {
                                List<ProductDetails> orders = new ArrayList<ProductDetails>();
                                for (String productId : purchase.getProducts()) {
                                    ProductDetails order = productDetailsMap.get(productId);
                                    orders.add(order);
                                }
                                setAppsFlyerPurchaseEvent(orders);

                                String[] split = body.split("\\|");
                                Log.d("IAB", "call onActivityResult:" + split[1]);
                                _webView.post(new Runnable() {
                                    public void run() {
                                        _webView.loadUrl(split[1]);
                                    }
                                });
                            } else {
                                consumePurchase(purchase, body);
                            }
                        } else if (body.startsWith("NO")) {
                            String[] split = body.split("\\|");
                            Log.d("IAB", "call onActivityResult:" + split[1]);
                            _webView.post(new Runnable() {
                                public void run() {
                                    // The spinner and touch block set in the purchase listener are
                                    // cleared here only for subscriptions.
                                    if (finalIsSubscription) {
                                        _progressBar.setVisibility(View.GONE);
                                        _mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                    }
                                    _webView.loadUrl(split[1]);
                                }
                            });
                        }

                        // Answers true for every reply, so connectToBackend returns 1 whenever the
                        // request completes.
                        return true;
                    }

                };

                connectToBackend(url, postBuilder.toString(), handler);

            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Finishes an in-app purchase after the backend said "YES". A purchased item is consumed so it
     * can be bought again; then its details are fetched for the analytics event, and the WebView
     * loads the second "|" field of recode. A pending item skips the consume and loads that field
     * at once; any other state does nothing.
     */
    public void consumePurchase(final Purchase purchase, final String recode) {
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        setAppsFlyerPurchaseEvent(list);
                                        String[] split = recode.split("\\|");
                                        Log.d("IAB", "call onActivityResult:" + split[1]);
                                        _webView.post(new Runnable() {
                                            public void run() {
                                                _webView.loadUrl(split[1]);
                                            }
                                        });
                                    }
                                }
                            };
                            commonInstance().getProductDetails(purchase.getProducts(), BillingClient.ProductType.INAPP, listener);
                        } else {
                            // On a failed consume, nothing is reported and the WebView is not
                            // moved on.
                            Log.d("IAB", "consume failed (status :" + billingResult.getResponseCode() + ")");
                        }
                    }
                };

                _billingClient.consumeAsync(consumeParams, listener);
                break;
            case Purchase.PurchaseState.PENDING:
                Log.d("IAB", "call Pending");
                String[] split = recode.split("\\|");
                Log.d("IAB", "call onActivityResult:" + split[1]);
                _webView.post(new Runnable() {
                    public void run() {
                        _webView.loadUrl(split[1]);
                    }
                });
                break;

        }
    }

    /**
     * Builds one query entry per id, all with the same product type, and hands the asynchronous
     * result to listener.
     */
    public void getProductDetails(List<String> productIds, String productType, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> productDetailList = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productId : productIds) {
            productDetailList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams.Builder queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder();
        queryProductDetailsParams.setProductList(productDetailList);
        _billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(), listener);
    }

    /**
     * Sends two AppsFlyer events per product: a "Payment" event marked successful, and a purchase
     * event with revenue, product id and currency. Subscriptions are priced from the first pricing
     * phase of their first offer; in-app items use the one-time offer.
     */
    public void setAppsFlyerPurchaseEvent(List<ProductDetails> productDetailsList) {
        for (ProductDetails detail : productDetailsList) {
            BigDecimal priceMicros;
            String currencyCode;
            String productId = detail.getProductId(); // 商品ID
            if (detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                if (detail.getSubscriptionOfferDetails() != null) {
                    currencyCode = detail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                    priceMicros = new BigDecimal(detail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());

                } else {
                    return;
                }

            } else {
                priceMicros = new BigDecimal(detail.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                currencyCode = detail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(); //ISO 4217 通貨コード
            }
            // Prices come in micros: 1,200,000,000 becomes 1200 and 990,000 becomes 0.99 before
            // the float conversion.
            float price = priceMicros.divide(new BigDecimal("1000000")).stripTrailingZeros().floatValue();
            Map<String, Object> paymentProps = new HashMap<>();
            paymentProps.put(AFInAppEventParameterName.SUCCESS, 1);
            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), "Payment", paymentProps);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put(AFInAppEventParameterName.REVENUE, price); //価格
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, productId); // 商品ID
            eventValue.put(AFInAppEventParameterName.CURRENCY, currencyCode); //ISO 4217 通貨コード
            AppsFlyerLib.getInstance().trackEvent(_mainActivity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
        }

    }



}
