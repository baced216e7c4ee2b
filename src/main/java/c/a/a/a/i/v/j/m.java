/*
 * A b0.b that captures a row id when made through a(long); each apply passes that id and the
 * argument, cast to SQLiteDatabase, to b0.access$2400.
 */
package c.a.a.a.i.v.j;

import android.database.sqlite.SQLiteDatabase;

final class m implements b0.b {

    private final long a;

    private m(long a) {
        this.a = a;
    }

    public static b0.b a(long rowId) {
        return new m(rowId);
    }

    @Override
    public Object apply(Object o) {
        return b0.access$2400(a, (SQLiteDatabase) o);
    }
}
