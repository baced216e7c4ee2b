/*
 * A b0.b that captures a Map from a(Map); apply passes that map and the argument, cast to Cursor,
 * to b0.access$3800.
 */
package c.a.a.a.i.v.j;

import android.database.Cursor;

import java.util.Map;

final class p implements b0.b {

    private final Map a;

    private p(Map a) {
        this.a = a;
    }

    public static b0.b a(Map map) {
        return new p(map);
    }

    @Override
    public Object apply(Object o) {
        return b0.access$3800(a, (Cursor) o);
    }
}
