/*
 * Stand-in for a MAMP PRO host, a server program on another machine that is not rebuilt here. It
 * advertises each of its sites as a _mamppro._tcp. service through JmDNS bound to the loopback
 * address only, with the TXT records that the app reads, and serves the sites over HTTP on a
 * loopback port with the JDK's server, choosing the site by the Host header.
 */
package mamppro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class MampProHost implements Closeable {
    public static final String TYPE = "_mamppro._tcp.local.";

    private final HttpServer mServer;
    private final JmDNS mJmdns;
    private final Map<String, Site> mSites = new ConcurrentHashMap<>();

    private static class Site {
        final ServiceInfo info;
        final boolean favicon;
        final String authorization;

        Site(ServiceInfo info, boolean favicon, String authorization) {
            this.info = info;
            this.favicon = favicon;
            this.authorization = authorization;
        }
    }

    /** A host whose DNS-SD host name is name + ".local." */
    public MampProHost(String name) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mJmdns = JmDNS.create(InetAddress.getLoopbackAddress(), name);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Serves and advertises a site; with a user, every request needs basic auth. */
    public void addSite(String name, boolean favicon, String user, String pass) throws IOException {
        Map<String, String> txt = new HashMap<>();
        txt.put("original_hostname", name);
        txt.put("dnsName", name);
        txt.put("ssl", "0");
        ServiceInfo info = ServiceInfo.create(TYPE, name, getPort(), 0, 0, txt);
        mSites.put(name, new Site(info, favicon, user == null ? null : "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8))));
        mJmdns.registerService(info);
    }

    /** Stops serving a site and withdraws its service. */
    public void removeSite(String name) {
        mJmdns.unregisterService(mSites.remove(name).info);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        Site site = host == null ? null : mSites.get(host.split(":")[0]);
        String path = exchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int code = 404;
        if (site != null && site.authorization != null
                && !site.authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MAMP PRO\"");
            code = 401;
        } else if (site != null && path.equals("/favicon.ico") && site.favicon) {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            body = favicon();
            code = 200;
        } else if (site != null && !path.endsWith(".ico") && !path.endsWith(".png")) {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            body = ("<html><body><h1>" + site.info.getName() + "</h1><p>" + path + "</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            code = 200;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 16 x 16 solid red PNG. */
    private static byte[] favicon() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, 0xFF0000);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        mJmdns.close();
        mServer.stop(0);
    }
}
