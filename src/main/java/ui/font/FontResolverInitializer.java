/*
 * Builds a coroutine context from the shared exception handler, a dispatcher, an empty context and
 * a new job, and passes it to z_2.a on construction. The static handler is created once, at class
 * initialization.
 */
package ui.font;

import B5.m0_2;
import B5.u_2;
import B5.z_2;

import app.report.DataReportClient;

public final class FontResolverInitializer {

    public FontResolverInitializer(final DataReportClient adapter) {
        j5.j_2 emptyContext = j5.j_2.a;
        C5.e_2 dispatcher = g1.d_2.a;
        CoroutineErrorHandler fontResourceInterceptor = exceptionHandler;

        j5.i_2 plus = S2.b_2.i(fontResourceInterceptor, dispatcher);
        j5.i_2 plus2 = plus.c(emptyContext);
        m0_2 job = new m0_2(null);
        // The job is combined last, and each construction adds a fresh job instance to the
        // context.
        j5.i_2 finalContext = plus2.c(job);

        z_2.a(finalContext);
    }

    public static final CoroutineErrorHandler exceptionHandler;

    static {
        u_2 contextElement = u_2.a;
        exceptionHandler = new CoroutineErrorHandler(contextElement);
    }


}
