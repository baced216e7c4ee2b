/*
 * Listens on TCP port 4003 on its own thread and saves whatever each incoming connection sends,
 * line by line, into one fixed file under StorageManager.directory, replacing that file's previous
 * contents. Callers make the shared receiver with createInstance, fetch it with getInstance, set a
 * callback and start the thread. Each accepted connection is bracketed by onTransferStart and
 * onFinish. shutdown clears the running flag and closes the socket, which ends the accept loop.
 */
package lordaZa.project.discovery.transfer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lordaZa.project.storage.StorageManager;

public class FileReceiver extends Thread {
    /**
     * Holds the one receiver; it is null before createInstance and again after shutdown.
     */
    private static FileReceiver instance;
    /**
     * Volatile so that shutdown, called from another thread, is seen by the loop in run.
     */
    private static volatile boolean running;

    private ServerSocket serverSocket = null;
    private TransferCallback callback = null;

    private FileReceiver() {
        try {
            serverSocket = new ServerSocket();
            // Set before bind so the port can be bound again while an earlier socket on it is
            // still lingering.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(4003));
        } catch (IOException e) {
            Log.e("console", Log.getStackTraceString(e));
        }
    }

    public static FileReceiver getInstance() { return instance; }

    /**
     * Replaces the stored instance without shutting down the one it held.
     */
    public static void createInstance() { instance = new FileReceiver(); }

    public void setCallback(TransferCallback callback) {
        this.callback = callback;
    }

    public void shutdown() {
        running = false;
        instance = null;
        try {
            // frees port 4003 for the next receiver
            serverSocket.close();
        } catch (IOException e) {
            Log.e("console", Log.getStackTraceString(e));
        }
    }

    @Override
    public void run() {
        running = true;

        while (running && !serverSocket.isClosed()) {
            final Socket socket;

            try {
                // The 500 ms timeout makes accept return regularly so the loop rechecks running; a
                // timeout lands in the catch below.
                serverSocket.setSoTimeout(500);
                socket = serverSocket.accept();
            } catch (IOException e) {
                // Every timeout, and the close done by shutdown, reports an unsuccessful finish,
                // so the callback hears about waits that ended without a transfer as well as
                // finished transfers.
                callback.onFinish(false, "");
                continue;
            }

            callback.onTransferStart();

            boolean saved = true;
            try {
                InputStream inputStream = socket.getInputStream();
                // The path is fixed and FileWriter truncates, so each transfer overwrites the file
                // left by the one before.
                File file = new File(StorageManager.directory, "/save/tmp-downloaded-file-auto.xml");
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));

                String buff;

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                // readLine drops line terminators and newLine writes the platform separator, so
                // line endings are normalised and the last line always ends with one.
                while (((buff = reader.readLine()) != null)) {
                    bufferedWriter.write(buff);
                    bufferedWriter.newLine();
                }

                bufferedWriter.flush();
                bufferedWriter.close();
                inputStream.close();
            } catch (IOException e) {
                Log.e("console", Log.getStackTraceString(e));
                saved = false;
            }

            try {
                // The socket is closed whether or not saving succeeded.
                socket.close();
            } catch (IOException e) {
                Log.e("console", Log.getStackTraceString(e));
            }

            // A transfer cut off, or a file that could not be written, is reported as failed.
            callback.onFinish(saved, "");
        }
    }
}
