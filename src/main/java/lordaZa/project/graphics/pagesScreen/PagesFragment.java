/*
 * Shows the control surface of the currently selected device as horizontally paged containers of
 * element views, with a page indicator and status and tools bar child fragments. The device calls
 * back through the ResponseHandler methods to add, remove and configure elements and pages. Each
 * element is built as an ElementView subclass, registered in the SceneManager singleton and then
 * attached to its page container on the UI thread. A refresh clears pages, scene and indicator and
 * then calls sendReady on the device, while a progress dialog counts loaded elements against a
 * maximum the device reports. EventBus events drive reconnection, login prompts and dialog
 * dismissal; the entry animation triggers auto-loading of a saved file, and FileReceiver transfers
 * load a downloaded file.
 */
package lordaZa.project.graphics.pagesScreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lordaZa.project.R;
import lordaZa.project.protocol.Command;
import lordaZa.project.protocol.CommandKey;
import lordaZa.project.protocol.DiscoveryManager;
import lordaZa.project.widget.ColorPickerView;
import lordaZa.project.widget.ElementView;
import lordaZa.project.widget.KnobView;
import lordaZa.project.widget.MarqueeLabel;
import lordaZa.project.widget.PanTiltView;
import lordaZa.project.widget.RotaryKnob;
import lordaZa.project.widget.SceneManager;
import lordaZa.project.widget.SelectorGroup;
import lordaZa.project.widget.SliderView;
import lordaZa.project.widget.ToggleButton2;
import lordaZa.project.storage.SaveFileManager;
import lordaZa.project.storage.StorageManager;
import lordaZa.project.dialogs.AuthenticationDialog;
import lordaZa.project.dialogs.FileChooserDialog;
import lordaZa.project.stick.AbstractServer;
import lordaZa.project.stick.NetworkServer;
import lordaZa.project.stick.ResponseHandler;
import lordaZa.project.stick.StickDevice;
import lordaZa.project.discovery.transfer.FileReceiver;
import lordaZa.project.discovery.transfer.TransferCallback;
import lordaZa.project.graphics.mainScreen.state.Flag;
import lordaZa.project.graphics.mainScreen.state.Outcome;
import lordaZa.project.graphics.mainScreen.state.Sentinel;
import lordaZa.project.graphics.mainScreen.state.Toggle;
import lordaZa.project.graphics.mainScreen.state.Token;
import lordaZa.project.network.download.DownloadManager;
import lordaZa.project.tools.ColorUtils;
import lordaZa.project.tools.HorizontalScrollViewCustom;
import lordaZa.project.tools.PageListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the device listener, the scroll view's page listener, the indicator's selection listener
 * and the file receiver's callback all at once, so most state here is reached from several of
 * those paths.
 */
public class PagesFragment extends Fragment implements RefreshListener, PageSelectionListener, PageListener, ResponseHandler, TransferCallback {

    public HorizontalScrollViewCustom pagesScroll;
    /**
     * Static so getStatusBarFragment can reach it without an instance; many methods use its being
     * non-null as the gate for touching pageIndicator.
     */
    private static StatusBarFragment statusBarFragment;
    private ToolsBarFragment displayToolsFragment;
    private PageIndicator pageIndicator;
    /**
     * Reset to 0 by refreshPages and incremented once per element in onAddElement, including
     * unknown types; it is shown as progress against the maximum set in onObjectCount.
     */
    private int loadedLayerCount;
    /**
     * loadProgressDialog is shown for stick devices, on refresh requests and on transfer start; it
     * is dismissed by onDone, a successful onFinish or a Token event. reconnectDialog is only for
     * TIMEOUT outcomes.
     */
    private ProgressDialog loadProgressDialog, reconnectDialog;
    private AuthenticationDialog authenticationDialog;
    /**
     * animationFinished becomes true when the entry animation ends. onPause clears it, and
     * onResume restores it only if resumeAfterAnimation shows that the animation has already
     * completed once.
     */
    private boolean animationFinished = false;
    private boolean resumeAfterAnimation = false;
    /**
     * Lets the delayed fade-out in onTouchStateChanged see whether touch restarted during its 1000
     * ms wait.
     */
    private boolean touchActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any view exists, because device callbacks such as
        // onObjectCount and onAddElement use it without a null check.
        loadProgressDialog = new ProgressDialog(getContext());

        // Reuses a status bar fragment the activity already holds under the "StatusBar" tag; only
        // a newly created one gets this fragment as its pages listener.
        statusBarFragment = (StatusBarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("StatusBar");
        if (statusBarFragment == null) {
            statusBarFragment = new StatusBarFragment();
            statusBarFragment.setPagesListener(this);
        }
        // Sticky subscribers below receive the last posted sticky event during this call. Because
        // the dialogs are only created in onViewCreated, such early deliveries find
        // reconnectDialog and authenticationDialog null and do nothing.
        EventBus.getDefault().register(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK check is strict, so API 16 itself takes the older setBackgroundDrawable branch.
        GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.shape_gradiant__pages_fragment_background);
        View layout = inflater.inflate(R.layout.main_activity__pages_fragment, container, false  );
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackground(gradientDrawable);
        } else {
            layout.setBackgroundDrawable(gradientDrawable);
        }

        // With no selected device, the server name, the tools bar, the device listener and the
        // save-file set are all skipped.
        AbstractServer selectedDevice = DiscoveryManager.selectedDevice;

        if (selectedDevice != null) {
            TextView textView = (TextView) layout.findViewById(R.id.ID_STATUS_BAR_SERVER_NAME);
            textView.setText(selectedDevice.getName());
        }

        pageIndicator = (PageIndicator) layout.findViewById(R.id.ID_STATUS_BAR_PAGE_INDICATOR);
        pageIndicator.setListener(this);
        // Paging is enabled and this fragment is the listener, so scroll page changes and touch
        // state come back through the callbacks below.
        pagesScroll = (HorizontalScrollViewCustom) layout.findViewById(R.id.ID_PAGES_FRAGMENT_HORIZONTAL_SCROLL_VIEW);
        pagesScroll.setPagingEnabled(true);
        pagesScroll.setVerticalScrollBarEnabled(false);
        pagesScroll.setHorizontalScrollBarEnabled(false);
        pagesScroll.setListener(this);
        pagesScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);


        LinearLayout header = (LinearLayout) layout.findViewById(R.id.ID_PAGES_FRAGMENT_STATUS_BAR_CONTAINER);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replace rather than add, so each new view puts the single status bar into this header
        // container without stacking copies.
        transaction.replace(header.getId(), statusBarFragment, "StatusBar");
        transaction.commit();

        LinearLayout toolsBar = (LinearLayout) layout.findViewById(R.id.ID_PAGES_FRAGMENT_TOOLS_BAR_CONTAINER);
        if (selectedDevice != null) {

            // The tools bar is attached only for a device that is already ready. It is looked up
            // by the "DisplayTools" tag first and added only when not yet added, which avoids a
            // second add of the same fragment.
            if (selectedDevice.isReady()) {
                displayToolsFragment = null;
                displayToolsFragment = (ToolsBarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DisplayTools");
                if (displayToolsFragment == null) {
                    displayToolsFragment = new ToolsBarFragment();
                }

                if (!displayToolsFragment.isAdded()) {
                    FragmentManager fm2 = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction2 = fm2.beginTransaction();
                    transaction2.add(toolsBar.getId(), displayToolsFragment, "DisplayTools");
                    transaction2.commit();
                }
            }
            // Makes this fragment the target of the device's ResponseHandler callbacks such as
            // onAddElement and onDone.
            selectedDevice.setListener(this);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Hiding the header bar takes priority over the lock-edit preference. The 500 ms delay
        // gives the just-committed transactions time to run, because commit only schedules them
        // and the child fragments may not have views yet.
        if (pref.getBoolean(getResources().getString(R.string.pref_hide_header_bar), false)) {
            Handler hdl = new Handler();
            hdl.postDelayed(new Runnable() {
                @Override
                public void run() {

                    getStatusBarFragment().refreshState();
                    if (getDisplayToolsFragment() != null) {
                        getDisplayToolsFragment().hideBar(false);
                    }
                    getStatusBarFragment().disableButtons(false);
                }
            }, 500);
        } else if (pref.getBoolean(getResources().getString(R.string.pref_lock_edit_mode), false)) {
            Handler hdl = new Handler();
            hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getStatusBarFragment().refreshState();
                }
            }, 500);
        }
        if (selectedDevice != null) {
            // Save files are grouped by the device class's canonical name, so each device type has
            // its own set.
            SaveFileManager.getInstance().open(DiscoveryManager.selectedDevice.getClass().getCanonicalName());
        }
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After 500 ms, a device that is not yet ready triggers a full refreshPages. A ready
        // device keeps the scene already held by SceneManager.
        Handler hdl = new Handler();
        hdl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DiscoveryManager.selectedDevice != null && !DiscoveryManager.selectedDevice.isReady()) {
                    refreshPages();
                }

            }
        }, 500);

        // Cancelable and indeterminate; it is shown on TIMEOUT outcomes and dismissed when a
        // Toggle event reports the reconnection result.
        reconnectDialog = new ProgressDialog(getContext());
        reconnectDialog.setTitle("Reconnecting");
        reconnectDialog.setMessage("Please wait...");
        reconnectDialog.setIndeterminate(true);
        reconnectDialog.setCancelable(true);

        // For stick devices, the authentication dialog is prepared but not shown; the Flag and
        // Sentinel events show it later. The time request is sent, and the loading dialog stays up
        // until a Token event, onDone or a successful transfer dismisses it.
        if (DiscoveryManager.selectedDevice instanceof StickDevice) {
            authenticationDialog = AuthenticationDialog.newInstance((StickDevice) DiscoveryManager.selectedDevice);
            ((StickDevice) DiscoveryManager.selectedDevice).requestTime();
            loadProgressDialog.show();
        }
    }

    @Override
    public void onRefresh() {
        refreshPages();

    }

    /**
     * The counter is reset on the calling thread before the worker starts. The worker empties the
     * download queue, the page containers, the scene and the indicator, in that order, and only
     * then calls sendReady.
     */
    private void refreshPages() {
        loadedLayerCount = 0;
        Thread refresh = new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance().clearQueue();
                pagesScroll.clearPages();
                SceneManager.getInstance().clear();
                // Uses the same gate as elsewhere: the indicator is reset only while a status bar
                // fragment exists.
                if (getStatusBarFragment() != null && pageIndicator != null) pageIndicator.reset();
                AbstractServer selectedDevice = DiscoveryManager.selectedDevice;

                if (selectedDevice != null) {

                    selectedDevice.sendReady();
                }

            }
        });
        refresh.start();
    }

    @Override
    public void onPageAdded(final int page) {
        // Pulses the indicator: the true call makes it opaque and the false call schedules a fade
        // 1000 ms later. The page update itself is posted to the UI thread in between.
        onTouchStateChanged(true);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getStatusBarFragment() != null) {
                    pageIndicator.addPage();
                    pageIndicator.setPageSelected(page);
                }
                pagesScroll.setPage(page);
            }
        });

        onTouchStateChanged(false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTouchStateChanged(boolean state) {
        // On touch, the indicator goes to full opacity. On release, a fade to 0 is scheduled after
        // 1000 ms and skipped if touch began again. Example: release at 0 s and touch again at 0.4
        // s sets touchActive back to true, so the check at 1 s leaves the indicator visible.
        if (state)
        {
            touchActive = true;
            pageIndicator.animate().alpha(1);
        }
        else {
            touchActive = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!touchActive)
                        pageIndicator.animate().alpha(0);
                }
            }, 1000);
        }
    }

    @Override
    public void onPageSelected(final int page) {

        if (getStatusBarFragment() != null) {
            pageIndicator.setPageSelected(page);
        }
    }

    @Override
    public void onPageRemoved(final int page) {
        // Drops one indicator dot, selects the given page and smooth-scrolls to page times the
        // measured width. Example: page 2 with a width of 1080 scrolls to x = 2160.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getStatusBarFragment() != null) {
                    pageIndicator.removePage();
                    pageIndicator.setPageSelected(page);
                }
                pagesScroll.smoothScrollTo(page * pagesScroll.getMeasuredWidth(), 0);
                pagesScroll.postInvalidate();
            }
        });

    }

    @Override
    public void scrollToPage(int page) {
        pagesScroll.setPage(page);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Without an animation resource, nothing below runs: currentFile is kept, auto-load is
        // skipped and animationFinished is not set from here.
        if (nextAnim == 0) return null;

        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        // Clears the current file before any auto-load or chooser may pick a new one.
        StorageManager.getInstance().currentFile = null;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The auto-load path is stored in the "EASY_REMOTE_PREF" preferences under the
                // device's mode name. A missing device, a null path or an empty path opens the
                // file chooser instead.
                if (pref.getBoolean(getResources().getString(R.string.pref_auto_load), false)) {
                    final String path;
                    AbstractServer selectedDevice = DiscoveryManager.selectedDevice;
                    if (selectedDevice != null) {
                        path = getActivity().getSharedPreferences("EASY_REMOTE_PREF", Context.MODE_PRIVATE).getString(selectedDevice.getModeName(), null);
                    } else {
                        path = null;
                    }

                    if (path != null && !path.equals("")) {
                        // A zero delay still defers the load to a later message, outside the
                        // animation-start callback.
                        Handler hdl = new Handler();
                        hdl.postDelayed(new Runnable()

                        {
                            @Override
                            public void run() {

                                // Clears the screen through the device's listener, which is this
                                // fragment once onCreateView ran. A load that returns false falls
                                // back to the file chooser.
                                DiscoveryManager.selectedDevice.getListener().onClearScreen(null);
                                    if (!StorageManager.getInstance().loadFile(new File(path)))
                                        showLoadFileDialog();

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // The status bar is refreshed here only when neither preference is
                                // set; otherwise the delayed refresh scheduled in onCreateView
                                // covers it.
                                if (!pref.getBoolean(getResources().getString(R.string.pref_hide_header_bar), false)
                                        && !pref.getBoolean(getResources().getString(R.string.pref_lock_edit_mode), false)) {
                                    statusBarFragment.refreshState();
                                }
                                // Resets the scene's recorded changes right after the load.
                                SceneManager.getInstance().clearChanges();
                            }
                        }, 0);
                    } else {
                        showLoadFileDialog();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationFinished = true;
                resumeAfterAnimation = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return anim;
    }

    private void showLoadFileDialog() {
        AbstractServer selectedDevice = DiscoveryManager.selectedDevice;
        // The chooser opens with no device or with any device whose exact class is not
        // NetworkServer, and only if at least one save file exists; otherwise nothing happens.
        if ((selectedDevice == null || selectedDevice.getClass() != NetworkServer.class)) {
            if (SaveFileManager.getInstance().getSaveFiles().size() > 0) {
                StorageManager.getInstance().refreshFileList();
                FileChooserDialog browser = new FileChooserDialog();
                // The status bar fragment receives the chosen file.
                browser.setListener(statusBarFragment);
                browser.show(getParentFragmentManager(), "Load file");
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView()!= null)
        getView().setFocusableInTouchMode(true);
        // The callback is reassigned on every resume. The isAlive check keeps the receiver thread
        // from being started while it is still running.
        FileReceiver.getInstance().setCallback(this);
        if (!FileReceiver.getInstance().isAlive()) {

            FileReceiver.getInstance().start();
        }
        // Recreates any missing page container for each scene element, in page order, and
        // invalidates the element so it redraws in its page.
        for (ElementView element : SceneManager.getInstance().getSortedByPage()) {
            if (pagesScroll.getPageAt(element.getIdPage()) == null) pagesScroll.getOrAddPage(element.getIdPage());
            element.invalidate();
        }
        // Restores the finished flag after a pause, but only once the entry animation has ended at
        // least once since attach.
        if (resumeAfterAnimation){
            animationFinished = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that isAnimationFinished reports false while paused.
        animationFinished = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v("debug", "detach");
        // Both flags are cleared, so after re-attaching, the animation must end again before
        // isAnimationFinished turns true.
        animationFinished = false;
        resumeAfterAnimation = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            // Keeps the saved state non-empty.
            outState.putBoolean("bug:fix", true);
        }

    }

    /**
     * Returns null until some PagesFragment's onCreate has run.
     */
    public static StatusBarFragment getStatusBarFragment() {
        return statusBarFragment;
    }

    /**
     * Looks up by tag on every call instead of using the field, so it returns null whenever the
     * tools bar was never added.
     */
    ToolsBarFragment getDisplayToolsFragment() {
        return (ToolsBarFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DisplayTools");
    }

    /**
     * Use to destroy dynamically loaded fragment
     */
    public void removeFragments() {
        // The tools bar views are cleared before its removal is committed. The static status bar
        // is removed from the manager, but the field still refers to it.
        if (this.displayToolsFragment != null) {
            this.displayToolsFragment.clearViews();
            FragmentManager fm2 = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction2 = fm2.beginTransaction();
            transaction2.remove(this.displayToolsFragment);
            transaction2.commit();
        }
        if (PagesFragment.statusBarFragment != null) {
            FragmentManager mngr = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = mngr.beginTransaction();
            transaction.remove(PagesFragment.statusBarFragment);
            transaction.commit();
        }
    }

    @Override
    public void onAddElement(HashMap<Command, Object> configuration) {
        // ID and PAGE must be present and parse as integers. A missing key returns early; a
        // non-numeric value throws NumberFormatException from parseInt.
        if (configuration.get(Command.of(CommandKey.ID)) == null) return;

        final int id = Integer.parseInt((String) configuration.get(Command.of(CommandKey.ID)));

        if (configuration.get(Command.of(CommandKey.PAGE)) == null) return;

        // The indicator grows until its count reaches the page number. Example: a count of 1 and a
        // page of 3 adds two dots. Missing TYPE returns only after this growth.
        final int page = Integer.parseInt((String) configuration.get(Command.of(CommandKey.PAGE)));

        while (page > pageIndicator.getPageCount()) pageIndicator.addPage();

        // The TYPE value is cast to Command and compared by equals against Command.of for each
        // known key.
        if ((Command) configuration.get(Command.of(CommandKey.TYPE)) == null) return;
        SceneManager sceneManager = SceneManager.getInstance();
        ElementView targetView = sceneManager.findElement(id, page);

        // An element already registered with the same id and page makes the call a no-op, so
        // duplicate adds are ignored.
        if (targetView != null) return;
        else {

            final ElementView elementView;
            final Activity activity = getActivity();
            if (activity != null) {

                if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.GROUP))) {
                    elementView = new SelectorGroup(activity);
                    elementView.setLayer(configuration);
                } else if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.BUTTON))) {
                    elementView = new ToggleButton2(activity);
                    elementView.setLayer(configuration);
                } else if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.SLIDER))) {
                    elementView = new SliderView(activity);
                    elementView.setLayer(configuration);
                } else if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.DIAL))) {
                    elementView = new KnobView(activity);
                    elementView.setLayer(configuration);
                } else if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.LABEL))) {
                    elementView = new MarqueeLabel(activity);
                    elementView.setLayer(configuration);
                } else if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.PAN_TILT))) {
                    elementView = new PanTiltView(activity);
                    elementView.setLayer(configuration);
                } else if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.COLOR_WHEEL))) {
                    elementView = new ColorPickerView(activity);
                    elementView.setLayer(configuration);
                } else if (configuration.get(Command.of(CommandKey.TYPE)).equals(Command.of(CommandKey.INCREMENT_WHEEL))) {
                    elementView = new RotaryKnob(activity);
                    elementView.setLayer(configuration);
                } else {
                    elementView = null;
                }

                // Registration and progress counting happen on the calling thread; only attaching
                // the view is posted to the UI thread.
                sceneManager.addElement(elementView);

                // Pre-increment, so the first element shows progress 1 against the maximum from
                // onObjectCount.
                loadProgressDialog.setProgress(++loadedLayerCount);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The page container is created on demand if this element's page has none
                        // yet.
                        RelativeLayout container = pagesScroll.getPageAt(page);
                        if (container == null) container = pagesScroll.getOrAddPage(page);
                        if (elementView != null)
                            container.addView(elementView);
                    }
                });
            }
        }
    }

    @Override
    public void onAddPage(HashMap<Command, Object> configuration) {

        // Unlike the other handlers, PAGE is read without a null check. getOrAddPage creates the
        // container only if it is missing.
        int page = Integer.valueOf((String) configuration.get(Command.of(CommandKey.PAGE)));
        pagesScroll.getOrAddPage(page);
    }

    @Override
    public void onRemoveElement(HashMap<Command, Object> configuration) {

        if (configuration.get(Command.of(CommandKey.ID)) == null) return;

        final int id = Integer.parseInt((String) configuration.get(Command.of(CommandKey.ID)));

        if (configuration.get(Command.of(CommandKey.PAGE)) == null) return;

        final int page = Integer.parseInt((String) configuration.get(Command.of(CommandKey.PAGE)));

        SceneManager sceneManager = SceneManager.getInstance();

        // Both lookups run on the calling thread; the view is removed on the UI thread only when
        // the page and the element were both found.
        final ElementView element = sceneManager.findElement(id, page);
        final ImageBackgroundLayout layout = pagesScroll.getPageAt(page);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (layout != null && element != null) layout.removeView(element);
            }
        });
    }

    @Override
    public void onSetPageLayer(final HashMap<Command, Object> configuration) {

        if (configuration.get(Command.of(CommandKey.PAGE)) == null) return;

        // A background colour is parsed through ColorUtils. A background picture URL is queued on
        // DownloadManager with the page layout as its target; a malformed URL is printed and
        // skipped. Both keys may apply in one call.
        final int page = Integer.valueOf((String) configuration.get(Command.of(CommandKey.PAGE)));

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageBackgroundLayout pageLayout;
                if (pagesScroll.getPageAt(page) == null) {
                    pageLayout = pagesScroll.getOrAddPage(page);
                } else {
                    pageLayout = pagesScroll.getPageAt(page);
                }
                if (configuration.get(Command.of(CommandKey.BKGD_COLOR)) != null) {
                    pageLayout.setBackgroundColor(ColorUtils.parseColor((String)
                            configuration.get(Command.of(CommandKey.BKGD_COLOR))));
                }
                if (configuration.get(Command.of(CommandKey.BKGD_PICTURE)) != null) {
                    String value = (String) configuration.get(Command.of(CommandKey.BKGD_PICTURE));

                    URL u;
                    try {
                        u = new URL(value);
                        DownloadManager.getInstance().enqueue(u, pageLayout);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onSetLayer(final HashMap<Command, Object> configuration) {
        if (configuration.get(Command.of(CommandKey.ID)) == null) return;

        final int id = Integer.parseInt((String) configuration.get(Command.of(CommandKey.ID)));

        if (configuration.get(Command.of(CommandKey.PAGE)) == null) return;

        final int page = Integer.parseInt((String) configuration.get(Command.of(CommandKey.PAGE)));

        // Only an element already registered for this id and page is updated, on the UI thread,
        // with the whole configuration map.
        final ElementView element = SceneManager.getInstance().findElement(id, page);
        if (element == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                element.setLayer(configuration);
            }
        });
    }

    @Override
    public void onClearScreen(HashMap<Command, Object> configuration) {
        // Performs the same reset as refreshPages, but without clearing the download queue or
        // calling sendReady. The configuration argument is not read, which is why callers pass
        // null.
        pagesScroll.clearPages();
        SceneManager.getInstance().clear();
        if (getStatusBarFragment() != null) pageIndicator.reset();
    }

    @Override
    public void onRefreshRequested(HashMap<Command, Object> configuration) {
        // Resets progress to 0 and shows the loading dialog before clearing. sendReady then runs
        // on the UI thread, unlike the worker thread used in refreshPages.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadProgressDialog.setProgress(0);
                loadProgressDialog.show();
                pagesScroll.clearPages();
                SceneManager.getInstance().clear();
                if (getStatusBarFragment() != null) pageIndicator.reset();
                DiscoveryManager.selectedDevice.sendReady();
            }
        });
    }

    @Override
    public void onRemovePage(HashMap<Command, Object> configuration) {
        int page = Integer.valueOf((String) configuration.get(Command.of(CommandKey.PAGE)));
        pagesScroll.removePage(page);
    }

    @Override
    public void onObjectCount(int numberOfPage) {
        // Sets the loading dialog's maximum, which the per-element progress from onAddElement
        // counts toward.
        loadProgressDialog.setMax(numberOfPage);
    }

    @Override
    public void onDone(HashMap<Command, Object> configuration) {
        loadProgressDialog.dismiss();
    }

    public boolean isAnimationFinished() {
        return animationFinished;
    }

    @Override
    public void onTransferStart() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadProgressDialog.show();
            }
        });
    }

    @Override
    public void onFinish(boolean status, String notification) {
        // Only a successful transfer clears the screen and loads the fixed temporary file under
        // StorageManager.directory. A failed one leaves the loading dialog as it was.
        if (status) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onClearScreen(null);
                    StorageManager.getInstance().loadFile(new File(StorageManager.directory, "/save/tmp-downloaded-file-auto.xml"));
                }
            });
            // Dismissed on the calling thread right away, while the load itself is posted to the
            // UI thread.
            loadProgressDialog.dismiss();
        }
    }

    @Subscribe
    public void onEvent(final Outcome report) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TIMEOUT shows the reconnect dialog unless it is already visible, WRONG_PORT
                // shows a toast, and other codes show nothing.
                switch (report.getErrorCode()) {
                    case TIMEOUT:
                        if (reconnectDialog != null && !reconnectDialog.isShowing())
                            reconnectDialog.show();
                        break;
                    case WRONG_PORT:
                        Toast.makeText(getContext(), R.string.connection_wan_remote_error, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
        // Reconnect is requested for every outcome code, and the cast assumes the selected device
        // is a StickDevice.
        StickDevice device = (StickDevice) DiscoveryManager.selectedDevice;
        device.reconnect();
    }

    @Subscribe(sticky = true)
    public void onEvent(final Toggle connection) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed reconnection shows a toast and leaves the screen through the back
                // action. A successful one repeats the time request made in onViewCreated.
                if (reconnectDialog != null) {
                    reconnectDialog.dismiss();
                    if (!connection.getValue()) {
                        Toast.makeText(getActivity(), R.string.toast_app_fail_reconnection, Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    } else {
                        ((StickDevice) DiscoveryManager.selectedDevice).requestTime();
                    }
                }
            }
        });
    }

    @Subscribe(sticky = true)
    public void onEvent(Flag login) {
        // Only a false login value shows the dialog, and getDialog being null keeps it from being
        // shown twice while it is already up.
        if (!login.getValue()) {
            if (authenticationDialog != null && authenticationDialog.getDialog() == null) {
                authenticationDialog.show(getChildFragmentManager(), AuthenticationDialog.TAG);
            }
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(Token token) {
        // Ends the loading dialog that onViewCreated shows for stick devices.
        loadProgressDialog.dismiss();
    }

    @Subscribe(sticky = true)
    public void onEvent(Sentinel request) {
        // Shows the authentication dialog whatever the event carries, under the same
        // not-already-shown check as the login handler.
        if (authenticationDialog != null && authenticationDialog.getDialog() == null) {
            authenticationDialog.show(getChildFragmentManager(), AuthenticationDialog.TAG);
        }
    }

    /**
     * The idle notification needs no action here.
     */
    @Override
    public void onIdle() {
    }
}
