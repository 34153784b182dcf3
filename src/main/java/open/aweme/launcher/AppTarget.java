/*
 * Describes one launchable app: its name, package, enabled status, sort priority and per-protocol
 * entries. findEntry returns the first entry of a type, or null.
 */
package open.aweme.launcher;

import java.util.ArrayList;

public final class AppTarget {
    public String appName = "";
    public int status;
    public int priority = Integer.MAX_VALUE;
    public String packageName = "";
    public final ArrayList entries = new ArrayList<>();

    public final ProtocolEntry findEntry(int type) {
        for (ProtocolEntry entry : (ArrayList<ProtocolEntry>) entries)
            if (entry.type == type) return entry;
        return null;
    }
}
