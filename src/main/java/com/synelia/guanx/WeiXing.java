/*
 * Starts WeChat Pay for an order. topay checks that WeChat is installed, then on a new thread
 * fetches payment parameters for the order id from payServer. It copies them into a PayReq and
 * sends that through AppActivity's shared IWXAPI, reporting failures as toasts through a weak
 * reference to the activity. getMD5 is a separate helper returning a lowercase hex MD5 digest.
 */
package com.synelia.guanx;

import android.os.Handler;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXing {
	/** The payment server's address; runs and tests point it at this machine. */
	public static String payServer = System.getProperty("guanx.payserver", "https://pay.example");
	Handler m_alipay_Handler;
	/**
	 * Held weakly so this helper does not keep a destroyed activity alive, and showToast returns
	 * silently once the activity is collected.
	 */
	private WeakReference<AppActivity> mActivity;

	/**
	 * Hashes the string's bytes in the platform default charset, and returns null only when the
	 * MD5 algorithm is unavailable.
	 */
	public static String getMD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(content.getBytes());
            return getHashString(digest);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

	private static String getHashString(MessageDigest digest) {
		StringBuilder builder = new StringBuilder();
		for (byte b : digest.digest()) {
			// Each byte becomes two hex digits, high nibble first, and masking with 0xf removes
			// sign extension. For example, byte 0xA3 (-93) gives (b>>4)&0xf = 10, which prints
			// "a", then b&0xf = 3, giving "a3".
			builder.append(Integer.toHexString((b >> 4) & 0xf));
			builder.append(Integer.toHexString(b & 0xf));
		}
		return builder.toString();
	}

	public WeiXing(AppActivity activity) {
		mActivity = new WeakReference<AppActivity>(activity);
	}

	// Toasts must be shown on the UI thread
	private void showToast(final String text) {
		final AppActivity activity = mActivity.get();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Always returns 0, even when WeChat is missing, so callers learn nothing about the outcome
	 * from it. A missing "orderid" throws JSONException before any thread starts.
	 */
	public int topay(JSONObject jsonParam) throws JSONException {
		if(!AppActivity.api.isWXAppInstalled()){
             Toast.makeText(mActivity.get(), "未安装微信", Toast.LENGTH_SHORT).show();
		 	return 0;
        }
		
		final String OrderId = jsonParam.getString("orderid");
		
		Runnable runnable = new Runnable() {  
			
            @Override  
            public void run() {  
                // 启动一个线程请求网络  
            	String url = payServer + "/payment/weixinself/payorder?appid=YOUR_WECHAT_APP_ID&order="
                    	+OrderId;
            	try {  
	                byte[] buf = Util.httpGet(url);
		            if (buf != null && buf.length > 0) {
		                String content = new String(buf);
                            JSONObject json = new JSONObject(content);
                            // A "retcode" key marks an error reply, and its "retmsg" is shown as a
                            // toast. Otherwise all seven fields must be present, or getString
                            // throws and the catch below shows the exception message.
                            if(!json.has("retcode")){
                                PayReq req = new PayReq();
                                req.appId			= json.getString("appid");
                                req.partnerId		= json.getString("partnerid");
                                req.prepayId		= json.getString("prepayid");
                                req.nonceStr		= json.getString("noncestr");
                                req.timeStamp		= json.getString("timestamp");
                                req.packageValue	= json.getString("package");
                                req.sign			= json.getString("sign");
                                AppActivity.api.sendReq(req);
                            }
                            else {
                            showToast("返回错误" + json.getString("retmsg"));
                            }
		            }
		            else {
		                showToast("服务器请求错误");
		            }
	            	} catch (Exception e) {
	            		showToast("异常：" + e.getMessage());
	            	}
            }
        };
        
        Thread thread = new Thread(runnable);
        thread.start();
		
		return 0;
	}
}
