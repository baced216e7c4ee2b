/*
 * A NetworkServer for a device that announced learn mode. It is marked active and ready as soon as
 * it is built, and connecting also sends it an ACTION=READY packet. It resolves no commands,
 * offers no element actions and ignores change events.
 */
package lordaZa.project.stick;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.jar.Attributes;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.widget.ElementView;
import lordaZa.project.quickactions.QuickActionView;

public class LearnDevice extends NetworkServer {

    public LearnDevice(Context context, InetAddress ip, Attributes attributes) {
        super(context, ip, attributes);
        active = true;
        ready = true;
    }

    private void sendReadyWithoutSize() {
        String readyStr = Command.of(CommandKey.ACTION) + "=" + Command.of(CommandKey.READY);
        try {
            // The address string is resolved with getByName; if that lookup fails it is only
            // logged and connect still returns true.
            connection.sendPacketAsync(InetAddress.getByName(address), readyStr.getBytes());
        } catch (UnknownHostException e) {
            Log.e("console", Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean connect() {
        super.connect();
        sendReadyWithoutSize();
        return true;
    }

    @Override
    public Command resolveAction(ElementView element, Command action) {
        return null;
    }

    @Override
    public String getModeName() {
        return "Learn";
    }

    @Override
    public void onChanged(Object data, ElementView sender, QuickActionView action) {

    }

    @Override
    public ArrayList<Command> getElementActions(ElementView element) {
        return new ArrayList<>();
    }
}
