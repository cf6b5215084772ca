/*
 * Runs one of three flows, chosen by the "from" extra in onCreate: WeChat login, WeChat share, or
 * a checkout screen that pays through Alipay or WeChat Pay. Network and blocking SDK calls run on
 * short-lived threads and post Messages to PayHandler, which dispatches on msg.what on the thread
 * that created it; the handler is also handed to SGApp, and case 102 takes a WeChat response
 * Bundle. Each flow ends by broadcasting a Bundle tagged with wxType (1 login, 2 share, 5 WeChat
 * pay, 6 Alipay), then finishing and ending the process. Fields such as prepayId, nonceStr,
 * timeStamp, sign and params are written by one step and read by a later one, so the steps must
 * run in order.
 */
package com.taltalor.sdk.wechat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.taltalor.sdk.wechat.pay.PayMethodAdapter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as the pay button's click listener and as the adapter's listener for the chosen pay
 * channel.
 */
public class MainActivity extends Activity implements View.OnClickListener, PayMethodAdapter.OnPayMethodListener {


	private LinearLayout mainLayout;
	private ProgressBar progressBar;
	private TextView infoText;
	private RecyclerView payRecycler;
	private PayMethodAdapter payAdapter;
	private RelativeLayout orderCasherLayout;
	private RelativeLayout payBaseLayout;
	private RelativeLayout payBaseLayout2;
	private RelativeLayout payLayout;
	private Button priceButton;
	private TextView productNameText;
	private Button payButton;

	/**
	 * Set only when "from" is "InternTest"; onCreate then starts no flow, and sendWechatResult
	 * keeps -100 instead of -500 for a null bundle.
	 */
	private boolean internTest = false;
	private boolean inactive = false;
	private boolean signInApp = false;
	private boolean loginFlow = false;
	private boolean shareFlow = false;

	private String shareTitle;
	private String shareText;
	private Bitmap shareImage;
	private byte[] shareBitmap;
	private int bmpWidth;
	private int bmpHeight;

	private String shareContent;
	private int shareType = 0;
	private int shareErrCode;
	private String shareErrStr;

	/**
	 * MODE_DEFAULT and MODE_WECHAT double as the wxType of the login and share broadcasts; all
	 * three also select which channels the checkout list offers.
	 */
	public final int MODE_DEFAULT = 1;
	public final int MODE_WECHAT = 2;
	public final int MODE_ALIPAY = 3;

	private String accessCode = "";
	private String accessToken = "";
	private String openId = "";
	private String unionId = "";
	private int authErrCode;
	private String authErrStr;
	/**
	 * Parallel lists handed to PayMethodAdapter by reference: index i of each describes one row,
	 * and both are refilled in onCreate before refresh().
	 */
	private List<Integer> iconIds = new ArrayList<Integer>();
	private List<String> channelNames = new ArrayList<String>();

	/**
	 * 88 means Alipay and 89 means WeChat Pay; the value is also used as msg.what for the
	 * prepare-order reply.
	 */
	private int payChannel;
	/**
	 * Set by handler case 110; once true, every result sender replaces its code with -404.
	 */
	private boolean wxNotInstalled = false;
	private IWXAPI wxApi = null;
	private SGApp app;
	private PayHandler handler;
	private String serverUrl;

	/**
	 * Shared by requestSign and requestAccessToken: each clears and refills it before its worker
	 * thread reads it.
	 */
	Map<String, String> params = new HashMap<String, String>();
	String charset = "UTF-8";

	String appId;
	String partnerId;
	String prepayId;
	String nonceStr;
	String timeStamp;
	private int extensionIap = MODE_DEFAULT;
	String sign;
	String cookie = "";
	private String alipayOrder;
	private String alipayJson;
	private String wechatJson;
	private int alipayType = 6;
	/**
	 * Broadcasts the WeChat pay result with wxType 5. A bundle gives its errcode, or -100 when the
	 * key is missing; a null bundle gives -500, or -100 under internTest; wxNotInstalled overrides
	 * both with -404. It is also called from worker threads in requestPrepayOrder and requestSign.
	 */
	private void sendWechatResult(Bundle bundle) {
		Intent broadIntent = new Intent();
		broadIntent.setAction("com.garrera.action.broadcast");
		int err_code = -100;
		String err_str = "";
		if( bundle != null ) {
			err_code = bundle.getInt("_wxapi_baseresp_errcode", -100);
			err_str = bundle.getString("_wxapi_baseresp_errstr","");
		} else {
			if (!internTest) {
				err_code = -500;
			}
		}
		if( wxNotInstalled ) {
			err_code = -404;
			err_str = "请安装微信";
		}

		Bundle b = new Bundle();
		b.putInt("wxType", 5);
		b.putInt("wxcode", err_code);
		b.putString("wxresult", err_str);

		broadIntent.putExtras(b);
		Log.e("SGWeChatPlugin", "notifyResult err_code=" + err_code + ", err_msg=" + err_str);
		sendBroadcast(broadIntent);
		finish();
		exitApp();	
	}

	/**
	 * Posts the order JSON with the cookie on a worker thread, then hands the reply to the handler
	 * with msg.what set to the channel. An empty orderBody returns without any broadcast, so the
	 * screen stays open.
	 */
	private void requestPrepayOrder(final String orderBody, final int channel) {
		if (orderBody.equals("")) {
			return;
		}
		new Thread() {
			public void run() {
				String result = SecureHttpClient.getInstance().postJson(
						"https://api.example:12000/wechat-prepare-order",
						orderBody, cookie);
				if (result.equals("") || result.length() <= 0) {
					sendWechatResult(null);
					return;
				}

				try {
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("Code");
					Message msg;
					// Code 1104 sends no new data: for channel 88 the handler pays again with the
					// alipayOrder cached from an earlier reply, and for 89 it signs with the
					// prepayId already held.
					if (resultCode == 1104) {
						msg = new Message();
						msg.what = channel;
						msg.arg1 = resultCode;
						handler.sendMessage(msg);
						return;
					}

					if (channel == 88){
						String sign = json.getString("Sign");
						msg = new Message();
						msg.what = channel;
						msg.arg1 = resultCode;
						msg.obj = sign;
						handler.sendMessage(msg);
					} else {
						// Stored in the field rather than the message, because requestSign reads
						// prepayId when handler case 89 runs.
						prepayId = json.getString("prepay_id");
						msg = new Message();
						msg.arg1 = resultCode;
						msg.what = channel;
						handler.sendMessage(msg);
					}

				} catch (Exception e) {
					Log.e("JSON exception", e.getMessage());
					e.printStackTrace();
					// A missing key, bad JSON or non-numeric Code all end the pay flow with -500.
					sendWechatResult(null);
				}
			}
		}.start();
	}

	/**
	 * Called only for Alipay status 9000; failures go through sendWechatResult instead.
	 */
	private void sendAlipayResult(String str_result, String str_code) {
		Intent broadIntent = new Intent();
		broadIntent.setAction("com.garrera.action.broadcast");

		Bundle b = new Bundle();
		b.putInt("wxType", alipayType);
		b.putString("alipay_code", str_code);
		b.putString("alipay_result", str_result);
		broadIntent.putExtras(b);

		sendBroadcast(broadIntent);
		finish();
		exitApp();
	}
	/**
	 * Asks the SDK first, then scans installed packages for the WeChat package name, ignoring
	 * case. It builds its own IWXAPI instance and leaves wxApi untouched.
	 */
	public static boolean isWechatInstalled(Context context) {
		IWXAPI api = WXAPIFactory.createWXAPI(context,
				"YOUR_WECHAT_APP_ID");

		if (api.isWXAppInstalled()) {
			return true;
		}

		List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(0);
		if (packageInfo != null) {
			for (int i = 0; i < packageInfo.size(); i++) {
				String pn = packageInfo.get(i).packageName;
				if (pn.equalsIgnoreCase("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Routes a setup failure through handler case 110, which marks WeChat as missing and sends the
	 * result for that command type with code -404.
	 */
	private void sendWxStatus(int type) {
		Message msg = new Message();
		msg.what = 110;
		msg.arg1 = type;
		handler.sendMessage(msg);
	}	

	/**
	 * A null bundle gives -200. With no access code, the result goes out at once, and
	 * sendAuthResult turns the still-empty openId into -201; otherwise the code is exchanged for a
	 * token.
	 */
	private void handleLoginResult(Bundle bundle) {
		if( bundle != null ) {
			authErrCode = bundle.getInt("_wxapi_baseresp_errcode", -200);
			authErrStr = bundle.getString("_wxapi_baseresp_errstr","");
			accessCode = bundle.getString("_wx_access_code", "");
		} else {
			authErrCode = -200;
			authErrStr = "";
		}

		if( accessCode.length() == 0 ) {
			sendAuthResult();
		} else {
			requestAccessToken(accessCode);
		}
	}

	/**
	 * A null bundle, which is also how onBackPressed and an empty shared image arrive here,
	 * reports -500.
	 */
	private void handleShareResult(Bundle bundle) {
		if( bundle != null ) {
			shareErrCode = bundle.getInt("_wxapi_baseresp_errcode", -500);
			shareErrStr = bundle.getString("_wxapi_baseresp_errstr", "");			
		} else {
			shareErrCode = -500;
			shareErrStr = "其他参数错误";
		}
		sendShareResult();
		
	}

	/**
	 * payV2 blocks until the user leaves the payment UI, so it runs on a worker thread; its result
	 * map goes to handler case 1. An empty payInfo returns without posting, so no result is
	 * broadcast.
	 */
	private void payWithAlipay(final String payInfo) {
		EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				if (payInfo.equals("")){
					return;
				}
				PayTask alipay = new PayTask(MainActivity.this);
				Map<String, String> result = alipay.payV2(payInfo, true);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	/**
	 * The overrides run in order: an empty openId forces -201, then wxNotInstalled forces -404, so
	 * -404 wins. Token, openid and unionid go out even when empty.
	 */
	private void sendAuthResult() {
		Intent broadIntent = new Intent();
		broadIntent.setAction("com.garrera.action.broadcast");

		Bundle b = new Bundle();
		if (openId.length() == 0) {
			authErrCode = -201;
			authErrStr = "信息取得错误";
		}

		if (wxNotInstalled) {
			authErrCode = -404;
			authErrStr = "请安装微信";
		}

		b.putInt("wxType", MODE_DEFAULT);
		b.putInt("wxcode", authErrCode);
		b.putString("wxresult", authErrStr);
		b.putString("wxopenid", openId);
		b.putString("wxtoken", accessToken);
		b.putString("wxunionid", unionId);

		broadIntent.putExtras(b);
		Log.e("SGWeChatPlugin", "notifyResult err_code=" + authErrCode + ", err_msg=" + authErrStr);
		sendBroadcast(broadIntent);
		finish();
		exitApp();
	}
	
	/**
	 * Goes through handler case 90 so worker threads never touch infoText directly.
	 */
	private void showInfo(String msg) {
		Message message = new Message();
		message.what = 90;
		message.obj = msg;
		handler.sendMessage(message);
	}

	private void sendShareResult() {
		Intent broadIntent = new Intent();
		broadIntent.setAction("com.garrera.action.broadcast");

		Bundle b = new Bundle();
		if (wxNotInstalled) {
			shareErrCode = -404;
			shareErrStr = "请安装微信";
		}

		b.putInt("wxType", MODE_WECHAT);
		b.putInt("wxcode", shareErrCode);
		b.putString("wxresult", shareErrStr);

		broadIntent.putExtras(b);
		Log.e("SGWeChatPlugin", "notifyResult err_code=" + shareErrCode + ", err_msg=" + shareErrStr);
		sendBroadcast(broadIntent);
		finish();
		exitApp();
	}
	/**
	 * Reads only direct child elements of the root. A parse failure is swallowed and leaves every
	 * field empty, which lands in the error branch showing the empty return_msg.
	 */
	private void handlePayXml(String xml) {
		String return_code = "";
		String return_msg = "";
		String result_code = "";
		String err_code_des = "";
		String prepay_id = "";
		if( xml.length() <= 0 ) {
			return;
		}

		DocumentBuilderFactory dbfactory=DocumentBuilderFactory.newInstance();

		try {
			NodeList nodes = dbfactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
					.getDocumentElement().getChildNodes();
			int nCount = nodes.getLength();
			for( int i = 0; i < nCount; i++ ) {
				Node node = nodes.item(i);
				if( node.getNodeType() == Node.ELEMENT_NODE ) {
					String strNodeName = node.getNodeName();

					String nodeValue = node.getTextContent();

					if( strNodeName.equals("return_code") ) {
						return_code = nodeValue;
					} else if( strNodeName.equals("return_msg") ) {
						return_msg = nodeValue;
					} else if( strNodeName.equals("result_code") ) {
						result_code = nodeValue;
					} else if( strNodeName.equals("prepay_id") ) {
						prepay_id = nodeValue;
					} else if( strNodeName.equals("err_code_des") ) {
						err_code_des = nodeValue;
					}
				}
			}
		} catch (Exception e) {

		}

		// Both codes must be "SUCCESS". If return_code is "SUCCESS" but result_code is not,
		// err_code_des is shown; otherwise return_msg is shown.
		if( return_code.equals("SUCCESS") && result_code.equals("SUCCESS") ) {
			prepayId = prepay_id;

			// requestSign gets the sign from the server before paying; the other branch pays with
			// whatever sign already holds.
			if( signInApp ) {
				requestSign();
			} else {
				invokeWechatPay();			
			}

		} else {
			if( return_code.equals("SUCCESS") ) {
				showInfo("微信返回错误: \n" + err_code_des);
			} else {
				showInfo("微信返回错误: \n" + return_msg);
			}
		}
	}

	/**
	 * Prefixes the current millisecond count, so "text" gives "text" followed by the digits; a
	 * null type gives only the digits.
	 */
	private String buildTransactionId(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}
	/**
	 * Sizes the panel to two thirds of the display and adds half of the leftover space to each
	 * margin to center it. On 1920x1080 that gives 1280x720, with left and right margins raised by
	 * 320 and top and bottom by 180. The cast requires mainLinear's parent to be a FrameLayout.
	 */
	private void setMainLayoutLarge() {
		mainLayout = findViewById(R.id.mainLinear);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

		Point outPoint = new Point();
		getWindowManager().getDefaultDisplay().getSize(outPoint);
		params.height = 2 * outPoint.y / 3;
		params.width = 2 * outPoint.x / 3;
		params.topMargin += (outPoint.y - params.height) / 2;
		params.leftMargin += (outPoint.x - params.width) / 2;
		params.bottomMargin += (outPoint.y - params.height) / 2;
		params.rightMargin += (outPoint.x - params.width) / 2;
		mainLayout.setLayoutParams(params);
	}

	/**
	 * Same centering math as setMainLayoutLarge, but the cast requires rel_layout_pay's parent to
	 * be a LinearLayout.
	 */
	private void setPayLayoutLarge() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) payLayout.getLayoutParams();

		Point outPoint = new Point();
		getWindowManager().getDefaultDisplay().getSize(outPoint);
		params.height = 2 * outPoint.y / 3;
		params.width = 2 * outPoint.x / 3;
		params.topMargin += (outPoint.y - params.height) / 2;
		params.leftMargin += (outPoint.x - params.width) / 2;
		params.bottomMargin += (outPoint.y - params.height) / 2;
		params.rightMargin += (outPoint.x - params.width) / 2;
		payLayout.setLayoutParams(params);
	}
	/**
	 * Uses one third of the height and two thirds of the width. On 1080x1920 that gives 720x640,
	 * with left and right margins raised by 180 and top and bottom by 640.
	 */
	private void setMainLayoutSmall() {
		mainLayout = findViewById(R.id.mainLinear);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();

		Point outPoint = new Point();
		getWindowManager().getDefaultDisplay().getSize(outPoint);
		params.height = outPoint.y * 1 / 3;
		params.width = outPoint.x * 2 / 3;						
		params.topMargin += (outPoint.y - params.height) / 2;
		params.leftMargin += (outPoint.x - params.width) / 2;
		params.bottomMargin += (outPoint.y - params.height) / 2;
		params.rightMargin += (outPoint.x - params.width) / 2;

		mainLayout.setLayoutParams(params);
	}

	/**
	 * Whole seconds as a decimal string; integer division drops the milliseconds.
	 */
	private String currentTimestamp() {
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	/**
	 * Builds the six pay-request fields and keeps nonceStr and timeStamp in fields, so
	 * invokeWechatPay sends the same values the server signed. The nonce is a random UUID with its
	 * dashes removed, leaving 32 hex characters.
	 */
	private void requestSign() {
		params.clear();
		nonceStr = UUID.randomUUID().toString().replace("-", "");
		params.put("appid", appId);
		params.put("partnerid", partnerId);
		params.put("prepayid", prepayId);
		params.put("noncestr", nonceStr);
		timeStamp = currentTimestamp();
		params.put("timestamp", timeStamp);
		params.put("package", "Sign=WXPay");
		
		new Thread() {
			public void run() {
				String result = SecureHttpClient.getInstance().postForm(serverUrl, params);
				if( result == null || result.length() <= 0 ) {
					sendWechatResult(null);
					return;
				}

				try {
					// The whole response body, upper-cased, becomes the sign; message 105 then
					// launches the payment.
					sign = result.toUpperCase();
					if( sign.length() == 0 ) {
						return;
					}

					Message msg = new Message();
					msg.what = 105;
					handler.sendMessage(msg);

				} catch (Exception e) {
					Log.e("JSON exception", e.getMessage());
					e.printStackTrace();
				}
			}
		}.start();

	}
	/**
	 * wxApi is created once and reused by later calls. Creation failure, failed registration or a
	 * refused sendReq all go through case 110 and report -404; after a successful send, the
	 * outcome comes back later as handler case 102.
	 */
	private void invokeWechatPay() {	
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, appId, false);
		}
		if (wxApi == null) {
			showInfo("微信接口生成失败!!!!!");
			sendWxStatus(ConstantsAPI.COMMAND_PAY_BY_WX);
		} else if (wxApi.registerApp(appId)) {
			showInfo("正在下订单..");

			PayReq req = new PayReq();
			req.appId = appId;
			req.partnerId = partnerId;
			req.prepayId = prepayId;
			req.nonceStr = nonceStr;
			req.timeStamp = timeStamp;
			req.packageValue = "Sign=WXPay";
			req.sign = sign;

			if (wxApi.sendReq(req)) {
				showInfo("正常调起支付");
			} else {
				showInfo("启动失败,\n请检查微信是否安装！");
				sendWxStatus(ConstantsAPI.COMMAND_PAY_BY_WX); // close SDK_interface
			}				

		} else {
			showInfo("APPID无效，请安装微信");
			sendWxStatus(ConstantsAPI.COMMAND_PAY_BY_WX); //close SDK_interface
		}

	}

	/**
	 * Ends the process, so nothing after a call to it runs; every result sender calls finish() and
	 * then this.
	 */
	public void exitApp() {
		System.gc();
		System.exit(0);
	}

	// contentType: 200 text, 201 image, 202 video
	public void shareToWechat(int contentType) {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, appId);
		}
		if (wxApi == null) {
			showInfo("微信接口生成失败!");
			sendWxStatus(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
			return;
		}
		if (!wxApi.registerApp(appId)) {
			showInfo("APPID无效，请安装微信");
			sendWxStatus(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
			return;
		}
		SendMessageToWX.Req req;
		switch( contentType ) {
		case 200: {
			WXTextObject textObj = new WXTextObject();
			textObj.text = shareText;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = shareText;

			req = new SendMessageToWX.Req();
			req.transaction = buildTransactionId("text");
			req.message = msg;
		}
		break;
		case 201: {
			// An empty or missing image ends the share as a failure with -500.
			if( shareBitmap == null || shareBitmap.length == 0 ) {
				handleShareResult(null);
				return;
			}
			shareImage = BitmapFactory.decodeByteArray(shareBitmap, 0, shareBitmap.length);			
			WXImageObject imgObj = new WXImageObject(shareImage);			
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			Log.d("WxShare", "++++ wxShare() :bitmaplen = " + shareBitmap.length + "   ++++");

			byte[] thumbData;
			// Images of 32768 bytes or more are scaled to 320x200 and compressed into the
			// thumbnail; smaller ones are sent raw. For example, a 50000-byte image is scaled,
			// while a 20000-byte one is used as is.
			if(shareBitmap.length>=32768){
				bmpWidth = 320;
				bmpHeight = 200;
				Bitmap bmp = Bitmap.createScaledBitmap(shareImage, bmpWidth, bmpHeight, true);

				Log.d("WxShare", "++++ wxShare() :bitmaplen = " + shareBitmap.length + "   ++++");
				shareImage.recycle();
				thumbData = BitmapUtil.compressToLimit(bmp,32,true);
			}else{
				thumbData = shareBitmap;
			}			
			
			msg.thumbData = thumbData;
			msg.title = shareTitle;
			msg.description = shareContent;

			req = new SendMessageToWX.Req();
			req.transaction = buildTransactionId("img");
			req.message = msg;
		}
		break;
		case 202: {
			WXVideoObject videoObject = new WXVideoObject();
			videoObject.videoLowBandUrl = "http://www.qq.com";

			WXMediaMessage msg = new WXMediaMessage(videoObject);
			msg.title = "Video Title";
			msg.description = "Video Description";

			req = new SendMessageToWX.Req();
			req.transaction = buildTransactionId("video");
			req.message = msg;
		}
		break;
		// Any other type returns without a request or a broadcast.
		default:
			return;
		}
		// The scene comes from the share_type extra and defaults to 0.
		req.scene = shareType;
		wxApi.sendReq(req);
	}

	/**
	 * Created in onCreate, so handleMessage runs on the main thread. Codes: 1 Alipay result, 88/89
	 * prepare-order reply, 90 info text, 95 hide panel, 99 pay XML, 100 finish, 101 login
	 * cancelled, 102 WeChat response, 105 sign ready, 107 token JSON, 110 WeChat unavailable.
	 */
	@SuppressLint("HandlerLeak")
	public final class PayHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				finish();
				break;
			case 88:
				// With 1104 the earlier order is reused; otherwise the new order string is cached
				// for later 1104 replies.
				if( msg.arg1 == 1104 ) {
					payWithAlipay(alipayOrder);
				}else {
					alipayOrder = (String) msg.obj;
					payWithAlipay((String) msg.obj);
				}
				break;
			case 89:
				requestSign();
				break;
			case 90: 
				String info = (String) msg.obj;
				infoText.setText(info);
				break;
			case 95: {
				// The panel stays visible during a share.
				if( !inactive && !shareFlow ) {
					mainLayout.setVisibility(View.INVISIBLE);
				}
				break;
			}
			case 99:
				progressBar.setProgress(0);
				handlePayXml( (String)msg.obj );
				break;
			case 101: {
				onAuthCancelled();
				break;
			}
			case 1: {
				AlipayResult payResult = new AlipayResult((Map<String, String>)msg.obj);
				String resultStr = payResult.getResult();					
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					sendAlipayResult(resultStr, resultStatus);
					break;
				}
				// Any status other than 9000 is reported through the WeChat pay broadcast with
				// wxType 5 and code -500, or -404.
				sendWechatResult(null);
				break;
			}
			case 102: {
				// A bundle without a command type is treated as a pay response.
				int mode = ((Bundle) msg.obj).getInt("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
				if (mode == ConstantsAPI.COMMAND_PAY_BY_WX)
					sendWechatResult((Bundle) msg.obj);
				else if (mode == ConstantsAPI.COMMAND_SENDAUTH)
					handleLoginResult((Bundle) msg.obj);
				else if (mode == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX)
					handleShareResult((Bundle) msg.obj);
				break;
			}
			case 105: {
				invokeWechatPay();
				break;
			}
			case 107: {
				parseAuthJson((String)msg.obj);
				break;
			}
			case 110: {
				int type = msg.arg1;
				// The flag is set before dispatch so the chosen sender replaces its code with
				// -404.
				wxNotInstalled = true;
				if (type == ConstantsAPI.COMMAND_PAY_BY_WX)
					sendWechatResult(null);
				else if (type == ConstantsAPI.COMMAND_SENDAUTH)
					sendAuthResult();
				else if( type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX )
					sendShareResult();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Reports a result for the active flow before leaving: the login result as it stands, a share
	 * with -500, or a pay result with -500.
	 */
	@Override
	public void onBackPressed() {
		if (loginFlow)
			sendAuthResult();
		else if (shareFlow)
			handleShareResult(null);
		else
			sendWechatResult(null);
		exitApp();
	}

	/**
	 * The Alipay channel sends alipayJson; WeChat Pay first requires the app to be installed,
	 * otherwise it shows a toast and stays on the screen.
	 */
	@Override
	public void onClick(View view) {
		int payChannelId;
		String orderBody;
		if (payChannel == 88){
			payChannelId = 88;
			orderBody = alipayJson;
		}else {
			if (isWechatInstalled(this)) {
				payChannelId = 89;
				orderBody = wechatJson;
			}else {
				Toast.makeText(this, getString(R.string.String_074), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		requestPrepayOrder(orderBody, payChannelId);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			break;
		default:
			break;
		}
	}

	/**
	 * A missing "from" ends the process before any layout is set. An unknown value sets no flow
	 * flag and falls through to the checkout screen.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("WxShare", "++++ onCreate() main  = ++");		

		Intent intent = getIntent();		

		String from = intent.getStringExtra("from");
	
		if (from == null) {		
			exitApp();
			return;			
		} else if (from.equals("InternTest")) {
			internTest = true;
		} else if (from.equals("wxlogin")) {
			loginFlow = true;
		} else if (from.equals("wxshare")) {
			shareFlow = true;		
		}

		setContentView(R.layout.activity_main);
		// Defaults to 2, which locks landscape; 1 locks portrait, and any other value leaves
		// orientation unlocked.
		int orientation = intent.getIntExtra("orientation", 2);

		switch (orientation) {
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			break;
		default:
			break;
		}

		progressBar = findViewById(R.id.progressBar);
		orderCasherLayout = findViewById(R.id.sg_order_casher_layout);
		payBaseLayout = findViewById(R.id.sg_pay_base_layout);
		payBaseLayout2 = findViewById(R.id.sg_pay_base_layout2);
		payLayout = findViewById(R.id.rel_layout_pay);
		mainLayout = findViewById(R.id.mainLinear);
		orderCasherLayout.setVisibility(View.VISIBLE);
		payBaseLayout.setVisibility(View.VISIBLE);
		payBaseLayout2.setVisibility(View.VISIBLE);
		payLayout.setVisibility(View.GONE);

		infoText = findViewById(R.id.tv_info);
		priceButton = findViewById(R.id.btn_price);
		productNameText = findViewById(R.id.tv_product_name);
		payButton = findViewById(R.id.btn_goto_pay);

		payButton.setOnClickListener(this);
		payRecycler = findViewById(R.id.recy_pay);
		payRecycler.setLayoutManager(new LinearLayoutManager(this));
		payAdapter = new PayMethodAdapter(this, iconIds, channelNames);
		payRecycler.setAdapter(payAdapter);
		payAdapter.setListener(this);
		payAdapter.refresh();
		// The portrait checkout screen keeps its XML size. Landscape enlarges the login/share
		// panel or the pay panel, and any other orientation shrinks the main panel.
		if (orientation != 1 || shareFlow || loginFlow ) {
			if (orientation == 2) {
				if (shareFlow || loginFlow) {
					setMainLayoutLarge();
				}else {
					setPayLayoutLarge();
				}
			}
			else {
				setMainLayoutSmall();
			}
		}
		app = (SGApp) getApplication();
		// The handler must exist before any flow starts, because showInfo, sendWxStatus and the
		// worker threads all post to it.
		handler = new PayHandler();
		app.setHandler(handler);
		appId = "YOUR_WECHAT_APP_ID";
		partnerId = "YOUR_WECHAT_MCH_ID";
		if ( internTest ) {		
			
		} else if( inactive ) {
			
		} else {
			if(loginFlow) {
				loginWithWechat();
			}else if(shareFlow) {
				shareText = intent.getStringExtra("share_text");
				shareBitmap = intent.getByteArrayExtra("share_bitmap");
				bmpWidth = intent.getIntExtra("bmp_width", -1);
				bmpHeight = intent.getIntExtra("bmp_height", -1);
				shareTitle = intent.getStringExtra("share_title");
				shareContent = intent.getStringExtra("share_content");
				shareType = intent.getIntExtra("share_type", 0);
				if (shareBitmap == null) {
					Log.d("WxShare", "++++++++++++ bitmap is null !!!!!!!!!!!!!!!!!!!!!!");
				}
				// Text wins when present; otherwise the bitmap is shared.
				int type = shareText != null ? 200 : 201;
				shareToWechat(type);
			}else {
				cookie = intent.getStringExtra("cookie");
				serverUrl = intent.getStringExtra("server");
				String productName = intent.getStringExtra("product_name");
				// Price comes in cents: 1999 shows as ￥19.99.
				float price = intent.getFloatExtra("price", 0.0F);
				extensionIap = intent.getIntExtra("extensionIAP", MODE_DEFAULT);
				alipayJson = intent.getStringExtra("Alipayjson");
				wechatJson = intent.getStringExtra("Wechatjson");
				priceButton.setText("￥"+(price/100));
				productNameText.setText(productName);

				// Replaces the host between "://" and the next ':' or '/' with the given server,
				// keeping port and path.
				if (serverUrl != null &&
						!serverUrl.isEmpty()){
					serverUrl = "https://api.example:10443/wechat/sign/sign.php?id=sd".replaceFirst("://[^:/]+", "://"+serverUrl);
				}else {
					serverUrl = "https://api.example:10443/wechat/sign/sign.php?id=sd";
				}
				orderCasherLayout.setVisibility(View.GONE);
				payBaseLayout.setVisibility(View.GONE);
				payBaseLayout2.setVisibility(View.GONE);
				payLayout.setVisibility(View.VISIBLE);
				
				iconIds.clear();
				channelNames.clear();
				// The default case lists both channels, with Alipay preselected as 88.
				switch (extensionIap){

					case MODE_ALIPAY:
						payChannel = 88;
						iconIds.add(R.drawable.alipay);
						channelNames.add(getString(R.string.alipay_name));
						break;
					case MODE_WECHAT:
						payChannel = 89;
						iconIds.add(R.drawable.wechat);
						channelNames.add(getString(R.string.wechat_name));
						break;
					default:
							payChannel = 88;
							iconIds.add(R.drawable.alipay);
							iconIds.add(R.drawable.wechat);
							channelNames.add(getString(R.string.alipay_name));
							channelNames.add(getString(R.string.wechat_name));
				}
				payAdapter.refresh();
			}
		}
	}

	/**
	 * Goes through onBackPressed, so the active flow still broadcasts a result when the activity
	 * is destroyed.
	 */
	@Override
	protected void onDestroy() {
		Log.d("wechat+++++++++++", "++++ onDestroy() main  = ++");
		onBackPressed();	
		if(wxApi != null)
			wxApi.unregisterApp();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i("wechat+++++++++++", "onPause()");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i("wechat+++++++++++", "onStop()");
		super.onStop();
	}

	@Override
	public void onPayMethodSelected(int position, String name) {
		payChannel = name.equals(getString(R.string.wechat_name)) ? 89: 88;
	}

	/**
	 * An empty code returns without a broadcast. Whatever the call returns, possibly empty, goes
	 * to handler case 107.
	 */
	public void requestAccessToken(final String code) {
		if(code.length() == 0) {
			return;
		}
		try {

			params.clear();
			params.put("code", code);

			new Thread() {
				public void run() {
					String result = SecureHttpClient.getInstance().postFormSafe("https://api.example:10443/wechat/oauth/get_token.php?id=sd", params);
					Message msg = new Message();
					msg.what = 107;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}.start();				

		} catch (Exception e) {
			Log.e("PAY_GET", "异常：" + e.getMessage());
			showInfo("异常：" + e.getMessage());
		}	
	}

	/**
	 * Reached through handler case 101; reports the auth result as it stands.
	 */
	public void onAuthCancelled() {
		sendAuthResult();
	}

	/**
	 * getString throws on a missing key, so fields read before it keep their values: JSON without
	 * unionid still sets accessToken and openId. The result is always broadcast, and an empty
	 * openId turns into -201.
	 */
	public void parseAuthJson(String input) {
		if (input.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(input);
				accessToken = jsonObject.getString("access_token");
				String expires_in = jsonObject.getString("expires_in");
				openId = jsonObject.getString("openid");
				unionId = jsonObject.getString("unionid");
			} catch (JSONException e) {
				Log.e("JSON exception", e.getMessage());
				e.printStackTrace();
			}
		}
		sendAuthResult();
	}

	/**
	 * Asks for the snsapi_userinfo scope; the reply comes back as handler case 102 with the auth
	 * command type, which leads to handleLoginResult.
	 */
	public void loginWithWechat() {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, appId, true);
		}
		if (wxApi == null) {
			showInfo("微信接口生成失败!");
			sendWxStatus(ConstantsAPI.COMMAND_SENDAUTH);
		} else if (wxApi.registerApp(appId)) {
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			wxApi.sendReq(req);
		} else {
			showInfo("APPID无效，请安装微信");
			sendWxStatus(ConstantsAPI.COMMAND_SENDAUTH);
		}

	}

}
