/*
 * A b0.b capturing a String from a(String); apply passes that string and the argument, cast to
 * SQLiteDatabase, to b0.access$4100.
 */
package c.a.a.a.i.v.j;

import android.database.sqlite.SQLiteDatabase;

final class y implements b0.b {

    private final String a;

    private y(String a) {
        this.a = a;
    }

    public static b0.b a(String name) {
        return new y(name);
    }

    @Override
    public Object apply(Object o) {
        return b0.access$4100(a, (SQLiteDatabase) o);
    }
}
