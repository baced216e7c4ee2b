/*
 * Builds the status bar and drives two pieces of state: locked and panelOpen. When the selected
 * device is not ready, the bar holds only a refresh view, and tapping it calls the RefreshListener
 * given to setPagesListener. Otherwise the bar holds a right-aligned row of buttons: lock, file
 * manager (unless the device disables it) and panel. toggleLock flips locked, slides the other
 * buttons off or back, swaps icons, hides or shows the ToolsBarFragment tagged "DisplayTools"
 * while panelOpen is true, and then invalidates all scenes. It is reached from the lock button,
 * from an UnlockEvent received between onStart and onStop, and from a successful file load through
 * refreshState.
 */
package lordaZa.project.graphics.pagesScreen;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import lordaZa.project.R;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.dialogs.FileChooserDialog;
import lordaZa.project.dialogs.FileChooserListener;
import lordaZa.project.dialogs.FileManagerFragment;
import lordaZa.project.dialogs.FileSaverFragment;
import lordaZa.project.dialogs.UnlockDialogFragment;
import lordaZa.project.dialogs.UnlockEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StatusBarFragment extends Fragment implements View.OnClickListener, FileChooserListener
{
	/**
	 * Both sizes hold dip values until onCreateView overwrites them in place with the pixel
	 * values.
	 */
	private float                   buttonSize = 35.0f;
	private float                   buttonMargin = 5.0f;
	private RelativeLayout          statusBar;
	private LinearLayout            buttonContainer;
  /**
   * Starts true, and while locked the lock button shows the unlock drawable. The icon therefore
   * shows the action a tap would take, and the first toggle unlocks.
   */
  private boolean                 locked = true;
  /**
   * Starts true to match the panel_open icon set in onCreateView. Locking and unlocking never
   * change it; only the panel button does.
   */
  private boolean                 panelOpen = true;
	private Button                  lockButton;
	private Button                  panelButton;
	private Button                  fileManagerButton;
	private Button                  saveButton;
	private Button                  loadButton;
  private View                    refreshButton;
  /**
   * Null until setPagesListener is called, and onClick checks for that before firing it.
   */
  private RefreshListener         listener;

  @Override
  @SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    LinearLayout.LayoutParams   params;
    RelativeLayout.LayoutParams containerParams;
		PagesFragment               fragmentContainer;

    /* Convert sizes from dip to pixels */
		buttonSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonSize, getResources().getDisplayMetrics());
    buttonMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, buttonMargin, getResources().getDisplayMetrics());
    // The pages fragment is used only to read STATUS_BAR_HEIGHT in the branch where the device is
    // not ready.
    fragmentContainer = (PagesFragment) getActivity().getSupportFragmentManager().findFragmentByTag("pages_fragment");

    statusBar = (RelativeLayout) inflater.inflate(R.layout.main_activity__pages_fragment__status_bar, container, false);

    if (!DiscoveryManager.selectedDevice.isReady())
    {
      refreshButton = new View(getActivity());
      params = new LinearLayout.LayoutParams((int) buttonSize, (int) buttonSize);
      // The top margin centres the view vertically. For example, a bar height of 48 px and a
      // button size of 35 px give a margin of (48 - 35) / 2 = 6.5, which is cast to 6.
      params.setMargins((int) buttonMargin, (int) ((fragmentContainer.getResources().getDimension(R.dimen.STATUS_BAR_HEIGHT) - buttonSize) / 2), 0, 0);
      refreshButton.setLayoutParams(params);
      refreshButton.setOnClickListener(this);
      refreshButton.setBackgroundResource(R.drawable.refresh);
      statusBar.addView(refreshButton);
      // The params are read back after addView to get the RelativeLayout form the bar now holds,
      // and the right-align rule is added to that form.
      RelativeLayout.LayoutParams refreshParams = (RelativeLayout.LayoutParams) refreshButton.getLayoutParams();
      refreshParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      refreshButton.setLayoutParams(refreshParams);
    }
    else
    {
      /* Buttons */
      buttonContainer = new LinearLayout(getActivity());
      buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
      containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      buttonContainer.setLayoutParams(containerParams);
      statusBar.addView(buttonContainer);

      lockButton = new Button(getActivity());
      params = new LinearLayout.LayoutParams((int) buttonSize, (int) buttonSize);
      lockButton.setLayoutParams(params);
      lockButton.setBackgroundResource(R.drawable.unlock);
      lockButton.setOnClickListener(this);
      buttonContainer.addView(lockButton);

      if (!DiscoveryManager.selectedDevice.isFileManagerDisabled())
      {
        fileManagerButton = new Button(getActivity());
        params = new LinearLayout.LayoutParams((int) buttonSize, (int) buttonSize);
        fileManagerButton.setLayoutParams(params);
        fileManagerButton.setBackgroundResource(R.drawable.load);
        fileManagerButton.setOnClickListener(this);
        buttonContainer.addView(fileManagerButton);
      }

			panelButton = new Button(getActivity());
      params = new LinearLayout.LayoutParams((int) buttonSize, (int) buttonSize);
			panelButton.setLayoutParams(params);
      panelButton.setBackgroundResource(R.drawable.panel_open);
			panelButton.setOnClickListener(this);
			buttonContainer.addView(panelButton);
    }

    return (statusBar);
	}

	/**
	 * Does nothing when the device is not ready. That is the case in which buttonContainer,
	 * lockButton and panelButton were never created.
	 */
	private void toggleLock()
	{
		if (DiscoveryManager.selectedDevice.isReady() == true)
		{
      if (locked == true)
      {
        // The shift equals the combined width of the other buttons. With two 70 px buttons, the
        // container moves 140 px right.
        locked = false;
        // Slide the other buttons out, only the lock button stays visible
        if (DiscoveryManager.selectedDevice.isFileManagerDisabled())
          buttonContainer.animate().translationX(panelButton.getWidth()).setListener(null);
        else
          buttonContainer.animate().translationX(fileManagerButton.getWidth() + panelButton.getWidth()).setListener(null);

        // The icon swap happens in two steps: a fade to transparent, then a fade back in with the
        // new icon. When unlocking, the panel icon change and the tools bar hide wait until the
        // fade-out ends.
        lockButton.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(android.animation.Animator animator) {}
					@Override public void onAnimationRepeat(android.animation.Animator animator) {}
					@Override public void onAnimationCancel(android.animation.Animator animator) {}

					@Override public void onAnimationEnd(android.animation.Animator animator)
					{
            lockButton.setBackgroundResource(R.drawable.lock);
            lockButton.animate().alpha(1f).setListener(null);
            // panelOpen stays true while the tools bar is hidden here. Relocking therefore shows
            // the bar again only if the user had it open.
            if (panelOpen == true)
            {
              panelButton.setBackgroundResource(R.drawable.panel_close);
              final ToolsBarFragment         toolsBar;

              toolsBar = (ToolsBarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DisplayTools");
              if (toolsBar != null)
              {
                if (toolsBar.getView() != null)
                  toolsBar.getView().animate().x(toolsBar.getView().getWidth()).setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(android.animation.Animator animator) {}
                    @Override public void onAnimationRepeat(android.animation.Animator animator) {}
                    @Override public void onAnimationCancel(android.animation.Animator animator) {}
                    @Override public void onAnimationEnd(android.animation.Animator animator)
                    {
                      // Checked again because the fragment's view may be gone by the time the
                      // animation ends.
                      if (toolsBar != null && toolsBar.getView() != null)
                        toolsBar.getView().setVisibility(View.GONE);
                    }
                  });
              }
            }
					}
				});
      }
      else
      {
        // When relocking, the buttons slide back in and the tools bar returns at once. Only the
        // lock icon waits for its fade-out.
        locked = true;
        // Slide the other buttons back in
        buttonContainer.animate().translationX(0).setListener(null);

        lockButton.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
					@Override public void onAnimationStart(android.animation.Animator animator) {}
					@Override public void onAnimationRepeat(android.animation.Animator animator) {}
					@Override public void onAnimationCancel(android.animation.Animator animator) {}

					@Override public void onAnimationEnd(android.animation.Animator animator)
					{
						lockButton.setBackgroundResource(R.drawable.unlock);
            lockButton.animate().alpha(1f).setListener(null);
					}
				});

        if (panelOpen == true)
        {
          panelButton.setBackgroundResource(R.drawable.panel_open);
          final ToolsBarFragment         toolsBar;

          toolsBar = (ToolsBarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DisplayTools");
          if (toolsBar != null && toolsBar.getView() != null)
          {
            toolsBar.getView().setVisibility(View.VISIBLE);
            toolsBar.getView().animate().x(0.f).setListener(null);
          }
        }
      }
			// Runs right after the state change in either branch, without waiting for the
			// animations, so scenes redraw for the new lock state.
			SceneManager.getInstance().invalidateAll();
		}
	}

	/**
	 * Calls toggleLock, so it flips the lock rather than re-applying the current state.
	 */
	public void refreshState()
	{
		toggleLock();
	}

	public boolean isLocked()
	{
		return (locked);
	}

  /**
   * The given fragment is cast to RefreshListener, so a fragment that does not implement it throws
   * a ClassCastException here.
   */
  public void setPagesListener(Fragment listener)
  {
    this.listener = (RefreshListener) listener;
  }

	/**
	 * Hides the bar with zero alpha and disables whichever buttons exist. Which buttons exist
	 * depends on the branch taken in onCreateView, hence the null checks.
	 */
	public void disableButtons(boolean canSave)
	{
		/* Disable everything */
		statusBar.setAlpha(0.f);
		if (lockButton != null)
			lockButton.setEnabled(false);
		if (panelButton != null)
			panelButton.setEnabled(false);
		if (fileManagerButton != null)
			fileManagerButton.setEnabled(false);
		if (saveButton != null)
			saveButton.setEnabled(false);
		if (loadButton != null)
			loadButton.setEnabled(false);
	}

	/**
	 * Registered here and unregistered in onStop, so onEvent receives UnlockEvent only between those
	 * two calls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onFileSelected(FileChooserDialog dialog)
	{
		// Only a chooser whose file loaded flips the lock.
		if (dialog.loaded)
		{
			refreshState();
		}
	}

	/**
	 * Deleting a file or requesting a refresh leaves the lock and panel state unchanged.
	 */
	@Override public void onFileDeleted(FileChooserDialog fileChooserDialog) {}
	@Override public void onRefreshRequested(FileChooserDialog fileChooserDialog) {}

	@Override
	public void onClick(View v)
	{
		// Views are matched against the fields by equals. A button that was never created stays
		// null and never matches.
		if (v.equals(lockButton))
		{
			// When the bar is unlocked and the lock-edit-mode preference is on (default off), a
			// tap shows UnlockDialogFragment instead of toggling. The toggle is then left to
			// onEvent.
			if (locked == false && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getResources().getString(R.string.pref_lock_edit_mode), false))
			{
				UnlockDialogFragment.newInstance().show(getParentFragmentManager(), "");
			}
			else
				toggleLock();
		}
		else if (v.equals(panelButton))
		{
			final ToolsBarFragment         toolsBar;

			// Flips panelOpen and shows or hides the tools bar, whatever the lock state.
			if (panelOpen == true)
			{
        panelOpen = false;
        panelButton.setBackgroundResource(R.drawable.panel_close);
        toolsBar = (ToolsBarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DisplayTools");
        if (toolsBar != null && toolsBar.getView() != null)
          toolsBar.getView().animate().x(toolsBar.getView().getWidth()).setListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(android.animation.Animator animator) {}
            @Override public void onAnimationRepeat(android.animation.Animator animator) {}
            @Override public void onAnimationCancel(android.animation.Animator animator) {}
            @Override public void onAnimationEnd(android.animation.Animator animator)
            {
              if (toolsBar.getView() != null)
                toolsBar.getView().setVisibility(View.GONE);
            }
          });
			}
			else
			{
        panelOpen = true;
        panelButton.setBackgroundResource(R.drawable.panel_open);
        toolsBar = (ToolsBarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DisplayTools");
        if (toolsBar != null && toolsBar.getView() != null)
        {
          toolsBar.getView().setVisibility(View.VISIBLE);
          toolsBar.getView().animate().x(0.f).setListener(null);
        }
			}
		}
		else if (v.equals(fileManagerButton))
    {
      // The file list is refreshed before the manager opens so it starts from current storage, and
      // this fragment is passed in as its listener.
      StorageManager.getInstance().refreshFileList();
      FileManagerFragment fileManager = new FileManagerFragment();
      fileManager.setup(getActivity(), this);
      fileManager.show(getActivity().getSupportFragmentManager(), "File manager");
		}
		else if (v.equals(loadButton))
    {
      StorageManager.getInstance().refreshFileList();
      FileChooserDialog fileChooser = new FileChooserDialog();
      fileChooser.setListener(this);
      fileChooser.show(getActivity().getSupportFragmentManager(), "Load file");
		}
		else if (v.equals(saveButton))
		{
			FileSaverFragment fileSaver = new FileSaverFragment();
			fileSaver.show(getActivity().getSupportFragmentManager(), "Save file");
		}
    else if (v.equals(refreshButton))
    {
      if (listener != null)
        listener.onRefresh();
    }
	}

	/**
	 * Each UnlockEvent flips the lock, the same as a lock-button tap that needs no confirmation.
	 */
	@Subscribe
	public void onEvent(UnlockEvent event)
	{
		toggleLock();
	}
}
