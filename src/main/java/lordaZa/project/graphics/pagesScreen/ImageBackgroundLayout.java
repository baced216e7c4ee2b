/*
 * Receives downloaded image bytes, decodes them to a bitmap scaled to this layout's current size,
 * and sets that bitmap as the layout's background on the UI thread.
 */
package lordaZa.project.graphics.pagesScreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RelativeLayout;

import java.net.URL;

import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.tools.BitmapDecoder;

public class ImageBackgroundLayout extends RelativeLayout implements
		DownloadCallback {
	private Context context;

	public ImageBackgroundLayout(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onDownloaded(byte[] imageBytes, URL url) {
		Bitmap bitmap = BitmapDecoder.decodeSampledBitmap(imageBytes,
				getWidth(), getHeight());
		// Decoding runs on the callback's thread, and only the background change is posted. The
		// context must be an Activity, or the cast throws ClassCastException.
		final Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		((Activity) this.context).runOnUiThread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				// setBackground needs API 16; older releases use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					setBackground(drawable);
				else
					setBackgroundDrawable(drawable);
			}

		});
	}

}
