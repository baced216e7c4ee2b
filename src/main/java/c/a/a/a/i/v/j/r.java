package c.a.a.a.i.v.j;

final class r implements b0.b {

    private static final r a = new r();

    private r() {
    }

    public static b0.b a() {
        return a;
    }

    @Override
    public Object apply(Object o) {
        b0.access$2900((Throwable) o);
        throw null;
    }
}
