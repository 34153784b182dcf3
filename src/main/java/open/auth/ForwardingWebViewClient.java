/*
 * Forwards WebView callbacks to the AuthWebViewClient read from holder.b, whenever one is set. The
 * first time a page finishes, it also stores the entry found in holder.c as the cache holder's
 * current web view and sign. It then schedules that cache to expire after a minute on the holder's
 * handler. The holder's fields are read afresh on every callback.
 */
package open.auth;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bytedance.sdk.open.aweme.authorize.ui.BaseWebAuthorizeActivity;
import com.bytedance.sdk.open.aweme.utils.LogUtils;

import runnables.CacheExpiryTask;

public final class ForwardingWebViewClient extends WebViewClient {
    /**
     * Shared with the creator; because holder.b is read on each call, a client attached later
     * still gets every event from then on.
     */
    public final com.bytedance.sdk.open.common.a holder;

    public ForwardingWebViewClient(com.bytedance.sdk.open.common.a holder) {
        this.holder = holder;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String s) {
        BaseWebAuthorizeActivity.AuthWebViewClient client = holder.b;
        if (client != null) {
            return client.shouldOverrideUrlLoading(webView, s);
        }

        // With no client attached, every URL load is cancelled, because returning true tells
        // WebView the app has handled it.
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        BaseWebAuthorizeActivity.AuthWebViewClient client = holder.b;
        if (client != null) {
            client.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // The cache step runs only while holder.a is false; setting it true here makes later page
        // finishes skip straight to forwarding.
        if (!holder.a) {
            LogUtils.d("PreloadableWebView", "webview load page finished");
            holder.a = true;
            CacheEntry e = holder.c;
            if (e != null) {
                // The cast requires any entry in holder.c to be a WebViewCacheEntry; another
                // CacheEntry type would throw ClassCastException.
                WebViewCacheEntry entry = (WebViewCacheEntry) e;
                String cacheKey = entry.cacheKey;
                String sign = entry.sign;
                LogUtils.i("WebViewCacheHolder", "cache set:" + cacheKey + "\nsign:" + sign);
                WebViewCacheHolder cacheHolder = entry.cacheHolder;
                cacheHolder.cachedWebView = entry.webView;
                cacheHolder.sign = sign;
                // replace any pending expiry with a new one a minute from now
                Handler handler = cacheHolder.handler;
                handler.removeCallbacksAndMessages("WebViewCacheHolder");
                Message message = Message.obtain(handler, new CacheExpiryTask(entry, 16));
                // Tagging the message with this token is what lets removeCallbacksAndMessages on
                // the same token cancel it when the cache is next set.
                message.obj = "WebViewCacheHolder";
                handler.sendMessageDelayed(message, 60000L);
            }
        }

        // Forwarding comes after the cache step and happens on every finish, not only the first.
        BaseWebAuthorizeActivity.AuthWebViewClient client = holder.b;
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        BaseWebAuthorizeActivity.AuthWebViewClient client = holder.b;
        if (client != null) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        BaseWebAuthorizeActivity.AuthWebViewClient client = holder.b;
        if (client != null) {
            client.onReceivedSslError(view, handler, error);
        }
    }

}
