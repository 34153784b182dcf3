// Stand-in for an R8-renamed class of the Douyin OpenSDK: holds the current token.
package holder;

import token.TokenSource;

public final class TokenHolder {
    public static volatile TokenSource source;

    private TokenHolder() {}
}
