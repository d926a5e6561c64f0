/*
 * Stand-in for com.github.druk.rxdnssd, which no registry here serves: only the members that the app
 * calls. The DNS-SD work is handed to JmDNS, bound to the loopback address only, so that no packet
 * leaves this machine.
 */
package com.github.druk.rxdnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import rx.Emitter;
import rx.Observable;
import rx.functions.Func2;

public abstract class RxDnssd {
    private static final long RESOLVE_TIMEOUT_MS = 3000;

    private JmDNS mJmdns;
    /** The last resolved state of each service, so that a lost one still names its host and records. */
    private final Map<String, ServiceInfo> mResolved = new ConcurrentHashMap<>();

    private synchronized JmDNS jmdns() throws IOException {
        if (mJmdns == null) {
            mJmdns = JmDNS.create(InetAddress.getLoopbackAddress(), "rxdnssd");
        }
        return mJmdns;
    }

    /** Services of regType in domain as they are found, and again as lost when they go away. */
    public Observable<BonjourService> browse(final String regType, final String domain) {
        return Observable.create(emitter -> {
            final String type = regType + domain;
            final JmDNS jmdns;
            try {
                jmdns = jmdns();
            } catch (IOException e) {
                emitter.onError(e);
                return;
            }
            final ServiceListener listener = new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    emitter.onNext(new BonjourService(event.getName(), type, null, 0,
                            Collections.emptyMap(), null, false));
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    ServiceInfo last = mResolved.remove(event.getInfo().getKey());
                    emitter.onNext(last == null
                            ? new BonjourService(event.getName(), type, null, 0, Collections.emptyMap(), null, true)
                            : withRecords(withHost(event.getName(), type, last, true), last));
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                }
            };
            jmdns.addServiceListener(type, listener);
            emitter.setCancellation(() -> jmdns.removeServiceListener(type, listener));
        }, Emitter.BackpressureMode.BUFFER);
    }

    /** Fills in host name and port. */
    public Observable.Transformer<BonjourService, BonjourService> resolve() {
        return services -> services.concatMap(service -> lookUp(service,
                (found, info) -> withHost(found.getServiceName(), found.getRegType(), info, false)));
    }

    /** Fills in the TXT records and the IPv4 address. */
    public Observable.Transformer<BonjourService, BonjourService> queryRecords() {
        return services -> services.concatMap(service -> lookUp(service, RxDnssd::withRecords));
    }

    /** A lost service passes as it is; one that does not answer in time is dropped. */
    private Observable<BonjourService> lookUp(BonjourService service,
                                              Func2<BonjourService, ServiceInfo, BonjourService> fill) {
        if (service.isLost()) {
            return Observable.just(service);
        }
        ServiceInfo info = info(service);
        return info == null ? Observable.empty() : Observable.just(fill.call(service, info));
    }

    /** JmDNS answers once host, port and address are known: the TXT records are waited for too, as long. */
    private ServiceInfo info(BonjourService service) {
        try {
            long deadline = System.currentTimeMillis() + RESOLVE_TIMEOUT_MS;
            ServiceInfo info = jmdns().getServiceInfo(service.getRegType(), service.getServiceName(), RESOLVE_TIMEOUT_MS);
            while (info != null && !info.getPropertyNames().hasMoreElements()) {
                Thread.sleep(100);
                info = System.currentTimeMillis() > deadline ? null
                        : jmdns().getServiceInfo(service.getRegType(), service.getServiceName(), RESOLVE_TIMEOUT_MS);
            }
            if (info != null) {
                mResolved.put(info.getKey(), info);
            }
            return info;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    private static BonjourService withHost(String name, String type, ServiceInfo info, boolean lost) {
        return new BonjourService(name, type, info.getServer(), info.getPort(), Collections.emptyMap(), null, lost);
    }

    private static BonjourService withRecords(BonjourService service, ServiceInfo info) {
        Map<String, String> txt = new HashMap<>();
        for (String key : Collections.list(info.getPropertyNames())) {
            txt.put(key, info.getPropertyString(key));
        }
        Inet4Address[] addresses = info.getInet4Addresses();
        return new BonjourService(service.getServiceName(), service.getRegType(), service.getHostname(),
                service.getPort(), txt, addresses.length == 0 ? null : addresses[0], service.isLost());
    }
}
