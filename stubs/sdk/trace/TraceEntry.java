/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package trace;

public class TraceEntry {
    public Object source;
}
