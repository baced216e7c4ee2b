/*
 * Drives a networked lighting controller over a socket. It turns user actions on on-screen widgets
 * into binary frames, runs an authentication handshake as frames arrive, and copies the scene
 * state the device reports back onto the widgets. updateElement picks an event frame or a
 * scene-state frame from the widget's assigned action, fills shared byte-array fields through the
 * apply helpers, then writes them after the header in a fixed order. onMessage parses each
 * incoming frame into a Packet, answers time challenges with an HMAC-signed frame until
 * authenticated is set, then updates widgets that match the reported scene. The socket exists only
 * after connect(), and every connect and send runs on the AsyncTask thread pool while the caller
 * waits on get().
 */
package lordaZa.project.stick;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.greenrobot.eventbus.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lordaZa.project.R;
import lordaZa.project.widget.ColorPickerView;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.KnobView;
import lordaZa.project.widget.MarqueeLabel;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;
import lordaZa.project.graphics.mainScreen.state.Flag;
import lordaZa.project.graphics.mainScreen.state.Outcome;
import lordaZa.project.graphics.mainScreen.state.Toggle;
import lordaZa.project.graphics.mainScreen.state.Token;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.network.socket.SocketClient;
import lordaZa.project.network.socket.SocketListener;
import lordaZa.project.quickactions.QuickActionView;
import lordaZa.project.tools.CategoryView;
import lordaZa.project.tools.HmacUtils;

/**
 * connect() passes this instance to the SocketClient it creates, and onConnected, onConnectFailed
 * and onMessage are the listener callbacks. Parcelable keeps the frame fields and authentication
 * state across process boundaries.
 */
public class StickDevice extends AbstractServer implements SocketListener, Parcelable
{
	/**
	 * Codes that the device reports in packet.input. onMessage compares them to decide which
	 * display button lights, and whether every button goes into the blackout pattern.
	 */
	private enum ControlGroup
	{
		scene(2),
		dimmer(3),
		color(4),
		speed(5),
		blackout(6);

		private int value;

		private ControlGroup(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Eight-byte prefix written first in every frame built here. It also forms the enumerate
	 * frame, and getModeName returns it as text.
	 */
	public static final byte[] header = new byte[] { (byte) 'S', (byte) 't', (byte) 'i', (byte) 'c', (byte) 'k', (byte) '_', (byte) '3', (byte) 'A' };
	/**
	 * Four zero bytes placed after the header in the enumerate frame, giving it 12 bytes in all.
	 */
	public static final byte[] enumeratePadding = new byte[] { 0x00, 0x00, 0x00, 0x00 };
	public static int enumeratePort = 2430;
	private static final byte[] nullByte = new byte[] { 0x00 };
	/**
	 * Two-byte command codes. onMessage matches them against packet.command with Arrays.equals,
	 * which also needs equal lengths, so only a two-byte command can match.
	 */
	static final byte[] timeCommand = new byte[] { (byte) 0x47, (byte) 0x00 };
	static final byte[] authCommand = new byte[] { (byte) 0x48, (byte) 0x00 };
	static final byte[] versionCommand = new byte[] { (byte) 0x09, (byte) 0x00 };
	static final byte[] pingCommand = new byte[] { (byte) 0x23, (byte) 0x00 };
	/**
	 * Fixed 32-byte name field for signed frames. sendKeyed copies nameBytes into its start and
	 * leaves the remaining bytes zero.
	 */
	byte[] nameBuffer = new byte[32];
	byte[] nameBytes = new byte[] { (byte) 'r', (byte) 'e', (byte) 'm', (byte) 'o', (byte) 't', (byte) 'e' };

	/**
	 * Choice strings "0" to "600", 601 entries, attached to SCENE_SPEED actions in
	 * getElementActions.
	 */
	private static ArrayList<Object> speedValues;
	static
	{
		speedValues = new ArrayList<Object>();
		for (int i = 0; i < 601; i++)
		{
			speedValues.add(i + "");
		}
	}

	/**
	 * Choice strings "0" to "255", 256 entries, attached to SCENE_DIMMER actions.
	 */
	private static ArrayList<Object> dimmerValues;
	static
	{
		dimmerValues = new ArrayList<Object>();
		for (int i = 0; i < 256; i++)
		{
			dimmerValues.add(i + "");
		}
	}

	/**
	 * Labels that make updateElement send a scene-state frame, and that make onChanged show the
	 * scene spinner. Membership is tested with List.contains on this list.
	 */
	private static Command sceneStateAttribute;
	static
	{
		ArrayList<Object> labels = new ArrayList<Object>();
		  labels.add(Command.of(CommandKey.SCENE_DIMMER));
		  labels.add(Command.of(CommandKey.SCENE_SPEED));
		labels.add(Command.of(CommandKey.SCENE_OFF));
		labels.add(Command.of(CommandKey.SCENE_ON));
		  labels.add(Command.of(CommandKey.SCENE_PAUSE_OFF));
		labels.add(Command.of(CommandKey.SCENE_PAUSE_ON));
		labels.add(Command.of(CommandKey.SCENE_RESET_CHANGES));
		  labels.add(Command.of(CommandKey.SCENE_BLACKOUT_OFF));
		labels.add(Command.of(CommandKey.SCENE_BLACKOUT_ON));
		  labels.add(Command.of(CommandKey.SCENE_COLOR));
		  labels.add(Command.of(CommandKey.SCENE_INDEX));
		Command commandAttribute = Command.of(CommandKey.STICK3_SCENE_STATE);
		commandAttribute.setLabels(labels);
		sceneStateAttribute = commandAttribute;
		  
	}

	/**
	 * Labels that make updateElement send an event frame instead of a scene-state frame. Each
	 * entry also carries its string resource id.
	 */
	private static Command eventAttribute;
	static
	{
		ArrayList<Object> labels = new ArrayList<Object>();
		Command commandAttribute = Command.of(CommandKey.DECREMENT);
		commandAttribute.setId(R.string.DECREMENT);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.INCREMENT);
		commandAttribute.setId(R.string.INCREMENT);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.POWER);
		commandAttribute.setId(R.string.POWER);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.RESET_CHANGES);
		commandAttribute.setId(R.string.RESET_CHANGES);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.DISPLAY_COLOR);
		commandAttribute.setId(R.string.DISPLAY_COLOR);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.DISPLAY_DIMMER);
		commandAttribute.setId(R.string.DISPLAY_DIMMER);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.DISPLAY_SPEED);
		commandAttribute.setId(R.string.DISPLAY_SPEED);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.DISPLAY_SCENE);
		commandAttribute.setId(R.string.DISPLAY_SCENE);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.SET);
		commandAttribute.setId(R.string.SET);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.CANCEL);
		commandAttribute.setId(R.string.CANCEL);
		  labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.SLIDE);
		commandAttribute.setId(R.string.SLIDE);
		labels.add(commandAttribute);
		commandAttribute = Command.of(CommandKey.STICK3_EVENT_NAME);
		commandAttribute.setLabels(labels);
		eventAttribute = commandAttribute;
		
	}

	/**
	 * Created only in connect(). send, reconnect and stop all dereference it, so connect() must
	 * run first.
	 */
	private SocketClient connection;
	/**
	 * Appended to a fixed key prefix to form the HMAC key in sendKeyed. Changing it changes every
	 * later signature.
	 */
	private String password = "";
	/**
	 * Scene-state frame layout after the header: mode 2, index 2, reserved 1, command 1, dimmer 2,
	 * speed 2, two zero bytes, color 4. With the header that makes 24 bytes.
	 */
	private byte[] modeBytes = new byte[] { 0x6D, 0x00 };
	/**
	 * Scene number in little-endian order: low byte first, then high byte.
	 */
	private byte[] sceneIndexBytes = new byte[] { 0x00, 0x00 };
	private byte[] reservedBytes = new byte[] { 0x00 };
	/**
	 * Set by applySceneCommand. A label it does not recognise leaves the byte from the previous
	 * frame.
	 */
	private byte[] sceneCommandBytes = new byte[] { 0x00 };
	private byte[] dimmerBytes = new byte[] { 0x00, 0x00 };
	private byte[] speedBytes = new byte[] { 0x00, 0x00 };
	/**
	 * Written in blue, green, red order with a zero fourth byte. It stays all zero unless the
	 * widget is a color picker.
	 */
	private byte[] colorBytes = new byte[] { 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Type field of an event frame. Both bytes are sent when getIndex() >= 2; otherwise only the
	 * first.
	 */
	private byte[] typeBytes = new byte[] { 0x65, 0x00 };
	private byte[] eventTypeBytes = new byte[] { 0x00 };
	private byte[] eventCodeBytes = new byte[] { 0x00 };
	/**
	 * Low eight bits of the widget's integer value, set by applyDialValue.
	 */
	private byte[] dialValueBytes = new byte[] { 0x00 };
	/**
	 * Stays false until a ping or auth reply marks the device ready. While false, onMessage runs
	 * the handshake branch. reconnect clears it.
	 */
	protected boolean authenticated = false;
	/**
	 * True from reconnect() until the first connect callback or successful auth reply consumes it.
	 * This lets the first of them post the Toggle event for the request.
	 */
	private boolean connecting = false;
	private boolean connected = false;
	/**
	 * Scene number and row last reported by the device. updateElement uses them when a widget
	 * targets the current scene.
	 */
	private int sceneNumber = 0;
	private int sceneRow = 0;
	/**
	 * Set only by the InetAddress constructor. It is needed for the current-scene string in
	 * updateElement and getElementActions.
	 */
	private Context context;

	/**
	 * Leaves context and connection null. connect() must be called before sending, and the methods
	 * that read resource strings need the other constructor.
	 */
	public StickDevice()
	{
		super(null, "", null);
		active = true;
	}

	/**
	 * Returns a new 12-byte array on each call: the header followed by the four padding bytes.
	 */
	public static byte[] getEnumerateTram()
	{
		byte[] sendData = new byte[header.length + enumeratePadding.length];
		System.arraycopy(header, 0, sendData, 0, header.length);
		System.arraycopy(enumeratePadding, 0, sendData, header.length, enumeratePadding.length);
		byte[] data = new byte[sendData.length];
		for (int i = 0, j = 0; i < sendData.length; i++, j++)
		{
			data[j] = sendData[i];
		}
		return data;
	}

	/**
	 * Signed frame: header 8, auth command 2, echoed timestamp 8 little-endian, name 32, then the
	 * device's bytes, followed by their HMAC-SHA256 tag. With 16 extra bytes that is 66 bytes plus
	 * the 32-byte tag, so 98 bytes.
	 */
	private void sendKeyed(byte[] bytes, long timestamp)
	{
		System.arraycopy(nameBytes, 0, nameBuffer, 0, nameBytes.length);
		// The byte order affects only putLong. The arrays are copied unchanged.
		ByteBuffer buffer = ByteBuffer.allocate(nameBuffer.length + header.length + authCommand.length + 8 + bytes.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(header);
		buffer.put(authCommand);
		buffer.putLong(timestamp);
		buffer.put(nameBuffer);
		buffer.put(bytes);

		// The tag covers the whole unsigned buffer, timestamp and name included, keyed by the
		// fixed prefix plus the current password.
		byte[] auth = HmacUtils.hmacSha256("HMAC_KEY_PLACEHOLDER" + password, buffer.array());

		// The tag is appended after the signed bytes. Only byte arrays go in here, so byte order
		// does not matter.
		ByteBuffer finaleBuffer = ByteBuffer.allocate(buffer.capacity() + auth.length);
		finaleBuffer.put(buffer.array());
		finaleBuffer.put(auth);
		send(finaleBuffer.array());
	}

	/**
	 * 18-byte frame: header, time command, then the phone's current time in milliseconds as a
	 * little-endian long.
	 */
	private void sendTimeSync()
	{
		ByteBuffer buffer = ByteBuffer.allocate(header.length + timeCommand.length + 8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(header);
		buffer.put(timeCommand);
		buffer.putLong(System.currentTimeMillis());
		send(buffer.array());
	}

	/**
	 * 14-byte frame: header, version command, then the int 13 in ByteBuffer's default big-endian
	 * order. Unlike the other senders, it catches and logs any exception from send.
	 */
	private void sendVersion()
	{
		ByteBuffer buffer = ByteBuffer.allocate(header.length + versionCommand.length + 4);
		buffer.put(header);
		buffer.put(versionCommand);
		int version = 13;
		buffer.putInt(version);
		try
		{
			send(buffer.array());
		}
		catch(Exception e)
		{
			Log.e("error version datagram","" + e.getMessage());
		}
	}

	/**
	 * Fills the color, dimmer and speed fields for a scene-state frame. For a color picker, HSV
	 * becomes RGB with alpha 255, and dimmer and speed are zeroed. For other widgets, the value is
	 * scaled by ten and written little-endian. For example "25" gives 250, so dimmer becomes
	 * [0xFA, 0x00], and "600" gives 6000 = 0x1770, so [0x70, 0x17].
	 */
	private void applyLevel(ElementView element, Command property)
	{
		String value = property.toString();
		if (element instanceof ColorPickerView)
		{
			float[] hsv = ((ColorPickerView) element).getColorValue();
			int rgb = Color.HSVToColor(255, hsv);
			int r = Color.red(rgb);
			int g = Color.green(rgb);
			int b = Color.blue(rgb);
			colorBytes[0] = (byte) b;
			colorBytes[1] = (byte) g;
			colorBytes[2] = (byte) r;
			colorBytes[3] = 0;
			speedBytes[0] = 0;
			speedBytes[1] = 0;
			dimmerBytes[0] = 0;
			dimmerBytes[1] = 0;
		}
		else
		{
			String vstring = element.getValue();
			// Integer.parseInt throws NumberFormatException if the widget value is not a whole
			// number.
			int intValue = Integer.parseInt(vstring);
			intValue = intValue * 10;
			if (intValue < 0)
			{
				intValue = 0;
			}
			colorBytes[0] = 0;
			colorBytes[1] = 0;
			colorBytes[2] = 0;
			colorBytes[3] = 0;
			// If the label is neither dimmer nor speed, both fields keep whatever the previous
			// frame left in them; only color is cleared.
			if (value.equals(Command.of(CommandKey.SCENE_DIMMER).toString()))
			{
				speedBytes[0] = 0;
				speedBytes[1] = 0;
				dimmerBytes[0] = (byte) (intValue & 0xFF);
				dimmerBytes[1] = (byte) ((intValue >> 8) & 0xFF);
			}
			else if (value.equals(Command.of(CommandKey.SCENE_SPEED).toString()))
			{
				speedBytes[0] = (byte) (intValue & 0xFF);
				speedBytes[1] = (byte) ((intValue >> 8) & 0xFF);
				dimmerBytes[0] = 0;
				dimmerBytes[1] = 0;
			}
		}
	}

	/**
	 * Maps the widget's touch event to a code. Events are compared by reference with ==, and any
	 * other event leaves the previous code in place.
	 */
	private void applyEventCode(ElementView element)
	{
		if (element.getProperty(Command.of(CommandKey.EVENT)) == Command.of(CommandKey.DOWN))
		{
			if (element instanceof ToggleButton2)
			{
				// 0xFFFFFFFF narrows to the byte -1. updateElement reads that as "do not send", so
				// a toggle button sends nothing on press.
				eventCodeBytes[0] = 0xFFFFFFFF;
			}
			else
			{
				eventCodeBytes[0] = 0x02;
			}
		}
		else if (element.getProperty(Command.of(CommandKey.EVENT)) == Command.of(CommandKey.MOVE))
		{
			eventCodeBytes[0] = 0x08;
		}
		else if (element.getProperty(Command.of(CommandKey.EVENT)) == Command.of(CommandKey.UP))
		{
			if (element instanceof ToggleButton2)
			{
				// A toggle sends 0x01 on release, while other widgets send 0x03.
				eventCodeBytes[0] = 0x01;
			}
			else
			{
				eventCodeBytes[0] = 0x03;
			}
		}
	}

	/**
	 * Maps an event label to its type code. An unmatched label keeps the previous type byte.
	 */
	private void applyEventType(Command labelId)
	{
		String property = labelId.toString();
		if (property.equals(Command.of(CommandKey.DECREMENT).toString()))
		{
			eventTypeBytes[0] = 0x07;
		}
		else if (property.equals(Command.of(CommandKey.POWER).toString()))
		{
			eventTypeBytes[0] = 0x01;
		}
		else if (property.equals(Command.of(CommandKey.INCREMENT).toString()))
		{
			eventTypeBytes[0] = 0x02;
		}
		else if (property.equals(Command.of(CommandKey.RESET_CHANGES).toString()))
		{
			eventTypeBytes[0] = 0x05;
		}
		else if (property.equals(Command.of(CommandKey.DISPLAY_COLOR).toString()))
		{
			eventTypeBytes[0] = 0x09;
		}
		else if (property.equals(Command.of(CommandKey.DISPLAY_DIMMER).toString()))
		{
			eventTypeBytes[0] = 0x08;
		}
		else if (property.equals(Command.of(CommandKey.DISPLAY_SPEED).toString()))
		{
			eventTypeBytes[0] = 0x04;
		}
		else if (property.equals(Command.of(CommandKey.DISPLAY_SCENE).toString()))
		{
			eventTypeBytes[0] = 0x03;
		}
		else if (property.equals(Command.of(CommandKey.SET).toString()))
		{
			eventTypeBytes[0] = 0x00;
		}
		else if (property.equals(Command.of(CommandKey.CANCEL).toString()))
		{
			eventTypeBytes[0] = 0x06;
		}
		else if (property.equals(Command.of(CommandKey.SLIDE).toString()))
		{
			eventTypeBytes[0] = 0x0A;
		}
	}

	/**
	 * The cast keeps only the low eight bits, so a value of 300 is sent as 44.
	 */
	private void applyDialValue(ElementView element)
	{
		String property = element.getValue();
		int value = Integer.parseInt(property);
		dialValueBytes[0] = (byte) value;
	}

	/**
	 * Maps a scene label to command codes 0x00 to 0x09. Labels outside this set, such as
	 * SCENE_INDEX, keep the previous byte.
	 */
	private void applySceneCommand(Command labelId)
	{
		String property = labelId.toString();
		if (property.equals(Command.of(CommandKey.SCENE_OFF).toString()))
		{
			sceneCommandBytes[0] = 0x00;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_ON).toString()))
		{
			sceneCommandBytes[0] = 0x01;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_PAUSE_OFF).toString()))
		{
			sceneCommandBytes[0] = 0x02;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_PAUSE_ON).toString()))
		{
			sceneCommandBytes[0] = 0x03;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_RESET_CHANGES).toString()))
		{
			sceneCommandBytes[0] = 0x04;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_DIMMER).toString()))
		{
			sceneCommandBytes[0] = 0x05;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_SPEED).toString()))
		{
			sceneCommandBytes[0] = 0x06;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_COLOR).toString()))
		{
			sceneCommandBytes[0] = 0x07;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_BLACKOUT_OFF).toString()))
		{
			sceneCommandBytes[0] = 0x08;
		}
		else if (property.equals(Command.of(CommandKey.SCENE_BLACKOUT_ON).toString()))
		{
			sceneCommandBytes[0] = 0x09;
		}
	}

	public static Integer getEnumeratePort()
	{
		return enumeratePort;
	}

	/**
	 * Chooses the action property by widget type; other widget types leave labelId null. Event
	 * labels produce a short event frame; scene labels produce the 24-byte scene-state frame.
	 */
	@Override
	public void updateElement(ElementView element)
	{
		Object labelId = null;
		if (element instanceof SliderView)
		{
			labelId = element.getProperty(Command.of(CommandKey.STICK3_SLIDER));
		}
		else if (element instanceof KnobView)
		{
			labelId = element.getProperty(Command.of(CommandKey.STICK3_DIAL));
		}
		else if (element instanceof ToggleButton2)
		{
			labelId = element.getProperty(Command.of(CommandKey.STICK3_BUTTON));
		}
		else if (element instanceof ColorPickerView)
		{
			labelId = element.getProperty(Command.of(CommandKey.STICK3_COLOR_WHEEL));
		}
		if (eventAttribute.getLabels().contains(labelId))
		{
			// Order matters only in that all three fields must be filled before the buffer is
			// written, because the buffer reads the shared arrays.
			applyEventCode(element);
			applyEventType((Command) labelId);
			applyDialValue(element);
			// The frame is header, type 2 or 1 bytes, event type, event code and value: 13 bytes
			// when getIndex() >= 2, otherwise 12.
			int length = getIndex() >= 2 ? 2 : 1;
			ByteBuffer buffer = ByteBuffer.allocate(StickDevice.header.length + length + eventTypeBytes.length + eventCodeBytes.length + dialValueBytes.length);
			buffer.put(header);
			if (getIndex() >= 2)
			{
				buffer.put(typeBytes);
			}
			else
			{
				buffer.put(typeBytes[0]);
			}
			buffer.put(eventTypeBytes);
			buffer.put(eventCodeBytes);
			buffer.put(dialValueBytes);
			// Skips the press of a toggle button, which applyEventCode marked with -1.
			if (eventCodeBytes[0] != -1)
			{
				send(buffer.array());
			}
		}
		else if (sceneStateAttribute.getLabels().contains(labelId))
		{
			Command sceneLabel = (Command) labelId;
			applySceneCommand(sceneLabel);
			applyLevel(element, sceneLabel);
			// The widget must carry a SCENE_INDEX string, because equals is called on it directly.
			String indexTitle = (String) element.getProperty(Command.of(CommandKey.SCENE_INDEX));
			if (indexTitle.equals("--"))
			{
				sceneIndexBytes[0] = 0x00;
				sceneIndexBytes[1] = 0x00;
			}
			else if (indexTitle.equals(context.getString(R.string.CurrentScene)))
			{ //actual
				// Rows hold 50 scenes each. For example, row 2, scene 7 gives 107, sent as [107,
				// 0].
				int sceneNumber = this.sceneNumber + (this.sceneRow * 50);
				sceneIndexBytes[0] = (byte) (sceneNumber % 256);
				sceneIndexBytes[1] = (byte) (sceneNumber / 256);
			}
			else
			{
				//index : "A 0", "A 1", ..., "J 49"
				int sceneNumber = Integer.parseInt(indexTitle.substring(indexTitle.lastIndexOf(" ") + 1, indexTitle.length()));
				// The letter before the space picks the row. For example "C 12" gives row 2 and
				// scene 12 + 100 = 112. "J 49" gives 499, sent as [243, 1].
				int index = indexTitle.substring(0, indexTitle.lastIndexOf(" ")).charAt(0) - 'A';
				sceneNumber = sceneNumber + (index * 50);
				sceneIndexBytes[0] = (byte) (sceneNumber % 256);
				sceneIndexBytes[1] = (byte) (sceneNumber / 256);
			}
			// Capacity equals the sum of the written parts, 24 bytes, so array() returns exactly
			// the frame.
			ByteBuffer buffer = ByteBuffer.allocate(header.length + modeBytes.length + sceneIndexBytes.length + reservedBytes.length + sceneCommandBytes.length + dimmerBytes.length + speedBytes.length + nullByte.length + nullByte.length + colorBytes.length);
			buffer.put(header);
			buffer.put(modeBytes);
			buffer.put(sceneIndexBytes);
			buffer.put(reservedBytes);
			buffer.put(sceneCommandBytes);
			buffer.put(dimmerBytes);
			buffer.put(speedBytes);
			buffer.put(nullByte);
			buffer.put(nullByte);
			buffer.put(colorBytes);
			send(buffer.array());
		}
	}

	/**
	 * Time sync frames are sent only when getIndex() >= 2; otherwise this does nothing.
	 */
	public void requestTime()
	{
		if (getIndex() >= 2)
		{
			sendTimeSync();
		}
	}

	public boolean isConnecting()
	{
		return connecting;
	}

	public void reconnect()
	{
		AsyncTask<String, String, String> task = new ConnectTask();
		// Set before the task starts so the connect callbacks treat the result as this request's;
		// clearing authenticated makes onMessage run the handshake again.
		connecting = true;
		authenticated = false;
		// A zero port only posts the WRONG_PORT outcome. The connection check still runs
		// afterwards.
		if (connection.getPort() == 0)
		{
			EventBus.getDefault().post( new Outcome(Outcome.ErrorCode.WRONG_PORT));
		}
		try
		{
			// get() blocks the caller until the background check finishes; its exceptions are only
			// printed.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "reconnect").get();
		}
		catch (InterruptedException exception)
		{
			exception.printStackTrace();
		}
		catch (ExecutionException exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Runs socket work off the calling thread. The first parameter picks the action, and any other
	 * string does nothing.
	 */
	private class ConnectTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String... parameters)
		{
			switch (parameters[0])
			{
				case "reconnect":
					connection.checkConnection();
					break;
				case "connect":
					connection.connect();
					break;
			}
			return null;
		}

	}

	/**
	 * Frames are dropped without notice when the socket reports it is not connected. Otherwise the
	 * caller waits for the background send.
	 */
	public void send(byte[] bytes)
	{
		if (connection.getSocket().isConnected())
		{
			AsyncTask<byte[], String, String> task = new SendTask();
			try
			{
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "send".getBytes(), bytes).get();
			}
			catch (InterruptedException exception)
			{
				exception.printStackTrace();
			}
			catch (ExecutionException exception)
			{
				exception.printStackTrace();
			}
		}
	}

	/**
	 * The first parameter is a tag that must decode to "send"; the second is the frame passed to
	 * the connection.
	 */
	private class SendTask extends AsyncTask<byte[], String, String>
	{
		@Override
		protected String doInBackground(byte[]... parameters)
		{
			if (new String(parameters[0]).equals("send"))
			{
				connection.send(parameters[1]);
			}
			return null;
		}

	}

	public void setPassword(String password)
	{
		// Compares references, not contents. Either way the field ends up equal to the argument.
		if (password != this.password)
		{
			this.password = password;
		}
	}

	/**
	 * For a scene-state action, adds a spinner listing that action's label strings. Picking an
	 * entry stores it as the widget's SCENE_INDEX and redraws the widget. Any other action removes
	 * the last spinner created.
	 */
	@Override
	public void onChanged(final Object key, final ElementView element, final QuickActionView popupView)
	{
		Command label = (Command) key;
		if (sceneStateAttribute.getLabels().contains(label))
		{
			final Command labelId = (Command) key;
			sceneSpinner = new Spinner(popupView.getContext());
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(popupView.getContext(), android.R.layout.simple_spinner_dropdown_item, labelId.getLabelStrings());
			sceneSpinner.setAdapter(dataAdapter);
			sceneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View view, int index, long id)
				{
					String value = labelId.getLabelStrings()[index];
					Log.e("Value", value);
					element.setProperty(Command.of(CommandKey.SCENE_INDEX), value);
					element.postInvalidate();

				}

				public void onNothingSelected(AdapterView<?> arg0)
				{
				}
			});
			// Preselects the entry equal to the stored index, so the spinner opens on the widget's
			// current scene.
			if (element.getProperty(Command.of(CommandKey.SCENE_INDEX)) != null)
			{
				String[] list = labelId.getLabelStrings();
				for (int index = 0; index < list.length; index++)
				{
					if (list[index].equals(element.getProperty(Command.of(CommandKey.SCENE_INDEX))))
					{
						sceneSpinner.setSelection(index);
						break;
					}
				}
			}
			popupView.addView(sceneSpinner);
		}
		else
		{
			popupView.removeView(sceneSpinner);
		}
	}

	/**
	 * Holds only the most recently created spinner, which is the one the else branch of onChanged
	 * removes.
	 */
	private Spinner sceneSpinner;

	/**
	 * Acts only when a request is in flight. It posts a Toggle(false) and ends the request.
	 */
	@Override
	public void onConnectFailed()
	{
		if (isConnecting()) //connection request
		{
			connected = false;
			EventBus.getDefault().post( new Toggle(connected));
			connecting = false;
		}
	}

	/**
	 * Always sends the version frame on connect. The Toggle(true) event is posted only for an
	 * in-flight request.
	 */
	@Override
	public void onConnected()
	{
		if (isConnecting()) //connection request
		{
			connected = true;
			EventBus.getDefault().post( new Toggle(connected));
			connecting = false;
		}
		sendVersion();
	}

	/**
	 * A parse exception is only logged, and processing continues with whatever fields the Packet
	 * holds.
	 */
	@Override
	public void onMessage(byte[] bytes)
	{
		Packet packet = new Packet(getIndex());
		try
		{
			packet.parse(bytes);
		}
		catch (UnsupportedEncodingException exception)
		{
			Log.e("error ", "" + exception.getMessage());
		}
		// Raw byte offsets shift by one when getIndex() >= 2. Speed is read from bytes 42–43 or
		// 43–44.
		int diff = getIndex() >= 2 ? 1 : 0;
		
		// Handshake phase while authenticated is false. Every frame still continues to the scene update
		// below, except a time frame with a non-zero status, which returns early.
		if (!authenticated)
		{
			// A ping sets authenticated from packet.ready only when getIndex() >= 2. With a lower
			// index, pings never authenticate.
			if (Arrays.equals(packet.command ,pingCommand ))
			{
				if (getIndex() >= 2)
				{
					authenticated = packet.ready;
				}
			}
			else if (Arrays.equals(packet.command,timeCommand ))
			{
				if (packet.status != 0)
				{
					return;
				}
				// Answers the device's time challenge with a signed frame carrying the challenge
				// bytes and echoing its timestamp.
				sendKeyed(packet.extra ,packet.timestamp );
			}
			else if (Arrays.equals(packet.command,authCommand))
			{
				// A sticky Flag reports the auth result either way. A successful reply also
				// completes a pending reconnect with a sticky Toggle(true).
				if (packet.ready)
				{
					authenticated = true;
					EventBus.getDefault().postSticky( new Flag(authenticated));
					if(isConnecting())
					{
						EventBus.getDefault().postSticky(new Toggle(Boolean.TRUE));
						connecting = false;
					}
				}
				else
				{
					EventBus.getDefault().postSticky( new Flag(authenticated));
				}
			}
		}
		// A busy device skips all widget updates for this frame.
		if (packet.enabled)
		{
			System.out.println("Stick is busy");
		}
		else
		{
				sceneNumber = packet.length;
				sceneRow = packet.level;
				String title = packet.name;
				// Builds the same "letter space number" key used in getElementActions. For
				// example, row 2, scene 7 gives "C 7".
				String sceneIndex= (char)(sceneRow + 65) + " " +sceneNumber;
				List<ElementView> list = SceneManager.getInstance().findByAttribute(Command.of(CommandKey.SCENE_INDEX), sceneIndex);
				EventBus.getDefault().post( new Token());
				String value = "";
				for (ElementView element : list)
				{
					// Widgets the user is touching or has selected are left alone, so incoming
					// state does not fight the user's input.
					if (element.isTouching() || element.isElementSelected())
					{
						continue;
					}
					if (element instanceof ToggleButton2)
					{
						if (element.getProperty(Command.of(CommandKey.STICK3_BUTTON)).equals(Command.of(CommandKey.SCENE_ON)))
						{
							element.setValue("1");
						}
					}
					else if (element instanceof ColorPickerView)
					{
						// The packet's volume, brightness and mode fields carry the red, green and
						// blue values here.
						int r = packet.volume;
						int g = packet.brightness;
						int b = packet.mode;

						float[] hsv = new float[3];

						Color.RGBToHSV(r, g, b, hsv);
						// black means no color was reported
						if (!(hsv[0] == 0 && hsv[1] == 0 && hsv[2] == 0))
						{
							((ColorPickerView) element).setColorValue(hsv);
						}

					}
					else if (element instanceof SliderView)
					{
						value = "";
						// An offset of -1 means no dimmer value. Otherwise it is clamped to the
						// slider's range; for example 300 with a maximum of 255 shows 255.
						if (element.getProperty(Command.of(CommandKey.STICK3_SLIDER)).equals(Command.of(CommandKey.SCENE_DIMMER)) && packet.offset != -1)
						{
							int dimmer = packet.offset;
							SliderView sliderElement = (SliderView) element;
							if (dimmer < sliderElement.getMinValue())
							{
								dimmer = sliderElement.getMinValue();
							}
							else if (dimmer > sliderElement.getMaxValue())
							{
								dimmer = sliderElement.getMaxValue();
							}
							value = "" + dimmer;
						}
						else if (element.getProperty(Command.of(CommandKey.STICK3_SLIDER)).equals(Command.of(CommandKey.SCENE_SPEED)) && bytes.length > diff + 43)
						{
							// Little-endian speed read from the raw frame. Bytes 0x70 and 0x17
							// give 112 + 23 × 256 = 6000. The length check keeps both indexes
							// inside the array.
							int speed = (bytes[diff + 42] & 0xFF) + (bytes[diff + 43] & 0xFF) * 256;
							SliderView sliderElement = (SliderView) element;
							if (speed < sliderElement.getMinValue())
							{
								speed = sliderElement.getMinValue();
							}
							else if (speed > sliderElement.getMaxValue())
							{
								speed = sliderElement.getMaxValue();
							}
							value = "" + speed;
						}
						// Only widgets that received a value are updated and redrawn.
						if (!value.equals(""))
						{
							element.setValue(value);
							element.setProperty(Command.of(CommandKey.VALUE), value);
							element.postInvalidate();
						}
					}
					else if (element instanceof KnobView)
					{
						value = "";
						// Same dimmer and speed handling as sliders, clamped to the knob's range.
						if (element.getProperty(Command.of(CommandKey.STICK3_DIAL)).equals(Command.of(CommandKey.SCENE_DIMMER)) && packet.offset != -1)
						{
							int dimmer = packet.offset;
							KnobView dialElement = (KnobView) element;
							if (dimmer < dialElement.getMinValue())
							{
								dimmer = dialElement.getMinValue();
							}
							else if (dimmer > dialElement.getMaxValue())
							{
								dimmer = dialElement.getMaxValue();
							}
							value = "" + dimmer;
						}
						else if (element.getProperty(Command.of(CommandKey.STICK3_DIAL)).equals(Command.of(CommandKey.SCENE_SPEED)) && bytes.length > diff + 43)
						{
							int speed = (bytes[diff + 42] & 0xFF) + (bytes[diff + 43] & 0xFF) * 256;
							KnobView dialElement = (KnobView) element;
							if (speed < dialElement.getMinValue())
							{
								speed = dialElement.getMinValue();
							}
							else if (speed > dialElement.getMaxValue())
							{
								speed = dialElement.getMaxValue();
							}
							value = "" + speed;
						}

						if (!value.equals(""))
						{
							element.setValue(value);
							element.setProperty(Command.of(CommandKey.VALUE), value);
							element.postInvalidate();
						}
					}
					else if (element instanceof MarqueeLabel)
					{
						value = "";
						// Builds text such as "C 7 Title : Dimmer = 128" from the scene key and
						// the reported name.
						if (element.getProperty(Command.of(CommandKey.STICK3_LABEL)).equals(Command.of(CommandKey.SCENE_DIMMER)) && packet.offset != -1)
						{
							int dimmer = packet.offset;
							value = "" + sceneIndex + " " + title + " : Dimmer = " + dimmer;
						}
						else if (element.getProperty(Command.of(CommandKey.STICK3_LABEL)).equals(Command.of(CommandKey.SCENE_SPEED)) && bytes.length > diff + 43)
						{
							int speed = (bytes[diff + 42] & 0xFF) + (bytes[diff + 43] & 0xFF) * 256;
							value = "" + sceneIndex + " " + title + " : Speed = " + speed;
						}
						else if (element.getProperty(Command.of(CommandKey.STICK3_LABEL)).equals(Command.of(CommandKey.SCENE_NAME)))
						{
							value = "" + sceneIndex + " " + title;
						}
						if (!value.equals(""))
						{
							element.setValue(value);
							element.setName(value);
							element.setProperty(Command.of(CommandKey.VALUE), value);
							element.postInvalidate();
						}
					}
				}

				// Second pass over all toggle buttons, whatever their scene and touch state.
				// Buttons without a STICK3_BUTTON action are skipped.
				for (ToggleButton2 element : SceneManager.getInstance().getTextElements())
				{
					String scene = (String) element.getProperty(Command.of(CommandKey.SCENE_INDEX));
					Command commandLabelId = (Command) element .getProperty(Command.of(CommandKey.STICK3_BUTTON));
					if (commandLabelId == null) 
					{
						continue;
					}
					// In blackout, blackout-on, scene-off and power buttons light up and every
					// other button, display buttons included, turns off.
					if (ControlGroup.blackout.getValue() == packet.input) //set buttons in black out state  
					{
						if (commandLabelId.equals(Command.of(CommandKey.SCENE_BLACKOUT_ON)) || commandLabelId.equals(Command.of(CommandKey.SCENE_OFF)) || commandLabelId.equals(Command.of(CommandKey.POWER)))
						{
							element.setValue("1");
						}
						else
						{
							element.setValue("0");
						}
					}
					else if (commandLabelId.equals(Command.of(CommandKey.SCENE_BLACKOUT_ON)) || commandLabelId.equals(Command.of(CommandKey.POWER)))
					{
						element.setValue("0");
					}
					else if (commandLabelId.equals(Command.of(CommandKey.SCENE_ON)) || commandLabelId.equals(Command.of(CommandKey.SCENE_OFF)) || commandLabelId.equals(Command.of(CommandKey.SCENE_BLACKOUT_OFF)))
					{
						// Buttons without a scene index keep their state.
						if (scene != null)
						{
							// On the reported scene, ON lights and OFF clears, while BLACKOUT_OFF
							// keeps its state. On any other scene, ON clears and OFF and
							// BLACKOUT_OFF light.
							if (element.getProperty(Command.of(CommandKey.SCENE_INDEX)) .equals(sceneIndex))
							{
								if (commandLabelId.equals(Command.of(CommandKey.SCENE_ON)))
								{
									element.setValue("1");
								}
								else if (commandLabelId.equals(Command.of(CommandKey.SCENE_OFF)))
								{
									element.setValue("0");
								}
								element.postInvalidate();
							}
							else
							{
								if (commandLabelId.equals(Command.of(CommandKey.SCENE_ON)))
								{
									element.setValue("0");
								}
								else if (commandLabelId.equals(Command.of(CommandKey.SCENE_OFF)))
								{
									element.setValue("1");
								}
								else if (commandLabelId.equals(Command.of(CommandKey.SCENE_BLACKOUT_OFF)))
								{
									element.setValue("1");
								}
							}
						}
					}
					else if (commandLabelId.equals(Command.of(CommandKey.DISPLAY_SCENE)) || commandLabelId.equals(Command.of(CommandKey.DISPLAY_DIMMER)) || commandLabelId.equals(Command.of(CommandKey.DISPLAY_COLOR)) || commandLabelId.equals(Command.of(CommandKey.DISPLAY_SPEED)))
					{
						// Exactly one display button lights, according to the reported group: 2
						// scene, 3 dimmer, 4 color, 5 speed. Any other code turns all of them off.
						if (ControlGroup.scene.getValue() == packet.input)
						{
							if (commandLabelId.equals(Command.of(CommandKey.DISPLAY_SCENE)))
							{
								element.setValue("1");
							}
							else
							{
								element.setValue("0");
							}
						}
						else if (ControlGroup.dimmer.getValue() == packet.input)
						{
							if (commandLabelId.equals(Command.of(CommandKey.DISPLAY_DIMMER)))
							{
								element.setValue("1");
							}
							else
							{
								element.setValue("0");
							}
						}
						else if (ControlGroup.color.getValue() == packet.input)
						{
							if (commandLabelId.equals(Command.of(CommandKey.DISPLAY_COLOR)))
							{
								element.setValue("1");
							}
							else
							{
								element.setValue("0");
							}
						}
						else if (ControlGroup.speed.getValue() == packet.input)
						{
							if (commandLabelId.equals(Command.of(CommandKey.DISPLAY_SPEED)))
							{
								element.setValue("1");
							}
							else
							{
								element.setValue("0");
							}
						}
						else
						{
							element.setValue("0");
						}
					}
					
				}
		}
	}

	/**
	 * Requires a prior connect(), since connection is created there.
	 */
	@Override
	public void stop()
	{
		connection.disconnect();
	}

	/**
	 * Stops discovery, replaces any previous client with a new one for the current address, blocks
	 * until the connect attempt ends, then reports whether the socket is connected.
	 */
	@Override
	public boolean connect()
	{
		DiscoveryManager.getInstance().stop();
		connection = new SocketClient(this, getAddress());
		AsyncTask<String, String, String> task = new ConnectTask();
		try
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "connect").get();
		}
		catch (InterruptedException exception1)
		{
			exception1.printStackTrace();
		}
		catch (ExecutionException exception2)
		{
			exception2.printStackTrace();
		}

		return connection.isConnected();
	}

	/**
	 * Decodes the header bytes with the platform default charset.
	 */
	@Override
	public String getModeName()
	{
		return new String(header);
	}

	@Override
	public boolean isLocked()
	{
		return false;
	}

	/**
	 * Returns the action stored for the widget's type. A toggle without one falls back to the
	 * given command, and unknown widget types get null.
	 */
	@Override
	public Command resolveAction(ElementView element, Command command)
	{
		Command labelId = null;
		if (element instanceof SliderView)
		{
			labelId = (Command) element.getProperty(Command.of(CommandKey.STICK3_SLIDER));
		}
		else if (element instanceof KnobView)
		{
			labelId = (Command) element.getProperty(Command.of(CommandKey.STICK3_DIAL));
		}
		else if (element instanceof ToggleButton2)
		{
			labelId = (Command) element.getProperty(Command.of(CommandKey.STICK3_BUTTON));
			if (labelId == null)
			{
				labelId = command;
			}
		}
		else if (element instanceof ColorPickerView)
		{
			labelId = (Command) element.getProperty(Command.of(CommandKey.STICK3_COLOR_WHEEL));
		}
		else
		{
			labelId = null;
		}
		return labelId;
	}

	/**
	 * Builds a new action list on each call. Every scene action shares one list of 502 index
	 * choices: "--", the current-scene string, then "A 0" to "J 49". For example, i = 137 gives
	 * 'A' + 2 = 'C' and 137 % 50 = 37, so "C 37". An unknown widget type returns an empty list.
	 */
	@Override
	public ArrayList<Command> getElementActions(ElementView element)
	{
		ArrayList<Command> attributes = new ArrayList<Command>();
		ArrayList<Object> labels = new ArrayList<Object>();
		  ArrayList<Object>values = new ArrayList<Object>();
		Command commandAttribute;

		 Command attribute = Command.of(CommandKey.NULLE);
		    attribute.setId(R.string.NULL);
		    // The first choice for every widget type is the empty action.
		    labels.add(attribute);
		    values.add("--");
		      values.add(context.getString(R.string.CurrentScene));
		      for(int i = 0; i <= 499;i++){

		      	 values.add((char)(i/50 + 65)+" "+i%50);
		}

		// Sliders can drive dimmer or speed. The value lists bound what can be chosen: 0–255 and
		// 0–600.
		if (element.getType().equals(Command.of(CommandKey.SLIDER)))
		{
			commandAttribute = Command.of(CommandKey.SCENE_DIMMER);
			commandAttribute.setId(R.string.SCENE_DIMMER);
			commandAttribute.setLabels(values);
			commandAttribute.setValues(dimmerValues);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_SPEED);
			commandAttribute.setId(R.string.SCENE_SPEED);
			commandAttribute.setLabels(values);
			commandAttribute.setValues(speedValues);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.STICK3_SLIDER);
			commandAttribute.setId(R.string.STICK3_SLIDER);
			commandAttribute.setState(1);
			commandAttribute.setLabels(labels);
			attributes.add(commandAttribute);
		}
		else if (element.getType().equals(Command.of(CommandKey.BUTTON)))
		{
			commandAttribute = Command.of(CommandKey.INCREMENT);
			commandAttribute.setId(R.string.INCREMENT);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.DECREMENT);
			commandAttribute.setId(R.string.DECREMENT);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.DISPLAY_COLOR);
			commandAttribute.setId(R.string.DISPLAY_COLOR);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.DISPLAY_DIMMER);
			commandAttribute.setId(R.string.DISPLAY_DIMMER);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.DISPLAY_SPEED);
			commandAttribute.setId(R.string.DISPLAY_SPEED);
			labels.add(commandAttribute);
			
			commandAttribute = Command.of(CommandKey.DISPLAY_SCENE);
			commandAttribute.setId(R.string.DISPLAY_SCENE);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.CANCEL);
			commandAttribute.setId(R.string.CANCEL);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SET);
			commandAttribute.setId(R.string.SET);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.POWER);
			commandAttribute.setId(R.string.POWER);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_ON);
			commandAttribute.setId(R.string.SCENE_ON);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_OFF);
			commandAttribute.setId(R.string.SCENE_OFF);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_BLACKOUT_ON);
			commandAttribute.setId(R.string.SCENE_BLACKOUT_ON);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_BLACKOUT_OFF);
			commandAttribute.setId(R.string.SCENE_BLACKOUT_OFF);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_PAUSE_ON);
			commandAttribute.setId(R.string.SCENE_PAUSE_ON);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_PAUSE_OFF);
			commandAttribute.setId(R.string.SCENE_PAUSE_OFF);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_RESET_CHANGES);
			commandAttribute.setId(R.string.SCENE_RESET_CHANGES);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.STICK3_BUTTON);
			commandAttribute.setId(R.string.STICK3_BUTTON);
			commandAttribute.setState(1);
			commandAttribute.setLabels(labels);
			attributes.add(commandAttribute);
		}
		else if (element.getType().equals(Command.of(CommandKey.COLOR_WHEEL)))
		{
			commandAttribute = Command.of(CommandKey.SCENE_COLOR);
			commandAttribute.setId(R.string.SCENE_COLOR);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.STICK3_COLOR_WHEEL);
			commandAttribute.setId(R.string.STICK3_COLOR_WHEEL);
			commandAttribute.setState(1);
			commandAttribute.setLabels(labels);
			attributes.add(commandAttribute);
		}
		else if (element.getType().equals(Command.of(CommandKey.LABEL)))
		{
			commandAttribute = Command.of(CommandKey.SCENE_DIMMER);
			commandAttribute.setId(R.string.SCENE_DIMMER);
			commandAttribute.setLabels(values);
			commandAttribute.setValues(dimmerValues);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_SPEED);
			commandAttribute.setId(R.string.SCENE_SPEED);
			commandAttribute.setLabels(values);
			commandAttribute.setValues(speedValues);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_NAME);
			commandAttribute.setId(R.string.SCENE_NAME);
			commandAttribute.setLabels(values);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.STICK3_LABEL);
			commandAttribute.setId(R.string.STICK3_LABEL);
			commandAttribute.setState(1);
			commandAttribute.setLabels(labels);
			attributes.add(commandAttribute);
		}
		else if (element.getType().equals(Command.of(CommandKey.DIAL)))
		{
			commandAttribute = Command.of(CommandKey.SCENE_DIMMER);
			commandAttribute.setId(R.string.SCENE_DIMMER);
			commandAttribute.setLabels(values);
			commandAttribute.setValues(dimmerValues);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.SCENE_SPEED);
			commandAttribute.setId(R.string.SCENE_SPEED);
			commandAttribute.setLabels(values);
			commandAttribute.setValues(speedValues);
			labels.add(commandAttribute);
			commandAttribute = Command.of(CommandKey.STICK3_DIAL);
			commandAttribute.setId(R.string.STICK3_DIAL);
			commandAttribute.setState(1);
			commandAttribute.setLabels(labels);
			attributes.add(commandAttribute);
		}
		return attributes;
	}

	/**
	 * Does nothing but log.
	 */
	@Override
	public void sendReady()
	{
		Log.e("refresh", "refresh");
	}

	/**
	 * Five tool categories keyed 0–4, two tools each. The keys order the palette.
	 */
	@Override
	protected void createTools(Context context)
	{
		tools = new SparseArray<CategoryView[]>();

		CategoryView[] buttons = new CategoryView[2];
		  buttons[0] = new CategoryView(context, "Button", "Bistate", R.drawable.icones_tools_02);
		buttons[1] = new CategoryView(context, "Button", "Button", R.drawable.icones_tools_03);
		tools.put(0, buttons);

		CategoryView[] sliders = new CategoryView[2];
		sliders[0] = new CategoryView(context, "Slider", "Slider V", R.drawable.icones_tools_04);
		sliders[1] = new CategoryView(context, "Slider", "Slider H", R.drawable.icones_tools_05);
		tools.put(1, sliders);

		CategoryView[] knobs = new CategoryView[2];
		knobs[0] = new CategoryView(context, "Dial", "Dial V", R.drawable.icones_tools_06);
		knobs[1] = new CategoryView(context, "Dial", "Dial H", R.drawable.icones_tools_07);
		tools.put(2, knobs);

		CategoryView[] labels = new CategoryView[2];
		labels[0] = new CategoryView(context, "Extra", "Color Wheel", R.drawable.icones_tools_11);
		labels[1] = new CategoryView(context, "Extra", "Label", R.drawable.icones_tools_24);
		tools.put(3, labels);
		
		CategoryView[] pages = new CategoryView[2];
		pages[0] = new CategoryView(context, "Extra", "Page+", R.drawable.icones_tools_09);
		pages[1] = new CategoryView(context, "Extra", "Page-", R.drawable.icones_tools_10);
		tools.put(4, pages);
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so the flags are zero.
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor exactly. connection, context, connecting and
	 * connected are not written, so a restored device needs connect() before sending and has no
	 * context.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeByteArray(nameBuffer);
		parcel.writeByteArray(nameBytes);
		parcel.writeString(password);
		parcel.writeByteArray(modeBytes);
		parcel.writeByteArray(sceneIndexBytes);
		parcel.writeByteArray(reservedBytes);
		parcel.writeByteArray(sceneCommandBytes);
		parcel.writeByteArray(dimmerBytes);
		parcel.writeByteArray(speedBytes);
		parcel.writeByteArray(colorBytes);
		parcel.writeByteArray(typeBytes);
		parcel.writeByteArray(eventTypeBytes);
		parcel.writeByteArray(eventCodeBytes);
		parcel.writeByteArray(dialValueBytes);
		// The boolean is stored as one byte, 1 or 0. The Parcel constructor reads any non-zero
		// value as true.
		parcel.writeByte((byte) (authenticated ? 1 : 0));
		parcel.writeInt(sceneNumber);
		parcel.writeInt(sceneRow);
	}

	/**
	 * Keeps the context for resource strings and marks the device ready at the IP's host address.
	 * connect() must still be called before sending.
	 */
	public StickDevice(Context context, InetAddress ip)
	{
		super(context, ip.getHostAddress(), null);
		active = true;
		setAddress(ip.getHostAddress());
		setReady();
		this.context = context;
	}

	/**
	 * Reads fields in the exact order writeToParcel wrote them. The address, context and
	 * connection are not restored, and active is not set here, unlike in the other constructors.
	 */
	protected StickDevice(Parcel in)
	{
		super();
		nameBuffer = in.createByteArray();
		nameBytes = in.createByteArray();
		password = in.readString();
		modeBytes = in.createByteArray();
		sceneIndexBytes = in.createByteArray();
		reservedBytes = in.createByteArray();
		sceneCommandBytes = in.createByteArray();
		dimmerBytes = in.createByteArray();
		speedBytes = in.createByteArray();
		colorBytes = in.createByteArray();
		typeBytes = in.createByteArray();
		eventTypeBytes = in.createByteArray();
		eventCodeBytes = in.createByteArray();
		dialValueBytes = in.createByteArray();
		authenticated = in.readByte() != 0;
		sceneNumber = in.readInt();
		sceneRow = in.readInt();
	}

	/**
	 * Rebuilds devices through the Parcel constructor.
	 */
	public static final Creator<StickDevice> CREATOR = new Creator<StickDevice>()
	{
		@Override
		public StickDevice createFromParcel(Parcel in)
		{
			return new StickDevice(in);
		}

		@Override
		public StickDevice[] newArray(int size)
		{
			return new StickDevice[size];
		}
	};
}
