/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package reporting;

/** The upload SDK's report queue; the app queues no reports, so a flush has nothing to send. */
public class Reporter {
    private static final Reporter INSTANCE = new Reporter();

    public static Reporter getInstance() {
        return INSTANCE;
    }

    public void flush() {
    }
}
