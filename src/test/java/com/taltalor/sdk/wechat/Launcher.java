/*
 * Runs the plug-in once as a JUnit test and prints what happens. play builds the start intent from
 * system properties and then goes through fixed stages: settle after start, tick a row, send the
 * pay XML, save a PNG, press pay and press Back. Each stage is skipped once the plug-in has
 * exited, and afterwards the test steps until exit or time-out. print keeps counters of what it
 * has already shown, so each launch, broadcast, Toast and tv_info change is printed once. The
 * Config qualifiers give a landscape screen of 640×360 dp for the screenshot.
 */
package com.taltalor.sdk.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The start: plays the calling game under Robolectric (see README.md). It starts MainActivity with the
 * extras given as -Dextra.NAME=VALUE (share_bitmap names an image file), WeChat installed unless
 * -Dwechat=absent, and prints every broadcast, Toast, tv_info text and launched page. -Dtap=ROW ticks that
 * pay-method row and presses the pay button, -Dpayxml=FILE hands WeChat's unified-order XML to PayHandler
 * (message 99), -Dback=true presses Back, -Dpng=FILE saves the screen, -Dtimeout=SECONDS ends the wait.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Launcher {
    /**
     * These extras are parsed as ints, for example -Dextra.extensionIAP=3 gives the int 3. price
     * becomes a float, share_bitmap becomes the bytes of the named file, and every other extra
     * stays a string.
     */
    private static final Set<String> INT_EXTRAS = Set.of("extensionIAP", "orientation", "share_type", "bmp_width", "bmp_height");
    private Host host;
    /**
     * How many reports, launched pages and Toasts print has already shown. The Toast count is kept
     * separately because Robolectric's Toast count is not reset during the run.
     */
    private int reportsSeen;
    private int launchedSeen;
    private int toastsSeen;
    /**
     * The last tv_info text printed for each page, so unchanged text is not repeated.
     */
    private final Map<Activity, String> infoSeen = new HashMap<>();

    @Test
    public void play() throws Exception {
        // Any value other than absent, or no value at all, means WeChat is installed.
        host = new Host(!"absent".equals(System.getProperty("wechat")));
        try {
            Intent intent = new Intent(host.app, MainActivity.class);
            // A TreeSet makes the extras go in by name, in the same order on every run.
            for (String name : new TreeSet<>(System.getProperties().stringPropertyNames())) {
                if (name.startsWith("extra.")) {
                    // Drops the six characters of "extra.", so extra.price becomes price.
                    String key = name.substring(6);
                    String value = System.getProperty(name);
                    if (key.equals("price")) {
                        // -Dextra.price=600 gives 600.0f; a value that is not a number throws and
                        // ends the run.
                        intent.putExtra(key, Float.parseFloat(value));
                    } else if (INT_EXTRAS.contains(key)) {
                        intent.putExtra(key, Integer.parseInt(value));
                    } else if (key.equals("share_bitmap")) {
                        intent.putExtra(key, Files.readAllBytes(Paths.get(value)));
                    } else {
                        intent.putExtra(key, value);
                    }
                }
            }
            System.out.println("start MainActivity " + describe(intent.getExtras()));
            host.start(MainActivity.class, intent);
            settle();
            if (System.getProperty("tap") != null && !host.exited) {
                // Index 0 of launched is the MainActivity started above. ROW counts the shown rows
                // from 0.
                RecyclerView rows = host.launched.get(0).findViewById(R.id.recy_pay);
                rows.getChildAt(Integer.parseInt(System.getProperty("tap"))).performClick();
                settle();
            }
            if (System.getProperty("payxml") != null && !host.exited) {
                // The file is read as UTF-8 and handed over as the text of message 99.
                host.send(99, new String(Files.readAllBytes(Paths.get(System.getProperty("payxml"))), "UTF-8"));
                settle();
            }
            if (System.getProperty("png") != null && !host.exited) {
                // Takes the newest page that is still open, so the picture shows what is on top.
                View screen = top().getWindow().getDecorView();
                // At xhdpi, 640×360 dp is about 1280×720 pixels.
                Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(shot));
                try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved the screen to " + System.getProperty("png"));
            }
            // The pay button is pressed only after the screenshot, so the picture shows the ticked
            // row before payment starts.
            if (System.getProperty("tap") != null && !host.exited) {
                System.out.println("tap the pay button");
                host.launched.get(0).findViewById(R.id.btn_goto_pay).performClick();
            }
            // Boolean.getBoolean is true only for the text true, in any case.
            if (Boolean.getBoolean("back") && !host.exited) {
                System.out.println("press Back on " + top().getClass().getSimpleName());
                host.back(top());
            }
            // 30 seconds unless -Dtimeout says otherwise, counted from this point rather than from
            // the start.
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("timeout", 30);
            while (!host.step() && System.currentTimeMillis() < end) {
                print();
                Thread.sleep(20);
            }
            // One more print catches anything the last step produced.
            print();
            System.out.println(host.exited ? "the plug-in exited" : "time-out: the plug-in is still running");
        } finally {
            // Runs even when a stage throws, so the security manager never outlives the run.
            host.close();
        }
    }

    /**
     * Searches from the newest page down to index 1. Index 0 is returned when every later page is
     * finishing, even if index 0 is finishing too.
     */
    private Activity top() {
        for (int i = host.launched.size() - 1; i > 0; i--) {
            if (!host.launched.get(i).isFinishing()) {
                return host.launched.get(i);
            }
        }
        return host.launched.get(0);
    }

    private void settle() throws InterruptedException {
        // At most 10 steps about 20 ms apart, stopping early if the plug-in exits.
        for (int i = 0; i < 10 && !host.step(); i++) {
            print();
            Thread.sleep(20);
        }
        print();
    }

    private void print() {
        // The loop advances the field itself, so each page is printed once. The first page's
        // extras were already printed at start, so they are left out here.
        for (; launchedSeen < host.launched.size(); launchedSeen++) {
            System.out.println("launched " + host.launched.get(launchedSeen).getClass().getSimpleName()
                    + (launchedSeen == 0 ? "" : " " + describe(host.launched.get(launchedSeen).getIntent().getExtras())));
        }
        // reports() is rebuilt from all broadcasts on each check; reportsSeen skips the ones
        // already printed.
        for (; reportsSeen < host.reports().size(); reportsSeen++) {
            System.out.println("broadcast com.garrera.action.broadcast " + describe(host.reports().get(reportsSeen)));
        }
        // When several Toasts were shown since the last print, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Activity page : host.launched) {
            TextView info = page.findViewById(R.id.tv_info);
            String text = info == null ? null : info.getText().toString();
            // Map.put returns the previous text, so a line is printed only when the text changed.
            // Empty text is neither stored nor printed.
            if (text != null && !text.isEmpty() && !text.equals(infoSeen.put(page, text))) {
                System.out.println(page.getClass().getSimpleName() + " tv_info: " + text);
            }
        }
    }

    /**
     * Keys are sorted, byte arrays are shown by their length, and null extras give {}.
     */
    private static String describe(Bundle extras) {
        StringBuilder text = new StringBuilder("{");
        for (String key : extras == null ? Set.<String>of() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(text.length() > 1 ? ", " : "").append(key).append('=')
                    .append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
        }
        return text.append('}').toString();
    }
}
