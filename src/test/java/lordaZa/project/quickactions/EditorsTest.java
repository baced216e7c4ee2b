/*
 * Opens a control's quick-actions dialog by touching its edit handle, then finds each editor in
 * the dialog's container by class and works its inner widget directly. Controls are added through
 * the PagesScreen helper, built before each test and closed after it. openQuickActions draws the
 * control first so its width is known, touches near its top right corner, and returns the
 * container. editor then picks the first child of a given class. The tests check that each editor
 * kind changes the control, that the colour editor stores the colour it shows, and that the list
 * editor shows a view added again after its removal.
 */
package lordaZa.project.quickactions;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lordaZa.project.R;
import lordaZa.project.graphics.pagesScreen.QuickActionsDialog;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.tools.ColorUtils;
import lordaZa.project.tools.CustomNumberPicker;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.PagesScreen;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SliderView;

import static lordaZa.project.widget.PagesScreen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Job 7: in edit mode a tap on a control's handle opens its quick actions, and each kind of
 * editor there changes the control.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class EditorsTest {

    private PagesScreen screen;

    @Before
    public void open() {
        screen = new PagesScreen();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void eachEditorChangesTheControl() {
        SliderView slider = (SliderView) screen.addTool("Slider V");
        ViewGroup actions = openQuickActions(slider);

        ((EditText) editor(actions, TextEditorView.class).findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_TEXT_TEXT_INPUT)).setText("Fader");
        assertEquals("Fader", slider.getName());

        ((Switch) editor(actions, BooleanActionView.class).findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BOOLEAN_SWITCH)).setChecked(true);
        // A checked switch is stored as the string "1", not as a boolean.
        assertEquals("1", slider.getProperty(Command.of(CommandKey.HIDE_VALUE)));

        // The first colour editor is the text colour; its fifth favourite is "no colour".
        editor(actions, ColorEditorView.class).findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_5).performClick();
        assertEquals(Color.TRANSPARENT, slider.getTextColor());

        // The first picker is the maximum; the wheel reports a turn to 200 as NumberPicker does.
        PickerEditorView picker = editor(actions, PickerEditorView.class);
        CustomNumberPicker wheel = picker.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_PICKER_NUMBER_WHEEL);
        // Calls the listener with the wheel's current value as the old value and 200 as the new
        // one, the order NumberPicker uses.
        picker.onValueChange(wheel, wheel.getValue(), 200);
        assertEquals(200, slider.getMaxValue());

        ElementView label = screen.addTool("Label");
        Spinner positions = editor(openQuickActions(label), ListEditorView.class).findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_LIST_SPINNER_LIST_ACTION);
        // A Spinner reports a new selection through a posted callback, so the idle is needed
        // before the property is read. Position 0 is expected to store TOP_LEFT.
        positions.setSelection(0);
        idle(100);
        assertEquals(Command.of(CommandKey.TOP_LEFT), label.getProperty(Command.of(CommandKey.TEXT_POSITION)));

        // Delete: the button opens a confirmation, confirming removes the control and closes the dialog.
        ButtonActionView delete = editor(actions, ButtonActionView.class);
        delete.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BUTTON_BUTTON).performClick();
        // The second idle lets the confirmation view appear before its button is clicked.
        idle(1000);
        delete.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_BUTTON_CONFIRM).performClick();
        idle(100);
        // The slider must be gone from both places: from its page's view tree and from the scene's
        // list.
        assertNull(slider.getParent());
        assertFalse(SceneManager.getInstance().getSortedByPage().contains(slider));
    }

    @Test
    public void colorEditorStoresTheColorItShows() {
        SliderView slider = (SliderView) screen.addTool("Slider V");
        Command background = Command.of(CommandKey.BKGD_COLOR);
        // The value is set before the dialog opens, so the editor starts from this colour.
        slider.setProperty(background, "#FF123456");
        ColorEditorView editor = null;
        ViewGroup actions = openQuickActions(slider);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View v = actions.getChildAt(i);
            // Picks the colour editor whose action is the background command. If several match,
            // the last one wins; if none matches, editor stays null.
            if (v instanceof ColorEditorView && ((ColorEditorView) v).action.equals(background)) editor = (ColorEditorView) v;
        }
        // Opening the editor leaves a color that the bar has no place for as it is.
        assertEquals("#FF123456", slider.getProperty(background));

        // The blue favourite, "no colour", then blue again: the favourite is stored each time.
        editor.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_4).performClick();
        editor.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_5).performClick();
        editor.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_PREF_COLOR_4).performClick();
        // Compares parsed colours, so the stored string's form does not matter, only the colour.
        assertEquals(Color.BLUE, ColorUtils.parseColor((String) slider.getProperty(background)));

        // The bar now stands at blue's place; a touch there, as SeekBar reports it, stores blue.
        SeekBar bar = editor.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_COLOR_SEEKBAR);
        // fromUser is true, as for a user's touch, and the progress passed is the one the bar
        // already shows.
        editor.onProgressChanged(bar, bar.getProgress(), true);
        assertEquals(Color.BLUE, ColorUtils.parseColor((String) slider.getProperty(background)));
    }

    @Test
    public void listEditorShowsAViewAddedAgainAfterItsRemoval() {
        ElementView label = screen.addTool("Label");
        ListEditorView list = editor(openQuickActions(label), ListEditorView.class);
        ViewSwitcher switcher = list.findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_LIST_VIEW_SWITCHER);
        // The same View is added three times, removed once and added again; afterwards the
        // switcher must show that view.
        View scenes = new View(screen.activity);
        list.addView(scenes);
        list.addView(scenes);
        list.addView(scenes);
        list.removeView(scenes);
        list.addView(scenes);
        assertSame(scenes, switcher.getCurrentView());
    }

    /** Taps the edit handle at the control's top right corner and returns the editors shown. */
    private ViewGroup openQuickActions(ElementView element) {
        PagesScreen.draw(element);
        // With a control 200 px wide, the touch lands at (190, 10), 10 px inside the top right
        // corner. The same point is given twice.
        int x = element.getWidth() - 10;
        PagesScreen.touch(element, x, 10, x, 10);
        idle(100);
        QuickActionsDialog dialog = null;
        // Takes the last QuickActionsDialog among the fragments. If none is open, dialog stays
        // null and the next line throws.
        for (Fragment f : screen.activity.getSupportFragmentManager().getFragments())
            if (f instanceof QuickActionsDialog) dialog = (QuickActionsDialog) f;
        return dialog.getDialog().findViewById(R.id.ID_QUICK_ACTION_CONTAINER);
    }

    /**
     * Returns the first child of the given class, so the order of editors in the container decides
     * which text, colour or picker editor a test gets. An AssertionError names the kind that is
     * missing.
     */
    private static <T extends View> T editor(ViewGroup actions, Class<T> kind) {
        for (int i = 0; i < actions.getChildCount(); i++)
            if (kind.isInstance(actions.getChildAt(i))) return kind.cast(actions.getChildAt(i));
        throw new AssertionError("no " + kind.getSimpleName());
    }
}
