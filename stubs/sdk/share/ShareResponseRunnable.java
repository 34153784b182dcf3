/* Stand-in for a library-internal class that app/session/UserCache.kt names: only the members it uses. */
package share;

/** Log output settings of the upload SDK's logger: how many lines a record keeps and its level. */
public class ShareResponseRunnable {
    public final int kind;
    public int count;
    public int level;

    public ShareResponseRunnable(int kind) {
        this.kind = kind;
    }
}
