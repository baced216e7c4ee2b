package lordaZa.project;

import android.app.Application;

import lordaZa.project.discovery.transfer.FileReceiver;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.storage.ElementsXmlStore;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.tools.ContextHolder;
import lordaZa.project.widget.SceneManager;

/**
 * Application class releasing the shared managers on termination.
 */
public class LordaZaApplication extends Application {
	/**
	 * @see Application
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * When termination arrives, we need to close network and release references
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();

		// Releases the managers that MainActivity.onCreate sets up, which are created again on the
		// next launch.
		DownloadManager.release();
		SceneManager.release();
		ContextHolder.clearInstance();
		StorageManager.release();
		ElementsXmlStore.release();
		// The receiver made by FileReceiver.createInstance(), if any, is interrupted, then shut down.
		FileReceiver receiver = FileReceiver.getInstance();
		if (receiver != null) {
			receiver.interrupt();
			receiver.shutdown();
		}
	}
}
