package lordaZa.project.tools;

/**
 * Told by HorizontalScrollViewCustom what happens to its pages. Pages are counted from 0, the
 * leftmost. Every call arrives on the UI thread.
 */
public interface PageListener {
	/**
	 * A page was made, on demand or by addPage.
	 */
	public void onPageAdded(int page);

	/**
	 * A finger went down on the pages (true) or the last one was lifted (false).
	 */
	public void onTouchStateChanged(boolean touching);

	/**
	 * The pages were moved to show this page.
	 */
	public void onPageSelected(int page);

	/**
	 * A page was removed; page is the one shown from now on.
	 */
	public void onPageRemoved(int page);

	/**
	 * The scrolling came to rest.
	 */
	public void onIdle();
}
