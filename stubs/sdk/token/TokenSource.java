// Stand-in for an R8-renamed class of the Douyin OpenSDK: the client-key token.
package token;

public class TokenSource {
    public final int type;
    public String key;

    public TokenSource(int type) {
        this.type = type;
    }
}
