package lordaZa.project.graphics.mainScreen.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of the main screen: the settings, then the device list. The device list is kept
 * statically so that leaving a device can refresh it.
 */
public class MainPagerAdapter extends FragmentPagerAdapter
{
	/**
	 * Position of the device list, the page shown first.
	 */
	public static final int MIDDLE_PAGE = 1;

	private static MiddleFragment middleFragment;

	public MainPagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position)
	{
		if (position == MIDDLE_PAGE)
		{
			middleFragment = new MiddleFragment();
			return middleFragment;
		}
		return new SettingsFragment();
	}

	@Override
	public int getCount()
	{
		return 2;
	}

	public static Fragment getMiddleFragment()
	{
		return middleFragment;
	}
}
