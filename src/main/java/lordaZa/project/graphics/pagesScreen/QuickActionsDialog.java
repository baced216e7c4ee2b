/*
 * Builds a no-title, cancelable, full-screen dialog that shows one editor view for each command of
 * an element, in the element's command order, with thin transparent spacer lines between them. It
 * must be created through newInstance, because onCreateView reads element and showDialog reads
 * host, and neither is set any other way. onCreate turns the margin into pixels. onCreateView then
 * walks the element's commands, picks a view class from each command's state, gives each view the
 * selected device as its listener, and adds it to the container inflated from the layout.
 * refreshCommands only redraws the views that were built.
 */
package lordaZa.project.graphics.pagesScreen;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.ElementView;
import lordaZa.project.dialogs.RoundedBackgroundLayout;
import lordaZa.project.quickactions.BooleanActionView;
import lordaZa.project.quickactions.ButtonActionView;
import lordaZa.project.quickactions.ColorEditorView;
import lordaZa.project.quickactions.ListEditorView;
import lordaZa.project.quickactions.PickerEditorView;
import lordaZa.project.quickactions.QuickActionView;
import lordaZa.project.quickactions.TextEditorView;

public class QuickActionsDialog extends DialogFragment
{
  private ElementView         element;
  private FragmentActivity    host;
  /**
   * Set in onCreateView and null before it, which is why refreshCommands checks for null.
   */
  private LinearLayout        actionContainer;
  /**
   * Holds 10 in dip until onCreate replaces it with the pixel value, so at a display density of
   * 2.0 it becomes 20.0f. onCreateView casts it to int for the side margins of each separator.
   */
  private float               margin = 10.0f;

  /**
   * Binds the dialog to host, which it is shown on, and to element, whose command list it
   * displays.
   */
  public static QuickActionsDialog newInstance(FragmentActivity host, ElementView element)
  {
    QuickActionsDialog fr;

    fr = new QuickActionsDialog();
    fr.host     = host;
    fr.element  = element;

    return (fr);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // DialogFragment applies the style when it creates the dialog, so the style is set here in
    // onCreate, before onCreateDialog runs.
    setStyle(STYLE_NO_TITLE, getTheme());
    margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
    setCancelable(true);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    LinearLayout                bg;
    LinearLayout.LayoutParams   params;
    View                        line, main;
    QuickActionView             action;
    int                         apiVersion = Build.VERSION.SDK_INT;

    super.onCreateView(inflater, container, savedInstanceState);

    /* Create the background layout */
    bg = new RoundedBackgroundLayout(getActivity());
    bg.setOrientation(LinearLayout.VERTICAL);

    // attachToRoot is false because the view is added to bg by hand on the next line.
    main = inflater.inflate(R.layout.quick_actions__dialog_container, container, false);
    bg.addView(main);
    actionContainer = (LinearLayout) main.findViewById(R.id.ID_QUICK_ACTION_CONTAINER);
    // line always points at the most recently added separator so that it can be removed after the
    // loop. action keeps the last view built and is not reset for each command.
    line = null;
    action = null;

    // Each command state maps to one view: 0 text, 1 list, 2 boolean, 3 color, 4 picker, 5 button.
    // Any other type adds no view and no separator.
    for (Command command : element.getListCommand())
    {
      // Reset for every command, so a command whose state matches no case adds neither a view nor
      // a separator.
      boolean viewAdded = false;
      switch (command.getState())
			{
				case 2:
					BooleanActionView       booleanAction;

          booleanAction = new BooleanActionView(getActivity(), element, command);
          action = booleanAction;
          // On API levels above ICE_CREAM_SANDWICH (14), the view's minimum width is used. On 14
          // and below, the view's current width is used instead.
          if (apiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            params = new LinearLayout.LayoutParams(booleanAction.getMinimumWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          else
            params = new LinearLayout.LayoutParams(booleanAction.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          booleanAction.setLayoutParams(params);
          actionContainer.addView(booleanAction);
          viewAdded = true;

					break;

				case 0:
          TextEditorView          textEdit;

          textEdit = new TextEditorView(getActivity(), element, command);
          action = textEdit;
          // Unlike the other cases, the text editor falls back to its measured width rather than
          // its current width on older API levels.
          if (apiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            params = new LinearLayout.LayoutParams(textEdit.getMinimumWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          else
            params = new LinearLayout.LayoutParams(textEdit.getMeasuredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          textEdit.setLayoutParams(params);
          actionContainer.addView(textEdit);
          viewAdded = true;

					break;

				case 1:
          ListEditorView          listEditor;

          listEditor = new ListEditorView(getActivity(), element, command);
          action = listEditor;
          if (apiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            params = new LinearLayout.LayoutParams(listEditor.getMinimumWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          else
            params = new LinearLayout.LayoutParams(listEditor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          listEditor.setLayoutParams(params);
          actionContainer.addView(listEditor);
          viewAdded = true;

					break;

				case 5:
          ButtonActionView        buttonAction;

          buttonAction = new ButtonActionView(getActivity(), element, command, this);
          action = buttonAction;
          if (apiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            params = new LinearLayout.LayoutParams(buttonAction.getMinimumWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          else
            params = new LinearLayout.LayoutParams(buttonAction.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          buttonAction.setLayoutParams(params);
          actionContainer.addView(buttonAction);
          viewAdded = true;

					break;

				case 4:
          PickerEditorView        pickerEditor;

          pickerEditor = new PickerEditorView(getActivity(), element, command);
          action = pickerEditor;
          if (apiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            params = new LinearLayout.LayoutParams(pickerEditor.getMinimumWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          else
            params = new LinearLayout.LayoutParams(pickerEditor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          pickerEditor.setLayoutParams(params);
          actionContainer.addView(pickerEditor);
          viewAdded = true;
          break;

        case 3:
          ColorEditorView         colorEditor;

          colorEditor = new ColorEditorView(getActivity(), element, command);
          action = colorEditor;
          if (apiVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            params = new LinearLayout.LayoutParams(colorEditor.getMinimumWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          else
            params = new LinearLayout.LayoutParams(colorEditor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
          colorEditor.setLayoutParams(params);
          actionContainer.addView(colorEditor);
          viewAdded = true;
          break;
      }

      // The listener is the device held in DiscoveryManager.selectedDevice at the moment this view
      // is built. A later change to that field does not reach views that are already built.
      if (action != null)
        action.setListener(DiscoveryManager.selectedDevice);
      if (viewAdded == true)
      {
        line = new View(getActivity());
        // The separator is 2 raw pixels high, not dip, and spans the full width minus the
        // converted margin on each side. Because it is transparent, it only adds spacing.
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        params.setMargins((int) margin, 0, (int) margin, 0);
        line.setBackgroundColor(Color.TRANSPARENT);
        line.setLayoutParams(params);
        actionContainer.addView(line);
      }
    }

    /* No separator after the last action */
    if (line != null)
      actionContainer.removeView(line);

    return (bg);
  }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
  {
		Dialog dialog;

		dialog = super.onCreateDialog(savedInstanceState);
    /* Keep the keyboard hidden and show the dialog full screen */
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		return (dialog);
	}

	@Override
	public void onStart()
  {
		super.onStart();
		if (getDialog() == null)
    {
		}
	}

	/**
	 * Invalidates every child of the container, separators included, so they redraw. It does not
	 * rebuild the list, so commands added to or removed from the element since onCreateView do not
	 * appear. Before onCreateView has run, it does nothing.
	 */
	public void refreshCommands()
  {
    View    item;

    if (actionContainer != null)
    {
      // The child count is read once. The loop only invalidates children and never adds or removes
      // any.
      for (int i = 0, size = actionContainer.getChildCount(); i < size; ++i)
      {
        item = actionContainer.getChildAt(i);
        item.invalidate();
      }
    }
	}

  public void showDialog()
  {
    // Shows the dialog with an empty tag on the host's support fragment manager, so host must have
    // been set by newInstance.
    show(host.getSupportFragmentManager(), "");
  }
}
