package com.taltalor.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    private Bundle onlyReport() {
        assertEquals(1, host.reports().size());
        return host.reports().get(0);
    }

    @Test
    public void textShareReportsWechatsAnswer() throws Exception {
        host = new Host(true);
        host.start(MainActivity.class, Host.plugin("wxshare").putExtra("share_text", "hello").putExtra("share_type", 1));
        assertTrue(host.runUntilExit(10000));
        assertEquals(2, onlyReport().getInt("wxType"));
        assertEquals(0, onlyReport().getInt("wxcode"));
    }
}
