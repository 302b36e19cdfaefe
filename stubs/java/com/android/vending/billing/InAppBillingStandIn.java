package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * STAND-IN for the store's billing service, answering unpaid: the store app whose service the Play
 * Billing library binds to is not on the host. This binder speaks the service's side of the
 * library's protocol for the calls this app makes: billing is supported, products are answered
 * from the small list below with their prices, no purchase is ever owned, and every purchase or
 * subscription flow ends as cancelled by the user. Nothing here grants a purchase.
 */
public final class InAppBillingStandIn extends Binder {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;
    private static final int GET_PURCHASES_EXTRA_PARAMS = 11;
    private static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;

    /** The store's products, for SKUs the app asks for: id, type, billing period, price in micros, title. */
    private static final Object[][] PRODUCTS = {
            {"premium_subscription", "subs", "P1M", 4_990_000L, "Premium, 1 month"},
            {"vipsubscription_monthly_3m", "subs", "P3M", 11_990_000L, "Premium, 3 months"},
            {"vipsubscription_monthly_12m", "subs", "P1Y", 29_990_000L, "Premium, 12 months"},
            {"biz_style_v9_1000106", "inapp", null, 1_990_000L, "Business style"},
            {"stickers_party", "inapp", null, 990_000L, "Party stickers"},
            {"fonts_handwritten", "inapp", null, 990_000L, "Handwritten fonts"},
            {"filters_style", "inapp", null, 990_000L, "Style filters"},
    };

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != IS_BILLING_SUPPORTED && code != GET_BUY_INTENT_EXTRA_PARAMS
                && code != GET_PURCHASES_EXTRA_PARAMS && code != GET_SKU_DETAILS_EXTRA_PARAMS) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // API version
        data.readString(); // calling package
        reply.writeNoException();
        Bundle answer = new Bundle();
        switch (code) {
            case IS_BILLING_SUPPORTED: {
                String type = data.readString();
                reply.writeInt("inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE);
                return true;
            }
            case GET_SKU_DETAILS_EXTRA_PARAMS: {
                String type = data.readString();
                Bundle query = data.readInt() == 0 ? new Bundle() : Bundle.CREATOR.createFromParcel(data);
                answer.putInt("RESPONSE_CODE", OK);
                answer.putStringArrayList("DETAILS_LIST", details(type, query.getStringArrayList("ITEM_ID_LIST")));
                break;
            }
            case GET_PURCHASES_EXTRA_PARAMS:
                // Nothing is owned, of any type.
                answer.putInt("RESPONSE_CODE", OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
                break;
            default:
                // A buy intent: the flow ends at once, cancelled by the user.
                answer.putInt("RESPONSE_CODE", USER_CANCELED);
                answer.putString("DEBUG_MESSAGE", "The user cancelled the purchase.");
        }
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    /** The product details, in the store's JSON, of the asked ids of that type that the list holds. */
    private static ArrayList<String> details(String type, ArrayList<String> ids) {
        ArrayList<String> list = new ArrayList<>();
        for (Object[] product : PRODUCTS) {
            if (!product[1].equals(type) || ids == null || !ids.contains(product[0])) {
                continue;
            }
            try {
                long micros = (Long) product[3];
                JSONObject price = new JSONObject()
                        .put("priceAmountMicros", micros)
                        .put("priceCurrencyCode", "USD")
                        .put("formattedPrice", String.format(Locale.US, "$%.2f", micros / 1e6));
                JSONObject json = new JSONObject()
                        .put("productId", product[0])
                        .put("type", type)
                        .put("title", product[4])
                        .put("name", product[4])
                        .put("skuDetailsToken", "token-" + product[0]);
                if ("subs".equals(type)) {
                    price.put("billingPeriod", product[2]).put("recurrenceMode", 1);
                    json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                            .put("basePlanId", product[0] + "-base")
                            .put("offerIdToken", "offer-" + product[0])
                            .put("pricingPhases", new JSONArray().put(price))));
                } else {
                    json.put("oneTimePurchaseOfferDetails", price);
                }
                list.add(json.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }
}
