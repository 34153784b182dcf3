/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package trace;

import java.util.List;

public class TraceData {
    public boolean filtered;
    public List<TraceEntry> entries;
}
