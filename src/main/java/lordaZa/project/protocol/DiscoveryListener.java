/*
 * Receives discovery results: the changed device list, and an update signal.
 */
package lordaZa.project.protocol;

import lordaZa.project.stick.AbstractServer;

import java.util.ArrayList;

public interface DiscoveryListener 
{ 
	public void onDevicesChanged(ArrayList<AbstractServer> devices);
	public void onUpdate(); 
}
