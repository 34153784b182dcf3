/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package trace;

/** Carries a captured trace as a suppressed exception. */
public class TraceException extends RuntimeException {
    public final TraceData data;

    public TraceException(TraceData data) {
        super("trace", null, false, false);
        this.data = data;
    }
}
