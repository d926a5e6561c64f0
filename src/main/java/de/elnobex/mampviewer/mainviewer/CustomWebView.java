/*
 * Shows pages from a configured server in a WebView and fetches that server's resources itself
 * through an OkHttp client. MyWebViewClient decides per request whether to intercept: matching
 * hosts get a MyWebResourceResponse, whose MyInputStream sends the request with the port, a Host
 * header and optional basic credentials on its first read. A 401 reply opens a credentials dialog,
 * and its OK button asks the callback to reload the page. Page start and finish toggle the refresh
 * spinner, the toolbar scroll flags and the parent's fill-viewport mode, so the refresh view,
 * toolbar, parent and callback must all be set before loading.
 */
package de.elnobex.mampviewer.mainviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MotionEventCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.utils.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CustomWebView extends WebView {
    private static final String TAG = "CustomWebView";
    private PageLoadFinished mCallback;
    private String mAuthUser;
    private String mAuthPass;
    private String mAddress;
    /**
     * Used both in the Host header and when a request URL is rewritten to carry an explicit port.
     */
    private int mPort;
    private String mIp;
    private String mDnsName;
    private String mOriginalHost;
    /**
     * Created in initialise, so it posts to the looper of the thread that constructs the view;
     * MyInputStream uses it to show the dialog there.
     */
    private Handler mHandler;
    private NestedScrollView mParent;
    private AlertDialog mAlertDialog;
    private SwipeRefreshLayout mRefreshView;
    private Toolbar mToolbar;
    private OkHttpClient mClient;

    public void setPort(int port) {
        mPort = port;
    }

    public void setParent(NestedScrollView parent) {
        mParent = parent;
    }

    public CustomWebView(Context context) {
        super(context);
        initialise();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialise();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        initialise();
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        Log.d(TAG, "loadUrl: " + url);
        // Precondition: setRefreshView must have supplied the toolbar, and its layout params must
        // be AppBarLayout params. Flags 0 keep the toolbar from scrolling while a page loads;
        // onPageFinished sets them back.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        params.setScrollFlags(0);
        mToolbar.setLayoutParams(params);
    }

    @Override
    public void loadUrl(final String url, final Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        Log.d(TAG, "loadUrl: " + url + " additionalHttpHeaders: " + additionalHttpHeaders);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        params.setScrollFlags(0);
        mToolbar.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If pointer id 0 is not part of this event, the default handling runs without changing
        // the parent's interception.
        final int index = MotionEventCompat.findPointerIndex(event, 0);
        if (index == -1) {
            return super.onTouchEvent(event);
        }

        // With two or more fingers the parent may not steal the gesture, so pinch zoom reaches the
        // WebView; a single finger lets the parent scroll or start a swipe refresh.
        if (event.getPointerCount() >= 2) {
            requestDisallowInterceptTouchEvent(true);
        } else {
            requestDisallowInterceptTouchEvent(false);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Any overscroll also blocks the parent from intercepting the current gesture.
        requestDisallowInterceptTouchEvent(true);
    }

    public void setCallback(PageLoadFinished callback) {
        mCallback = callback;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public void setDnsName(String dnsName) {
        mDnsName = dnsName;
        // Rebuilds the client from the current original host and IP, so setOriginalHost and setIp
        // must be called before this setter for their values to take effect.
        setClient();
    }

    public void setOriginalHost(String originalHost) {
        mOriginalHost = originalHost;
    }

    private void initialise() {
        WebSettings settings = getSettings();
        // Caching is turned off and the existing cache cleared, so every load goes through
        // shouldInterceptRequest again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        this.clearCache(true);
        setWebViewClient(new MyWebViewClient());
        // Zoom gestures work, but the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        mHandler = new Handler();
    }

    public void setClient() {
        mClient = NetworkUtils.getUnsafeOkHttpClient(mDnsName, mOriginalHost, mIp);
        // Any pooled connections are evicted so that later requests use the newly configured
        // client settings.
        if (mClient.connectionPool() != null && mClient.connectionPool().connectionCount() != 0) {
            mClient.connectionPool().evictAll();
        }
    }

    public String getAuthUser() {
        return mAuthUser;
    }

    public void setAuthUser(String authUser) {
        mAuthUser = authUser;
    }

    public String getAuthPass() {
        return mAuthPass;
    }

    public void setAuthPass(String authPass) {
        mAuthPass = authPass;
    }

    public void setRefreshView(SwipeRefreshLayout refreshView, Toolbar toolbar) {
        mRefreshView = refreshView;
        mToolbar = toolbar;
    }

    private void showAuthorisationAlertDialog() {
        // The guard keeps several resources that each return 401 from stacking up more than one
        // dialog.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            View view = LayoutInflater.from(getContext()).inflate(R.layout.authentication_dialog, this, false);
            builder.setView(view);
            mAlertDialog = builder.create();

            final EditText editTextUser = view.findViewById(R.id.etAuthUser);
            final EditText editTextPass = view.findViewById(R.id.etAuthPass);
            Button btnCancel = view.findViewById(R.id.btnAuthCancel);
            Button btnOk = view.findViewById(R.id.btnAuthOk);

            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAlertDialog.dismiss();
                }
            });

            btnOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the entered credentials; MyInputStream adds them to requests only
                    // when both are non-empty.
                    mAuthUser = editTextUser.getText().toString();
                    mAuthPass = editTextPass.getText().toString();
                    // Reloading makes the intercepted requests run again with the new credentials.
                    mCallback.refreshPage();
                    mAlertDialog.dismiss();
                }
            });
            mAlertDialog.show();
        }
    }

    /**
     * onPageLoadFinished is invoked from onPageStarted with the starting URL; refreshPage is
     * invoked after the user confirms credentials.
     */
    interface PageLoadFinished {
        void onPageLoadFinished(String url);

        void refreshPage();
    }


    /**
     * Opens its connection lazily, on the first read() call, and then delegates every read to the
     * response body stream.
     */
    private class MyInputStream extends InputStream {
        private String url;
        private InputStream is;
        private boolean initialized;

        MyInputStream(String url) {
            this.url = url;
            initialized = false;
        }

        @Override
        public int read() throws IOException {

            if (!initialized) {
                try {
                    // Only the part of the DNS name before the first slash goes into the Host
                    // header, followed by the port, e.g. a name of "host/app" with port 8080 gives
                    // "host:8080".
                    String host = mDnsName;
                    if (host.contains("/")) {
                        host = host.split("/")[0];
                    }
                    Log.d(TAG, "URL: " + url + " HEADER: Host:" + host + ":" + mPort);
                    Request request;
                    if (!TextUtils.isEmpty(mAuthUser) && !TextUtils.isEmpty(mAuthPass)) {
                        String credentials = Credentials.basic(mAuthUser, mAuthPass);
                        request = new Request.Builder()
                                .url(url)
                                .header("Authorization", credentials)
                                .header("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; SCH-I535 Build/JSS15J) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                                .header("Host", host + ":" + mPort)
                                .build();
                    } else {
                        request = new Request.Builder()
                                .url(url)
                                .header("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.3; en-us; SCH-I535 Build/JSS15J) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                                .header("Host", host + ":" + mPort)
                                .build();
                    }

                    // The call is synchronous and blocks the thread that reads the stream.
                    Response response = mClient.newCall(request).execute();
                    if (response.code() == 401) {
                        response.close();
                        // The dialog is posted to the handler's thread rather than created on the
                        // reading thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAuthorisationAlertDialog();
                            }
                        });
                        // Returning end-of-stream here leaves initialized false, so a further read
                        // would send the request again.
                        return -1;
                    }
                    is = response.body().byteStream();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The exception message is shown to the user in red for a long snackbar
                    // duration.
                    Snackbar errorSnackbar = Snackbar.make(CustomWebView.this, e.getMessage(), Snackbar.LENGTH_LONG);
                    errorSnackbar.setTextColor(Color.RED);
                    errorSnackbar.show();
                }

                // After a failed request the stream is marked initialized with no body, so every
                // later read returns -1.
                initialized = true;
            }
            return is != null ? is.read() : -1;
        }

        @Override
        public void close() throws IOException {
            if (is != null) {
                is.close();
            }
        }
    }

    private class MyWebResourceResponse extends WebResourceResponse {
        private String url;

        MyWebResourceResponse(String url) {
            // The MIME type and encoding are empty and no data is passed; the content comes from
            // the overridden getData.
            super("", "", null);
            // Insert the port after the host part if the URL does not carry it yet
            if (!url.contains(":" + mPort)) {
                int pos = url.indexOf("/", 9);
                if (pos != -1) {
                    url = url.substring(0, pos) + ":" + mPort + url.substring(pos, url.length());
                } else {
                    url += ":" + mPort;
                }
            }
            Log.d(TAG, "MyWebResourceResponse: URL: " + url);
            this.url = url;
        }

        @Override
        public InputStream getData() {
            // Each call returns a fresh stream, so each read of the data sends its own request.
            return new MyInputStream(url);
        }
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                              String realm) {
            Log.d(TAG, "onReceivedHttpAuthRequest: host: " + host + " realm: " + realm);
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "onReceivedError: error = " + error.getDescription());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                // When the address contains WebFragment.MAMP_HOST no request is intercepted.
                if (mAddress.contains(WebFragment.MAMP_HOST)) {
                    return super.shouldInterceptRequest(view, request);
                }
                URL url = new URL(mAddress);
                // The configured address is reduced to host plus path without a trailing slash;
                // only its first segment is compared with the request host below.
                String host = url.getHost() + url.getPath();
                if (host.endsWith("/")) {
                    host = host.substring(0, host.length() - 1);
                }
                if (mDnsName.endsWith("/")) {
                    // Also trims a trailing slash from the stored DNS name itself, so the stripped
                    // form persists for later requests and Host headers.
                    mDnsName = mDnsName.substring(0, mDnsName.length() - 1);
                }
                String newHost = request.getUrl().getHost();
                // A request is handled here when its host equals, ignoring case, either the
                // configured address host or the DNS name; all other hosts fall through to default
                // loading.
                if (newHost.equalsIgnoreCase(host.contains("/") ? host.split("/")[0] : host) || newHost.equalsIgnoreCase(mDnsName)) {
                    return new MyWebResourceResponse(request.getUrl().toString());
                }
            } catch (MalformedURLException e) {
                // A malformed configured address is logged and the request is loaded by the
                // WebView itself.
                Log.e(TAG, e.getMessage());
            }

            Log.d(TAG, "shouldInterceptRequest: default");
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
            // Replaces the zero flags set by loadUrl so the toolbar may scroll with the content
            // again.
            params.setScrollFlags(5);
            mToolbar.setLayoutParams(params);
            mRefreshView.setRefreshing(false);
            // When the parent is at least as tall as the page view, fill-viewport stretches the
            // content to fill the scroll view; onPageStarted turns it off again for the next page.
            if (mParent.getHeight() >= getHeight()) {
                mParent.setFillViewport(true);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The callback receives the URL as soon as loading starts.
            mCallback.onPageLoadFinished(url);
            if (mParent.isFillViewport()) {
                mParent.setFillViewport(false);
            }
            // Starts the spinner only when it is not already running, e.g. a swipe refresh has
            // already started it; onPageFinished stops it.
            if (!mRefreshView.isRefreshing()) {
                mRefreshView.setRefreshing(true);
            }
        }
    }
}
