/*
 * A shared single instance of b0.b whose apply casts its argument to SQLiteDatabase and returns
 * what b0.access$3500 gives for it.
 */
package c.a.a.a.i.v.j;

import android.database.sqlite.SQLiteDatabase;

final class l implements b0.b {

    private static final l a = new l();

    private l() {
    }

    public static b0.b a() {
        return a;
    }

    @Override
    public Object apply(Object o) {
        return b0.access$3500((SQLiteDatabase) o);
    }
}
