package lordaZa.project.widget;

import android.content.Context;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.DiscoveryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the element views of the current scene. getInstance returns null until init and after
 * release.
 */
public class SceneManager {

	private ArrayList<ElementView> elements = new ArrayList<>();
	private static SceneManager instance;
	private static String sceneTitle = "";
	private boolean dirty = false;
	// Spin-wait flag on the element list. The methods that use the list are synchronized, which
	// makes its check and set one step; the flag alone let two threads in at once.
	private static volatile boolean busy;

	private SceneManager() {
	}

	public static void init(Context context) {
		instance = new SceneManager();
		// Used by findByAttribute as a value that matches any name.
		sceneTitle = context.getResources().getString(R.string.CurrentScene);
		busy = false;
	}

	public static void release() {
		instance = null;
	}

	public static SceneManager getInstance() {
		return instance;
	}


	/**
	 * dirty is set even when no device is selected and the element is not added. Lagging follows
	 * the device lock state at the moment of adding.
	 */
	public synchronized void addElement(ElementView elementView) {
		while (busy) ;
		dirty = true;
		elementView.clearChanged();
		busy = true;
		if (DiscoveryManager.selectedDevice == null) {
			busy = false;
			return;
		}
		if (DiscoveryManager.selectedDevice.isLocked()) {
			elementView.setLagging(true);
		} else {
			elementView.setLagging(false);
		}
		elements.add(elementView);

		busy = false;
	}

	public synchronized boolean containsId(int id) {
		while (busy) ;
		busy = true;
		for (ElementView elementView : elements) {
			if (elementView.getId() == id) {
				busy = false;
				return true;
			}
		}
		busy = false;
		return false;
	}

	public synchronized ArrayList<ElementView> getScrollable() {
		while (busy) ;
		busy = true;
		ArrayList<ElementView> scrollableElements = new ArrayList<>();
		for (ElementView elementView : elements) {
			if ((elementView instanceof ToggleButton2) || (elementView instanceof MarqueeLabel))
				scrollableElements.add(elementView);
		}
		busy = false;
		return scrollableElements;
	}

	public synchronized List<ToggleButton2> getTextElements() {
		while (busy) ;
		busy = true;
		List<ToggleButton2> textElements = new ArrayList<>();
		for (ElementView elementView : elements) {
			if (elementView instanceof ToggleButton2) textElements.add((ToggleButton2) elementView);
		}
		busy = false;
		return textElements;
	}

	/**
	 * An element is kept when the attribute read for command equals name or the scene title.
	 * ToggleButton2 elements are never included.
	 */
	public synchronized ArrayList<ElementView> findByAttribute(Command command, String name) {
		while (busy) ;
		busy = true;
		ArrayList<ElementView> attributedElements = new ArrayList<>();
		for (ElementView elementView : elements) {
			String attribute = (String) elementView.getProperty(command);
			if (attribute != null && !(elementView instanceof ToggleButton2) && (attribute.equals(name) || attribute.equals(sceneTitle))) {
				attributedElements.add(elementView);
			}
		}
		busy = false;
		return attributedElements;
	}

	/**
	 * A page of -1 matches any page; the first match in insertion order wins.
	 */
	public synchronized ElementView findElement(int id, int page) {
		while (busy) ;
		busy = true;
		for (ElementView elementView : elements) {
			if (elementView.getId() == id) {
				if (page != -1) {
					if (elementView.getIdPage() == page) {
						busy = false;
						return elementView;
					}
				} else {
					busy = false;
					return elementView;
				}
			}
		}
		busy = false;
		return null;
	}

	public synchronized ArrayList<ElementView> getSortedByPage() {
		while (busy) ;
		busy = true;
		ArrayList<ElementView> sorted = new ArrayList<>(elements);
		// Collections.sort is stable, so elements on the same page keep their insertion order.
		Collections.sort(sorted, new Comparator<ElementView>() {
			@Override
			public int compare(ElementView one, ElementView two) {
				int idOne = one.getIdPage();
				int idTwo = two.getIdPage();
				if (idOne < idTwo) {
					busy = false;
					return -1;
				}
				if (idOne > idTwo) {
					busy = false;
					return 1;
				}
				busy = false;
				return 0;
			}
		});
		busy = false;
		return sorted;
	}

	public synchronized ArrayList<ElementView> getMarquees() {
		while (busy) ;
		busy = true;
		ArrayList<ElementView> marquees = new ArrayList<>();
		for (ElementView elementView : elements) {
			if (elementView instanceof MarqueeLabel) marquees.add(elementView);
		}
		busy = false;
		return marquees;
	}

	public synchronized ArrayList<ElementView> getInteractive() {
		while (busy) ;
		busy = true;
		ArrayList<ElementView> interactives = new ArrayList<>();
		for (ElementView elementView : elements) {
			if ((elementView instanceof SliderView) || (elementView instanceof KnobView) || (elementView instanceof MarqueeLabel))
				interactives.add(elementView);
		}
		busy = false;
		return interactives;
	}

	/**
	 * True when elements were added or removed since the last relayoutAll, or when any element
	 * reports a change.
	 */
	public boolean hasVisible() {
		boolean hasChanged = false;
		for (ElementView elementView : getSortedByPage()) {
			if (elementView.isChanged()) {
				hasChanged = true;
				break;
			}
		}
		return dirty || hasChanged;
	}

	public synchronized void invalidateAll() {
		for (ElementView elementView : elements) {
			elementView.invalidate();
		}
	}

	public synchronized void clear() {
		while (busy) ;
		busy = true;
		elements.clear();
		busy = false;
	}

	public synchronized void removeElement(ElementView element) {
		while (busy) ;
		dirty = true;
		busy = true;
		elements.remove(element);
		busy = false;
	}

	/**
	 * Clears every change flag and dirty, so hasVisible returns false until the next change.
	 */
	public void relayoutAll() {
		for (ElementView elementView : getSortedByPage()) {
			elementView.clearChanged();
		}
		dirty = false;
	}
}
