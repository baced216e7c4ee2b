package lordaZa.project.graphics.mainScreen.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.util.ArrayList;

import lordaZa.project.MainActivity;
import lordaZa.project.R;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.protocol.DiscoveryListener;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.stick.AbstractServer;
import lordaZa.project.stick.DemoServer;
import lordaZa.project.storage.ServerListManager;

/**
 * The device list: the demo mode, the saved servers, then the devices found by discovery, each
 * by name with its icon. A tap selects the device, connects it and opens the pages screen.
 */
public class MiddleFragment extends Fragment implements DiscoveryListener, DownloadCallback, AdapterView.OnItemClickListener
{
	private ListView deviceList;
	private ArrayAdapter<AbstractServer> adapter;

	/**
	 * Entries listed before the discovered devices: the demo mode and the saved servers.
	 */
	private ArrayList<AbstractServer> fixedServers = new ArrayList<AbstractServer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		adapter = new ArrayAdapter<AbstractServer>(getActivity(), android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView row = (TextView) super.getView(position, convertView, parent);
				AbstractServer server = getItem(position);
				Bitmap thumbnail = server.getThumbnail();

				row.setText(server.getName());
				row.setCompoundDrawablesWithIntrinsicBounds(thumbnail == null ? null : new BitmapDrawable(row.getResources(), thumbnail), null, null, null);
				return row;
			}
		};
		deviceList = new ListView(getActivity());
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(this);

		refreshList();
		return deviceList;
	}

	/**
	 * Clears the list and discovers again.
	 */
	public void refreshList()
	{
		fixedServers.clear();
		fixedServers.add(new DemoServer(getActivity(), "local", null));
		fixedServers.addAll(ServerListManager.getInstance().getServers());
		showDevices(new ArrayList<AbstractServer>());

		DiscoveryManager.getInstance().start(getActivity(), this);
	}

	/**
	 * Lists the fixed entries and the given devices, and downloads the icons not yet shown. Each
	 * icon goes to its device first, which makes the thumbnail, then to this list, which redraws.
	 */
	private void showDevices(ArrayList<AbstractServer> found)
	{
		adapter.clear();
		adapter.addAll(fixedServers);
		adapter.addAll(found);

		for (AbstractServer server : found)
		{
			if (server.getIcon() != null && server.getThumbnail() == null && server instanceof DownloadCallback)
			{
				DownloadManager.getInstance().enqueue(server.getIcon(), (DownloadCallback) server);
				DownloadManager.getInstance().enqueue(server.getIcon(), this);
			}
		}
	}

	/**
	 * Called on a worker thread with the discovery's own list, so a copy is shown on the UI thread.
	 */
	@Override
	public void onDevicesChanged(ArrayList<AbstractServer> devices)
	{
		final ArrayList<AbstractServer> found = new ArrayList<AbstractServer>(devices);

		deviceList.post(new Runnable() {
			@Override
			public void run()
			{
				showDevices(found);
			}
		});
	}

	@Override
	public void onUpdate() {}

	@Override
	public void onDownloaded(byte[] result, URL url)
	{
		deviceList.post(new Runnable() {
			@Override
			public void run()
			{
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AbstractServer device = adapter.getItem(position);

		DiscoveryManager.selectedDevice = device;
		if (device.connect())
		{
			((MainActivity) getActivity()).openPagesFragment();
		}
		else
		{
			DiscoveryManager.selectedDevice = null;
			Toast.makeText(getActivity(), R.string.main_screen_connect_failed, Toast.LENGTH_LONG).show();
		}
	}
}
