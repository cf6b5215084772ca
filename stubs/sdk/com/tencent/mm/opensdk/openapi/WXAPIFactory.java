/*
 * Stand-in for WeChat's OpenSDK, which only talks to the WeChat app (not to be had here): see README.md.
 * WeChat counts as installed when the package manager holds com.tencent.mm. It answers each request the
 * way WeChat does, by starting the app's wxapi callback page with the answer as extras: sign-in with a
 * fresh code, share with ERR_OK, pay unpaid (ERR_USER_CANCEL) unless a test's own call says otherwise.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.UUID;

public final class WXAPIFactory {
    private static final int THUMB_LIMIT = 32768;
    private static int payErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * appId and checkSignature are ignored here, where WeChat's SDK keeps the app id and, when
     * checkSignature is true, checks the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChat(context);
    }

    /** For tests only: how WeChat Pay answers the next payments. */
    public static void setPayErrCode(int errCode) {
        payErrCode = errCode;
    }

    private static final class WeChat implements IWXAPI {
        private final Context context;

        WeChat(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean registerApp(String appId) {
            // Only checks the install, where WeChat's SDK registers the app id with WeChat.
            return isWXAppInstalled();
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            BaseResp resp;
            String page = ".wxapi.WXEntryActivity";
            if (req instanceof PayReq) {
                PayResp pay = new PayResp();
                pay.prepayId = ((PayReq) req).prepayId;
                pay.errCode = payErrCode;
                resp = pay;
                page = ".wxapi.WXPayEntryActivity";
            } else if (req instanceof SendAuth.Req) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = UUID.randomUUID().toString().replace("-", "");
                resp = auth;
            } else {
                WXMediaMessage message = ((SendMessageToWX.Req) req).message;
                // Only the thumbnail size is checked, where WeChat's SDK checks the request's
                // other fields as well.
                if (message == null || message.thumbData != null && message.thumbData.length > THUMB_LIMIT) {
                    return false;
                }
                resp = new SendMessageToWX.Resp();
            }
            resp.transaction = req.transaction;
            Bundle answer = new Bundle();
            resp.toBundle(answer);
            // The answer comes at once by starting the callback page, where WeChat's SDK hands the
            // request to the WeChat app and the answer comes later.
            context.startActivity(new Intent().setClassName(context, context.getPackageName() + page)
                    .putExtras(answer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent.getExtras();
            // Any intent carrying a command type is accepted, where WeChat's SDK first checks that
            // the intent came from WeChat.
            if (extras == null || !extras.containsKey("_wxapi_command_type")) {
                return false;
            }
            int type = extras.getInt("_wxapi_command_type");
            BaseResp resp = type == ConstantsAPI.COMMAND_SENDAUTH ? new SendAuth.Resp()
                    : type == ConstantsAPI.COMMAND_PAY_BY_WX ? new PayResp() : new SendMessageToWX.Resp();
            resp.fromBundle(extras);
            // Always handled as an answer, so onReq is never called, whereas WeChat's SDK passes
            // requests coming from WeChat to onReq.
            handler.onResp(resp);
            return true;
        }
    }
}
