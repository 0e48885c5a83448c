package jp.ne.obbelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLibCore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.ne.obbelor.backend.VerificationBackend;
import jp.ne.obbelor.iab.BillingManager;

/**
 * Each test starts as a fresh launch: a new BillingManager singleton, an empty store, and an
 * AppsFlyer instance that records the events it is given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final List<String> eventNames = new CopyOnWriteArrayList<>();
    protected final List<Map<String, Object>> eventValues = new CopyOnWriteArrayList<>();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected ProgressBar progressBar;
    protected VerificationBackend backend;
    private AppsFlyerLibCore _appsFlyer;

    @Before
    public void freshLaunch() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("_instance");
        Constructor<BillingManager> constructor = BillingManager.class.getDeclaredConstructor();
        instance.setAccessible(true);
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
        BillingClient.reset();
        _appsFlyer = AppsFlyerLibCore.instance;
        AppsFlyerLibCore.instance = new AppsFlyerLibCore() {
            @Override
            public void trackEvent(Context context, String eventName, Map<String, Object> eventValue) {
                eventNames.add(eventName);
                eventValues.add(eventValue);
            }
        };
    }

    @After
    public void tearDown() {
        AppsFlyerLibCore.instance = _appsFlyer;
        if (backend != null) {
            backend.stop();
        }
    }

    protected void startBackend() throws Exception {
        backend = new VerificationBackend(URI.create(string(R.string.conf_url)).getPort());
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        progressBar = activity.findViewById(R.id.progress_bar);
        idle();
    }

    protected String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** Follows a page link through MainActivity's WebViewClient, as a tap on it does. */
    protected boolean follow(String url) {
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    /** The loaded page finishes loading, as the WebView tells its client. */
    protected void pageFinished() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl());
    }

    /** Follows a page link up to the launch of the Play flow, whose answer is still to come. */
    protected void followToFlow(String url) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        while (BillingClient.lastFlow == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** A flow that pays is launched, and the store revokes its purchase before the app hears of it. */
    protected void followToRevokedPurchase(String url) {
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED);
        followToFlow(url);
        BillingClient.purchases.clear();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected boolean touchBlocked() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idle();
        }
    }

    /** Waits until the backend has named a page and the WebView has loaded it. */
    protected void awaitPage(String outcome, String product) throws InterruptedException {
        String page = "/result?outcome=" + outcome + "&product=" + product;
        await(() -> loadedUrl().endsWith(page));
    }
}
