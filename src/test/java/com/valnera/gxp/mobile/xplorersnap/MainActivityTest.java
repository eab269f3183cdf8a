/*
 * Starts MainActivity through Launcher.start and checks two things. The WebView loaded the bundled
 * index page. The PluginManager, read by reflection from the activity's appView, resolves the
 * names "GXPFilePlugin" and "GXPNetworkPlugin" to instances of the two plugin classes. The other
 * tests find the plugins under these same names.
 */
package com.valnera.gxp.mobile.xplorersnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnera.gxp.mobile.xplorersnap.plugins.GXPFilePlugin;
import com.valnera.gxp.mobile.xplorersnap.plugins.GXPNetworkPlugin;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageAndRegistersBothPlugins() throws Exception {
        MainActivity activity = Launcher.start();

        assertEquals("file:///android_asset/www/index.html", Launcher.loadedUrl(activity));
        PluginManager plugins = Launcher.appView(activity).getPluginManager();
        assertTrue(plugins.getPlugin("GXPFilePlugin") instanceof GXPFilePlugin);
        assertTrue(plugins.getPlugin("GXPNetworkPlugin") instanceof GXPNetworkPlugin);
    }
}
