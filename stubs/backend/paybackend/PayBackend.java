/*
 * Stand-in for the game company's pay backend, which can't be had here: see README.md. It serves HTTPS on
 * this machine, https://api.example:12000 (prepare-order) and https://api.example:10443 (sign.php,
 * get_token.php), with the key and certificate of the trust store that the JVM is given.
 */
package paybackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs two local HTTPS servers, keyed with the first entry of the JVM's trust store, that answer
 * as the pay backend. One turns a JSON order into an SHA256withRSA-signed, URL-encoded order
 * string and a prepay_id that share one random trade number. The other MD5-signs posted form
 * fields, and trades a sign-in code for a fresh token with ids cut from that code's MD5, so one
 * code keeps its ids. start parks the servers in the system properties, so later calls return at
 * once until stop removes and halts them; the handlers need the key that start loads.
 */
public final class PayBackend {
    private static final String MERCHANT_KEY = "stand-in-merchant-key";
    /** Where the running servers are kept: JVM-wide, as each Robolectric sandbox loads this class anew. */
    private static final String RUNNING = "paybackend.servers";
    private static PrivateKey signingKey;

    /** Starts both servers unless they run already. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().get(RUNNING) != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        signingKey = (PrivateKey) keys.getKey(keys.aliases().nextElement(), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer orders = serve(12000, tls);
        orders.createContext("/wechat-prepare-order", PayBackend::prepareOrder);
        HttpsServer wechat = serve(10443, tls);
        wechat.createContext("/wechat/sign/sign.php", exchange -> reply(exchange, 200, wechatSign(form(exchange))));
        wechat.createContext("/wechat/oauth/get_token.php", PayBackend::getToken);
        System.getProperties().put(RUNNING, new HttpsServer[] {orders, wechat});
    }

    public static synchronized void stop() {
        HttpsServer[] servers = (HttpsServer[]) System.getProperties().remove(RUNNING);
        for (int i = 0; servers != null && i < servers.length; i++) {
            servers[i].stop(0);
        }
    }

    private static HttpsServer serve(int port, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();
        return server;
    }

    /** An order from the game's JSON: a signed Alipay order string and a WeChat prepay_id. */
    private static void prepareOrder(HttpExchange exchange) throws IOException {
        JSONObject order;
        try {
            order = new JSONObject(body(exchange));
        } catch (JSONException e) {
            reply(exchange, 400, "{\"Code\":400,\"Msg\":\"body is not JSON\"}");
            return;
        }
        try {
            String tradeNo = UUID.randomUUID().toString().replace("-", "");
            Map<String, String> fields = new TreeMap<>();
            fields.put("app_id", "stand-in");
            fields.put("method", "alipay.trade.app.pay");
            fields.put("charset", "utf-8");
            fields.put("sign_type", "RSA2");
            fields.put("version", "1.0");
            fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            fields.put("biz_content", order.put("out_trade_no", tradeNo).toString());
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(signingKey);
            rsa.update(join(fields, false).getBytes(StandardCharsets.UTF_8));
            String sign = Base64.getEncoder().encodeToString(rsa.sign());
            String orderString = join(fields, true) + "&sign=" + URLEncoder.encode(sign, "UTF-8");
            reply(exchange, 200, new JSONObject().put("Code", 0).put("Sign", orderString)
                    .put("prepay_id", "wx" + tradeNo).toString());
        } catch (Exception e) {
            reply(exchange, 500, "{\"Code\":500}");
        }
    }

    /** WeChat Pay's sign: MD5 of the fields sorted by name, k=v joined by &, then &key=. */
    private static String wechatSign(Map<String, String> fields) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((join(fields, false) + "&key=" + MERCHANT_KEY).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A sign-in code turned into a token and the user's ids; no code is an error. */
    private static void getToken(HttpExchange exchange) throws IOException {
        String code = form(exchange).get("code");
        if (code == null || code.isEmpty()) {
            reply(exchange, 200, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            return;
        }
        String user = wechatSign(Map.of("code", code)).toLowerCase();
        try {
            reply(exchange, 200, new JSONObject().put("access_token", UUID.randomUUID().toString())
                    .put("expires_in", 7200).put("openid", "o" + user.substring(0, 27))
                    .put("unionid", "u" + user.substring(5, 32)).toString());
        } catch (JSONException e) {
            reply(exchange, 500, "");
        }
    }

    private static String join(Map<String, String> fields, boolean encode) throws IOException {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            joined.append(joined.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(field.getValue(), "UTF-8") : field.getValue());
        }
        return joined.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
