/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package function;

public interface Provider {
    Object invoke();
}
