/*
 * Drives the plug-in's activities under Robolectric. The constructor starts the pay backend, can
 * register WeChat as installed, and installs this object as the security manager. From then on any
 * System.exit reaches checkExit, which sets exited and throws; start, back and step swallow that
 * exception. step is the unit of progress that runUntilExit and play repeat: it runs the main
 * looper, launches one started intent and destroys pages that are finishing. close must run after
 * each test, and reports reads the broadcasts that accumulate in the shared application.
 */
package com.taltalor.sdk.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import paybackend.PayBackend;

/**
 * Plays Android and the calling game around the plug-in under Robolectric, for the tests and the launcher:
 * WeChat installed or not, the pay backend stand-in running, each started activity launched, each finished
 * one destroyed, and exitApp's System.exit turned into an exception that ends the run.
 */
public class Host extends SecurityManager {
    /**
     * send casts this to SGApp, so the test application must be that class.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers whose activity is not yet destroyed; step removes an entry once it has destroyed
     * that activity.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * Every activity ever started, in start order and never removed, so index 0 is the first page.
     */
    public final List<Activity> launched = new ArrayList<>();
    /**
     * volatile so that an exit on any thread is seen by the loops that poll this flag.
     */
    public volatile boolean exited;

    public Host(boolean wechatInstalled) throws Exception {
        // Returns at once when the servers already run, so one test can create several Hosts.
        PayBackend.start();
        if (wechatInstalled) {
            PackageInfo wechat = new PackageInfo();
            wechat.packageName = "com.tencent.mm";
            // A package named com.tencent.mm makes the package manager report WeChat as present;
            // without it, the plug-in sees WeChat as missing.
            shadowOf(app.getPackageManager()).installPackage(wechat);
        }
        // Replaces any earlier Host, so only the newest Host sees exits.
        System.setSecurityManager(this);
    }

    /**
     * Allows every other action, so that exit is the only thing this manager refuses.
     */
    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        // Set before throwing, so callers that swallow the exception still learn that the plug-in
        // exited.
        exited = true;
        throw new SecurityException("exitApp");
    }

    /**
     * Without this, System.exit keeps throwing for the rest of the JVM's run.
     */
    public void close() {
        System.setSecurityManager(null);
    }

    public static Intent plugin(String from) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", from);
    }

    /** The cashier for a product of 6 yuan, with the pay methods that extensionIAP names. */
    public static Intent cashier(int extensionIap) {
        // The price is 600 and is shown as ￥6.0, that is, in hundredths of a yuan. The cookie and
        // the two JSON extras are the game's order data.
        return plugin("game").putExtra("product_name", "Gems").putExtra("price", 600f)
                .putExtra("extensionIAP", extensionIap).putExtra("cookie", "sid=1")
                .putExtra("Alipayjson", "{\"subject\":\"Gems\"}").putExtra("Wechatjson", "{\"body\":\"Gems\"}");
    }

    /** Hands a message to the PayHandler that SGApp holds. */
    public void send(int what, Object obj) {
        // This only queues the message; the tests call step() afterwards so the main looper runs
        // it.
        Message.obtain(((SGApp) app).getPayHandler(), what, obj).sendToTarget();
    }

    public void back(Activity page) {
        try {
            // Back may end the plug-in at once, which surfaces here as the exit exception.
            page.onBackPressed();
        } catch (SecurityException exit) {
            // the plug-in exited
        }
    }

    public <T extends Activity> T start(Class<T> page, Intent intent) {
        // The activity is recorded before setup, so launched still holds it when it exits during
        // creation.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent);
        running.add(controller);
        launched.add(controller.get());
        try {
            // setup runs create, start and resume, so a page that exits on start throws here.
            controller.setup();
        } catch (SecurityException exit) {
            // the plug-in exited
        }
        return controller.get();
    }

    /** Runs what is queued on the main thread, launches what was started and destroys what finished. */
    public boolean step() {
        try {
            // Runs every task queued on the main thread, including handler messages and posted
            // layout work.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes only one started intent per step; any others wait for later steps.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                start(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
            }
            // Stops destroying pages once the plug-in has exited. Iterator.remove keeps the loop
            // valid while entries are dropped.
            for (Iterator<ActivityController<? extends Activity>> it = running.iterator(); it.hasNext() && !exited; ) {
                ActivityController<? extends Activity> controller = it.next();
                if (controller.get().isFinishing()) {
                    it.remove();
                    controller.pause().stop().destroy();
                }
            }
        } catch (SecurityException exit) {
            // the plug-in exited
        } catch (ClassNotFoundException e) {
            // A started intent that names a class the test classpath lacks is a broken setup, not
            // an exit.
            throw new IllegalStateException(e);
        }
        return exited;
    }

    /** Steps until the plug-in exits or the time-out passes; true when it exited. */
    public boolean runUntilExit(long millis) throws InterruptedException {
        // Always takes at least one step, even when millis is 0. The 20 ms sleeps give background
        // work, such as network calls, time to finish.
        for (long end = System.currentTimeMillis() + millis; !step() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return exited;
    }

    /** Starts the plug-in, runs it until it exits or 15 s pass, and gives its last report. */
    public Bundle play(Intent intent) throws InterruptedException {
        start(MainActivity.class, intent);
        // Whether it exited is not checked here, so the report may be null or an older one.
        runUntilExit(15000);
        return lastReport();
    }

    /** The plug-in's last report to the game, or null before any. */
    public Bundle lastReport() {
        List<Bundle> reports = reports();
        return reports.isEmpty() ? null : reports.get(reports.size() - 1);
    }

    /** Extras of every broadcast that the plug-in sent to the game. */
    public List<Bundle> reports() {
        List<Bundle> reports = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Counts only broadcasts with this action, which are the plug-in's reports to the
            // game.
            if ("com.garrera.action.broadcast".equals(broadcast.getAction())) {
                reports.add(broadcast.getExtras());
            }
        }
        return reports;
    }
}
