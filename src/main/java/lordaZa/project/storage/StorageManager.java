/*
 * Tracks the app's storage folder on external storage, the .xml files in it and the file currently
 * open. init must run first: it creates the singleton, checks the mount state and fills the file
 * list. loadFile clears the scene and parses a file through ElementsXmlStore; saveFile checks
 * writability and name clashes before exporting the scene.
 */
package lordaZa.project.storage;

import android.os.Environment;
import android.util.Log;

import lordaZa.project.widget.SceneManager;

import java.io.File;
import java.util.ArrayList;

public class StorageManager {
	private static StorageManager instance;
	/**
	 * Error codes returned by saveFile; zero means success.
	 */
	public static int resultFailure=-1, resultNotWritable=-2;
	public static File directory=Environment.getExternalStoragePublicDirectory("LordaZa");
	private static boolean readable=false, writable=false;	
	private static ArrayList<File> xmlFiles;
	public File currentFile;
 
	
	private StorageManager(){}

	
	public static void release(){
		instance=null;
	}

	private boolean containsFile(String filename){
		refreshFileList();
		for (int i=0; i < xmlFiles.size(); i++) {
			if(xmlFiles.get(i).getName().contentEquals(filename)){
				return true;		
			}
		}
		return false;
	}
	
	public static StorageManager getInstance(){
		return instance;
	}
	
	public static void init(){
		instance = new StorageManager();
		instance.updateMountState();
		xmlFiles = new ArrayList<File>();
		instance.refreshFileList();
	}
	
	/**
	 * Appends -1, -2 and so on until no listed file has that name plus .xml; for example, with
	 * a.xml and a-1.xml present, a gives a-2.
	 */
	public String uniqueName(String generic){
		String res=generic;
		int index=1;
		while(containsFile(res + ".xml")){
			res=generic + "-" + index;
			index=index+1;
		}
		return res;
	}

	
	void updateMountState(){
		// Readable and writable both hold only in the mounted state, which is also when the folder
		// is created; a read-only mount allows reading only.
		if ("mounted".equals(Environment.getExternalStorageState())) { // We can read and write.
			readable = writable = true;
			Log.d("debug", "Result mkdir : "+directory.mkdirs()); // Creates the directory hierarchy as needed
		}
		
		else if ("mounted_ro".equals(Environment.getExternalStorageState())) { // We can only read.
			readable = true;
			writable = false;
		}
		else { // We cannot do anything
			readable = writable = false;
		}
	}
	
	public void deleteFile(File file){
		if (file == currentFile){
			currentFile=null;
		}
		Log.v("debug", "Delete result : "+file.delete());
	}
	
	
	public boolean loadFile(File file){
		SceneManager.getInstance().clearChanges();
		SceneManager.getInstance().clear();

		currentFile = file;
		return ElementsXmlStore.getInstance().parseFile(file);
	}
	
	
	public void refreshFileList(){
		xmlFiles.clear();
		
		File[] fs=directory.listFiles();
		if (fs==null) // null if the directory cannot be listed
			return;
		for (File file : fs){ 
	    	if (file.getName().endsWith(".xml"))
	    		xmlFiles.add(file);
		}
	}
	
	public int saveFile(String name){
		updateMountState();
		if (!(readable && writable))
			return resultNotWritable;
		// Another existing file of that name is not overwritten; the current file is.
		if (containsFile(name + ".xml") && (currentFile == null || !currentFile.getName().equals(name + ".xml")))
			return resultFailure;

		// A null result from exportElements, meaning the write failed, is reported as not
		// writable; on success the exported file becomes the current one.
		File saved = ElementsXmlStore.getInstance().exportElements(name);
		if (saved == null)
			return resultNotWritable;
		currentFile = saved;
		return 0;
	}	

}
