package de.elnobex.mampviewer.mainviewer;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.StartApp;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as its user, and the web engine, would. */
final class Driver {

    static void idle(long millis) throws InterruptedException {
        StartApp.runLooper(millis, () -> false);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the hosts list's rows, top to bottom. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rvMampHosts);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tvHostsText)).getText().toString());
        }
        return rows;
    }

    /** Waits until the hosts list shows that many rows. */
    static List<String> awaitRows(Activity activity, int count) throws InterruptedException {
        StartApp.runLooper(20000, () -> rows(activity).size() == count);
        return rows(activity);
    }

    static View row(Activity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.rvMampHosts);
        return list.getChildAt(rows(activity).indexOf(text));
    }

    /**
     * A pull to refresh: the layout shows its spinner and calls the listener that the app set. (Robolectric runs
     * view animations without the view callback at whose end SwipeRefreshLayout calls it after a drag.)
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** What the web engine gets back from the app's WebViewClient for that URL. */
    static String fetch(WebView webView, String url) throws IOException {
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
