/*
 * Launches the manifest's launcher activity in Robolectric and drives it through taps, back
 * presses and recreation. Screen qualifiers pick the phone layout, with a single fragment holder,
 * or the tablet layout, with the hosts list beside a web pane. Fragments are found by holder id or
 * by the "dialog" tag, and loaded URLs and started intents are read from Robolectric shadows.
 * After each interaction a short idle lets posted work and animations finish before the asserts.
 */
package de.elnobex.mampviewer.mainviewer;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.StartApp;
import de.elnobex.mampviewer.legal.LegalActivity;
import de.elnobex.mampviewer.otherapps.OtherAppsActivity;

import static de.elnobex.mampviewer.mainviewer.Driver.idle;
import static de.elnobex.mampviewer.mainviewer.Driver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, home, back, options, other apps, legal, URL bar and recreation, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Smallest width 720dp, 1280x800dp, landscape: the configuration that gets the side-by-side
     * tablet layout.
     */
    static final String TABLET = "sw720dp-w1280dp-h800dp-land";

    /**
     * Looks up whatever fragment currently sits in the given holder view, so the tests can tell
     * whether the hosts list or the web pane is showing.
     */
    private static Object fragmentIn(Activity activity, int holder) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(holder);
    }

    @Test
    public void phoneStartsWithHostsList() throws Exception {
        Activity activity = StartApp.launch().get();
        assertTrue(fragmentIn(activity, R.id.flMainFragmentHolder) instanceof HostsFragment);
        // No host has been discovered in this test, so the empty-list text is visible and no web
        // view has been created yet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvMampNoHosts).getVisibility());
        assertNull(activity.findViewById(R.id.wvLocalhost));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletStartsWithHostsAndHomepage() throws Exception {
        Activity activity = StartApp.launch().get();
        assertTrue(fragmentIn(activity, R.id.flHostsHolder) instanceof HostsFragment);
        // The tablet loads the homepage at start; the URL bar splits the address into a fixed host
        // part ending in "/" and an editable path, here "en/".
        assertEquals("https://www.mamp.info/en/", shadowOf((WebView) activity.findViewById(R.id.wvLocalhost)).getLastLoadedUrl());
        assertEquals("https://www.mamp.info/", text(activity, R.id.tvHostUrl));
        assertEquals("en/", text(activity, R.id.etEditHostUrl));
    }

    @Test
    public void homeAndBackOnPhone() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch();
        Activity activity = controller.get();
        activity.findViewById(R.id.ivMampHomePage).performClick();
        idle(500);
        WebView webView = activity.findViewById(R.id.wvLocalhost);
        assertEquals("https://www.mamp.info/en/", shadowOf(webView).getLastLoadedUrl());

        // With web history available, back is expected to call goBack exactly once and leave the
        // web fragment in place.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        idle(500);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(fragmentIn(activity, R.id.flMainFragmentHolder) instanceof WebFragment);

        // With no history left, the same back press is expected to swap the hosts list back into
        // the main holder, and the list must still be there after the activity is recreated.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        idle(500);
        assertTrue(fragmentIn(activity, R.id.flMainFragmentHolder) instanceof HostsFragment);
        controller.recreate();
        idle(500);
        activity = controller.get();
        assertTrue(fragmentIn(activity, R.id.flMainFragmentHolder) instanceof HostsFragment);

        activity.findViewById(R.id.ivMampHomePage).performClick();
        idle(500);
        // The on-screen back button must lead back to the hosts list just as the system back press
        // does.
        activity.findViewById(R.id.ivMampHomeBack).performClick();
        idle(500);
        assertTrue(fragmentIn(activity, R.id.flMainFragmentHolder) instanceof HostsFragment);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void backButtonTogglesFullScreenOnTablet() throws Exception {
        Activity activity = StartApp.launch().get();
        // On the tablet, the pane's back button hides the hosts list and slides the web holder to
        // x 0; a back press then restores the list and the holder's x of 321 instead of finishing
        // the activity.
        activity.findViewById(R.id.ivMampHomeBack).performClick();
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.flHostsHolder).getVisibility());
        assertEquals(0f, activity.findViewById(R.id.flWebHolder).getX(), 0f);

        activity.onBackPressed();
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flHostsHolder).getVisibility());
        assertEquals(321f, activity.findViewById(R.id.flWebHolder).getX(), 0f);
        assertFalse(activity.isFinishing());
    }

    /** Opens the options dialog and taps one of its choices; returns the activity that it starts. */
    private static Intent chooseOption(int which) throws Exception {
        Activity activity = StartApp.launch().get();
        // The info button is tapped twice, and the assert below expects one options dialog, not
        // two stacked ones.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.ivMampHomeInfo).performClick();
            idle(200);
        }
        DialogFragment options = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(1, ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof OptionsChooserDialogFragment).count());
        ListView list = ((AlertDialog) options.getDialog()).getListView();
        // Taps the list item at position which, the same index the dialog's switch maps to rate,
        // other apps or legal.
        list.performItemClick(null, which, which);
        idle(200);
        // The chosen option must also close the dialog, whether it was dismissed or has no dialog
        // left.
        assertFalse(options.getDialog() != null && options.getDialog().isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void optionRateOpensStorePage() throws Exception {
        Intent intent = chooseOption(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Rating opens the store page of the app's own package through the market scheme.
        assertEquals("market://details?id=de.elnobex.mampviewer", intent.getDataString());
    }

    @Test
    public void otherAppsOpenTheirStorePages() throws Exception {
        Intent intent = chooseOption(1);
        assertEquals(OtherAppsActivity.class.getName(), intent.getComponent().getClassName());
        Activity other = Robolectric.buildActivity(OtherAppsActivity.class, intent).setup().get();
        View entry = other.findViewById(R.id.rlBetterEarsHolder);
        long t = SystemClock.uptimeMillis();
        // The press is expected to fade the entry to half alpha, and the release to bring it back
        // to full alpha.
        entry.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(300);
        assertEquals(0.5f, entry.getAlpha(), 0.01f);
        entry.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(300);
        assertEquals(1f, entry.getAlpha(), 0.01f);
        // After the press and release, the next started activity is the store page of that entry's
        // package.
        assertEquals("market://details?id=de.elnobex.betterearspremium", shadowOf(other).getNextStartedActivity().getDataString());
        other.findViewById(R.id.rlReceiverHolder).performClick();
        assertEquals("market://details?id=de.elnobex.receiver.receiverphone", shadowOf(other).getNextStartedActivity().getDataString());
    }

    @Test
    public void legalShowsTextsAndVersion() throws Exception {
        Intent intent = chooseOption(2);
        assertEquals(LegalActivity.class.getName(), intent.getComponent().getClassName());
        Activity legal = Robolectric.buildActivity(LegalActivity.class, intent).setup().get();
        assertEquals(legal.getString(R.string.legal_notice_text1), text(legal, R.id.tvLegalText1));
        assertEquals(legal.getString(R.string.legal_notice_text2), text(legal, R.id.tvLegalText2));
        assertEquals(legal.getString(R.string.legal_notice_text3), text(legal, R.id.tvLegalText3));
        // The version line is built as "Version name: <name> (<code>)".
        assertEquals("Version name: 1.1.1 (21)", text(legal, R.id.tvLegalVersion));
    }

    @Test
    public void urlBarShowsOriginalHostWithPortUnlessDefault() throws Exception {
        MampMainActivity activity = (MampMainActivity) StartApp.launch().get();
        // Port 80 is expected to be left out of the URL bar but not 8888, while the loaded URL is
        // always the dnsName alone, without the port.
        activity.selectHost("http://", "shop.mac.local", "shop.test", 80, "127.0.0.1");
        idle(500);
        assertEquals("http://shop.mac.local", shadowOf((WebView) activity.findViewById(R.id.wvLocalhost)).getLastLoadedUrl());
        assertEquals("http://shop.test/", text(activity, R.id.tvHostUrl));
        activity.onBackPressed();
        idle(500);
        activity.selectHost("http://", "shop.mac.local", "shop.test", 8888, "127.0.0.1");
        idle(500);
        assertEquals("http://shop.test:8888/", text(activity, R.id.tvHostUrl));

        activity.onBackPressed();
        idle(500);
        // Here the dnsName ends with "/", and each typed path is appended to it on GO; "about"
        // replaces "cart" rather than adding to it, and the URL bar's host part stays the same.
        activity.selectHost("http://", "shop.mac.local/", "shop.test", 80, "127.0.0.1");
        idle(500);
        EditText path = activity.findViewById(R.id.etEditHostUrl);
        for (String typed : new String[]{"cart", "about"}) {
            path.setText(typed);
            path.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals("http://shop.mac.local/" + typed, shadowOf((WebView) activity.findViewById(R.id.wvLocalhost)).getLastLoadedUrl());
            assertEquals("http://shop.test/", text(activity, R.id.tvHostUrl));
        }
    }
}
