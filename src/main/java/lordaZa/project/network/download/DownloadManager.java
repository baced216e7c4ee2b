/*
 * Downloads queued URLs one at a time, oldest first, on a single background worker. Each result
 * goes to every callback registered for that URL. enqueue merges requests for the same file into
 * one task. The worker checks the queue once a second while it is empty. getInstance returns null
 * until init has been called; release stops the worker and clears the instance. The queue is
 * shared between the worker and callers and is guarded by the lock.
 */
package lordaZa.project.network.download;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadManager {

    private static DownloadManager instance;
    private ArrayList<DownloadTask> queue;
    /**
     * Volatile, so the worker sees release set it and leaves its loop.
     */
    private volatile boolean stopped;
    private ReentrantLock lock;

    // Constructor
    private DownloadManager() {
        queue = new ArrayList<>();
        lock = new ReentrantLock();
        stopped = false;
        // Every construction starts its own worker thread.
        startWorker();
    }

    /**
     * Stops the worker after its current poll or download, and drops the shared reference.
     */
    public static void release() {
        if (instance != null) {
            instance.stopped = true;
        }
        instance = null;
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * The old instance is released first, so its worker stops.
     */
    public static void init() {
        release();
        instance = new DownloadManager();
    }

    // Start the download loop on a special thread
    private void startWorker() {
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (!stopped) {
                    HttpURLConnection connection = null;
                    // A check without the lock, used as a cheap poll before sleeping for one
                    // second.
                    if (queue.size() == 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    try {
                        lock.lock();
                        // The head is read under the lock: the queue may have been cleared since
                        // the check above.
                        if (queue.size() == 0) {
                            continue;
                        }
                        DownloadTask task = queue.get(0);
                        // The download and all of its callbacks run with the lock held, so enqueue
                        // and clearQueue block until this task finishes.
                        connection = (HttpURLConnection) task.getUrl().openConnection();

                        // Create byte array
                        ByteArrayOutputStream os = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024 * 16];
                        int len;
                        // Reads in 16 KB chunks until the stream returns -1.
                        while ((len = connection.getInputStream().read(buffer, 0, buffer.length)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        os.flush();

                        Log.w("console", "Download from url : " + task.getUrl());

                        for (DownloadCallback callback : task.getCallbacks()) {
                            if (callback != null) {
                                // toByteArray makes a fresh copy for each callback, so callbacks
                                // do not share one array.
                                callback.onDownloaded(os.toByteArray(), task.getUrl());
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The head task is removed whether the download succeeded or threw, so a
                        // failed URL is not tried again. The continue at the second size check
                        // also passes through here, which releases the lock.
                        if (queue.size() > 0) {
                            queue.remove(0);
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                        lock.unlock();
                    }
                }
            }
        });
        workerThread.start();

    }

    // Add a task to queue thread safe
    public void enqueue(URL url, DownloadCallback callback) {
        if (url == null) {
            return;
        }
        try {
            lock.lock();
            DownloadTask task = null;
            for (int index = 0; index < queue.size(); index++) {
                if (queue.get(index).getUrl().sameFile(url)) {
                    task = queue.get(index);
                }
            }
            if (task == null) {
                task = new DownloadTask(url);
                queue.add(task);
            }
            // A null callback is stored, but the worker skips it when delivering.
            task.addCallback(callback);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the waiting tasks and their callbacks. A download already in progress holds the lock,
     * so this waits until it is done.
     */
    public void clearQueue() {
        try {
            lock.lock();
            queue.clear();
        } finally {
            lock.unlock();
        }
    }
}
