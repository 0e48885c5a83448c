// Stand-in for Google Play Billing (com.android.billingclient:billing), which is not served here.
// The store makes one for each paid flow; a test may also put one into BillingClient.purchases.
// Nothing is signed, so the signature is empty.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String productType;
    private final List<String> _products;
    private final String _purchaseToken = UUID.randomUUID().toString();
    private final int _purchaseState;
    private final boolean _acknowledged;
    private final AccountIdentifiers _accountIdentifiers;
    private final String _originalJson;

    /**
     * Unlike Play Billing, which parses the store's JSON and signature, this takes the fields,
     * builds the JSON from them, and uses a random UUID as the token.
     */
    public Purchase(String productType, List<String> products, int purchaseState, boolean acknowledged,
                    String obfuscatedAccountId) {
        this.productType = productType;
        _products = products;
        _purchaseState = purchaseState;
        _acknowledged = acknowledged;
        _accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
        try {
            _originalJson = new JSONObject()
                    .put("productIds", new JSONArray(products))
                    .put("purchaseToken", _purchaseToken)
                    .put("purchaseState", purchaseState)
                    .put("acknowledged", acknowledged)
                    .put("obfuscatedAccountId", obfuscatedAccountId)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<String> getProducts() {
        return _products;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public int getPurchaseState() {
        return _purchaseState;
    }

    public boolean isAcknowledged() {
        return _acknowledged;
    }

    /**
     * Never null here, even when the id is null; Play Billing gives null when no account or
     * profile id is set.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        return _accountIdentifiers;
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return "";
    }

    public static class AccountIdentifiers {
        private final String _obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            _obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return _obfuscatedAccountId;
        }
    }
}
