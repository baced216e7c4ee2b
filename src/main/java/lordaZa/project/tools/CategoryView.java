package lordaZa.project.tools;

import android.content.Context;
import android.view.View;

/**
 * A button of the tools bar, showing the tool's icon. Devices build one per tool they offer, in
 * groups (category), and the tools bar tells the tools apart by name.
 */
public class CategoryView extends View {

	private String name;

	/**
	 * @param category the group the tool is listed in ("Button", "Slider", "Dial", "Extra")
	 * @param name     the tool ("Button", "Slider V", "Pan Tilt", "Page+" ...)
	 * @param drawable the icon
	 */
	public CategoryView(Context context, String category, String name, int drawable) {
		super(context);
		this.name = name;
		setBackgroundResource(drawable);
		setContentDescription(category + " " + name);
	}

	public String getName() {
		return name;
	}
}
