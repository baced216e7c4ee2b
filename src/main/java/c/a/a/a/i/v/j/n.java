/*
 * A b0.b made per call of a(), capturing a b0, a List and a c.a.a.a.i.m. Each apply hands all
 * three, with the argument cast to Cursor, to b0.access$3700 and returns its result. The stored
 * list and objects are passed on as they are.
 */
package c.a.a.a.i.v.j;

import android.database.Cursor;

import java.util.List;

final class n implements b0.b {

    private final b0 a;

    private final List b;

    private final c.a.a.a.i.m c;

    private n(b0 a, List b, c.a.a.a.i.m c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public static b0.b a(b0 owner, List list, c.a.a.a.i.m mapping) {
        return new n(owner, list, mapping);
    }

    @Override
    public Object apply(Object o) {
        return b0.access$3700(a, b, c, (Cursor) o);
    }
}
