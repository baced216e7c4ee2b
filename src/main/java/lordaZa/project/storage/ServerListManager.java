/*
 * Persists a remembered server in save/listserver.xml and rebuilds server objects from it.
 * initialize creates the singleton, which makes sure the file exists with an empty servers root
 * and loads it with JDOM; addServer replaces the stored entry and rewrites the file. getServers
 * reads each entry's class name, address and display name, loads that class by reflection, and
 * constructs it on an AsyncTask background thread while it waits for the result. getInstance
 * returns null until initialize has run.
 */
package lordaZa.project.storage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.stick.AbstractServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.jar.Attributes;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ServerListManager {
	private Document document;
	/**
	 * Null when the file could not be parsed; addServer then does nothing and getServers returns
	 * an empty list.
	 */
	private Element root;
	/**
	 * Set by initialize after construction and passed to every server constructor.
	 */
	private Context context;

	private static ServerListManager instance;

	private ServerListManager() {
		ensureServerFile();
		SAXBuilder builder = new SAXBuilder();

		try {
			document = builder.build(new File(StorageManager.directory,
					"/save/listserver.xml"));
			root = document.getRootElement();
		} catch (Exception e) {
			Log.v("console", Log.getStackTraceString(e));
			root = null;
		}
	}

	private void ensureServerFile() {
		try {
			File folder = new File(StorageManager.directory + "/save");
			if (!folder.exists()) {
				Log.d("debug", "Result mkdir : "+folder.mkdir());
			}
			File file = new File(StorageManager.directory,
					"/save/listserver.xml");
			// Only a missing file is replaced; an existing file that fails to parse is left as it
			// is, and the constructor sets root to null.
			if (!file.exists()) {
				Log.v("debug", "Delete result : " + file.createNewFile());
				BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				writer.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ "<servers/>");
				writer.flush();
				writer.close();
			}
		} catch (IOException ex) {
			Log.v("console", Log.getStackTraceString(ex));
		}
	}

	public static ServerListManager getInstance() {
		return instance;
	}

	public static void initialize(Context context) {
		instance = new ServerListManager();
		instance.context = context;
	}

	private void writeServerList() {
		try {
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			try (FileOutputStream out = new FileOutputStream(new File(StorageManager.directory,
					"/save/listserver.xml"))) {
				sortie.output(document, out);
			}
		} catch (IOException e) {
			Log.e("error", Log.getStackTraceString(e));
		}
	}

	public void addServer(String name, String ip, String port, String type) {
		if (root == null) {
			return;
		}
		Element server = new Element("server");
		server.setAttribute("name", name);
		server.setAttribute("ip", ip);
		server.setAttribute("port", port);
		server.setAttribute("type", type);
		// All earlier server entries are removed first, so the file holds at most one server after
		// any addServer call.
		root.removeChildren("server");
		root.addContent(server);
		writeServerList();
	}

	public List<AbstractServer> getServers() {
		if (root == null) {
			return new ArrayList<AbstractServer>();
		}
		List<Element> serverslist = root.getChildren("server");
		List<AbstractServer> servers = new ArrayList<AbstractServer>();

		for (Element e : serverslist) {
			String name = e.getAttributeValue("name");
			String ip = e.getAttributeValue("ip");
			String className = e.getAttributeValue("type");
			// The only attribute passed to a server constructor is its name under the NAME command
			// key; the stored port is not read here.
			Attributes args = new Attributes();
			args.putValue(Command.of(CommandKey.NAME).toString(), name);
			try {
				// The class is looked up without running its static initialisers and must extend
				// AbstractServer; any other type is skipped.
				Class<?> clazz = Class.forName(className, false,
						ServerListManager.class.getClassLoader());
				if (!AbstractServer.class.isAssignableFrom(clazz)) {
					Log.v("console", "Not a server type : " + className);
					continue;
				}
				// Devices found by their frames take no attributes: (Context, InetAddress).
				Constructor<?> constructor;
				// The three-argument constructor (Context, InetAddress, Attributes) is preferred;
				// if it is absent the two-argument one is tried, and if that is absent too the
				// entry is skipped with a logged NoSuchMethodException.
				try {
					constructor = clazz.getDeclaredConstructor(Context.class, InetAddress.class, Attributes.class);
				} catch (NoSuchMethodException e2) {
					constructor = clazz.getDeclaredConstructor(Context.class, InetAddress.class);
				}
				// get blocks the calling thread until the background construction finishes; host
				// name resolution by getByName also happens on the calling thread.
				AbstractServer server = (AbstractServer) new ServerLoadTask(constructor, context,
						InetAddress.getByName(ip), args).execute().get();
				// the task returns null when the server could not be instantiated
				if (server == null) {
					continue;
				}
				// Name and address are set from the stored attributes after construction, whatever
				// the constructor did with them.
				server.setName(e.getAttributeValue("name"));
				server.setAddress(e.getAttributeValue("ip"));
				servers.add(server);
			} catch (ClassNotFoundException e1) {
				Log.v("console", "Message 1 : " + Log.getStackTraceString(e1));
			} catch (NoSuchMethodException e1) {
				Log.v("console", "Message 2 : " + Log.getStackTraceString(e1));

			} catch (UnknownHostException e1) {
				Log.v("console", "Message 3 : " + Log.getStackTraceString(e1));
			} catch (InterruptedException e1) {
				Log.v("console", "Message 4 : " + Log.getStackTraceString(e1));
			} catch (ExecutionException e1) {
				Log.v("console", "Message 5 : " + Log.getStackTraceString(e1));
			}
		}
		return servers;
	}

	private class ServerLoadTask extends AsyncTask<Object, Object, Object> {
		private Context context;
		private InetAddress address;
		private Attributes attributes;
		private Constructor<?> constructor;

		public ServerLoadTask(Constructor<?> constructor, Context context,
				InetAddress address, Attributes attributes) {
			this.context = context;
			this.address = address;
			this.attributes = attributes;
			this.constructor = constructor;
		}

		@Override
		protected AbstractServer doInBackground(Object... params) {
			AbstractServer temp = null;
			try {
				// The constructor chosen in getServers decides the argument list: two parameters
				// means no Attributes are passed.
				temp = (AbstractServer) (this.constructor.getParameterTypes().length == 2
						? this.constructor.newInstance(context, address)
						: this.constructor.newInstance(context, address, attributes));
			} catch (IllegalArgumentException e) {
				Log.v("console", "Message InstanciateServer 1 : " + Log.getStackTraceString(e));
			} catch (InstantiationException e) {
				Log.v("console", "Message InstanciateServer 2 : " + Log.getStackTraceString(e));
			} catch (IllegalAccessException e) {
				Log.v("console", "Message InstanciateServer 3 : " + Log.getStackTraceString(e));
			} catch (InvocationTargetException e) {
				Log.v("console", "Message InstanciateServer 4 : " + Log.getStackTraceString(e));
			}
			return temp;
		}
	}

}
