/*
 * Runs the app against one MampProHost on loopback that serves three sites, one of them behind a
 * login. The host is started once for the whole class and closed at the end, so every test that
 * removes a site puts it back in a finally block. Each test launches the app, waits through Driver
 * until the hosts list shows the expected rows, then taps rows, pulls to refresh or answers the
 * login dialog. Pages are read by calling the app's WebViewClient directly.
 */
package de.elnobex.mampviewer.mainviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.StartApp;
import mamppro.MampProHost;

import static de.elnobex.mampviewer.mainviewer.Driver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding, showing and opening a host's sites, from the app's start, against a MAMP PRO host stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {
    /**
     * Shared by all tests of the class; its three sites are the four-row baseline (header plus
     * three sites) that awaitRows expects.
     */
    private static MampProHost sHost;

    @BeforeClass
    public static void startHost() throws Exception {
        sHost = new MampProHost("mamp-pro-mac");
        sHost.addSite("shop.test", true, null, null);
        // secure.test answers only with the credentials admin/secret, which the login tests type
        // in.
        sHost.addSite("secure.test", false, "admin", "secret");
        sHost.addSite("blog.test", false, null, null);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        sHost.close();
    }

    @Test
    public void listsSitesAndFollowsTheHost() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch();
        Activity activity = controller.get();
        // The host's header comes first, followed by its sites sorted by name.
        assertEquals(Arrays.asList("mamp-pro-mac.local.", "blog.test", "secure.test", "shop.test"), awaitRows(activity, 4));
        assertEquals(View.GONE, activity.findViewById(R.id.tvMampNoHosts).getVisibility());

        sHost.removeSite("blog.test");
        try {
            assertEquals(Arrays.asList("mamp-pro-mac.local.", "secure.test", "shop.test"), awaitRows(activity, 3));
        } finally {
            sHost.addSite("blog.test", false, null, null);
        }
        // The observer latches true once any change leaves the adapter empty, which shows that the
        // pull to refresh cleared the list before the sites were found again.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.rvMampHosts)).getAdapter();
        AtomicBoolean emptied = new AtomicBoolean();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                emptied.compareAndSet(false, adapter.getItemCount() == 0);
            }
        });
        pull(activity.findViewById(R.id.srlHostsList));
        assertTrue(emptied.get());
        assertEquals(Arrays.asList("mamp-pro-mac.local.", "blog.test", "secure.test", "shop.test"), awaitRows(activity, 4));

        // once paused, the list hears of no change, while a second screen does
        controller.pause();
        Activity other = StartApp.launch().get();
        awaitRows(other, 4);
        // A site is removed while the first screen is paused: the second screen must drop to three
        // rows while the paused list stays at four.
        sHost.removeSite("blog.test");
        try {
            assertEquals(3, awaitRows(other, 3).size());
            idle(500);
            assertEquals(4, adapter.getItemCount());
        } finally {
            sHost.addSite("blog.test", false, null, null);
        }
    }

    @Test
    public void showsEachSitesIcon() throws Exception {
        Activity activity = StartApp.launch().get();
        awaitRows(activity, 4);
        // Waits until both sites' icons are in ImagesDataCache, then idles so the rows can bind
        // them.
        StartApp.runLooper(10000, () -> ImagesDataCache.getInstance().containsKey("shop.test")
                && ImagesDataCache.getInstance().containsKey("blog.test"));
        idle(200);
        Bitmap favicon = icon(activity, "shop.test");
        // The row shows the very bitmap instance held by the cache; the two sites' icons differ in
        // width, 16 and 32.
        assertSame(ImagesDataCache.getInstance().getBitmap("shop.test"), favicon);
        assertEquals(16, favicon.getWidth());
        assertEquals(32, icon(activity, "blog.test").getWidth());
    }

    private static Bitmap icon(Activity activity, String row) {
        ImageView image = row(activity, row).findViewById(R.id.ivHostsImage);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Waits for the four-row baseline, taps the site's row and returns the web view it opened.
     */
    private static CustomWebView open(Activity activity, String site) throws InterruptedException {
        awaitRows(activity, 4);
        row(activity, site).performClick();
        idle(500);
        return activity.findViewById(R.id.wvLocalhost);
    }

    @Test
    public void opensSiteThroughItsAddress() throws Exception {
        Activity activity = StartApp.launch().get();
        CustomWebView webView = open(activity, "shop.test");
        // The loaded URL is the bare site name, while the URL bar shows the host's actual port;
        // the page body comes back through the app's request interception and names the path "/".
        assertEquals("http://shop.test", shadowOf(webView).getLastLoadedUrl());
        assertEquals("http://shop.test:" + sHost.getPort() + "/", text(activity, R.id.tvHostUrl));
        assertEquals("<html><body><h1>shop.test</h1><p>/</p></body></html>", fetch(webView, "http://shop.test/"));
    }

    /** Answers the authentication dialog that the site's 401 opens. */
    private static void logIn(CustomWebView webView, boolean ok) throws Exception {
        // The first fetch of the protected site returns an empty body and is expected to open the
        // login dialog.
        assertEquals("", fetch(webView, "http://secure.test/"));
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etAuthUser)).setText("admin");
        ((EditText) dialog.findViewById(R.id.etAuthPass)).setText("secret");
        dialog.findViewById(ok ? R.id.btnAuthOk : R.id.btnAuthCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void asksForCredentials() throws Exception {
        Activity activity = StartApp.launch().get();
        CustomWebView webView = open(activity, "secure.test");
        // Tells the WebViewClient which page is loading before the login dialogs are answered.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://secure.test/", null);
        // Cancel is answered first, then OK; after OK the site is loaded again and fetching it
        // returns the page.
        logIn(webView, false);
        logIn(webView, true);
        assertEquals("http://secure.test/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(fetch(webView, "http://secure.test/").contains("<h1>secure.test</h1>"));
    }

    @Test
    public void phoneRotationKeepsSiteAndCredentials() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch();
        logIn(open(controller.get(), "secure.test"), true);
        // Recreating the activity must keep the web fragment's port, IP, original host and user,
        // and fetches must still pass the login.
        controller.recreate();
        idle(500);
        WebFragment web = (WebFragment) ((FragmentActivity) controller.get()).getSupportFragmentManager()
                .findFragmentById(R.id.flMainFragmentHolder);
        assertEquals(sHost.getPort(), web.getPort());
        assertEquals("127.0.0.1", web.getIp());
        assertEquals("secure.test", web.getOriginalHost());
        assertEquals("admin", web.getAuthUser());
        assertTrue(fetch(controller.get().findViewById(R.id.wvLocalhost), "http://secure.test/").contains("<h1>secure.test</h1>"));
    }

    @Test
    @Config(qualifiers = MainActivityTest.TABLET)
    public void tabletKeepsSelectionUntilHome() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.launch();
        open(controller.get(), "shop.test");
        int selected = controller.get().getColor(R.color.lightBlueSelector);
        // The opened site's row is highlighted in lightBlueSelector, and the highlight must
        // survive recreation.
        assertEquals(selected, ((ColorDrawable) row(controller.get(), "shop.test").getBackground()).getColor());

        controller.recreate();
        Activity activity = controller.get();
        awaitRows(activity, 4);
        idle(200);
        assertEquals(selected, ((ColorDrawable) row(activity, "shop.test").getBackground()).getColor());
        CustomWebView webView = activity.findViewById(R.id.wvLocalhost);
        assertEquals("http://shop.test", shadowOf(webView).getLastLoadedUrl());

        // The home button clears the highlight back to white and loads the homepage.
        activity.findViewById(R.id.ivMampHomePage).performClick();
        idle(200);
        assertEquals(Color.WHITE, ((ColorDrawable) row(activity, "shop.test").getBackground()).getColor());
        assertEquals("https://www.mamp.info/en/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadsTypedPathAndReloadsOnPull() throws Exception {
        Activity activity = StartApp.launch().get();
        CustomWebView webView = open(activity, "shop.test");
        EditText path = activity.findViewById(R.id.etEditHostUrl);
        path.setText("about.html");
        path.onEditorAction(EditorInfo.IME_ACTION_GO);
        // A typed path is loaded with the host's port in the URL, unlike the first load of the
        // site, which had none.
        String url = "http://shop.test:" + sHost.getPort() + "/about.html";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("<html><body><h1>shop.test</h1><p>/about.html</p></body></html>", fetch(webView, url));

        // A pull on the web pane reloads the page last reported as started, not the typed URL.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://shop.test/news.html", null);
        pull(activity.findViewById(R.id.srlWebView));
        assertEquals("http://shop.test/news.html", shadowOf(webView).getLastLoadedUrl());
    }
}
