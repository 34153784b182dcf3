/*
 * Per-protocol settings of one target: type, enabled state, minimum version, activity.
 */
package open.aweme.launcher;

public final class ProtocolEntry {
    public int type;
    public int state;
    public int minVersion;
    public String activityName;
}
