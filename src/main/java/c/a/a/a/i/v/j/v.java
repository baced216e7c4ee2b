/*
 * A shared single instance of b0.b that hands its argument, cast to Throwable, to b0.access$3000
 * and never returns normally.
 */
package c.a.a.a.i.v.j;

final class v implements b0.b {

    private static final v a = new v();

    private v() {
    }

    public static b0.b a() {
        return a;
    }

    @Override
    public Object apply(Object o) {
        b0.access$3000((Throwable) o);
        throw null;
    }
}
