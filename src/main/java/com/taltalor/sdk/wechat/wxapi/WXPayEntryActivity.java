/*
 * Receives the WeChat SDK's reply to a payment request, turns its error code into a status text
 * and hands a result Bundle to the application's PayHandler. onCreate fetches that handler from
 * SGApp before passing the launching Intent to the SDK, then lays out the page and sends message
 * 95; onNewIntent feeds later intents to the SDK the same way. onResp handles only payment replies
 * and posts the status to resultHandler, which shows it, sends the Bundle as message 102 and
 * closes the page. The OK button closes the page the same way, and every send to the PayHandler is
 * skipped when SGApp returned none.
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
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.taltalor.sdk.wechat.MainActivity;
import com.taltalor.sdk.wechat.R;
import com.taltalor.sdk.wechat.SGApp;

/**
 *  支付回调页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private SGApp app;
    private IWXAPI wxApi;
    private Bundle resultBundle;
    /**
     * Null when SGApp has no handler; each use checks for this, and in that case the page still
     * closes but reports nothing.
     */
    private MainActivity.PayHandler callbackHandler;
    private TextView infoText;
    private Button okButton;
    private LinearLayout resultLayout;

    /**
     * 处理支付结果
     */
    private void sendResultAndFinish() {
        if( this.callbackHandler != null ) {
            // 返回支付结果
            Message msg = new Message();
            msg.what = 102;
            msg.obj = this.resultBundle;
            this.callbackHandler.sendMessage(msg);
        }
        finish();
    }

    /**
     * 拦截返回按钮，支付页面不能返回
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes this page; it only forwards message
        // 100 when a handler exists.
        if( this.callbackHandler != null ) {
            // 拦截按返回键的消息
            Message msg = new Message();
            msg.what = 100;
            this.callbackHandler.sendMessage(msg);
        }
    }

    /**
     * 创建页面
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pay_result);
        Log.d("WXPayEntryActivity","++++ WXPayEntryActivity onCreate() ++++ ");
        this.app = (SGApp) getApplication();
        // Fetched before handleIntent, so a reply dispatched during that call already finds the
        // handler.
        this.callbackHandler = this.app.getPayHandler();

        // 微信api
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // 微信消息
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
        // Sizes and centres the panel: on a 720x1280 display the height is 1280/3 = 426 and the
        // width 540, with (1280-426)/2 = 427 added to topMargin and (720-540)/2 = 90 added to
        // leftMargin.
        resultLayoutParams.height = displaySize.y * 1 / 3;//result layout height : 1/3
        resultLayoutParams.width = displaySize.x * 3 / 4;//result layout width : 3/4
        resultLayoutParams.topMargin += (displaySize.y - resultLayoutParams.height) / 2;
        resultLayoutParams.leftMargin += (displaySize.x - resultLayoutParams.width) / 2;

        resultLayout.setLayoutParams(resultLayoutParams);
        resultLayout.setVisibility(View.INVISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResultAndFinish();
            }
        });

        Log.d("WXPayEntryActivity","++++ myHandler = " + this.callbackHandler);
        // Message 95 is sent once per onCreate, after the layout and the OK button are ready.
        if( this.callbackHandler != null ) {
            // 微信页面已经加载
            Message msg = new Message();
            msg.what = 95;
            this.callbackHandler.sendMessage(msg);
        }
    }

    /**
     * 回调信息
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
        Log.d("WXPayEntryActivity","+++  onResp,err = " + baseResp.errCode);
        
        // Replies of any other type are ignored, which leaves resultBundle unset and the page
        // open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String status = null;
            switch( baseResp.errCode ) {
                case BaseResp.ErrCode.ERR_OK:
                    status = "支付成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    status = "用户已取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    status = "认证失败";
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    status = "支付失败,通讯错误";
                    break;
                default:
                    status = "支付未知错误";
                    break;
            }
            this.resultBundle = new Bundle();
            baseResp.toBundle(this.resultBundle);
            // The reply's own error text is kept when present; otherwise the status text is stored
            // under that key.
            if( baseResp.errStr == null || baseResp.errStr.length() == 0 ) {
                this.resultBundle.putString("_wxapi_baseresp_errstr", status);
            }
            // 显示结果

            Message msg = new Message();
            msg.what = 66;
            msg.obj = status;
            // Posted instead of applied here because handleIntent in onCreate may deliver this
            // reply before infoText is assigned. The queued message runs after onCreate returns.
            this.resultHandler.sendMessage(msg);
        }
    }
    
    /**
     * Bound to the main thread's Looper when the activity is constructed; message 66 carries the
     * status string, which is shown before the result is sent.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 66) {
                infoText.setText((String)msg.obj);
                // 直接处理运行结果
                sendResultAndFinish();
            }
        }
    };
}
