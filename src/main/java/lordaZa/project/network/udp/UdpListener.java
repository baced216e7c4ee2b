package lordaZa.project.network.udp;

import java.net.InetAddress;

/**
 * Callbacks of UdpConnection; all of them run on its receive thread.
 */
public interface UdpListener {

    /**
     * One received datagram, trimmed to its length.
     */
    void onPacketReceived(InetAddress sender, byte[] data);

    /**
     * The receive loop has ended; the socket stays open for a later startReceiving.
     */
    void onStopped();

    /**
     * The socket has been closed.
     */
    void onClosed();
}
