package lordaZa.project.graphics.mainScreen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import lordaZa.project.R;
import lordaZa.project.graphics.mainScreen.fragments.MainPagerAdapter;
import lordaZa.project.tools.BitmapDecoder;

/**
 * Start screen, held by ID_MAIN_CONTAINER: a pager with the settings and the device list. The
 * device list is shown first; the pages fragment added to the same container later covers it.
 */
public class MainFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewPager pager = (ViewPager) inflater.inflate(R.layout.main_screen__pager, container, false);
		pager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
		pager.setCurrentItem(MainPagerAdapter.MIDDLE_PAGE);
		return pager;
	}

	/**
	 * Decodes a drawable resource, halving its size while both sides stay at least the requested
	 * ones. For example, a 1400 x 1400 image asked at 700 x 700 is decoded with a sample size of 2.
	 */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = BitmapDecoder.sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
