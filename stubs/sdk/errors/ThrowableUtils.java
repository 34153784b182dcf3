/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package errors;

public final class ThrowableUtils {
    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (target != suppressed) {
            target.addSuppressed(suppressed);
        }
    }
}
