/* Stand-in for a library-internal class that app/session/UserCache.kt names (gaps G §2): only the members it uses. */
package reporting;

import java.util.ArrayList;
import java.util.List;

/** Collects report lines and hands them to the log when flushed. */
public class Reporter {
    private static final Reporter INSTANCE = new Reporter();
    private final List<String> pending = new ArrayList<>();

    public static Reporter getInstance() {
        return INSTANCE;
    }

    public synchronized void flush() {
        for (String line : pending) {
            android.util.Log.i("Reporter", line);
        }
        pending.clear();
    }
}
