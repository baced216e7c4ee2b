/*
 * Stages of one enumeration run, called in the order declared.
 */
package lordaZa.project.network;

public interface EnumerateListener {
    void onStart();

    void onRegistered();

    void onComplete();
}
