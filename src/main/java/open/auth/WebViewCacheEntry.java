/*
 * Immutable record of a cache holder, request key, sign and web view value, which
 * ForwardingWebViewClient copies into the holder once a preloaded page finishes.
 */
package open.auth;

public final class WebViewCacheEntry implements CacheEntry {
    public final WebViewCacheHolder cacheHolder;
    public final String cacheKey;
    public final String sign;
    public final com.bytedance.sdk.open.common.a webView;

    public WebViewCacheEntry(WebViewCacheHolder cacheHolder, String cacheKey, String sign, com.bytedance.sdk.open.common.a webView) {
        this.cacheHolder = cacheHolder;
        this.cacheKey = cacheKey;
        this.sign = sign;
        this.webView = webView;
    }
}
