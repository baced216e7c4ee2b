/*
 * Keeps one shared registry of the ElementViews in the current scene and answers queries over it
 * by id, page, type or attribute. The instance exists only between init and release; getInstance
 * returns null outside that span. Every method that reads or changes the list is synchronized
 * except hasChanges and clearChanges, which go through a synchronized copy, and queries return
 * fresh lists that callers can iterate without the lock. Change tracking combines the dirty flag,
 * set by addElement and removeElement, with each element's own change flag; clearChanges resets
 * both.
 */
package lordaZa.project.widget;

import android.content.Context;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.DiscoveryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SceneManager {

	private ArrayList<ElementView> elements = new ArrayList<>();
	private static SceneManager instance;
	/**
	 * Filled from a localized string in init; findByAttribute treats it as a value that matches
	 * every query name.
	 */
	private static String sceneTitle = "";
	private boolean dirty = false;

	private SceneManager() {
	}

	public static void init(Context context) {
		instance = new SceneManager();
		sceneTitle = context.getResources().getString(R.string.CurrentScene);
	}

	public static void release() {
		instance = null;
	}

	public static SceneManager getInstance() {
		return instance;
	}


	public synchronized void addElement(ElementView elementView) {
		// dirty is set and the element's flag cleared before the device check, so with no selected
		// device nothing is added but hasChanges still reports a change.
		dirty = true;
		elementView.clearChanged();
		if (DiscoveryManager.selectedDevice == null) {
			return;
		}
		// The lagging flag copies the device's lock state at the moment of adding and is not
		// updated again here.
		if (DiscoveryManager.selectedDevice.isLocked()) {
			elementView.setLagging(true);
		} else {
			elementView.setLagging(false);
		}
		elements.add(elementView);
	}

	public synchronized boolean containsId(int id) {
		for (ElementView elementView : elements) {
			if (elementView.getId() == id) {
				return true;
			}
		}
		return false;
	}

	public synchronized ArrayList<ElementView> getScrollable() {
		ArrayList<ElementView> scrollableElements = new ArrayList<>();
		for (ElementView elementView : elements) {
			if ((elementView instanceof ToggleButton2) || (elementView instanceof MarqueeLabel))
				scrollableElements.add(elementView);
		}
		return scrollableElements;
	}

	public synchronized List<ToggleButton2> getTextElements() {
		List<ToggleButton2> textElements = new ArrayList<>();
		for (ElementView elementView : elements) {
			if (elementView instanceof ToggleButton2) textElements.add((ToggleButton2) elementView);
		}
		return textElements;
	}

	public synchronized ArrayList<ElementView> findByAttribute(Command command, String name) {
		ArrayList<ElementView> attributedElements = new ArrayList<>();
		for (ElementView elementView : elements) {
			String attribute = (String) elementView.getProperty(command);
			// ToggleButton2 elements are excluded, and the property is cast to String before
			// comparing.
			if (attribute != null && !(elementView instanceof ToggleButton2) && (attribute.equals(name) || attribute.equals(sceneTitle))) {
				attributedElements.add(elementView);
			}
		}
		return attributedElements;
	}

	public synchronized ElementView findElement(int id, int page) {
		for (ElementView elementView : elements) {
			if (elementView.getId() == id) {
				// A page of -1 matches any page; otherwise the first element in insertion order
				// whose id and page both match is returned, or null if none does.
				if (page != -1) {
					if (elementView.getIdPage() == page) {
						return elementView;
					}
				} else {
					return elementView;
				}
			}
		}
		return null;
	}

	public synchronized ArrayList<ElementView> getSortedByPage() {
		ArrayList<ElementView> sorted = new ArrayList<>(elements);
		// Collections.sort is stable, so elements on the same page keep their insertion order.
		Collections.sort(sorted, new Comparator<ElementView>() {
			@Override
			public int compare(ElementView one, ElementView two) {
				int idOne = one.getIdPage();
				int idTwo = two.getIdPage();
				if (idOne < idTwo) {
					return -1;
				}
				if (idOne > idTwo) {
					return 1;
				}
				return 0;
			}
		});
		return sorted;
	}

	public synchronized ArrayList<ElementView> getMarquees() {
		ArrayList<ElementView> marquees = new ArrayList<>();
		for (ElementView elementView : elements) {
			if (elementView instanceof MarqueeLabel) marquees.add(elementView);
		}
		return marquees;
	}

	public synchronized ArrayList<ElementView> getInteractive() {
		ArrayList<ElementView> interactives = new ArrayList<>();
		for (ElementView elementView : elements) {
			if ((elementView instanceof SliderView) || (elementView instanceof KnobView) || (elementView instanceof MarqueeLabel))
				interactives.add(elementView);
		}
		return interactives;
	}

	/**
	 * True when elements were added or removed since the last clearChanges, or when any element
	 * reports a change.
	 */
	public boolean hasChanges() {
		boolean hasChanged = false;
		// Iterates a sorted copy, so isChanged runs without holding the lock, and stops at the
		// first changed element.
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
		// Unlike removeElement, this does not set dirty.
		elements.clear();
	}

	public synchronized void removeElement(ElementView element) {
		dirty = true;
		elements.remove(element);
	}

	/**
	 * Clears every change flag and dirty, so hasChanges returns false until the next change.
	 */
	public void clearChanges() {
		// Clears each element through a snapshot taken under the lock, then resets dirty.
		for (ElementView elementView : getSortedByPage()) {
			elementView.clearChanged();
		}
		dirty = false;
	}
}
