/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package reflect;

import java.lang.reflect.Method;

public final class ThrowableReflection {
    public static final Method getSuppressedMethod = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("getSuppressed");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
