/*
 * Connection state changes and each chunk of bytes read.
 */
package lordaZa.project.network.socket;

public interface SocketListener {

    void onConnectFailed();

    void onConnected();

    void onMessage(byte[] data);
}
