/*
 * Sends a GET request described by a JSON options object and returns the body and status code to
 * the page, with Basic credentials added only over HTTPS. When the URL holds one of the two PIX
 * marker strings, it runs a staged login whose progress lives in static fields shared by all
 * requests. Stage 0 fetches a PassportKey from the authentication server, stage 1 fetches a
 * PassportID, and stage 2 lets the original request through. Each stage stores its value as a
 * cookie in the shared java.net jar and copies the jar into the WebView's cookie store. It then
 * dispatches the same call again through execute until stage 2 answers.
 */
package com.valnera.gxp.mobile.xplorersnap.plugins;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements a simple plugin capable of sending a network request to a server.
 * User credentials, specified by the request parameters, are used for basic
 * authentication over https.
 */
public class GXPNetworkPlugin extends CordovaPlugin {
	
	protected static final String LOG_TAG = "GxpSnap";
	private static final String PIX_URL_STRING1 = "pix.corp.example";
	private static final String PIX_URL_STRING2 = "pixtoday";
	
	// Used for PiX specific logic
	private static int isAuthenticatedForPix = 0;
	/**
	 * isSecondCall is set once a marked request runs at stage 2, and that ends the chain of
	 * repeated dispatches; only a login mismatch resets it.
	 */
	private static boolean isSecondCall = false;	
	/**
	 * The lastAuth fields are all set together with requireReauthentication = 0 when stage 1
	 * completes, so they are non-null whenever that flag is 0.
	 */
	private static String lastAuthServerUrl = null;
	private static String lastAuthUsername = null;
	private static String lastAuthPassword = null;
	private static String lastAuthAuthServerUrl = null;
	private static int requireReauthentication = 1;
	private static String myPassportKey = null;
	
	/**
	 * Scans every cookie in the shared jar, whatever URL is passed in. Both login cookies give 2,
	 * PassportKey alone gives 1, and PassportID alone or neither gives 0; names match regardless
	 * of case.
	 */
	private int lookForAuthCookie(String urlString){
		// Search the cookie jar for pix authentication cookies.
		boolean passportKeyFound = false;
		boolean passportIdFound = false;

		CookieManager cookieManager = GXPCookieManager.getInstance();
		CookieStore cookieJar = cookieManager.getCookieStore();
		List<HttpCookie> cookies = cookieJar.getCookies();

		for (HttpCookie cookie : cookies) {
			if (cookie.getName().equalsIgnoreCase("PassportKey")) {
				passportKeyFound = true;
			} else if (cookie.getName().equalsIgnoreCase("PassportID")) {
				passportIdFound = true;
			}

		}
		if (passportIdFound && passportKeyFound) {
			return 2;
		} else if (passportKeyFound) {
			return 1;
		} else {
			return 0;
		}
		

	}
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}


	/**
	 * Every call, including the repeated dispatches from myExecute, runs on a new thread and
	 * returns true at once.
	 */
	@Override
	public boolean execute(final String myAction, final JSONArray myArgs,
			final CallbackContext myCallbackContext) {
		
		Thread thread = new Thread(new Runnable() {
		    public void run() {
		       myExecute(myAction, myArgs, myCallbackContext);
		    }
		});
		thread.start();
		
		return true;
	}
	
	public boolean myExecute(String action, JSONArray args,
			CallbackContext callbackContext) {
			
		try {
			
			JSONObject options = args.getJSONObject(0);
			String urlString = options.getString("url");
			URL requestUrl = new URL(urlString);
			String baseHostUrl = requestUrl.getHost();
			String baseUrl = requestUrl.getProtocol() + "://" + baseHostUrl;
			String username = options.getString("username");
			String password = options.getString("password");
			String authenticationServer = options.getString("authenticationServer"); 
			
			
			if (action.equals("sendRequest")) {
				// If URL corresponds to a PiX server, search the cookie jar for
				// PiX authentication cookies.
				
				if (urlString.contains(PIX_URL_STRING1) || urlString.contains(PIX_URL_STRING2)) {
					// The stage is derived from the jar again on each marked request, so clearing
					// the cookies sends the flow back to stage 0.
					isAuthenticatedForPix = lookForAuthCookie(urlString);
					// Check to see if the auth info in the request is different
					// from
					// last time. If it is, clear cookies before
					// making
					// this request
					if (isAuthenticatedForPix == 2 && requireReauthentication == 0
							&& (!lastAuthServerUrl.equalsIgnoreCase(baseUrl)
									|| !lastAuthUsername.equalsIgnoreCase(username)
									|| !lastAuthPassword.equalsIgnoreCase(password) || !lastAuthAuthServerUrl
										.equalsIgnoreCase(authenticationServer))) {
						isAuthenticatedForPix = 0;
						isSecondCall = false;
						
						CookieManager cookieManager = GXPCookieManager.getInstance();
						CookieStore cookieJar = cookieManager.getCookieStore();
						cookieJar.removeAll();
						
					}
					if(urlString.toLowerCase().contains("authentication")){
						// Everything from the first /authentication onward, query included, is
						// replaced, e.g. .../app/authentication/login?u=1 becomes
						// .../app/authentication/authentication.
						int index=urlString.toLowerCase().indexOf("/authentication");
						if(index>-1){
							urlString=urlString.substring(0,index)+"/authentication/authentication";
						}
					}
					//If the URL being navigated to is a request to a security validate then, replace
					//the principal parameter with the stored PassportKey as credentials.
					if(urlString.toLowerCase().contains("security/validate")&&isAuthenticatedForPix==2&&myPassportKey!=null){
						// Everything from principal= onward is replaced, so
						// ...?a=1&principal=x&b=2 becomes ...?a=1&credentials= followed by the
						// stored key; the debug log masks the key.
						int index=urlString.toLowerCase().indexOf("principal=");
						String newUrlString=urlString.substring(0,index);
						    urlString = newUrlString+"credentials="+myPassportKey;
						
						    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
						    	Log.d(LOG_TAG, "NEW Authentication request url: "+newUrlString+"credentials=***");
						    }
					}
	
					// At stages 0 and 1 the target becomes the authentication server's login.ctrl
					// call, so the page's own URL is fetched only at stage 2. The user and
					// password are HTML-escaped so quotes cannot break the XML attributes, and the
					// XML is URL-encoded as actionxml.
					if (isAuthenticatedForPix == 0) {
						// format the current item action URL by encoding the
						// parameter
						String actionXmlString = "<passport> <checkPW current_pw=\""
								+ TextUtils.htmlEncode(password)
								+ "\" email=\""
								+ TextUtils.htmlEncode(username)
								+ "\" application=\"tabulae\" key=\"APPLICATION-KEY-PLACEHOLDER\"></checkPW></passport>";
						String encodedActionXmlString = URLEncoder.encode(
								actionXmlString, "UTF-8");
						urlString = authenticationServer
								+ "/passport/ws/login.ctrl?actionxml="
								+ encodedActionXmlString;
					} else if (isAuthenticatedForPix == 1) {
						// format the current item action URL by encoding the
						// parameter
						String actionXmlString = "<passport><getValues application=\"tabulae\" key=\"APPLICATION-KEY-PLACEHOLDER\" email=\""
								+ TextUtils.htmlEncode(username) + "\"></getValues></passport>";
						String encodedActionXmlString = URLEncoder.encode(
								actionXmlString, "UTF-8");
						urlString = authenticationServer
								+ "/passport/ws/login.ctrl?actionxml="
								+ encodedActionXmlString;
	
					}
				}
	
				// Use the shared cookie manager to store cookies in
				CookieManager cookieManager = GXPCookieManager.getInstance();
				// The connection sends and stores cookies through this jar, which is where
				// lookForAuthCookie reads them.
				cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
				CookieHandler.setDefault(cookieManager);
	
				final URL url = new URL(urlString);
				final HttpURLConnection conn;
				if (url.getProtocol().toLowerCase().equals("https")) {
					conn = (HttpsURLConnection) url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
	
				try {
					// setup the connection
					conn.setInstanceFollowRedirects(true);
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(90000);  
					conn.setUseCaches(true);
	
					// Add credentials using basic authentication, over https alone.
					String authString = username + ":" + password;
					// NO_WRAP keeps the encoded value on one line, as a header needs.
					String authStringEnc = Base64.encodeToString(
							authString.getBytes(), Base64.NO_WRAP);
					if (conn instanceof HttpsURLConnection) {
						conn.setRequestProperty("Authorization", "Basic "
								+ authStringEnc);
					}
	
					// The default Authenticator is process-wide and replaced on every request, so
					// a server challenge gets the latest caller's credentials, and only over
					// HTTPS.
					Authenticator.setDefault(new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
							if (!"https".equalsIgnoreCase(getRequestingProtocol())) {
								return null;
							}
	
							if (Log.isLoggable(LOG_TAG, Log.INFO)) {
								// the query may carry credentials, so it is left out
								Log.i(LOG_TAG,
										"Authentication request for url: "
												+ url.getProtocol() + "://"
												+ url.getHost() + url.getPath());
							}
							return new PasswordAuthentication(username,
									password.toCharArray());
						}
					});
	
					conn.connect();
	
					InputStream in = new BufferedInputStream(conn
							.getInputStream());
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;
	
					// This is where we get the PassportKey
					String passportKey="";
					String passportId="";
					GXPXMLParser parser = new GXPXMLParser();
					// readLine drops line breaks, so both the parsed XML and responseText are the
					// body joined without newlines.
					while ((line = rd.readLine()) != null) {
						response.append(line);
					}
					// the response will be an XML string that will contain
					// a passport key that can be used to access web services.
					
					
					if (urlString.contains(PIX_URL_STRING1) || urlString.contains(PIX_URL_STRING2)) {
						if(isAuthenticatedForPix==0){
							try {
								passportKey=parser.parse(response.toString());
	
							} catch (final XmlPullParserException e) {
								Log.e(LOG_TAG, e.getLocalizedMessage());
							} catch (final IOException e) {
								Log.e(LOG_TAG, e.getLocalizedMessage());
							} finally{
								// Runs even when parsing threw; passportKey then stays empty and
								// nothing is stored. The cookie is scoped to the original
								// request's host.
								if (passportKey.length()>0){
									// add the cookie to the jar
									HttpCookie cookie = new HttpCookie("PassportKey",
											passportKey);
									cookie.setDomain(baseHostUrl);
									cookie.setPath("/");
									cookie.setSecure(true);
									try {
										URI baseUri = new URI(baseUrl);
										cookieManager.getCookieStore()
												.add(baseUri, cookie);
										
										// After the jar gains the cookie, each jar cookie for
										// baseUri is written with its domain and path into the
										// WebView store and synced, so WebView pages send the same
										// login cookies.
										CookieSyncManager.createInstance(
												cordova.getActivity()
														.getApplicationContext());
										android.webkit.CookieManager manager = android.webkit.CookieManager
												.getInstance();
										manager.setAcceptCookie(true);
										
										CookieStore cookieStore = cookieManager
												.getCookieStore();
										List<HttpCookie> cookies = cookieStore
												.get(baseUri);
										String baseUriString = baseUri.toString();
										for (HttpCookie jarCookie : cookies) {
											String stringCookie = new StringBuilder(
													jarCookie.toString())
													.append("; domain=")
													.append(jarCookie.getDomain())
													.append("; path=")
													.append(jarCookie
															.getPath()).toString();
											manager.setCookie(baseUriString, stringCookie);
										}
										CookieSyncManager.getInstance().sync();
										// The stage advances only after the cookie is stored, so a
										// bad baseUrl leaves it at 0.
										isAuthenticatedForPix = 1;
										myPassportKey=passportKey;
									} catch (URISyntaxException e) {
										Log.d(LOG_TAG, e.getLocalizedMessage());
									}
								}
							}
						}else if(isAuthenticatedForPix==1){
							
							try {
								passportId=parser.parse(response.toString());
								// An empty parse result falls back to the username as PassportID.
								if("".equals(passportId)){
									passportId=username;
								}
							}catch (final XmlPullParserException e){
								Log.e(LOG_TAG, e.getLocalizedMessage());
							} catch (final IOException e) {
								Log.e(LOG_TAG, e.getLocalizedMessage());
							} finally {
								if (passportId.length()>0){
									// add the cookie to the jar
									HttpCookie cookie = new HttpCookie("PassportID",
											passportId);
									cookie.setDomain(baseHostUrl);
									cookie.setPath("/");
									cookie.setSecure(true);
									try {
										URI baseUri = new URI(baseUrl);
										cookieManager.getCookieStore()
												.add(baseUri, cookie);
										
										CookieSyncManager.createInstance(
												cordova.getActivity()
														.getApplicationContext());
										android.webkit.CookieManager manager = android.webkit.CookieManager
												.getInstance();
										manager.setAcceptCookie(true);
										
										CookieStore cookieStore = cookieManager
												.getCookieStore();
										List<HttpCookie> cookies = cookieStore
												.get(baseUri);
										String baseUriString = baseUri.toString();
										for (HttpCookie jarCookie : cookies) {
											String stringCookie = new StringBuilder(
													jarCookie.toString())
													.append("; domain=")
													.append(jarCookie.getDomain())
													.append("; path=")
													.append(jarCookie
															.getPath()).toString();
											manager.setCookie(baseUriString, stringCookie);
										}
										CookieSyncManager.getInstance().sync();
										isAuthenticatedForPix = 2;
										lastAuthServerUrl = baseUrl;
										lastAuthUsername = username;
										lastAuthPassword = password;
										lastAuthAuthServerUrl = authenticationServer;
										// Clearing this flag arms the mismatch check for the next
										// marked request.
										requireReauthentication = 0;
		
									} catch (URISyntaxException e) {
										Log.d(LOG_TAG, e.getLocalizedMessage());
									}
								}
							}
						} else{
							isSecondCall = true;
							
						}

						
						
						// a login page sends the request again only when it signed us out
						if ((response.toString().contains("PiX: Login") && lookForAuthCookie(urlString) != isAuthenticatedForPix)
								|| (isAuthenticatedForPix != 0 && !isSecondCall)) {
							// Dispatches the same action and args again on a new thread and
							// returns; the finally below still disconnects. Traced from an empty
							// jar: pass 1 stores PassportKey and moves to stage 1, pass 2 stores
							// PassportID and moves to stage 2, and pass 3 fetches the original
							// URL, sets isSecondCall and answers the page.
							return execute(action, args, callbackContext);
						}	
					}
					
	
					// Only a pass that does not dispatch again reaches this point, so the page
					// gets one result for the whole chain.
					JSONObject responseObj = new JSONObject();
					responseObj.put("responseText", response.toString());
					responseObj.put("statusCode", conn.getResponseCode());
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK, responseObj));
	
					return true;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			} else {
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.INVALID_ACTION));
				return true;
			}
			
		} catch (IOException e) {
			// Also raised for a malformed url and for error statuses, since getInputStream throws
			// on those; the page then gets ERROR with the message instead of a statusCode.
			Log.d(LOG_TAG, "IO error sending request." + e.getMessage());
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, e.getMessage()));
			return false;
		} catch (JSONException e) {
			Log.d(LOG_TAG, "GXPNetworkPlugin error sending request: "
					+ e.getMessage());
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, e.getMessage()));

			return false;
		}
		
	}
}
