package lordaZa.project.quickactions;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.tools.CircleView;
import lordaZa.project.tools.ColorUtils;
import lordaZa.project.widget.ElementView;

/**
 * Editor for a color property: a seek bar runs through gradients between neighbouring preset
 * colors, and five favourite circles apply stored colors. The fifth always applies transparency.
 */
public class ColorEditorView extends QuickActionView implements 
		SeekBar.OnSeekBarChangeListener, View.OnLongClickListener,
		View.OnClickListener {

	private int[] presetColors;
	private CircleView previewView;
	private CircleView favouriteView1;
	private CircleView favouriteView2;
	private CircleView favouriteView3;
	private CircleView favouriteView4;
	private CircleView favouriteView5;
	private SharedPreferences prefs;
	private SeekBar seekBar;

	public ColorEditorView(Context context, ElementView controller,
			Command action) {
		super(context, controller, action);
		setOrientation(LinearLayout.VERTICAL);
		prefs = context.getSharedPreferences("COLOR_CHOOSER_PREF",
				Context.MODE_PRIVATE);
		
		// Nine presets give eight gradients of 12 progress steps each (100 / 8). Every preset has
		// alpha ff and each channel 00 or ff, which the digit-wise mixing in progressToColor
		// relies on. Red appears twice, so the bar runs red to magenta, then red to black to
		// white.
		presetColors = new int[]{ Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
				Color.RED, Color.BLACK, Color.WHITE };
		
		/** inflate general layout for element specific editors */
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
		.inflate(R.layout.quick_actions__editor_view__color, this);
		
		/** set label of the ColorEditor View */
		((TextView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_TEXT))
				.setText(action.getId());
		
		seekBar = (SeekBar) layout
		.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_SEEKBAR);
		// The listener is attached before the initial setProgress below; it writes back only the
		// user's own moves, so opening the editor leaves the stored color as it is.
		seekBar.setOnSeekBarChangeListener(this);
		
		previewView = (CircleView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_SEEKBAR_COLOR);
		
		favouriteView1 = (CircleView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_1);
		favouriteView1.setOnLongClickListener(this);
		favouriteView1.setOnClickListener(this);
		
		favouriteView2 = (CircleView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_2);
		favouriteView2.setOnLongClickListener(this);
		favouriteView2.setOnClickListener(this);
		
		favouriteView3 = (CircleView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_3);
		favouriteView3.setOnLongClickListener(this);
		favouriteView3.setOnClickListener(this);
		
		favouriteView4 = (CircleView) layout
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_4);
		favouriteView4.setOnLongClickListener(this);
		favouriteView4.setOnClickListener(this);
		
		favouriteView5 = (CircleView) layout// the fifth favourite makes the element transparent
				.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_5);
		favouriteView5.setOnLongClickListener(this);
		favouriteView5.setOnClickListener(this);

		// read current Color
		int img_Color;
		int position;	
		String storedColor = (String) controller
				.getProperty(action);
		/** get current text color and set actual color preview */
		if (action.equals(Command.of(CommandKey.TEXT_COLOR))) {// is the action the color of the text   
			// The text color is read from the element, not from the stored property.
			img_Color = controller.getTextColor();
			position = colorToProgress(img_Color);//set position of the seekbar 
		} else {
			if (storedColor != null) {
				img_Color = ColorUtils.parseColor(storedColor);//get color from hex value
				position = colorToProgress(img_Color);//set position of the seekbar
				// For a transparent color only the flag is set; the preview color and the seek bar
				// stay untouched below.
				if (img_Color == Color.TRANSPARENT) {
					previewView.setTransparant(true);
				}
			} else {
				img_Color = Color.RED;// no color stored yet: default to red
				position = colorToProgress(img_Color);// set position of the seekbar
			}

		}
		/** sets the actual color to the preview and the seekbar */
		if (img_Color != Color.TRANSPARENT) {
			previewView.setBackgroundColor(img_Color);
			seekBar.setProgress(position);
		}

		/** the favorite colors are saved per action (key = "FavouriteN" + action) */
		loadFavourites();
	}

	/**
	 * converts a single hex digit of a String to the int represented.
	 * 
	 * @param hexSymbol
	 *            char of hex
	 * @return the corresponding int (0..15) to the hex Value
	 */
	private static int hexDigitValue(char hexSymbol) {
		if (hexSymbol >= '0' && hexSymbol <= '9') {
			return hexSymbol - '0';
		} else if (hexSymbol >= 'A' && hexSymbol <= 'F') {
			return hexSymbol - 'A' + 10;
		} else if (hexSymbol >= 'a' && hexSymbol <= 'f') {
			return hexSymbol - 'a' + 10;
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * converts a progress of a seekbar to a color
	 * 
	 * @param progress
	 *            Progress of SeekBar
	 * @return color equivalent to progress
	 */
	private int progressToColor(int progress) {
		String startColor, endColor, midColorRaw, midColor;
		int startID, progressNew, scalefactor;
		// With 9 presets, scalefactor = 100 / 8 = 12, and each gradient takes 12 steps, as in
		// colorToProgress. Example: progress 50 gives startID 50 / 12 = 4 (blue to magenta) and
		// progressNew 50 - 48 = 2. The channel becomes 2 * 21 = 42 = "2a", so the color is
		// "ff2a00ff".
		scalefactor = 100 / (presetColors.length - 1);

		// CASE: 100% --> set it to first color of last gradient
		startID = progress / scalefactor;
		// Progress 96 to 100 gives startID 8, which has no following color, so it is moved into
		// gradient 7.
		if (startID == presetColors.length - 1) {
			startID -= 1;
		}
		
		// progress inside the current gradient
		progressNew = progress - (scalefactor * startID);

		// gradients with a falling color channel run in reverse
		if (startID < 6 && startID % 2 != 0 || startID == 6) {
			// Gradients 1, 3, 5 and 6 lower a channel (yellow to green, cyan to blue, magenta to
			// red, red to black), so their step is mirrored.
			progressNew = scalefactor - progressNew;
		}
		
		// CASE: progress is pushed to negative or too high, clamp it into the gradient
		while (progressNew < 0) {
			progressNew += 1;
		}
		while (progressNew > scalefactor) {
			progressNew -= 1;
		}

		// set start and endColors of gradient
		startColor = Integer.toHexString(presetColors[startID]);
		endColor = Integer.toHexString(presetColors[startID + 1]);

		// proportional raise of 0-255 numeration
		midColorRaw = Integer.toHexString(progressNew * (255 / scalefactor));

		// if it is not Hex_value.lenght == 2, front zero has to get added
		if (midColorRaw.length() == 1) {
			// Integer.toHexString drops leading zeros. The channel must be two digits because it
			// replaces both digits of the changing channel.
			midColorRaw = "0" + midColorRaw;
		}

		// colors that are changing (bc of gradients) must be mixed
		midColor = "";
		// Digits that agree in both end colors are kept. A differing digit starts a changing
		// channel: both of its digits are replaced by the mixed value, and the second is skipped.
		// Black to white changes all three channels and so yields gray.
		for (int i = 0; i < startColor.length(); i++) {
			if (startColor.charAt(i) == endColor.charAt(i)) {
				midColor += startColor.charAt(i);
			} else {
				midColor += midColorRaw.charAt(0);
				midColor += midColorRaw.charAt(1);
				i++;
			}
		}
		// Opaque colors such as "ffff2a00" exceed int range, so they are parsed as long and
		// narrowed back to the same 32 bits.
		return (int) Long.parseLong(midColor, 16);
	}

	/***
	 * converts a color to the seekbar progress that fits it best
	 * 
	 * @param color
	 *            color to find on the seekbar
	 * @return progress of the seekbar
	 */
	private int colorToProgress(int color) {
		int progress, offset, indexStart;
		int half, gradients;
		boolean increase;
		String colorString;

		gradients = presetColors.length - 1;
		progress = half = 100 / gradients;// progress width of one gradient

		/* case: transparent */
		if (color == Color.TRANSPARENT) {
			// Integer.toHexString(0) is "0". xorHex needs a string as long as the 8-digit presets,
			// so transparent is spelled out.
			colorString = "00000000";
		} else {
			colorString = Integer.toHexString(color);
		}

		/* find the gradient that contains the color */
		indexStart = 0;
		// The first gradient whose fixed digits match wins; a color that matches none falls back
		// to gradient 0. Example: orange "ffff7000" matches red to yellow, whose fixed digits are
		// "ffff..00".
		for (int index = 0; index < presetColors.length - 1; index++) {// walks through all preset colors in my array, but the end
			if (isHexMatch(Integer.toHexString(presetColors[index]),
					Integer.toHexString(presetColors[index + 1]), colorString)) {
				indexStart = index;
				break;
			}
		}
		progress *= indexStart;
		// Colors are compared as signed ints. increase tells whether the color lies above the
		// value at the gradient start.
		increase = progressToColor(progress) < color;

		/** gets progress that fits the color best*/
		for (offset = progress; offset <= progress + half; offset++) {
			// Scans the gradient's 12 steps and its end (the next gradient's start) and stops at
			// an exact match or where the gradient has passed the color.
			if (color == progressToColor(offset)) {
				break;
			}
			if (increase
					&& color < progressToColor(offset)
					|| !increase
					&& color > progressToColor(offset)) {// the gradient has passed the color
				break;
			}
		}
		// no step matched: take the last step of the gradient
		if (offset > progress + half) {
			offset--;
		}
		return offset;
	}

	/****
	 * Checks if a color lies on the gradient between two colors by comparing their ARGB hex digits.
	 * 
	 * @param color1_Hex
	 *            Hex_Value of (first) color
	 * @param color2_Hex
	 *            Hex_Value of (second) color
	 * @param colorToCompare
	 *            Hex_Vlue that is compared to 1st and 2nd color
	 * @return true if every digit in which both colors agree also matches
	 * 		   the colorToCompare and there is at least one such digit, otherwise false.
	 */
	private boolean isHexMatch(String color1_Hex, String color2_Hex,
			String colorToCompare) {
		/*
		 * KNOW: Hex Values are 8 digit and in ARGB order (yes, Alpha is first)
		 */
		String color1changed, color2changed;

		/**
		 * xor with the colorToCompare: digits that match become 0
		 */
		// FIRST COLOR
		color1changed = xorHex(color1_Hex , colorToCompare);
		// SECOND COLOR
		color2changed = xorHex(color2_Hex , colorToCompare);
		/**
		 * perform a xor Operation with color1 changed and color2 changed as Strings
		 * 
		 * --> digits in which both colors agree become 0
		 */
		String colorsXor = xorHex(color1changed , color2changed);

		/**
		 * every digit in which both colors agree has to match the colorToCompare
		*/
		boolean isMatch = false;
		// The xor of both xors equals color1 xor color2, so a '0' marks a digit where the two
		// colors agree. At each such digit both xors must be '0'.
		for (int i = 0; i < colorsXor.length(); i++) {
			if (colorsXor.charAt(i) == '0') {
				if (color1changed.charAt(i) == '0'
						&& '0' == color2changed.charAt(i)) {
					isMatch = true;
				} else {
					isMatch = false;
					break;// exit the for-loop
				}
			}
		}
		// False also when the two colors agree in no digit.
		return isMatch;
	}

	/**
	 * set color of favourites field by either saveInfo or default colors (when first called)
	 */
	private void loadFavourites() {
		// store the default favourites on first use
		if (prefs.getInt("Favourite1" + action.toString(), Integer.MAX_VALUE) == Integer.MAX_VALUE) {
			// Only Favourite1 is checked against the Integer.MAX_VALUE marker, so all five
			// defaults are written together. Keys end in action.toString(), so each action has its
			// own set.
			prefs.edit().putInt(
					"Favourite1" + action.toString(),
					Color.WHITE).commit();
			prefs.edit().putInt(
					"Favourite2" + action.toString(),
					Color.GRAY).commit();
			prefs.edit().putInt(
					"Favourite3" + action.toString(),
					ColorUtils.ORANGE).commit();
			prefs.edit().putInt(
					"Favourite4" + action.toString(),
					Color.BLUE).commit();
			prefs.edit().putInt(
					"Favourite5" + action.toString(),
					Color.TRANSPARENT).commit();
		}
		// The fallbacks repeat the defaults stored above.
		favouriteView1
				.setBackgroundColor(prefs.getInt("Favourite1"
						+ action.toString(),Color.WHITE));
		favouriteView2
				.setBackgroundColor(prefs.getInt("Favourite2"
						+ action.toString(),Color.GRAY));
		favouriteView3
				.setBackgroundColor(prefs.getInt("Favourite3"
						+ action.toString(),ColorUtils.ORANGE));
		favouriteView4
				.setBackgroundColor(prefs.getInt("Favourite4"
						+ action.toString(),Color.BLUE));
		favouriteView5
				.setBackgroundColor(prefs.getInt("Favourite5"
						+ action.toString(),Color.TRANSPARENT));
	}

	private char hexDigitChar(int digit) {
		if (digit < 0 || digit > 15) {
			throw new IllegalArgumentException();
		}

		// Produces uppercase digits. hexDigitValue reads both cases, so results can be fed back
		// into xorHex.
		return "0123456789ABCDEF".charAt(digit);
	}

	/**
	 * Works over number1's length, so number2 must be at least as long. Any non-hex digit throws
	 * IllegalArgumentException.
	 */
	String xorHex(String number1, String number2) {
		// Approach: perform a xor Operation with number1 and
		// number2 digit by digit as Strings
		int count = number1.length();
		
		char[] result = new char[count];

		for (int cnt = 0; cnt < count; cnt++) {
			int val1 = hexDigitValue(number1.charAt(cnt));
			int val2 = hexDigitValue(number2.charAt(cnt));
			int xor = val1 ^ val2;
			result[cnt] = hexDigitChar(xor);
		}
		return new String(result);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	//picks a color when you click somewhere in the seekbar
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser){

		// Only the user's moves reach the controller; a setProgress from the code (opening the
		// editor, a favourite) stores nothing here. Each move clears transparency and stores the
		// color as hex on the controller.
		if (!fromUser) return;
		previewView.setTransparant(false);
		previewView.setBackgroundColor(progressToColor(seekBar.getProgress()));// set picked color
		controller.setProperty(
				action,
				ColorUtils.colorToHex(progressToColor(seekBar.getProgress())));
		
		controller.postInvalidate();
	}
	
	// apply the clicked favourite color
	@Override
	public void onClick(View v) {
		
		// Favourites 1 to 4 store the favourite itself; setProgress only moves the seek bar to
		// the nearest position.
		if (v.equals(favouriteView1)) {
			previewView.setTransparant(false);
			int color = prefs.getInt("Favourite1" + action.toString(),Color.WHITE);
			int position = colorToProgress(color);
			previewView.setBackgroundColor(color);
			seekBar.setProgress(position);
			controller.setProperty(action, ColorUtils.colorToHex(color));
		} else if (v.equals(favouriteView2)) {
			previewView.setTransparant(false);
			int color = prefs.getInt("Favourite2" + action.toString(),Color.GRAY);
			int position = colorToProgress(color);
			previewView.setBackgroundColor(color);
			seekBar.setProgress(position);
			controller.setProperty(action, ColorUtils.colorToHex(color));
		} else if (v.equals(favouriteView3)) {
			previewView.setTransparant(false);
			int color = prefs.getInt("Favourite3" + action.toString(),ColorUtils.ORANGE);
			int position = colorToProgress(color);
			previewView.setBackgroundColor(color);
			seekBar.setProgress(position);
			controller.setProperty(action, ColorUtils.colorToHex(color));
		} else if (v.equals(favouriteView4)) {
			previewView.setTransparant(false);
			int color = prefs.getInt("Favourite4" + action.toString(),Color.BLUE);
			int position = colorToProgress(color);
			previewView.setBackgroundColor(color);
			seekBar.setProgress(position);
			controller.setProperty(action, ColorUtils.colorToHex(color));
		} else if (v.equals(favouriteView5)) {
			// Favourite 5 applies transparency whatever color it shows, and leaves the seek bar
			// where it is.
			previewView.setTransparant(true);	
			controller.setProperty(action,
					ColorUtils.colorToHex(Color.TRANSPARENT));
		}
		controller.postInvalidate();
	}

	//stores the seekbar color as favourite and sets the icon color
	@Override
	public boolean onLongClick(View v) {
		// Favourite 5 has no branch here, so a long press cannot overwrite it.
		int color = progressToColor(seekBar.getProgress());
		
		if (v.equals(favouriteView1)) {
			v.setBackgroundColor(color);
			prefs.edit().putInt("Favourite1" + action.toString(), color)
					.commit();
		} else if (v.equals(favouriteView2)) {
			v.setBackgroundColor(color);
			prefs.edit().putInt("Favourite2" + action.toString(), color)
					.commit();
		} else if (v.equals(favouriteView3)) {
			v.setBackgroundColor(color);
			prefs.edit().putInt("Favourite3" + action.toString(), color)
					.commit();
		} else if (v.equals(favouriteView4)) {
			v.setBackgroundColor(color);
			prefs.edit().putInt("Favourite4" + action.toString(), color)
					.commit();
		}
		// Returning false leaves the long press unconsumed, so the release can still run onClick
		// and apply the new favourite.
		return false;
	}


}
