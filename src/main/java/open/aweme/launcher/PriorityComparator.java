/*
 * Orders app targets by ascending priority, so lower numbers are tried first.
 */
package open.aweme.launcher;

import java.util.Comparator;

public final class PriorityComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return ((AppTarget) a).priority - ((AppTarget) b).priority;
    }
}
