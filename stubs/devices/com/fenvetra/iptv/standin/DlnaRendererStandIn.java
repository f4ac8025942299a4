// Stand-in for a DLNA media renderer (a device; not rebuilt). Each one serves, over HTTP on its own loopback address,
// a UPnP description (its friendlyName and the AVTransport service) and the AVTransport control URL, which takes
// SetAVTransportURI (its DIDL-Lite metadata read as XML), Play and Stop, and answers HTTP 500 to any other action,
// to a URI it cannot fetch or to metadata that is not well-formed. One SSDP responder
// on UDP port 1900 of the cast.ssdpAddress setting answers each M-SEARCH for renderers with a reply per renderer.
// It keeps what it receives so that a run can see it.
package com.fenvetra.iptv.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Imitates a DLNA media renderer only as far as discovery, description and URI handoff go: Play
 * and Stop change only the state string, and no stream is played. Only SetAVTransportURI, Play and
 * Stop are handled, whereas the UPnP AVTransport service also requires actions such as
 * GetTransportInfo and GetPositionInfo.
 */
public class DlnaRendererStandIn implements AutoCloseable {

    private static final String RENDERER     = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private static final List<DlnaRendererStandIn> running = new CopyOnWriteArrayList<>();
    private static DatagramSocket ssdp;
    /** M-SEARCHes for renderers that the SSDP responder has answered. */
    public static final AtomicInteger searches = new AtomicInteger();

    public final String name;
    /** The SOAP actions received on the control URL, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    public volatile String currentUri;
    public volatile String title;
    public volatile String state = "NO_MEDIA_PRESENT";

    private final HttpServer http;
    private final String location;

    public DlnaRendererStandIn(String name, String address) throws IOException {
        this.name = name;
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/description.xml", this::describe);
        http.createContext("/upnp/control/AVTransport", this::control);
        http.start();
        location = "http://" + address + ":" + http.getAddress().getPort() + "/description.xml";
        synchronized (running) {
            running.add(this);
            if (ssdp == null) startResponder();
        }
    }

    @Override
    public void close() {
        http.stop(0);
        synchronized (running) {
            running.remove(this);
            if (running.isEmpty() && ssdp != null) {
                ssdp.close();
                ssdp = null;
            }
        }
    }

    @Override
    public String toString() {
        return "dlna \"" + name + "\" received " + actions + ", URI " + currentUri + ", title " + title + ", " + state;
    }

    private static void startResponder() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(System.getProperty("cast.ssdpAddress", "127.0.0.1"), 1900));
        ssdp = socket;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket req = new DatagramPacket(buf, buf.length);
                    socket.receive(req);
                    String text = new String(req.getData(), 0, req.getLength(), StandardCharsets.UTF_8);
                    // Replies come at once, while UPnP devices wait a random time of up to MX
                    // seconds before answering. For ssdp:all this sends one reply per renderer,
                    // with the device-type ST only, where a UPnP device also answers for its root
                    // device, its UUID and each of its services. The MAN header is not checked.
                    if (!text.startsWith("M-SEARCH") || !(text.contains("ST: " + RENDERER)
                            || text.contains("ST: ssdp:all"))) continue;
                    searches.incrementAndGet();
                    for (DlnaRendererStandIn r : running) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=1800\r\n"
                            + "EXT:\r\n"
                            + "LOCATION: " + r.location + "\r\n"
                            + "ST: " + RENDERER + "\r\n"
                            + "USN: uuid:" + r.location.hashCode() + "::" + RENDERER + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(reply, reply.length, req.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed, or one reply lost: UDP
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void describe(HttpExchange ex) throws IOException {
        // The description leaves out the device UDN, and the service leaves out SCPDURL and
        // eventSubURL, all of which UPnP device descriptions require.
        reply(ex, 200, "<?xml version=\"1.0\"?>\n"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
            + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
            + "  <device>\n"
            + "    <deviceType>" + RENDERER + "</deviceType>\n"
            + "    <friendlyName>" + escape(name) + "</friendlyName>\n"
            + "    <serviceList><service>\n"
            + "      <serviceType>" + AV_TRANSPORT + "</serviceType>\n"
            + "      <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>\n"
            + "      <controlURL>upnp/control/AVTransport</controlURL>\n"
            + "    </service></serviceList>\n"
            + "  </device>\n"
            + "</root>\n");
    }

    private void control(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String soapAction = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        actions.add(action);
        boolean done = false;
        if (action.equals("SetAVTransportURI")) {
            try {
                Document soap = parse(body);
                String uri = soap.getElementsByTagName("CurrentURI").item(0).getTextContent();
                Document didl = parse(soap.getElementsByTagName("CurrentURIMetaData").item(0).getTextContent());
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    currentUri = uri;
                    title = didl.getElementsByTagName("dc:title").item(0).getTextContent();
                    state = "STOPPED";
                    done = true;
                }
            } catch (Exception notWellFormed) {
                // a renderer refuses the action
            }
        } else if (action.equals("Play") && currentUri != null) {
            state = "PLAYING";
            done = true;
        } else if (action.equals("Stop") && currentUri != null) {
            state = "STOPPED";
            done = true;
        }
        String content = done
            ? "<u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/>"
            : "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring></s:Fault>";
        reply(ex, done ? 200 : 500, "<?xml version=\"1.0\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
            + content + "</s:Body></s:Envelope>");
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(xml)));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
