/*
 * Stand-in for Alipay's SDK, which is not served and talks to Alipay's billing service: see README.md.
 * Every payment is unpaid (resultStatus "6001") unless a test's own call sets payments paid ("9000").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PayTask {
    private static boolean paid;

    /**
     * The activity is ignored, where Alipay's SDK uses it to open the Alipay app or its web
     * checkout.
     */
    public PayTask(Activity activity) {
    }

    /** For tests only: whether the next payments are paid. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** Pays the signed order string; result carries the order's biz_content with the trade number. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", paid ? "9000" : "6001");
        answer.put("result", "");
        if (paid) {
            try {
                JSONObject trade = new JSONObject();
                for (String field : orderInfo.split("&")) {
                    if (field.startsWith("biz_content=")) {
                        trade = new JSONObject(URLDecoder.decode(field.substring(12), "UTF-8"));
                    }
                }
                answer.put("result", trade.put("trade_no", UUID.randomUUID().toString()).toString());
            } catch (Exception e) {
                answer.put("resultStatus", "4000");
            }
        }
        return answer;
    }
}
