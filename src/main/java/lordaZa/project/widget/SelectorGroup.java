/*
 * A group view that keeps an ordered list of child elements and tracks the selected child by its
 * index, stored as the group's value text. selectChild, called with a touched child, and
 * setValueFromMap, called with incoming values, both set the matching child's value to "1" and
 * every other child's to "0"; only selectChild then sends the event. setLayer queues a download of
 * the background image, and onDraw paints the background colour and, once onDownloaded has decoded
 * it, that image.
 */
package lordaZa.project.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.tools.BitmapDecoder;
import lordaZa.project.tools.ColorUtils;

public class SelectorGroup extends ElementView implements DownloadCallback {

	/**
	 * List order sets each child's index, which is the group value; indexOf finds the first
	 * occurrence, so a child added twice only matches at its first position.
	 */
	private ArrayList<ElementView> children;	
	
	private Paint paint;
	
	private Rect viewBounds;
	private Bitmap backgroundBitmap;
	private URL backgroundUrl;
	
	public SelectorGroup(Context context) {
		super(context);
		init(null, 0);
	}

	@SuppressWarnings("unused")
	public void init(AttributeSet attrs, int defStyle) {
		paint = new Paint();
		paint.setAntiAlias(true);
		children = new ArrayList<>();
	}

	@Override
	public void setValueFromMap(HashMap<Command, Object> valuesMap) {
		postInvalidate();
		// -1 matches no child, so a missing or non-numeric value sets every child to "0".
		int value = -1;
		String valueString = (String) valuesMap.get(Command.of(CommandKey.VALUE));
		if (valueString != null) {
			setValue(valueString);
			try {
				value = Integer.parseInt(getValue());
			} catch (Exception e) {
			}
		}
		for(ElementView e : children) {
			if (children.indexOf(e) == value) {
				e.setValue("1");
			} else {
				e.setValue("0");				
			}
			postInvalidate();
		}
	}

	@Override
	public void onDownloaded(byte[] bitmapBuffer, URL url) {
		if (url.equals(backgroundUrl)) {
			backgroundBitmap = BitmapDecoder.decodeSampledBitmap(bitmapBuffer, getWidth(), getHeight());
		}
		postInvalidate();
	}

	public void addChild(ElementView elementView) {
		children.add(elementView);		
	}
	
	public void selectChild(ElementView element, MotionEvent event) {
		// An element that is not in the list gives indexOf -1, stored as "-1", which leaves every
		// child unselected.
		setValue("" + children.indexOf(element));
		int index = -1;
		try {
			index =  Integer.parseInt(getValue());			
		} catch (Exception e) {
		}
		for(ElementView e : children) {
			if (children.indexOf(e) == index) {
				e.setValue("1");
			} else {
				e.setValue("0");				
			}
		}
		// The event is sent only after every child value has been updated.
		sendEventAction(event);
	}
	
	int getBackgroundColor() {
		Object rawValue = getProperty(Command.of(CommandKey.BKGD_COLOR));
		if (rawValue != null) {
			return ColorUtils.parseColor((String)rawValue);
		}
		// 0 is fully transparent, so no background colour is painted when none is set.
		return 0;
	}
	
	public ArrayList<ElementView> getChildsElements() {
		// The live list is returned, so a caller that adds or removes items changes the indices
		// used for selection.
		return children;
	}
	
	@Override
	public List<Command> getGraphicsCommands() {
		// Returns an empty list instead of extending the parent's, so the group offers no graphics
		// commands.
		return new ArrayList<>();
	}
	
	public Integer getIntegerValue() {
		try {
			return Integer.parseInt(getValue());
		} catch ( Exception e) {
			// An unset or non-numeric value reads as -1, the same no-selection index that the
			// selection loops use.
			return -1;
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(getBackgroundColor());
		// The bounds are fixed at the size of the first draw, and later size changes do not update
		// them.
		if (viewBounds == null) {
			viewBounds = new Rect(0, 0, getWidth(), getHeight());
		}
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap,null,viewBounds, paint);
		}
		
	}
	
	@Override
	public void setLayer(HashMap<Command, Object> values) {
		super.setLayer(values);
		if (getProperty(Command.of(CommandKey.BKGD_IMG)) != null) {
			try {
				backgroundUrl = new URL((String) getProperty(Command.of(CommandKey.BKGD_IMG)));
				// The result arrives through onDownloaded, which decodes it only when the URL
				// equals backgroundUrl.
				DownloadManager.getInstance().enqueue(backgroundUrl,this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

}
