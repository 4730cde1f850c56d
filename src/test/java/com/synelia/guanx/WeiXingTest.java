/*
 * Tests WeChat Pay end to end: a local HttpServer plays the payment server and WeiXing.payServer
 * is pointed at it. Each test calls weixinPay, then watches for the pay intent or toast, polling
 * because they come after weixinPay returns.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeiXingTest {
	static final String ORDER = "{\"appid\":\"wxa1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\",\"noncestr\":\"n1\","
			+ "\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"S1\"}";
	final List<String> asked = new ArrayList<String>();
	HttpServer server;

	/** A payment server on this machine answering every request with this status and body. */
	void serve(final int status, final String body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back below for payServer.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			byte[] out = body.getBytes("UTF-8");
			// A length of -1 sends no body, which is how an empty body is answered.
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		// payServer is a static field, so it redirects every later payment until the next serve
		// call.
		WeiXing.payServer = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Waits for the payment thread's toast. */
	static String toast() throws InterruptedException {
		// Polls up to 200 times at 25 ms each, about five seconds, and idles the main looper each
		// time so a toast posted from the payment thread is shown.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void pay_sendsServersOrderToWeChat() throws Exception {
		AppActivityTest.installWeChat();
		AppActivityTest.start();
		serve(200, ORDER);
		assertEquals(0, AppActivity.weixinPay("{\"orderid\":\"A-1001\"}"));
		Intent sent = null;
		for (int i = 0; i < 200 && sent == null; i++) {
			Thread.sleep(25);
			sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// The query carries the build's GG_APP_ID and the orderid taken from the JSON given to
		// weixinPay.
		assertTrue(asked.get(0).endsWith("/payment/weixinself/payorder?appid=YOUR_WECHAT_APP_ID&order=A-1001"));
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// 5 is the SDK's pay command type; the server's package field is expected under the
		// packagevalue extra.
		assertEquals(5, sent.getIntExtra("_wxapi_command_type", 0));
		String[] keys = {"appid", "partnerid", "prepayid", "noncestr", "timestamp", "packagevalue", "sign"};
		String[] values = {"wxa1", "p1", "pp1", "n1", "1700000000", "Sign=WXPay", "S1"};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(values[i], sent.getStringExtra("_wxapi_payreq_" + keys[i]));
		}
	}

	@Test
	public void pay_withoutWeChatAsksNoServer() throws Exception {
		AppActivityTest.start();
		serve(200, ORDER);
		AppActivity.weixinPay("{\"orderid\":\"A-1002\"}");
		// The toast is read without waiting, so the missing-WeChat toast is shown within the
		// weixinPay call, before any request is made.
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		assertTrue(asked.isEmpty());
	}

	@Test
	public void pay_serverErrorsAreShown() throws Exception {
		AppActivityTest.installWeChat();
		AppActivityTest.start();
		String[][] cases = {
				{"200", "{\"retcode\":-1,\"retmsg\":\"订单不存在\"}", "返回错误订单不存在"},
				{"200", "", "服务器请求错误"},
				{"500", ORDER, "服务器请求错误"},
				{"200", "{\"appid\":\"wxa1\"}", "异常："}};
		for (String[] c : cases) {
			// Cleared so that toast waits for this case's toast and not the one before.
			ShadowToast.reset();
			serve(Integer.parseInt(c[0]), c[1]);
			AppActivity.weixinPay("{\"orderid\":\"A-1003\"}");
			assertTrue(c[1], toast().startsWith(c[2]));
			stop();
		}
	}
}
