/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package collect;

import java.util.Collections;
import java.util.List;

public final class EmptyItems {
    public static final List<Object> instance = Collections.emptyList();
}
