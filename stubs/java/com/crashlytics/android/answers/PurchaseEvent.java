// Stand-in for com.crashlytics.android.answers.PurchaseEvent (Fabric Answers, not served by any
// registry): the app fills it for Answers.logPurchase, which reads nothing of it.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {

    /**
     * Each put discards its value, unlike Answers.
     */
    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        return this;
    }
}
