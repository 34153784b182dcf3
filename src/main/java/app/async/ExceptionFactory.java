/*
 * Builds a media3 VideoFrameProcessingException that wraps a given throwable through reflection.
 * The public constructors are sorted by a fixed comparator and tried in turn: String parameters
 * get the throwable's toString, Throwable parameters get the throwable itself, and a constructor
 * with any other parameter type is skipped. The first one that instantiates wins, and its cause is
 * set to the throwable if still empty. If none works, an IllegalArgumentException carrying the
 * throwable is thrown.
 */
package app.async;

import app.ordering.ChainedOrdering;
import app.ordering.KeyFunction;
import app.ordering.KeyOrdering;
import app.ordering.ListCopies;
import app.ordering.NaturalOrder;
import app.ordering.ReversedOrdering;

import androidx.media3.common.VideoFrameProcessingException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class ExceptionFactory {

    /**
     * Compares constructors by a key taken with one function, ordering those keys by a reversed
     * chain of two further natural-order key comparisons.
     */
    public static final KeyOrdering comparator = new KeyOrdering(new KeyFunction(5), new ReversedOrdering(new ChainedOrdering(new KeyOrdering(new KeyFunction(3), NaturalOrder.INSTANCE), new KeyOrdering(new KeyFunction(4), NaturalOrder.INSTANCE))));

    /** Wraps {@code throwable} into a {@link VideoFrameProcessingException}. */
    public static Exception wrapException(Throwable throwable) {
        Class cls = VideoFrameProcessingException.class;
        List constructors = Arrays.asList(cls.getConstructors());
        KeyOrdering ordering = comparator;
        if (constructors == null) {
            Iterator iterator = constructors.iterator();
            ArrayList copy = new ArrayList<>();
            while (iterator.hasNext()) {
                copy.add(iterator.next());
            }
            constructors = copy;
        }
        // Constructors are tried in the order given by the comparator.
        Object[] sorted = constructors.toArray();
        // Sorting makes the comparator, not getConstructors' array order, decide which constructor
        // is tried first.
        Arrays.sort(sorted, ordering);
        candidates:
        for (Constructor constructor : (ArrayList<Constructor>) ListCopies.copyOf(Arrays.asList(sorted))) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            // Only String and Throwable parameters can be supplied.
            Object[] args = new Object[parameterTypes.length];
            // Example: a (String, Throwable) constructor gets [throwable.toString(), throwable],
            // while a (String, int) one is abandoned at the int by the labeled continue.
            for (int i = 0; i < parameterTypes.length; i++) {
                Class<?> parameterType = parameterTypes[i];
                if (parameterType.equals(String.class)) {
                    args[i] = throwable.toString();
                } else if (parameterType.equals(Throwable.class)) {
                    args[i] = throwable;
                } else {
                    continue candidates;
                }
            }
            // newInstance returns null instead of throwing when construction fails, so the loop
            // moves on to the next candidate.
            Exception e = newInstance(constructor, args);
            if (e != null) {
                // Do not set the cause if already set.
                if (e.getCause() == null) {
                    e.initCause(throwable);
                }
                return e;
            }
        }

        // Reached when every constructor was skipped or failed, including when the class has no
        // public constructors.
        throw new IllegalArgumentException(
                "No appropriate constructor for exception of type "
                        + cls
                        + " in response to chained exception", throwable);
    }

    private static Exception newInstance(
            Constructor<?> constructor, Object[] args) {
        try {
            Exception e = (Exception) constructor.newInstance(args);
            return e;
        } catch (IllegalArgumentException
                | InstantiationException
                | IllegalAccessException
                | InvocationTargetException e) {
            return null;
        }
    }

}
