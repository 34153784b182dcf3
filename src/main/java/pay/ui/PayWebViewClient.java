/*
 * Handles WebView events for an H5 payment page on behalf of a controller read from host.h. It
 * logs load, error and SSL events, locking the controller during each. When a local web pay
 * manager is enabled, matching requests are served from files under its base directory. Bridge,
 * quit and other non-HTTP URLs are routed to the controller or the system instead of loading in
 * the view.
 */
package pay.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.H5PayActivity;
import com.alipay.sdk.m.c0.d_2;
import com.alipay.sdk.m.c0.e_2;

import localweb.LocalWebPayManager;
import localweb.LocalWebPayManagerHolder;
import logging.PayLog;
import payactions.SslErrorAction;
import payapp.AppClient;
import payutil.BizLogger;
import payutil.H5Utils;
import payutil.PayErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public final class PayWebViewClient extends WebViewClient {
	public final e_2 host;

	public PayWebViewClient(e_2 host) {
		this.host = host;
	}

	@Override
	public final void onPageFinished(WebView webView, String url) {
		e_2 h = host;
		d_2 controller = (d_2) h.h;
		// Locking the controller keeps this logging and state change from interleaving with the
		// other callbacks, which lock the same object.
		synchronized (controller) {
			BizLogger.addEvent(controller.g, "biz", "h5ldd", SystemClock.elapsedRealtime() + "|" + H5Utils.formatUrl(url));
			controller.j();
			// A visibility of 0 is View.VISIBLE, so the refresh button appears once a page
			// finishes.
			h.getRefreshButton().setVisibility(0);
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		d_2 controller = (d_2) host.h;
		synchronized (controller) {
			BizLogger.addEvent(controller.g, "biz", "h5ld", SystemClock.elapsedRealtime() + "|" + H5Utils.formatUrl(url));
			// The controller step is skipped for an empty URL or one ending in .apk, e.g. a
			// download link.
			if (!TextUtils.isEmpty(url) && !url.endsWith(".apk")) {
				controller.j();
			}
		}
		// The superclass call sits outside the lock, so it never holds the controller.
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		LocalWebPayManager manager = LocalWebPayManagerHolder.instance;
		boolean enabled = manager.isEnabled();
		WebResourceResponse response = null;
		if (enabled) {
			String localPath;
			if (manager.isEnabled()) {
				String pageUrl;
				int queryIndex;
				// the local file is looked up by the URL without its query string
				if (!TextUtils.isEmpty(url) && (queryIndex = url.indexOf('?')) != -1) {
					pageUrl = url.substring(0, queryIndex);
				} else {
					pageUrl = url;
				}
				if (!TextUtils.isEmpty((String) manager.urlToFileMap.get(pageUrl))) {
					// The mapped name is resolved relative to the manager's base directory.
					localPath = manager.baseDir + "/" + (String) manager.urlToFileMap.get(pageUrl);
				} else {
					PayLog.log("LocalWebPayManager", "getLocalFilePath get null, url\uff1a" + url);
					localPath = "";
				}
			} else {
				localPath = "";
			}
			PayLog.log("LocalWebPayManager", "getLocalFilePath result:" + localPath);
			// An empty path or a missing file leaves the response null, so WebView fetches the URL
			// itself.
			if (!TextUtils.isEmpty(localPath)) {
				File file = new File(localPath);
				if (file.exists()) {
					try {
						FileInputStream stream = new FileInputStream(file);
						String mimeType = MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(localPath.substring(localPath.lastIndexOf(".") + 1));
						HashMap<String, String> headers = new HashMap<>();
						// This header lets pages from any origin read the locally served file.
						headers.put("Access-Control-Allow-Origin", "*");
						response = new WebResourceResponse(mimeType, "UTF-8", stream);
						response.setResponseHeaders(headers);
					} catch (Throwable e) {
						// A failure before the response is built leaves it null, so the request
						// falls back to the network.
						PayLog.error(e);
					}
				}
			}
			if (response != null) {
				PayLog.log("mspl", "shouldInterceptRequest return not null, url=" + url);
			}
		}
		return response;
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String msg, String url) {
		e_2 h = host;
		d_2 controller = (d_2) h.h;
		synchronized (controller) {
			controller.h = true;
			BizLogger.addError(controller.g, "net", "webError", "onReceivedError:" + errorCode + "|" + url);
			h.getRefreshButton().setVisibility(0);
		}
		super.onReceivedError(view, errorCode, msg, url);
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		d_2 controller = (d_2) host.h;
		synchronized (controller) {
			Activity activity = controller.a_5;
			if (activity != null) {
				BizLogger.addError(controller.g, "net", "SSLError", "2-" + error);
				// The SSL decision is handed to SslErrorAction on the UI thread; with no activity,
				// the handler is left untouched and super is not called.
				activity.runOnUiThread(new SslErrorAction(controller, activity, handler, 4));
				return;
			}
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String s) {
		d_2 controller = (d_2) host.h;
		synchronized (controller) {
			if (!TextUtils.isEmpty(s)) {
				H5PayActivity activity = controller.a_5;
				if (activity != null && !H5Utils.handleUrl(controller.g, activity, s)) {
					if (s.startsWith("alipayjsbridge://")) {
						controller.f(s.substring(17));
					} else if (TextUtils.equals(s, "sdklite://h5quit")) {
						controller.d(false);
					} else if (!s.startsWith("http://") && !s.startsWith("https://")) {
						// other schemes are handed to the system
						try {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							intent.setData(Uri.parse(s));
							// Schemes that no installed app handles throw here and are logged to
							// the client's error logger instead.
							activity.startActivity(intent);
						} catch (Throwable e) {
							AppClient client = controller.g;
							if (client != null) {
								String simpleName = e.getClass().getSimpleName();
								PayErrorLogger errorLogger = client.errorLogger;
								errorLogger.addError("biz", simpleName, PayErrorLogger.stackTraceOf(e));
							}
						}
					} else {
						// http and https URLs go to controller.j.b rather than being loaded by
						// WebView directly.
						controller.j.b(s);
					}
				}
				// Any non-empty URL is reported as handled, even when the activity is null or
				// H5Utils handled it; only empty URLs reach the superclass.
				return true;
			}
		}
		return super.shouldOverrideUrlLoading(view, s);
	}
}
