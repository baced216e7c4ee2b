package lordaZa.project.network.socket;

import android.util.Log;

import lordaZa.project.graphics.mainScreen.state.Outcome;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * TCP client to host on port 2431. A read thread queues raw chunks, and a second thread hands them
 * to the listener in arrival order.
 */
public class SocketClient {
    private String host;
    private int port;
    private int retries;
    private Socket socket;
    private SocketAddress address;
    private Thread readThread, dispatchThread;
    private boolean running;
    private long elapsed;
    private final List<byte[]> pending;
    private long lastTime;
    private PrintWriter writer;
    private BufferedReader reader;
    private DataOutputStream dataOut;
    private DataInputStream dataIn;
    private SocketListener listener;

    public SocketClient(SocketListener l, String host) {
        this.retries = 0;
        // filled by the read thread and emptied by the dispatch thread
        this.pending = Collections.synchronizedList(new ArrayList<byte[]>());
        this.running = false;
        listener = l;
        this.host = host;
        this.port = 2431;
    }

    private void startThreads() {
        running = true;
        lastTime = System.currentTimeMillis();

        // Each thread is created only if none is alive, so repeated starts never run two copies.
        if (readThread == null || readThread.getState() == Thread.State.TERMINATED) {
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int r = 1;
                    byte[] buffer = new byte[1024];
                    try {
                        while (r > 0 && !socket.isClosed()) {
                            r = dataIn.read(buffer);
                            // A copy of the bytes read, since the next read overwrites the
                            // buffer; the end of the stream queues nothing.
                            if (r > 0) {
                                pending.add(Arrays.copyOf(buffer, r));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ERROR", e.getMessage() + "");
                    }
                }
            });
            readThread.start();
        }

        if (dispatchThread == null || dispatchThread.getState() == Thread.State.TERMINATED) {
            dispatchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        // Time since the last delivered message; lastTime resets at start, on
                        // each delivery and on each timeout report.
                        elapsed = System.currentTimeMillis() - lastTime;
                        if (pending.size() > 0) {
                            byte[] msg = pending.remove(0);

                            if (msg != null && listener != null) {
                                listener.onMessage(msg);
                            }
                            lastTime = System.currentTimeMillis();
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        // No message for more than 10 s: report a timeout, once per 10 silent
                        // seconds.
                        if (elapsed > 10000L) {
                            EventBus.getDefault().post(new Outcome(Outcome.ErrorCode.TIMEOUT));
                            lastTime = System.currentTimeMillis();
                        }
                    }
                }
            });
            dispatchThread.start();
        }
    }

    /**
     * Clearing running ends the dispatch loop. The read loop ends only when the socket closes or a
     * read fails.
     */
    private void stopThreads() {
        running = false;
        if (readThread != null) {
            readThread.interrupt();
            dispatchThread.interrupt();
            readThread = null;
            dispatchThread = null;
            running = false;
        }
    }

    /**
     * At most three attempts per checkConnection, since it resets retries. Each attempt has a 5 s
     * connect timeout and retries itself on failure. The old socket is closed, which ends its
     * read thread, and the new socket's streams replace the old ones.
     */
    private void reconnect() {
        if (this.retries < 3) {
            retries++;
            try {
                socket.close();
                // the read thread ends on the closed socket; checkConnection starts a new one
                if (readThread != null) readThread.join(1000);
                socket = new Socket();
                socket.setReuseAddress(true);
                socket.setTcpNoDelay(true);
                socket.connect(address, 5000);
                dataOut = new DataOutputStream(socket.getOutputStream());
                dataIn = new DataInputStream(socket.getInputStream());
            } catch (Exception e) {
                if (!socket.isConnected()) {
                    this.reconnect();
                } else {
                    Log.e("console", Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Failures are logged and close the socket. onConnected and the threads run only if the connect
     * and all stream setup succeeded.
     */
    public void connect() {
        try {
            address = new InetSocketAddress(host, port);
            socket = new Socket();
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
            socket.connect(address, 5000);
            writer = new PrintWriter(socket.getOutputStream());
            dataOut = new DataOutputStream(socket.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            dataIn = new DataInputStream(socket.getInputStream());
            listener.onConnected();
            startThreads();
        } catch (Exception e) {
            Log.e("console", Log.getStackTraceString(e));
            try {
                // closed, so that isConnected reports the failure
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    public void disconnect() {
        try {
            stopThreads();
            writer.close();
            dataOut.close();
            reader.close();
            dataIn.close();
            socket.close();
            // Also reports onConnectFailed after a deliberate disconnect.
            listener.onConnectFailed();
        } catch (IOException e) {
            Log.e("console", Log.getStackTraceString(e));
        }
    }

    public int getPort() {
        return this.port;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * False if no socket exists yet or it has been closed, as after a failed connect(); a socket
     * still connecting reports true.
     */
    public boolean isConnected() {
        boolean result = true;

        if (socket == null) {
            return false;
        } else if (socket != null) {
            try {
                result = !socket.isClosed();
            } catch (Exception e) {
                Log.e("Message: ", e.getMessage());
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Resets the retry count before reconnecting. On success the threads are started again before
     * onConnected; on failure they are stopped after onConnectFailed.
     */
    public void checkConnection() {
        try {
            retries = 0;
            reconnect();
            if (socket != null && socket.isConnected()) {
                startThreads();
                if (listener != null) {
                    listener.onConnected();
                }
            } else {
                listener.onConnectFailed();
                stopThreads();
            }
        } catch (Exception e) {
            Log.e("console", Log.getStackTraceString(e));
        }
    }

    /**
     * Write errors, including calls made before connect(), are logged and not thrown.
     */
    public void send(byte[] buffer) {
        try {
            dataOut.write(buffer);
            dataOut.flush();
        } catch (Exception e) {
            Log.e("console", Log.getStackTraceString(e));
        }
    }
}
