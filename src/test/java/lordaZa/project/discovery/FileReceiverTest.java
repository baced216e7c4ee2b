/*
 * Checks the layout receiver on TCP 4003 against a real loopback socket. Both tests start the app
 * through MainScreen in demo mode and add one Button, so a layout of one control is on screen
 * before anything is pushed. The first test writes a whole document and closes the socket
 * normally, then waits until the scene holds only the pushed control. The second test writes a
 * document cut short and resets the connection, then expects the earlier control to stay.
 * MainScreen.close runs in a finally block so the receiver and the discovery windows end before
 * the next test.
 */
package lordaZa.project.discovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lordaZa.project.graphics.MainScreen;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.SceneManager;

import static lordaZa.project.network.FarSide.await;
import static lordaZa.project.network.FarSide.pause;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FileReceiverTest {

    /** GUIDE job 11: a layout pushed to TCP 4003 is written, then loaded in place of the shown one. */
    @Test
    public void pushedLayoutIsWrittenAndLoaded() throws Exception {
        MainScreen screen = new MainScreen();
        try {
            screen.choose("Demo mode");
            MainScreen.tool("Button");
            // Closing through try-with-resources ends the stream in the normal way, which this
            // test treats as a finished push, unlike the reset in the second test.
            try (Socket socket = new Socket("127.0.0.1", 4003)) {
                OutputStream out = socket.getOutputStream();
                out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements>\n<element id=\"3\" type=\"btn\" page=\"0\" "
                        + "Stick3Button=\"OnOff\" Stick1Button=\"Button3\" name=\"Power\"/>\n</elements>\n").getBytes(StandardCharsets.UTF_8));
            }
            // The scene already holds one control before the push, so the size check alone would
            // pass at once; the name check is what tells the pushed "Power" element apart from the
            // earlier Button.
            await(() -> {
                List<ElementView> shown = SceneManager.getInstance().getSortedByPage();
                return shown.size() == 1 && "Power".equals(shown.get(0).getProperty(Command.of(CommandKey.NAME)));
            });
            ElementView element = SceneManager.getInstance().getSortedByPage().get(0);
            // The attribute values "OnOff" and "Button3" are expected to come back as the POWER
            // and BUTTON_3 commands.
            assertEquals(Command.of(CommandKey.POWER), element.getProperty(Command.of(CommandKey.STICK3_BUTTON)));
            // the hub's actions come back as the Commands the editor stored
            assertEquals(Command.of(CommandKey.BUTTON_3), element.getProperty(Command.of(CommandKey.STICK1_BUTTON)));
            // the control shown before is gone from the page, not only from the scene
            assertEquals(1, screen.pages().pagesScroll.getPageAt(0).getChildCount());
        } finally {
            screen.close();
        }
    }

    /** GUIDE job 11: a push whose connection drops midway is not loaded; the shown layout stays. */
    @Test
    public void droppedPushKeepsShownLayout() throws Exception {
        MainScreen screen = new MainScreen();
        try {
            screen.choose("Demo mode");
            MainScreen.tool("Button");
            try (Socket socket = new Socket("127.0.0.1", 4003)) {
                socket.getOutputStream().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<elements>\n<element id=\"3\" type=\"btn\" page=\"0\" name=\"Power\"/>\n"
                        .getBytes(StandardCharsets.UTF_8));
                // Gives the receiver time to read the partial document before the reset, so the
                // test covers a drop midway and not a connection that failed before any data
                // arrived.
                pause(300);
                socket.setSoLinger(true, 0); // the close resets the connection
            }
            // Waits long enough for a wrong load to show, if one happened, before the counts are
            // checked.
            pause(1500);
            // One element, the Button added before the push: the partial document's "Power"
            // control must not be in the scene or on page 0.
            assertEquals(1, SceneManager.getInstance().getSortedByPage().size());
            assertEquals(1, screen.pages().pagesScroll.getPageAt(0).getChildCount());
        } finally {
            screen.close();
        }
    }
}
