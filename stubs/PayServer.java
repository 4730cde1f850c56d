/*
 * Stand-in for the game's payment server, which can't be had here; not part of the app.
 * Start: java stubs/PayServer.java PORT, then point the app at it with -Dguanx.payserver=http://127.0.0.1:PORT
 * GET /payment/weixinself/payorder?appid=...&order=... answers the order as WeChat Pay's seven fields,
 * signed as WeChat Pay signs (MD5 of the sorted key=value pairs and the merchant key, upper case);
 * a missing or empty order answers {"retcode":-1,"retmsg":"..."}.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PayServer {
	static final String PARTNER_ID = "1900000001";
	static final String MERCHANT_KEY = "stand-in-merchant-key";
	static final AtomicLong prepayCount = new AtomicLong();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/payment/weixinself/payorder", exchange -> {
			Map<String, String> query = new TreeMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String body;
			String order = query.getOrDefault("order", "");
			if (order.isEmpty()) {
				body = "{\"retcode\":-1,\"retmsg\":\"缺少订单号\"}";
			} else {
				Map<String, String> pay = new TreeMap<>();
				pay.put("appid", query.getOrDefault("appid", ""));
				pay.put("partnerid", PARTNER_ID);
				// The prepay id is made here from the clock and a counter, whereas a real one
				// comes from WeChat Pay's order API, so WeChat will not take payment against this
				// one.
				pay.put("prepayid", "wx" + System.currentTimeMillis() + prepayCount.incrementAndGet());
				pay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
				pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				pay.put("package", "Sign=WXPay");
				StringBuilder signed = new StringBuilder();
				for (Map.Entry<String, String> e : pay.entrySet()) {
					signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
				}
				pay.put("sign", md5(signed + "key=" + MERCHANT_KEY).toUpperCase());
				StringBuilder json = new StringBuilder("{");
				for (Map.Entry<String, String> e : pay.entrySet()) {
					json.append(json.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"")
							.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				}
				body = json.append('}').toString();
			}
			byte[] out = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.out.println("PayServer on 127.0.0.1:" + args[0]);
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
