package c.a.a.a.i.v.j;

import android.database.Cursor;

import java.util.List;

final class n implements b0.b_2 {

    private final b0 a;

    private final List b;

    private final c.a.a.a.i.m c_4;

    private n(b0 a, List b, c.a.a.a.i.m c_4) {
        this.a = a;
        this.b = b;
        this.c_4 = c_4;
    }

    /**
     * Binds owner, list and mapping now; all three are handed on with the cursor when applied.
     */
    public static b0.b_2 a(b0 owner, List list, c.a.a.a.i.m mapping) {
        return new n(owner, list, mapping);
    }

    @Override
    public Object apply(Object o) {
        return b0.access$3700(a, b, c_4, (Cursor) o);
    }
}
