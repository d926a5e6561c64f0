/*
 * Fragment that browses the "_mamppro._tcp." service type in the "local." domain and lists the
 * results through HostAdapter. The host activity must implement HostsCallback, which receives
 * home, info and host-selection events. Discovery starts in onResume, stops in onPause, and
 * restarts on pull-to-refresh, each time clearing the list first. Each discovered or lost service
 * is handed to the UI thread, which adds the service to the adapter or removes it. A service whose
 * TXT hostname matches the host passed to newInstance is added as selected.
 */
package de.elnobex.mampviewer.mainviewer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.druk.rxdnssd.BonjourService;
import com.github.druk.rxdnssd.RxDnssd;

import de.elnobex.mampviewer.MAMPViewerApplication;
import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.utils.ViewUtils;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HostsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "HostsFragment";
    private static final String ARGS_HOST = "host";

    public static final String SERVICES_DOMAIN = "_mamppro._tcp.";

    private HostsCallback mCallback;

    private RecyclerView mRecycler;
    private HostAdapter mAdapter;
    private TextView mNoHosts;
    private SwipeRefreshLayout mRefresh;

    private Handler mHandler;

    /**
     * Host name read from the arguments; a service whose TXT hostname equals it is added already
     * selected.
     */
    private String mSelectedHost;

    private boolean mIsPhone;

    private RxDnssd mRxDnssd;
    private Subscription mSubscription;
    private Action1<BonjourService> mServiceAction;
    private Action1<Throwable> mError;

    public static HostsFragment newInstance() {
        return newInstance(null);
    }

    interface HostsCallback {
        void homeClicked();

        void infoClicked();

        void selectHost(String protocol, String dnsName, String hostname,
                        int port, String ip);
    }

    public HostsFragment() {
    }

    /**
     * The selected host travels in the arguments Bundle so that it survives re-creation;
     * onViewCreated reads it back.
     */
    public static HostsFragment newInstance(String selectedHost) {
        Bundle args = new Bundle();
        args.putString(ARGS_HOST, selectedHost);
        HostsFragment fragment = new HostsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the attaching context does not implement
        // HostsCallback.
        mCallback = (HostsCallback) context;
        mHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRxDnssd = MAMPViewerApplication.getRxDnssd(getContext());
        // The phone or tablet decision comes from the screen_type string resource, so resource
        // qualifiers choose it.
        mIsPhone = getString(R.string.screen_type).equals("phone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hosts, container, false);
        mRecycler = v.findViewById(R.id.rvMampHosts);
        mNoHosts = v.findViewById(R.id.tvMampNoHosts);
        mRefresh = v.findViewById(R.id.srlHostsList);
        View btnHome = v.findViewById(R.id.ivMampHomePage);
        View btnInfo = v.findViewById(R.id.ivMampHomeInfo);
        btnHome.setOnClickListener(this);
        btnHome.setOnTouchListener(this);
        btnInfo.setOnClickListener(this);
        btnInfo.setOnTouchListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(llm);
        mAdapter = new HostAdapter(mCallback, getResources(), mIsPhone);
        mSelectedHost = getArguments().getString(ARGS_HOST);
        mRecycler.setAdapter(mAdapter);
        // This action runs on the io thread, which is why work is handed to the UI thread. isAdded
        // is checked again there because the fragment may detach before the posted work runs.
        mServiceAction = new Action1<BonjourService>() {
            @Override
            public void call(final BonjourService bonjourService) {
                Log.d(TAG, "call: " + bonjourService);
                if (!isAdded()) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        String hostnameKey = HostAdapter.getHostnameTxtKey(bonjourService);
                        // Lost events remove the service. Other events add it, marked selected
                        // when its TXT hostname matches mSelectedHost.
                        if (!bonjourService.isLost()) {
                            if (TextUtils.equals(bonjourService.getTxtRecords().get(hostnameKey),
                                    mSelectedHost)) {
                                mAdapter.add(bonjourService, true);
                            } else {
                                mAdapter.add(bonjourService);
                            }
                        } else {
                            mAdapter.remove(bonjourService);
                        }
                        // Any event stops the refresh spinner, hides the empty-list text, and
                        // refreshes the whole list, because add and remove do not notify the
                        // adapter themselves.
                        if (mRefresh.isRefreshing()) {
                            mRefresh.setRefreshing(false);
                        }
                        mNoHosts.setVisibility(View.GONE);
                        mRecycler.setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
        mError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Errors are only logged. Under Rx rules an error ends the subscription, so no
                // more events arrive until discovery is restarted.
                Log.e(TAG, "Error: ", throwable);
            }
        };
        mRefresh.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimary, R.color.colorPrimary);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startDiscovery();
                // Turns the spinner off after 5000 ms if no discovery event has already done so.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && mRefresh.isRefreshing()) {
                            mRefresh.setRefreshing(false);
                        }
                    }
                }, 5000);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tying discovery to onResume and onPause keeps the browse running only while the fragment
        // is in the foreground.
        startDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDiscovery();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivMampHomePage:
                mCallback.homeClicked();
                break;
            case R.id.ivMampHomeInfo:
                mCallback.infoClicked();
                break;
        }
    }

    public String getSelectedHost() {
        return mAdapter.getSelectedHost();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false after the animation lets the click listener still fire.
        ViewUtils.animateImageViewClick(view, motionEvent);
        return false;
    }

    public void clearSelected() {
        mAdapter.clearSelected();
    }

    /**
     * A running browse is stopped and the list cleared first, so it is rebuilt only from events of
     * this browse. Each service is browsed, then resolved, then its records queried.
     */
    private void startDiscovery() {
        stopDiscovery();
        mAdapter.clear();
        mSubscription = mRxDnssd
                .browse(SERVICES_DOMAIN, "local.")
                .compose(mRxDnssd.resolve())
                .compose(mRxDnssd.queryRecords())
                .subscribeOn(Schedulers.io())
                .subscribe(mServiceAction, mError);
    }

    private void stopDiscovery() {
        if (mSubscription != null)
            mSubscription.unsubscribe();
    }
}
