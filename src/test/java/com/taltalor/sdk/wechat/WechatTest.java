/*
 * Tests WeChat sign-in (from=wxlogin) and share (from=wxshare) through Host. Most tests run the
 * plug-in with Host.play; others feed handler messages directly, 107 for the token answer and 101
 * for a cancelled sign-in. Reports carry wxType 1 for sign-in and 2 for share. The tests also
 * cover a stopped backend, an error answer and WeChat not installed.
 */
package com.taltalor.sdk.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import paybackend.PayBackend;

/** WeChat sign-in and share, each answered through the wxapi callback page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WechatTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void signInReportsTokenAndIdsFromTheCode() throws Exception {
        host = new Host(true);
        // play waits up to 15 s and returns the last report.
        Bundle report = host.play(Host.plugin("wxlogin"));
        assertTrue(host.exited);
        assertEquals(1, report.getInt("wxType"));
        assertEquals(0, report.getInt("wxcode"));
        // These prefixes match the ids in the backend's get_token answer, so the report passes on
        // what the backend sent.
        assertTrue(report.getString("wxopenid").startsWith("o"));
        assertTrue(report.getString("wxunionid").startsWith("u"));
        assertTrue(report.getString("wxtoken").length() > 0);
    }

    @Test
    public void signInWithAnErrorAnswerReportsNoOpenid() throws Exception {
        host = new Host(true);
        // With the backend stopped, the token request fails and sign-in reports -201.
        PayBackend.stop();
        assertEquals(-201, host.play(Host.plugin("wxlogin")).getInt("wxcode"));
        // The new Host starts the backend again, since stop cleared the record of its servers.
        host = new Host(true);
        host.start(MainActivity.class, Host.plugin("wxlogin"));
        // The same -201 results when the token answer is an errcode JSON.
        host.send(107, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        assertTrue(host.runUntilExit(5000));
        assertEquals(-201, host.lastReport().getInt("wxcode"));
    }

    @Test
    public void cancelledSignInReportsAndExits() throws Exception {
        host = new Host(true);
        host.start(MainActivity.class, Host.plugin("wxlogin"));
        // Message 101 with no object ends sign-in with an empty openid.
        host.send(101, null);
        assertTrue(host.runUntilExit(5000));
        assertEquals(1, host.reports().get(0).getInt("wxType"));
        assertEquals("", host.reports().get(0).getString("wxopenid"));
    }

    @Test
    public void textShareReportsWechatsAnswer() throws Exception {
        host = new Host(true);
        // share_type 1 with share_text shares text.
        Bundle report = host.play(Host.plugin("wxshare").putExtra("share_text", "hello").putExtra("share_type", 1));
        assertEquals(2, report.getInt("wxType"));
        assertEquals(0, report.getInt("wxcode"));
    }

    @Test
    public void largeImageShareSendsAThumbnailWechatTakes() throws Exception {
        // Opaque random pixels with a fixed seed give the same image on every run. Random colours
        // compress badly, so the PNG stays large.
        Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int i = 0; i < 200 * 200; i++) {
            noise.setPixel(i % 200, i / 200, 0xFF000000 | random.nextInt());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        noise.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Confirms the image is 32 KB or more, so the plug-in has to shrink it before sharing.
        assertTrue(png.size() >= 32768);
        host = new Host(true);
        Bundle report = host.play(Host.plugin("wxshare").putExtra("share_bitmap", png.toByteArray())
                .putExtra("share_title", "title").putExtra("share_content", "content"));
        assertEquals(2, report.getInt("wxType"));
        assertEquals(0, report.getInt("wxcode"));
    }

    @Test
    public void shareWithoutBitmapReportsMinus500() throws Exception {
        host = new Host(true);
        // No bitmap and no text to share reports -500.
        assertEquals(-500, host.play(Host.plugin("wxshare")).getInt("wxcode"));
    }

    @Test
    public void withoutWechatSignInAndShareReportMinus404() throws Exception {
        host = new Host(false);
        // Without WeChat, both sign-in and share report -404 and exit.
        assertEquals(-404, host.play(Host.plugin("wxlogin")).getInt("wxcode"));
        host = new Host(false);
        assertEquals(-404, host.play(Host.plugin("wxshare").putExtra("share_text", "hello")).getInt("wxcode"));
    }
}
