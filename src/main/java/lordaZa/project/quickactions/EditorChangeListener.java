/*
 * Callback through which an editor reports a value just chosen for an element.
 */
package lordaZa.project.quickactions;

import lordaZa.project.widget.ElementView;

public interface EditorChangeListener {
	public abstract void onChanged(Object newValue, ElementView element, QuickActionView view);
}
