/*
 * Hosts a JavaScript-enabled WebView that loads the start page and passes its billing links to the
 * shared BillingManager. onCreate wires the manager with this activity, the WebView's user agent,
 * the WebView itself, four backend URLs from string resources and the progress bar. After that,
 * the WebViewClient is the only bridge between page and manager: taps on billing links start
 * purchase flows, and each finished page passes its cookies on. onResume and onDestroy are
 * forwarded to the manager, which keeps the billing connection in step with the activity.
 */
package jp.ne.obbelor;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import jp.ne.obbelor.iab.BillingManager;

/**
 * The app's start: a WebView whose page links buy through BillingManager.
 */
public class MainActivity extends AppCompatActivity {
    private WebView _webView;
    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _webView = findViewById(R.id.web_view);
        _progressBar = findViewById(R.id.progress_bar);
        _webView.getSettings().setJavaScriptEnabled(true);

        BillingManager billingManager = BillingManager.commonInstance();
        // The user agent read here is the one the verification backend receives, and the WebView
        // passed in is where the manager later loads result pages and popup scripts.
        billingManager.initialize(this, _webView.getSettings().getUserAgentString(), _webView);
        billingManager.setUrls(getString(R.string.conf_url), getString(R.string.subs_url),
                getString(R.string.create_url), getString(R.string.delete_url));
        billingManager.setProgressBar(_progressBar);

        _webView.setWebViewClient(new WebViewClient() {
            // "iab-inapp:<productId>" buys a product, "iab-subs:<productId>:<ownId>" a
            // subscription for the site's account ownId. Other links load as usual.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(BillingManager.SCHEME_KEYWORD_INAPP)) {
                    // With the tests' link "iab-inapp:gem", cutting off the keyword leaves the
                    // product id "gem".
                    BillingManager.commonInstance().launchPurchaseFlow(url.substring(BillingManager.SCHEME_KEYWORD_INAPP.length()));
                    // Returning true keeps the WebView from navigating to the custom-scheme URL,
                    // so the current page stays shown.
                    return true;
                }
                if (url.startsWith(BillingManager.SCHEME_KEYWORD_SUBS)) {
                    // The limit of 2 keeps any later colons inside ownId: "iab-subs:club:u1:x"
                    // gives ["club", "u1:x"].
                    String[] args = url.substring(BillingManager.SCHEME_KEYWORD_SUBS.length()).split(":", 2);
                    BillingManager.commonInstance().launchSubPurchaseFlow(args[0], args[1]);
                    return true;
                }
                // Returning false lets the WebView load ordinary links itself.
                return false;
            }

            // The spinner and the touch block that onPurchasesUpdated set are cleared by the next
            // page, and the backend session is taken from the page's cookie "P".
            @Override
            public void onPageFinished(WebView view, String url) {
                _progressBar.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // getCookie returns the whole cookie string for the URL, such as "ua; P=ab12; x";
                // setSessionId picks ab12 out of it and, as OneTimePurchaseTest shows, keeps the
                // earlier id when P is absent.
                String cookie = CookieManager.getInstance().getCookie(url);
                // getCookie gives null when the URL has no cookies, and then the earlier session
                // id stays.
                if (cookie != null) {
                    BillingManager.commonInstance().setSessionId(cookie);
                }
            }
        });
        // The first load comes after the client is set, so its onPageFinished already reaches the
        // code above.
        _webView.loadUrl(getString(R.string.start_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        BillingManager.commonInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        // The manager is shut down before the activity's own teardown; StartTest expects a setup
        // answer that arrives after this to be ignored.
        BillingManager.commonInstance().onDestroy();
        super.onDestroy();
    }
}
