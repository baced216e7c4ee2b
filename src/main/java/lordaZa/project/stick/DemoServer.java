/*
 * Local server that needs no network. It reports itself ready and enabled from construction,
 * connect always succeeds, and sending, stopping and change notifications do nothing. Its palette
 * matches the network server's, so the editor offers the same tools in demo mode.
 */
package lordaZa.project.stick;

import android.content.Context;
import android.util.SparseArray;

import lordaZa.project.R;
import lordaZa.project.quickactions.QuickActionView;
import lordaZa.project.widget.ElementView;
import lordaZa.project.protocol.Command;
import lordaZa.project.tools.CategoryView;

import java.util.ArrayList;
import java.util.jar.Attributes;

public class DemoServer extends AbstractServer {

    public DemoServer(Context context, String ip, Attributes attributes) {
        super(context, ip, attributes);
        setName("Demo mode");
        setAddress("local");
        // The flags are set here with no handshake, so callers waiting on isReady or isEnabled
        // proceed at once.
        ready = true;
        enabled = true;
    }

    @Override
    public void updateElement(final ElementView view){

    }

    @Override
    public void stop(){

    }

    @Override
    public boolean connect(){
        return true;
    }


    @Override
    public void sendReady() {

    }

    @Override
    protected void createTools(Context context) {
        // Five rows keyed 0 to 4: buttons, sliders, dials, three extra widgets, and the page add
        // and remove pair. Each CategoryView is built from the context, two strings and a
        // drawable.
        tools = new SparseArray<CategoryView[]>();
        tools.put(0, new CategoryView[]{new CategoryView(context, "Button", "Bistate", R.drawable.icones_tools_02), new CategoryView(context, "Button", "Button", R.drawable.icones_tools_03)});
        tools.put(1, new CategoryView[]{new CategoryView(context, "Slider", "Slider V", R.drawable.icones_tools_04), new CategoryView(context, "Slider", "Slider H", R.drawable.icones_tools_05)});
        tools.put(2, new CategoryView[]{new CategoryView(context, "Dial", "Dial V", R.drawable.icones_tools_06), new CategoryView(context, "Dial", "Dial H", R.drawable.icones_tools_07)});
        tools.put(3, new CategoryView[]{new CategoryView(context, "Extra", "Pan Tilt", R.drawable.icones_tools_08), new CategoryView(context, "Extra", "Color Wheel", R.drawable.icones_tools_11), new CategoryView(context, "Extra", "Label", R.drawable.icones_tools_24)});
        tools.put(4, new CategoryView[]{new CategoryView(context, "Extra", "Page+", R.drawable.icones_tools_09), new CategoryView(context, "Extra", "Page-", R.drawable.icones_tools_10)});
    }

    @Override
    public void onChanged(Object value, ElementView element, QuickActionView qAction) {

    }

    @Override
    public ArrayList<Command> getElementActions(ElementView element) {
        // Returns a fresh empty list on each call, so a caller can add to it without affecting
        // later calls.
        return new ArrayList<Command>();
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public String getModeName() {
        return "Server demo";
    }

    @Override
    public Command resolveAction(ElementView element, Command quickActionId) {
        // Returns null, meaning no command, because there are no element actions to resolve.
        return null;
    }
}
