/*
 * Tests HostAdapter directly, with no RecyclerView or activity. Bonjour services are built by hand
 * with a TXT map and added to or removed from one adapter. Every position is then bound into a
 * fresh view holder, so that row texts and the arguments of selectHost calls can be read back.
 * Grouping under hosts, case-blind sorting, duplicates, removal and the choice between http and
 * https are checked this way.
 */
package de.elnobex.mampviewer.mainviewer;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.druk.rxdnssd.BonjourService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.elnobex.mampviewer.R;

import static org.junit.Assert.assertEquals;

/** The rules of the hosts list: grouping, sort, replacing and removing rows, the scheme of a tapped site. */
@RunWith(RobolectricTestRunner.class)
public class HostAdapterTest {
    /**
     * Each selectHost call is flattened to "protocol+dnsName:port hostname [ip]", so one string
     * comparison checks all five arguments.
     */
    private final List<String> mSelected = new ArrayList<>();
    private final HostAdapter mAdapter = new HostAdapter(new HostsFragment.HostsCallback() {
        public void homeClicked() {
        }

        public void infoClicked() {
        }

        public void selectHost(String protocol, String dnsName, String hostname, int port, String ip) {
            mSelected.add(protocol + dnsName + ":" + port + " " + hostname + " [" + ip + "]");
        }
    }, RuntimeEnvironment.getApplication().getResources(), true);

    /**
     * TXT defaults are original_hostname = site, dnsName = site in lower case and ssl = "0"; the
     * extra arguments are key/value pairs that override or add keys, so they must come in even
     * numbers or the loop reads past the array. For example, ("mac.local.", "plain.test", "ssl",
     * "2") gives ssl "2" on port 8888.
     */
    private static BonjourService service(String host, String site, String... more) {
        Map<String, String> txt = new HashMap<>();
        txt.put("original_hostname", site);
        txt.put("dnsName", site.toLowerCase());
        txt.put("ssl", "0");
        for (int i = 0; i < more.length; i += 2) {
            txt.put(more[i], more[i + 1]);
        }
        return new BonjourService(site, "_mamppro._tcp.", host, 8888, txt, null, false);
    }

    /**
     * Binds every position without a RecyclerView: each holder is made for that position's view
     * type, so host header rows and site rows get their own layouts; the FrameLayout only serves
     * as the inflation parent.
     */
    private List<HostAdapter.ViewHolder> bind() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        List<HostAdapter.ViewHolder> holders = new ArrayList<>();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            HostAdapter.ViewHolder holder = mAdapter.onCreateViewHolder(parent, mAdapter.getItemViewType(i));
            mAdapter.onBindViewHolder(holder, i);
            holders.add(holder);
        }
        return holders;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (HostAdapter.ViewHolder holder : bind()) {
            rows.add(((TextView) holder.itemView.findViewById(R.id.tvHostsText)).getText().toString());
        }
        return rows;
    }

    @Test
    public void groupsSitesUnderTheirHostSortedIgnoringCase() {
        mAdapter.add(service("mac-b.local.", "zoo.test"));
        mAdapter.add(service("mac-a.local.", "Beta.test"));
        mAdapter.add(service("mac-b.local.", "Alpha.test"));
        mAdapter.add(service("mac-a.local.", "alpha.test"));
        // The row of this service is expected to read Gamma.test, the value of
        // original_hostname_6, and not its service name ipv6.test.
        mAdapter.add(service("mac-a.local.", "ipv6.test", "original_hostname_6", "Gamma.test"));
        mAdapter.add(service("mac-a.local.", "alpha.test"));
        // alpha.test was added twice under mac-a but shows once; Alpha.test under mac-b is kept
        // because it belongs to another host; "Beta" lands between "alpha" and "Gamma" only
        // because case is ignored.
        assertEquals(Arrays.asList("mac-a.local.", "alpha.test", "Beta.test", "Gamma.test",
                "mac-b.local.", "Alpha.test", "zoo.test"), rows());

        // Removing an equal service drops just that row; the mac-b header stays because Alpha.test
        // is still listed under it.
        mAdapter.remove(service("mac-b.local.", "zoo.test"));
        assertEquals(Arrays.asList("mac-a.local.", "alpha.test", "Beta.test", "Gamma.test",
                "mac-b.local.", "Alpha.test"), rows());
    }

    @Test
    public void tappedSiteOpensOverHttpsOnlyWithSsl() {
        // ssl "2" must still give http: only "1" is expected to switch to https.
        mAdapter.add(service("mac.local.", "plain.test", "ssl", "2"));
        mAdapter.add(service("mac.local.", "secure.test", "ssl", "1"));
        // Position 0 is the mac.local. header, so positions 1 and 2 are the two site rows.
        for (HostAdapter.ViewHolder holder : bind().subList(1, 3)) {
            holder.itemView.performClick();
        }
        // The empty brackets are the IP passed on, which is empty here because these services
        // carry no address.
        assertEquals(Arrays.asList("http://plain.test:8888 plain.test []", "https://secure.test:8888 secure.test []"), mSelected);
    }
}
