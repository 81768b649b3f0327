// Stand-in: the store's billing service (see the class comment).
package com.valvodex.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the store's billing service, which is absent here. Every purchase answers
 * unpaid and no purchase is owned; only a test's own call to answerForTest changes the answer
 * for one product.
 */
public final class BillingStandIn {
    public enum State { UNPAID, PENDING, PAID }

    public interface Listener {
        void onPurchaseResult(String productId, State state);
    }

    private static final Map<String, State> testAnswers = new HashMap<>();

    private BillingStandIn() {
    }

    /**
     * Tests only: the state billing reports for productId from now on (null for unpaid again).
     */
    public static synchronized void answerForTest(String productId, State state) {
        if (state == null) testAnswers.remove(productId); else testAnswers.put(productId, state);
    }

    /**
     * The state of a product's purchase, as a restore of purchases reads it.
     */
    public static synchronized State queryPurchase(String productId) {
        State state = testAnswers.get(productId);
        return state != null ? state : State.UNPAID;
    }

    /**
     * Runs the store's purchase flow: its answer arrives later on the main thread.
     */
    public static void purchase(Activity activity, String productId, Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResult(productId, queryPurchase(productId)));
    }
}
