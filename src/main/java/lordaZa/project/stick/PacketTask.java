/*
 * Runs on an AsyncTask background thread with two params, an InetAddress and a byte[]. A static
 * lock makes tasks parse one at a time. Data whose first eight bytes match one of three known
 * binary headers becomes a StickDevice, SceneController or StickU1Device, which is kept only if
 * its two command bytes equal the expected mode. Everything else is read as text key=value pairs
 * joined by '&'. Devices found are passed to listener.onFound.
 */
package lordaZa.project.stick;

import android.content.Context;
import android.os.AsyncTask;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.Attributes;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;

/**
 * Parses an inbound discovery packet and reports the device it describes to the listener
 */
public class PacketTask extends AsyncTask<Object, Void, Boolean> {
    private Listener listener;
    /**
     * Shared by all tasks. Only the first constructor call sets the lock and context; later
     * contexts are ignored.
     */
    private static ReentrantLock lock;
    private static Context context;

    private static byte[] gatewayMode = {(byte) 0xc9, 0x0};
    private static byte[] hubMode = {0x1, 0x0};

    public PacketTask(Context context, Listener listener) {
        this.listener = listener;
        if (lock == null) {
            lock = new ReentrantLock();
        }
        if (PacketTask.context == null) {
            PacketTask.context = context;
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        InetAddress ip = (InetAddress) params[0];
        byte[] data = (byte[]) params[1];
        AbstractServer dv = null;
        if (data == null || ip == null) {
            // Missing input is reported as true, the same as a handled packet.
            return Boolean.TRUE;
        }
        try {
            // Interruptible so that a task cancelled while waiting leaves through the
            // InterruptedException branch.
            lock.lockInterruptibly();
            // Ten bytes hold the eight-byte header plus two command bytes; shorter data always
            // takes the text path.
            boolean hasHeader = data.length >= 10;
            byte[] cmd = new byte[2];
            byte[] header = new byte[8];
            if (hasHeader) {
                cmd[0] = data[8];
                cmd[1] = data[9];
                ByteBuffer bbuffer = ByteBuffer.allocate(8);
                bbuffer.put(data, 0, 8);
                header = bbuffer.array();
            }
            if (hasHeader && Arrays.equals(header, StickDevice.header)) {
                dv = new StickDevice(context, ip);
                if (data.length > 31) {
                    // Bytes 30 and 31 form a little-endian short divided by 100. For example, 0xE8
                    // then 0x03 give 1000, so the index is 10.
                    int offset = ByteBuffer.wrap(new byte[]{data[31], data[30]}).getShort();
                    dv.setIndex((short) (offset / 100));
                }
                // The device was already built, but a mismatched command discards it and returns
                // false.
                if (!Arrays.equals(cmd, gatewayMode)) {
                    return false;
                }
            } else if (hasHeader && Arrays.equals(header, SceneController.header)) {
                dv = new SceneController(context, ip);
                if (!Arrays.equals(cmd, gatewayMode)) {
                    return false;
                }
            } else if (hasHeader && Arrays.equals(header, StickU1Device.signature)) {
                dv = new StickU1Device(context, ip);
                if (!Arrays.equals(cmd, hubMode)) {
                    return false;
                }
            } else {
                Attributes attrs = new Attributes();
                // Each pair must contain exactly one '=', so "a=b=c" and bare "flag" are skipped.
                // Names that Attributes rejects throw IllegalArgumentException and are dropped.
                String[] pairs = new String(data, Charset.defaultCharset()).split("&");
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=");
                    if (keyValue.length != 2 || keyValue[0] == null || keyValue[1] == null) {
                        continue;
                    }
                    try {
                        attrs.putValue(keyValue[0], keyValue[1]);
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
                // Attribute names compare case-insensitively. The text path always ends by
                // returning false, even after a device is reported.
                String action = attrs.getValue(Command.of(CommandKey.ACTION).toString());
                if (action == null) {
                    return false;
                }
                if (action.equalsIgnoreCase(Command.of(CommandKey.ALIVE).toString())) {
                    // If LEARN_MODE is present with any value other than "1", nothing is reported;
                    // if it is absent, a plain NetworkServer is reported.
                    if (attrs.getValue(Command.of(CommandKey.LEARN_MODE).toString()) != null) {
                        if (attrs.getValue(Command.of(CommandKey.LEARN_MODE).toString()).equalsIgnoreCase("1")) {
                            LearnDevice learnDevice = new LearnDevice(context, ip, attrs);
                            listener.onFound(learnDevice, ip);
                        }
                    } else {
                        listener.onFound(new NetworkServer(context, ip, attrs), ip);
                    }
                }
            }
            if (dv != null) {
                // The name is at most the 9 bytes from 10 to 18, cut at the first zero. For
                // example, 'A', 'B', 0 give size 2 and the name "AB"; with only 15 bytes, at most
                // 5 are read.
                int end = Math.min(19, data.length);
                int size = end - 10;
                for (int i = 10; i < end; i++) {
                    if (data[i] == 0) {
                        size = i - 10;
                        break;
                    }
                }
                dv.setName(new String(data, 10, size, Charset.defaultCharset()));
                if (listener != null) {
                    listener.onFound(dv, ip);
                }
                return true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait counts as handled and returns true.
            return true;
        } finally {
            // the lock is not held when waiting for it was interrupted
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        return false;
    }

    static public interface Listener {
        public void onFound(AbstractServer device, InetAddress ip);
    }
}
