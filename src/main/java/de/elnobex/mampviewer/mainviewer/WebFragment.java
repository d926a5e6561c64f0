/*
 * Shows a web server's pages in a CustomWebView, with the host in a TextView and the editable path
 * in an EditText, so the user can change the path and load it with the keyboard action. changeHost
 * stores the connection values that loadUrl and setTextFromUrl depend on, so it has to run before
 * the address bar is updated; onViewCreated calls it once the views exist. Every load records
 * mUrl, which swipe-to-refresh, refreshPage and the getters reuse. A resize feature simulates
 * preset screen sizes by changing the SwipeRefreshLayout's layout params against the size measured
 * at first layout, and the host activity is told about expansion and back presses through
 * WebCallback.
 */
package de.elnobex.mampviewer.mainviewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.config.Preferences;
import de.elnobex.mampviewer.utils.ViewUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class WebFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        ResizeDialogFragment.ResizeCallback, CustomWebView.PageLoadFinished {


    private static final String TAG = "Fragment";

    /**
     * Bundle keys shared by both newInstance variants and read back in onCreateView and
     * onViewCreated.
     */
    public static final String ARGS_PROTOCOL = "protocol";
    public static final String ARGS_DNS_NAME = "args_dns_name";
    public static final String ARGS_ORIGINAL_HOST = "args_original_host";
    public static final String ARGS_PORT = "args_port";
    public static final String ARGS_IP = "args_ip";
    public static final String ARGS_AUTH_USER = "auth_user";
    public static final String ARGS_AUTH_PASS = "auth_pass";

    /**
     * Last URL requested or finished loading; swipe-to-refresh, refreshPage, getProtocol and
     * getDnsName all read it.
     */
    private String mUrl;
    /**
     * Protocol plus DNS name, built in changeHost; used as the first page and to strip the host
     * out of page URLs.
     */
    private String mAddress;
    private String mDnsName;
    private int mPort;
    private String mIp;
    /**
     * Host name shown in the address bar in place of mDnsName for pages not on MAMP_HOST.
     */
    private String mOriginalHost;
    private EditText mUrlEditText;
    private TextView mUrlTextHost;
    private ImageView mResizeImage;
    private CustomWebView mWebView;
    private SwipeRefreshLayout mRefresh;
    /**
     * Size of the refresh layout at first layout, before any resize; resizeTo restores to it and
     * centres smaller presets inside it.
     */
    private int mOriginalHeight;
    private int mOriginalWidth;
    private ImageView mMampBack;
    private WebCallback mCallback;
    /**
     * Set when the floating back image is tapped, so the following goBack call skips web history
     * once.
     */
    private boolean mBackClicked;
    private HashMap<String, String> mHeader;

    public static final String MAMP_HOST = "www.mamp.info";

    /**
     * Variant carrying basic-auth credentials, which onCreateView hands to the web view.
     */
    public static WebFragment newInstance(String protocol, String dnsName, String originalHost, int port, String ip, String user, String pass) {
        Bundle args = new Bundle();
        args.putString(ARGS_PROTOCOL, protocol);
        args.putString(ARGS_DNS_NAME, dnsName);
        args.putInt(ARGS_PORT, port);
        args.putString(ARGS_ORIGINAL_HOST, originalHost);
        args.putString(ARGS_IP, ip);
        args.putString(ARGS_AUTH_USER, user);
        args.putString(ARGS_AUTH_PASS, pass);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Variant without credentials: the auth keys stay absent, so getString yields null for both in
     * onCreateView.
     */
    public static WebFragment newInstance(String protocol, String dnsName, String originalHost, int port, String ip) {
        Bundle args = new Bundle();
        args.putString(ARGS_PROTOCOL, protocol);
        args.putString(ARGS_DNS_NAME, dnsName);
        args.putString(ARGS_ORIGINAL_HOST, originalHost);
        args.putInt(ARGS_PORT, port);
        args.putString(ARGS_IP, ip);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement WebCallback; any other context makes this cast throw
        // ClassCastException.
        mCallback = (WebCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        Toolbar toolbar = view.findViewById(R.id.tbWeb);
        mRefresh = view.findViewById(R.id.srlWebView);
        mWebView = view.findViewById(R.id.wvLocalhost);
        // Credentials must reach the web view before changeHost triggers the first load in
        // onViewCreated.
        mWebView.setAuthUser(getArguments().getString(ARGS_AUTH_USER));
        mWebView.setAuthPass(getArguments().getString(ARGS_AUTH_PASS));
        mWebView.setRefreshView(mRefresh, toolbar);
        mWebView.setCallback(this);
        mWebView.setParent(view.findViewById(R.id.nsvWebScroll));

        // FAB's
        mMampBack = view.findViewById(R.id.ivMampHomeBack);
        mMampBack.setOnClickListener(this);
        mMampBack.setOnTouchListener(this);
        mResizeImage = view.findViewById(R.id.ivMampHomeResize);
        mResizeImage.setOnClickListener(this);
        mResizeImage.setOnTouchListener(this);
        mUrlEditText = view.findViewById(R.id.etEditHostUrl);
        mUrlTextHost = view.findViewById(R.id.tvHostUrl);
        mUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction: actionId: "+actionId);
                // All four common IME actions are accepted, so the load works whatever action key
                // the keyboard shows.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    String domain = mUrlTextHost.getText().toString();
                    if (domain.contains(MAMP_HOST)) {
                        // MAMP_HOST pages are shown with their real host, so the bar text plus
                        // path is already a loadable URL.
                        loadUrl(domain + v.getText().toString());
                    } else {
                        // The trailing slash is left out here only, because the shown host already
                        // ends with one. mDnsName keeps it for later uses.
                        String dnsName = mDnsName;
                        if (dnsName.endsWith("/")) {
                            dnsName = dnsName.substring(0, dnsName.length() - 1);
                        }
                        String replaceString = domain.replace(mOriginalHost, dnsName);
                        loadUrl(replaceString  + v.getText().toString());
                    }
                    View focusedView = getActivity().getCurrentFocus();
                    if(focusedView != null){
                        InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        input.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                }
                // The event is reported as handled for any action, including ones that did not
                // trigger a load.
                return true;
            }
        });

        mUrlTextHost.setOnClickListener(this);
        view.findViewById(R.id.flUrlHolder).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewTreeObserver vto = mRefresh.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the measurement and the stored resize run
                    // only once, while the layout still has its unresized size.
                    mRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mOriginalHeight = mRefresh.getHeight();
                        mOriginalWidth = mRefresh.getWidth();
                        // Reapplies the preset saved by the resize dialog when the view is shown
                        // again.
                        float resize = Preferences.getInstance().getFloat(Preferences.Keys.SELECTED_RESIZE);
                    float resizeHeight = getHeightResize(resize);
                    if (resize == ResizeDialogFragment.RESIZE_NONE) {
                        resizeTo((int) resize, (int) resizeHeight, false);
                    } else {
                            float density = getResources().getDisplayMetrics().xdpi;
                        // Multiplying by the horizontal pixels-per-inch turns the stored preset
                        // size into pixels; the height uses the same factor.
                        resizeTo((int) (resize * density), (int) (resizeHeight * density), false);
                    }

                }
            });
        }
        mRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadUrl(mUrl);
            }
        });

        if (getArguments() != null) {
            // Loads the page given in the arguments; without arguments the MAMP homepage is opened
            // over https on port 443.
            changeHost(getArguments().getString(ARGS_PROTOCOL), getArguments().getString(ARGS_DNS_NAME), getArguments().getString(ARGS_ORIGINAL_HOST), getArguments().getInt(ARGS_PORT), getArguments().getString(ARGS_IP));
        } else {
            changeHost("https://", MampMainActivity.MAMP_HOMEPAGE, "", 443, "");
        }
    }

    /**
     * Maps a preset width to its matching height by exact float comparison, so only values equal
     * to a ResizeDialogFragment constant match; any other value gives 0.
     */
    private float getHeightResize(float resize) {
        if (resize == ResizeDialogFragment.RESIZE_NONE) {
            return 0f; // none
        } else if (resize == ResizeDialogFragment.RESIZE_OPTIMUS_L70_X) {
            return ResizeDialogFragment.RESIZE_OPTIMUS_L70_Y;
        } else if (resize == ResizeDialogFragment.RESIZE_S3_X) {
            return ResizeDialogFragment.RESIZE_S3_Y;
        } else if (resize == ResizeDialogFragment.RESIZE_NEXUS4_X) {
            return ResizeDialogFragment.RESIZE_NEXUS4_Y;
        } else if (resize == ResizeDialogFragment.RESIZE_NEXUS5_X) {
            return ResizeDialogFragment.RESIZE_NEXUS5_Y;
        } else if (resize == ResizeDialogFragment.RESIZE_NEXUS7_X) {
            return ResizeDialogFragment.RESIZE_NEXUS7_Y;
        } else if (resize == ResizeDialogFragment.RESIZE_NEXUS6P_X) {
            return ResizeDialogFragment.RESIZE_NEXUS6P_Y;
        } else if (resize == ResizeDialogFragment.RESIZE_NEXUS10_X) {
            return ResizeDialogFragment.RESIZE_NEXUS10_Y;
        }
        return 0f;
    }

    /**
     * Returns true only when it navigated the web view back. Right after the floating back image
     * was tapped it returns false once without touching the history, leaving the back press to the
     * caller.
     */
    public boolean goBack() {
        if (mBackClicked){
            mBackClicked = false;
            return false;
        }else{
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stores the connection values and pushes them to the web view before loading, because the web
     * view and setTextFromUrl need them when the page arrives.
     */
    public void changeHost(String protocol, String dnsName, String originalHost, int port, String ip) {
        mAddress = protocol + dnsName;
        mOriginalHost = originalHost;
        mDnsName = dnsName;
        mPort = port;
        mIp = ip;

        mWebView.setOriginalHost(originalHost);
        mWebView.setAddress(mAddress);
        mWebView.setPort(port);
        mWebView.setIp(mIp);
        mWebView.setDnsName(mDnsName);
        mHeader = new HashMap<>();
        mHeader.clear();
        loadUrl(mAddress);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMampHomeResize:
                openResizeDialog();
                break;
            case R.id.flUrlHolder:
            case R.id.tvHostUrl:
                // Sends a synthetic tap near the right edge of the EditText, so tapping the host
                // text or its holder focuses the path field with the cursor at its end.
                mUrlEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, mUrlEditText.getWidth() - 3, 0, 0));
                mUrlEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mUrlEditText.getWidth() - 3, 0, 0));
                break;
            case R.id.ivMampHomeBack:
                // When the activity reports a collapsed state this image opens the resize dialog
                // instead of going back.
                if (mCallback.getCollapsed()) {
                    openResizeDialog();
                } else {
                    mBackClicked = true;
                    mCallback.backClicked();
                }
        }
    }

    private void openResizeDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        // Removes any dialog still registered under the "dialog" tag so only one resize dialog is
        // shown.
        if (prev != null) {
            ft.remove(prev);
        }
        ResizeDialogFragment dialog = ResizeDialogFragment.newInstance(Preferences.getInstance().getFloat(Preferences.Keys.SELECTED_RESIZE));
        dialog.show(ft,
                "dialog");
        // The dialog reports the chosen size back through resizeTo on this fragment.
        dialog.setCallback(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewUtils.animateImageViewClick(v, event);
        // Returning false lets the click listener still receive the event after the press
        // animation.
        return false;
    }

    @Override
    public void resizeTo(int resizeWidth, int resizeHeight, boolean fromDialog) {
        // Presets are given as portrait width and height, so they are swapped in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int temp = resizeWidth;
            resizeWidth = resizeHeight;
            resizeHeight = temp;
        }
        CoordinatorLayout.LayoutParams params;
        // A width of 0 means no preset: the original measured size is restored and the activity is
        // told not to keep the expanded state.
        if (resizeWidth == 0) {
            mResizeImage.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white));

            params = (CoordinatorLayout.LayoutParams) mRefresh.getLayoutParams();
            params.height = mOriginalHeight;
            params.width = mOriginalWidth;
            params.topMargin = 0;
            mRefresh.setLayoutParams(params);
            Log.d(TAG, "resizeTo: NONE");
            mCallback.expandResize(false);
        } else {
            mResizeImage.setColorFilter(Color.RED);
            // A preset wider than the available area leaves the layout unchanged and only asks the
            // activity to expand.
            if (resizeWidth > mOriginalWidth) {
                Log.d(TAG, "resizeTo: resizeWidth: " + resizeWidth + " mOriginalWidth: " + mOriginalWidth);
                mCallback.expandResize(true);
            } else {
                if (fromDialog) {
                    Log.d(TAG, "resizeTo: fromDialog");
                    mCallback.expandResize(false);
                }
                params = (CoordinatorLayout.LayoutParams) mRefresh.getLayoutParams();
                params.height = resizeHeight;
                params.width = resizeWidth;
                // Centres the area vertically below the status bar, e.g. original height 1600,
                // preset 1000 and status bar 60 give 300 - 60 = 240; negative results are clamped
                // to 0.
                int topMargin = (mOriginalHeight - resizeHeight) / 2 - getStatusBarHeight();
                params.topMargin = topMargin >= 0 ? topMargin : 0;
                mRefresh.setLayoutParams(params);
            }

        }
    }

    @Override
    public void onPageLoadFinished(String url) {
        // Kept so that a refresh reloads this page.
        mUrl = url;
        // Keeps the address bar in step with the page the view reports as finished, not only with
        // the URL last passed to loadUrl.
        setTextFromUrl(url);
    }

    @Override
    public void refreshPage() {
        // Called by the web view to reload the page recorded in mUrl.
        loadUrl(mUrl);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension; if the resource is not found the height is
        // taken as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void loadUrl(String url) {
        // Stored before loading, so a refresh repeats this URL even if the load fails.
        mUrl = url;
        // Pages under the English MAMP site are loaded without the extra header map; every other
        // URL gets mHeader.
        if (url.contains(MAMP_HOST+"/en/")) {
            mWebView.loadUrl(url);
        } else {
            mWebView.loadUrl(url, mHeader);
        }
        setTextFromUrl(url);
    }

    private void setTextFromUrl(String pageUrl) {
        String url = pageUrl;
        // A trailing slash is added so a bare host still has a closing slash to search for; the
        // path shown then ends with a slash too.
        if (!pageUrl.endsWith("/")) {
            url += "/";
        }
        int endIndex = url.indexOf("/", 9);
        int end = endIndex + 1;
        String host = url.substring(0, end);
        String hostFormat = mAddress;
        if(hostFormat.contains("https://")){
            hostFormat = hostFormat.replace("https://", "");
        }else if (hostFormat.contains("http://")){
            hostFormat = hostFormat.replace("http://", "");
        }
        // Swaps the connection address for the DNS name, so the bar shows the name rather than the
        // address.
        host = host.replace(hostFormat, mDnsName);
        // append the port unless it is a default one or already present
        if (mPort != 80 && mPort != 443 && !host.contains(":" + mPort)) {
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
                host += ":" + mPort+"/";
            } else {
                host += ":" + mPort;
            }

        }
        if(host.contains(MAMP_HOST)) {
            mUrlTextHost.setText(host);
        }else{
            // Only the part of the DNS name before its first slash is replaced,
            // case-insensitively, by the original host; the bar text is lowercased as a result.
            String tmpHost =  mDnsName.split("/")[0];
            host = host.toLowerCase().replace(tmpHost.toLowerCase(), mOriginalHost);
            mUrlTextHost.setText(host);
        }

        // Everything after the host's closing slash is put in the editable field, with the cursor
        // moved to its end.
        String path = url.substring(end, url.length());
        mUrlEditText.setText(path);
        mUrlEditText.setSelection(mUrlEditText.getText().length());

    }

    public String getProtocol() {
        try {
            // Returns the scheme of the current URL with "://" appended; if mUrl cannot be parsed
            // the whole mUrl is returned.
            URL url = new URL(mUrl);
            return url.getProtocol() + "://";
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return mUrl;
        }

    }

    public String getDnsName() {
        return mUrl.replace("https://", "").replace("http://", "");
    }

    public int getPort() {
        return mPort;
    }

    public String getOriginalHost() {
        return mOriginalHost;
    }

    public String getIp() {
        return mIp;
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * Credentials are read back from the web view, which received them from the arguments in
     * onCreateView.
     */
    public String getAuthUser() {
        return mWebView.getAuthUser();
    }

    public String getAuthPass() {
        return mWebView.getAuthPass();
    }

    /**
     * Implemented by the host activity (see onAttach). expandResize gets true when a preset is
     * wider than the view and false when the size is reset; getCollapsed decides whether the back
     * image goes back or opens the resize dialog.
     */
    interface WebCallback {
        void expandResize(boolean doNotCollapse);

        void backClicked();

        boolean getCollapsed();
    }
}
