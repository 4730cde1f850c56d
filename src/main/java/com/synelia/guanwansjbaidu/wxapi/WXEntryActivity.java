/*
 * Handles the WeChat SDK callback for this package. onCreate builds an IWXAPI and passes it the
 * launching intent, so the SDK calls back into this handler. onResp turns the response's error
 * code into a string, posts it to AppActivity's static handler, finishes this activity and brings
 * AppActivity back to the front.
 */
package com.synelia.guanwansjbaidu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.synelia.guanx.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	private IWXAPI api;
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.handleIntent(this.getIntent(), this);
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		String result = "errcode_success";
		int what = 10700;
		// A successful SendAuth.Resp sends its auth code with what 10708. Any other response keeps
		// what 10700, so a successful non-auth response sends "errcode_success", and
		// ERR_USER_CANCEL sends 10700 with "errcode_cancel".
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (resp instanceof SendAuth.Resp) {
				result = ((SendAuth.Resp) resp).code;
				what = 10708;
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "errcode_cancel";
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			result = "errcode_unknown";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "errcode_deny";
			break;
		case BaseResp.ErrCode.ERR_BAN:
			result = "errcode_unknown";
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = "errcode_unknown";
			break;
		default:
			result = "errcode_unknown";
			break;
		}
		Message msg = new Message();
		msg.what = what;
		msg.obj = result;
		AppActivity.myHandler.sendMessage(msg);
		this.finish();
		Intent intent = new Intent(this, AppActivity.class);
		// REORDER_TO_FRONT moves an existing AppActivity instance forward instead of stacking a
		// new one, and SINGLE_TOP reuses it if it is already on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

}
