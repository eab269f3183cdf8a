package com.valnera.gxp.mobile.xplorersnap;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity under Robolectric, the app's host here, and prints the URL that the
 * WebView loaded. With -Dplugin, -Daction and -Dargs (a JSON array) it sends that action, as the
 * page's cordova.exec would, to the plugin that MainActivity's own PluginManager holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = start();
        System.out.println("Loaded: " + loadedUrl(activity));
        String plugin = System.getProperty("plugin");
        if (plugin != null) {
            PluginResult result = send(activity, plugin, System.getProperty("action"),
                    System.getProperty("args", "[]"));
            System.out.println(result == null ? "No PluginResult within a minute"
                    : status(result) + " " + result.getMessage());
        }
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static CordovaWebView appView(MainActivity activity) throws ReflectiveOperationException {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    static String loadedUrl(MainActivity activity) throws ReflectiveOperationException {
        return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
    }

    static String status(PluginResult result) {
        return PluginResult.Status.values()[result.getStatus()].name();
    }

    /** Sends the action as PluginManager.exec does and waits up to a minute for its first result. */
    public static PluginResult send(MainActivity activity, String plugin, String action, String args)
            throws Exception {
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CordovaWebView appView = appView(activity);
        appView.getPluginManager().getPlugin(plugin).execute(action, args,
                new CallbackContext("Launcher", appView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        results.add(result);
                    }
                });
        return results.poll(1, TimeUnit.MINUTES);
    }
}
