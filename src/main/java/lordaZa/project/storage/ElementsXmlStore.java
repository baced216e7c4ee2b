/*
 * Reads and writes the XML file that describes the on-screen elements. Parsing goes through a
 * single SAX reader wired to ElementsSaxHandler, which reports each element to the selected
 * device's listener. Exporting walks SceneManager's elements in page order and writes one element
 * tag per view, with common geometry attributes, kind-specific sizing attributes and the view's
 * own command properties. create must run before getInstance returns a store, and release drops it
 * again.
 */
package lordaZa.project.storage;

import android.util.Log;
import android.util.Xml;

import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.KnobView;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class ElementsXmlStore {
	/**
	 * Null until create is called and again after release; getInstance never builds one.
	 */
	private static ElementsXmlStore instance;
	/**
	 * Built once per store and shared by every parseFile call.
	 */
	private XMLReader reader;

	private ElementsXmlStore() {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		// ElementsSaxHandler matches local names, which only a namespace-aware parser reports.
		fabrique.setNamespaceAware(true);
		SAXParser parseur = null;
		try {
			parseur = fabrique.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		try {
			reader = parseur.getXMLReader();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		ElementsSaxHandler gestionnaire = new ElementsSaxHandler();
		reader.setContentHandler(gestionnaire);
	}

	public static void release(){
		instance=null;
	}
	
	public static ElementsXmlStore getInstance() {

		return instance;
	}

	public static void create() {

		instance = new ElementsXmlStore();
	}

	/** Parse a file containing a xml to parse */
	public boolean parseFile(File file) {
		// A null file, an unreadable file or malformed XML all yield false; true means the whole
		// document was read and every element was already sent to the listener.
		if(file==null){
			return false;
		}
		try (FileInputStream in = new FileInputStream(file)) {
			reader.parse(new InputSource(in));
			
		} catch (IOException e) {
			Log.v("debug", Log.getStackTraceString(e));
			return false;
		} catch (SAXException e) {
			Log.v("debug", Log.getStackTraceString(e));
			return false;
		}
		return true;

	}

	public File exportElements(String filename) {
		// The document is built in memory first and written to disk only after serialisation
		// completes, so a serialiser failure leaves any existing file untouched.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XmlSerializer serializer = Xml.newSerializer();
		File file = null;
		try {
			// we set the ByteArrayOutputStream as output for the serializer, using
			// UTF-8 encoding
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			serializer.setOutput(out, "UTF-8");
			// Write <?xml declaration with encoding (if encoding not null) and
			// standalone flag (if standalone not null)
			serializer.startDocument(null, false);
			// start a tag called "elements"
			serializer.startTag(null, "elements");

			// Change flags are cleared on the scene and on each view as it is written, so after
			// export the scene counts as saved.
			SceneManager.getInstance().clearChanges();
			for (ElementView elTemp : SceneManager.getInstance()
					.getSortedByPage()) {
				elTemp.clearChanged();
				serializer.startTag(null, "element");
				// Every element gets its id, type, page, and left and top position; numbers become
				// text by string concatenation.
				serializer.attribute(null, Command.of(CommandKey.ID)
						.toString(), elTemp.getId() + "");

				serializer.attribute(null, Command.of(CommandKey.TYPE)
						.toString(), elTemp.getType().toString());

				serializer.attribute(null, Command.of(CommandKey.PAGE)
						.toString(), elTemp.getIdPage() + "");
				serializer.attribute(null, Command.of(CommandKey.X).toString(),
						elTemp.getLeft() + "");
				serializer.attribute(null, Command.of(CommandKey.Y).toString(),
						elTemp.getTop() + "");

				// Buttons, sliders and labels store an explicit width and height; the kinds below
				// store the width alone, under grid size or diameter.
				if (elTemp.getType()
						.equals(Command.of(CommandKey.BUTTON))
						|| elTemp.getType().equals(
								Command.of(CommandKey.SLIDER))
						|| elTemp.getType().equals(
								Command.of(CommandKey.LABEL))) {
					serializer.attribute(null, Command.of(CommandKey.WIDTH)
							.toString(), elTemp.getWidth() + "");

					serializer.attribute(null, Command.of(CommandKey.HEIGHT)
							.toString(), elTemp.getHeight() + "");
				}
				if (elTemp.getType().equals(
						Command.of(CommandKey.PAN_TILT))) {
					serializer.attribute(null,
							Command.of(CommandKey.GRID_SIZE).toString(),
							elTemp.getWidth() + "");

				} else if (elTemp.getType().equals(
						Command.of(CommandKey.COLOR_WHEEL))) {
					serializer.attribute(null, Command.of(CommandKey.DIAMETER)
							.toString(), elTemp.getWidth() + "");
				} else if (elTemp.getType().equals(
						Command.of(CommandKey.DIAL))) {
					serializer.attribute(null, Command.of(CommandKey.DIAMETER)
							.toString(), elTemp.getWidth() + "");
					// Dials are cast to KnobView for their button diameter and offset angle.
					serializer.attribute(null,
							Command.of(CommandKey.DIAMETER_BUTTON).toString(),
							((KnobView) elTemp).getDiameterButton() + "");
					serializer.attribute(null, Command.of(CommandKey.OFFSET_ANGLE)
							.toString(), ((KnobView) elTemp).getOffsetAngle()
							+ "");
				} else if (elTemp.getType().equals(
						Command.of(CommandKey.BUTTON))) {
					// Boolean flags are written as 1 or 0.
					int isBiState = ((ToggleButton2) elTemp).isBistate() ? 1 : 0;
					serializer.attribute(null,
							Command.of(CommandKey.IS_BISTATE).toString(), isBiState + "");
				} else if (elTemp.getType().equals(
						Command.of(CommandKey.SLIDER))) {
					int isHorizontal = ((SliderView) elTemp).isHorizontal() ? 1
							: 0;
					serializer.attribute(null,
							Command.of(CommandKey.IS_HORIZONTAL).toString(),
							isHorizontal + "");
				}

				// Each command the view lists is written with its property's text form; commands
				// whose property is null are left out.
				for (Command c : elTemp.getListCommand()) {
					if (elTemp.getProperty(c) != null) {
						serializer.attribute(null, c.toString(), elTemp.getProperty(c)
								.toString());
					}
				}
				// Scene index is written separately from the listed commands, whenever the view
				// has one.
				if (elTemp.getProperty(Command.of(CommandKey.SCENE_INDEX)) != null) {
					serializer.attribute(null,
							Command.of(CommandKey.SCENE_INDEX).toString(), elTemp
									.getProperty(Command.of(CommandKey.SCENE_INDEX)).toString());
				}
				// the text position is looked up but not saved
				elTemp.getProperty(Command.of(CommandKey.TEXT_POSITION));
				serializer.endTag(null, "element");
			}
			serializer.endTag(null, "elements");
			serializer.endDocument();
			serializer.flush();
			out.close();
			// The file goes in StorageManager.directory under the given name plus .xml; an
			// existing file of that name is overwritten.
			file = new File(StorageManager.directory, filename + ".xml");
			Log.v("debug", "Delete result : "+file.createNewFile());
			try (FileOutputStream fichier = new FileOutputStream(file)) {
				byte[] donnees = out.toByteArray();
				fichier.write(donnees);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Not written: no file is returned.
			return null;
		}
		return file;
	}
}
