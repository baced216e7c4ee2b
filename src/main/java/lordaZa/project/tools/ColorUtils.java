package lordaZa.project.tools;

import android.graphics.Color;

/**
 * Colours as the elements store them: strings "#AARRGGBB" (or "#RRGGBB", read as opaque).
 */
public class ColorUtils {

	/**
	 * Default colour of cursors, knobs and released buttons.
	 */
	public static final int GRAY = Color.GRAY;

	/**
	 * Default colour of pressed buttons, the "#FF7000" of the colour favourites.
	 */
	public static final int ORANGE = 0xFFFF7000;

	/**
	 * Share of white (first shade) or black (second shade) mixed into a colour by
	 * getGradientColors.
	 */
	private static final float SHADE = 0.3f;

	/**
	 * Reads "#RRGGBB" or "#AARRGGBB" (and the colour names Color knows). Throws
	 * IllegalArgumentException for anything else.
	 */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}

	/**
	 * Writes the colour with its alpha, as "#AARRGGBB", so parseColor gives it back unchanged,
	 * transparency included.
	 */
	public static String colorToHex(int color) {
		return String.format("#%08X", color);
	}

	/**
	 * Two shades of the colour for a gradient: a lighter one first, then a darker one. The alpha
	 * is kept.
	 */
	public static int[] getGradientColors(int color) {
		return new int[]{mix(color, 255, SHADE), mix(color, 0, SHADE)};
	}

	/**
	 * Moves each channel of color the given share of the way to target.
	 */
	private static int mix(int color, int target, float share) {
		return Color.argb(Color.alpha(color),
				(int) (Color.red(color) + (target - Color.red(color)) * share),
				(int) (Color.green(color) + (target - Color.green(color)) * share),
				(int) (Color.blue(color) + (target - Color.blue(color)) * share));
	}
}
