/*
 * Receives the WeChat SDK's reply to a request, turns its error code into a status text and hands
 * a result Bundle to the application's PayHandler. onCreate sets up the layout, passes the
 * launching Intent to the SDK and fetches the handler from SGApp; onNewIntent feeds later intents
 * to the SDK the same way. onResp builds the Bundle and posts the status to resultHandler, which
 * shows it, sends the Bundle as message 102 and closes the page. The OK button closes the page the
 * same way, and the back key sends message 100 instead of closing.
 */
package com.taltalor.sdk.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.taltalor.sdk.wechat.MainActivity;
import com.taltalor.sdk.wechat.R;
import com.taltalor.sdk.wechat.SGApp;

/**
 *  微信登录回调类
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private SGApp app;

    private IWXAPI wxApi;
    private Bundle resultBundle;
    /**
     * Supplied by SGApp in onCreate; messages 100 and 102 from this page are both sent to it.
     */
    private MainActivity.PayHandler callbackHandler;
    private TextView infoText;
    private Button okButton;
    private LinearLayout resultLayout;

    /**
     * 通知回调处理器并关闭页面
     */
    private void sendResultAndFinish() {
        Message msg = new Message();
        msg.what = 102;
        msg.obj = this.resultBundle;
        this.callbackHandler.sendMessage(msg);
        finish();
    }

    /**
     * 添加返回键监听器
     */
    @Override
    public void onBackPressed() {
        // 拦截按返回键的消息
        Message msg = new Message();
        // super is not called, so the back key leaves the page open and only message 100 is sent.
        msg.what = 100;
        this.callbackHandler.sendMessage(msg);
    }

    /**
     * 创建界面
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.pay_result);
        // 微信api
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // 微信消息处理
        wxApi.handleIntent(getIntent(), this);
        // 信息文本
        infoText = findViewById(R.id.tv_info);
        infoText.setText("Hello");

        okButton = findViewById(R.id.btn_ok);

        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point displaySize = new android.graphics.Point();
        display.getSize(displaySize);

        resultLayout = findViewById(R.id.resultLayoutMain);
        FrameLayout.LayoutParams resultLayoutParams = (FrameLayout.LayoutParams)resultLayout.getLayoutParams();
        // Makes the panel a third of the screen's height and three quarters of its width, then
        // centres it: on a 1080x1920 display the height is 640 and the width 810, topMargin grows
        // by (1920-640)/2 = 640 and leftMargin by (1080-810)/2 = 135.
        resultLayoutParams.height = displaySize.y * 1 / 3;//result layout height : 1/3
        resultLayoutParams.width = displaySize.x * 3 / 4;//result layout width : 3/4
        resultLayoutParams.topMargin += (displaySize.y - resultLayoutParams.height) / 2;
        resultLayoutParams.leftMargin += (displaySize.x - resultLayoutParams.width) / 2;

        resultLayout.setLayoutParams(resultLayoutParams);
        resultLayout.setVisibility(View.INVISIBLE);

        app = (SGApp) getApplication();
        this.callbackHandler = this.app.getPayHandler();

        // OK按钮监听
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultAndFinish();
            }
        });
    }

    /**
     * 新的Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * 微信请求
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * 微信响应
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.d("WXPayEntryActivity","onResp,err = " + baseResp.errCode);
        String status = null;
        switch( baseResp.errCode ) {
            case BaseResp.ErrCode.ERR_OK:
                status = "成功";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                status = "用户已取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                status = "认证失败";
                break;
            case BaseResp.ErrCode.ERR_COMM:
                status = "失败,通讯错误";
                break;
            default:
                status = "未知错误";
                break;
        }
        this.resultBundle = new Bundle();
        baseResp.toBundle(this.resultBundle);
        // The reply's own error text is kept when present; otherwise the local status text is
        // stored under that key.
        if( baseResp.errStr == null || baseResp.errStr.length() == 0 ) {
            this.resultBundle.putString("_wxapi_baseresp_errstr", status);
        }
        // Only a successful auth reply is cast to SendAuth.Resp, and its code is added under
        // _wx_access_code for whoever receives message 102.
        if(baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            this.resultBundle.putString("_wx_access_code", resp.code);
        }
        Message msg = new Message();
        msg.what = 66;
        msg.obj = status;
        // The status goes through resultHandler instead of straight to the views because
        // handleIntent can call onResp from inside onCreate, before infoText and callbackHandler
        // are assigned. The queued message runs only after onCreate returns.
        this.resultHandler.sendMessage(msg);
    }

    /**
     * 微信响应处理器
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 66) {
                infoText.setText((String)msg.obj);
                sendResultAndFinish();
            }
        }
    };
}
