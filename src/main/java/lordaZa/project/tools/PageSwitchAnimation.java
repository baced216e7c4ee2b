/*
 * Animates a ViewSwitcher's layout height and the alpha of the view it runs on, over 300 ms. Each
 * direction gets its own instance from a factory. setFullHeight must give the target height before
 * the animation starts. setInverted chooses whether the height opens or closes, separately from
 * whether the alpha fades in or out.
 */
package lordaZa.project.tools;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewSwitcher;

/**
 * Flip animation of a ViewSwitcher that also opens or closes the switcher: inverted, its height
 * grows from nothing to the full height (a view slides in, showNext); not inverted, it shrinks
 * back (showPrevious). The expand animation fades in the view being shown, the collapse
 * animation fades out the view being hidden.
 */
public class PageSwitchAnimation extends Animation {

	private static final long DURATION = 300;

	private ViewSwitcher switcher;
	private boolean expand;
	private boolean inverted = false;
	/**
	 * If setFullHeight is never called this stays 0, and the height is held at 1 px for the whole
	 * animation.
	 */
	private int fullHeight = 0;

	private PageSwitchAnimation(ViewSwitcher switcher, boolean expand) {
		this.switcher = switcher;
		this.expand = expand;
		setDuration(DURATION);
	}

	/**
	 * The animation of the view coming in.
	 */
	public static PageSwitchAnimation createExpand(ViewSwitcher switcher) {
		return new PageSwitchAnimation(switcher, true);
	}

	/**
	 * The animation of the view going out.
	 */
	public static PageSwitchAnimation createCollapse(ViewSwitcher switcher) {
		return new PageSwitchAnimation(switcher, false);
	}

	public void setFullHeight(int fullHeight) {
		this.fullHeight = fullHeight;
	}

	public void setInverted(boolean inverted) {
		this.inverted = inverted;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// open runs from 0 to 1 when inverted and from 1 to 0 otherwise. With fullHeight 400 and
		// interpolatedTime 0.25, the height is 100 px inverted and 300 px not.
		float open = inverted ? interpolatedTime : 1 - interpolatedTime;
		ViewGroup.LayoutParams params = switcher.getLayoutParams();
		if (params != null) {
			// Never below 1 px: a switcher of height 0 draws no child, so a later flip would not
			// run its animations.
			params.height = Math.max(1, (int) (fullHeight * open));
			switcher.requestLayout();
		}
		// The alpha follows expand, not inverted, so the fade and the resize are chosen
		// separately.
		t.setAlpha(expand ? interpolatedTime : 1 - interpolatedTime);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
