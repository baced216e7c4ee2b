/*
 * Pairs one URL with the callbacks waiting for it. addCallback leaves the list unchanged when an
 * equal callback is already present, so each one is called once per download.
 */
package lordaZa.project.network.download;

import java.net.URL;
import java.util.ArrayList;

class DownloadTask {
    private URL url;
    private ArrayList<DownloadCallback> callbacks;

    public DownloadTask(URL url) {
        this.url = url;
        callbacks = new ArrayList<DownloadCallback>();
    }

    public void addCallback(DownloadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public ArrayList<DownloadCallback> getCallbacks() {
        return callbacks;
    }

    public URL getUrl() {
        return url;
    }
}
