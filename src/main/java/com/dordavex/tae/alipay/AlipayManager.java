/*
 * Builds an Alipay order string, signs it through SignUtils with a caller-supplied RSA private
 * key, and runs the SDK's PayTask on a new thread. The result string goes back through a
 * main-looper handler and is mapped to a success, pending or failure toast. The Activity is a
 * static field replaced on every getInstance call, and both PayTask and the toasts use it, so
 * getInstance must run before paying. getalipayKey decrypts a Base64 blob with the embedded key
 * and returns the partner, seller or private key by index.
 */
package com.dordavex.tae.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.draratra.engine.LogEngine;

import java.net.URLEncoder;

public class AlipayManager {

	private static AlipayManager alipayManager;

	private static Activity mActivity;

	/**
	 * 支付宝请求单
	 */
	public static final int RQF_PAY = 1001;
	/**
	 * Used only by getalipayKey to decrypt the key blob; its lines are joined with carriage
	 * returns.
	 */
	private static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC04bV191VtLj2uzVEYKqPaIGp7"
			+ "\r" + "17l+ixYRPflXvlvtR+3CAZ90z/R94z029eyMI8NRBFWjuJA4eL3z8E2mw0ow+vmc"
			+ "\r" + "WW5oMZgGks9qhACPgn9d5scm+VGZE6jy/M0qqH8xMDwaHNMsOoNfSGvG/342Fq/E"
			+ "\r" + "jxD5h37+lPaex5M12QIDAQAB" + "\r";
	
	/**
	 * Bound to the main Looper, so justiceResult and its Toast run on the UI thread even though
	 * the pay thread posts the message.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_PAY:
				justiceResult((String) msg.obj);
				break;
			default:
				break;
			}
		};
	};

	public static AlipayManager getInstance(Activity activity) {
		if (null == alipayManager) {
			alipayManager = new AlipayManager();
		}
		AlipayManager.mActivity = activity;
		return alipayManager;
	}

	/**
	 * 构造支付订单参数列表
	 */
	public String getOrderInfo(String productName, String productDes,
			String tradeNo, String price, String notify, String PARTNER,
			String SELLER) {
		// 合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		// 卖家支付宝帐号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + tradeNo + "\"";
		// 商品名称
		orderInfo += "&subject=" + "\"" + productName + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + productDes + "\"";
		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\""
				+ URLEncoder.encode(notify) + "\""; // 增加url
																	// 地址编码
		// 服务接口名称
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		// 支付类型
		orderInfo += "&payment_type=\"1\"";
		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";
		// 设置未付款交易的超时时间：30分钟
		orderInfo += "&it_b_pay=\"30m\"";
		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		 orderInfo += "&return_url=\"" + "m.alipay.com" + "\"";
		// Strips every newline character, including any inside product name or description,
		// because each value is only wrapped in quotes and not encoded.
		orderInfo = orderInfo.replaceAll("\n", "");
		LogEngine.i("kk", " alpay orderInfo = " + orderInfo);
		return orderInfo;
	}

	public void alipayQuickPay(String productName, String productDes,
			String tradeNo, String price, String notify, String PARTNER,
			String SELLER, String RSA_PRIVATE) {

		String orderInfo = getOrderInfo(productName, productDes, tradeNo,
				price, notify, PARTNER, SELLER);

		LogEngine.i("kk","orderInfo =" + orderInfo);
		
		String sign = SignUtils.sign(orderInfo, RSA_PRIVATE);
		LogEngine.i("kk","sign=" + sign);
		
		try {
			// The Base64 signature can contain '+', '/' and '=', so it is URL-encoded. If encoding
			// fails, the raw signature is appended.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign
				+ "\"&sign_type=\"RSA\"";

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(mActivity);
				LogEngine.i("kk",alipay.toString());
				LogEngine.i("kk",alipay.getVersion());
				LogEngine.i("kk",alipay.checkAccountIfExist());
				LogEngine.i("kk","payInfo = "+payInfo);
				// pay blocks until the SDK returns its result string, which is why this runs on
				// payThread rather than the caller's thread.
				String result = alipay.pay(payInfo);
				LogEngine.i("kk","result = "+result);
				Message msg = new Message();
				msg.what = RQF_PAY;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};

		// 在子线程中调用支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	private static void justiceResult(String obj) {
		// Result parses the SDK string. Only its status is compared, and TextUtils.equals also
		// tolerates null.
		Result resultObj = new Result(obj);
		String resultStatus = resultObj.resultStatus.toString();

		LogEngine.i("kk","alipay result = " + resultStatus + " -- "
				+ resultObj.result);
		LogEngine.i("kk","alipay=" + TextUtils.equals(resultStatus, "9000"));
		// 判断resultStatus 为“9000”则代表支付成功
		if (TextUtils.equals(resultStatus, "9000")) {
			showMsg("支付成功");
		} else {
			// “8000”代表支付结果确认中，其余视为支付失败
			if (TextUtils.equals(resultStatus, "8000")) {
				showMsg("支付结果确认中");

			} else {
				showMsg("支付失败");
			}
		}
	}

	public static void showMsg(String msg) {
		// 显示toast提示框。
		Toast toast = Toast.makeText(mActivity, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Expects the decrypted text as three '&'-separated entries, each holding a value after '$'.
	 * The order is private key, partner, then seller. For example, "k$AAA&p$BBB&s$CCC" with index
	 * 0 returns "BBB", index 2 returns "AAA", and any other index returns null.
	 */
	public String getalipayKey(String encryptedKeys, int index) {
		try {
			byte[] decryptByte = RSAUtils.decryptByPublicKey(
					Base64Utils.decode(encryptedKeys), publicKey);
			// Decoded with the platform default charset.
			String decrypted = new String(decryptByte);
			String[] entries = decrypted.split("\\&");
			String[] privateKeyEntry = entries[0].split("\\$");
			String[] partnerEntry = entries[1].split("\\$");
			String[] sellerEntry = entries[2].split("\\$");
			String PARTNER = partnerEntry[1];
			String SELLER = sellerEntry[1];
			String RSA_PRIVATE = privateKeyEntry[1];
			if (index == 0) {
				LogEngine.i("kk","key index = " + index + "--PARTNER=" + PARTNER);
				return PARTNER;
			} else if (index == 1) {
				LogEngine.i("kk","key index = " + index + "--SELLER=" + SELLER);
				return SELLER;
			} else if (index == 2) {
				LogEngine.i("kk","key index = " + index + "--RSA_PRIVATE");
				return RSA_PRIVATE;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also reached on any failure, such as bad Base64, failed decryption, or fewer than three
		// entries or '$' parts.
		return null;
	}
}
