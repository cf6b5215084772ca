/*
 * Tests the cashier's pay flows through Host. Each test starts MainActivity with Host.cashier,
 * picks a pay method, presses pay and reads the broadcast report. extensionIAP picks the rows, as
 * PluginTest checks: 1 gives Alipay then WeChat, 2 WeChat only, 3 Alipay only. The reports
 * asserted here carry wxType 5 for WeChat Pay and for Alipay failures, and 6 for a paid Alipay
 * order. Static switches on PayTask and WXAPIFactory choose the payment outcome, and close puts
 * them back after every test.
 */
package com.taltalor.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.taltalor.sdk.wechat.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import paybackend.PayBackend;

/** Alipay and WeChat Pay through the pay backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Host host;

    @After
    public void close() {
        host.close();
        // Restores what the other tests expect: an unpaid Alipay and a WeChat payment that answers
        // ERR_USER_CANCEL, which is -2.
        PayTask.setPaid(false);
        WXAPIFactory.setPayErrCode(BaseResp.ErrCode.ERR_USER_CANCEL);
    }

    /** Opens the cashier, ticks the row and presses the pay button. */
    private Bundle pay(int extensionIap, int row) throws Exception {
        MainActivity plugin = host.start(MainActivity.class, Host.cashier(extensionIap));
        // Lets queued layout run so the rows exist before getChildAt is called.
        host.step();
        ((RecyclerView) plugin.findViewById(R.id.recy_pay)).getChildAt(row).performClick();
        plugin.findViewById(R.id.btn_goto_pay).performClick();
        // Waits at most 15 s. lastReport is null when nothing was broadcast, which would make the
        // callers' asserts throw.
        host.runUntilExit(15000);
        return host.lastReport();
    }

    @Test
    public void unpaidAlipayReportsMinus500() throws Exception {
        host = new Host(true);
        // extensionIAP 3 shows only the Alipay row. Unpaid, it reports wxType 5 and wxcode -500.
        Bundle report = pay(3, 0);
        assertEquals(5, report.getInt("wxType"));
        assertEquals(-500, report.getInt("wxcode"));
    }

    @Test
    public void paidAlipayReportsTheResultOfTheGamesOrder() throws Exception {
        // Set before the plug-in starts, so the Alipay payment comes back paid.
        PayTask.setPaid(true);
        host = new Host(true);
        // Row 0 of extensionIAP 1 is Alipay. The result must contain the subject from the game's
        // Alipayjson, which the backend copies into the order it signs.
        Bundle report = pay(1, 0);
        assertEquals(6, report.getInt("wxType"));
        assertEquals("9000", report.getString("alipay_code"));
        assertTrue(report.getString("alipay_result").contains("\"subject\":\"Gems\""));
    }

    @Test
    public void wechatPayReportsWechatsAnswer() throws Exception {
        host = new Host(true);
        // Row 1 of extensionIAP 1 is WeChat, and the default cancel code -2 comes back as wxcode.
        assertEquals(-2, pay(1, 1).getInt("wxcode"));
        WXAPIFactory.setPayErrCode(BaseResp.ErrCode.ERR_OK);
        // Broadcasts accumulate in the shared application, so the second payment's report is at
        // index 1.
        host = new Host(true);
        // cashier(2) shows only WeChat, already ticked as row 0, so no row is clicked before
        // pressing pay.
        MainActivity plugin = host.start(MainActivity.class, Host.cashier(2).putExtra("server", "localhost"));
        plugin.findViewById(R.id.btn_goto_pay).performClick();
        host.runUntilExit(15000);
        assertEquals(5, host.reports().get(1).getInt("wxType"));
        assertEquals(0, host.reports().get(1).getInt("wxcode"));
    }

    @Test
    public void wechatPayWithoutWechatShowsToastAndSendsNothing() throws Exception {
        // WeChat is not installed in this test.
        host = new Host(false);
        MainActivity plugin = host.start(MainActivity.class, Host.cashier(2));
        plugin.findViewById(R.id.btn_goto_pay).performClick();
        // false means the plug-in stayed open; a 1 s wait is enough to see that.
        assertFalse(host.runUntilExit(1000));
        // The Toast must read the String_074 resource.
        assertEquals(plugin.getString(R.string.String_074), ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.reports().size());
    }

    @Test
    public void unifiedOrderXmlPaysItsPrepayIdOrShowsWechatsError() throws Exception {
        host = new Host(true);
        MainActivity plugin = host.start(MainActivity.class, Host.cashier(2));
        // The three XML answers go in order: result_code FAIL shows err_code_des, return_code FAIL
        // shows return_msg, and success pays the prepay_id.
        host.send(99, "<xml><return_code>SUCCESS</return_code><result_code>FAIL</result_code>"
                + "<err_code_des>余额不足</err_code_des></xml>");
        host.step();
        assertTrue(((TextView) plugin.findViewById(R.id.tv_info)).getText().toString().contains("余额不足"));
        host.send(99, "<xml><return_code>FAIL</return_code><return_msg>SIGNERROR</return_msg></xml>");
        host.step();
        assertTrue(((TextView) plugin.findViewById(R.id.tv_info)).getText().toString().contains("SIGNERROR"));
        host.send(99, "<xml><return_code>SUCCESS</return_code><result_code>SUCCESS</result_code>"
                + "<prepay_id>wx42</prepay_id></xml>");
        // Only the successful answer ends the plug-in.
        assertTrue(host.runUntilExit(5000));
        // The page launched second carries the prepay_id from the XML.
        assertEquals("wx42", host.launched.get(1).getIntent().getStringExtra("_wxapi_payresp_prepayid"));
        assertEquals(5, host.reports().get(0).getInt("wxType"));
    }

    @Test
    public void paymentWithTheBackendDownReportsMinus500() throws Exception {
        host = new Host(true);
        // Stopped after the Host is created, because the constructor starts the servers again.
        PayBackend.stop();
        assertEquals(-500, pay(3, 0).getInt("wxcode"));
    }

    @Test
    public void backOnTheWechatPayPageClosesThePluginWithoutAlipay() throws Exception {
        // Set before the run, so the last assertion can check that the environment is still ONLINE
        // afterwards.
        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
        host = new Host(true);
        host.start(MainActivity.class, Host.cashier(1));
        // Starts WXPayEntryActivity directly over the cashier with an empty intent and presses
        // Back on it, which must close the plug-in and report -500.
        host.back(host.start(WXPayEntryActivity.class, new Intent()));
        assertTrue(host.runUntilExit(5000));
        assertEquals(-500, host.reports().get(0).getInt("wxcode"));
        assertEquals(EnvUtils.EnvEnum.ONLINE, EnvUtils.getEnv());
    }
}
