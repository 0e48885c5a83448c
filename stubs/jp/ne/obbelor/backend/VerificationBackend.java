// Stand-in for the app's purchase verification backend, the app maker's server, which can't be had
// here. An HTTP server on 127.0.0.1 that reads the form BillingManager.connectToBackend posts and
// answers "YES|<page>" when the Play Billing stand-in holds a PURCHASED purchase with the posted
// token, as a real backend asks the store, and "NO|<page>" otherwise. The page is this server's
// own address with the outcome and the product id. Tests start and stop it.
package jp.ne.obbelor.backend;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VerificationBackend {
    private final HttpServer _server;
    // The last request, for tests.
    public volatile String lastPath;
    public volatile String lastUserAgent;
    public volatile Map<String, String> lastForm;

    public VerificationBackend(final int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = new HashMap<>();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    int l = pair.indexOf("=");
                    form.put(URLDecoder.decode(pair.substring(0, l), "UTF-8"), URLDecoder.decode(pair.substring(l + 1), "UTF-8"));
                }
                lastPath = exchange.getRequestURI().getPath();
                lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                lastForm = form;

                String reply;
                try {
                    JSONObject purchase = new JSONObject(form.get("purchase"));
                    String token = purchase.getString("purchaseToken");
                    String outcome = "NO";
                    for (Purchase held : BillingClient.purchases) {
                        if (held.getPurchaseToken().equals(token) && held.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            outcome = "YES";
                        }
                    }
                    reply = outcome + "|http://127.0.0.1:" + port + "/result?outcome=" + outcome
                            + "&product=" + purchase.getJSONArray("productIds").getString(0);
                } catch (JSONException e) {
                    reply = "ERROR";
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }
}
