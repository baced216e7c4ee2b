/*
 * Sends a UDP discovery packet for each class given to startEnumerate, and stops resending each
 * one once it hears its own echo. Each class must expose static getEnumerateTram and
 * getEnumeratePort. These are read once by reflection and cached per class. A background thread
 * walks the registered classes in order. For each one it takes the pooled connection for the port,
 * attaches itself and the caller's answer listener, and resends the packet until onPacketReceived
 * clears the sending flag or the time runs out. The classes list doubles as the monitor between
 * registering classes and sending.
 */
package lordaZa.project.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import lordaZa.project.network.udp.UdpConnection;
import lordaZa.project.network.udp.UdpListener;

public class EnumerateSender implements UdpListener {

    /**
     * The classes of the current run, in order; startEnumerate clears this list before each run.
     */
    private ArrayList<Class> classes;
    /**
     * A cache of each class's packet (as Byte[]) and port. It is never cleared, so a class's
     * static methods are invoked only the first time it is registered.
     */
    private HashMap<Class, HashMap<EnumKey, Object>> enumParams;
    /**
     * Set by the sending thread and cleared from onPacketReceived. While it is true,
     * startEnumerate returns without doing anything.
     */
    private volatile boolean sending;
    /**
     * The packet most recently sent; its first 8 bytes identify the echo.
     */
    private byte[] lastTram;
    private Context context;
    private static EnumerateSender ourInstance;
    private EnumerateListener listener;

    private EnumerateSender(Context context) {
        this.context = context;
        classes = new ArrayList<>();
        enumParams = new HashMap<>();
    }

    private static String getBroadcastAddress() throws SocketException {
        System.setProperty("java.net.preferIPv4Stack", "true");
        for (Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces(); niEnum.hasMoreElements(); ) {
            NetworkInterface ni = niEnum.nextElement();
            if (!ni.isLoopback()) {
                for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast() != null) {
                        return interfaceAddress.getBroadcast().toString().substring(1);
                    }
                }
            }
        }
        return null;
    }

    public static EnumerateSender getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new EnumerateSender(context);
        }
        return ourInstance;
    }

    /**
     * Adds each class to the list once. When a class is seen for the first time, its two static
     * methods are invoked with a null receiver. Each kind of reflection failure becomes a
     * NetworkException with its own code.
     */
    private void registerClasses(Class[] classes) throws NetworkException {
        for (Class curClass : classes) {
            if (!this.classes.contains(curClass)) {
                this.classes.add(curClass);
            }
            if (!this.enumParams.containsKey(curClass)) {
                try {
                    Method getEnumerateTram = curClass.getMethod("getEnumerateTram");
                    byte[] tramBytes = (byte[]) getEnumerateTram.invoke(null);
                    // A boxed copy is stored; the sending thread unboxes it again before sending.
                    Byte[] tram = new Byte[tramBytes.length];

                    for (int index = 0; index < tramBytes.length; index++) {
                        tram[index] = tramBytes[index];
                    }

                    Method getEnumeratePort = curClass.getMethod("getEnumeratePort");
                    Integer port = (Integer) getEnumeratePort.invoke(null);
                    HashMap<EnumKey, Object> hashMap = new HashMap<>();
                    hashMap.put(EnumKey.ENUM_TRAM, tram);
                    hashMap.put(EnumKey.ENUM_PORT, port);
                    enumParams.put(curClass, hashMap);
                } catch (NoSuchMethodException e) {
                    throw new NetworkException(6, "Please create these two methods in your interface :\n" +
                            "public static byte[] getEnumerateTram()" +
                            "public static Integer getEnumeratePort()");
                } catch (InvocationTargetException e) {
                    throw new NetworkException(7, "Please create these two methods in your interface :\n" +
                            "public static byte[] getEnumerateTram()" +
                            "public static Integer getEnumeratePort()");
                } catch (IllegalAccessException e) {
                    throw new NetworkException(8, "Please create these two methods in your interface :\n" +
                            "public static byte[] getEnumerateTram()" +
                            "public static Integer getEnumeratePort()");
                }
            }
        }
    }

    @Override
    public void onPacketReceived(InetAddress address, byte[] packet) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wm.getConnectionInfo().getIpAddress();
        String ipString = (ipAddress & 0xff) + "."
                + (ipAddress >> 8 & 0xff) + "."
                + (ipAddress >> 16 & 0xff) + "."
                + (ipAddress >> 24 & 0xff);

        if (ipString.equals(address.getHostAddress())) {
            if (ByteBuffer.wrap(lastTram, 0, 8).equals(ByteBuffer.wrap(packet, 0, 8))) {
                sending = false;
            }
        }
    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onClosed() {

    }

    /**
     * Returns at once while a previous broadcast is still sending. onStart and onRegistered run on
     * the caller's thread before any packet goes out. onComplete runs after the sending thread has
     * gone through every class.
     */
    public void startEnumerate(EnumerateListener listener, UdpListener answerListener, Class<?>... classes) throws NetworkException {

        if (sending) {
            return;
        }

        this.listener = listener;
        if (listener != null) {
            listener.onStart();
        }

        // Holding the list's monitor makes this wait until a sending thread that is still running
        // has finished its pass.
        synchronized (this.classes) {
            this.classes.clear();
            registerClasses(classes);
        }

        EnumerateListener l = this.listener;

        if (l != null) {
            l.onRegistered();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the default target. It is replaced when an interface with a broadcast
                // address is found.
                String address = "255.255.255.255";
                try {
                    address = getBroadcastAddress();
                } catch (SocketException ignored) {
                }

                synchronized (EnumerateSender.this.classes) {
                    Byte[] tram;
                    byte[] packetBuffer;
                    HashMap<EnumKey, Object> enumParam;
                    UdpConnection connection;

                    for (Class curClass : EnumerateSender.this.classes) {
                        enumParam = EnumerateSender.this.enumParams.get(curClass);
                        tram = (Byte[]) enumParam.get(EnumKey.ENUM_TRAM);
                        packetBuffer = new byte[tram.length];
                        for (int i = 0; i < packetBuffer.length; i++) {
                            packetBuffer[i] = tram[i];
                        }
                        // The connection is shared per port through ConnectionPool, so both
                        // listeners are added to the same connection object on every run.
                        connection = ConnectionPool.getInstance().getConnection((Integer) enumParam.get(EnumKey.ENUM_PORT));
                        connection.addListener(EnumerateSender.this);
                        connection.addListener(answerListener);
                        connection.startReceiving(0);

                        long startTime = SystemClock.elapsedRealtime();

                        // Resend the tram until an echo comes back or 500 ms have passed
                        while (true) {
                            // Set again before each send, so startEnumerate keeps refusing new
                            // runs while the loop is active.
                            sending = true;
                            lastTram = packetBuffer;
                            try {
                                connection.sendPacketAsync(InetAddress.getByName(address), (Integer) enumParam.get(EnumKey.ENUM_PORT), packetBuffer);
                            } catch (UnknownHostException e) {
                                Log.e("SDK error", Log.getStackTraceString(e));
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }

                            // With a 100 ms sleep, a class with no echo gets about five sends (at
                            // roughly 0, 100, 200, 300 and 400 ms) before the elapsed time reaches
                            // 500 and the loop moves on.
                            if (!sending || SystemClock.elapsedRealtime() - startTime >= 500) {
                                sending = false;
                                // Receiving stops after each class, so answers only come in during
                                // that class's window.
                                connection.stopReceiving();
                                break;
                            }
                        }
                    }
                    // onComplete runs on the sending thread while the list's monitor is still
                    // held.
                    EnumerateListener endListener = EnumerateSender.this.listener;
                    if (endListener != null) {
                        endListener.onComplete();
                    }
                }
            }
        }).start();
    }

    /**
     * Keys of the per-class entries in enumParams.
     */
    enum EnumKey {
        ENUM_TRAM,
        ENUM_PORT,
        ENUM_ANSWER_METHOD
    }
}
