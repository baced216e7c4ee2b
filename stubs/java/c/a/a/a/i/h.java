package c.a.a.a.i;

/**
 * Stand-in for a class of a shrunk telemetry transport library that no registry serves under this name.
 * The app never calls that library; the lambda classes in c.a.a.a.i.v.j only name this type.
 */
public class h {
}
