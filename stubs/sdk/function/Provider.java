/* Stand-in for a library-internal class that app/session/UserCache.kt names (gaps G §2): only the members it uses. */
package function;

public interface Provider {
    Object invoke();
}
