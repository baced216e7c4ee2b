/*
 * Shows a labelled spinner with the action's labels, starting on the entry that matches the
 * controller's current property. Picking an entry writes that label object to the controller,
 * redraws the controller and tells the listener, if one is set. The overridden addView and
 * removeView do not add children to this layout. They swap a child into a ViewSwitcher behind a
 * blank placeholder, and the switch is animated by the two PageSwitchAnimation instances, whose
 * full height is the spinner's height.
 */
package lordaZa.project.quickactions;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.tools.PageSwitchAnimation;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.MarqueeLabel;

public class ListEditorView extends QuickActionView implements
        AdapterView.OnItemSelectedListener {

    /**
     * Holds the blank placeholder at index 0 and the added view at index 1, so showNext reveals
     * the view and showPrevious hides it again.
     */
    private ViewSwitcher switcher;
    private TextView label;
    private Spinner spinner;
    private Animation inAnimation;
    private Animation outAnimation;
    /**
     * Last view given to addView; null until the first call, which starts the switcher at height 1
     * instead of the spinner height.
     */
    private View currentView = null;

    public ListEditorView(Context context, ElementView controller, Command action) {
        super(context, controller, action);
        /** inflate general layout for element specific editors */
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.quick_actions__editor_view__list, this);

        /** set label of the ListEditor View */
        label = (TextView) layout
                .findViewById(R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_LIST_TEXT);
        label.setText(action.getId());

        spinner = (Spinner) layout.findViewById(
                R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_LIST_SPINNER_LIST_ACTION);
        // The adapter shows getLabelStrings, but selection and onItemSelected use indexes into
        // getLabels, so both lists must be in the same order.
        spinner.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_dropdown_item,
                action.getLabelStrings()));
        spinner.setOnItemSelectedListener(this);

        /**
         * select the spinner entry matching the current property value, which
         * is stored either as a String or as a Command
         */
        if (controller.getProperty(action) != null) {
            Object property = controller.getProperty(action);
            if (property instanceof String) {
                // A String value is first turned into its Command by Command.find; if that Command
                // is not among the labels, indexOf yields -1.
                spinner.setSelection(action.getLabels().indexOf(
                        Command.find(
                                (String) controller.getProperty(action))));
            } else if (property instanceof Command) {
                spinner.setSelection(action.getLabels().indexOf(
                        controller.getProperty(action)));
            }
        }

        switcher = (ViewSwitcher) layout.findViewById(
                R.id.ID_QUICK_ACTIONS_EDITOR_VIEW_LIST_VIEW_SWITCHER);

        // Both animations are built on the switcher itself and are kept in fields, so addView and
        // removeView can retune their height and direction later.
        inAnimation = PageSwitchAnimation.createExpand(switcher);
        switcher.setInAnimation(inAnimation);
        outAnimation = PageSwitchAnimation.createCollapse(switcher);
        switcher.setOutAnimation(outAnimation);
    }

    @Override
    public void addView(View view) {
        // Passing the view already shown skips the rebuild and only replays the expand.
        if (!view.equals(currentView)) {
            switcher.removeAllViews();
            switcher.addView(new View(getContext()));
            switcher.addView(view);
            if (currentView != null) {
                currentView = view;
                // Once a view has been shown before, the switcher starts at the spinner height; on
                // the very first add it starts at 1.
                switcher.getLayoutParams().height = spinner.getHeight();
            } else {
                currentView = view;
                switcher.getLayoutParams().height = 1;
            }
            ((PageSwitchAnimation) inAnimation).setFullHeight(spinner
                    .getHeight());
            ((PageSwitchAnimation) outAnimation).setFullHeight(spinner
                    .getHeight());
        }
        ((PageSwitchAnimation) inAnimation).setInverted(true);
        ((PageSwitchAnimation) outAnimation).setInverted(true);
        // Any running animation is cleared first so the new switch starts from a settled state.
        switcher.clearAnimation();
        switcher.showNext();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // With Java precedence this reads as (MarqueeLabel and TEXT_POSITION) or TEXT_SIZE; both
        // branches then run the same steps.
        if (controller instanceof MarqueeLabel
                && action.equals(Command.of(CommandKey.TEXT_POSITION))
                || action.equals(Command.of(CommandKey.TEXT_SIZE))) {

            // The stored value is the label object itself, not its display string.
            Object listItem = action.getLabels().get(position);
            controller.setProperty(action, listItem);
            controller.postInvalidate();
            if (listener != null)
                listener.onChanged(listItem, controller, this);
        } else {
            Object listItem = action.getLabels().get(position);
            controller.setProperty(action, listItem);
            controller.postInvalidate();
            if (listener != null)
                listener.onChanged(listItem, controller, this);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void removeView(View view) {
        ((PageSwitchAnimation) inAnimation).setInverted(false);
        ((PageSwitchAnimation) outAnimation).setInverted(false);
        // Removal failures are logged and skipped rather than stopping the collapse. Only views
        // between the placeholder and the last one are removed: the last one, the view shown,
        // stays for the collapse and for a later addView of the same view.
        for (int cnt = 1; cnt < switcher.getChildCount() - 1; cnt++) {
            try {
                switcher.removeViewAt(cnt);
            } catch (Exception e) {
                Log.e("error", Log.getStackTraceString(e));
            }
        }
        switcher.clearAnimation();
        // Inverted is false here, so the switch back to the blank placeholder plays as the
        // collapse.
        switcher.showPrevious();
    }

}
