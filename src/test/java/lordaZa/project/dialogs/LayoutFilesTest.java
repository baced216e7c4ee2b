/*
 * Robolectric test that drives the file manager dialog through its list entries by index. After
 * each step it checks the files under StorageManager.directory and the controls in SceneManager.
 * The single test runs its steps in order, because each depends on the files and layout left by
 * the steps before it: save, new, load, save as, delete, auto-load and a failed save.
 */
package lordaZa.project.dialogs;

import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import lordaZa.project.R;
import lordaZa.project.graphics.MainScreen;
import lordaZa.project.graphics.pagesScreen.PagesFragment;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.ToggleButton2;

import static lordaZa.project.graphics.MainScreen.child;
import static lordaZa.project.graphics.MainScreen.click;
import static lordaZa.project.graphics.MainScreen.dialog;
import static lordaZa.project.graphics.MainScreen.idle;
import static lordaZa.project.graphics.MainScreen.tool;
import static lordaZa.project.graphics.MainScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 10: layout files through the status bar's file manager, and auto-load of the device's last
 * file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LayoutFilesTest {

    private MainScreen screen;

    @Before
    public void start() {
        screen = new MainScreen();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void saveNewLoadSaveAsDeleteAndAutoLoad() {
        screen.choose("Demo mode");
        tool("Button");
        // Entries by index: 0 New, 1 Load, 2 Save, 3 Save as.
        fileManager(2); // Save, with no file open: asks for a name
        type(R.id.ID_POPUP_FILE_SAVER_EDITTEXT_NAME, "one");
        click(R.id.ID_POPUP_FILE_SAVER_BUTTON_SAVE);
        assertTrue(file("one").exists());

        // New asks to save the changed layout first; no clears the pages
        tool("Slider V");
        fileManager(0);
        click(R.id.ID_POPUP_CONFIRM_SAVE_NO);
        assertTrue(SceneManager.getInstance().getSortedByPage().isEmpty());

        // Load brings back the saved button and goes to play mode
        fileManager(1);
        choose("one", R.id.ID_POPUP_FILE_CHOOSER_BUTTON_LOAD);
        assertEquals(1, SceneManager.getInstance().getSortedByPage().size());
        // The saved control comes back as a ToggleButton2, the type the "Button" tool made.
        assertTrue(SceneManager.getInstance().getSortedByPage().get(0) instanceof ToggleButton2);
        assertFalse(PagesFragment.getStatusBarFragment().isLocked());

        fileManager(3); // Save as proposes a free name
        // "one" is taken, so the proposed name gets the -1 suffix.
        assertEquals("one-1", ((EditText) dialog().findViewById(R.id.ID_POPUP_FILE_SAVER_EDITTEXT_NAME)).getText().toString());
        click(R.id.ID_POPUP_FILE_SAVER_BUTTON_SAVE);
        assertTrue(file("one-1").exists());

        fileManager(1);
        choose("one", R.id.ID_POPUP_FILE_CHOOSER_BUTTON_DELETE);
        assertFalse(file("one").exists());
        // The chooser stays open after a delete, so it is closed by hand.
        dialog().dismiss();

        // Auto-load: the pages of the device open again with its last saved file
        screen.preferences().edit().putBoolean(screen.activity.getString(R.string.pref_auto_load), true).commit();
        // Back and then choosing again reopens the pages; one-1 is expected because it was the
        // last file saved.
        screen.back();
        screen.choose("Demo mode");
        assertEquals(file("one-1"), StorageManager.getInstance().currentFile);
        assertEquals(1, SceneManager.getInstance().getSortedByPage().size());

        // New after a change: a failed save (read-only storage) keeps the pages
        tool("Button");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        fileManager(0);
        click(R.id.ID_POPUP_CONFIRM_SAVE_YES);
        // Two controls remain: the auto-loaded one and the new button, kept because the save
        // failed.
        assertEquals(2, SceneManager.getInstance().getSortedByPage().size());
    }

    private static File file(String name) {
        return new File(StorageManager.directory, name + ".xml");
    }

    /** Opens the file manager from the status bar and taps its entry. */
    private void fileManager(int entry) {
        child(PagesFragment.getStatusBarFragment().getView(), 0, 1).performClick();
        idle(500);
        ListView entries = dialog().findViewById(R.id.ID_POPUP_FILE_MANAGER_LIST);
        // The entry's index serves as child index, position and id, which holds only while the
        // list shows every entry from the top.
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        idle(500);
    }

    /** Picks the file in the shown chooser and taps the button. */
    private static void choose(String name, int button) {
        ListView files = dialog().findViewById(R.id.ID_POPUP_FILE_CHOOSER_LISTVIEW_LIST_FILE);
        for (int i = 0; i < files.getCount(); i++)
            if (files.getItemAtPosition(i).equals(file(name)))
                files.performItemClick(files.getChildAt(i - files.getFirstVisiblePosition()), i, i);
        // The button is clicked even when no file matched.
        click(button);
    }
}
