package com.braletor.android.letstube.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the server's membership payments: the storefront, WeChat Pay orders, their refresh,
 * and activation codes, of which none is issued here, so every code is refused. WeChat's paid
 * notice has no HTTP route and no code here: only tests, acting as WeChat, set an order's status.
 */
public final class PaymentApi {
    private final ApiServer server;
    private final JSONObject seed;
    /** By order id. */
    public final Map<String, Order> orders = new LinkedHashMap<>();

    public static final class Order {
        final String id;
        final String outTradeNo;
        public final ApiServer.Account account;
        final JSONObject offer;
        public String status = "NOTPAY";

        Order(String id, String outTradeNo, ApiServer.Account account, JSONObject offer) {
            this.id = id;
            this.outTradeNo = outTradeNo;
            this.account = account;
            this.offer = offer;
        }

        int amount() {
            int price = offer.optInt("priceAmount");
            int discount = offer.optInt("discountPriceAmount");
            return discount > 0 && discount < price ? discount : price;
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("orderId", id).put("outTradeNo", outTradeNo).put("status", status)
                .put("productName", offer.getJSONObject("product").optString("name"))
                .put("amountTotal", amount()).put("currency", offer.optString("currency"));
        }
    }

    PaymentApi(ApiServer server) throws Exception {
        this.server = server;
        this.seed = ApiServer.seed("payments");
        server.route("GET", "/payments/app/products", request -> {
            request.account();
            return seed.getJSONObject("storefront");
        });
        server.route("POST", "/payments/app/orders", this::order);
        server.route("POST", "/payments/orders/{id}/refresh", request -> {
            Order order = orders.get(request.param("id"));
            if (order == null || order.account != request.account()) throw new ApiServer.Failure(404, "订单不存在");
            return order.json();
        });
        server.route("POST", "/user/activation", request -> {
            request.account();
            throw new ApiServer.Failure(400, request.body().optString("inviteCode").trim().isEmpty()
                ? "请输入兑换码" : "兑换码无效或已被使用");
        });
    }

    private Object order(ApiServer.Request request) throws Exception {
        ApiServer.Account account = request.account();
        JSONObject body = request.body();
        if (!body.optBoolean("agreementsAccepted")) throw new ApiServer.Failure(400, "请先同意会员服务协议");
        JSONObject offer = null;
        JSONArray offers = seed.getJSONObject("storefront").getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).optString("id").equals(body.optString("offerId"))) offer = offers.getJSONObject(i);
        }
        if (offer == null) throw new ApiServer.Failure(404, "商品不存在");
        Order order = new Order(server.newId("ord"), "LT" + System.currentTimeMillis() + server.randomInt(1000), account, offer);
        orders.put(order.id, order);
        // The prepayid, noncestr and sign here are random tokens; in WeChat Pay the prepay id is
        // issued by WeChat when the merchant places the order, and sign is a signature the
        // merchant computes over the other fields, which WeChat checks before it takes the
        // payment.
        JSONObject invocation = new JSONObject()
            .put("appid", seed.getString("merchantAppId"))
            .put("partnerid", seed.getString("merchantId"))
            .put("prepayid", "wx" + server.randomToken().substring(0, 28))
            .put("package", "Sign=WXPay")
            .put("noncestr", server.randomToken().substring(0, 32))
            .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
            .put("sign", server.randomToken().substring(0, 32).toUpperCase());
        return order.json().put("paymentInvocation", invocation);
    }
}
