/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package logging;

import android.util.Log;

/** The upload SDK's logger configuration; log() writes through android.util.Log. */
public class LogConfig {
    public final int kind;
    public String tag;
    public Object settings;

    public LogConfig(int kind) {
        this.kind = kind;
    }

    public void log(int priority, String msg, Object[] args) {
        Log.println(priority, tag == null ? "LogConfig" : tag, args == null || args.length == 0 ? msg : String.format(msg, args));
    }
}
