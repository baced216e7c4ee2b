/*
 * Callback that PageIndicator invokes with the page index a tap selected.
 */
package lordaZa.project.graphics.pagesScreen;

interface PageSelectionListener {
	public void scrollToPage(int page);
}
