/*
 * Hosts a list of servers (HostsFragment) and a page viewer (WebFragment), choosing the layout
 * from the screen_type string resource. On "phone" one holder is swapped between list and viewer
 * using the back stack. Any other value shows both panes side by side, and the hosts pane can
 * slide out of view. The fragments and the options dialog call back into this activity to select a
 * host, go home, go back or open other screens. The current host fields are written to the Bundle
 * in onSaveInstanceState and read again in onCreate to rebuild the fragments.
 */
package de.elnobex.mampviewer.mainviewer;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.legal.LegalActivity;
import de.elnobex.mampviewer.otherapps.OtherAppsActivity;
import de.elnobex.mampviewer.utils.GooglePlayUtils;

public class MampMainActivity extends AppCompatActivity implements HostsFragment.HostsCallback,
        WebFragment.WebCallback,
        OptionsChooserDialogFragment.OptionsCallback {

    public static final String MAMP_HOMEPAGE = "www.mamp.info/en/";
    public static final String TAG = "MampMainActivity";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, so both must use the same constants.
     * STATE_SWITCHER is written only on phone and STATE_SELECTED_HOST only in two-pane mode.
     */
    public static final String STATE_SWITCHER = "state_switcher";
    public static final String STATE_PROTOCOL = "state_url";
    public static final String STATE_DNS_NAME = "state_dns_name";
    public static final String STATE_PORT = "state_port";
    public static final String STATE_IP = "state_ip";
    public static final String STATE_AUTH_USER = "auth_user";
    public static final String STATE_AUTH_PASS = "auth_pass";
    public static final String STATE_SELECTED_HOST = "selected_host";
    public static final String STATE_ORIGINAL_HOST = "original_host";

    /**
     * Two-pane views, assigned only in the non-phone branch of onCreate, so they stay null on
     * phone; only the two-pane code paths dereference them.
     */
    private FrameLayout mWebHolder;
    private FrameLayout mHostsHolder;
    private LinearLayout mDivider;

    /**
     * Phone only: true while the single holder should show the WebFragment. Set on forward
     * navigation, cleared on back, and saved as STATE_SWITCHER.
     */
    private boolean mPositionSecond;
    /**
     * Computed once in each onCreate and consulted by every callback to pick the phone or two-pane
     * branch.
     */
    private boolean mIsPhone;

    /**
     * Last value passed to expandResize, reported back unchanged by getCollapsed.
     */
    private boolean mDoNotCollapse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mamp_main_activity);
        // Any screen_type other than exactly "phone", such as "10-inch-tablet", takes the two-pane
        // branch.
        mIsPhone = getString(R.string.screen_type).equals("phone");
        if (mIsPhone) {
            if (savedInstanceState != null) {
                // The saved switcher flag decides which fragment to rebuild; a false or missing
                // flag falls back to the list.
                if (savedInstanceState.getBoolean(STATE_SWITCHER)) {
                    // Show WebFragment
                    mPositionSecond = true;
                    String protocol = savedInstanceState.getString(STATE_PROTOCOL);
                    String dnsName = savedInstanceState.getString(STATE_DNS_NAME);
                    String originalHost = savedInstanceState.getString(STATE_ORIGINAL_HOST);
                    int port = savedInstanceState.getInt(STATE_PORT);
                    String ip = savedInstanceState.getString(STATE_IP);
                    String auth_user = savedInstanceState.getString(STATE_AUTH_USER);
                    String auth_pass = savedInstanceState.getString(STATE_AUTH_PASS);
                    // The seven-argument factory also carries the saved credentials, which the
                    // five-argument calls elsewhere do not pass.
                    getSupportFragmentManager().beginTransaction().replace(R.id.flMainFragmentHolder, WebFragment.newInstance(protocol, dnsName, originalHost, port, ip, auth_user, auth_pass)).commit();
                } else {
                    // Show HostsFragment
                    mPositionSecond = false;
                    getSupportFragmentManager().beginTransaction().replace(R.id.flMainFragmentHolder, HostsFragment.newInstance()).commit();
                }
            } else {
                // First phone launch shows only the list; mPositionSecond keeps its default false.
                getSupportFragmentManager().beginTransaction().replace(R.id.flMainFragmentHolder, HostsFragment.newInstance()).commit();
            }
        } else {
            mHostsHolder = findViewById(R.id.flHostsHolder);
            mWebHolder = findViewById(R.id.flWebHolder);
            mDivider = findViewById(R.id.llTabletDivider);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (savedInstanceState != null) {
                String protocol = savedInstanceState.getString(STATE_PROTOCOL);
                String dnsName = savedInstanceState.getString(STATE_DNS_NAME);
                int port = savedInstanceState.getInt(STATE_PORT);
                String ip = savedInstanceState.getString(STATE_IP);
                String selectedHost = savedInstanceState.getString(STATE_SELECTED_HOST);
                String originalHost = savedInstanceState.getString(STATE_ORIGINAL_HOST);
                String auth_user = savedInstanceState.getString(STATE_AUTH_USER);
                String auth_pass = savedInstanceState.getString(STATE_AUTH_PASS);
                // The restored selected host is handed to the list so it can be shown as selected
                // again.
                fragmentManager.beginTransaction().replace(R.id.flHostsHolder, HostsFragment.newInstance(selectedHost)).commit();
                fragmentManager.beginTransaction().replace(R.id.flWebHolder, WebFragment.newInstance(protocol, dnsName, originalHost, port, ip, auth_user, auth_pass)).commit();
            } else {
                fragmentManager.beginTransaction().replace(R.id.flHostsHolder, HostsFragment.newInstance()).commit();
                // First two-pane launch fills the right pane with the default homepage.
                fragmentManager.beginTransaction().replace(R.id.flWebHolder, WebFragment.newInstance("https://", MAMP_HOMEPAGE, "", 443, "")).commit();
            }
        }
    }

    @Override
    public void selectHost(String protocol, String dnsName, String originalHost, int port, String ip) {
        // On phone the viewer replaces the list and goes onto the back stack, so a back press can
        // pop back to the list. The four animations cover entering, exiting, and the reverse pair
        // used when popping.
        if (mIsPhone) {
            WebFragment webFragment = WebFragment.newInstance(protocol, dnsName, originalHost, port, ip);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right_fragment, R.anim.exit_to_left_fragment, R.anim.enter_from_left_fragment, R.anim.exit_to_right_fragment)
                    .replace(R.id.flMainFragmentHolder, webFragment).addToBackStack(null).commit();
            mPositionSecond = true;
        } else {
            // In two-pane mode only the right pane is replaced, with no back stack entry, so
            // picking hosts does not pile up back presses.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.flWebHolder, WebFragment.newInstance(protocol, dnsName, originalHost, port, ip)).commit();
        }
    }

    @Override
    public void homeClicked() {
        if (mIsPhone) {
            WebFragment webFragment = WebFragment.newInstance("https://", MAMP_HOMEPAGE, "", 443, "");
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right_fragment, R.anim.exit_to_left_fragment, R.anim.enter_from_left_fragment, R.anim.exit_to_right_fragment)
                    .replace(R.id.flMainFragmentHolder, webFragment).addToBackStack(null).commit();
            mPositionSecond = true;
        } else {
            // In two-pane mode the existing viewer is redirected with changeHost rather than
            // replaced, and the list selection is cleared. Both casts rely on onCreate having
            // filled both holders.
            WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.flWebHolder);
            webFragment.changeHost("https://", MAMP_HOMEPAGE, "", 443, "");
            HostsFragment hostsFragment = (HostsFragment) getSupportFragmentManager().findFragmentById(R.id.flHostsHolder);
            hostsFragment.clearSelected();
        }
    }

    @Override
    public void infoClicked() {
        // Any earlier fragment tagged "dialog" is removed in the same transaction that shows the
        // new one, so repeated taps never stack options dialogs.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        OptionsChooserDialogFragment optionsDialog = OptionsChooserDialogFragment.newInstance();
        optionsDialog.show(ft, "dialog");
    }

    @Override
    public void backClicked() {
        // On phone this clears the flag and runs the same logic as the hardware back key. In
        // two-pane mode, back from the viewer toggles the hosts pane instead.
        if (mIsPhone) {
            mPositionSecond = false;
            onBackPressed();
        } else {
            toggleFullscreen();
        }
    }

    @Override
    public boolean getCollapsed() {
        return mDoNotCollapse;
    }

    /**
     * Uses whether the hosts pane is shown as the current state and flips it. The pane width is
     * 321 dp on "10-inch-tablet" and 251 dp otherwise, converted to pixels with the display
     * density. For example, at density 2.0 a 251 dp width becomes 502 px. Both panes animate over
     * 300 ms.
     */
    private void toggleFullscreen() {
        if (mHostsHolder.isShown()) {
            int xMove;
            if (TextUtils.equals(getResources().getString(R.string.screen_type), "10-inch-tablet")) {
                xMove = 321;
            } else {
                xMove = 251;
            }
            // Slides the hosts pane left by its full width while the viewer moves to x = 0 and
            // takes the whole screen.
            mHostsHolder.animate().x(-xMove * getResources().getDisplayMetrics().density).setDuration(300).start();
            mWebHolder.animate().x(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    int xMover;
                    if (TextUtils.equals(getResources().getString(R.string.screen_type), "10-inch-tablet")) {
                        xMover = 321;
                    } else {
                        xMover = 251;
                    }
                    // Once the slide ends, the hosts pane and divider are set to GONE, and the
                    // viewer's x is set back to the pane width.
                    mWebHolder.setX(xMover * getResources().getDisplayMetrics().density);
                    mHostsHolder.setVisibility(View.GONE);
                    mDivider.setVisibility(View.GONE);
                    // The viewer is replaced by a new instance built from the current one's
                    // getters, so the same host, port, IP and credentials load again at the new
                    // size. commitAllowingStateLoss keeps the commit from throwing if the
                    // animation ends after state has been saved.
                    WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.flWebHolder);
                    getSupportFragmentManager().beginTransaction().replace(R.id.flWebHolder,
                            WebFragment.newInstance(
                                    webFragment.getProtocol(),
                                    webFragment.getDnsName(),
                                    webFragment.getOriginalHost(),
                                    webFragment.getPort(),
                                    webFragment.getIp(),
                                    webFragment.getAuthUser(),
                                    webFragment.getAuthPass())
                    ).commitAllowingStateLoss();
                }

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        } else {
            int xMove;
            if (TextUtils.equals(getResources().getString(R.string.screen_type), "10-inch-tablet")) {
                xMove = 321;
            } else {
                xMove = 251;
            }
            // The hosts pane and divider must be visible before animating, so the pane can slide
            // in from its off-screen x to 0 while the viewer moves right by the pane width.
            mHostsHolder.setVisibility(View.VISIBLE);
            mDivider.setVisibility(View.VISIBLE);
            mHostsHolder.animate().x(0).setDuration(300).start();
            mWebHolder.animate().x(xMove * getResources().getDisplayMetrics().density).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // As in the hide branch, the viewer is recreated from its own getters once the
                    // move finishes.
                    WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.flWebHolder);
                    getSupportFragmentManager().beginTransaction().replace(R.id.flWebHolder,
                            WebFragment.newInstance(
                                    webFragment.getProtocol(),
                                    webFragment.getDnsName(),
                                    webFragment.getOriginalHost(),
                                    webFragment.getPort(),
                                    webFragment.getIp(),
                                    webFragment.getAuthUser(),
                                    webFragment.getAuthPass())
                    ).commitAllowingStateLoss();
                }

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    @Override
    public void expandResize(boolean doNotCollapse) {
        mDoNotCollapse = doNotCollapse;
        if (doNotCollapse) {
            toggleFullscreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // On phone the host fields are written only when the flag is set and the holder really
        // holds a WebFragment; otherwise only the flag is saved. In two-pane mode both panes
        // always exist, so the viewer fields and the list selection are always saved.
        if (mIsPhone) {
            outState.putBoolean(STATE_SWITCHER, mPositionSecond);
            if (mPositionSecond) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flMainFragmentHolder);
                if (fragment instanceof WebFragment) {
                    WebFragment webFragment = (WebFragment) fragment;
                    outState.putString(STATE_PROTOCOL, webFragment.getProtocol());
                    outState.putString(STATE_DNS_NAME, webFragment.getDnsName());
                    outState.putString(STATE_ORIGINAL_HOST, webFragment.getOriginalHost());
                    outState.putInt(STATE_PORT, webFragment.getPort());
                    outState.putString(STATE_IP, webFragment.getIp());
                    outState.putString(STATE_AUTH_USER, webFragment.getAuthUser());
                    outState.putString(STATE_AUTH_PASS, webFragment.getAuthPass());
                }
            }
        } else {
            WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.flWebHolder);
            outState.putString(STATE_PROTOCOL, webFragment.getProtocol());
            outState.putString(STATE_DNS_NAME, webFragment.getDnsName());
            outState.putString(STATE_ORIGINAL_HOST, webFragment.getOriginalHost());
            outState.putInt(STATE_PORT, webFragment.getPort());
            outState.putString(STATE_IP, webFragment.getIp());
            outState.putString(STATE_AUTH_USER, webFragment.getAuthUser());
            outState.putString(STATE_AUTH_PASS, webFragment.getAuthPass());

            HostsFragment hostsFragment = (HostsFragment) getSupportFragmentManager().findFragmentById(R.id.flHostsHolder);
            outState.putString(STATE_SELECTED_HOST, hostsFragment.getSelectedHost());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void openRateMAMP() {
        // Opens the Play listing of this app itself, identified by its own package name.
        GooglePlayUtils.openAppOnGooglePlay(this,getPackageName());
    }

    @Override
    public void openOther() {
        Intent intent = new Intent(this, OtherAppsActivity.class);
        // Reuses the fragment slide animations so starting the other screens looks like the in-app
        // navigation.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.enter_from_right_fragment, R.anim.exit_to_left_fragment);
        startActivity(intent, options.toBundle());
    }

    @Override
    public void openLegal() {
        Intent intent = new Intent(this, LegalActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.enter_from_right_fragment, R.anim.exit_to_left_fragment);
        startActivity(intent, options.toBundle());
    }

    @Override
    public void onBackPressed() {
        // On phone, a back press first goes to the viewer's goBack; other fragments get the
        // default behaviour.
        if (mIsPhone) {
            Fragment webFragment = getSupportFragmentManager().findFragmentById(R.id.flMainFragmentHolder);
            if (webFragment instanceof WebFragment) {
                // goBack() returns false when the web view has no history. Only then does back pop
                // the fragment stack or leave, and the hosts list is current again.
                if (!((WebFragment) webFragment).goBack()) {
                    mPositionSecond = false;
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            // In two-pane mode goBack runs on every press, so any page history is consumed first.
            // With no history left, a hidden hosts pane is brought back through backClicked. If
            // the pane is already shown, the default back handling runs.
            WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.flWebHolder);
            boolean canGoBack = webFragment.goBack();
            if (!mHostsHolder.isShown()) {
                if (!canGoBack) {
                    backClicked();
                }
            } else {
                if (!canGoBack) {
                    super.onBackPressed();
                }
            }
        }
    }
}
