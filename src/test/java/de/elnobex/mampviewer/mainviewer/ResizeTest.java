/*
 * Tests the resize dialog of the web pane and the pane's resulting layout params. The homepage is
 * opened from the hosts list, the dialog is opened from the pane's button, and a preset is tapped.
 * How many presets the dialog offers depends on the screen qualifiers. The chosen preset is kept
 * in the Preferences singleton, so it carries over to the next time the pane opens until a test
 * resets it.
 */
package de.elnobex.mampviewer.mainviewer;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.StartApp;
import de.elnobex.mampviewer.config.Preferences;

import static de.elnobex.mampviewer.mainviewer.Driver.idle;
import static org.junit.Assert.assertEquals;

/** The resize dialog and the web pane's size. */
@RunWith(RobolectricTestRunner.class)
public class ResizeTest {
    /**
     * Every preset view of the dialog, None included; shown counts how many are visible.
     */
    private static final int[] OPTIONS = {R.id.tvResizeNone, R.id.tvResize480, R.id.tvResize720, R.id.tvResize768,
            R.id.tvResize1080, R.id.tvResize1200, R.id.tvResize1440, R.id.tvResize1600};

    /**
     * Clears the stored preset so the next test starts with an unresized pane.
     */
    @After
    public void forgetResize() {
        Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, 0);
    }

    /** Opens the homepage in the web pane with the hosts list's home button. */
    private static Activity openHomepage(Activity activity) throws Exception {
        activity.findViewById(R.id.ivMampHomePage).performClick();
        idle(500);
        return activity;
    }

    /** Opens the dialog with the pane's resize button; returns its view. */
    private static View openDialog(Activity activity) throws Exception {
        activity.findViewById(R.id.ivMampHomeResize).performClick();
        idle(300);
        return ((ResizeDialogFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("dialog")).getView();
    }

    private static int shown(View dialog) {
        int shown = 0;
        for (int id : OPTIONS) {
            shown += dialog.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void smallScreenOffersOnlyNone() throws Exception {
        // On the default phone screen the dialog offers only None.
        assertEquals(1, shown(openDialog(openHomepage(StartApp.launch().get()))));
    }

    private static CoordinatorLayout.LayoutParams paneSize(Activity activity) {
        return (CoordinatorLayout.LayoutParams) activity.findViewById(R.id.srlWebView).getLayoutParams();
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port")
    public void presetResizesPaneAndIsKept() throws Exception {
        Activity activity = openHomepage(StartApp.launch().get());
        View pane = activity.findViewById(R.id.srlWebView);
        int width = pane.getWidth();
        int height = pane.getHeight();
        View dialog = openDialog(activity);
        // At 480dp wide, six presets are offered and the 1200 one is hidden.
        assertEquals(6, shown(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.tvResize1200).getVisibility());
        dialog.findViewById(R.id.tvResize480).performClick();
        idle(300);
        // Tapping the 480 preset stores 2.32 under SELECTED_RESIZE.
        assertEquals(2.32f, Preferences.getInstance().getFloat(Preferences.Keys.SELECTED_RESIZE), 0f);
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(371, paneSize(activity).width);
        assertEquals(617, paneSize(activity).height);
        // The pane is centred vertically: top margin = (full pane height − 617) / 2 − status bar
        // height, with integer division; for example, a height of 1100 and a status bar of 63 give
        // 241 − 63 = 178.
        assertEquals((height - 617) / 2 - statusBar, paneSize(activity).topMargin);

        activity.onBackPressed();
        idle(500);
        // Leaving the pane and opening it again keeps the preset's width, and the dialog shows the
        // chosen preset in red.
        openHomepage(activity);
        assertEquals(371, paneSize(activity).width);
        dialog = openDialog(activity);
        assertEquals(Color.RED, ((TextView) dialog.findViewById(R.id.tvResize480)).getCurrentTextColor());
        // None restores the size measured before any preset and sets the top margin back to 0.
        dialog.findViewById(R.id.tvResizeNone).performClick();
        idle(300);
        assertEquals(width, paneSize(activity).width);
        assertEquals(height, paneSize(activity).height);
        assertEquals(0, paneSize(activity).topMargin);
    }

    @Test
    @Config(qualifiers = "sw720dp-w800dp-h1280dp-port")
    public void presetWiderThanPaneExpandsToFullScreen() throws Exception {
        Activity activity = StartApp.launch().get();
        // On a portrait tablet, choosing the 1200 preset hides the hosts list, so the pane goes
        // full screen, and the pane is expected to be 595 wide.
        openDialog(activity).findViewById(R.id.tvResize1200).performClick();
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.flHostsHolder).getVisibility());
        assertEquals(595, paneSize(activity).width);
        activity.findViewById(R.id.ivMampHomeBack).performClick();
        idle(300);
        // After the back button leaves full screen, the resize dialog can still be opened and
        // shown.
        assertEquals(View.VISIBLE, openDialog(activity).getVisibility());
    }
}
