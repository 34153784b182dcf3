/*
 * Coroutine exception handler that swallows every exception it receives; FontResolverInitializer
 * installs it in its coroutine context.
 */
package ui.font;

import B5.v_2;

public final class CoroutineErrorHandler extends j5.a implements v_2 {

    public CoroutineErrorHandler(j5.h_2 parent) {
        super(parent);
    }

    @Override
    public final void d(j5.i_2 context, Throwable exception) {
        // 忽略异常
    }
}
