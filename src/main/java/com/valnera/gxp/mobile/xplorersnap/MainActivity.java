package com.valnera.gxp.mobile.xplorersnap;

import android.os.Bundle;
import android.webkit.CookieManager;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This is for insuring that the persistent Cookies are accepted from
        // file// URLs and stored.
        CookieManager.setAcceptFileSchemeCookies(true);

        loadUrl(launchUrl);

    }
}
