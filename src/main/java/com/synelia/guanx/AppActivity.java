/*
 * Creates the WeChat SDK handle and a main-thread handler that toasts whatever message it is sent,
 * and gives the game static calls that start WeChat sign-in or pass an order to WeiXing for
 * payment. The static fields are set only in onCreate, so both calls need the activity to have
 * been created first.
 */
package com.synelia.guanx;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The program's start, and the bridge the game calls for WeChat sign-in and WeChat Pay.
 */
public class AppActivity extends Activity {
	public static IWXAPI api;
	public static Handler myHandler;
	private static WeiXing m_weixing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The true flag makes the SDK check WeChat's signing certificate, which is why the tests
		// install a package that carries it.
		api = WXAPIFactory.createWXAPI(this, BuildConfig.GG_APP_ID, true);
		api.registerApp(BuildConfig.GG_APP_ID);
		// 10708 carries the sign-in code, 10700 a status text; the player sees either.
		myHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(AppActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
			}
		};
		m_weixing = new WeiXing(this);
	}

	public static void weixinLogin() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		api.sendReq(req);
	}

	public static int weixinPay(String json) throws JSONException {
		return m_weixing.topay(new JSONObject(json));
	}
}
