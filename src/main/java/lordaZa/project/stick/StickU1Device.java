/*
 * Bridges an Android control surface to a UDP device whose datagrams start with the 8-byte
 * signature. getElementActions and resolveAction bind on-screen buttons, sliders, dials and labels
 * to device actions. updateElement turns presses and slider moves into 13-byte state datagrams,
 * sent through the pooled connection that connect() must obtain first. Incoming datagrams reach
 * onPacketReceived, which filters them by length and sender and pushes scene, page, mode, slider
 * and blackout values into the scene manager's element lists. The button, page and slider fields
 * are shared by the outgoing handlers, so a held button blocks slider traffic and an active slider
 * blocks button traffic.
 */
package lordaZa.project.stick;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.KnobView;
import lordaZa.project.widget.MarqueeLabel;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;
import lordaZa.project.network.ConnectionPool;
import lordaZa.project.network.download.DownloadCallback;
import lordaZa.project.network.udp.UdpConnection;
import lordaZa.project.network.udp.UdpListener;
import lordaZa.project.tools.CategoryView;
import lordaZa.project.quickactions.QuickActionView;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Acts both as the server object for the device and as the listener on its own UDP connection, so
 * received datagrams come back into this instance.
 */
public class StickU1Device extends AbstractServer implements UdpListener, DownloadCallback{

	/**
	 * The same eight bytes are written inline at the start of every outgoing state datagram, and
	 * getModeName returns them as text.
	 */
	public static final byte[] signature = {'S', 't', 'i', 'c', 'k', '_', 'U', '1'};
	/**
	 * Assigned only in connect(). Before that it is null, and both send methods and stop() use it.
	 */
	private UdpConnection connection;
    /**
     * A single zero byte that getEnumerateTram copies twice to build its two-byte tail.
     */
    private static final byte[] enumerateTail = {(byte) 0};
    /**
     * Public, static and not final, so a change here affects every instance: the send target port,
     * the pooled receiving connection and getEnumeratePort.
     */
    public static int port = 2430;
    /**
     * Shared command whose label list holds the scene commands. onChanged tests membership in that
     * list to decide whether to show the scene spinner.
     */
    private static Command sceneCommand;
    /**
     * Replaced by a new Spinner each time onChanged sees a scene command, so only the newest one
     * is kept and later removed.
     */
    private Spinner sceneSpinner;
    /**
     * Goes into byte 10 of the state datagram. A DOWN sets exactly one bit, buttons 1 to 8 mapping
     * to 0x01 through 0x80, which replaces any earlier bit. An UP resets the byte to zero.
     */
    private byte buttonBits = (byte) 0;
    /**
     * Goes into byte 11. Page down is 0x01, page up 0x02, select 0x04 and blackout 0x08. It is
     * kept apart from buttonBits, so an UP clears only its own group.
     */
    private byte pageBits = (byte) 0;
    /**
     * Goes into byte 12. 0xFF means no slider value, and it is reset to 0xFF after each slider
     * send and whenever the slider phase is skipped.
     */
    private byte sliderCurrent = (byte) 0xFF;
    /**
     * Slider byte last sent during a MOVE. Repeated MOVE events with the same byte produce no
     * datagram.
     */
    private byte lastSliderValue = (byte) 0;
    /**
     * Set by a slider MOVE and cleared by its UP. While it is true, updateElement ignores every
     * button event.
     */
    private boolean sliderActive = false;
    /**
     * Set by any button or page DOWN and cleared by its UP. While it is true, slider events are
     * ignored and sliderCurrent stays 0xFF.
     */
    private boolean buttonHeld = false;
	/**
	 * Holds the strings "0" to "100". They are used as the values of the SLIDE command that
	 * getElementActions builds.
	 */
	private static ArrayList<Object> percentValues = new ArrayList<Object>();
    /**
     * Decoded from packet 0x67. A single set bit gives 1 to 8 and 0xFF gives -1; any other byte
     * keeps the previous value, which starts at 0.
     */
    int sceneIndex = 0;
    /**
     * Taken from byte 12 of packet 0x68 as a signed byte, so 0x81 becomes -127.
     */
    int page = 0;
    /**
     * Set from packet 0x69: 0 gives Dimmer, 1 Speed and 2 Color. Other bytes keep the previous
     * name, which starts empty.
     */
    String modeName = "";
    /**
     * Decoded from packet 0x6A as a value in tenths scaled down to whole units.
     */
    int sliderValue;
    
    
    static {
        // Builds 101 entries, "0" through "100", as strings.
        for (int i = 0; i < 101; i++) {
            percentValues.add(i + "");
        }
	    
        // Eleven scene commands. onChanged compares incoming commands against this list by
        // membership.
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
        // The list goes onto the command that Command.of returns for this key and is also kept in
        // sceneCommand.
        Command state = Command.of(CommandKey.STICK3_SCENE_STATE);

        state.setLabels(labels);
        sceneCommand = state;

        // A fresh list of eleven event commands for the event-name command. No field here keeps
        // that command; the labels live only on the instance Command.of hands out.
        labels = new ArrayList<Object>();
        
        labels.add(Command.of(CommandKey.DECREMENT));
        labels.add(Command.of(CommandKey.INCREMENT));
        labels.add(Command.of(CommandKey.POWER));
        labels.add(Command.of(CommandKey.RESET_CHANGES));
        labels.add(Command.of(CommandKey.DISPLAY_COLOR));
        labels.add(Command.of(CommandKey.DISPLAY_DIMMER));
        labels.add(Command.of(CommandKey.DISPLAY_SPEED));
        labels.add(Command.of(CommandKey.DISPLAY_SCENE));
        labels.add(Command.of(CommandKey.SET));
        labels.add(Command.of(CommandKey.CANCEL));
        labels.add(Command.of(CommandKey.SLIDE));
        
        Command command = Command.of(CommandKey.STICK3_EVENT_NAME);

        command.setLabels(labels);
        
    }

    /**
     * Uses the host address both for the base constructor and for setAddress, and marks the device
     * active and ready. connect() is still needed before anything can be sent.
     */
    public StickU1Device(Context context, InetAddress address) {
        super(context,address.getHostAddress(), null);
        this.active = true;
        setAddress(address.getHostAddress());
        this.setReady();
        
    }

    /**
     * Marks the device active only. No address is set, and both send methods resolve getAddress().
     */
    public StickU1Device() {
        super(null, null, null);
        this.active = true;
    }


    /**
     * Builds a 13-byte datagram: signature in bytes 0-7, id 0x65 in byte 8, zero in byte 9, then
     * the three state fields. For example, button 3 held with no slider gives ... 65 00 04 00 FF.
     */
    private void sendStickState () {
    	
        byte[] tram = new byte[] {
                (byte) 'S', (byte) 't', (byte) 'i', (byte) 'c', (byte) 'k', (byte) '_', (byte) 'U', (byte) '1',
                (byte) 0x65,	//packet id
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
	            (byte) 0x00};

		// The fields are read at send time, so callers must update them before calling.
		tram[10] = buttonBits;
		tram[11] = pageBits;
		tram[12] = sliderCurrent;

        try {
            // connect() must have run first or connection is null.
            connection.sendPacketAsync(InetAddress.getByName(getAddress()), port, tram);
        } catch (UnknownHostException e) {
            // If the stored address cannot be resolved, nothing is sent and the error is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Same header with bytes 10 and 11 zero and byte 12 0xFF, reporting no buttons, no page keys
     * and no slider. It leaves the fields untouched and follows each slider state datagram.
     */
    private void sendStickRelease () {
    	
        byte[] tram = new byte[] {
                (byte) 'S', (byte) 't', (byte) 'i', (byte) 'c', (byte) 'k', (byte) '_', (byte) 'U', (byte) '1',
                (byte) 0x65,	//packet id
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
	            (byte) 0xFF};
      
        try {
            // Same connection precondition as sendStickState. A resolution failure drops the
            // datagram.
            connection.sendPacketAsync(InetAddress.getByName(getAddress()), port, tram);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Exposes the same static port used for sending and receiving.
     */
    public static Integer getEnumeratePort() {
        return port;
    }

    // Signature followed by two zero bytes
    public static byte[] getEnumerateTram() {
        // The length is signature plus two, so 10 bytes. Each tail copy takes index 0 of the
        // one-byte enumerateTail.
        byte[] result = new byte[signature.length + 2];

        System.arraycopy(signature, 0, result, 0, signature.length);
        System.arraycopy(enumerateTail, 0, result, signature.length, 1);
        System.arraycopy(enumerateTail, 0, result, signature.length + 1, 1);

        return result;
    }
    
    /**
     * Runs in two phases on each element update. The button phase sets one bit in buttonBits or
     * pageBits and sends state. The slider phase reads the element's value and sends state then
     * release. Each phase is gated by the other's flag.
     */
    @Override
    public void updateElement(ElementView element) {

        Object source = null;
        String buttonLabel = null;
        String sliderLabel = null;
        Object value = null;

        // Button matching is done on the toString form of the stored property, compared against
        // each button command's string.
        source = element.getProperty(Command.of(CommandKey.STICK1_BUTTON));
        if (source !=null)
        	buttonLabel = source.toString();

        Object event = element.getProperty(Command.of(CommandKey.EVENT));

        if (buttonLabel != null) {
        	// Button events that arrive during a slider drag are dropped, not queued, so the press
        	// is lost.
        	if (!sliderActive) {
	            // For example, a DOWN on button 1 sets buttonHeld and buttonBits 0x01 and sends
	            // ... 65 00 01 00 FF. The UP sends the same datagram with zero in byte 10.
	            if (buttonLabel.equals(Command.of(CommandKey.BUTTON_1).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		buttonBits = 0x01;
	            		sendStickState();
	            	}    
	            } else if (buttonLabel.equals(Command.of(CommandKey.BUTTON_2).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		buttonBits = 0x02;
	            		sendStickState();
	            	}
	            } else if (buttonLabel.equals(Command.of(CommandKey.BUTTON_3).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		buttonBits = 0x04;
	            		sendStickState();
	            	}
	            } else if (buttonLabel.equals(Command.of(CommandKey.BUTTON_4).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		buttonBits = 0x08;
	            		sendStickState();
	            	}
	            } else if (buttonLabel.equals(Command.of(CommandKey.BUTTON_5).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		buttonBits = 0x10;
	            		sendStickState();
	            	}
	            } else if (buttonLabel.equals(Command.of(CommandKey.BUTTON_6).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		buttonBits = 0x20;
	            		sendStickState();
	            	}
	            } else if (buttonLabel.equals(Command.of(CommandKey.BUTTON_7).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		buttonBits = 0x40;
	            		sendStickState();
	            	}
	            } else if (buttonLabel.equals(Command.of(CommandKey.BUTTON_8).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		buttonBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		// The cast is needed because 0x80 is 128, which is outside the byte range,
	            		// and stores -128.
	            		buttonBits = (byte) 0x80;
	            		sendStickState();
	            	}
	            } else if (buttonLabel.equals(Command.of(CommandKey.PAGE_DOWN).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		pageBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		pageBits = 0x01;
	            		sendStickState();
	            	}
	           	} else if (buttonLabel.equals(Command.of(CommandKey.PAGE_UP).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		pageBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		pageBits = 0x02;
	            		sendStickState();
	            	}
	           	} else if (buttonLabel.equals(Command.of(CommandKey.SELECT).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		pageBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		pageBits = 0x04;
	            		sendStickState();
	            	}
	           	} else if (buttonLabel.equals(Command.of(CommandKey.BLACKOUT).toString())) {
	            	if (event.equals(Command.of(CommandKey.UP))) {
	            		buttonHeld = false;
	            		pageBits = 0x00;
	            		sendStickState();
	            	} else if (event.equals(Command.of(CommandKey.DOWN))) {
	            		buttonHeld = true;
	            		pageBits = 0x08;
	            		sendStickState();
	            	}
	           	}
        	}
        }
	            	
        // The value is expected to be a String holding an integer. The slider phase casts it
        // before parsing.
        value = element.getProperty(Command.of(CommandKey.VALUE));
        source = element.getProperty(Command.of(CommandKey.STICK1_SLIDER));
        if (source !=null) {
        	sliderLabel = source.toString();
        } else {
        	// Without a slider action the button label is checked instead
        	sliderLabel = buttonLabel;
        }

    
		// The slider phase runs only when a label is present and no button is held. Otherwise
		// sliderCurrent is forced back to 0xFF so button datagrams carry no slider value.
		if (sliderLabel !=null && !buttonHeld) {
            if (sliderLabel.equals(Command.of(CommandKey.SLIDE).toString()))
            	if (event.equals(Command.of(CommandKey.MOVE))) {
            		sliderActive = true;
            		try {
            			sliderCurrent = (byte) Integer.parseInt((String) value);
            		} catch (Exception e) {
            			sliderCurrent = (byte) 0xFF;
            		}
            		if (sliderCurrent != lastSliderValue) {
		                sendStickState();
            			sendStickRelease();
        	            lastSliderValue = sliderCurrent;
    		            sliderCurrent=(byte)0xFF;
            		}
            	} else if (event.equals(Command.of(CommandKey.UP))) {
            		// An UP sends the final value even if it equals the last MOVE value, and then
            		// ends the drag. It does not update lastSliderValue, so a later MOVE to that
            		// same byte sends nothing.
            		sliderCurrent = (byte) Integer.parseInt((String) value);
                    sendStickState();
                    sendStickRelease();
                    sliderCurrent=(byte)0xFF;
                    sliderActive = false;
            	}
		} else
            sliderCurrent=(byte)0xFF;
    }
	
	/**
	 * Shows a scene spinner in the quick-action view when the chosen command is one of the scene
	 * commands, and removes it otherwise. Picking an entry writes the label string to the
	 * element's SCENE_INDEX property and redraws the element.
	 */
	@Override
	public void onChanged(Object value, final ElementView element, QuickActionView view) {

        final Command command = (Command)value;

        // contains relies on Command equality against the eleven entries built in the static
        // block.
        if (sceneCommand.getLabels().contains(command)) {

            sceneSpinner = new Spinner(view.getContext());
            ArrayAdapter<?> adapter = new ArrayAdapter<Object>(
            view.getContext(),
            android.R.layout.simple_spinner_dropdown_item,
            command.getLabelStrings()
            );

            sceneSpinner.setAdapter(adapter);

            sceneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Stores the label string, not the position. The restore loop below finds the
                    // position again by string equality.
                    String selected = command.getLabelStrings()[position];
                    element.setProperty(Command.of(CommandKey.SCENE_INDEX), selected);
                    element.postInvalidate();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Preselects the stored scene by scanning the label strings. If no string matches, the
            // spinner keeps its default selection.
            if (element.getProperty(Command.of(CommandKey.SCENE_INDEX)) != null) {
                String[] stringValues = command.getLabelStrings();

                for (int i = 0; i < stringValues.length; i++) {
                    if (stringValues[i].equals(element.getProperty(Command.of(CommandKey.SCENE_INDEX)))) {
                        sceneSpinner.setSelection(i);
                        break;
                    }
                }

            }

            // Each matching call adds a new spinner. The field keeps only this newest one for the
            // later removeView.
            view.addView(sceneSpinner);
        } else {
            // Removes the spinner currently held in the field, which is the one most recently
            // created by this instance.
            view.removeView(sceneSpinner);
        }
    }
	
	@Override
	public void onPacketReceived(InetAddress sender, byte[] payload) {

        int dump = payload.length;

        // Caps the hex dump at 14 bytes. For example, a 20-byte packet yields 14 pairs such as "53
        // 74 ...".
        if (payload.length <= 14)
            dump = payload.length;
        else
            dump = 14;

        String str = "";
        for (int i = 0; i < dump; i++) {
            str += String.format("%02x ", payload[i]);
        }
		// Byte 8 is the packet id right after the 8-byte signature. Every branch below also reads
		// byte 12 and the slider branch reads byte 13, so packets shorter than 13 bytes, or 14 for
		// the slider, are dropped.
		if (payload.length < 13 || (payload[8] & 0xFF) == 0x6A && payload.length < 14)
			return;
		// Java bytes are signed, so every id check masks with 0xFF. Without the mask, ids of 0x80
		// or above would never match.
		byte packetNumber = payload[8];
        // When discovery has a selected device, packets from any other host address are ignored.
        // With none selected, packets from every sender are processed.
        if (DiscoveryManager.selectedDevice!=null)
			if (!sender.getHostAddress().equals(DiscoveryManager.selectedDevice.getAddress()) )
			return;

		// Byte 12 carries the scene as a single set bit. For example, 0x04 gives sceneIndex 3, and
		// 0xFF means all scenes.
		if ((packetNumber & 0xFF) == 0x67) {//Scene State

			int value = (payload[12] & 0xFF);

			if (value == 1)
				sceneIndex = 1;
			else if (value == 2)
				sceneIndex = 2;
			else if (value == 4)
				sceneIndex = 3;
			else if (value == 8)
				sceneIndex = 4;
			else if (value == 16)
				sceneIndex = 5;
			else if (value == 32)
				sceneIndex = 6;
			else if (value == 64)
				sceneIndex = 7;
			else if (value == 128)
				sceneIndex = 8;
			else if (value == 255)
				sceneIndex = -1;

			// Scene state is shown on toggles and on scene labels in the scrollable list.
			for (ElementView element : SceneManager.getInstance().getScrollable()) {
	            if (element == null)
	                continue;

	            // Exact class comparison, so subclasses of ToggleButton2 are not updated here.
	            if ( element.getClass().equals(ToggleButton2.class)) {
					// For -1, every toggle is set to "1". For 1 to 8, only the toggle bound to
					// that button shows "1" and the others "0". At the starting value 0, no toggle
					// changes.
					if (sceneIndex == -1)
						((ToggleButton2) element).setValue("1");
					else if (sceneIndex == 1) {
						// A ToggleButton2 without a STICK1_BUTTON property matches no button.
						if (Command.of(CommandKey.BUTTON_1).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					} else if (sceneIndex == 2) {
						if (Command.of(CommandKey.BUTTON_2).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					} else if (sceneIndex == 3) {
						if (Command.of(CommandKey.BUTTON_3).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					} else if (sceneIndex == 4) {
						if (Command.of(CommandKey.BUTTON_4).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					} else if (sceneIndex == 5) {
						if (Command.of(CommandKey.BUTTON_5).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					} else if (sceneIndex == 6) {
						if (Command.of(CommandKey.BUTTON_6).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					} else if (sceneIndex == 7) {
						if (Command.of(CommandKey.BUTTON_7).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					} else if (sceneIndex == 8) {
						// Button 8 corresponds to scene byte 0x80 (128).
						if (Command.of(CommandKey.BUTTON_8).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON))))
							((ToggleButton2) element).setValue("1");
						else
							((ToggleButton2) element).setValue("0");
					}

				} else if ( element.getClass().equals(MarqueeLabel.class)) {
					// Saves the changed flag before setting the value and name, and clears it
					// afterwards if it was clear before. A device update therefore leaves the
					// element's changed state as it found it.
					if (Command.of(CommandKey.STICK1_SCENE_VALUE).equals(((MarqueeLabel) element).getProperty(Command.of(CommandKey.STICK1_LABEL)))) {
    					boolean wasChanged = element.isChanged();
						((MarqueeLabel) element).setValue("Scene : " + sceneIndex);
		                ((MarqueeLabel) element).setName("Scene : " + sceneIndex);
		                if (!wasChanged)
							element.clearChanged();
					} else if (Command.of(CommandKey.STICK1_PAGE_SCENE_VALUE).equals(((MarqueeLabel) element).getProperty(Command.of(CommandKey.STICK1_LABEL)))) {
    					boolean wasChanged = element.isChanged();
						((MarqueeLabel) element).setValue("Page : " + page +  " - Scene : " + sceneIndex);
		                ((MarqueeLabel) element).setName("Page : " + page +  " - Scene : " + sceneIndex);
		                if (!wasChanged)
							element.clearChanged();
		           }
				} 
			}

		} else if ((packetNumber & 0xFF) == 0x68) {//Page

			// Unlike the other handlers, page updates only scan the marquee list.
			page = payload[12];
			for (ElementView element : SceneManager.getInstance().getMarquees()) {

		        if (element == null) 
		            continue;

		        if (element.getClass().equals(MarqueeLabel.class)) {		   

					// A page-only label shows "Page : n". The combined label reuses the last
					// decoded sceneIndex.
					if (Command.of(CommandKey.STICK1_PAGE_VALUE).equals(((MarqueeLabel) element).getProperty(Command.of(CommandKey.STICK1_LABEL)))) {
    					boolean wasChanged = element.isChanged();
						((MarqueeLabel) element).setValue("Page : " + page);
		                ((MarqueeLabel) element).setName("Page : " + page);
		                if (!wasChanged)
							element.clearChanged();
					} else if (Command.of(CommandKey.STICK1_PAGE_SCENE_VALUE).equals(((MarqueeLabel) element).getProperty(Command.of(CommandKey.STICK1_LABEL)))) {
    					boolean wasChanged = element.isChanged();
						((MarqueeLabel) element).setValue("Page : " + page +  " - Scene : " + sceneIndex);
		                ((MarqueeLabel) element).setName("Page : " + page +  " - Scene : " + sceneIndex);
		                if (!wasChanged)
							element.clearChanged();
					}
				}  
			}
		} else if ((packetNumber & 0xFF) == 0x69) {//Mode

			// Reads byte 12 as a signed byte. Only 0, 1 and 2 change modeName.
			if (payload[12] == 0)
				modeName = "Dimmer";
			else if (payload[12] == 1)
				modeName = "Speed";
			else if (payload[12] == 2)
				modeName = "Color";
		
			// Updates the mode label and renames the toggle bound to SELECT to the mode name,
			// preserving each element's changed flag.
			for (ElementView element : SceneManager.getInstance().getScrollable()) {

			        if (element == null) 
		    	        continue;

		        	if ( element.getClass().equals(MarqueeLabel.class)) {
						if ( Command.of(CommandKey.STICK1_MODE_VALUE).equals(((MarqueeLabel) element).getProperty(Command.of(CommandKey.STICK1_LABEL)))) {
    						boolean wasChanged = element.isChanged();
			                ((MarqueeLabel) element).setValue("Mode : " + modeName);
			                ((MarqueeLabel) element).setName("Mode : " + modeName);
		    	            if (!wasChanged)
								element.clearChanged();
						}  
					} else if ( element.getClass().equals(ToggleButton2.class)) {
						// The SELECT toggle only has its name changed; its value is left alone.
						if (Command.of(CommandKey.SELECT).equals(((ToggleButton2) element).getProperty(Command.of(CommandKey.STICK1_BUTTON)))) {
    						boolean wasChanged = element.isChanged();
			                ((ToggleButton2) element).setName(modeName);
		    	            if (!wasChanged)
								element.clearChanged();
						}

					} 
			}
		} else if ((packetNumber & 0xFF) == 0x6A) {//Slider value

			// Bytes 12 and 13 form a little-endian value that is divided by 10 in integer
			// arithmetic. For example, E8 03 gives 1000, which becomes 100, and 2C 01 gives 300,
			// which becomes 30.
			int l = payload[12] & 0xFF;
			int h = payload[13] & 0xFF;
			sliderValue = (256 * h + l) * 100 / 1000;

			// Writes the value into dials, sliders and the slider-value label. The label is
			// prefixed with the current modeName, for example "Speed : 30".
			for (ElementView element : SceneManager.getInstance().getInteractive()) {

		        if (element == null) 
		            continue;

				// Elements under the user's finger are skipped, so device updates do not overwrite
				// a value being dragged.
				if (element.isTouching())
					continue;

		        if ( element.getClass().equals(KnobView.class) || element.getClass().equals(SliderView.class)) {

					if (element.getClass().equals(KnobView.class)) {
    					boolean wasChanged = element.isChanged();
						((KnobView) element).setValue(sliderValue+"");
		                if (!wasChanged)
							element.clearChanged();
					} else if (element.getClass().equals(SliderView.class)) {
    					boolean wasChanged = element.isChanged();
						((SliderView) element).setValue(sliderValue+"");
		                if (!wasChanged)
							element.clearChanged();
					}
				}else if ( element.getClass().equals(MarqueeLabel.class)) {
					if ( Command.of(CommandKey.STICK1_SLIDER_VALUE).equals(((MarqueeLabel) element).getProperty(Command.of(CommandKey.STICK1_LABEL)))) {
    					boolean wasChanged = element.isChanged();
		                ((MarqueeLabel) element).setValue(modeName + " : " + sliderValue);
		                ((MarqueeLabel) element).setName(modeName + " : " + sliderValue);
		                if (!wasChanged)
							element.clearChanged();
					}  
				}
			}
		} else if ((packetNumber & 0xFF) == 0x6B || (packetNumber & 0xFF) == 0x66) {//Black out

			for (ToggleButton2 element : SceneManager.getInstance().getTextElements()) {

		        if (element == null) 
		            continue;
				
				if ((packetNumber & 0xFF) == 0x6B) {			
					if (Command.of(CommandKey.BLACKOUT).equals(element.getProperty(Command.of(CommandKey.STICK1_BUTTON)))) {
    					boolean wasChanged = element.isChanged();
						element.setValue("0");
		                if (!wasChanged)
							element.clearChanged();
					} else {
    					boolean wasChanged = element.isChanged();
						element.setValue("1");
		                if (!wasChanged)
							element.clearChanged();
					}
				} else if ((packetNumber & 0xFF) == 0x66) {
					if (Command.of(CommandKey.BLACKOUT).equals(element.getProperty(Command.of(CommandKey.STICK1_BUTTON)))) {
    					boolean wasChanged = element.isChanged();
						element.setValue("1");
		                if (!wasChanged)
							element.clearChanged();
					} else {
    					boolean wasChanged = element.isChanged();
						element.setValue("0");
		                if (!wasChanged)
							element.clearChanged();
					}

				}						
			}
		}
	}
	
	
	 /**
	  * Download, close and stop callbacks have empty bodies, so those events change no state here.
	  */
	 @Override
	public void onDownloaded(byte[] content, URL url) {
		
	}

	@Override
	public void onClosed() {
		
	}
	
	 @Override
	public void onStopped() {
		
	}
	/**
	 * Reports the device as never locked.
	 */
	@Override
    public boolean isLocked() {
        return false;
    }
	

    /**
     * Empty body, so readiness is not announced to the device.
     */
    @Override
    public void sendReady() {
    	
    }
    
    

	/**
	 * Stops receiving on the pooled connection. It needs connect() to have run, and it does not
	 * remove this listener.
	 */
	@Override
	public void stop() {
		
		connection.stopReceiving();
	}

	/**
	 * Stops discovery first, then takes the pooled connection for the port, registers this object
	 * as its listener and starts receiving with argument 0. It returns true without checking any
	 * of these steps.
	 */
	@Override
	public boolean connect() {
        DiscoveryManager.getInstance().stop();
		connection = ConnectionPool.getInstance().getConnection(port);
		connection.addListener(this);
		connection.startReceiving(0);
		return true;
	}

	/**
	 * Returns the signature bytes as a String, built with the platform default charset.
	 */
	@Override
	public String getModeName() {
		return new String(signature);
	}
	
	
	/**
	 * Returns at most one top-level action, chosen by element type. Its label list starts with the
	 * NULLE entry, and its state is set to 1. An unrecognised type yields an empty list.
	 */
	@Override
	public ArrayList<Command> getElementActions(ElementView element) {
        ArrayList<Command> result = new ArrayList<Command>();
        ArrayList<Object> displayCommands = new ArrayList<Object>();

        Command command = Command.of(CommandKey.NULLE);
        command.setId(R.string.NULL);
        displayCommands.add(command);

        // 500 integer labels, 1 to 500, are paired with the 101 percent strings as the values of
        // SLIDE.
        final ArrayList<Object> rangeValues = new ArrayList<Object>();

        for (int i = 1; i <= 500; i++) {
            rangeValues.add(i);
        }
		// Slider and dial elements receive the same STICK1_SLIDER action, which holds NULLE plus
		// SLIDE.
		if (element.getType().equals(Command.of(CommandKey.SLIDER))) {// slider
			command = Command.of(CommandKey.SLIDE);
            command.setId(R.string.SLIDE);
            command.setLabels(rangeValues);
            command.setValues(percentValues);
            displayCommands.add(command);

			command = Command.of(CommandKey.STICK1_SLIDER);
            command.setId(R.string.STICK1_SLIDER);
            command.setState(1);
			command.setLabels(displayCommands);
			result.add(command);
			
		} else if (element.getType().equals(Command.of(CommandKey.BUTTON))) {//button
			command = Command.of(CommandKey.BUTTON_1);
            command.setId(R.string.BUTTON_1);
            displayCommands.add(command);
			command = Command.of(CommandKey.BUTTON_2);
            command.setId(R.string.BUTTON_2);
            displayCommands.add(command);
			command = Command.of(CommandKey.BUTTON_3);
            command.setId(R.string.BUTTON_3);
            displayCommands.add(command);
			command = Command.of(CommandKey.BUTTON_4);
            command.setId(R.string.BUTTON_4);
            displayCommands.add(command);
			command = Command.of(CommandKey.BUTTON_5);
            command.setId(R.string.BUTTON_5);
            displayCommands.add(command);
			command = Command.of(CommandKey.BUTTON_6);
            command.setId(R.string.BUTTON_6);
            displayCommands.add(command);
			command = Command.of(CommandKey.BUTTON_7);
            command.setId(R.string.BUTTON_7);
            displayCommands.add(command);
			command = Command.of(CommandKey.BUTTON_8);
            command.setId(R.string.BUTTON_8);
            displayCommands.add(command);
			command = Command.of(CommandKey.PAGE_UP);
            command.setId(R.string.PAGE_UP);
            displayCommands.add(command);
			command = Command.of(CommandKey.PAGE_DOWN);
            command.setId(R.string.PAGE_DOWN);
            displayCommands.add(command);
			command = Command.of(CommandKey.SELECT);
            command.setId(R.string.SELECT);
            displayCommands.add(command);
			command = Command.of(CommandKey.BLACKOUT);
            command.setId(R.string.BLACKOUT);
            displayCommands.add(command);
			command = Command.of(CommandKey.STICK1_BUTTON);
            command.setId(R.string.STICK1_BUTTON);
            command.setState(1);
			command.setLabels(displayCommands);
			result.add(command);
			
		} else if (element.getType().equals(Command.of(CommandKey.DIAL))) {// KNOB
			command = Command.of(CommandKey.SLIDE);
            command.setId(R.string.SLIDE);
            command.setLabels(rangeValues);
            command.setValues(percentValues);
            displayCommands.add(command);

			command = Command.of(CommandKey.STICK1_SLIDER);
            command.setId(R.string.STICK1_SLIDER);
            command.setState(1);
			command.setLabels(displayCommands);
			result.add(command);

		}else if (element.getType().equals(Command.of(CommandKey.LABEL))) {// label
			command = Command.of(CommandKey.STICK1_PAGE_VALUE);
            command.setId(R.string.STICK1_PAGE_VALUE);
            displayCommands.add(command);
			command = Command.of(CommandKey.STICK1_SCENE_VALUE);
            command.setId(R.string.STICK1_SCENE_VALUE);
            displayCommands.add(command);
			command = Command.of(CommandKey.STICK1_PAGE_SCENE_VALUE);
            command.setId(R.string.STICK1_PAGE_SCENE_VALUE);
            displayCommands.add(command);
			command = Command.of(CommandKey.STICK1_SLIDER_VALUE);
            command.setId(R.string.STICK1_SLIDER_VALUE);
            displayCommands.add(command);
			command = Command.of(CommandKey.STICK1_MODE_VALUE);
            command.setId(R.string.STICK1_MODE_VALUE);
            displayCommands.add(command);
			command = Command.of(CommandKey.STICK1_LABEL);
            command.setId(R.string.STICK1_LABEL);
            command.setState(1);
			command.setLabels(displayCommands);
			result.add(command);
		}
		return result;
	}
	
	/**
	 * Ignores the command argument and returns the element's stored binding as a Command. Elements
	 * other than toggles, dials and sliders get null.
	 */
	@Override
    public Command resolveAction(ElementView element, Command command) {
        Command result = null;

        if (element instanceof ToggleButton2) {
			result = (Command) element.getProperty(Command.of(CommandKey.STICK1_BUTTON));
		}

		else if (element instanceof KnobView) {
			result = (Command) element.getProperty(Command.of(CommandKey.STICK1_SLIDER));
		}
		else if (element instanceof SliderView) {
			result = (Command) element.getProperty(Command.of(CommandKey.STICK1_SLIDER));
		}
	return result;
    }


/**
 * Registers five tool categories keyed 0 to 4: buttons, sliders, dials, a label, and the two page
 * keys.
 */
@Override
    protected void createTools(Context context) {
        tools = new SparseArray<CategoryView[]>();
        tools.put(0, new CategoryView[] {
        		 new CategoryView(context, "Button", "Bistate", R.drawable.icones_tools_02),
                 new CategoryView(context,"Button","Button", R.drawable.icones_tools_03),
                 });

        tools.put(1, new CategoryView[] {
                 new CategoryView(context, "Slider", "Slider V", R.drawable.icones_tools_04),
                 new CategoryView(context,"Slider","Slider H", R.drawable.icones_tools_05),
        });
        tools.put(2, new CategoryView[] {
                 new CategoryView(context, "Dial", "Dial V", R.drawable.icones_tools_06),
                 new CategoryView(context,"Dial","Dial H",R.drawable.icones_tools_07),
        });
 
        tools.put(3, new CategoryView[] {
                 new CategoryView(context, "Extra", "Label", R.drawable.icones_tools_24),
        });
 
         tools.put(4, new CategoryView[] {
                 new CategoryView(context, "Extra", "Page+", R.drawable.icones_tools_09),
                 new CategoryView(context,"Extra","Page-",  R.drawable.icones_tools_10),
        });


     }


}
