/*
 * Three-value holder, the companion of Tuple2: of creates it and fills all three slots, which then
 * have getters but no setters.
 */
package com.lanreto.ralvovel.api.resp;

public class Tuple3<A, B, C> {
    private A t1;
    private B t2;
    private C t3;

    public static <A, B, C> Tuple3<A, B, C> of(A t1, B t2, C t3) {
        Tuple3<A, B, C> tuple = new Tuple3<>();
        tuple.t1 = t1;
        tuple.t2 = t2;
        tuple.t3 = t3;
        return tuple;
    }

    public A getT1() {
        return t1;
    }

    public B getT2() {
        return t2;
    }

    public C getT3() {
        return t3;
    }
}
