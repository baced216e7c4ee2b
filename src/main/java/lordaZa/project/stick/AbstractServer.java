/*
 * Base for a remote endpoint the app controls. It holds the endpoint's identity (name, address,
 * index, icon and thumbnail), its readiness flags, the response listener and the palette of tool
 * categories. Connecting, sending and action lookup are left to subclasses. Subclasses build the
 * palette in createTools, which the three-argument constructor calls, and they mark themselves
 * ready or enabled by writing the package-level flags directly.
 */
package lordaZa.project.stick;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import lordaZa.project.quickactions.EditorChangeListener;
import lordaZa.project.widget.ElementView;
import lordaZa.project.protocol.Command;
import lordaZa.project.tools.CategoryView;

import java.net.URL;
import java.util.ArrayList;
import java.util.jar.Attributes;

public abstract class AbstractServer implements EditorChangeListener {

    String address;
    boolean ready = false;
    boolean enabled = false;
    private String name;
    private boolean busy = false;
    private short index;
    URL icon = null;
    Bitmap thumbnail = null;
    ResponseHandler listener = null;
    /**
     * Palette keyed by row index, where each row holds the tool categories shown on it. It stays
     * null when the no-argument constructor is used.
     */
    SparseArray<CategoryView[]> tools;
    protected boolean active = false;

    public boolean isActive() {
        return active;
    }

    /**
     * Calls the abstract createTools before the subclass constructor body runs, so an override
     * must use its context argument rather than subclass fields, which are still unset here. The
     * ip and attributes arguments are left to subclasses.
     */
    public AbstractServer(Context context, String ip, Attributes attributes){
        createTools(context);
    }

    public AbstractServer() {
    }

    public void setIndex(short index) {
        this.index = index;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    void setReady() {
        ready = true;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListener(ResponseHandler listener) {
        this.listener = listener;
    }

    void setIcon(URL icon) {
        this.icon = icon;
    }

    public short getIndex() {
        return index;
    }

    public String getAddress() {
        return address;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public SparseArray<CategoryView[]> getTools() {
        return tools;
    }

    public String getName() {
        return name;
    }

    public ResponseHandler getListener() {
        return listener;
    }

    public URL getIcon() {
        return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * True when the device offers no file manager; no device kind does.
     */
    public boolean isFileManagerDisabled() {
        return false;
    }

    public abstract boolean connect();

    public abstract void stop();

    protected abstract void createTools(Context context);

    public abstract void sendReady();

    public abstract void updateElement(final ElementView view);

    public abstract boolean isLocked();

    public abstract String getModeName();

    public abstract ArrayList<Command> getElementActions(ElementView element);

    public abstract Command resolveAction(ElementView element, Command action);
}
