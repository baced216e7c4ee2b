/*
 * Callbacks that FileChooserDialog invokes after a load, a list refresh or a delete.
 */
package lordaZa.project.dialogs;

public interface FileChooserListener {
	public void onFileSelected(FileChooserDialog fileChooser);
	public void onRefreshRequested(FileChooserDialog fileChooser);
	public void onFileDeleted(FileChooserDialog fileChooser);
}
