/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package collect;

import java.util.Arrays;
import java.util.List;

public final class ArrayViews {
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
