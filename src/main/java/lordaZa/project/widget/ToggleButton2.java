/*
 * Draws a button element in an up or a down look, using downloaded images when present and
 * otherwise a color gradient, and turns touches into value changes and event actions. Bistate
 * buttons flip between "0" and "1" on each press. Momentary buttons go to "1", or to "-1" while
 * lagging, on press; values that arrive during a press are held in pendingValue and applied on
 * release. setLayer starts image downloads that onDownloaded routes by URL, and sendEventAction
 * goes through a master SelectorGroup when one is configured.
 */
package lordaZa.project.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.tools.BitmapDecoder;
import lordaZa.project.tools.ColorUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class ToggleButton2 extends ElementView implements DownloadCallback {

    private Paint paint;
    private RectF viewBounds;
    private GradientDrawable gradient;
    /**
     * Given in dp here and converted to pixels once in init, e.g. 10 dp at density 2.0 becomes 20
     * px.
     */
    private float cornerRadius = 10;
    /**
     * Color the current gradient was built for; it starts at 0, so a computed color of 0 keeps the
     * drawable loaded in init.
     */
    private int currentColor;

    // background picture
    private Bitmap imageUp 			 = null;
    private Bitmap imageDown		 = null;

    // urls
    private URL backgroundUrl;
    private URL backgroundUpUrl;
    private URL backgroundDownUrl;


    /**
     * Value stored by setValue while pressed and applied on release; it stays "-1" if nothing
     * arrives during the press.
     */
    private String pendingValue 	= "-1";
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while it is set, setValue only
     * updates pendingValue.
     */
    private boolean pressed 		= false;

    public ToggleButton2(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * Picks the up color for value "0" and the down color for "1", and rebuilds the gradient only
     * when that color differs from currentColor. For "1" the first two gradient colors are
     * swapped, so the shading runs the other way.
     */
    private void updateGradient(){
        int color = getResources().getColor(R.color.LordaZaDefaultColor1);
        try{

            if(Integer.parseInt(getValue()) == 0)
                color = getBackgroundColorUp();

            else if(Integer.parseInt(getValue()) == 1)
                color = getBackgroundColorDown();

        }catch(Exception e){
            Log.e("error", Log.getStackTraceString(e));
        }
        if(color != currentColor){
            int colors[] = ColorUtils.getGradientColors(color);
            if(getValue().equals("1")){
                int toReplace = colors[0];
                colors[0] = colors[1];
                colors[1] = toReplace;
            }
            gradient = new  GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            currentColor = color;
        }
    }

    public void init(AttributeSet attrs, int defStyle) {
        cornerRadius =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadius, getResources().getDisplayMetrics());
        // This resource drawable is used until updateGradient first builds one from a property
        // color.
        gradient = (GradientDrawable) getContext().getResources().getDrawable(R.drawable.shape_gradiant__button_gradiant);
        viewBounds 	   = new RectF();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /*
#########################################################################
																Events
#########################################################################
*/
    @Override
    public void sendEventAction(MotionEvent event){
        // Looking up the master group also registers this button as its child, and the group then
        // handles the event instead of the parent class.
        if(getMasterGroup() != null)
            getMasterGroup().selectChild(this, event);
        else
            super.sendEventAction(event);
    }
    //#end Events#############################################################
    /*
    #########################################################################
                                                                Downloads
    #########################################################################
    */
    @Override
    public void onDownloaded(byte[] datas, URL url)
    {
        // URLs are compared with the fields set in setLayer to decide which image the data belongs
        // to; an image for BKGD_IMG fills both states. Images are decoded to the view's current
        // size.
        if (url.equals(backgroundUpUrl))
            imageUp = BitmapDecoder.decodeSampledBitmap(datas, getWidth(), getHeight());

        else if (url.equals(backgroundDownUrl))
            imageDown = BitmapDecoder.decodeSampledBitmap(datas, getWidth(), getHeight());

        else if (url.equals(backgroundUrl)) {
            imageUp = BitmapDecoder.decodeSampledBitmap(datas, getWidth(), getHeight());
            imageDown = BitmapDecoder.decodeSampledBitmap(datas, getWidth(), getHeight());
        }

        // postInvalidate works from any thread; it schedules a redraw on the UI thread.
        postInvalidate();
    }
//#end Downloads############################################################
/*
#########################################################################
																Setters
#########################################################################
*/
    /**
     * @param value
     * 		value set directly, bypassing the pending value of a pressed button
     */
    public void setRawValue(String value)
    {
        // Calls the parent setter directly, so the value is applied even while pressed instead of
        // going to pendingValue.
        super.setValue(value);
    }

    //#end Setters###############################################################
    /*
    #########################################################################
                                                                    Getters
    #########################################################################
    */
// is bistate
    public boolean isBistate() { Object i = getProperty(Command.of(CommandKey.IS_BISTATE)); return i != null ? ((String)i).equalsIgnoreCase("1") : false; }
    // background color down
    int getBackgroundColorDown() { Object i = getProperty(Command.of(CommandKey.BKGD_COLOR_DOWN)); return i != null ? ColorUtils.parseColor((String) i) :getResources().getColor(R.color.LordaZaDefaultColor2); }
    // background color up
    int getBackgroundColorUp() { Object i = getProperty(Command.of(CommandKey.BKGD_COLOR_UP)); return i != null ? ColorUtils.parseColor((String) i) :getResources().getColor(R.color.LordaZaDefaultColor1); }
    // commands
    @Override
    public List<Command> getGraphicsCommands()
    {
        // Adds to the parent's list. Command.of returns the shared registry instance, so setId and
        // setState here change the same object that every other caller of that key sees.
        List<Command> commands = super.getGraphicsCommands();
        Command command = null;
        // text color
        command = Command.of(CommandKey.TEXT_COLOR);
        command.setId(R.string.TEXT_COLOR); 					// id
        command.setState(3);						// state
        commands.add(command);

        // background color down
        command = Command.of(CommandKey.BKGD_COLOR_DOWN);
        command.setId(R.string.BACKGROUND_COLOR_DOWN); 					// id
        command.setState(3);						// state
        commands.add(command);

        // background color up
        command = Command.of(CommandKey.BKGD_COLOR_UP);
        command.setId(R.string.BACKGROUND_COLOR_UP); 					// id
        command.setState(3);						// state
        commands.add(command);

        return commands;
    }
    // master group
    SelectorGroup getMasterGroup()
    {
        // The property holds the master element's id as a numeric string, and Integer.valueOf
        // throws NumberFormatException if it is not one. The element is searched for on this
        // button's page.
        Object i = getProperty(Command.of(CommandKey.MASTER_GROUP));
        if(i != null)
        {
            int id = Integer.valueOf((String) i);
            ElementView master =  SceneManager.getInstance().findElement(id, getIdPage());
            if(master instanceof SelectorGroup)
            {
                SelectorGroup masterGroup = (SelectorGroup) master;
                // Registers this button on the first lookup after the group exists; the contains
                // check stops it from being added twice.
                if(!masterGroup.getChildsElements().contains(this))
                    masterGroup.addChild(this);
                return masterGroup;
            }
        }
        return null;
    }
    @Override
    public String getValue()
    {
        // Normalizes the stored value so callers see only "0" or "1". Null and anything but "1"
        // (ignoring case), e.g. "-1" or "2", read as "0".
        String value = super.getValue();

        // check null
        if(value == null)
            return "0";

        // compare
        if(value.equalsIgnoreCase("1"))
            return "1";

            // default
        else
            return "0";
    }

    //############################ end getters ##################################
    /*
    #########################################################################
                                                                        Draw
    #########################################################################
    */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The handle area is the top-right corner, sized defaultWidth by defaultHeight, e.g. width
        // 200 and defaultWidth 40 give x from 160 to 200.
        bounds.set(getWidth() - defaultWidth, 0, getWidth(), defaultHeight);
        viewBounds.set(0,0,getWidth(),getHeight());
        // Stays true when the image for the current state is missing, so the gradient and border
        // are drawn instead.
        boolean fallback = true;

        // fill background
        paint.setStyle(Paint.Style.FILL);

        try
        {
            if(Integer.parseInt(getValue()) == 0)
            {
                if(imageUp != null)
                {
                    canvas.drawBitmap(imageUp, null, viewBounds, null);
                    fallback = false;
                }

            }

            else if(Integer.parseInt(getValue()) == 1)
            {
                if(imageDown != null)
                {
                    canvas.drawBitmap(imageDown, null, viewBounds, null);
                    fallback = false;
                }
            }

            else
                fallback = false;
        }catch(Exception e){}

        // On fallback
        if(fallback )
        {
            updateGradient();
            gradient.setBounds((int)viewBounds.left, (int)viewBounds.top, (int)viewBounds.right, (int)viewBounds.bottom);
            gradient.setCornerRadius(cornerRadius);
            gradient.draw(canvas);

            // Clears any shader before stroking a 1 px white rounded border over the gradient.
            paint.setShader(null);
            // border
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(viewBounds, cornerRadius, cornerRadius, paint);
        }

        // text paint
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getTextSize());
        paint.setShader(null);
        paint.setColor(getTextColor());
        // The baseline sits a third of the text size below the middle to roughly center the text,
        // e.g. height 100 and size 30 put it at y = 60.
        canvas.drawText(getName(), getWidth() / 2, getHeight() / 2 + paint.getTextSize() / 3, paint);

        // no selected device, no handle
        if(DiscoveryManager.selectedDevice == null)
            return ;

        // draw handle
        if(DiscoveryManager.selectedDevice.isReady() && PagesFragment.getStatusBarFragment().isLocked())
            canvas.drawBitmap(handleBitmap, null, bounds, null);
    }
    //########################### end onDraw ##################################
/*
#########################################################################
																Touch
#########################################################################
*/

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When the parent does not accept the touch, the event is still consumed but the value is
        // left unchanged.
        if(!super.onTouchEvent(event))
            return true;

        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // setValue here runs before pressed is set, so the new value reaches the parent at
            // once rather than pendingValue.
            if(isBistate())
            {
                if(getValue().equalsIgnoreCase("0"))
                    setValue("1");
                else
                    setValue("0");
            }
            else
            {
                // Clearing the pending value records that nothing has arrived yet in this press; a
                // lagging button shows "-1", which getValue reads as "0".
                pendingValue	= "-1";
                if(isLagging())
                    setValue("-1");
                else
                    setValue("1");
            }
            pressed = true;
            sendEventAction(event);
        }

        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Cleared before setValue so the released value reaches the parent instead of being
            // buffered again.
            pressed = false;
            if(!isBistate())
            {
                // If nothing arrived during a lagging press the button shows "1"; otherwise the
                // pending value is applied. For example, with no arrival and no lag, "-1" is
                // stored and reads as "0", which releases the button. Bistate buttons keep their
                // value on release.
                if(pendingValue.equals("-1") && isLagging())
                    setValue("1");
                else
                    setValue(pendingValue);
            }
            sendEventAction(event);
        }

        return true;
    }
    //#end onTouchEvent############################################################
/*
#########################################################################
																Setters
#########################################################################
*/
    @Override
    public void setLayer(HashMap<Command, Object> layer)
    {
        // The parent applies the layer first. Then each image key that is present starts a
        // download with this as callback, and a malformed URL is printed and that image skipped.
        // The URL fields are kept so onDownloaded can tell the images apart.
        super.setLayer(layer);

        // download image up
        if (layer.get(Command.of(CommandKey.BKGD_IMG_UP)) != null) {
            try
            {
                backgroundUpUrl = new URL((String) layer.get(Command.of(CommandKey.BKGD_IMG_UP)));
                DownloadManager.getInstance().enqueue(backgroundUpUrl, this);
            }catch(MalformedURLException e){e.printStackTrace();}
        }

        // download image down
        if (layer.get(Command.of(CommandKey.BKGD_IMG_DOWN)) != null) {
            try
            {
                backgroundDownUrl = new URL((String) layer.get(Command.of(CommandKey.BKGD_IMG_DOWN)));
                DownloadManager.getInstance().enqueue(backgroundDownUrl, this);
            }catch(MalformedURLException e){e.printStackTrace();}
        }

        // download image
        if (layer.get(Command.of(CommandKey.BKGD_IMG)) != null) {
            try
            {
                backgroundUrl = new URL((String) layer.get(Command.of(CommandKey.BKGD_IMG)));
                DownloadManager.getInstance().enqueue(backgroundUrl, this);
            }catch(MalformedURLException e){e.printStackTrace();}
        }
        }
        /**
         * @param value
         * 			value kept pending while the button is pressed
         */
        @Override
        public void setValue(String value)
        {
            // While pressed the value is only buffered, for onTouchEvent to apply on release; a
            // redraw is requested in both cases.
            if(pressed)
                pendingValue = value;

            else
                super.setValue(value);

            postInvalidate();
        }

//#end Setters###############################################################
}
