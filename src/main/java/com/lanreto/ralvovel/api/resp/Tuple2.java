/*
 * Two-value holder built only through of; AISummaryActivity reads getT2 of an upload answer as the
 * video address.
 */
package com.lanreto.ralvovel.api.resp;

public class Tuple2<A, B> {
    private A t1;
    private B t2;

    public static <A, B> Tuple2<A, B> of(A t1, B t2) {
        Tuple2<A, B> tuple = new Tuple2<>();
        tuple.t1 = t1;
        tuple.t2 = t2;
        return tuple;
    }

    public A getT1() {
        return t1;
    }

    public B getT2() {
        return t2;
    }
}
