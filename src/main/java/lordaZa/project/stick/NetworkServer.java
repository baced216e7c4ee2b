/*
 * Controls one device over UDP. The receive callback queues packets from that device's address,
 * and a background loop started by connect parses each one into key/value commands. The loop
 * applies them through SceneManager or the ResponseHandler listener. Outgoing traffic is the ready
 * handshake with the screen size, element updates and the exit message, all sent on a pooled
 * connection. connect must run before any send or stop, and stop ends the loop through the stopped
 * flag.
 */
package lordaZa.project.stick;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import lordaZa.project.R;
import lordaZa.project.quickactions.QuickActionView;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.ToggleButton2;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.network.ConnectionPool;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.udp.UdpConnection;
import lordaZa.project.network.udp.UdpListener;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.tools.BitmapDecoder;
import lordaZa.project.tools.CategoryView;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.jar.Attributes;

public class NetworkServer extends AbstractServer implements UdpListener, DownloadCallback {

    UdpConnection connection;
    /**
     * Packets awaiting processing. onPacketReceived fills it on the receive thread and the message
     * loop drains it on its own thread, hence the synchronized wrapper.
     */
    private List<byte[]> pendingMessages = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Packets for elements that did not exist yet when first handled. The loop retries them once
     * the pending queue is empty.
     */
    private List<byte[]> recycledMessages = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Volatile so the loop thread sees stop() setting it without further locking.
     */
    volatile boolean stopped = false;
    /**
     * Assigned after the super call, so it is still null while createTools runs.
     */
    private Context context;

    public NetworkServer(Context context, InetAddress ip, Attributes attributes) {
        super(context, ip.getHostName(), attributes);
        this.context = context;
        // The name and icon URL come from the discovery attributes. An icon value that is absent
        // or equal to "NULL" means no icon, and a malformed URL is logged and ignored.
        setName(attributes.getValue(Command.of(CommandKey.NAME).toString()));
        setAddress(ip.getHostAddress());
        try {
            if (attributes.getValue(Command.of(CommandKey.ICON).toString()) != null && !attributes.getValue(Command.of(CommandKey.ICON).toString()).equals("NULL"))
                setIcon(new URL(attributes.getValue(Command.of(CommandKey.ICON).toString())));
        } catch (MalformedURLException e) {
            Log.v("console", Log.getStackTraceString(e));
        }
    }

    // Handles queued packets first, then retries the recycled ones, until stopped.
    private void startMessageLoop() {
       new Thread(new Runnable() {
           @Override
           public void run() {
               // Prepares a Looper for this thread, which Android requires before code reached
               // from handleMessage can create a Handler on it.
               Looper.prepare();
               while (!stopped) {
                   // Pending packets always win. Recycled ones are tried only when nothing new is
                   // queued, so a retry runs after the packets that may create its element.
                   if (pendingMessages.size() > 0) {
                       byte[] message = pendingMessages.get(0);
                       if (message != null) processMessage(message);
                       // The packet is removed only after processing, so handleMessage still finds
                       // it in pendingMessages and can recycle it. A packet retried from
                       // recycledMessages is no longer pending, so it is recycled at most once.
                       if (pendingMessages.size() > 0) pendingMessages.remove(0);
                   }
                   else if (recycledMessages.size() > 0) {
                       Log.v("console", "Recycle element !!!");
                       byte[] message = recycledMessages.get(0);
                       if (message != null) processMessage(message);
                       if (recycledMessages.size() > 0) recycledMessages.remove(0);
                   }
                   else {
                       try {
                           // With both queues empty the loop sleeps 200 ms, which also bounds how
                           // long it takes to notice stopped.
                           Thread.sleep(200);
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                       }
                   }
               }
           }
       }).start();
    }

    private void processMessage(byte[] message) {
        try {
            // Runtime exceptions, such as a failed number parse or cast in handleMessage, are
            // logged and the packet is dropped, which keeps the loop thread alive.
            handleMessage(message);
        } catch (RuntimeException e) {
            Log.e("console error", Log.getStackTraceString(e));
        }
    }

    public static Integer getEnumeratePort() {
        return 4003;
    }

    public static byte[] getEnumerateTram(){
        // Builds the discovery request from the CommandKey string forms rather than from
        // Command.of, encoded with the platform default charset.
        return (CommandKey.ACTION + "=" + CommandKey.DISCOVER).getBytes();
    }

    @Override
    public void updateElement(final ElementView view){
        // The update is one key=value list joined by &. It carries id, page, value and type,
        // followed by optional event and group fields.
        String message = Command.of(CommandKey.ACTION) + "=" + Command.of(CommandKey.UPDATE_ELEMENT) + "&"
                + Command.of(CommandKey.ID).toString() + "=" + view.getId() + "&"
                + Command.of(CommandKey.PAGE).toString() + "=" + view.getIdPage() + "&"
                + Command.of(CommandKey.VALUE).toString() + "=" + view.getValue() + "&"
                + Command.of(CommandKey.TYPE).toString() + "=" + view.getType();
        if (view.getEvent() != null) {
            if (view instanceof ToggleButton2)
                message += "&" + Command.of(CommandKey.EVENT).toString() + "=" + view.getEvent();
            else {
                try {
                    message += "&" + Command.of(CommandKey.EVENT).toString() + "=" + view.getEvent();
                } catch (Exception ignored) {
                    return;
                }
            }
        }
        // Group fields are appended only when the element has a group and a group id of 0 or more.
        // They carry that id and the group's current value.
        if (view.getGroup() != null && view.getIdGroup() > -1) {
            message += "&" + Command.of(CommandKey.SLAVE_GROUP) + "=" + view.getIdGroup();
            message += "&" + Command.of(CommandKey.MASTER_VALUE) + "=" + view.getGroup().getValue();
        }
        try {
            // An address that cannot be resolved is logged and nothing is sent.
            connection.sendPacketAsync(InetAddress.getByName(getAddress()), message.getBytes());
        } catch (UnknownHostException e) {
            Log.e("console error", Log.getStackTraceString(e));
        }
    }


    // Parses a "key=value&key=value" packet and dispatches it by its action.
    public void handleMessage(byte[] data){
        PagesFragment pManager = (PagesFragment) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("pages_fragment");
        HashMap<Command, Object> message = new HashMap<Command, Object>();
        // Example: "a=1&b=2" splits into the pairs a/1 and b/2. A piece with no '=' or with more
        // than one, such as "a=b=c", is skipped.
        String[] lines = (new String(data, Charset.defaultCharset())).split("&");
        for (String line : lines) {
            String[] rows = line.split("=");
            if (rows.length != 2) continue;
            // A Y value is reparsed as an int, so "007" becomes "7", and a non-number throws to
            // processMessage.
            if (Command.of(CommandKey.Y).equals(Command.find(rows[0])) && rows[1] != null) {
                rows[1] = String.valueOf(Integer.parseInt(rows[1]));
            }
            // Values that match a known command are stored as Command objects, except under the
            // NAME key, so a device name equal to a command stays a string.
            if (Command.find(rows[1]) != null && !rows[0].equalsIgnoreCase(CommandKey.NAME.toString())) {
                message.put(Command.find(rows[0]), Command.find(rows[1]));
            }
            else {
                message.put(Command.find(rows[0]), rows[1]);
            }
        }
        // Packets with no action, or whose action value is not a known command, are ignored.
        Object cmd = message.get(Command.of(CommandKey.ACTION));
        if (cmd == null) return;
        if (!(cmd instanceof Command)) return;
        Command action = (Command) cmd;
        int id = message.get(Command.of(CommandKey.ID)) == null ? -1 : Integer.parseInt((String)message.get(Command.of(CommandKey.ID)));
        if (action.equals(Command.of(CommandKey.ADD_ELEMENT))) {
            if (listener != null) {listener.onAddElement(message);}
        } else if (action.equals(Command.of(CommandKey.REMOVE_ELEMENT))) {
            if (listener != null) {listener.onRemoveElement(message);}
        } else if (action.equals(Command.of(CommandKey.SET_LAYER))) {
            if (listener != null) {listener.onSetLayer(message);}
            int page = -1;
            if (message.get(Command.of(CommandKey.PAGE)) != null) {
                try {
                    page = Integer.parseInt((String) message.get(Command.of(CommandKey.PAGE)));
                } catch (Exception ex) {
                    Log.e("error", Log.getStackTraceString(ex));
                }
            }
            ElementView element = SceneManager.getInstance().findElement(Integer.parseInt((String)message.get(Command.of(CommandKey.ID))), page);
            if (element != null) {
                element.setValueFromMap(message);
            }
            else if (listener != null) {
                // The element may not exist yet: retry the packet later.
                if (pendingMessages.contains(data)) {
                    Log.v("console", id + " : Need to recycle element !!!");
                    recycledMessages.add(data);
                }
                else {
                    Log.v("console", id + " : No element exist!!!");
                }
            }
        } else if (action.equals(Command.of(CommandKey.ADD_PAGE))) {
            if (listener != null) {listener.onAddPage(message);
            }
        } else if (action.equals(Command.of(CommandKey.REMOVE_PAGE))) {
            if (listener != null) {listener.onRemovePage(message);}
        } else if (action.equals(Command.of(CommandKey.SET_PAGE_LAYER))) {
            if (listener != null) {listener.onSetPageLayer(message);}
        } else if (action.equals(Command.of(CommandKey.CLEAR_SCREEN))) {
            if (listener != null) {listener.onClearScreen(message);}
        } else if (action.equals(Command.of(CommandKey.DONE))) {
            if (listener != null) {listener.onDone(message);}
        } else if (action.equals(Command.of(CommandKey.REFRESH))) {
            if (listener != null)listener.onRefreshRequested(message);
        } else if (action.equals(Command.of(CommandKey.OBJECT_COUNT))) {
            Integer.parseInt(message.get(Command.of(CommandKey.VALUE)).toString());
            if (listener != null) {
                listener.onObjectCount(Integer.parseInt((String)message.get(Command.of(CommandKey.VALUE))));
            }
        } else if (action.equals(Command.of(CommandKey.UPDATE_ELEMENT))) {
            // Updates without an id are dropped. Unlike SET_LAYER, an element that cannot be found
            // here is not retried.
            if (message.get(Command.of(CommandKey.ID)) == null) return;
            int page = -1;
            if (message.get(Command.of(CommandKey.PAGE)) != null) {
                try {
                    page = Integer.parseInt((String) message.get(Command.of(CommandKey.PAGE)));
                }
                catch (Exception ex) {
                    Log.e("error", Log.getStackTraceString(ex));
                }
            }
            ElementView element = SceneManager.getInstance().findElement(Integer.parseInt((String)message.get(Command.of(CommandKey.ID))), page);
            if (element != null) element.setValueFromMap(message);
        } else {
            Log.w("console", "Unknow action : " + action);
        }
    }

    @Override
    public void onPacketReceived(InetAddress sender, byte[] data){
        // handleMessage casts the context to FragmentActivity, so packets are discarded when the
        // context is anything else.
        if (!(context instanceof FragmentActivity)) return;
        // Only packets whose sender's textual IP matches this server's address are queued.
        if (!address.equalsIgnoreCase(sender.getHostAddress())) return;
        pendingMessages.add(data);
    }

    @Override
    public void onDownloaded(byte[] result, URL fromUrl){
        // The downloaded icon is decoded at a 100 by 100 target size. If decoding yields null, the
        // icon URL is cleared as well.
        thumbnail =  BitmapDecoder.decodeSampledBitmap(result, 100, 100);
        if (thumbnail == null) icon = null;
    }

    @Override
    public void stop(){
        // Sends the exit message before reception is closed, then sets stopped so the loop exits
        // after its current step. connection is only assigned in connect, so connect must have run
        // first.
        String message = Command.of(CommandKey.ACTION) + "=" + Command.of(CommandKey.EXIT);
        Log.d("console", "SEND stop : " + message);
        try {
            connection.sendPacketAsync(InetAddress.getByName(address), message.getBytes());
        } catch (UnknownHostException e) {
            Log.e("console", Log.getStackTraceString(e));
        }
        connection.stopReceiving();
        stopped = true;
    }

    @Override
    public boolean connect(){
        // The loop starts first and idles until packets arrive. The connection then comes from the
        // pool on the enumeration port, registers this object as a listener and starts receiving.
        startMessageLoop();
        connection = ConnectionPool.getInstance().getConnection(getEnumeratePort());
        connection.addListener(this);
        connection.startReceiving(0);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void sendReady() {
        String message = "";
        InetAddress to = null;
        try {
            // If the address cannot be resolved, to stays null and the ready message is built but
            // never sent.
            to = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            Log.e("console error", Log.getStackTraceString(e));
        }

        int width;
        int height;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getSize is used from Ice Cream Sandwich on, and the older getWidth and getHeight calls
        // are used below it. Both give the default display size in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Point point = new Point();
            display.getSize(point);
            width = point.x;
            height = point.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }

        // Example: a 1080 by 1920 display gives width and height fields of 1080 and 1920 after the
        // READY action.
        message = Command.of(CommandKey.ACTION) + "=" + Command.of(CommandKey.READY) + "&" + Command.of(CommandKey.WIDTH) + "=" + width + "&" + Command.of(CommandKey.HEIGHT) + "=" + height;
        Log.d("console", "SEND to " + getAddress() + " : " + message);
        if (to != null) {
            connection.sendPacketAsync(to, message.getBytes());
        }
    }

    @Override
    public void onChanged(Object value, ElementView element, QuickActionView qAction) {

    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public String getModeName() {
        return "Auto";
    }

    @Override
    public ArrayList<Command> getElementActions(ElementView element) {
        return new ArrayList<Command>();
    }

    @Override
    public Command resolveAction(ElementView element, Command quickActionId) {
        return null;
    }

    @Override
    protected void createTools(Context context) {
        tools = new SparseArray<CategoryView[]>();
        tools.put(0, new CategoryView[]{new CategoryView(context, "Button", "Bistate", R.drawable.icones_tools_02), new CategoryView(context, "Button", "Button", R.drawable.icones_tools_03)});
        tools.put(1, new CategoryView[]{new CategoryView(context, "Slider", "Slider V", R.drawable.icones_tools_04), new CategoryView(context, "Slider", "Slider H", R.drawable.icones_tools_05)});
        tools.put(2, new CategoryView[]{new CategoryView(context, "Dial", "Dial V", R.drawable.icones_tools_06), new CategoryView(context, "Dial", "Dial H", R.drawable.icones_tools_07)});
        tools.put(3, new CategoryView[]{new CategoryView(context, "Extra", "Pan Tilt", R.drawable.icones_tools_08), new CategoryView(context, "Extra", "Color Wheel", R.drawable.icones_tools_11), new CategoryView(context, "Extra", "Label", R.drawable.icones_tools_24)});
        tools.put(4, new CategoryView[]{new CategoryView(context, "Extra", "Page+", R.drawable.icones_tools_09), new CategoryView(context, "Extra", "Page-", R.drawable.icones_tools_10)});
    }
}
