/*
 * Sets up process-wide services when the app starts and hands them to any component through static
 * accessors that cast the application context to this class. onCreate initializes Preferences,
 * picks a DNS-SD implementation by platform version and device, and creates the
 * RegistrationManager. It then starts loading the service-name table from a bundled CSV on an IO
 * thread. The table is built once, lazily, under double-checked locking, and maps registration
 * types such as "_http._tcp." to a description that lookups and the type list read after it is
 * published.
 */
package de.elnobex.mampviewer;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.druk.rxdnssd.RxDnssd;
import com.github.druk.rxdnssd.RxDnssdBindable;
import com.github.druk.rxdnssd.RxDnssdEmbedded;

import de.elnobex.mampviewer.config.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import rx.Observable;
import rx.schedulers.Schedulers;

public class MAMPViewerApplication extends Application {

    public static final String TAG = "MAMPViewer";

    /**
     * Volatile so that readers skipping the lock see the map only after it has been fully built
     * under the lock; null until the CSV has been processed once.
     */
    private volatile TreeMap<String, String> mServiceNamesTree;
    private RxDnssd mRxDnssd;
    private RegistrationManager mRegistrationManager;

    /**
     * Every static accessor needs the manifest to name this class as the application, otherwise
     * the cast throws ClassCastException.
     */
    public static RxDnssd getRxDnssd(@NonNull Context context) {
        return ((MAMPViewerApplication) context.getApplicationContext()).mRxDnssd;
    }

    public static String getRegTypeDescription(@NonNull Context context, String regType) {
        return ((MAMPViewerApplication) context.getApplicationContext()).getRegTypeDescription(regType);
    }

    @NonNull
    public static List<String> getListRegTypes(@NonNull Context context) {
        MAMPViewerApplication app = (MAMPViewerApplication) context.getApplicationContext();
        // While the table is still loading this returns an empty list; afterwards it returns a new
        // list of the keys in sorted order, so callers may change it without touching the table.
        if (app.mServiceNamesTree == null) {
            return new LinkedList<>();
        }
        return new LinkedList<>(app.mServiceNamesTree.keySet());
    }

    @NonNull
    public static RegistrationManager getRegistrationManager(@NonNull Context context) {
        return ((MAMPViewerApplication) context.getApplicationContext()).mRegistrationManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that any later Preferences.getInstance call, which throws before
        // initialization, succeeds.
        Preferences.initialize(this);
        mRxDnssd = createDnssd();
        mRegistrationManager = new RegistrationManager();

        // The looked-up value is discarded; the point is to make the first lookup parse the CSV on
        // an IO thread, so later calls from the main thread find the table ready.
        Observable.just(".")
                .map(this::getRegTypeDescription)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe();
    }

    private RxDnssd createDnssd() {
        // Below API 16, and on release 4.4.2 from one manufacturer, the bundled daemon is used;
        // everywhere else the library binds to the system's DNS-SD service.
        if (Build.VERSION.SDK_INT < 16) {
            Log.i(TAG, "Using embedded version of dns sd because of API < 16");
            return new RxDnssdEmbedded();
        } else if (Build.VERSION.RELEASE.contains("4.4.2")
                && Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            Log.i(TAG, "Using embedded version of dns sd because of Samsung 4.4.2");
            return new RxDnssdEmbedded();
        } else {
            Log.i(TAG, "Using systems dns sd daemon");
            return new RxDnssdBindable(this);
        }
    }

    @Nullable
    private String getRegTypeDescription(@Nullable String regType) {
        if (mServiceNamesTree == null) {
            synchronized (this) {
                if (mServiceNamesTree == null) {
                    // The map is filled before it is published, and a failed open publishes an
                    // empty map, so the file is never read again.
                    TreeMap<String, String> serviceNamesTree = new TreeMap<>();
                    try {
                        InputStream is = getAssets().open("service-names-port-numbers.csv");
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(is));
                            String line;
                            while ((line = in.readLine()) != null) {
                                String[] r = line.split(",");
                                // A row is kept only if it has at least four fields, non-empty
                                // columns 0, 2 and 3, and no spaces in the name or protocol. For
                                // example, "http,80,tcp,World Wide Web HTTP" stores the key
                                // "_http._tcp." with the value "World Wide Web HTTP", and a later
                                // row with the same key replaces it.
                                if (r.length >= 4
                                        && !TextUtils.isEmpty(r[0])
                                        && !TextUtils.isEmpty(r[2])
                                        && !TextUtils.isEmpty(r[3])
                                        && !r[0].contains(" ")
                                        && !r[2].contains(" ")) {
                                    serviceNamesTree.put("_" + r[0] + "._" + r[2] + ".", r[3]);
                                }
                            }
                        } catch (IOException e) {
                            // a read error ends parsing; the entries read so far are kept
                        } finally {
                            try {
                                is.close();
                            } catch (IOException ex) {
                                Log.e(TAG, "init error: ", ex);
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "service-names-port-numbers.csv reading error: ", e);
                    }
                    mServiceNamesTree = serviceNamesTree;
                }
            }
        }
        // Returns null for any type that had no kept row.
        return mServiceNamesTree.get(regType);
    }
}
