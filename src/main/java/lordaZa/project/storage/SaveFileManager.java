/*
 * Keeps an index of names in an XML file under the save folder, with one file tag per name inside
 * a files root. open picks the index file, creating it with an empty root if it is absent, and
 * loads it into a JDOM document. addEntry, removeEntry and removeElement then edit that document
 * and rewrite the whole file each time. getSaveFiles turns the names into files in
 * StorageManager.directory and drops names whose file no longer exists. Before open succeeds, root
 * is null and every method does nothing or returns an empty list.
 */
package lordaZa.project.storage;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class SaveFileManager {

	private static SaveFileManager instance;
	/**
	 * Set by open even when loading fails, and used by writeDocument to pick the file to rewrite.
	 */
	private String currentName;
	private SAXBuilder builder;
	private Element root;
	private Document document;

	private SaveFileManager() {
		builder = new SAXBuilder();
	}

	/**
	 * Creates the save folder and a new index file holding an empty files root when they are
	 * missing; returns false only when an I/O error occurs.
	 */
	private boolean ensureSaveFile(String name) {
		try {
			File folder = new File(StorageManager.directory + "/save");
			if (!folder.exists()) {
				Log.d("debug", "Result mkdir : " + folder.mkdir());

			}
			File file = new File(StorageManager.directory, "/save/" + name
					+ ".xml");
			if (!file.exists()) {
				Log.v("debug", "Delete result : " + file.createNewFile());
				BufferedWriter writer = new BufferedWriter(new FileWriter(file));
				writer.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
						+ "<files/>");
				writer.flush();
				writer.close();
			}
			return true;
		} catch (IOException ex) {
			Log.v("console", Log.getStackTraceString(ex));
			return false;
		}
	}

	public static SaveFileManager getInstance() {
		if (instance == null)
			instance = new SaveFileManager();
		return instance;
	}

	private void writeDocument() {
		try {
			XMLOutputter sortie = new XMLOutputter(Format.getPrettyFormat());
			try (FileOutputStream out = new FileOutputStream(new File(
					StorageManager.directory, "/save/" + currentName + ".xml"))) {
				sortie.output(document, out);
			}
		} catch (IOException e) {
			Log.e("error", Log.getStackTraceString(e));
		}
	}

	public void addEntry(String name) {
		if (root == null) {
			return;
		}
		List<Element> fileslist = root.getChildren("file");
		boolean exist = false;

		for (Element e : fileslist) {
			// Scans every entry rather than stopping at the first match; a duplicate name adds
			// nothing and writes nothing.
			exist = e.getAttributeValue("name").equals(name) ? true : exist;
		}
		if (!exist) {
			Element target = new Element("file");
			target.setAttribute("name", name);
			root.addContent(target);
			writeDocument();
		}
	}

	public List<File> getSaveFiles() {
		List<File> saveFiles = new ArrayList<File>();
		if (root == null) {
			return saveFiles;
		}
		// A copy: removeEntry removes from the live child list.
		List<Element> fileslist = new ArrayList<Element>(root.getChildren("file"));
		try{
		for (Element element : fileslist) {
			String name = element.getAttributeValue("name");
			// Entries are matched to files at the top of StorageManager.directory, not in the save
			// folder that holds the index.
			File save = new File(StorageManager.directory, "/" + name
					+ ".xml");
			if (!save.exists()) {
				try {
					removeEntry(name);
				} catch (Exception e) {
					Log.d("debug", "Parser is busy");
				}
			} else {
				saveFiles.add(save);
			}
		}
		}
		catch(Exception e ){
			Log.d("debug", "Parser is busy");
		}
		return saveFiles;
	}

	public void open(String name) {
		currentName = name;
		if (!ensureSaveFile(name)) {
			return;
		}
		try {
			document = builder.build(new File(StorageManager.directory, "/save/"
					+ name + ".xml"));
		} catch (Exception e) {
			Log.v("console", Log.getStackTraceString(e));
		}
		// If parsing failed, document and root keep whatever an earlier open loaded.
		if (document == null) {
			return;
		} else {
			root = document.getRootElement();
		}
	}

	void removeEntry(String name) {
		if (root == null) {
			return;
		}
		List<Element> fileslist = new ArrayList<Element>(root.getChildren("file"));
		for (Element e : fileslist) {
			if (e.getAttributeValue("name").equals(name)) {
				removeElement(e);
			}
		}
	}

	void removeElement(Element element) {
		if (root == null) {
			return;
		} else {
			root.removeContent(element);
		}
		writeDocument();
	}
}
