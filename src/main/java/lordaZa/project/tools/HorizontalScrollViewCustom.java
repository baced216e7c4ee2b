package lordaZa.project.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import lordaZa.project.graphics.pagesScreen.ImageBackgroundLayout;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.SceneManager;

/**
 * The pages screen: pages side by side in one row, each as wide as this view, made when first
 * asked for. With paging on, a released swipe settles on a whole page. What happens is told to
 * the PageListener, always on the UI thread. Pages are counted from 0, the leftmost.
 *
 * The page list may be changed from any thread (the device threads add and remove pages); the
 * views follow on the UI thread.
 */
public class HorizontalScrollViewCustom extends HorizontalScrollView {

	/**
	 * Time without scrolling after which the pages count as idle, in ms.
	 */
	private static final int IDLE_DELAY = 100;

	private LinearLayout container;
	private final List<ImageBackgroundLayout> pages = new ArrayList<ImageBackgroundLayout>();
	private PageListener listener;
	private Handler uiHandler;
	private boolean pagingEnabled = false;
	private int currentPage = 0;
	private boolean touching = false;
	/**
	 * Set when the release of a swipe was a fling, which already chose the page.
	 */
	private boolean flung = false;

	private final Runnable idleCheck = new Runnable() {
		@Override
		public void run() {
			if (touching) return;
			// Without paging the page shown is the one mostly in view.
			if (!pagingEnabled && getWidth() > 0) currentPage = Math.round((float) getScrollX() / getWidth());
			if (listener != null) listener.onIdle();
		}
	};

	public HorizontalScrollViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		uiHandler = new Handler(Looper.getMainLooper());
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}

	/**
	 * The page in view (the last one scrolled to).
	 */
	public int getPageNumber() {
		return currentPage;
	}

	/**
	 * @return the page, or null when there is none with that number yet
	 */
	public ImageBackgroundLayout getPageAt(int page) {
		synchronized (pages) {
			return (page >= 0 && page < pages.size()) ? pages.get(page) : null;
		}
	}

	/**
	 * Returns the page, making it first when needed. Missing pages before it are made too, so
	 * that it sits at its place; only the page asked for is told to the listener.
	 */
	public ImageBackgroundLayout getOrAddPage(final int page) {
		ImageBackgroundLayout layout;
		boolean added = false;
		synchronized (pages) {
			while (pages.size() <= page) {
				ImageBackgroundLayout newPage = new ImageBackgroundLayout(getContext());
				pages.add(newPage);
				attach(newPage);
				added = true;
			}
			layout = pages.get(page);
		}
		if (added) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.onPageAdded(page);
				}
			});
		}
		return layout;
	}

	/**
	 * Adds a page after the last one.
	 */
	public void addPage() {
		int page;
		synchronized (pages) {
			page = pages.size();
		}
		getOrAddPage(page);
	}

	/**
	 * Removes the last page; the first page is always kept.
	 */
	public void removePage() {
		int last;
		synchronized (pages) {
			last = pages.size() - 1;
		}
		if (last > 0) removePage(last);
	}

	/**
	 * Removes the page and the elements on it; the pages after it move one place to the left.
	 */
	public void removePage(int page) {
		final ImageBackgroundLayout removed;
		final int shown;
		synchronized (pages) {
			if (page < 0 || page >= pages.size()) return;
			removed = pages.remove(page);
			// The page in view keeps being shown; when it is the one removed, its right
			// neighbour takes its place, or its left one when it was the last.
			if (page < currentPage || currentPage >= pages.size()) currentPage = Math.max(0, currentPage - 1);
			shown = currentPage;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < removed.getChildCount(); i++) {
					View child = removed.getChildAt(i);
					if (child instanceof ElementView) SceneManager.getInstance().removeElement((ElementView) child);
				}
				container.removeView(removed);
				if (listener != null) listener.onPageRemoved(shown);
			}
		});
	}

	/**
	 * Removes every page, with no word to the listener. May be called from any thread.
	 */
	public void clearPages() {
		final List<ImageBackgroundLayout> removed;
		synchronized (pages) {
			removed = new ArrayList<ImageBackgroundLayout>(pages);
			pages.clear();
			currentPage = 0;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (ImageBackgroundLayout page : removed) container.removeView(page);
				scrollTo(0, 0);
			}
		});
	}

	/**
	 * Scrolls to the page and tells the listener.
	 */
	public void setPage(int page) {
		currentPage = page;
		smoothScrollTo(page * getWidth(), 0);
		if (listener != null) listener.onPageSelected(page);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every page is as wide as this view.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		for (int i = 0; i < container.getChildCount(); i++) {
			container.getChildAt(i).getLayoutParams().width = width;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A page chosen before its view was laid out (the scroll stops at the old end), or a
		// width change, leaves the scroll off the page; it goes there once the sizes are known.
		if (pagingEnabled && !touching && getWidth() > 0 && getScrollX() != currentPage * getWidth()) {
			smoothScrollTo(currentPage * getWidth(), 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			flung = false;
			touching = true;
			if (listener != null) listener.onTouchStateChanged(true);
		}
		boolean handled = super.dispatchTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			if (listener != null) listener.onTouchStateChanged(false);
			// A slow release settles on the page mostly in view.
			if (pagingEnabled && !flung && getWidth() > 0) {
				setPage(clampPage(Math.round((float) getScrollX() / getWidth())));
			}
			removeCallbacks(idleCheck);
			postDelayed(idleCheck, IDLE_DELAY);
		}
		return handled;
	}

	/**
	 * With paging on, a fling moves to the next page in its direction instead of sliding
	 * freely. A positive velocity scrolls to the right.
	 */
	@Override
	public void fling(int velocityX) {
		if (!pagingEnabled || getWidth() == 0) {
			super.fling(velocityX);
			return;
		}
		flung = true;
		int page = getScrollX() / getWidth();
		setPage(clampPage(velocityX > 0 ? page + 1 : page));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		removeCallbacks(idleCheck);
		postDelayed(idleCheck, IDLE_DELAY);
	}

	private int clampPage(int page) {
		synchronized (pages) {
			return Math.max(0, Math.min(page, pages.size() - 1));
		}
	}

	/**
	 * Puts the page's view into the row on the UI thread, after the pages before it that are
	 * already shown.
	 */
	private void attach(final ImageBackgroundLayout page) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int index = 0;
				synchronized (pages) {
					// Removed before it could be shown
					if (!pages.contains(page) || page.getParent() != null) return;
					for (ImageBackgroundLayout other : pages) {
						if (other == page) break;
						if (other.getParent() == container) index++;
					}
				}
				container.addView(page, index, new LinearLayout.LayoutParams(getWidth(), LayoutParams.MATCH_PARENT));
			}
		});
	}

	private void runOnUiThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) action.run();
		else uiHandler.post(action);
	}
}
