/*
 * A shared single instance of b0.b that casts its input to Cursor and returns b0.access$4000 of
 * it.
 */
package c.a.a.a.i.v.j;

import android.database.Cursor;

final class o implements b0.b {

    private static final o a = new o();

    private o() {
    }

    public static b0.b a() {
        return a;
    }

    @Override
    public Object apply(Object input) {
        return b0.access$4000((Cursor) input);
    }
}
