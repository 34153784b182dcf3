/*
 * Final concrete BaseCancelable that adds no state or behavior of its own.
 */
package app.async;

public final class DefaultCancelable extends BaseCancelable {

}
