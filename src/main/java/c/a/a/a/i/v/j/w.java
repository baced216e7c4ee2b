/*
 * A b0.b made per call of a(), capturing a b0 owner, a c.a.a.a.i.m and a c.a.a.a.i.h. Each apply
 * passes these three and the argument, cast to SQLiteDatabase, to b0.access$3900 and returns its
 * result, so the same captured values serve every call.
 */
package c.a.a.a.i.v.j;

import android.database.sqlite.SQLiteDatabase;

final class w implements b0.b {

    private final b0 a;

    private final c.a.a.a.i.m b;

    private final c.a.a.a.i.h c;

    private w(b0 a, c.a.a.a.i.m b, c.a.a.a.i.h c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public static b0.b a(b0 owner, c.a.a.a.i.m table, c.a.a.a.i.h helper) {
        return new w(owner, table, helper);
    }

    @Override
    public Object apply(Object o) {
        return b0.access$3900(a, b, c, (SQLiteDatabase) o);
    }
}
