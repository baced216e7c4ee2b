/*
 * A b0.d that holds the SQLiteDatabase given to b(); each call of its no-argument a() returns
 * b0.access$2800 for that database.
 */
package c.a.a.a.i.v.j;

import android.database.sqlite.SQLiteDatabase;

final class q implements b0.d {

    private final SQLiteDatabase a;

    private q(SQLiteDatabase a) {
        this.a = a;
    }

    public static b0.d b(SQLiteDatabase database) {
        return new q(database);
    }

    @Override
    public Object a() {
        return b0.access$2800(a);
    }
}
