/*
 * Keeps one UdpConnection per port for the whole process, created the first time a port is asked
 * for and reused after that. getConnection creates and stores connections under a lock, and
 * stopAll stops receiving on every stored connection.
 */
package lordaZa.project.network;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lordaZa.project.network.udp.UdpConnection;
import lordaZa.project.network.udp.UdpListener;

public class ConnectionPool {
    private static ConnectionPool instance;
    // read by stopAll and getConnection while an enumerate thread adds a port
    private ConcurrentHashMap<Integer, UdpConnection> connections;
    private ReentrantLock lock;

    private ConnectionPool() {
        connections = new ConcurrentHashMap<>();
        lock = new ReentrantLock();
    }

    public static ConnectionPool getInstance() {
        if (instance == null) {
            instance = new ConnectionPool();
        }
        return instance;
    }

    public void stopAll(UdpListener listener) {
        for (UdpConnection connection : connections.values()) {
            connection.stopReceiving();
        }
    }

    /**
     * The check and the insert both happen under the lock, so two callers asking for a new port
     * get the same object. If the wait for the lock is interrupted, nothing is created, and the
     * lookup returns whatever the map already holds, which may be null.
     */
    public UdpConnection getConnection(Integer port) {

        try {
            lock.lockInterruptibly();
            if (!connections.containsKey(port)) {
                UdpConnection con = new UdpConnection(port);
                connections.put(port, con);
            }
        } catch (InterruptedException e) {
            Log.e("error", Log.getStackTraceString(e));
        } finally {
            // not held when the wait for it was interrupted
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        return connections.get(port);
    }
}
