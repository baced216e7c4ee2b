/*
 * A shared single instance of b0.b that casts its argument to Cursor and returns b0.access$3100 of
 * it.
 */
package c.a.a.a.i.v.j;

import android.database.Cursor;

final class z implements b0.b {

    private static final z a = new z();

    private z() {
    }

    public static b0.b a() {
        return a;
    }

    @Override
    public Object apply(Object o) {
        return b0.access$3100((Cursor) o);
    }
}
