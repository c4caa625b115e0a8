// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), which no registry serves.
// Records each order and answers every payment "unpaid": nothing is paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PayTask {
    public static final List<String> orders = new ArrayList<>();

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once; the SDK's pay blocks while the user pays and then returns a resultStatus
     * string.
     */
    public String pay(String orderInfo, boolean showPayLoading) {
        synchronized (orders) {
            orders.add(orderInfo);
        }
        return "unpaid";
    }
}
