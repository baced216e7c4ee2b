package lordaZa.project.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes downloaded images, sampled down to about the size they are shown at.
 */
public class BitmapDecoder {

	/**
	 * Decodes data, halving it as long as it stays at least reqWidth x reqHeight. A size of 0 or
	 * less (a view not yet laid out) keeps the full size. Returns null when data is no image.
	 */
	public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
		if (data == null || data.length == 0) return null;

		// First pass reads only the size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) return null;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The power of two that halves the measured size as long as it stays at least reqWidth x
	 * reqHeight; 1 for a size of 0 or less. For example, 1000 x 800 shown at 200 x 200 gives 4
	 * (250 x 200).
	 */
	public static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}
}
