/*
 * Backs a RecyclerView that lists discovered Bonjour services grouped under title rows, one title
 * per Bonjour hostname. add and remove keep mList sorted by the service's hostname followed by its
 * TXT hostname value, and add then rebuilds the title rows. Binding picks backgrounds and divider
 * visibility from the row's own selection and its next row, and wires a click that reports the
 * service to HostsCallback and, outside phone layouts, moves the single selection mark. Host icons
 * are downloaded on background threads into ImagesDataCache, keyed by the TXT hostname, and a full
 * refresh is posted back through mHandler.
 */
package de.elnobex.mampviewer.mainviewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.druk.rxdnssd.BonjourService;

import de.elnobex.mampviewer.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.HttpsURLConnection;

public class HostAdapter extends RecyclerView.Adapter<HostAdapter.ViewHolder> implements View.OnTouchListener {

    private static final String TAG = "HostAdapter";

    private static final String FAV_ICON = "/favicon.ico";
    private static final String APPLE_ICON = "/apple-icon.png";
    private static final int TYPE_TITLE = 1;
    private static final int TYPE_SERVICE = 2;

    /**
     * Row model: a non-null service makes a service row, and a null service makes a title row that
     * shows only hostname.
     */
    private class HostListObject {
        BonjourService service;
        String hostname;
        String serviceName;
        boolean selected;

        HostListObject(BonjourService service) {
            this.service = service;
            this.hostname = service.getHostname();
            this.serviceName = service.getServiceName();
        }

        HostListObject(String hostname) {
            this.service = null;
            this.serviceName = "";
            this.hostname = hostname;
        }

        /**
         * Rows match only when both have a service and the hostname joined with the TXT hostname
         * value agrees, for example "mac.local." plus "site.test" giving "mac.local.site.test".
         * Title rows never match anything, so List.remove in add and remove only ever drops a
         * service row.
         */
        @Override
        public boolean equals(Object obj) {
            boolean equals = false;
            if (obj instanceof HostListObject) {
                HostListObject other = (HostListObject) obj;
                if (service != null && other.service != null &&
                        TextUtils.equals(service.getHostname() +
                                        service.getTxtRecords().get(getHostnameTxtKey(service)),
                                other.service.getHostname() +
                                        other.service.getTxtRecords().get(getHostnameTxtKey(other.service)))) {
                    equals = true;
                }
            }
            return equals;
        }
    }

    /**
     * Title and service rows in display order; checkForSubtitles replaces this list with a new
     * one.
     */
    private ArrayList<HostListObject> mList = new ArrayList<>();

    private HostsFragment.HostsCallback mCallback;
    private Resources mRes;
    private Handler mHandler;
    private boolean mIsPhone;

    HostAdapter(HostsFragment.HostsCallback callback, Resources res,
                boolean isPhone) {
        mCallback = callback;
        mRes = res;
        // new Handler() binds to the looper of the constructing thread, which is the main thread
        // when HostsFragment builds the adapter in onViewCreated; icon threads post their refresh
        // through it.
        mHandler = new Handler();
        mIsPhone = isPhone;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes only from whether the row has a service, so a service row is never
        // inflated with the title layout.
        return mList.get(position).service == null ? TYPE_TITLE : TYPE_SERVICE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_TITLE:
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_title, parent, false));
            case TYPE_SERVICE:
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_hosts, parent, false));
            default:
                // Unreachable in practice, since getItemViewType only yields the two types above.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HostListObject model = mList.get(position);
        boolean setTop = false;
        boolean setBottom = false;
        boolean setSelectedBottom = false;

        // Only rows with at least two rows after them look at their neighbour. For example, with 5
        // rows, positions 0 to 2 run this block and positions 3 and 4 skip it.
        if (position < mList.size() - 2) {
            HostListObject nextModel = mList.get(position + 1);

            // With an unselected next row, the first divider shows only when a title follows, and
            // the second divider shows. setTop marks that the first divider was decided here, so
            // the later steps leave it alone.
            if (!nextModel.selected) {
                if (nextModel.service == null) {
                    if (holder.mFirstDivider != null) {
                        holder.mFirstDivider.setVisibility(View.VISIBLE);
                        setTop = true;
                    }
                } else {
                    if (holder.mFirstDivider != null) {
                        holder.mFirstDivider.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.mSecondDivider != null) {
                    holder.mSecondDivider.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.mFirstDivider != null) {
                    holder.mFirstDivider.setVisibility(View.INVISIBLE);
                    setTop = true;
                }
                if (holder.mSecondDivider != null) {
                    holder.mSecondDivider.setVisibility(View.INVISIBLE);
                    setBottom = true;
                }
            }
        }

        if (model.service != null) {
            if (holder.mHolder != null && holder.mFirstDivider != null &&
                    holder.mSecondDivider != null) {
                // A selected row is highlighted light blue and drawn without dividers.
                if (model.selected) {
                    holder.mHolder.setBackgroundResource(R.color.lightBlueSelector);
                    holder.mFirstDivider.setVisibility(View.INVISIBLE);
                    holder.mSecondDivider.setVisibility(View.INVISIBLE);
                } else {
                    // Phones get a pressed-state selector. Other layouts use plain white because
                    // their selection is shown by the blue highlight.
                    if (mIsPhone) {
                        holder.mHolder.setBackgroundResource(R.drawable.host_click_selector);
                    } else {
                        holder.mHolder.setBackgroundResource(android.R.color.white);
                    }
                    if (!setTop) {
                        holder.mFirstDivider.setVisibility(View.VISIBLE);
                    }
                    if (!setBottom) {
                        holder.mSecondDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (holder.mTxtHostName != null) {
                // Service rows show the TXT hostname value, while title rows show the Bonjour
                // hostname.
                holder.mTxtHostName.setText(model.service.getTxtRecords()
                        .get(getHostnameTxtKey(model.service)));
            }
            if (holder.itemView != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // https is chosen only when the TXT "ssl" value is exactly "1"; any other
                        // value or no value means http.
                        String protocol = "http://";
                        String val = model.service.getTxtRecords().get("ssl");
                        if (TextUtils.equals(val, "1")) {
                            protocol = "https://";
                        }
                        // The IP is passed as an empty string when the service has no IPv4
                        // address.
                        mCallback.selectHost(protocol,
                                model.service.getTxtRecords().get("dnsName"),
                                model.service.getTxtRecords().get(getHostnameTxtKey(model.service)),
                                model.service.getPort(),
                                model.service.getInet4Address() == null ?
                                        "" : model.service.getInet4Address().getHostAddress());
                        // Outside phone layouts, the first selected row is cleared and this row is
                        // marked. Each changed row and the row above it are rebound, because the
                        // row above sets its dividers from its next row's selection.
                        if (!mIsPhone) {
                            int updateSelectedIndex = -1;
                            int updateUnselectedIndex = -1;
                            HostListObject host;
                            for (int i = 0; i < mList.size(); i++) {
                                host = mList.get(i);
                                if (host.selected) {
                                    host.selected = false;
                                    updateUnselectedIndex = i;
                                    break;
                                }
                            }
                            model.selected = true;
                            updateSelectedIndex = position;
                            if (updateUnselectedIndex != -1) {
                                notifyItemChanged(updateUnselectedIndex);
                                notifyItemChanged(updateUnselectedIndex - 1);
                            }
                            notifyItemChanged(updateSelectedIndex);
                            notifyItemChanged(updateSelectedIndex - 1);
                        }
                    }
                });
            }
            // The last row always shows its first divider. Other rows hide it unless the neighbour
            // step already set it, which overrides the visibility restored for unselected rows
            // above.
            if (position == mList.size() - 1) {
                if (holder.mFirstDivider != null) {
                    holder.mFirstDivider.setVisibility(View.VISIBLE);
                }
            } else {
                if (!setTop) {
                    if (holder.mFirstDivider != null) {
                        holder.mFirstDivider.setVisibility(View.INVISIBLE);
                    }
                }
            }
            if (holder.mImgHost != null) {
                if (model.service.getInet4Address() != null) {
                    if (model.service.getInet4Address().getHostAddress() != null) {
                        String address = model.service.getInet4Address().getHostAddress();
                        String val = model.service.getTxtRecords().get("ssl");
                        if (TextUtils.equals(val, "1")) {
                            address = "https://" + address;
                        }
                        // Adds the http scheme only when https was not already prefixed.
                        if (!address.contains("http")) {
                            address = "http://" + address;
                        }
                        address += ":" + model.service.getPort();
                        final String url = address;
                        final String hostname =
                                model.service.getTxtRecords().get(getHostnameTxtKey(model.service));
                        // On a cache miss the default icon shows at once and a thread downloads
                        // the icon. The posted notifyDataSetChanged then rebinds every row, so
                        // this row reads the cached bitmap. Each bind that misses the cache starts
                        // another thread.
                        if (!ImagesDataCache.getInstance().containsKey(hostname)) {
                            holder.mImgHost.setImageResource(R.drawable.mamp_blue_32);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getBitmapFromURL(url, model.service.getTxtRecords()
                                            .get(getHostnameTxtKey(model.service)), FAV_ICON);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyDataSetChanged();
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            Bitmap img = ImagesDataCache.getInstance().getBitmap(hostname);
                            holder.mImgHost.setImageBitmap(img);
                        }
                    }
                }
            }
        } else {
            // Title rows only need their text; they have no click handling or icon.
            if (holder.mTxtHostName != null) {
                holder.mTxtHostName.setText(model.hostname);
            }
        }
    }

    /**
     * One holder class serves both layouts. findViewById returns null for views a layout lacks,
     * which is why the bind code checks each field for null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View mHolder;
        ImageView mImgHost;
        TextView mTxtHostName;
        View mFirstDivider;
        View mSecondDivider;

        ViewHolder(View holder) {
            super(holder);
            mHolder = holder;
            mImgHost = holder.findViewById(R.id.ivHostsImage);
            mTxtHostName = holder.findViewById(R.id.tvHostsText);
            mFirstDivider = holder.findViewById(R.id.vFirstDivider);
            mSecondDivider = holder.findViewById(R.id.vSecondDivider);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Copies mList and inserts a title row before the first service and wherever a service's
     * hostname differs from the row before it. Existing title rows also update lastHostname, so
     * they are not duplicated. For example, [title A, service A1, service B1] becomes [title A,
     * service A1, title B, service B1].
     */
    private void checkForSubtitles() {
        ArrayList<HostListObject> list = new ArrayList<>();
        String lastHostname = null;
        for (int i = 0; i < mList.size(); i++) {
            HostListObject host = mList.get(i);
            if (i == 0) {
                if (host.service != null) {
                    list.add(new HostListObject(host.hostname));
                }
                lastHostname = host.hostname;
            } else {
                if (host.service != null &&
                        !TextUtils.equals(lastHostname, host.hostname)) {
                    list.add(new HostListObject(host.hostname));
                }
                lastHostname = host.hostname;
            }
            list.add(host);
        }
        mList = list;
    }

    /**
     * Drops title rows as well as services and refreshes the view at once.
     */
    void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    void add(BonjourService service) {
        add(service, false);
    }

    /**
     * Removing the equal row first makes a rediscovered service replace its old row instead of
     * duplicating it. Nothing is notified here; HostsFragment calls notifyDataSetChanged after
     * each change.
     */
    void add(BonjourService service, boolean selected) {
        HostListObject hostListObject = new HostListObject(service);
        hostListObject.selected = selected;
        mList.remove(hostListObject);
        mList.add(hostListObject);
        // The sort key is the hostname plus the TXT hostname value, compared ignoring case. A
        // title row's key is its hostname alone, a prefix of its services' keys, so it sorts
        // directly before them.
        Collections.sort(mList, new Comparator<HostListObject>() {
            @Override
            public int compare(HostListObject hostListObject, HostListObject hostListObject1) {
                String val1 = hostListObject.hostname;
                String val2 = hostListObject1.hostname;

                if (hostListObject.service != null) {
                    val1 += hostListObject.service.getTxtRecords()
                            .get(getHostnameTxtKey(hostListObject.service));
                }

                if (hostListObject1.service != null) {
                    val2 += hostListObject1.service.getTxtRecords()
                            .get(getHostnameTxtKey(hostListObject1.service));
                }
                return val1.compareToIgnoreCase(val2);
            }
        });
        checkForSubtitles();
    }

    /**
     * Re-sorts only when a matching service row was removed; as with add, the caller refreshes the
     * view.
     */
    void remove(BonjourService service) {
        HostListObject hostListObject = new HostListObject(service);
        if (mList.remove(hostListObject)) {
            Collections.sort(mList, new Comparator<HostListObject>() {
                @Override
                public int compare(HostListObject hostListObject, HostListObject hostListObject1) {
                    String val1 = hostListObject.hostname;
                    String val2 = hostListObject1.hostname;

                    if (hostListObject.service != null) {
                        val1 += hostListObject.service.getTxtRecords()
                                .get(getHostnameTxtKey(hostListObject.service));
                    }

                    if (hostListObject1.service != null) {
                        val2 += hostListObject1.service.getTxtRecords()
                                .get(getHostnameTxtKey(hostListObject1.service));
                    }
                    return val1.compareToIgnoreCase(val2);
                }
            });
        }
    }

    /**
     * Clears the first selected row and rebinds it together with the row above, whose dividers
     * depend on it.
     */
    void clearSelected() {
        int updateIndex = -1;
        for (int i = 0; i < mList.size(); i++) {
            HostListObject host = mList.get(i);
            if (host.selected) {
                host.selected = false;
                updateIndex = i;
                break;
            }
        }
        if (updateIndex != -1) {
            notifyItemChanged(updateIndex);
            notifyItemChanged(updateIndex - 1);
        }
    }

    /**
     * Returns the TXT hostname of the first selected row, or null when nothing is selected.
     */
    String getSelectedHost() {
        for (HostListObject listObject : mList) {
            if (listObject.selected) {
                return listObject.service.getTxtRecords()
                        .get(getHostnameTxtKey(listObject.service));
            }
        }
        return null;
    }

    // Tries the favicon first, then the apple icon, and finally caches the default MAMP icon.
    private void getBitmapFromURL(String url, String hostname, String path) {
        // Returning on a cached key also ends the fallback chain once any earlier attempt has
        // stored an image.
        if (ImagesDataCache.getInstance().containsKey(hostname)) return;
        HttpURLConnection connection = null;
        try {
            URL imageUrl = new URL(url + path);
            connection = url.contains("https://") ?
                    (HttpsURLConnection) imageUrl.openConnection() :
                    (HttpURLConnection) imageUrl.openConnection();
            // The connection goes to the IP, so the Host header carries the TXT hostname to let
            // the server answer for that site.
            connection.setRequestProperty("Host", hostname);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setDoInput(true);
            // With redirects not followed, a redirect status counts as a failure and moves on to
            // the next fallback.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Connection", "close");
            connection.connect();
            // Only status 200 is decoded. For a failed favicon the apple icon is tried, and for a
            // failed apple icon the bundled default is cached, so each host makes at most two
            // requests.
            if (connection.getResponseCode() == 200) {
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                ImagesDataCache.getInstance().put(hostname, myBitmap);
            } else if (TextUtils.equals(path, APPLE_ICON)) {
                ImagesDataCache.getInstance().put(hostname,
                        BitmapFactory.decodeResource(mRes, R.drawable.mamp_blue_32));
            } else {
                getBitmapFromURL(url, hostname, APPLE_ICON);
            }
        } catch (IOException e) {
            // An I/O failure follows the same fallback chain as a non-200 status.
            if (TextUtils.equals(path, APPLE_ICON)) {
                ImagesDataCache.getInstance().put(hostname,
                        BitmapFactory.decodeResource(mRes, R.drawable.mamp_blue_32));
            } else {
                getBitmapFromURL(url, hostname, APPLE_ICON);
            }
        } finally {
            // The nested fallback call runs before this block, so the favicon connection is closed
            // only after the apple icon attempt returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Prefers the "original_hostname_6" TXT key when present, otherwise "original_hostname". All
     * hostname lookups, cache keys and sorting go through this method so they stay consistent.
     */
    static String getHostnameTxtKey(BonjourService service) {
        return !service.getTxtRecords().containsKey("original_hostname_6") ? "original_hostname" : "original_hostname_6";
    }

    /**
     * Returning false leaves every touch event to other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }
}
