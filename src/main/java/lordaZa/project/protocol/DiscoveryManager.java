/*
 * Runs device discovery: start asks EnumerateSender to enumerate four device classes, and devices
 * reported to onFound join a shared list once per address, each addition notifying the listener.
 * UDP packets from other hosts are handed to a PacketTask, and onComplete, like onStopped,
 * forwards to listener.onUpdate. start must run before any callback, since it sets the static
 * context and device list.
 */
package lordaZa.project.protocol;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import lordaZa.project.network.EnumerateListener;
import lordaZa.project.network.EnumerateSender;
import lordaZa.project.network.NetworkException;
import lordaZa.project.network.ConnectionPool;
import lordaZa.project.network.udp.UdpListener;
import lordaZa.project.stick.AbstractServer;
import lordaZa.project.stick.NetworkServer;
import lordaZa.project.stick.PacketTask;
import lordaZa.project.stick.SceneController;
import lordaZa.project.stick.StickDevice;
import lordaZa.project.stick.StickU1Device;

import java.net.InetAddress;
import java.util.ArrayList;

public class DiscoveryManager implements UdpListener, EnumerateListener, PacketTask.Listener
{
	/**
	 * Created lazily by getInstance without locking; the public constructor still allows other
	 * instances, which share the static fields.
	 */
	private static DiscoveryManager instance;
	private static ArrayList<AbstractServer> devices;
	public static  AbstractServer 			 selectedDevice;
	private static Context 					 context;
	private 	   DiscoveryListener         listener;
	
	
	public static DiscoveryManager getInstance() 
	{
		if (instance == null) instance = new DiscoveryManager();
		return instance;
	}

	public DiscoveryManager() {}
	
	@Override
	public void onFound(AbstractServer device, InetAddress srcAddress) 
	{
		boolean found = false;
		// Deduplicates by comparing each known address string with the sender's host address, so a
		// second reply from the same host is ignored and the listener is not called.
		for(AbstractServer known :devices)
		{
			if(known.getAddress().equals(srcAddress.getHostAddress()))
			{
				found = true;
				break;
			}
		}
		if(!found)
		{
			devices.add(device);
			listener.onDevicesChanged(devices);
		}
	}

	@Override
	public void onPacketReceived(InetAddress addr, byte[] buffer) 
	{
		WifiManager wifiManager  = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo        = wifiManager.getConnectionInfo();
        int ipAddressInt         = wifiInfo.getIpAddress();
		
		// WifiInfo gives the IPv4 address with its first octet in the low byte, so masking from
		// the low end yields dotted form, e.g. 0x0101A8C0 becomes 192.168.1.1.
		String addressString	= (ipAddressInt  & 0xff) + "." +
                                  ((ipAddressInt >> 8 ) & 0xff) + "." +
                                  ((ipAddressInt >> 16 ) & 0xff) + "." +
                                   (ipAddressInt >> 24 & 0xff);
		
		// ignore packets sent by this device
		if(addressString.equals(addr.getHostAddress()))
			return ;
		// Packets of 8 bytes or fewer, or with a zero at index 8, are dropped before any task
		// starts.
		if(buffer.length <= 8)
			return ;
		if(buffer[8] == 0)
			return ;
		new PacketTask(context, this).execute(addr, buffer);
	}

	@Override
	public void onComplete() 
	{		
		listener.onUpdate();
	}

	@Override
	public void onStart() {}
	@Override
	public void onRegistered() {}
	@Override
	public void onClosed() {}

	public void start(Context context, DiscoveryListener listener) 
	{
		this.context	  = context;
		this.devices 	  = new ArrayList<AbstractServer>();
		if(listener != null)
			this.listener = listener;
		try
		{
			// broadcast udp messages
			EnumerateSender.getInstance(context).startEnumerate(this, this, StickU1Device.class, NetworkServer.class, SceneController.class, StickDevice.class);		
		}
		catch (NetworkException e) { System.err.println(e.toString()); }
	}
	
	@Override
	public void onStopped() { listener.onUpdate(); }
	
	public void stop() { ConnectionPool.getInstance().stopAll(this); }
}
