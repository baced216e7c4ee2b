/*
 * Base RelativeLayout for on-screen control elements whose state lives in a map from Command keys
 * to values, mostly decimal strings that getters parse on read. setProperty flags the view as
 * changed for every key except VALUE and EVENT, and clearChanged resets the flag. setLayer merges
 * an incoming map and rebuilds the layout params from any geometry keys in it. When a device is
 * selected and ready and the status bar fragment is locked, onTouchEvent drags the view by moving
 * its margins within the screen, resizes it with two pointers, fades it near the top edge, and
 * removes it when released above its own top. A single tap inside the selection bounds opens a
 * QuickActionsDialog, and sendEventAction writes the touch phase into EVENT and pushes the element
 * to the selected device.
 */
package lordaZa.project.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.graphics.pagesScreen.QuickActionsDialog;
import lordaZa.project.tools.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for all views that can be managed by lordaZa lib
 */
public abstract class ElementView extends RelativeLayout implements GestureDetector.OnGestureListener, Animation.AnimationListener {

    /**
     * Default width of the view
     */
    protected float defaultWidth = 49;
    /**
     * default height of the view
     */
    protected float defaultHeight = 33;
    /**
     * rect of selection outline
     */
    protected RectF      bounds;
    /**
     * bitmap of editor button
     */
    Bitmap               handleBitmap;

    /**
     * Time in elapsedRealtime milliseconds of the last push in sendEventAction, used to drop MOVE
     * reports that arrive within 30 ms of it.
     */
    private long         lastMoveTime  = 0;

    /**
     * map key/value that contain all commands (of lordaZa dictionary) with associated values
     */
    private HashMap<Command, Object> properties    = new HashMap<Command, Object>();
    /**
     * True while the view is faded after being dragged into the top band, so the hide animation
     * starts only once per entry.
     */
    private boolean      transparent   = false;
    private Animation    hideAnimation;
    private Animation    showAnimation;
    /**
     * True from startAnimation until onAnimationEnd, so onTouchEvent does not force an alpha over
     * a running animation.
     */
    private boolean      animating     = false;
    /**
     * selection state
     */
    private boolean      selected      = false;
    /**
     * touch state
     */
    private boolean      touching      = false;

    /**
     * lagging mode
     */
    private boolean      lagging       = false;
    /**
     * change mode (when a property is changed)
     */
    private boolean      changed       = false;
    /**
     * Smallest width and height in pixels (45 dp after init) that a two-pointer resize may give a
     * view other than a KnobView.
     */
    private float        minSize       = 45;
    /**
     * Height in pixels (50 dp after init) of the band at the top of the screen where a raw pointer
     * y starts the fade.
     */
    private float        fadeBandHeight = 50;

    /**
     * default text size
     */
    private float        defaultTextSize = 22;

    /**
     * Dialog opened by the last single tap; onDraw refreshes its commands on every redraw, and the
     * reference is kept after the dialog is shown.
     */
    private QuickActionsDialog       quickActionsDialog;

    /**
     * gesture detector
     */
    private GestureDetector gestureDetector;

    /**
     * touch mode (1 = moving with one pointer, 2 = resizing with two pointers)
     */
    private int          touchMode     = 0;
    /**
     * True until the starting geometry of a two-pointer gesture has been captured; set back to
     * true whenever the gesture returns to one pointer.
     */
    private boolean      firstPointerPending = true;
    /**
     * Absolute horizontal span between the two pointers when the resize began; the width grows or
     * shrinks by the change in this span.
     */
    private float        initialPointerDistance = 0;
    /**
     * Absolute vertical span at the start of the resize, used for height when proportional is
     * false.
     */
    private float        initialPointerDistanceY = 0;
    /**
     * Straight-line distance between the pointers at the start, which drives the square resize of
     * a KnobView.
     */
    private float        initialDistance = 0;
    /**
     * Width and height that resize deltas are added to: the layout size when the pinch starts, or
     * the last scaled size after falling back to one pointer.
     */
    private float        startWidth    = 0, startHeight = 0;

    /**
     * Last size computed by a two-pointer move, clamped to minSize.
     */
    private float scaledWidth = 0, scaledHeight = 0;
    /**
     * width of the view when the resize started
     */
    private int          initialWidth  = 0;

    /**
     * initial location of first pointer / second pointer
     */
    private int          downX, downY, offsetX = 0, offsetY = 0;

    /**
     * if height changes together with width on resize
     */
    private boolean      proportional  = false;

    /**
     * Only constructor; init receives no attributes and does all setup.
     */
    public ElementView(Context context) {
        super(context);
        init(null, 0);
    }

    /**
     * Makes sure each given command exists as a key. Because get returns null for both a missing
     * key and a null value, existing non-null values are never overwritten. For example, NAME set
     * to "Lamp" stays as it is, while an absent NAME is added with null.
     */
    private void addDefaultKeys(List<Command> graphicsCommands) {
        if (graphicsCommands==null) return;
        for (Command command : graphicsCommands) {
            if (properties.get(command) == null) {
                // missing commands are added with no value
                properties.put(command, null);
            }
        }
    }

    /**
     * initialize the whole view
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Converts the dp defaults to pixels before anything reads them. For example, at density
        // 2.0 minSize becomes 90 px and fadeBandHeight 100 px.
        defaultWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultWidth, getResources().getDisplayMetrics());
        defaultHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultHeight, getResources().getDisplayMetrics());
        minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minSize, getResources().getDisplayMetrics());
        fadeBandHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fadeBandHeight, getResources().getDisplayMetrics());
        defaultTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize, getResources().getDisplayMetrics());

        bounds = new RectF();

        // A ViewGroup skips onDraw by default; this is needed so onDraw runs and refreshes the
        // open dialog.
        setWillNotDraw(false);

        // This view is the listener, but only onSingleTapUp acts; the other callbacks return false
        // or do nothing.
        gestureDetector = new GestureDetector(getContext(), this);
        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.boutonbar_editor);

        // Seeds the map with the keys from getGraphicsCommands, which is package-private and
        // non-final, so subclasses in this package can add their own keys.
        addDefaultKeys(getGraphicsCommands());

        // Fade-in and fade-out between half and full alpha over 300 ms; both report to this view,
        // so onAnimationEnd clears animating.
        showAnimation = new AlphaAnimation(0.5f, 1.0f);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(this);
        hideAnimation = new AlphaAnimation(1.0f, 0.5f);
        hideAnimation.setDuration(300);
        hideAnimation.setAnimationListener(this);

        // Fill-after keeps the half alpha after the fade-out ends; onAnimationEnd also sets alpha
        // 0.5 directly.
        hideAnimation.setFillEnabled(true);         // keep the faded alpha
        hideAnimation.setFillAfter(true);           // once the animation ends

    }

    /**
     * get a property of this view
     */
    public Object getProperty(Command command) {
        return properties != null ? properties.get(command) : null;
    }

    /**
     * check if the view is selected in interface
     */
    public boolean isElementSelected() {
        return this.selected;
    }

    /**
     * check if lagging mode is on
     */
    boolean isLagging() {
        return this.lagging;
    }

    /**
     * check if the view has at least 1 change
     */
    public boolean isChanged() {return changed;}

    /**
     * check if the view is touching by user
     */
    public boolean isTouching() {
        return touching;
    }

    /**
     * set Value with a map
     */
    public void setValueFromMap(HashMap<Command, Object> properties) {
        // Only the VALUE entry of the given map is used, and only when it is a String; other keys
        // and non-string values are ignored. A redraw is posted either way.
        Object newValue = properties.get(Command.of(CommandKey.VALUE));
        if (newValue != null && newValue instanceof String) {
            setValue((String) newValue);
            setProperty(Command.of(CommandKey.VALUE), newValue);
        }
        this.postInvalidate();
    }

    void sendEventAction(MotionEvent event) {

        if (event != null) {
            // Compares the unmasked action, so only single-pointer codes match; any other action
            // leaves EVENT unchanged but still pushes the element.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.DOWN));

            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A MOVE within 30 ms of the last push returns early without sending and without
                // updating lastMoveTime. For example, with the last push at 1000 ms, a move at
                // 1020 is dropped and one at 1031 is sent.
                if ((SystemClock.elapsedRealtime() - lastMoveTime) <= 30) return;
                setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.MOVE));
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setProperty(Command.of(CommandKey.EVENT), Command.of(CommandKey.UP));
            }
        }
        // Runs for a null event too, pushing the current properties.
        // DiscoveryManager.selectedDevice must be set here because it is dereferenced.
        DiscoveryManager.selectedDevice.updateElement(this);
        lastMoveTime = SystemClock.elapsedRealtime();
    }

    public void clearChanged() {
        changed=false;
    }

    /**
     * set a property of this view
     */
    public void setProperty(Command command, Object value) {
        // VALUE and EVENT updates never set changed, so only other properties mark the view as
        // changed until clearChanged.
        if (!command.equals(Command.of(CommandKey.VALUE)) && !command.equals(Command.of(CommandKey.EVENT))) {
            changed = true;
        }
        this.properties.put(command, value);
    }

    /**
     * check if views is hidden on interface
     */
    boolean isHidden() {
        Object hide = getProperty(Command.of(CommandKey.HIDE_VALUE));
        // HIDE_VALUE must be a String when present; "1" in any case means hidden, and anything
        // else or no value means shown.
        return hide!=null?((String) hide).equalsIgnoreCase("1"):false;
    }

    /**
     * get event type defined for action by device
     */
    public String getEvent() {
        Object value = this.getProperty(Command.of(CommandKey.EVENT));
        return value != null ? value.toString() : null;
    }

    /**
     * graphics properties (only for graphical elements in lordaZa)
     */
    List<Command> getGraphicsCommands() {
        // Builds a new list on every call with a single NAME command carrying its label resource,
        // so callers may add to the returned list.
        List<Command> commands = new ArrayList<>();
        Command command = Command.of(CommandKey.NAME);
        command.setId(R.string.NAME);
        command.setState(0);
        commands.add(command);
        return commands;
    }

    /**
     * get the associated group element (slave/master)
     */
    public ElementView getGroup() {
        Object group = this.getProperty(Command.of(CommandKey.SLAVE_GROUP));
        if (group != null) {
            // SLAVE_GROUP holds the group element's id as a decimal string; the lookup is limited
            // to this view's page.
            return SceneManager.getInstance().findElement(Integer.valueOf((String) group), this.getIdPage());
        }
        return null;
    }

    @Override
    public int getId() {
        Object id = this.getProperty(Command.of(CommandKey.ID));
        // The view id is read from the ID property rather than the View field, so setId has no
        // effect on it. Returns View.NO_ID when unset, and Integer.valueOf throws
        // NumberFormatException on a non-numeric value.
        return (id != null) ? Integer.valueOf((String) id) : View.NO_ID;
    }

    public int getIdGroup() {
        Object group = this.getProperty(Command.of(CommandKey.SLAVE_GROUP));
        return (group != null) ? Integer.valueOf((String) group) : -1;
    }

    public int getIdPage() {
        Object page = this.getProperty(Command.of(CommandKey.PAGE));
        // Returns -1 when no page has been set; setIdPage stores the page as a decimal string.
        return page != null ? Integer.valueOf((String) page) : -1;
    }

    public ArrayList<Command> getListCommand() {


        // Combines the device's actions for this element with the graphics commands and a DELETE
        // entry, adding to the list returned by getElementActions. Requires a selected device.
        ArrayList<Command> commands = DiscoveryManager.selectedDevice.getElementActions(this);
        commands.addAll(getGraphicsCommands());
        Command command = Command.of(CommandKey.DELETE);
        command.setId(R.string.DELETE);
        command.setState(5);
        commands.add(command);
        return commands;

    }

    /**
     * get the friendly name of view given by user
     */
    public String getName() {
        Object name = getProperty(Command.of(CommandKey.NAME));
        return (name!=null && name instanceof String) ? (String) name : "";
    }

    /**
     * get color of text in view
     */
    public int getTextColor() {
        Object textColor = getProperty(Command.of(CommandKey.TEXT_COLOR));
        // An empty string or "-1" counts as no colour, and -1 is returned the same way as when the
        // property is missing.
        return (textColor != null && !textColor.equals("") && !textColor.equals("-1")) ? ColorUtils.parseColor((String) textColor) : -1;
    }

    /**
     * get the text size in view
     */
    int getTextSize() {
        Object textSize = getProperty(Command.of(CommandKey.TEXT_SIZE));
        // TEXT_SIZE is stored in dp and converted to pixels here, while the default is already in
        // pixels. For example, "20" at density 2.0 gives 40.
        return (int) (textSize != null ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.valueOf((String) textSize), getResources().getDisplayMetrics()) : defaultTextSize);
    }

    public Command getType() {
        Object type = this.getProperty(Command.of(CommandKey.TYPE));
        // TYPE holds a Command object rather than a string.
        return type != null ? (Command) type : null;
    }

    /**
     * get current value of view
     */
    public String getValue() {
        // VALUE must be a String when present; an unset value reads as an empty string.
        String value = (String) this.getProperty(Command.of(CommandKey.VALUE));
        return value == null ? "" : value;
    }


    @Override
    public void onAnimationEnd(Animation arg0) {
        animating = false;
        // Setting alpha after the fade-out keeps the view half transparent as a view property, not
        // only through the animation fill.
        if (arg0 == hideAnimation) setAlpha(0.5f);
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each redraw refreshes the last opened quick actions dialog, so it reflects property
        // changes.
        if (quickActionsDialog != null) quickActionsDialog.refreshCommands();

    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
                           float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // A tap within 10 px outside the selection bounds counts as a hit. The context must be a
        // FragmentActivity for the cast to succeed. Returns false, so the detector does not treat
        // the tap as consumed.
        if (bounds != null && getListCommand() != null && getListCommand().size() > 0) {
            if ((e.getX() > bounds.left - 10) && e.getX() < (bounds.right + 10) && e.getY() > (bounds.top - 10) && e.getY() < (bounds.bottom + 10)) {
                quickActionsDialog = QuickActionsDialog.newInstance((FragmentActivity) getContext(), this);
                quickActionsDialog.showDialog();
            }
        }
        return false;
    }

    /**
     * touch event to manage action on view
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The base handler runs first; its result is ignored and the value returned at the end
        // decides.
        super.onTouchEvent(event);
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerCount = event.getPointerCount();



        // When one of two pointers lifts, records how far left of and above the remaining pointer
        // it was. Single-pointer dragging then subtracts this from the margins so the view does
        // not jump. For example, lifting at x=40 while the other pointer is at x=100 gives offsetX
        // 60.
        if (action == MotionEvent.ACTION_POINTER_UP) {

            touching = false;
            // Lifting a pointer in locked mode marks the view as changed, since its geometry may
            // have moved.
            if (PagesFragment.getStatusBarFragment().isLocked()) changed = true;
            if (pointerCount < 3) {
                int pointerXcurr = (int) event.getX(pointerIndex);
                int pointerYcurr = (int) event.getY(pointerIndex);
                int pointerXnext, pointerYnext;
                if (pointerIndex == 1) {
                    pointerXnext = (int) event.getX(0);
                    pointerYnext = (int) event.getY(0);
                } else {
                    pointerXnext = (int) event.getX(1);
                    pointerYnext = (int) event.getY(1);
                }

                boolean next_left, next_up = false;
                next_left = (pointerXcurr < pointerXnext);
                next_up = (pointerYcurr < pointerYnext);

                if (next_up) {
                    offsetY = (pointerYnext - pointerYcurr);
                }
                if (next_left) {
                    offsetX = (pointerXnext - pointerXcurr);
                }
            }

        }

        // Stops parent views from intercepting the rest of this gesture, so scrolling containers
        // cannot take the drag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
            touching = true;

        }

        // With no selected device, only the DOWN bookkeeping above takes place.
        if (DiscoveryManager.selectedDevice == null) return false;

        // Dragging, resizing, fading and removal run only when the device is ready and the status
        // bar fragment is locked.
        if (DiscoveryManager.selectedDevice.isReady() && PagesFragment.getStatusBarFragment().isLocked()) {

            // Promotes an active touch to resize mode when a second pointer appears, and drops
            // back to move mode when only one pointer remains.
            if (touchMode == 1 || touchMode == 2) {

                if (event.getPointerCount() > 1) {

                    touchMode = 2;
                    // Captures the pinch baseline once per pinch, from the current layout size and
                    // the pointer spans.
                    if (firstPointerPending) {

                        firstPointerPending = false;
                        initialPointerDistance = Math.abs(event.getX(0) - event.getX(1));
                        initialPointerDistanceY = Math.abs(event.getY(0) - event.getY(1));
                        float x = event.getX(1) - event.getX(0);
                        float y = event.getY(1) - event.getY(0);
                        initialDistance = (int) Math.sqrt(x * x + y * y);
                        RelativeLayout.LayoutParams layoutParameter = (RelativeLayout.LayoutParams) this.getLayoutParams();
                        startWidth = layoutParameter.width;
                        startHeight = layoutParameter.height;
                        initialWidth = layoutParameter.width;

                        // Moves the drag anchor to pointer 1 only when it is at or left of pointer
                        // 0, matching the leftmost and topmost pointer used as the position during
                        // two-pointer moves.
                        if (event.getX(0) >= event.getX(1)) {
                            downX = (int) event.getX(1);

                        }
                        if (event.getY(0) >= event.getY(1)) {
                            downY = (int) event.getY(1);

                        }
                    }
                } else {
                    // Back to one pointer: the next pinch starts from the size reached so far.
                    firstPointerPending = true;
                    startWidth = scaledWidth;
                    startHeight = scaledHeight;
                    touchMode = 1;

                }

            }
            // A fresh press starts move mode and anchors the drag at pointer 0 in view
            // coordinates.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                touching = true;
                touchMode = 1;
                downX = (int) event.getX(0);
                downY = (int) event.getY(0);
            }
            // Fed after the mode bookkeeping so single taps reach onSingleTapUp; the detector's
            // result is not used.
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                touching = true;
                RelativeLayout.LayoutParams layoutParameter = (RelativeLayout.LayoutParams) this.getLayoutParams();
                if (touchMode == 2) {

                    float x1 = Math.abs(event.getX(0) - event.getX(1));
                    float y1 = Math.abs(event.getY(0) - event.getY(1));

                    // Width changes by the change in horizontal span. For example, with startWidth
                    // 200 and an initial span of 100, a span of 160 gives 260. When proportional
                    // is true, the height changes by the same 60.
                    scaledWidth = (int) (startWidth + (x1 - initialPointerDistance));
                    scaledHeight = startHeight + (proportional ? (int) (x1 - initialPointerDistance) : (int) (y1 - initialPointerDistanceY));

                    float x = event.getX(1) - event.getX(0);
                    float y = event.getY(1) - event.getY(0);
                    float newDistance = (float) Math.sqrt(x * x + y * y);

                    // Knob size follows the diagonal distance. For example, with initialWidth 200
                    // and an initial distance of 100, a distance of 150 gives 250.
                    int newWidth = (int) (initialWidth + (newDistance - initialDistance));

                    // Only the scaled size is clamped to minSize; the knob's newWidth is used as
                    // computed.
                    if (scaledWidth < minSize) scaledWidth = minSize;
                    if (scaledHeight < minSize) scaledHeight = minSize;

                    if (!(this instanceof KnobView)) {

                        layoutParameter.width = (int) scaledWidth;
                        layoutParameter.height = (int) scaledHeight;

                    } else {

                        layoutParameter.width = (newWidth);
                        layoutParameter.height = newWidth;
                        ((KnobView) this).setDiameter(newWidth);

                    }
                }

                {

                    // Screen size in pixels bounds the margins; API 14 and up use getSize, older
                    // versions the deprecated getters.
                    WindowManager w = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE));
                    Display d = w.getDefaultDisplay();

                    int screenX = 0, screenY = 0;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                        Point size = new Point();
                        d.getSize(size);
                        screenX = size.x;
                        screenY = size.y;

                    } else {

                        screenX = d.getWidth();
                        screenY = d.getHeight();
                    }

                    double tmpX = 0, tmpY = 0;

                    // With two pointers, the leftmost and topmost coordinates act as the position
                    // and the lift offsets are discarded.
                    if (event.getPointerCount() > 1) {

                        offsetX = 0;
                        offsetY = 0;
                        tmpX = (event.getX(0) < event.getX(1)) ? event.getX(0) : event.getX(1);
                        tmpY = (event.getY(0) < event.getY(1)) ? event.getY(0) : event.getY(1);

                    } else {
                        tmpX = event.getX(0);
                        tmpY = event.getY(0);
                    }

                    // The pointer is in view coordinates, so adding the current margin and
                    // subtracting the anchor gives the new margin that keeps the pointer on the
                    // same spot of the view. For example, margin 100, anchor 20 and pointer at 35
                    // give 115.
                    int diffX = ((int) (tmpX + layoutParameter.leftMargin - downX));
                    int diffY = ((int) (tmpY + layoutParameter.topMargin - downY));

                    // Clamps the position so the view stays on screen, shifted by the offset. For
                    // example, with screen width 1080, width 200 and offset 0, diffX is limited to
                    // 0..880.
                    if (diffX < (0 + offsetX)) diffX = offsetX;
                    if (diffX > (screenX - layoutParameter.width + offsetX))
                        diffX = screenX - layoutParameter.width + offsetX;
                    if (diffY < (offsetY)) diffY = offsetY;
                    if (diffY > (screenY - layoutParameter.height + offsetY))
                        diffY = screenY - layoutParameter.height + offsetY;

                    // Removing the offset places the view so the remaining pointer keeps its spot
                    // after a pointer lift.
                    layoutParameter.leftMargin = diffX - offsetX;
                    layoutParameter.topMargin = diffY - offsetY;

                    // Dragging pointer 0 above the view's top while the raw y is inside the top
                    // band of fadeBandHeight pixels fades the view to half alpha. The fade runs
                    // only once, while not already transparent.
                    if (event.getRawY() < fadeBandHeight && event.getPointerId(0) == 0 && event.getY() < 0 && transparent == false) {

                        transparent = true;
                        animating = true;
                        this.startAnimation(hideAnimation);
                    } else {

                        // Fades back in when pointer 0 returns below the view's top edge.
                        if (event.getPointerId(0) == 0 && transparent && event.getY() > 0) {
                            transparent = false;
                            animating = true;
                            this.startAnimation(showAnimation);
                        } else {

                            // Otherwise reapplies the alpha for the current state, unless an
                            // animation is running.
                            if (transparent) {
                                if (!animating) this.setAlpha(0.5f);
                            } else {

                                if (!animating) this.setAlpha(1.0f);
                            }
                        }
                    }

                    // Applying the params again triggers a relayout at the new margins and size.
                    this.setLayoutParams(layoutParameter);
                }

            }

            // Releasing pointer 0 above the view's top edge deletes the element: it leaves its
            // parent layout and the scene manager.
            if (event.getPointerId(0) == 0 && (event.getY() < 0 && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP))) {

                View parent = (View) this.getParent();

                if (parent instanceof ViewGroup) {

                    ((RelativeLayout) parent).removeView(this);
                }
                SceneManager.getInstance().removeElement(this);


            }
        }

        {
            // End of a gesture in any mode: clears touching and the lift offsets, and marks a
            // change when locked.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (PagesFragment.getStatusBarFragment().isLocked()) {
                    changed = true;
                }
                touching = false;
                offsetX = 0;
                offsetY = 0;
                if (this.getParent() != null) {
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                }

            }
            if(DiscoveryManager.selectedDevice == null) {
                return false;
            }
            // Since the device is known to be non-null here, this returns true when the device is
            // not ready or the status bar is not locked, and false while editing.
            return (DiscoveryManager.selectedDevice != null && !DiscoveryManager.selectedDevice.isReady() || !PagesFragment.getStatusBarFragment().isLocked());
        }

    }

    /**
     * set page associated with view
     */
    public void setIdPage(int idPage) {
        // Stored as a decimal string, which getIdPage and getGroup parse back.
        this.setProperty(Command.of(CommandKey.PAGE), "" + idPage);
    }

    /**
     * set state of lagging mode
     */
    public void setLagging(boolean lagging) {
        this.lagging = lagging;
    }

    /**
     * set a map of properties to this view
     */
    public void setLayer(HashMap<Command, Object> properties) {
        // A String TEXT_SIZE arrives in pixels; it is truncated and divided by density to store
        // dp. For example, "44.5" at density 2.0 is stored as "22". Non-string values are stored
        // as they are, and the int cast requires an Integer.
        for (Map.Entry<Command, Object> entry : properties.entrySet()) {

            if (entry.getKey().equals(Command.of(CommandKey.TEXT_SIZE))) {
                int value = 0;
                if (entry.getValue() instanceof String) {

                    value = (int) Float.parseFloat((String) entry.getValue());
                    value = (int) (value / getResources().getDisplayMetrics().density);
                    this.properties.put(entry.getKey(), String.valueOf(value));

                } else {

                    this.properties.put(entry.getKey(), entry.getValue());
                    value = (int) entry.getValue();
                }

            } else this.properties.put(entry.getKey(), entry.getValue());

        }


        // Ensures the NAME key exists even when the incoming map has none.
        Command command = Command.of(CommandKey.NAME);
        command.setId(R.string.NAME);
        command.setState(0);
        if (this.properties.get(command) == null) {
            this.properties.put(command, null);
        }

        // Without a selected device, the device action keys and the geometry below are not
        // applied.
        if (DiscoveryManager.selectedDevice == null) return;
        ArrayList<Command> commands = DiscoveryManager.selectedDevice.getElementActions(this);

        if (commands != null) {
            for (Command commandItem : commands) {
                if (this.properties.get(commandItem) == null) {

                    this.properties.put(commandItem, null);
                }
            }
        }

        // Inside this method properties is the parameter, so layout is rebuilt only when the
        // incoming map carries a geometry key, not when the stored map already has one.
        if (properties.get(Command.of(CommandKey.X)) != null || properties.get(Command.of(CommandKey.Y)) != null || properties.get(Command.of(CommandKey.WIDTH)) != null || properties.get(Command.of(CommandKey.HEIGHT)) != null || properties.get(Command.of(CommandKey.DIAMETER)) != null || properties.get(Command.of(CommandKey.GRID_SIZE)) != null) {

            RelativeLayout.LayoutParams layoutParameter = (RelativeLayout.LayoutParams) this.getLayoutParams();
            int x = 0, y = 0, w = 0, h = 0;
            if (layoutParameter != null) {

                x = layoutParameter.leftMargin;
                y = layoutParameter.topMargin;
                w = layoutParameter.width;
                h = layoutParameter.height;
            }

            // Each present key replaces the current margin or size, and absent keys keep the
            // current layout. DIAMETER and then GRID_SIZE override both width and height, so
            // GRID_SIZE wins when both are present.
            if (properties.get(Command.of(CommandKey.X)) != null) x = Integer.valueOf((String) properties.get(Command.of(CommandKey.X)));
            if (properties.get(Command.of(CommandKey.Y)) != null) y = Integer.valueOf((String) properties.get(Command.of(CommandKey.Y)));
            if (properties.get(Command.of(CommandKey.WIDTH)) != null) w = Integer.valueOf((String) properties.get(Command.of(CommandKey.WIDTH)));
            if (properties.get(Command.of(CommandKey.HEIGHT)) != null) h = Integer.valueOf((String) properties.get(Command.of(CommandKey.HEIGHT)));
            if (properties.get(Command.of(CommandKey.DIAMETER)) != null) {
                w = Integer.valueOf((String) properties.get(Command.of(CommandKey.DIAMETER)));
                h = Integer.valueOf((String) properties.get(Command.of(CommandKey.DIAMETER)));

            }

            if (properties.get(Command.of(CommandKey.GRID_SIZE)) != null) {
                w = Integer.valueOf((String) properties.get(Command.of(CommandKey.GRID_SIZE)));
                h = Integer.valueOf((String) properties.get(Command.of(CommandKey.GRID_SIZE)));

            }
            // New params replace the old ones, dropping any layout rules; right and bottom margins
            // become 0.
            LayoutParams lp = new LayoutParams(w, h);
            lp.setMargins(x, y, 0, 0);
            this.setLayoutParams(lp);


        }

    }

    /**
     * set name of view
     */
    public void setName(String value) {
        // NAME is not VALUE or EVENT, so renaming marks the view as changed.
        this.setProperty(Command.of(CommandKey.NAME), value);
        this.postInvalidate();
    }

    /**
     * set proportional mode (height changes together with width on resize)
     */
    void setProportional(boolean proportional) {
        this.proportional = proportional;
    }

    /**
     * set text size of view
     */
    public void setTextSize(int textSize) {
        // Stored in dp, which getTextSize converts to pixels; this marks the view as changed.
        this.setProperty(Command.of(CommandKey.TEXT_SIZE), "" + textSize);
    }

    /**
     * set value of view
     */
    public void setValue(String value) {
        // VALUE updates do not mark the view as changed.
        this.setProperty(Command.of(CommandKey.VALUE), value);
        this.postInvalidate();
    }

}
