/*
 * Builds a vertical tool bar from the selected device's tool table and turns a tap on one of its
 * buttons into a new element on the current page, or adds or removes a page. onCreateView inflates
 * the layout, converts the sizes once, then adds each category's views followed by a separator and
 * registers this fragment as their click listener. onClick draws a random id not yet held by
 * SceneManager and finds the fragment tagged "pages_fragment". It reads that fragment's current
 * page and centre, fills a map of Command keys for the clicked tool's name and passes it to
 * onAddElement. clearViews, hideBar and onClick all use fields set in onCreateView, so they only
 * work after it has run.
 */
package lordaZa.project.graphics.pagesScreen;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.tools.CategoryView;
import lordaZa.project.tools.ColorUtils;

import java.util.HashMap;
import java.util.Random;

/**
 * Fragment that hosts the tool buttons and handles their clicks itself.
 */
public class ToolsBarFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Created at the end of onCreateView; onClick draws element ids from it, so clicks only work
	 * once the view exists.
	 */
	private Random random;

	/**
	 * Root of the inflated layout; it stays null until the first onCreateView, which is what
	 * limits the dp-to-pixel conversion to a single pass.
	 */
	private LinearLayout toolsBar;

	/**
	 * Content container inside the scroll view; it holds every category view and separator in the
	 * order they are added.
	 */
	private LinearLayout toolsContainer;



	private float buttonWidth = 40;
	private float buttonHeight = 40;
	private float margin = 5;
	private float separatorHeight = 2;
	/**
	 * Besides sizing the bar, textSize is sent as the TEXT_SIZE of new button elements, so those
	 * elements receive the converted pixel value.
	 */
	private float textSize = 22;



	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		// The size fields hold dp values until the first view is made and pixels afterwards. For
		// example, at density 2.0 a 40 dp button becomes 80 px and textSize 22 becomes 44.0.
		if (toolsBar == null)
		{
			// The result replaces the field in place; doing this on every view creation would
			// multiply the size by the density again.
			buttonWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonWidth, getResources()
					.getDisplayMetrics());
			buttonHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonHeight, getResources()
					.getDisplayMetrics());
			margin = TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
			separatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, separatorHeight, getResources()
					.getDisplayMetrics());
			textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
		}




		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		toolsBar = (LinearLayout) inflater.inflate(R.layout.main_activity__pages_fragment__tools_bar, container,
				false);

		ScrollView scroll = (ScrollView) toolsBar.findViewById(R.id.ID_TOOLS_BAR_SCROLL_VIEW);

		// Both scroll bars are turned off so the narrow bar shows only the buttons.
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setHorizontalScrollBarEnabled(false);

		toolsContainer = (LinearLayout) toolsBar.findViewById(R.id.ID_TOOLS_BAR_SCROLL_VIEW_CONTENT_CONTAINER);

		// The table is read again on every view creation, so the bar reflects whichever device is
		// selected at that moment.
		SparseArray<CategoryView[]> categoryViewTable = DiscoveryManager.selectedDevice.getTools();

		// Each index i from 0 to size - 1 is used as the key passed to get, so categories are laid
		// out in key order 0, 1, 2 and so on.
		for (int i = 0; i < categoryViewTable.size(); i++)
		{
			CategoryView[] categoryViewArray = categoryViewTable.get(i);

			// adding each category views
			for (View categoryView : categoryViewArray)
			{

				// Each tool view gets a fixed pixel box with margins on the left, top and right
				// but none below. At density 2.0 this is 80 x 80 px with 10 px margins, so buttons
				// end up 10 px apart vertically.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) buttonWidth,
						(int) buttonHeight);

				layoutParams.setMargins((int) margin, (int) margin, (int) margin, 0);


				categoryView.setLayoutParams(layoutParams);

				// Every tool view routes its clicks to onClick, which depends on this to cast the
				// clicked view back to CategoryView.
				categoryView.setOnClickListener(this);

				// addView needs the view to have no parent; clearViews is what detaches these
				// views from the container.
				toolsContainer.addView(categoryView);
			}



			// adding a separator

			View separator = new View(getActivity());

			// A separator is as wide as a button and separatorHeight tall, for example 80 x 4 px
			// at density 2.0.
			LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams((int) buttonWidth,
					(int) separatorHeight);

			separatorParams.setMargins((int) margin, (int) margin, (int) margin, 0);

			// Only separators between categories are gray. For example, with three categories the
			// separators after categories 0 and 1 are gray, and the one after category 2 is
			// transparent but still takes up space at the end of the list.
			if (i + 1 < categoryViewTable.size())
			{
				separator.setBackgroundColor(Color.rgb(120, 120, 120));
			}
			else
			{
				separator.setBackgroundColor(Color.TRANSPARENT);
			}

			separator.setLayoutParams(separatorParams);

			toolsContainer.addView(separator);
		}
		
		// A new generator is made on each view creation.
		random = new Random();

		return toolsBar;
	}

	/**
	 * Empties the bar. Both fields are null until onCreateView has run.
	 */
	public void clearViews()
	{
		// removeAllViewsInLayout detaches the tool views and separators without requesting a
		// layout pass. The next call then clears the root, which also removes the scroll view.
		toolsContainer.removeAllViewsInLayout();
		toolsBar.removeAllViews();
	}


	/**
	 * Setting alpha to zero hides the bar while it keeps its place in the layout; alpha does not
	 * stop its views from receiving touches.
	 */
	public void hideBar(boolean b)
	{
		toolsBar.setAlpha(0.0f);
	}


	/**
	 * Handles a tap on any tool view. It picks an unused id and reads the page fragment's current
	 * page and centre. It then branches on the tool's name to build the new element's initial
	 * properties, or to add or remove a page.
	 */
	@Override
	public void onClick(View view)
	{
		
		// nextInt with a bound returns 0 to 0xfffffe, so an id always fits in 24 bits.
		int id = Math.abs(random.nextInt(0xffffff));
		
		// Draws again until SceneManager reports the id as unused. The more elements exist, the
		// more draws this may take.
		while (SceneManager.getInstance().containsId(id))
		{
			id = Math.abs(random.nextInt(0xffffff));
		}
		
		// Only views registered in onCreateView have this fragment as their listener, and those
		// come from CategoryView arrays.
		CategoryView categoryViewClicked = (CategoryView) view;

		// The pages fragment is found by its tag each time, and its pagesScroll field is read
		// directly.
		PagesFragment pagesFragment = (PagesFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
				"pages_fragment");

		// The new element is placed on the page currently shown, and that page number is stored
		// with it.
		int pageNumberCurrent = pagesFragment.pagesScroll.getPageNumber();

		// Centre of the pages view in pixels. Each branch subtracts half the element's size from
		// it so the element appears centred; a 1080 px wide view gives xCenter 540.
		int xCenter = pagesFragment.pagesScroll.getWidth() / 2;
		
		int yCenter = pagesFragment.pagesScroll.getHeight() / 2;

		// Names are matched ignoring case. A name with no branch below does nothing.
		if (categoryViewClicked.getName().equalsIgnoreCase("Button"))
		{

			// A button is 200 x 100 dp. At density 2.0 that is 400 x 200 px, so with a centre of
			// (540, 800) it starts at x 340, y 700.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
					getResources().getDisplayMetrics());

			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
					getResources().getDisplayMetrics());
			
			int x = xCenter - width / 2;
			
			int y = yCenter - height / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			// Every value is stored as a string except TYPE (and TEXT_POSITION for labels), which
			// hold a Command.
			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.BUTTON));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			// IS_BISTATE "0" is the only entry that differs from the Bistate branch, which writes
			// "1".
			initElements.put(Command.of(CommandKey.IS_BISTATE), "" + 0);
			initElements.put(Command.of(CommandKey.X), "" + x);
			initElements.put(Command.of(CommandKey.Y), "" + y);
			initElements.put(Command.of(CommandKey.WIDTH), "" + width);
			initElements.put(Command.of(CommandKey.HEIGHT), "" + height);
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			// textSize is the converted float, for example "44.0" at density 2.0.
			initElements.put(Command.of(CommandKey.TEXT_SIZE), "" + textSize);
			initElements.put(Command.of(CommandKey.BKGD_COLOR_DOWN),
					"" + ColorUtils.colorToHex(ColorUtils.ORANGE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR_UP), "" + ColorUtils.colorToHex(ColorUtils.GRAY));

			// The map holds every property the new element starts with, and onAddElement receives
			// it whole.
			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Bistate"))
		{
			// Same size and placement as a plain button; only the IS_BISTATE flag differs.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
					getResources().getDisplayMetrics());

			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
					getResources().getDisplayMetrics());

			int x = xCenter - width / 2;
			
			int y = yCenter - height / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.BUTTON));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.IS_BISTATE), "" + 1);
			initElements.put(Command.of(CommandKey.X), "" + x);
			initElements.put(Command.of(CommandKey.Y), "" + y);
			initElements.put(Command.of(CommandKey.WIDTH), "" + width);
			initElements.put(Command.of(CommandKey.HEIGHT), "" + height);
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			initElements.put(Command.of(CommandKey.TEXT_SIZE), "" + textSize);
			initElements.put(Command.of(CommandKey.BKGD_COLOR_DOWN),
					"" + ColorUtils.colorToHex(ColorUtils.ORANGE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR_UP), "" + ColorUtils.colorToHex(ColorUtils.GRAY));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Slider V"))
		{
			// A vertical slider is 50 dp wide and 255 dp tall. The horizontal branch swaps these
			// sizes and sets IS_HORIZONTAL to "1" instead of "0".
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					getResources().getDisplayMetrics());

			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 255,
					getResources().getDisplayMetrics());
			
			int x = xCenter - width / 2;
			
			int y = yCenter - height / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.SLIDER));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.IS_HORIZONTAL), "" + 0);
			initElements.put(Command.of(CommandKey.X), "" + x);
			initElements.put(Command.of(CommandKey.Y), "" + y);
			initElements.put(Command.of(CommandKey.WIDTH), "" + width);
			initElements.put(Command.of(CommandKey.HEIGHT), "" + height);
			// Each slider starts with VALUE "128".
			initElements.put(Command.of(CommandKey.VALUE), "" + 128);
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR), "" + ColorUtils.colorToHex(Color.TRANSPARENT));
			initElements.put(Command.of(CommandKey.BKGD_COLOR_CURSOR),
					"" + ColorUtils.colorToHex(ColorUtils.GRAY));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Slider H"))
		{
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 255,
					getResources().getDisplayMetrics());

			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					getResources().getDisplayMetrics());
			
			int x = xCenter - width / 2;
			
			int y = yCenter - height / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.SLIDER));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.IS_HORIZONTAL), "" + 1);
			initElements.put(Command.of(CommandKey.X), "" + x);
			initElements.put(Command.of(CommandKey.Y), "" + y);
			initElements.put(Command.of(CommandKey.WIDTH), "" + width);
			initElements.put(Command.of(CommandKey.HEIGHT), "" + height);
			initElements.put(Command.of(CommandKey.VALUE), "" + 128);
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR), "" + ColorUtils.colorToHex(Color.TRANSPARENT));
			initElements.put(Command.of(CommandKey.BKGD_COLOR_CURSOR),
					"" + ColorUtils.colorToHex(ColorUtils.GRAY));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Dial V"))
		{
			// For dials the width is sent as DIAMETER and the height as DIAMETER_BUTTON.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
					getResources().getDisplayMetrics());

			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
					getResources().getDisplayMetrics());
			
			int x = xCenter - width / 2;
			
			// Both x and y subtract half the diameter, which centres the dial's square box; at
			// density 2.0 a 400 px diameter with centre (540, 800) gives (340, 600).
			int y = yCenter - width / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.DIAL));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.X), "" + x);
			initElements.put(Command.of(CommandKey.Y), "" + y);
			initElements.put(Command.of(CommandKey.DIAMETER), "" + width);
			initElements.put(Command.of(CommandKey.DIAMETER_BUTTON), "" + height);
			initElements.put(Command.of(CommandKey.VALUE), "" + 128);
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR), "" + ColorUtils.colorToHex(Color.TRANSPARENT));
			initElements.put(Command.of(CommandKey.BKGD_COLOR_CURSOR),
					"" + ColorUtils.colorToHex(ColorUtils.GRAY));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Dial H"))
		{
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
					getResources().getDisplayMetrics());

			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150,
					getResources().getDisplayMetrics());
			
			int x = xCenter - width / 2;
			
			int y = yCenter - width / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.DIAL));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.X), "" + x);
			initElements.put(Command.of(CommandKey.Y), "" + y);
			initElements.put(Command.of(CommandKey.DIAMETER), "" + width);
			initElements.put(Command.of(CommandKey.DIAMETER_BUTTON), "" + height);
			// OFFSET_ANGLE "90" is the only entry this branch adds over the Dial V branch.
			initElements.put(Command.of(CommandKey.OFFSET_ANGLE), "" + 90);
			initElements.put(Command.of(CommandKey.VALUE), "" + 128);
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR), "" + ColorUtils.colorToHex(Color.TRANSPARENT));
			initElements.put(Command.of(CommandKey.BKGD_COLOR_CURSOR),
					"" + ColorUtils.colorToHex(ColorUtils.GRAY));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Pan Tilt"))
		{
			// The pan-tilt grid is a 255 dp square. xy is half its side, and both coordinates
			// subtract it to centre the grid.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 255,
					getResources().getDisplayMetrics());
			
			int xy = width / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.PAN_TILT));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.X), "" + (xCenter - xy));
			initElements.put(Command.of(CommandKey.Y), "" + (yCenter - xy));
			initElements.put(Command.of(CommandKey.GRID_SIZE), "" + width);
			// The pan-tilt value is two numbers separated by a comma, each starting at 128.
			initElements.put(Command.of(CommandKey.VALUE), "128,128");
			initElements.put(Command.of(CommandKey.GRID_COLOR), "" + ColorUtils.colorToHex(ColorUtils.GRAY));
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR), "" + ColorUtils.colorToHex(Color.TRANSPARENT));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Color Wheel"))
		{
			// The colour wheel is a 300 dp circle, centred the same way as the pan-tilt grid.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
					getResources().getDisplayMetrics());
			
			int xy = width / 2;
			
			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.COLOR_WHEEL));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.X), "" + (xCenter - xy));
			initElements.put(Command.of(CommandKey.Y), "" + (yCenter - xy));
			initElements.put(Command.of(CommandKey.DIAMETER), "" + width);
			// The wheel's starting value is given as three comma-separated numbers.
			initElements.put(Command.of(CommandKey.VALUE), "0,0,255");
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Label"))
		{
			// A label is 300 x 70 dp. VALUE and NAME both start as "Label", with the text centred
			// in its box.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
					getResources().getDisplayMetrics());

			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
					getResources().getDisplayMetrics());
			
			int x = xCenter - width / 2;
			
			int y = yCenter - height / 2;

			// create the element

			HashMap<Command, Object> initElements = new HashMap<Command, Object>();

			initElements.put(Command.of(CommandKey.ID), "" + id);
			initElements.put(Command.of(CommandKey.TYPE), Command.of(CommandKey.LABEL));
			initElements.put(Command.of(CommandKey.PAGE), "" + pageNumberCurrent);
			initElements.put(Command.of(CommandKey.X), "" + x);
			initElements.put(Command.of(CommandKey.Y), "" + y);
			initElements.put(Command.of(CommandKey.WIDTH), "" + width);
			initElements.put(Command.of(CommandKey.HEIGHT), "" + height);
			initElements.put(Command.of(CommandKey.VALUE), "Label");
			initElements.put(Command.of(CommandKey.NAME), "Label");
			initElements.put(Command.of(CommandKey.TEXT_POSITION), Command.of(CommandKey.CENTER_CENTER));
			initElements.put(Command.of(CommandKey.TEXT_COLOR), "" + ColorUtils.colorToHex(Color.WHITE));
			initElements.put(Command.of(CommandKey.BKGD_COLOR), "" + ColorUtils.colorToHex(Color.TRANSPARENT));

			pagesFragment.onAddElement(initElements);
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Page+"))
		{
			// The Page+ and Page- tools change the pages view directly and do not build an element
			// map.
			pagesFragment.pagesScroll.addPage();
		}
		else if (categoryViewClicked.getName().equalsIgnoreCase("Page-"))
		{
			pagesFragment.pagesScroll.removePage();
		}
	}

}
