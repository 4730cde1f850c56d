/*
 * Drives the app as Android and WeChat would, under Robolectric. A fake WeChat package is
 * installed and AppActivity is launched through the manifest's launcher intent. WeChat's replies
 * then go to each flavour's WXEntryActivity, and the tests check the toasts, handler messages and
 * return intents. start must run before answer, because the entry activities report through
 * AppActivity.myHandler.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * Each name is the package segment under com.synelia of one flavour's WXEntryActivity. answer
	 * loads the class by that name, so every entry must be on the test classpath.
	 */
	static final String[] FLAVOURS = {"fish2.baiduguanwan", "guanwanbaidu", "guanwanguandanbaidu",
			"guanwannnbaidu", "guanwansjbaidu"};

	/** Plays WeChat's part: installs com.tencent.mm with the certificate the real SDK checks. */
	static void installWeChat() throws Exception {
		// Reads the SDK's private expected signature, so the fake package matches what the SDK
		// compares when AppActivity creates the API with signature checking on.
		Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		f.setAccessible(true);
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		pi.signatures = new Signature[] {new Signature((String) f.get(null))};
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.metaData = new Bundle();
		pi.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** Android's start: the launcher intent from the manifest, resolved and run. */
	static AppActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		// setup runs the activity through create, start and resume, so onCreate has set api and
		// myHandler before the test goes on.
		return Robolectric.buildActivity(AppActivity.class, launch).setup().get();
	}

	@Test
	public void start_createsApiAndHandler() {
		start();
		assertNotNull(AppActivity.api);
		assertNotNull(AppActivity.myHandler);
	}

	@Test
	public void weixinLogin_sendsAuthRequestToWeChat() throws Exception {
		installWeChat();
		start();
		AppActivity.weixinLogin();
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		// 1 is the SDK's send-auth command type.
		assertEquals(1, sent.getIntExtra("_wxapi_command_type", 0));
		assertEquals("snsapi_userinfo", sent.getStringExtra("_wxapi_sendauth_req_scope"));
	}

	/** WeChat's answer to the app: the intent the real SDK builds, marked as coming from WeChat. */
	static Activity answer(String flavour, BaseResp resp) throws Exception {
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = "com.synelia.guanx";
		args.targetClassName = "com.synelia." + flavour + ".wxapi.WXEntryActivity";
		args.bundle = bundle;
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(MMessageActV2.send(app, args));
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The class comes from the same name as the intent's target. Only create is run, so the
		// entry handles the response in onCreate. A mistyped flavour fails with
		// ClassNotFoundException.
		Class<? extends Activity> cls = Class.forName(args.targetClassName).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).create().get();
	}

	@Test
	public void signIn_eachFlavourRelaysCodeAndReturnsToApp() throws Exception {
		start();
		for (String flavour : FLAVOURS) {
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = BaseResp.ErrCode.ERR_OK;
			resp.code = "code-" + flavour;
			Activity entry = answer(flavour, resp);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(resp.code, ShadowToast.getTextOfLatestToast());
			assertTrue(entry.isFinishing());
			Intent back = shadowOf(entry).getNextStartedActivity();
			assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
			// The flags are compared exactly: the return intent carries just these two, which
			// bring the running AppActivity forward instead of starting another.
			assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		}
	}

	@Test
	public void signIn_failuresSendStatusText() throws Exception {
		start();
		final List<Message> got = new ArrayList<Message>();
		// Swapped in after start, so messages are recorded instead of toasted. Message.obtain
		// copies each one because the looper recycles the original after handleMessage returns.
		AppActivity.myHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		};
		int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_OK, -99,
				BaseResp.ErrCode.ERR_BAN};
		String[] texts = {"errcode_cancel", "errcode_deny", "errcode_success", "errcode_unknown", "errcode_unknown"};
		for (int i = 0; i < codes.length; i++) {
			for (String flavour : FLAVOURS) {
				// Index 2 sends a PayResp, so a success that is not a sign-in reply is expected to
				// give the success status text rather than a code.
				BaseResp resp = i == 2 ? new PayResp() : new SendAuth.Resp();
				resp.errCode = codes[i];
				answer(flavour, resp);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(codes.length * FLAVOURS.length, got.size());
		for (int i = 0; i < got.size(); i++) {
			assertEquals(10700, got.get(i).what);
			// Messages arrive in send order, so index i belongs to code i / FLAVOURS.length. With
			// five flavours, message 7 gives 7 / 5 = 1, the auth-denied text.
			assertEquals(texts[i / FLAVOURS.length], got.get(i).obj);
		}
	}

	@Test
	public void getMD5_isLowerCaseHex() {
		// The MD5 of abc; its byte 01 shows that each byte is written as two lower-case digits
		// with its leading zero kept.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", WeiXing.getMD5("abc"));
	}
}
