/*
 * Handles the page's file requests: it downloads a URL into the public Downloads folder or the
 * download cache, opens a local file in another app, and deletes a local file. Cordova calls
 * execute, which hands each request to a new thread running myExecute, so every result, errors
 * included, reaches the page only through the callback. For the three download actions, myExecute
 * calls downloadUrl, which uses isWithin to keep the target inside the chosen folder and fetches
 * the body through the cookie manager shared with the network plugin.
 */
package com.valnera.gxp.mobile.xplorersnap.plugins;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements a simple plugin capable of downloading a file specified by a HTTPS
 * URL to the SDCard and viewing or removing local files
 */
public class GXPFilePlugin extends CordovaPlugin {

	protected static final String LOG_TAG = "GxpSnap";

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	/**
	 * Returns true at once so Cordova treats the action as accepted; the real outcome, including
	 * INVALID_ACTION for an unknown name, is sent later from the worker thread, one thread per
	 * call.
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

	/**
	 * Download actions read args as [url, subfolder, file name, username, password]; view and
	 * remove take a file URI at index 0.
	 */
	private boolean myExecute(String action, JSONArray args,
			CallbackContext callbackContext) {

		// args may carry credentials, so only the action is logged
		Log.i(LOG_TAG, "GXPFilePlugin: action: " + action);

		File downloadedFile = null;
		boolean success = false;

		try {
			if (action.equals("download")) {
				Log.d(LOG_TAG, "GXPFilePlugin: download");
				downloadedFile = downloadUrl(args.getString(0),
						args.getString(1), args.getString(2),
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						args.getString(3), args.getString(4));
				Log.d(LOG_TAG, "Downloaded filepath: "
						+ downloadedFile.toString());
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK));
				success = true;
			} else if (action.equals("downloadBrowse")) {
				Log.d(LOG_TAG, "GXPFilePlugin: downloadBrowse");
				downloadedFile = downloadUrl(args.getString(0),
						args.getString(1), args.getString(2),
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						args.getString(3), args.getString(4));
				// NO_RESULT tells Cordova to send nothing back to the page for this call, although
				// the file has still been saved.
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.NO_RESULT));
				success = true;
			} else if (action.equals("viewLocalFile")) {
				Log.d(LOG_TAG, "GXPFilePlugin: viewLocalFile");

				// Lowercasing lets an extension such as PDF map to its MIME type; for an unknown
				// extension mimeType is null and the intent carries only the URI.
				String fileExtensionString = MimeTypeMap
						.getFileExtensionFromUrl(args.getString(0)
								.toLowerCase());
				String mimeType = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(fileExtensionString);
				Uri myUri = Uri.parse(args.getString(0));

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(myUri, mimeType);
				// Throws ActivityNotFoundException when no installed app handles this URI and
				// type; that is reported as ERROR below.
				cordova.getActivity().startActivity(intent);

				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK));

				success = true;
			} else if (action.equals("downloadCache")) {
				Log.d(LOG_TAG, "GXPFilePlugin: downloadCache");
				// Unlike the other two downloads, this one returns the saved path so the page can
				// find the cached file.
				downloadedFile = downloadUrl(args.getString(0),
						args.getString(1), args.getString(2),
						Environment.getDownloadCacheDirectory(),
						args.getString(3), args.getString(4));
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK, downloadedFile.toString()));
				success = true;
			} else if (action.equals("removeLocalFile")) {
				Log.d(LOG_TAG, "GXPFilePlugin: removeLocalFile");
				Log.d(LOG_TAG,
						"GXPFilePlugin: file to delete - "
								+ args.getString(0));
				Uri myUri = Uri.parse(args.getString(0));
				File fileToRemove = new File(myUri.getPath());
				if (fileToRemove.exists()) {
					if (fileToRemove.delete()) {
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK));
					} else {
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.ERROR));
					}
				} else {
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR));
				}

				success = true;
			} else {

				Log.d(LOG_TAG, "GXPFilePlugin: invalid action");
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.INVALID_ACTION));
				success = true;
			}
		} catch (IOException e) {

			Log.d(LOG_TAG,
					"GXPFilePlugin: IO error during download. "
							+ e.getMessage());
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, e.getMessage()));
		} catch (JSONException e) {
			// getString throws when args is too short for the action, e.g. a download call that
			// has only three entries.
			Log.d(LOG_TAG,
					"GXPFilePlugin: downloadUrl(): error occurred: "
							+ e.getMessage());
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR,
					"Error processing plugin input parameters"));
		} catch (ActivityNotFoundException e) {
			Log.d(LOG_TAG, "GXPFilePlugin: no activity to view the file. "
					+ e.getMessage());
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, e.getMessage()));
		}

		return success;
	}

	/**
	 * Download a given file to the SD card
	 *
	 * @param fileUrl
	 *            URL of the file
	 * @param directory
	 *            Directory on SD card where the file will be saved
	 * @param outputFile
	 *            Name of the file to be saved in the directory
	 * @return File object for downloaded file
	 * @throws IOException
	 */
	private File downloadUrl(String fileUrl, String directory,
			String outputFile, File base, String username, String password)
			throws IOException {

		// root keeps the caller's folder, so both checks below compare against it after base is
		// replaced by the subfolder; a null or blank subfolder saves straight into root.
		File root = base;
		if (directory != null && directory.trim().length() != 0) {
			base = new File(base, directory);
		}
		// The check runs before mkdirs, so a subfolder such as ../x is refused before anything is
		// created outside root.
		if (!isWithin(root, base)) {
			throw new IOException("Directory is outside of the download folder");
		}

		if (!base.exists()) {
			Log.d(LOG_TAG, "GXPFilePlugin: downloadUrl() creating base directory");
			base.mkdirs(); // make properly nested dirs if needed
		}
		File file = new File(base, outputFile);
		// The name is checked on its own because it can escape the folder by itself, e.g.
		// a/../../b.txt.
		if (!isWithin(root, file)) {
			throw new IOException("File is outside of the download folder");
		}

		// Use the shared cookie manager to store cookies in
		CookieManager cookieManager = GXPCookieManager.getInstance();
		// Installing the shared manager as the process default sends cookies stored by network
		// plugin requests with this download and keeps any new ones.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);

		URL url = new URL(fileUrl);
		final HttpURLConnection conn;
		if (url.getProtocol().toLowerCase().equals("https")) {
			conn = (HttpsURLConnection) url.openConnection();
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}

		try {
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.connect();

			// might be -1 when the server did not report the length: the body is read to its end
			Log.d(LOG_TAG, "GxpFilePlugin: downloadUrl() downloading file: " + url);
			int fileLength = conn.getContentLength();

			DataInputStream is = new DataInputStream(url.openStream());

			// The whole body is held in memory. The starting capacity drops to zero when the
			// length is -1, and the buffer grows as it is filled.
			ByteArrayOutputStream body = new ByteArrayOutputStream(Math.max(fileLength, 0));
			byte buffer[] = new byte[8192];
			try {
				for (int count; (count = is.read(buffer)) != -1;) {
					body.write(buffer, 0, count);
				}
			} finally {
				is.close();
			}
			byte data[] = body.toByteArray();

			// The file is opened only after the body has been read in full, so a failed read
			// leaves any file already at that path untouched.
			DataOutputStream fos = new DataOutputStream(
					new FileOutputStream(file));
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "GXPFilePlugin: downloadUrl() error while downloading: " + e.getMessage());
			// Every failure here, runtime exceptions included, is rethrown as IOException, so
			// myExecute reports it as ERROR with its message.
			throw new IOException(e.getMessage(), e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		Log.d(LOG_TAG, "GXPFilePlugin: downloadUrl() download saved as " + file);

		return file;
	}

	private static boolean isWithin(File root, File candidate)
			throws IOException {
		// Canonical paths resolve .. and symbolic links, so the comparison uses the place the file
		// really lands.
		String rootPath = root.getCanonicalPath();
		String path = candidate.getCanonicalPath();
		// The trailing separator stops a sibling folder that shares the prefix from passing. For
		// example, root /data/Download gives prefix /data/Download/, which /data/Downloads/x fails
		// and /data/Download/x passes.
		String prefix = rootPath.endsWith(File.separator) ? rootPath
				: rootPath + File.separator;
		return path.equals(rootPath) || path.startsWith(prefix);
	}

}
