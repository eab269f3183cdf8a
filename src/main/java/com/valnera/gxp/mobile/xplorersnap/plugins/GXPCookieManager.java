package com.valnera.gxp.mobile.xplorersnap.plugins;

import java.net.CookieManager;

public class GXPCookieManager {

	// Single cookie manager shared by all plugin requests
	private static final CookieManager cookieManager = new CookieManager();

	public static CookieManager getInstance() {
		return cookieManager;
	}
}
