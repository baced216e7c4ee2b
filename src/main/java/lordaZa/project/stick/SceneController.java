/*
 * Drives lighting scenes on one networked device over UDP. updateElement turns the state of a
 * button, slider, knob or color picker into a 20-byte frame and sends it to the device address on
 * enumeratePort. onPacketReceived listens on that same port and writes the reported scene, dimmer,
 * speed and color back into the elements whose scene index matches. connect() must run before
 * sending, receiving or stop(), since it is the only place the connection is set. The last scene
 * number and letter received are shared with updateElement, which uses them when an element
 * targets the current scene.
 */
package lordaZa.project.stick;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.ColorPickerView;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.KnobView;
import lordaZa.project.widget.MarqueeLabel;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;
import lordaZa.project.network.ConnectionPool;
import lordaZa.project.network.udp.UdpConnection;
import lordaZa.project.network.udp.UdpListener;
import lordaZa.project.tools.CategoryView;
import lordaZa.project.quickactions.QuickActionView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Scene controller that is both the editor's source of element actions and the UDP listener for
 * replies from the selected device.
 */
public class SceneController extends AbstractServer implements UdpListener {

    /**
     * First eight bytes of every frame, used for the discovery frame and the mode name;
     * updateElement writes the same bytes again as literals when it builds its frame.
     */
    public static final byte[] header = new byte[]{83, 105, 117, 100, 105, 95, 55, 66};

    private Spinner spinner;
    /**
     * Single zero byte, copied twice after the header to pad the discovery frame.
     */
    private final static byte[] pad = new byte[]{0};
    /**
     * Used both as the local receive port in connect() and as the destination port in
     * updateElement.
     */
    public static int enumeratePort = 2430;

    // Command codes written to bytes 14..15 of a frame
    private final static byte[] sceneOff = new byte[]{0, 0};    //scene off
    private final static byte[] sceneOn = new byte[]{1, 0};     //scene on
    private final static byte[] sceneReset = new byte[]{4, 0};  //reset scene changes
    private final static byte[] sceneDimmer = new byte[]{5, 0}; //dimmer
    private final static byte[] sceneSpeed = new byte[]{6, 0};  //speed
    private final static byte[] sceneColor = new byte[]{7, 0};  //color


    /**
     * Set from byte 10 of each accepted packet and sent back when an element targets the current
     * scene; stays 0 until a packet arrives.
     */
    private int sceneNumber = 0;
    /**
     * Set from byte 12 of each accepted packet, where 0..4 map to letters A..E; stays 0 until a
     * packet arrives.
     */
    private int sceneLetter = 0;
    /**
     * Only element 0 is read: it is written to byte 8 of outgoing frames, and incoming packets
     * must carry it at byte 8.
     */
    private final byte[] commandPrefix = new byte[]{109, 0};    // 8..9

    /**
     * Null until connect() runs.
     */
    private UdpConnection connection;
    /**
     * Set only by the two-argument constructor; updateElement needs it to look up the
     * current-scene label.
     */
    private Context context;

    /**
     * Static, so every instance shares it; the two-argument constructor fills it and each scene
     * sub-action gets it as its labels.
     */
    private static ArrayList<Object> sceneNames = new ArrayList<>();

    static {

        // Builds a page command whose only label is a SCENE_INDEX command listing the scene names;
        // neither command is kept in a field of this class.
        ArrayList<Object> siudiPages = new ArrayList<>();

        Command mainPages = Command.of(CommandKey.SCENE_INDEX);
        mainPages.setId(R.string.SCENE_NUMBER);
        mainPages.setLabels(sceneNames);

        siudiPages.add(mainPages);


        Command siudiPage = Command.of(CommandKey.SIUDI_7B_PAGE);
        siudiPage.setLabels(siudiPages);

    }

    /**
     * Returns the current static port, boxed.
     */
    public static Integer getEnumeratePort() {
        return enumeratePort;
    }

    /**
     * The discovery frame is 10 bytes, the 8 header bytes followed by two zero bytes.
     */
    public static byte[] getEnumerateTram() {
        byte[] frame = new byte[header.length + 2];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(pad, 0, frame, header.length, 1);
        System.arraycopy(pad, 0, frame, header.length + 1, 1);
        return frame;
    }

    @Override
    public void updateElement(final ElementView element) {
        byte[] frame;
        byte[] data;
        byte[] content;
        String numberText = "";
        String sceneLabel;

        // Expected to be "--", the localized current-scene string, or a letter and number such as
        // "C 12"; null stops before sending.
        sceneLabel = (String) element.getProperty(Command.of(CommandKey.SCENE_INDEX));

        // The class is compared exactly, so subclasses of ToggleButton2 skip this raw-value step.
        if (element.getClass() == ToggleButton2.class) {

            Command command = (Command) element.getProperty(Command.of(CommandKey.EVENT));
            // The action is handled in two forms: compared as a Command in the first branch and by
            // its string form in the later one.
            Object sceneAction = element.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE));

            if (sceneAction != null) {
                if (sceneAction.getClass().equals(Command.class)) {
                    Command value = (Command) sceneAction;
                    // On an UP event, a reset action or the "--" label sets the raw value to "0";
                    // other actions leave it as it was.
                    if (command.equals(Command.of(CommandKey.UP))) {
                        if (value == null) {
                            ((ToggleButton2)element).setRawValue("0");

                        } else if ("--".equals(sceneLabel)) {
                            ((ToggleButton2)element).setRawValue("0");
                        } else {
                            if (value.equals(Command.of(CommandKey.SCENE_RESET_CHANGES)))
                                ((ToggleButton2)element).setRawValue("0");
                        }
                    } else {
                        // On any other event, a reset action or "--" sets "1", and a SCENE_ON
                        // action returns below without sending.
                        if (value == null) {
                            ((ToggleButton2)element).setRawValue("1");

                        } else if ("--".equals(sceneLabel)) {
                            ((ToggleButton2) element).setRawValue("1");
                        } else {
                            if (value.equals(Command.of(CommandKey.SCENE_RESET_CHANGES)))
                                (((ToggleButton2) element)).setRawValue("1");
                            else if (value.equals(Command.of(CommandKey.SCENE_ON))) {
                                // So a SCENE_ON toggle held as a Command only sends its frame on
                                // the UP event.
                                return;
                            }
                        }
                    }
                } else if ("--".equals(sceneLabel)) {
                    // A non-Command action with the "--" label follows the event alone: UP gives
                    // "0", anything else gives "1".
                    if (command.equals(Command.of(CommandKey.UP))) {
                        ((ToggleButton2)element).setRawValue("0");
                    } else {
                        ((ToggleButton2)element).setRawValue("1");
                    }
                } else {
                    if (sceneAction.getClass().equals(String.class)) {
                        String actionName = sceneAction.toString();
                        if (command.equals(Command.of(CommandKey.UP))) {
                            if (actionName.equals(Command.of(CommandKey.SCENE_RESET_CHANGES).toString())) {
                                ((ToggleButton2)element).setRawValue("0");
                            } else if (actionName.equals(Command.of(CommandKey.SCENE_ON).toString())) {
                                // In the string form the early return is on the UP event instead,
                                // so this SCENE_ON toggle sends only on other events.
                                return;
                            }
                        } else {
                            if (actionName.equals(Command.of(CommandKey.SCENE_RESET_CHANGES).toString())) {
                                ((ToggleButton2)element).setRawValue("1");
                            }
                        }
                    }
                }
            } else {
                // Without a scene action the raw value follows the event alone.
                if (command.equals(Command.of(CommandKey.UP))) {
                    ((ToggleButton2)element).setRawValue("0");
                } else {
                    ((ToggleButton2)element).setRawValue("1");
                }
            }
        }

        // Frame layout: header in bytes 0..7, prefix at 8, scene number at 10, letter at 12,
        // action code at 14..15, data at 16..19; the other bytes stay 0.
        frame = new byte[]{83, 105, 117, 100, 105, 95, 55, 66, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        frame[8] = commandPrefix[0];


        // With no scene label a toggle may already have changed its raw value, but nothing is
        // sent.
        if (sceneLabel == null)
            return;

        if (sceneLabel.equals("--")) {
            // "--" targets number 0, letter 0.
            frame[10] = 0x00;
            frame[12] = 0x00;
        } else if (sceneLabel.equals(context.getString(R.string.CurrentScene))) {
            // The current scene reuses the number and letter from the last accepted packet.
            frame[10] = (byte) sceneNumber;
            frame[12] = (byte) sceneLetter;
        } else {
            // For "C 12": spaceIndex is 1, the first character 'C' is 67 and becomes 2 after
            // subtracting 65, and "12" parses to 12. A non-numeric part throws
            // NumberFormatException.
            int spaceIndex = sceneLabel.lastIndexOf(" ");
            int letter = sceneLabel.substring(0, spaceIndex).charAt(0);
            numberText = sceneLabel.substring(spaceIndex + 1, sceneLabel.length());
            // letter A..E -> 0..4
            letter -= 65;
            frame[10] = (byte) Integer.parseInt(numberText);
            frame[12] = (byte) letter;
        }

        // Four zero bytes unless the dimmer, speed or color branch fills them.
        data = new byte[4];
        // If the action matches none of the branches below, bytes 14..15 stay 0,0, which is the
        // same code as scene off.
        content = new byte[2];

        // The element must have a scene action here, or toString fails.
        String action = element.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString();

        if (action.equals(Command.of(CommandKey.SCENE_DIMMER).toString()) ||
                action.equals(Command.of(CommandKey.SCENE_SPEED).toString())) {

            boolean isScene = false;
            if ((element.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString()).equals(Command.of(CommandKey.SCENE_DIMMER).toString())) {
                isScene = true;
            }

            if (isScene) {
                // The dimmer code is 5 and the speed code is 6; both carry a scaled value in the
                // data bytes.
                content = sceneDimmer;
            } else {
                content = sceneSpeed;
            }

            String value = element.getValue();
            int val = Integer.parseInt(value);
            int maxValue = 0, minValue = 0;

            // The bounds come from whichever of slider or knob the element is, and stay 0
            // otherwise.
            if (element instanceof SliderView) {
                SliderView slider = (SliderView) element;
                maxValue = slider.getMaxValue();
                minValue = slider.getMinValue();
            }

            if (element instanceof KnobView) {
                KnobView knob = (KnobView) element;
                maxValue = knob.getMaxValue();
                minValue = knob.getMinValue();
            }

            // The value above the minimum is scaled to thousandths of the min..max span. For
            // example, val 50 with min 0 and span 100 gives 500. That number is written
            // little-endian into bytes 16..19 as F4 01 00 00.
            int scaled = (int) ((val - minValue) * 1000f / (maxValue - minValue));

            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(scaled);

            data = bb.array();

        } else if (action.equals(Command.of(CommandKey.SCENE_ON).toString())) {
            content = sceneOn;
        } else if (action.equals(Command.of(CommandKey.SCENE_OFF).toString())) {
            content = sceneOff;
        } else if (action.equals(Command.of(CommandKey.SCENE_RESET_CHANGES).toString())) {
            content = sceneReset;
        } else if (action.equals(Command.of(CommandKey.SCENE_COLOR).toString())) {
            content = sceneColor;
            // The element must be a color picker. Its HSV value becomes an opaque color and is
            // stored as B, G, R, 0; pure red, for example, gives data bytes 00 00 FF 00.
            int color = Color.HSVToColor(255, ((ColorPickerView) element).getColorValue());
            int r, g, b;
            r = Color.red(color);
            g = Color.green(color);
            b = Color.blue(color);
            data[0] = (byte) (b);
            data[1] = (byte) (g);
            data[2] = (byte) (r);
            data[3] = (byte) 0;
        }

        // The code and data are copied to fixed offsets whichever branch ran.
        frame[14] = content[0];
        frame[15] = content[1];
        frame[16] = data[0];
        frame[17] = data[1];
        frame[18] = data[2];
        frame[19] = data[3];

        try {
            // The device address string is resolved on each call. The frame goes to the same port
            // this instance listens on, and if resolution fails the error is logged and the frame
            // is dropped.
            connection.sendPacketAsync(InetAddress.getByName(getAddress()), enumeratePort, frame);
        } catch (UnknownHostException e) {
            Log.v("console", Log.getStackTraceString(e));
        }
    }


    @Override
    public void onChanged(final Object value, final ElementView element, QuickActionView quickactionView) {
        Command command = (Command) value;
        spinner = new Spinner(quickactionView.getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(quickactionView.getContext(), android.R.layout.simple_spinner_dropdown_item, command.getLabelStrings());
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the same label array the adapter was built from.
                String selectedString = command.getLabelStrings()[position];

                element.setProperty(Command.of(CommandKey.SCENE_INDEX), selectedString);
                element.postInvalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The preselection matches by string equality against the labels; if nothing matches, no
        // selection is set here.
        if (element.getProperty(Command.of(CommandKey.SCENE_INDEX)) != null) {
            String[] strings = command.getLabelStrings();
            for (int i = 0; i < strings.length; i++) {
                if (strings[i].equals(element.getProperty(Command.of(CommandKey.SCENE_INDEX))) ) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }

        quickactionView.addView(spinner);
    }

    @Override
    public void onPacketReceived(InetAddress address, byte[] buffer) {
        // Packets are dropped when the address is null, no device is selected, the host differs
        // from the selected device, or byte 8 is not the prefix.
        if (address == null)
            return;

        if (DiscoveryManager.selectedDevice == null)
            return;

        if (!address.getHostAddress().equals(DiscoveryManager.selectedDevice.getAddress()))
            return;

        if (buffer[8] != commandPrefix[0])
            return;

        // The bytes are read as signed values. Number 12 with letter 2 gives the label "C 12", the
        // same form the constructor generates and updateElement parses.
        sceneNumber = buffer[10];
        sceneLetter = buffer[12];
        String sceneLabel = (char) (sceneLetter + 65) + " " + sceneNumber;

        // Only elements whose SCENE_INDEX equals this label are visited, so "--" and current-scene
        // elements are not updated in this pass.
        for (ElementView elementView : SceneManager.getInstance().findByAttribute(Command.of(CommandKey.SCENE_INDEX), sceneLabel)) {

            // Elements being touched or selected are skipped, so incoming values do not override
            // what the user is doing.
            if (elementView.isTouching())
                continue;

            if (elementView.isElementSelected())
                continue;

            // In this pass a matched toggle only ever turns on, and only when its action is
            // SCENE_ON.
            if ((elementView instanceof ToggleButton2)) {
                ToggleButton2 button = (ToggleButton2) elementView;

                // Toggles matched by scene are expected to have this property set, or toString
                // throws. It is a Command when chosen in the editor and a String after a reload.
                Object action = button.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE));
                if (action.toString().equals(Command.of(CommandKey.SCENE_ON).toString()))
                    button.setValue("1");
                continue;
            }
            if ((elementView instanceof ColorPickerView)) {
                ColorPickerView colorPickerView = (ColorPickerView) elementView;
                float[] color = new float[3]; //hsv
                // Bytes 20..22 hold blue, green and red, the same order updateElement writes its
                // color data in.
                int red = (buffer[22] & 0xFF);
                int green = (buffer[21] & 0xFF);
                int blue = (buffer[20] & 0xFF);
                Color.RGBToHSV(red, green, blue, color);
                colorPickerView.setColorValue(color);
                continue;
            }
            // Stays empty when the action is neither dimmer nor speed, and that empty value is
            // then written to the element.
            String msg = "";

            if ((elementView instanceof SliderView)) {
                if (elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString().equals(Command.of(CommandKey.SCENE_DIMMER).toString())) {
                    // Bytes 14..15 are a little-endian value scaled by 255/997.
                    // For example, bytes 0xE5, 0x03 give 229 + 3*256 = 997, and 997*255/997 = 255.
                    // Speed uses the same formula on bytes 16..17.
                    int dim = ((buffer[14] & 0xFF)
                            + (buffer[15] & 0xFF) * 256) * 255 / 997;
                    msg = dim + "";
                } else if (elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString().equals(Command.of(CommandKey.SCENE_SPEED).toString())) {
                    int speed = ((buffer[16] & 0xFF)
                            + (buffer[17] & 0xFF) * 256) * 255 / 997;
                    msg = speed + "";
                }
                elementView.setValue(msg);
                elementView.setProperty(Command.of(CommandKey.VALUE), msg);
                elementView.postInvalidate();
                continue;
            }
            if ((elementView instanceof KnobView)) {
                if (elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString().equals(Command.of(CommandKey.SCENE_DIMMER).toString())) {
                    // Same scaling and byte offsets as the slider branch.
                    int dim = ((buffer[14] & 0xFF)
                            + (buffer[15] & 0xFF) * 256) * 255 / 997;
                    msg = dim + "";
                } else if (elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString().equals(Command.of(CommandKey.SCENE_SPEED).toString())) {
                    int speed = ((buffer[16] & 0xFF)
                            + (buffer[17] & 0xFF) * 256) * 255 / 997;
                    msg = speed + "";
                }
                elementView.setValue(msg);
                elementView.setProperty(Command.of(CommandKey.VALUE), msg);
                elementView.postInvalidate();
                continue;
            }
            // Labels show the text with a prefix and use it as the element name too. For the
            // scene-name action, label "C 12" with number 12 gives "Scene : C 12 12".
            if ((elementView instanceof MarqueeLabel)) {
                if (elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString().equals(Command.of(CommandKey.SCENE_DIMMER).toString())) {
                    int dim = ((buffer[14] & 0xFF)
                            + (buffer[15] & 0xFF) * 256) * 255 / 997;
                    msg = "Dimmer : " + dim;
                } else if (elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString().equals(Command.of(CommandKey.SCENE_SPEED).toString())) {
                    int speed = ((buffer[16] & 0xFF)
                            + (buffer[17] & 0xFF) * 256) * 255 / 997;
                    msg = "Speed : " + speed;
                } else if (elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE)).toString().equals(Command.of(CommandKey.SCENE_NAME).toString())) {
                    msg = "Scene : " + sceneLabel + " " + sceneNumber;
                }
                elementView.setValue(msg);
                elementView.setName(msg);
                elementView.setProperty(Command.of(CommandKey.VALUE), msg);
                elementView.postInvalidate();
            }
        }

        // In this second pass, SCENE_ON buttons are "1" only for the reported scene, and SCENE_OFF
        // buttons are the inverse. A toggle with an action but no scene index matches no scene.
        for (ToggleButton2 elementView : SceneManager.getInstance().getTextElements()) {
            // Unlike the first pass, touching or selected toggles are not skipped here.
            String buttonScene = (String) elementView.getProperty(Command.of(CommandKey.SCENE_INDEX));
            Object action = elementView.getProperty(Command.of(CommandKey.SIUDI_7B_SCENE));

            if (action == null)
                continue;

            String status = action.toString();
            if (status.equals(Command.of(CommandKey.SCENE_ON).toString())) {
                if (sceneLabel.equals(buttonScene)) {
                    elementView.setValue("1");
                } else {
                    elementView.setValue("0");
                }
            } else if (status.equals(Command.of(CommandKey.SCENE_OFF).toString())) {
                if (sceneLabel.equals(buttonScene)) {
                    elementView.setValue("0");
                } else {
                    elementView.setValue("1");
                }
            }
        }
    }

    /**
     * No work on close.
     */
    @Override
    public void onClosed() {
    }

    /**
     * No work on stop notification.
     */
    @Override
    public void onStopped() {
    }


    /**
     * Stops the receive loop of the connection taken in connect().
     */
    @Override
    public void stop() {
        connection.stopReceiving();
    }

    @Override
    public boolean connect() {
        DiscoveryManager.getInstance().stop();
        connection = ConnectionPool.getInstance().getConnection(enumeratePort);
        connection.addListener(this);

        connection.startReceiving(0);

        return true;
    }

    @Override
    public String getModeName() {
        return new String(header);
    }

    /**
     * Retrieves list of available element actions
     *
     * @param elementView current element view
     * @return list of element actions
     */
    @Override
    public ArrayList<Command> getElementActions(final ElementView elementView) {
        ArrayList<Command> actions = new ArrayList<Command>();

        if (elementView.getType().equals(Command.of(CommandKey.BUTTON))) {

            ArrayList<Object> scene = new ArrayList<Object>();

            Command on = Command.of(CommandKey.SCENE_ON);
            on.setId(R.string.SCENE_ON);
            on.setLabels(sceneNames);
            scene.add(on);

            Command off = Command.of(CommandKey.SCENE_OFF);
            off.setId(R.string.SCENE_OFF);
            off.setLabels(sceneNames);
            scene.add(off);

            Command reset = Command.of(CommandKey.SCENE_RESET_CHANGES);
            reset.setId(R.string.SCENE_RESET_CHANGES);
            reset.setLabels(sceneNames);
            scene.add(reset);

            Command action = Command.of(CommandKey.SIUDI_7B_SCENE);
            action.setId(R.string.SIUDI_7B_SCENE);
            action.setState(1);
            action.setLabels(scene);

            actions.add(action);

        } else if (elementView.getType().equals(Command.of(CommandKey.SLIDER))) {

            ArrayList<Object> scene = new ArrayList<>();

            Command dimmer = Command.of(CommandKey.SCENE_DIMMER);
            dimmer.setId(R.string.SCENE_DIMMER);
            dimmer.setLabels(sceneNames);
            scene.add(dimmer);

            Command speed = Command.of(CommandKey.SCENE_SPEED);
            speed.setId(R.string.SCENE_SPEED);
            speed.setLabels(sceneNames);
            scene.add(speed);

            Command action = Command.of(CommandKey.SIUDI_7B_SCENE);
            // The slider, dial, color wheel and label entries use the same key as the button entry
            // but a different string id.
            action.setId(R.string.SIUDI_7B_SLIDER);
            action.setLabels(scene);
            action.setState(1);


            actions.add(action);
        } else if (elementView.getType().equals(Command.of(CommandKey.DIAL))) {

            ArrayList<Object> scene = new ArrayList<>();

            Command dimmer = Command.of(CommandKey.SCENE_DIMMER);
            dimmer.setId(R.string.SCENE_DIMMER);
            dimmer.setLabels(sceneNames);
            scene.add(dimmer);

            Command speed = Command.of(CommandKey.SCENE_SPEED);
            speed.setId(R.string.SCENE_SPEED);
            speed.setLabels(sceneNames);
            scene.add(speed);

            Command page = Command.of(CommandKey.SIUDI_7B_SCENE);
            page.setId(R.string.SIUDI_7B_PAGE);
            page.setLabels(scene);
            page.setState(1);

            actions.add(page);
        } else if (elementView.getType().equals(Command.of(CommandKey.COLOR_WHEEL))) {

            ArrayList<Object> scene = new ArrayList<>();

            Command color_cmd = Command.of(CommandKey.SCENE_COLOR);
            color_cmd.setId(R.string.SCENE_COLOR);
            color_cmd.setLabels(sceneNames);
            scene.add(color_cmd);

            Command action = Command.of(CommandKey.SIUDI_7B_SCENE);
            action.setId(R.string.SIUDI_7B_COLOR);
            action.setLabels(scene);
            action.setState(1);

            actions.add(action);

        } else if (elementView.getType().equals(Command.of(CommandKey.LABEL))) {

            ArrayList<Object> scene = new ArrayList<>();

            Command dimmer = Command.of(CommandKey.SCENE_DIMMER);
            dimmer.setId(R.string.SCENE_DIMMER);
            dimmer.setLabels(sceneNames);
            scene.add(dimmer);

            Command speed = Command.of(CommandKey.SCENE_SPEED);
            speed.setId(R.string.SCENE_SPEED);
            speed.setLabels(sceneNames);
            scene.add(speed);

            Command action = Command.of(CommandKey.SIUDI_7B_SCENE);
            action.setId(R.string.SIUDI_7B_LABEL);
            action.setState(1);
            action.setLabels(scene);

            actions.add(action);
        }

        return actions;
    }

    @Override
    protected void createTools(Context context) {
        tools = new SparseArray<CategoryView[]>();

        tools.put(0, new CategoryView[]{
                new CategoryView(context, "Button", "Bistate", R.drawable.icones_tools_02),
                new CategoryView(context, "Button", "Button", R.drawable.icones_tools_03)
        });
        tools.put(1, new CategoryView[]{
                new CategoryView(context, "Slider", "Slider V", R.drawable.icones_tools_04),
                new CategoryView(context, "Slider", "Slider H", R.drawable.icones_tools_05)
        });
        tools.put(2, new CategoryView[]{
                new CategoryView(context, "Dial", "Dial V", R.drawable.icones_tools_06),
                new CategoryView(context, "Dial", "Dial H", R.drawable.icones_tools_07)
        });
        tools.put(3, new CategoryView[]{
                new CategoryView(context, "Extra", "Color Wheel", R.drawable.icones_tools_11),
                new CategoryView(context, "Extra", "Label", R.drawable.icones_tools_24)
        });
        tools.put(4, new CategoryView[]{
                new CategoryView(context, "Extra", "Page+", R.drawable.icones_tools_09),
                new CategoryView(context, "Extra", "Page-", R.drawable.icones_tools_10)
        });
    }


    /**
     * Leaves context and address unset and does not fill the shared scene names.
     */
    public SceneController() {
        super(null, null, null);
        enabled = true;
    }

    /**
     * Uses the host address for both the superclass and setAddress, then marks the controller
     * ready.
     */
    public SceneController(Context context, InetAddress address) {
        super(context, address.getHostAddress(), null);
        enabled = true;
        this.context = context;
        setAddress(address.getHostAddress());
        setReady();
        // the list is shared by all instances, so it is rebuilt instead of appended to
        sceneNames.clear();
        // The list holds "--", the current-scene label, "A 0", then 250 generated entries, 253 in
        // total.
        sceneNames.add("--");
        sceneNames.add(context.getString(R.string.CurrentScene));
        sceneNames.add("A 0");
        for (int i = 0; i <= 249; i++) {
            // Each of letters A..E gets numbers 1..50; for example i = 57 gives 57 / 50 = 1, which
            // is 'B', and 57 % 50 + 1 = 8, so "B 8".
            sceneNames.add((char) (i / 50 + 65) + " " + (i % 50 + 1));
        }
    }

    /**
     * This controller never reports itself as locked.
     */
    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Actions are passed through unchanged.
     */
    @Override
    public Command resolveAction(ElementView element, Command command) {
        return command;
    }

    /**
     * No ready message is sent by this controller.
     */
    @Override
    public void sendReady() {
    }
}
