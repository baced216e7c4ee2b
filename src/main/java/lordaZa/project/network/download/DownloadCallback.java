/*
 * Receives a URL's downloaded bytes on the download worker thread.
 */
package lordaZa.project.network.download;

import java.net.URL;

public interface DownloadCallback {
    void onDownloaded(byte[] result, URL url);
}
