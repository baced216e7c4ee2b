/*
 * Declares package-private interfaces and static methods with no access modifier, so only classes
 * in package c.a.a.a.i.v.j can call them; both interfaces take and return plain Object, so any
 * caller must cast the results.
 */
package c.a.a.a.i.v.j;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the event store of a shrunk telemetry transport library that no registry serves
 * under this name. It holds only the members that the lambda classes beside it (l, m, n ... z) call;
 * the app itself never reaches them, so each one does nothing and returns null.
 */
public class b0 {

    /** A deferred step applied to a database, a cursor or an error. */
    interface b {
        Object apply(Object o);
    }

    /** A deferred call with no input. */
    interface d {
        Object a();
    }

    static Object access$2400(long rowId, SQLiteDatabase db) {
        return null;
    }

    static Object access$2800(SQLiteDatabase db) {
        return null;
    }

    static void access$2900(Throwable t) {
    }

    static void access$3000(Throwable t) {
    }

    static Object access$3100(Cursor c) {
        return null;
    }

    static Object access$3200(Cursor c) {
        return null;
    }

    static Object access$3400(Cursor c) {
        return null;
    }

    static Object access$3500(SQLiteDatabase db) {
        return null;
    }

    static Object access$3700(b0 owner, List list, c.a.a.a.i.m mapping, Cursor c) {
        return null;
    }

    static Object access$3800(Map map, Cursor c) {
        return null;
    }

    static Object access$3900(b0 owner, c.a.a.a.i.m table, c.a.a.a.i.h helper, SQLiteDatabase db) {
        return null;
    }

    static Object access$4000(Cursor c) {
        return null;
    }

    static Object access$4100(String name, SQLiteDatabase db) {
        return null;
    }
}
