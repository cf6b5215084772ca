/*
 * Tests the cashier screen, leaving the plug-in, and WeChat's callback pages, each driven through
 * Host. ticked reads a row's checkbox, so a test can check that exactly one pay method is ticked.
 */
package com.taltalor.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taltalor.sdk.wechat.wxapi.WXEntryActivity;
import com.taltalor.sdk.wechat.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cashier screen, leaving the plug-in, and WeChat's callback pages. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    /**
     * The rows must already be laid out, which is why the callers call host.step() first.
     */
    private static boolean ticked(RecyclerView rows, int row) {
        return ((CheckBox) rows.getChildAt(row).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void cashierShowsProductPriceAndTheMethodsThatExtensionIapNames() throws Exception {
        host = new Host(true);
        // methods[iap - 1] lists the expected labels in row order: iap 1 gives Alipay and WeChat,
        // 2 gives WeChat, 3 gives Alipay.
        int[][] methods = {{R.string.alipay_name, R.string.wechat_name}, {R.string.wechat_name}, {R.string.alipay_name}};
        // The three cashiers are started one after another in the same Host, and each is checked
        // on its own page.
        for (int iap = 3; iap >= 1; iap--) {
            MainActivity plugin = host.start(MainActivity.class, Host.cashier(iap));
            host.step();
            assertEquals("Gems", ((TextView) plugin.findViewById(R.id.tv_product_name)).getText().toString());
            // The price extra of 600 appears as ￥6.0.
            assertEquals("￥6.0", ((TextView) plugin.findViewById(R.id.btn_price)).getText().toString());
            RecyclerView rows = plugin.findViewById(R.id.recy_pay);
            assertEquals(methods[iap - 1].length, rows.getChildCount());
            for (int row = 0; row < rows.getChildCount(); row++) {
                TextView label = rows.getChildAt(row).findViewById(R.id.tv_pay);
                assertEquals(plugin.getString(methods[iap - 1][row]), label.getText().toString());
            }
            // The first row starts out ticked.
            assertTrue(ticked(rows, 0));
            // Only extensionIAP 1 has a second row. Clicking it moves the tick, so the two rows
            // are never both ticked.
            if (iap == 1) {
                rows.getChildAt(1).performClick();
                host.step();
                assertFalse(ticked(rows, 0));
                assertTrue(ticked(rows, 1));
            }
        }
    }

    @Test
    public void leavingReportsAndExits() throws Exception {
        host = new Host(true);
        // Back on the cashier exits at once and reports -500.
        host.back(host.start(MainActivity.class, Host.cashier(1)));
        assertTrue(host.exited);
        assertEquals(-500, host.reports().get(0).getInt("wxcode"));

        host = new Host(true);
        // With from=InternTest the plug-in stays open and launches nothing else. Back then reports
        // -100, which is at index 1 because broadcasts accumulate.
        MainActivity intern = host.start(MainActivity.class, Host.plugin("InternTest"));
        assertFalse(host.runUntilExit(500));
        assertEquals(1, host.launched.size());
        host.back(intern);
        assertTrue(host.exited);
        assertEquals(-100, host.reports().get(1).getInt("wxcode"));

        host = new Host(true);
        // With no from extra the plug-in exits during start, and the count staying at 2 shows that
        // it sent no report.
        host.start(MainActivity.class, new Intent(host.app, MainActivity.class));
        assertTrue(host.exited);
        assertEquals(2, host.reports().size());
    }

    @Test
    public void callbackPagesShowTheirPanelAndThePayPageHidesThePlugin() throws Exception {
        host = new Host(true);
        MainActivity plugin = host.start(MainActivity.class, Host.cashier(1));
        // Each callback page must size its panel to a third of the display's height and three
        // quarters of its width. For example, a 320×470 display gives a height of 156 and a width
        // of 240.
        for (Class<? extends Activity> kind : new Class[] {WXEntryActivity.class, WXPayEntryActivity.class}) {
            Activity page = host.start(kind, new Intent());
            Point size = new Point();
            page.getWindowManager().getDefaultDisplay().getSize(size);
            View panel = page.findViewById(R.id.resultLayoutMain);
            assertEquals(size.y / 3, panel.getLayoutParams().height);
            assertEquals(size.x * 3 / 4, panel.getLayoutParams().width);
        }
        // After a step, the cashier's mainLinear is hidden while the callback pages are on top.
        host.step();
        assertEquals(View.INVISIBLE, plugin.findViewById(R.id.mainLinear).getVisibility());
    }
}
